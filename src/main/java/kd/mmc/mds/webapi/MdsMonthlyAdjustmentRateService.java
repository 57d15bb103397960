/*
 * Computes how much a final demand plan moved from a first plan by fetching both versions through
 * the plan-data query services and summing quantities by ISO week. The endpoint validates inputs
 * and normalizes source and formula names. buildVersionQuery then fetches the first version and
 * then the final version, each as JSON. extractWeekQtyMap turns each JSON into a week-to-quantity
 * map, and computeByFormula compares the two maps week by week and reduces them to one rate. The
 * rate is returned together with per-week details and the echoed inputs. Each side may
 * independently come from plandata, selected by version code, or from history, selected by
 * snapshot id.
 */
package kd.mmc.mds.webapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 月度调整率计算（按计划周汇总首版与终版差异）
 *
 */
@ApiController(desc = "月度调整率计算接口", value = "mds")
public class MdsMonthlyAdjustmentRateService implements Serializable {

    /** 数据来源：计划处理（版本号）*/
    private static final String SOURCE_PLANDATA = "plandata";
    /** 数据来源：历史数据（快照）*/
    private static final String SOURCE_HISTORY = "history";

    /** 计算方式：总量 */
    private static final String FORMULA_TOTAL_QTY = "totalQty";
    /** 计算方式：每个版本调整率 */
    private static final String FORMULA_AVG_VERSION_RATE = "avgVersionRate";
    /** 计算方式：按周度差异总量 */
    private static final String FORMULA_WEEKLY_DIFF_TOTAL = "weeklyDiffTotal";

