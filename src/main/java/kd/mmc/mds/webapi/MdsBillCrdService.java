/*
 * Computes an on-time delivery (CRD) rate and a list of late deliveries for sales orders in a date
 * range, all driven by one JSON configuration. Each public endpoint first runs
 * prepareQueryContext. It parses the calcConfig, dateRange and filters sections, queries sales
 * orders, optionally narrows them by product line, then queries sales out-bills for the remaining
 * order ids and folds them into per-order summaries. The counting path walks each order's
 * deliverPlans and uses isOnTime to compare a commitment date with an actual date inside a
 * tolerance window. It then tallies by plan line, by bill number or by planned quantity, either
 * overall or per product line. Results are plain maps serialized to a JSON string inside a
 * CustomApiResult, and preparation failures travel as QueryPrepareException and become fail
 * results carrying their code.
 */
package kd.mmc.mds.webapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Exposes three POST endpoints and keeps no per-request state beyond its two query service
 * instances, so all intermediate data moves through QueryContext and method parameters.
 */
@ApiController(value = "mds", desc = "按要求准时发货率（CRD）与发货数统计接口")
public class MdsBillCrdService implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";
    private static final String COMMIT_REQUIRE = "requireDate";
    private static final String COMMIT_PLAN_DELIVERY = "planDeliveryDate";
    private static final String ACTUAL_SOURCE_ORDER = "orderDeliverPlan";
    private static final String ACTUAL_SOURCE_SALOUTBILL = "saloutbill";
    private static final String ACTUAL_ORDER_ACTUAL = "orderActualDeliveryDate";
    private static final String COUNT_LINE = "line";
    private static final String COUNT_BILL = "bill";
    private static final String COUNT_QTY = "qtyWeighted";
    private static final String DIMENSION_NONE = "none";
    private static final String DIMENSION_PRODUCT_LINE = "productLine";
    /**
     * Keys tried, in this order, when pairing a delivery plan with an order entry; the first key
     * for which the plan has a non-blank value and some entry holds the same trimmed text decides
     * the match.
     */
    private static final String[] ENTRY_MATCH_KEYS = new String[] {"entrySeq", "seq", "entryId", "id", "entryRow"};

    /**
     * Sales orders and out-bills are fetched by handing these services a JSON config with
     * dateRange and filters, the same shape this class accepts.
     */
    private final MdsQuerySaleorderService saleorderService = new MdsQuerySaleorderService();
    private final MdsQuerySaloutbillService saloutbillService = new MdsQuerySaloutbillService();

    /**
     * Parsed calcConfig with its defaults: the commitment comes from requireDate, the actual date
     * from the order's plan, counting is per plan line, and there is no dimension. A null
     * forwardToleranceDays means early shipment is never penalised; parseCalcConfig keeps
     * backwardToleranceDays non-null.
     */
    private static class CalcConfig {
        String commitDateField = COMMIT_REQUIRE;
        String actualDateField = ACTUAL_ORDER_ACTUAL;
        String actualDateSource = ACTUAL_SOURCE_ORDER;
        Integer forwardToleranceDays;
        Integer backwardToleranceDays = 0;
        String countMode = COUNT_LINE;
        String dimension = DIMENSION_NONE;
    }

    /**
     * Numerator and denominator of the rate, held as BigDecimal because in qtyWeighted mode they
     * are sums of planned quantities rather than counts.
     */
    private static class CrdResult {
        BigDecimal shouldCount = BigDecimal.ZERO;
        BigDecimal onTimeCount = BigDecimal.ZERO;
    }

    /**
     * Out-bill data gathered for one source sales order id: every matching out-bill entry, the sum
     * of their qty, and the earliest deliveryDate among them.
     */
    private static class SaloutbillSummary {
        Date earliestDate;
        BigDecimal totalQty = BigDecimal.ZERO;
        final List<Map<String, Object>> entries = new ArrayList<>();
    }

    /**
     * Everything prepareQueryContext produces for one request; all fields are set before it
     * returns, and saleorderList and saloutbillSummaryMap are non-null afterwards.
     */
    private static class QueryContext {
        CalcConfig calcCfg;
        Date[] range;
        Map<String, Object> filterMap;
        List<Map<String, Object>> saleorderList;
        Map<String, SaloutbillSummary> saloutbillSummaryMap;
    }

    /**
     * Carries an error code alongside the message, so the endpoints can turn any preparation
     * failure into CustomApiResult.fail with that code.
     */
    private static class QueryPrepareException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        QueryPrepareException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Runs the shared preparation in a fixed order, each step relying on the ones before it:
     * configuration, calc options, date range, sales orders, product line narrowing, then
     * out-bills. Failures raised here get their own mmc.1002xx code, while errors reported by the
     * query services keep the service's code.
     */
    private QueryContext prepareQueryContext(String configJson) {
        QueryContext ctx = new QueryContext();

        Map<String, Object> configMap;
        try {
            // A null or blank body counts as an empty configuration, so every section falls back
            // to its default, with the current month as the date range.
            configMap = (configJson == null || configJson.trim().isEmpty())
                    ? new HashMap<String, Object>()
                    : SerializationUtils.fromJsonString(configJson, Map.class);
            if (configMap == null) {
                configMap = new HashMap<String, Object>();
            }
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("查询配置 JSON 解析失败：%1$s", "MdsBillCrdService_10", "mmc-mds-webapi", new Object[0]), e.getMessage());
            throw new QueryPrepareException("mmc.100201", msg);
        }

        try {
            // asMap yields null when calcConfig is absent or not an object, and parseCalcConfig
            // turns that into the defaults; an unsupported option value arrives here as
            // IllegalArgumentException.
            ctx.calcCfg = parseCalcConfig(asMap(configMap.get("calcConfig")));
        } catch (IllegalArgumentException ex) {
            throw new QueryPrepareException("mmc.100202", ex.getMessage());
        }

        try {
            // A missing dateRange falls back to the current calendar month; bad formats and a
            // begin later than end are reported with code mmc.100203.
            ctx.range = parseDateRange(asMap(configMap.get("dateRange")));
        } catch (IllegalArgumentException ex) {
            throw new QueryPrepareException("mmc.100203", ex.getMessage());
        }

        // filters may be null; it is handed to the order service unchanged.
        ctx.filterMap = asMap(configMap.get("filters"));
        CustomApiResult<String> saleorderResult = this.callSaleorderService(ctx.filterMap, ctx.range);
        // A non-empty error code from the order service is rethrown with that same code, so the
        // caller sees the downstream failure directly.
        if (saleorderResult != null && saleorderResult.getErrorCode() != null && !saleorderResult.getErrorCode().isEmpty()) {
            throw new QueryPrepareException(saleorderResult.getErrorCode(), saleorderResult.getMessage());
        }

        if (saleorderResult == null || saleorderResult.getData() == null) {
            String msg = ResManager.loadKDString("查询销售订单失败：服务未返回有效数据。", "MdsBillCrdService_11", "mmc-mds-webapi", new Object[0]);
            throw new QueryPrepareException("mmc.100204", msg);
        }

        // Only the data array of the returned JSON is used; any other shape gives an empty list
        // rather than an error.
        ctx.saleorderList = this.parseResultData(saleorderResult.getData());

        // productLineNumbers may be a list or a single value. When present, orders without an
        // entry in those product lines are dropped before out-bills are fetched, so their ids
        // never reach srcBillIds.
        List<String> productLineNumbers = readStringList(ctx.filterMap, "productLineNumbers");
        if (!productLineNumbers.isEmpty()) {
            ctx.saleorderList = filterOrdersByProductLineNumbers(ctx.saleorderList, productLineNumbers);
        }

        List<String> orderIds = this.extractOrderIds(ctx.saleorderList);
        // The out-bill filter is a copy of the caller's filters, so adding srcBillIds leaves
        // ctx.filterMap unchanged.
        Map<String, Object> saloutbillFilter = new HashMap<String, Object>();
        if (ctx.filterMap != null) {
            saloutbillFilter.putAll(ctx.filterMap);
        }
        // When no order ids remain, srcBillIds is left out and the out-bill query runs on the
        // caller's filters and date range alone.
        if (!orderIds.isEmpty()) {
            saloutbillFilter.put("srcBillIds", orderIds);
        }

        CustomApiResult<String> saloutbillResult = this.callSaloutbillService(saloutbillFilter, ctx.range);
        if (saloutbillResult != null && saloutbillResult.getErrorCode() != null && !saloutbillResult.getErrorCode().isEmpty()) {
            throw new QueryPrepareException(saloutbillResult.getErrorCode(), saloutbillResult.getMessage());
        }

        if (saloutbillResult == null || saloutbillResult.getData() == null) {
            String msg = ResManager.loadKDString("查询销售出库单失败：服务未返回有效数据。", "MdsBillCrdService_13", "mmc-mds-webapi", new Object[0]);
            throw new QueryPrepareException("mmc.100206", msg);
        }

        List<Map<String, Object>> saloutbillList = this.parseResultData(saloutbillResult.getData());
        // Out-bills are regrouped by the srcBillId of each entry, so later lookups go by sales
        // order id.
        ctx.saloutbillSummaryMap = this.parseSaloutbillSummary(saloutbillList);
        return ctx;
    }

    /**
     * 根据产品线编码过滤销售订单：只要订单任意明细行的 productLineNumber 在过滤列表中，则该订单保留。
     */
    private List<Map<String, Object>> filterOrdersByProductLineNumbers(List<Map<String, Object>> saleorderList,
                                                                     List<String> productLineNumbers) {
        // An order with no entries, or with no productLineNumber on any entry, yields an empty set
        // and is always dropped. Example: with filter [A], an order with entries B and A is kept
        // once A is reached, and an order with only C is dropped.
        Set<String> plSet = new HashSet<String>(productLineNumbers);
        List<Map<String, Object>> filtered = new ArrayList<Map<String, Object>>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            Set<String> orderPlSet = this.extractProductLines(order);
            for (String pl : orderPlSet) {
                if (plSet.contains(pl)) {
                    filtered.add(order);
                    break;
                }
            }
        }
        return filtered;
    }

    /**
     * Main rate endpoint. An empty order list short-circuits to a zero result; otherwise the
     * dimension decides between one overall figure and one figure per product line.
     */
    @ApiPostMapping("queryCrdRateAndQty")
    public CustomApiResult<String> queryCrdRateAndQty(@ApiParam("查询配置 JSON，包含 dateRange / calcConfig / filters，详见接口文档") String configJson) {
        try {
            QueryContext ctx = this.prepareQueryContext(configJson);
            if (ctx.saleorderList.isEmpty()) {
                // This zero result always has the overall shape, even when dimension is
                // productLine, and its rate comes from BigDecimal.ZERO, rendered as 0%.
                return this.buildSuccess(this.buildEmptyResult(ctx.calcCfg, ctx.range));
            }

            Map<String, Object> resultMap;
            if (DIMENSION_PRODUCT_LINE.equals(ctx.calcCfg.dimension)) {
                resultMap = this.buildDimensionProductLineResult(ctx.saleorderList, ctx.saloutbillSummaryMap, ctx.calcCfg, ctx.range);
            } else {
                CrdResult crdResult = this.calculateCrd(ctx.saleorderList, ctx.saloutbillSummaryMap, ctx.calcCfg);
                resultMap = this.buildResultMap(crdResult, ctx.calcCfg, ctx.range);
            }
            return this.buildSuccess(resultMap);
        } catch (QueryPrepareException e) {
            return CustomApiResult.fail(e.code, e.getMessage());
        }
    }

    /**
     * Reuses the rate endpoint after overwriting calcConfig.dimension, so any dimension sent by
     * the caller is replaced.
     */
    @ApiPostMapping("queryCrdRateAndQtyByProductLine")
    public CustomApiResult<String> queryCrdRateAndQtyByProductLine(@ApiParam("查询配置 JSON，dimension 会自动设置为 productLine") String configJson) {
        return this.queryWithForcedDimension(configJson, DIMENSION_PRODUCT_LINE);
    }

    /**
     * Lists every delivery plan judged not on time, using the same commit date, actual date and
     * tolerance rules as the rate; countMode and dimension do not change this list.
     */
    @ApiPostMapping("queryCrdLateDeliveryDetail")
    public CustomApiResult<String> queryCrdLateDeliveryDetail(@ApiParam("查询配置 JSON，包含 dateRange / calcConfig / filters，详见接口文档") String configJson) {
        try {
            QueryContext ctx = this.prepareQueryContext(configJson);
            // No empty check is needed here: with no orders the loop produces an empty list and a
            // totalCount of 0.
            Map<String, Object> resultMap = this.buildLateDeliveryDetailResult(ctx.saleorderList, ctx.saloutbillSummaryMap, ctx.calcCfg, ctx.range);
            return this.buildSuccess(resultMap);
        } catch (QueryPrepareException e) {
            return CustomApiResult.fail(e.code, e.getMessage());
        }
    }

    /**
     * Builds a CalcConfig from the calcConfig section and leaves the defaults for absent keys.
     * Option strings are matched ignoring case and stored as the canonical constant, so later
     * equals checks are exact.
     */
    private CalcConfig parseCalcConfig(Map<String, Object> calcMap) {
        CalcConfig cfg = new CalcConfig();
        if (calcMap == null || calcMap.isEmpty()) {
            return cfg;
        }
        cfg.commitDateField = this.pickOption(calcMap.get("commitDateField"), COMMIT_REQUIRE, COMMIT_REQUIRE, COMMIT_PLAN_DELIVERY);
        cfg.actualDateSource = this.pickOption(calcMap.get("actualDateSource"), ACTUAL_SOURCE_ORDER, ACTUAL_SOURCE_ORDER, ACTUAL_SOURCE_SALOUTBILL);
        // actualDateField accepts only orderActualDeliveryDate, in any case, and throws for any
        // other non-blank value.
        cfg.actualDateField = this.pickOption(calcMap.get("actualDateField"), ACTUAL_ORDER_ACTUAL, ACTUAL_ORDER_ACTUAL);
        cfg.countMode = this.pickOption(calcMap.get("countMode"), COUNT_LINE, COUNT_LINE, COUNT_BILL, COUNT_QTY);
        cfg.dimension = this.pickOption(calcMap.get("dimension"), DIMENSION_NONE, DIMENSION_NONE, DIMENSION_PRODUCT_LINE);
        // forwardToleranceDays stays null when absent, which turns off the early-shipment check.
        // backwardToleranceDays is forced to 0 instead, so a late shipment is always bounded at
        // the commit date plus that many days.
        cfg.forwardToleranceDays = parseInteger(calcMap.get("forwardToleranceDays"));
        cfg.backwardToleranceDays = parseInteger(calcMap.get("backwardToleranceDays"));
        if (cfg.backwardToleranceDays == null) {
            cfg.backwardToleranceDays = 0;
        }
        return cfg;
    }

    /**
     * Returns defaultVal for null or blank input; otherwise returns the first allowed option equal
     * to the trimmed text ignoring case, so "LINE" gives "line". Anything else throws
     * IllegalArgumentException, which the caller maps to a config error code.
     */
    private String pickOption(Object value, String defaultVal, String... allowed) {
        if (value == null) {
            return defaultVal;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return defaultVal;
        }
        for (String opt : allowed) {
            if (opt.equalsIgnoreCase(s)) {
                return opt;
            }
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的配置值：%1$s", "MdsBillCrdService_21", "mmc-mds-webapi", new Object[0]), s));
    }

    /**
     * Numbers are narrowed with intValue, so 2.9 becomes 2. Text must be a plain integer: "2.5"
     * throws IllegalArgumentException and blank text gives null.
     */
    private Integer parseInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("容差天数必须是整数：%1$s", "MdsBillCrdService_22", "mmc-mds-webapi", new Object[0]), s));
        }
    }

    /**
     * Orders without an id are skipped, so the list may be shorter than the order list.
     */
    private List<String> extractOrderIds(List<Map<String, Object>> saleorderList) {
        List<String> ids = new ArrayList<String>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            String id = toString(order.get("id"));
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Rebuilds a config from the already-parsed range, so the order service always receives begin
     * and end as full timestamps, even when the caller sent plain dates.
     */
    private CustomApiResult<String> callSaleorderService(Map<String, Object> filterMap, Date[] range) {
        Map<String, Object> config = new HashMap<String, Object>(2);
        config.put("dateRange", this.buildDateRangeMap(range));
        config.put("filters", filterMap);
        String configJson = SerializationUtils.toJsonString(config);
        return saleorderService.querySaleorderByConfig(configJson);
    }

    /**
     * Same request shape as callSaleorderService; here the filters may also include srcBillIds.
     */
    private CustomApiResult<String> callSaloutbillService(Map<String, Object> filterMap, Date[] range) {
        Map<String, Object> config = new HashMap<String, Object>(2);
        config.put("dateRange", this.buildDateRangeMap(range));
        config.put("filters", filterMap);
        String configJson = SerializationUtils.toJsonString(config);
        return saloutbillService.querySaloutbillByConfig(configJson);
    }

    /**
     * Expects begin at index 0 and end at index 1; both are written with the full timestamp
     * pattern.
     */
    private Map<String, Object> buildDateRangeMap(Date[] range) {
        Map<String, Object> map = new LinkedHashMap<String, Object>(2);
        map.put("begin", this.formatDate(range[0]));
        map.put("end", this.formatDate(range[1]));
        return map;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parseResultData(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<Map<String, Object>>();
        }
        Map<String, Object> resultMap = SerializationUtils.fromJsonString(json, Map.class);
        if (resultMap == null) {
            return new ArrayList<Map<String, Object>>();
        }
        Object dataObj = resultMap.get("data");
        if (!(dataObj instanceof List)) {
            return new ArrayList<Map<String, Object>>();
        }
        return (List<Map<String, Object>>) dataObj;
    }

    /**
     * Groups out-bill entries by srcBillId across all bills, so one sales order can collect
     * entries from several out-bills. Example: entries for order X dated day 5 with qty 3 and day
     * 3 with qty 2 give totalQty 5 and earliestDate day 3. Entries without srcBillId and bills
     * without an entries list are ignored, while an entry with an unparseable date still adds its
     * qty.
     */
    private Map<String, SaloutbillSummary> parseSaloutbillSummary(List<Map<String, Object>> saloutbillList) {
        Map<String, SaloutbillSummary> map = new HashMap<String, SaloutbillSummary>(saloutbillList.size());
        for (Map<String, Object> bill : saloutbillList) {
            Object entriesObj = bill.get("entries");
            if (!(entriesObj instanceof List)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entries = (List<Map<String, Object>>) entriesObj;
            for (Map<String, Object> entry : entries) {
                String srcBillId = toString(entry.get("srcBillId"));
                if (srcBillId.isEmpty()) {
                    continue;
                }
                SaloutbillSummary summary = map.computeIfAbsent(srcBillId, k -> new SaloutbillSummary());

                Date deliveryDate = this.parseDate(entry.get("deliveryDate"));
                BigDecimal qty = toBigDecimal(entry.get("qty"));
                summary.entries.add(entry);
                summary.totalQty = summary.totalQty.add(qty);

                if (deliveryDate != null) {
                    if (summary.earliestDate == null || deliveryDate.before(summary.earliestDate)) {
                        summary.earliestDate = deliveryDate;
                    }
                }
            }
        }
        return map;
    }

    /**
     * Line and quantity modes share this loop over delivery plans, and bill mode is handed off to
     * calculateByBill. Plans without a readable commit date are skipped entirely, so they count
     * neither as due nor as on time.
     */
    private CrdResult calculateCrd(List<Map<String, Object>> saleorderList, Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig cfg) {
        if (COUNT_BILL.equals(cfg.countMode)) {
            return this.calculateByBill(saleorderList, saloutbillSummaryMap, cfg);
        }
        CrdResult result = new CrdResult();
        for (Map<String, Object> order : saleorderList) {
            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);

            List<Map<String, Object>> deliverPlans = this.getDeliverPlans(order);
            for (Map<String, Object> plan : deliverPlans) {
                Date commitDate = this.readCommitDate(plan, cfg.commitDateField);
                if (commitDate == null) {
                    continue;
                }
                // With actualDateSource saloutbill, every plan of the order gets the same earliest
                // out-bill date. If the order has no out-bill at all, that date is null and the
                // plan counts as late.
                Date actualDate = this.readActualDate(plan, summary, cfg);
                boolean onTime = this.isOnTime(commitDate, actualDate, cfg.forwardToleranceDays, cfg.backwardToleranceDays);

                BigDecimal planQty = toBigDecimal(plan.get("planQty"));
                // In qtyWeighted mode each plan weighs its planQty, so a plan of 10 shipped late
                // and a plan of 30 on time give 30 of 40, a 75% rate; a missing planQty weighs
                // zero.
                if (COUNT_QTY.equals(cfg.countMode)) {
                    result.shouldCount = result.shouldCount.add(planQty);
                    if (onTime) {
                        result.onTimeCount = result.onTimeCount.add(planQty);
                    }
                } else {
                    // Line mode: each dated plan counts once, whatever its quantity.
                    result.shouldCount = result.shouldCount.add(BigDecimal.ONE);
                    if (onTime) {
                        result.onTimeCount = result.onTimeCount.add(BigDecimal.ONE);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts distinct bill numbers, not orders: two orders sharing a billno form one bill, and one
     * late plan in either marks that bill late. A bill whose plans all lack commit dates, or that
     * has no plans, counts as on time. Orders with an empty billno are left out of both counts.
     */
    private CrdResult calculateByBill(List<Map<String, Object>> saleorderList, Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig cfg) {
        CrdResult result = new CrdResult();
        Map<String, Boolean> billOnTimeMap = new HashMap<String, Boolean>(saleorderList.size());
        Set<String> allBills = new HashSet<String>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            String billno = toString(order.get("billno"));
            if (billno.isEmpty()) {
                continue;
            }
            allBills.add(billno);
            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);

            List<Map<String, Object>> deliverPlans = this.getDeliverPlans(order);
            boolean billOnTime = true;
            for (Map<String, Object> plan : deliverPlans) {
                Date commitDate = this.readCommitDate(plan, cfg.commitDateField);
                if (commitDate == null) {
                    continue;
                }
                Date actualDate = this.readActualDate(plan, summary, cfg);
                if (!this.isOnTime(commitDate, actualDate, cfg.forwardToleranceDays, cfg.backwardToleranceDays)) {
                    billOnTime = false;
                    // One late plan is enough to fail the bill, so the remaining plans need not be
                    // checked.
                    break;
                }
            }
            if (!billOnTime) {
                // Only failures are recorded, so a later on-time order with the same billno cannot
                // clear a FALSE already stored.
                billOnTimeMap.put(billno, Boolean.FALSE);
            }
        }

        result.shouldCount = BigDecimal.valueOf(allBills.size());
        int onTimeBillCount = 0;
        for (String billno : allBills) {
            // An absent entry means no order of that bill failed.
            if (!Boolean.FALSE.equals(billOnTimeMap.get(billno))) {
                onTimeBillCount++;
            }
        }
        result.onTimeCount = BigDecimal.valueOf(onTimeBillCount);
        return result;
    }

    /**
     * Returns the order's own deliverPlans list, or a new empty list when it is missing or not a
     * list.
     */
    private List<Map<String, Object>> getDeliverPlans(Map<String, Object> order) {
        Object plansObj = order.get("deliverPlans");
        if (plansObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> plans = (List<Map<String, Object>>) plansObj;
            return plans;
        }
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * Any commitDateField other than planDeliveryDate reads requireDate; parseCalcConfig only ever
     * stores these two values.
     */
    private Date readCommitDate(Map<String, Object> plan, String commitDateField) {
        if (COMMIT_PLAN_DELIVERY.equals(commitDateField)) {
            return this.parseDate(plan.get("planDeliveryDate"));
        }
        return this.parseDate(plan.get("requireDate"));
    }

    /**
     * Returns either the earliest out-bill date for the whole order or the plan's own
     * actDeliveryDate, depending on actualDateSource.
     */
    private Date readActualDate(Map<String, Object> plan, SaloutbillSummary summary, CalcConfig cfg) {
        if (ACTUAL_SOURCE_SALOUTBILL.equals(cfg.actualDateSource)) {
            return summary != null ? summary.earliestDate : null;
        }
        return this.parseDate(plan.get("actDeliveryDate"));
    }

    /**
     * A plan is on time when the actual date lies in [commit - forwardDays, commit +
     * backwardDays], with both ends inclusive and measured from the commit date's own time of day.
     * Example: commit day 10 at 00:00, backward 2, forward 1: day 12 at 00:00 passes, day 12 at
     * 13:00 is late, and day 8 is early. A missing date on either side is never on time.
     */
    private boolean isOnTime(Date commitDate, Date actualDate, Integer forwardDays, Integer backwardDays) {
        if (commitDate == null || actualDate == null) {
            return false;
        }
        Date latestAllowed = this.addDays(commitDate, backwardDays != null ? backwardDays : 0);
        if (actualDate.after(latestAllowed)) {
            return false;
        }
        // A null or negative forwardDays turns off the lower bound, so any early shipment passes.
        if (forwardDays != null && forwardDays >= 0) {
            Date earliestAllowed = this.addDays(commitDate, -forwardDays);
            if (actualDate.before(earliestAllowed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds calendar days in the default time zone and keeps the time of day; negative days move
     * backwards.
     */
    private Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * Rate = onTime / should, rounded half-up to 4 decimals, times 100, kept at 2 decimals.
     * Example: 2 of 3 gives 0.6667, then 66.67 and the string 66.67%. A zero denominator leaves
     * the rate at BigDecimal.ZERO, rendered as 0%.
     */
    private Map<String, Object> buildResultMap(CrdResult crdResult, CalcConfig calcCfg, Date[] range) {
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>(16);
        BigDecimal shouldCount = crdResult.shouldCount;
        BigDecimal onTimeCount = crdResult.onTimeCount;

        BigDecimal crdRate = BigDecimal.ZERO;
        if (shouldCount.signum() > 0) {
            crdRate = onTimeCount.divide(shouldCount, 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100))
                    .setScale(2, RoundingMode.HALF_UP);
        }

        resultMap.put("onTimeDeliveryCount", onTimeCount);
        resultMap.put("shouldDeliveryCount", shouldCount);
        resultMap.put("crdRate", crdRate.toString() + "%");
        resultMap.put("crdRateValue", crdRate);
        // deliveryCount carries the same value as onTimeDeliveryCount.
        resultMap.put("deliveryCount", onTimeCount);
        resultMap.put("calcConfig", this.buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<String, Object>(2);
        dateRangeMap.put("begin", this.formatDate(range[0]));
        dateRangeMap.put("end", this.formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);
        return resultMap;
    }

    /**
     * Reuses buildResultMap with zero counts, so the empty answer has the same keys as a normal
     * one.
     */
    private Map<String, Object> buildEmptyResult(CalcConfig calcCfg, Date[] range) {
        CrdResult empty = new CrdResult();
        return this.buildResultMap(empty, calcCfg, range);
    }

    /**
     * Splits each order into one view per product line found on its entries, then runs
     * calculateCrd separately on each product line's views. An order with entries in two product
     * lines counts toward both, and each view keeps the order id, so both look up the same
     * out-bill summary. Result rows follow the order in which product lines are first met.
     */
    private Map<String, Object> buildDimensionProductLineResult(
            List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap,
            CalcConfig calcCfg,
            Date[] range) {
        Map<String, List<Map<String, Object>>> plOrderMap = new LinkedHashMap<String, List<Map<String, Object>>>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            Set<String> plSet = this.extractProductLines(order);
            for (String pl : plSet) {
                // A view comes back only when the order has an entry of this product line, and its
                // plans are only those tied to such entries by an exact key match.
                Map<String, Object> plOrder = this.buildProductLineOrderView(order, pl);
                if (plOrder != null) {
                    plOrderMap.computeIfAbsent(pl, k -> new ArrayList<>()).add(plOrder);
                }
            }
        }
        List<Map<String, Object>> productLineResults = new ArrayList<Map<String, Object>>(plOrderMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : plOrderMap.entrySet()) {
            CrdResult crd = this.calculateCrd(entry.getValue(), saloutbillSummaryMap, calcCfg);
            productLineResults.add(this.buildProductLineResult(entry.getKey(), crd));
        }
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>(4);
        resultMap.put("productLineResults", productLineResults);
        resultMap.put("calcConfig", this.buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<String, Object>(2);
        dateRangeMap.put("begin", this.formatDate(range[0]));
        dateRangeMap.put("end", this.formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);
        return resultMap;
    }

    /**
     * Collects the distinct non-blank productLineNumber values from the order's entries, in
     * first-seen order.
     */
    private Set<String> extractProductLines(Map<String, Object> order) {
        Set<String> plSet = new LinkedHashSet<String>();
        Object entriesObj = order.get("entries");
        if (entriesObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entries = (List<Map<String, Object>>) entriesObj;
            for (Map<String, Object> entry : entries) {
                String pl = toString(entry.get("productLineNumber"));
                if (!pl.isEmpty()) {
                    plSet.add(pl);
                }
            }
        }
        return plSet;
    }

    /**
     * Same rate formula as buildResultMap, one row per product line. calcConfig and dateRange are
     * left out here because the caller adds them once at the top level.
     */
    private Map<String, Object> buildProductLineResult(String plNumber, CrdResult crd) {
        BigDecimal shouldCount = crd.shouldCount;
        BigDecimal onTimeCount = crd.onTimeCount;
        BigDecimal crdRate = BigDecimal.ZERO;
        if (shouldCount.signum() > 0) {
            crdRate = onTimeCount.divide(shouldCount, 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100))
                    .setScale(2, RoundingMode.HALF_UP);
        }
        Map<String, Object> item = new LinkedHashMap<String, Object>(8);
        item.put("productLineNumber", plNumber);
        item.put("onTimeDeliveryCount", onTimeCount);
        item.put("shouldDeliveryCount", shouldCount);
        item.put("crdRate", crdRate.toString() + "%");
        item.put("crdRateValue", crdRate);
        item.put("deliveryCount", onTimeCount);
        return item;
    }

    /**
     * Walks every dated plan of every order, keeps those that fail isOnTime, and pairs each with
     * an order entry for material and product line details. Plans without a commit date are
     * skipped, as in the rate.
     */
    private Map<String, Object> buildLateDeliveryDetailResult(
            List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap,
            CalcConfig calcCfg,
            Date[] range) {
        List<Map<String, Object>> lateList = new ArrayList<Map<String, Object>>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            String billno = toString(order.get("billno"));
            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);
            List<Map<String, Object>> entries = this.getEntries(order);
            List<Map<String, Object>> deliverPlans = this.getDeliverPlans(order);
            for (Map<String, Object> plan : deliverPlans) {
                Date commitDate = this.readCommitDate(plan, calcCfg.commitDateField);
                if (commitDate == null) {
                    continue;
                }
                Date actualDate = this.readActualDate(plan, summary, calcCfg);
                if (this.isOnTime(commitDate, actualDate, calcCfg.forwardToleranceDays, calcCfg.backwardToleranceDays)) {
                    continue;
                }
                // Unlike the exact match used for product lines, this falls back to the order's
                // first entry; it returns null only when the order has no entries.
                Map<String, Object> entry = this.findEntryForPlan(plan, entries);
                lateList.add(this.buildLateDetailItem(order, plan, entry, commitDate, actualDate, calcCfg));
            }
        }
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>(4);
        resultMap.put("lateDeliveryDetails", lateList);
        // totalCount is the number of late plans, not of orders.
        resultMap.put("totalCount", lateList.size());
        resultMap.put("calcConfig", this.buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<String, Object>(2);
        dateRangeMap.put("begin", this.formatDate(range[0]));
        dateRangeMap.put("end", this.formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);
        return resultMap;
    }

    /**
     * Entry values win over plan values for the material and product line fields, with blank or
     * "null" treated as missing. The late type is chosen in the same order as isOnTime's checks:
     * first no actual date, then past the late bound, and otherwise the only remaining failure,
     * shipment before the early bound.
     */
    private Map<String, Object> buildLateDetailItem(
            Map<String, Object> order,
            Map<String, Object> plan,
            Map<String, Object> entry,
            Date commitDate,
            Date actualDate,
            CalcConfig calcCfg) {
        Map<String, Object> item = new LinkedHashMap<String, Object>(16);
        item.put("billno", toString(order.get("billno")));
        item.put("billStatus", toString(order.get("billStatus")));
        item.put("saleOrgNumber", toString(order.get("saleOrgNumber")));
        item.put("saleOrgName", toString(order.get("saleOrgName")));
        item.put("customerNumber", toString(order.get("customerNumber")));
        item.put("customerName", toString(order.get("customerName")));
        item.put("materialNumber", toString(firstNotEmpty(entry == null ? null : entry.get("materialNumber"), plan.get("materialNumber"))));
        item.put("materialName", toString(firstNotEmpty(entry == null ? null : entry.get("materialName"), plan.get("materialName"))));
        item.put("productLineNumber", toString(firstNotEmpty(entry == null ? null : entry.get("productLineNumber"), plan.get("productLineNumber"))));
        item.put("productLineName", toString(firstNotEmpty(entry == null ? null : entry.get("productLineName"), plan.get("productLineName"))));
        item.put("commitDate", this.formatDate(commitDate));
        item.put("actualDate", this.formatDate(actualDate));
        item.put("planQty", toBigDecimal(plan.get("planQty")));
        item.put("actualQty", toBigDecimal(plan.get("actQty")));
        if (actualDate == null) {
            item.put("lateType", ResManager.loadKDString("未发货", "MdsBillCrdService_40", "mmc-mds-webapi", new Object[0]));
            // Unshipped plans are aged against the current time, so the delay grows between calls,
            // and a commit date in the future gives a negative count.
            item.put("delayDays", this.diffDays(commitDate, new Date()));
        } else if (actualDate.after(this.addDays(commitDate, calcCfg.backwardToleranceDays != null ? calcCfg.backwardToleranceDays : 0))) {
            item.put("lateType", ResManager.loadKDString("延期发货", "MdsBillCrdService_41", "mmc-mds-webapi", new Object[0]));
            // delayDays counts from the commit date itself, not from the tolerance bound. Example:
            // commit day 10, backward 2, shipped day 14: late, with a delay of 4.
            item.put("delayDays", this.diffDays(commitDate, actualDate));
        } else {
            item.put("lateType", ResManager.loadKDString("提前发货", "MdsBillCrdService_42", "mmc-mds-webapi", new Object[0]));
            // An early shipment reports how many days before the commit date it went out, as a
            // positive number.
            item.put("delayDays", this.diffDays(actualDate, commitDate));
        }
        item.put("commitDateField", calcCfg.commitDateField);
        item.put("actualDateSource", calcCfg.actualDateSource);
        return item;
    }

    /**
     * Returns the order's own entries list, or a new empty list when it is missing or not a list.
     */
    private List<Map<String, Object>> getEntries(Map<String, Object> order) {
        Object entriesObj = order.get("entries");
        if (entriesObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entries = (List<Map<String, Object>>) entriesObj;
            return entries;
        }
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * Tries each key of ENTRY_MATCH_KEYS in turn and compares trimmed toString values, so the
     * number 1 and the text "1" match.
     */
    private Map<String, Object> findEntryForPlan(Map<String, Object> plan, List<Map<String, Object>> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (String key : ENTRY_MATCH_KEYS) {
            Object planVal = plan.get(key);
            if (planVal == null) {
                continue;
            }
            String planStr = planVal.toString().trim();
            if (planStr.isEmpty()) {
                continue;
            }
            for (Map<String, Object> entry : entries) {
                Object entryVal = entry.get(key);
                if (entryVal != null && planStr.equals(entryVal.toString().trim())) {
                    return entry;
                }
            }
        }
        // 无法匹配时，兜底取第一条明细
        return entries.get(0);
    }

    /**
     * 按分录精确匹配计划行属于哪条分录。
     * 若 plan 的分录ID/seq 等字段为空，或不匹配任何 entry，返回 null（不做兜底）。
     */
    private Map<String, Object> matchEntryForPlanExact(Map<String, Object> plan, List<Map<String, Object>> entries) {
        // Called with entries already narrowed to one product line, so a match here means the plan
        // belongs to that line.
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (String key : ENTRY_MATCH_KEYS) {
            Object planVal = plan.get(key);
            if (planVal == null) {
                continue;
            }
            String planStr = planVal.toString().trim();
            if (planStr.isEmpty()) {
                continue;
            }
            for (Map<String, Object> entry : entries) {
                Object entryVal = entry.get(key);
                if (entryVal != null && planStr.equals(entryVal.toString().trim())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * 把某订单按某产品线拆分：只保留该产品线对应的 entries，
     * 并且只保留与这些 entries 存在精确匹配的 plan。
     */
    private Map<String, Object> buildProductLineOrderView(Map<String, Object> order, String productLineNumber) {
        // Entries are compared by trimmed productLineNumber text, the same normalisation
        // extractProductLines uses.
        List<Map<String, Object>> originalEntries = this.getEntries(order);
        List<Map<String, Object>> filteredEntries = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entry : originalEntries) {
            if (productLineNumber.equals(toString(entry.get("productLineNumber")))) {
                filteredEntries.add(entry);
            }
        }
        if (filteredEntries.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> filteredPlans = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> plan : this.getDeliverPlans(order)) {
            if (this.matchEntryForPlanExact(plan, filteredEntries) != null) {
                filteredPlans.add(plan);
            }
        }
        // A shallow copy of the order: id, billno and the other header values are shared, and only
        // entries and deliverPlans are replaced, so the original order map keeps its own lists.
        Map<String, Object> view = new LinkedHashMap<String, Object>(order);
        view.put("entries", filteredEntries);
        view.put("deliverPlans", filteredPlans);
        return view;
    }

    /**
     * Blank text and the literal "null" count as empty, through toString.
     */
    private Object firstNotEmpty(Object first, Object second) {
        if (first != null && !toString(first).isEmpty()) {
            return first;
        }
        return second;
    }

    /**
     * Whole days from begin to end, with any remainder dropped toward zero: 36 hours gives 1 and
     * minus 36 hours gives -1. A null on either side gives 0.
     */
    private int diffDays(Date begin, Date end) {
        if (begin == null || end == null) {
            return 0;
        }
        long millis = end.getTime() - begin.getTime();
        return (int) TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Echoes the options in effect, defaults included, so the caller can see how the figures were
     * computed.
     */
    private Map<String, Object> buildCalcConfigMap(CalcConfig cfg) {
        Map<String, Object> map = new LinkedHashMap<String, Object>(8);
        map.put("commitDateField", cfg.commitDateField);
        map.put("actualDateSource", cfg.actualDateSource);
        map.put("actualDateField", cfg.actualDateField);
        map.put("forwardToleranceDays", cfg.forwardToleranceDays);
        map.put("backwardToleranceDays", cfg.backwardToleranceDays);
        map.put("countMode", cfg.countMode);
        map.put("dimension", cfg.dimension);
        return map;
    }

    /**
     * The result map is serialized once and returned as the data of a success result; callers
     * parse this string, not a nested object.
     */
    private CustomApiResult<String> buildSuccess(Map<String, Object> resultMap) {
        String json = SerializationUtils.toJsonString(resultMap);
        CustomApiResult<String> result = CustomApiResult.success(json);
        result.setData(json);
        return result;
    }

    private CustomApiResult<String> queryWithForcedDimension(String configJson, String dimension) {
        String mergedJson = this.mergeDimension(configJson, dimension);
        return this.queryCrdRateAndQty(mergedJson);
    }

    /**
     * Sets calcConfig.dimension inside the parsed configuration and serializes it again. asMap
     * returns the nested map itself, so the put changes configMap in place; a missing or
     * non-object calcConfig is replaced by a new map holding only the dimension.
     */
    private String mergeDimension(String configJson, String dimension) {
        Map<String, Object> configMap = this.parseConfigMap(configJson);
        if (configMap == null) {
            return configJson;
        }
        Map<String, Object> calcConfig = asMap(configMap.get("calcConfig"));
        if (calcConfig == null) {
            calcConfig = new HashMap<String, Object>(4);
            configMap.put("calcConfig", calcConfig);
        }
        calcConfig.put("dimension", dimension);
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * Unparseable JSON gives null, so mergeDimension passes the text on unchanged and
     * prepareQueryContext reports it as mmc.100201.
     */
    private Map<String, Object> parseConfigMap(String configJson) {
        if (configJson == null || configJson.trim().isEmpty()) {
            return new HashMap<String, Object>(4);
        }
        try {
            Map<String, Object> map = SerializationUtils.fromJsonString(configJson, Map.class);
            return map == null ? new HashMap<String, Object>(4) : map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the object itself when it is a map, otherwise null; the cast is not checked, so keys
     * are taken to be strings.
     */
    private Map<String, Object> asMap(Object obj) {
        return (obj instanceof Map) ? (Map<String, Object>) obj : null;
    }

    /**
     * Accepts a collection or a single scalar, trims each value, and drops nulls and blanks.
     * Example: [" A ", null, ""] gives [A].
     */
    private List<String> readStringList(Map<String, Object> filterMap, String key) {
        List<String> result = new ArrayList<String>();
        if (filterMap == null) {
            return result;
        }
        Object v = filterMap.get(key);
        if (v == null) {
            return result;
        }
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o == null) {
                    continue;
                }
                String s = o.toString().trim();
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        } else {
            String s = v.toString().trim();
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Null, blank and the literal text null all become the empty string, which callers use as the
     * marker for a missing value.
     */
    private String toString(Object value) {
        if (value == null) {
            return "";
        }
        String s = value.toString().trim();
        return "null".equals(s) ? "" : s;
    }

    /**
     * Numbers that are not BigDecimal go through their double value, so an Integer 3 becomes 3.0.
     * Null and unparseable text give zero, so such a qty adds nothing to sums.
     */
    private BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Date objects pass through unchanged. Other values are read as text: blank or "null" gives
     * null, and text matching neither date pattern also gives null.
     */
    private Date parseDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "null".equals(s)) {
            return null;
        }
        return this.parseInputDate(s);
    }

    /**
     * begin accepts either pattern as given, while a date-only end is moved to 23:59:59.999 so the
     * whole end day is included. When only one of begin and end is given, the other comes from the
     * current month. Unparseable values come back null and are reported, and a begin later than
     * end is rejected.
     */
    private Date[] parseDateRange(Map<String, Object> rangeMap) {
        if (rangeMap == null || rangeMap.isEmpty()) {
            return this.currentMonthRange();
        }

        Object beginObj = rangeMap.get("begin");
        Object endObj = rangeMap.get("end");
        Date begin;
        Date end;
        if (beginObj == null || endObj == null) {
            Date[] month = this.currentMonthRange();
            begin = beginObj != null ? this.parseInputDate(beginObj.toString().trim()) : month[0];
            end = endObj != null ? this.parseEndOfDay(endObj.toString().trim()) : month[1];
        } else {
            begin = this.parseInputDate(beginObj.toString().trim());
            end = this.parseEndOfDay(endObj.toString().trim());
        }
        if (begin == null || end == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("日期范围 begin/end 格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。", "MdsBillCrdService_31", "mmc-mds-webapi", new Object[0]));
        }
        if (begin.after(end)) {
            throw new IllegalArgumentException(ResManager.loadKDString("日期范围 begin 不能晚于 end。", "MdsBillCrdService_32", "mmc-mds-webapi", new Object[0]));
        }
        return new Date[]{begin, end};
    }

    /**
     * Spans the first millisecond of the current month to its last, in the default time zone: one
     * month forward from day 1, minus 1 ms, lands at 23:59:59.999 on the month's last day.
     */
    private Date[] currentMonthRange() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        Date end = cal.getTime();
        return new Date[]{begin, end};
    }

    /**
     * Tries yyyy-MM-dd HH:mm:ss first and then yyyy-MM-dd, both non-lenient, so out-of-range parts
     * such as month 13 fail; returns null when neither pattern matches.
     */
    private Date parseInputDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                return sdfDate.parse(dateStr);
            } catch (ParseException ignore) {
                return null;
            }
        }
    }

    /**
     * A full timestamp is kept exactly as sent; only a date-only value is moved to the last
     * millisecond of that day.
     */
    private Date parseEndOfDay(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                Date d = sdfDate.parse(dateStr);
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                return cal.getTime();
            } catch (ParseException ignore) {
                return null;
            }
        }
    }

    /**
     * Null gives an empty string; every date, including one parsed from a date-only input, is
     * written with the full timestamp pattern.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        return sdf.format(date);
    }
}