    /**
     * Rejected inputs each get their own mmc.1501xx error code. Only the code that matches each
     * side's source is checked; for example, a plandata first side needs only firstVersionCode,
     * and its snapshot code may be null.
     */
    @ApiPostMapping("calcMonthlyAdjustmentRate")
    public CustomApiResult<String> calcMonthlyAdjustmentRate(
            @ApiParam(value = "首版数据来源：plandata(计划处理，默认) / history(预测计划/需求计划历史数据)") String firstBillSource,
            @ApiParam(value = "终版数据来源：plandata(计划处理，默认) / history(预测计划/需求计划历史数据)") String finalBillSource,
            @ApiParam(value = "首版需求版本编码(fcvrnnum.number)：数据来源为 plandata 时必填，history 时无需传入") String firstVersionCode,
            @ApiParam(value = "终版需求版本编码(fcvrnnum.number)：数据来源为 plandata 时必填，history 时无需传入") String finalVersionCode,
            @ApiParam(value = "首版快照版本号(fastphotoid)：数据来源为 history 时必填，plandata 时无需传入") String firstSnapshotCode,
            @ApiParam(value = "终版快照版本号(fastphotoid)：数据来源为 history 时必填，plandata 时无需传入") String finalSnapshotCode,
            @ApiParam(value = "业务日期，格式 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss；为空时默认本月") String bizDate,
            @ApiParam(value = "组织编码；为空时查询所有组织") String orgNumber,
            @ApiParam(value = "计算方式：totalQty(默认，按月度总量)/avgVersionRate(每个版本调整率)/weeklyDiffTotal(按周度差异总量)") String formula) {

        // ---- 参数校验 ----
        String firstSource = normalizeSource(firstBillSource);
        if (firstSource == null) {
            String msg = String.format(ResManager.loadKDString("不支持的首版数据来源(%1$s)，仅支持 plandata / history。",
                    "MdsMonthlyAdjustmentRateService_1", "mmc-mds-webapi"), firstBillSource);
            return CustomApiResult.fail("mmc.150101", msg);
        }

        String finalSource = normalizeSource(finalBillSource);
        if (finalSource == null) {
            String msg = String.format(ResManager.loadKDString("不支持的终版数据来源(%1$s)，仅支持 plandata / history。",
                    "MdsMonthlyAdjustmentRateService_8", "mmc-mds-webapi"), finalBillSource);
            return CustomApiResult.fail("mmc.150108", msg);
        }

        // Codes are trimmed once here, so the blank checks below and the values echoed in the
        // result both use the trimmed form.
        String firstVersion = firstVersionCode == null ? null : firstVersionCode.trim();
        String finalVersion = finalVersionCode == null ? null : finalVersionCode.trim();
        String firstSnapshot = firstSnapshotCode == null ? null : firstSnapshotCode.trim();
        String finalSnapshot = finalSnapshotCode == null ? null : finalSnapshotCode.trim();

        if (SOURCE_PLANDATA.equals(firstSource)) {
            if (firstVersion == null || firstVersion.isEmpty()) {
                String msg = ResManager.loadKDString("首版数据来源为计划处理(plandata)时，首版版本编码不能为空。",
                        "MdsMonthlyAdjustmentRateService_2", "mmc-mds-webapi");
                return CustomApiResult.fail("mmc.150102", msg);
            }
        } else {
            if (firstSnapshot == null || firstSnapshot.isEmpty()) {
                String msg = ResManager.loadKDString("首版数据来源为历史数据(history)时，首版快照版本号不能为空。",
                        "MdsMonthlyAdjustmentRateService_9", "mmc-mds-webapi");
                return CustomApiResult.fail("mmc.150109", msg);
            }
        }

        if (SOURCE_PLANDATA.equals(finalSource)) {
            if (finalVersion == null || finalVersion.isEmpty()) {
                String msg = ResManager.loadKDString("终版数据来源为计划处理(plandata)时，终版版本编码不能为空。",
                        "MdsMonthlyAdjustmentRateService_3", "mmc-mds-webapi");
                return CustomApiResult.fail("mmc.150103", msg);
            }
        } else {
            if (finalSnapshot == null || finalSnapshot.isEmpty()) {
                String msg = ResManager.loadKDString("终版数据来源为历史数据(history)时，终版快照版本号不能为空。",
                        "MdsMonthlyAdjustmentRateService_10", "mmc-mds-webapi");
                return CustomApiResult.fail("mmc.150110", msg);
            }
        }

        String normalizedFormula = normalizeFormula(formula);
        if (normalizedFormula == null) {
            String msg = String.format(ResManager.loadKDString("不支持的计算方式(%1$s)，仅支持 totalQty/avgVersionRate/weeklyDiffTotal。",
                    "MdsMonthlyAdjustmentRateService_4", "mmc-mds-webapi"), formula);
            return CustomApiResult.fail("mmc.150104", msg);
        }

        // ---- 查询首版 ----
        CustomApiResult<String> firstResult = buildVersionQuery(firstSource, firstVersion, firstSnapshot, bizDate, orgNumber);
        // A null result from the query service is turned into its own error, mmc.150105. A result
        // with empty data is different: it is handed back unchanged, whether it was a
        // failure or a success with no rows, and the final version is never queried.
        if (firstResult == null) {
            String msg = ResManager.loadKDString("首版查询服务返回结果为空。",
                    "MdsMonthlyAdjustmentRateService_5", "mmc-mds-webapi");
            return CustomApiResult.fail("mmc.150105", msg);
        }
        String firstJson = firstResult.getData();
        if (firstJson == null || firstJson.isEmpty()) {
            return firstResult;
        }

        // ---- 查询终版 ----
        CustomApiResult<String> finalResult = buildVersionQuery(finalSource, finalVersion, finalSnapshot, bizDate, orgNumber);
        // This mirrors the first-version handling. It is only reached when the first version
        // returned data.
        if (finalResult == null) {
            String msg = ResManager.loadKDString("终版查询服务返回结果为空。",
                    "MdsMonthlyAdjustmentRateService_6", "mmc-mds-webapi");
            return CustomApiResult.fail("mmc.150106", msg);
        }
        String finalJson = finalResult.getData();
        if (finalJson == null || finalJson.isEmpty()) {
            return finalResult;
        }

        // ---- 解析返回JSON ----
        Map<String, BigDecimal> firstWeekQty;
        Map<String, BigDecimal> finalWeekQty;
        // A malformed record, such as a list element that is not a JSON object, throws a
        // ClassCastException inside extraction. That exception is reported here as mmc.150107.
        try {
            firstWeekQty = extractWeekQtyMap(firstJson);
            finalWeekQty = extractWeekQtyMap(finalJson);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("解析查询结果失败：%1$s",
                    "MdsMonthlyAdjustmentRateService_7", "mmc-mds-webapi"), e.getMessage());
            return CustomApiResult.fail("mmc.150107", msg);
        }

        // ---- 按计算方式计算调整率 ----
        Map<String, Object> resultMap = computeByFormula(firstWeekQty, finalWeekQty, normalizedFormula);

        // The computed map is extended with the normalized inputs, so the caller can see which
        // defaults were applied, for example plandata and totalQty for blank arguments.
        resultMap.put("firstBillSource", firstSource);
        resultMap.put("finalBillSource", finalSource);
        resultMap.put("firstVersionCode", firstVersion);
        resultMap.put("finalVersionCode", finalVersion);
        resultMap.put("firstSnapshotCode", firstSnapshot);
        resultMap.put("finalSnapshotCode", finalSnapshot);
        resultMap.put("formula", normalizedFormula);
        resultMap.put("bizDate", bizDate);
        resultMap.put("orgNumber", orgNumber);

        String resJson = SerializationUtils.toJsonString(resultMap);
        CustomApiResult<String> result = CustomApiResult.success(resJson);
        result.setData(resJson);
        return result;
    }

    /**
     * 根据数据来源分发到对应查询服务
     * - plandata  → MdsQueryPlandataService（用 versionNumbers 过滤）
     * - history   → MdsQueryPlandataHistoryService（用 fastphotoIds 过滤）
     */
    private CustomApiResult<String> buildVersionQuery(String source, String versionCode, String snapshotCode,
                                                      String bizDate, String orgNumber) {
        // Builds the config JSON that the query services accept: an optional dateRange and a
        // filters map.
        Map<String, Object> config = new HashMap<>(4);

        // Only a begin date is sent. When bizDate is blank the dateRange key is omitted, which
        // leaves the period to the query service.
        if (bizDate != null && !bizDate.trim().isEmpty()) {
            Map<String, Object> dateRange = new HashMap<>(2);
            dateRange.put("begin", bizDate.trim());
            config.put("dateRange", dateRange);
        }

        Map<String, Object> filters = new HashMap<>(4);
        // The source is already normalized, so anything other than history is plandata. Only the
        // matching code goes into a one-element list; the other code is ignored.
        if (SOURCE_HISTORY.equals(source)) {
            List<String> occodes = new ArrayList<>(1);
            occodes.add(snapshotCode);
            filters.put("fastphotoIds", occodes);
        } else {
            List<String> versionNumbers = new ArrayList<>(1);
            versionNumbers.add(versionCode);
            filters.put("versionNumbers", versionNumbers);
        }

        if (orgNumber != null && !orgNumber.trim().isEmpty()) {
            List<String> org = new ArrayList<>(1);
            org.add(orgNumber.trim());
            filters.put("orgNumbers", org);
        }

        config.put("filters", filters);

        String configJson = SerializationUtils.toJsonString(config);
          if (SOURCE_HISTORY.equals(source)) {
              return new MdsQueryPlandataHistoryService().queryPlandataHistoryByConfig(configJson);
          } else {
              return new MdsQueryPlandataService().queryPlandataByConfig(configJson);
          }
    }

    /**
     * 从查询结果JSON中提取 weekKey -> totalQty 的映射
     * JSON结构：{ "data": [ { "planDate":..., "qty":..., ... } ] }
     */
    @SuppressWarnings("unchecked")
    private Map<String, BigDecimal> extractWeekQtyMap(String json) {
        // The map is keyed by week strings such as 2024-W05, and every record in the same week
        // adds to the same entry.
        Map<String, BigDecimal> weekQtyMap = new LinkedHashMap<>(16);
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        // Missing or non-list data yields an empty map. That is not an error: computeByFormula
        // then sees no weeks from this side.
        if (map == null) {
            return weekQtyMap;
        }
        Object dataObj = map.get("data");
        if (!(dataObj instanceof List)) {
            return weekQtyMap;
        }
        List<Map<String, Object>> records = (List<Map<String, Object>>) dataObj;
        for (Map<String, Object> rec : records) {
            // Records without a parseable planDate are skipped, so their quantity counts toward no
            // week.
            Date planDate = parseAnyDate(rec.get("planDate"));
            if (planDate == null) {
                continue;
            }
            // A missing or non-numeric qty counts as zero rather than failing the whole parse.
            BigDecimal qty = toBigDecimal(rec.get("qty"));
            String week = weekKey(planDate);
            weekQtyMap.merge(week, qty, BigDecimal::add);
        }
        return weekQtyMap;
    }

    /**
     * 按计算方式计算调整率
     * <p>
     * 总量（totalQty，默认）：
     *   公式：Σ(|终版W - 首版W|) / Σ(首版W)
     * <p>
     * 每个版本调整率（avgVersionRate）：
     *   - 对首版数量非零的周求 |终版W - 首版W| / 首版W
     *   - 取这些周调整率的算术平均
     * <p>
     * 按周度差异总量（weeklyDiffTotal）：
     *   公式：Σ(|终版W - 首版W|) / (Σ(首版W) × 总周数)
     */
    private Map<String, Object> computeByFormula(Map<String, BigDecimal> firstWeekQty,
                                                  Map<String, BigDecimal> finalWeekQty,
                                                  String formula) {
        // Takes the union of weeks from both versions. The zero-padded YYYY-Www keys sort as
        // strings in calendar order, so 2023-W52 comes before 2024-W01.
        List<String> sortedWeeks = new ArrayList<>(new TreeSet<String>() {{
            addAll(firstWeekQty.keySet());
            addAll(finalWeekQty.keySet());
        }});
        Collections.sort(sortedWeeks);

        List<Map<String, Object>> weeklyDetails = new ArrayList<>(sortedWeeks.size());
        BigDecimal sumAbsDiff = BigDecimal.ZERO;
        BigDecimal sumFirstQty = BigDecimal.ZERO;
        // 首版数量非零周的单周调整率：|终版W - 首版W| / 首版W
        List<BigDecimal> perWeekRates = new ArrayList<>(sortedWeeks.size());
        int weekCount = 0;

        // A week that appears in only one version counts as 0 on the other side. Its absolute
        // difference still adds to sumAbsDiff, and it still counts in weekCount.
        for (String week : sortedWeeks) {
            BigDecimal first = nullToZero(firstWeekQty.get(week));
            BigDecimal fin = nullToZero(finalWeekQty.get(week));
            BigDecimal absDiff = fin.subtract(first).abs();
            Map<String, Object> detail = new LinkedHashMap<>(4);
            detail.put("week", week);
            detail.put("firstQty", first);
            detail.put("finalQty", fin);
            detail.put("diff", fin.subtract(first));
            BigDecimal weekRate = null;
            // A week with no first-version quantity gets a null weekRate and stays out of the
            // average. Example: first 100 and final 80 give 20/100 = 0.200000.
            if (first.signum() != 0) {
                weekRate = absDiff.divide(first, 6, RoundingMode.HALF_UP);
                perWeekRates.add(weekRate);
            }
            detail.put("weekRate", weekRate);
            weeklyDetails.add(detail);
            sumAbsDiff = sumAbsDiff.add(absDiff);
            sumFirstQty = sumFirstQty.add(first);
            weekCount++;
        }

        // The rate stays null when its denominator would be zero, for example when the first
        // version has no quantity at all. It is never reported as zero or infinite.
        BigDecimal adjustmentRate = null;

        // Worked example with W01 first 100 / final 80 and W02 first 50 / final 70. The
        // differences are 20 and 20, so the sum is 40 and sumFirstQty is 150. avgVersionRate
        // averages 0.2 and 0.4 to 0.300000. weeklyDiffTotal gives 40/(150×2) = 0.133333. totalQty
        // gives 40/150 = 0.266667. All use 6 decimals, HALF_UP.
        if (FORMULA_AVG_VERSION_RATE.equals(formula)) {
            // 各周调整率的算术平均
            if (!perWeekRates.isEmpty()) {
                BigDecimal rateSum = BigDecimal.ZERO;
                for (BigDecimal r : perWeekRates) {
                    rateSum = rateSum.add(r);
                }
                adjustmentRate = rateSum.divide(new BigDecimal(perWeekRates.size()),
                        6, RoundingMode.HALF_UP);
            }
        } else if (FORMULA_WEEKLY_DIFF_TOTAL.equals(formula)) {
            // 按周度差异总量 → 首版调整率
            // 公式：Σ(|终版W - 首版W|) / (首版总量 × 总周数)
            if (sumFirstQty.signum() != 0 && weekCount > 0) {
                // weekCount is every week in the union, including weeks with a first quantity of
                // zero. This makes the rate shrink as the number of weeks grows.
                adjustmentRate = sumAbsDiff.divide(sumFirstQty.multiply(new BigDecimal(weekCount)),
                        6, RoundingMode.HALF_UP);
            }
        } else {
            // totalQty（默认）
            // 公式：Σ(|终版W - 首版W|) / Σ(首版W)
            if (sumFirstQty.signum() != 0) {
                adjustmentRate = sumAbsDiff.divide(sumFirstQty, 6, RoundingMode.HALF_UP);
            }
        }

        // Only these two keys come from the computation. The endpoint adds the echoed inputs
        // afterwards.
        Map<String, Object> result = new LinkedHashMap<>(3);
        result.put("weeklyDetails", weeklyDetails);
        result.put("adjustmentRate", adjustmentRate);
        return result;
    }

    /**
     * A blank source defaults to plandata, and matching ignores case. An unknown value returns
     * null, which the endpoint reports as an unsupported source.
     */
    private String normalizeSource(String source) {
        if (source == null || source.trim().isEmpty()) {
            return SOURCE_PLANDATA;
        }
        String s = source.trim();
        if (SOURCE_PLANDATA.equalsIgnoreCase(s)) {
            return SOURCE_PLANDATA;
        }
        if (SOURCE_HISTORY.equalsIgnoreCase(s)) {
            return SOURCE_HISTORY;
        }
        return null;
    }

    /**
     * Same rules as normalizeSource: blank means totalQty, case is ignored, and an unknown value
     * returns null.
     */
    private String normalizeFormula(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return FORMULA_TOTAL_QTY;
        }
        String f = formula.trim();
        if (FORMULA_TOTAL_QTY.equalsIgnoreCase(f)) {
            return FORMULA_TOTAL_QTY;
        }
        if (FORMULA_AVG_VERSION_RATE.equalsIgnoreCase(f)) {
            return FORMULA_AVG_VERSION_RATE;
        }
        if (FORMULA_WEEKLY_DIFF_TOTAL.equalsIgnoreCase(f)) {
            return FORMULA_WEEKLY_DIFF_TOTAL;
        }
        return null;
    }

    /** 创建 ISO 周历（周一起始，一年第一周至少含4天） */
    private Calendar isoCalendar() {
        // The calendar uses the JVM default time zone, so week boundaries follow that zone. Monday
        // start with a 4-day minimum first week matches ISO-8601 week numbering.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        return cal;
    }

    /** 计划日期 -> 周键(YYYY-Www)，年份取周所属年份 */
    private String weekKey(Date date) {
        Calendar cal = isoCalendar();
        cal.setTime(date);
        // The week-based year must be used, not the calendar year. Friday 2021-01-01 falls in the
        // week starting Monday 2020-12-28, which has only 3 days in 2021, so its key is 2020-W53.
        // Pairing YEAR with WEEK_OF_YEAR would give 2021-W53. The calendar year is used only when
        // the calendar does not support week dates.
        int year = cal.isWeekDateSupported() ? cal.getWeekYear() : cal.get(Calendar.YEAR);
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        return String.format("%04d-W%02d", year, week);
    }

    private Date parseAnyDate(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return (Date) obj;
        }
        if (obj instanceof Number) {
            // A number is taken as epoch milliseconds.
            return new Date(((Number) obj).longValue());
        }
        String s = obj.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return parseInputDate(s);
    }

    private Date parseInputDate(String dateStr) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. The
        // full date-time pattern is tried first, because date-only parsing would accept the
        // leading date and drop the time. Non-lenient parsing rejects impossible dates such as
        // 2024-02-30. Anything matching neither pattern returns null.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // ignore
        }
        SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
        sdfDate.setLenient(false);
        try {
            return sdfDate.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    private BigDecimal toBigDecimal(Object obj) {
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // A Number is converted through its string form, so a double 0.1 becomes exactly 0.1
            // and not its binary expansion.
            return new BigDecimal(obj.toString());
        }
        try {
            return new BigDecimal(obj.toString());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private BigDecimal nullToZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** 序列化标识 */
    private static final long serialVersionUID = 1L;
    /**
     * These patterns are used by parseInputDate and match the accepted bizDate formats.
     */
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";
}
