/*
 * Serves a POST endpoint that returns plan-data detail rows as a JSON string. A call runs in a
 * fixed order: permission check, parsing of the config JSON into a map, working out an inclusive
 * date range, building one list of QFilters from the optional filter lists plus the permission
 * filters, a single query, then flattening each row into a map. No mutable state is kept between
 * calls, and every helper works only on its arguments. Each failure is returned as a fail result
 * with its own code rather than thrown to the caller.
 */
package kd.mmc.mds.webapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The class holds only constants, so one instance can serve concurrent calls without shared
 * mutable data.
 */
@ApiController(desc = "计划处理查询接口", value = "mds")
public class MdsQueryPlandataService implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY_KEY = "mds_data";
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";

    @ApiPostMapping("queryPlandataByConfig")
    public CustomApiResult<String> queryPlandataByConfig(@ApiParam("查询配置 JSON，包含 dateRange / filters，详见接口文档") String configJson) {
        // The permission check runs before any input parsing, so a refused caller never sees parse
        // or date errors; a non-null result is the refusal and is returned unchanged.
        CustomApiResult<String> permCheck = checkEntityPermission();
        if (permCheck != null) {
            return permCheck;
        }

        Map<String, Object> configMap;
        try {
            // A null or blank config becomes an empty map, which leads to the current-month range
            // and no extra filters.
            if (configJson == null || configJson.trim().isEmpty()) {
                configMap = new HashMap<>();
            } else {
                // A null parse result also falls back to an empty map, so the later lookups never
                // run on null.
                configMap = SerializationUtils.fromJsonString(configJson, Map.class);
                if (configMap == null) {
                    configMap = new HashMap<>();
                }
            }
        } catch (Exception e) {
            // The parse exception's message goes into the localized text, and the call ends with
            // code mmc.120010.
            String msg = String.format(ResManager.loadKDString("查询配置 JSON 解析失败：%1$s",
                    "MdsQueryPlandataService_10", "mmc-mds-webapi", new Object[0]), e.getMessage());
            return CustomApiResult.fail("mmc.120010", msg);
        }

        Date[] range;
        try {
            // asMap turns a missing or non-map dateRange into null, which parseDateRange reads as
            // the whole current month; its IllegalArgumentException becomes code mmc.120012.
            range = parseDateRange(asMap(configMap.get("dateRange")));
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.120012", ex.getMessage());
        }
        // A missing or non-map filters value gives null, and readStringList then returns an empty
        // list for every key, so only the date bounds and permission filters apply.
        Map<String, Object> filterMap = asMap(configMap.get("filters"));

        // Both bounds are inclusive; because a date-only end is moved to 23:59:59.999, rows at any
        // time on the end day still pass the "<=" test.
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("detailentity.datenode", ">=", range[0]));
        qFilters.add(new QFilter("detailentity.datenode", "<=", range[1]));

        // Each call adds one "in" filter only when its list has at least one non-blank value, and
        // each maps a request key to the field path it filters on.
        appendBaseDataFilter(qFilters, filterMap, "orgNumbers", "org.number");
        appendStringInFilter(qFilters, filterMap, "cycleTypes", "fcvrnnum.cytype");
        appendStringInFilter(qFilters, filterMap, "planObjectTypes", "fcvrnnum.plandm");
        appendStringInFilter(qFilters, filterMap, "billStatuses", "billstatus");
        appendBaseDataFilter(qFilters, filterMap, "versionNumbers", "fcvrnnum.number");
        appendBaseDataFilter(qFilters, filterMap, "materialNumbers", "detailentity.materialid.number");
        appendBaseDataFilter(qFilters, filterMap, "productModelNumbers", "detailentity.productmodel_p.number");
        appendBaseDataFilter(qFilters, filterMap, "productLineNumbers", "detailentity.materialid.productline.number");
        appendBaseDataFilter(qFilters, filterMap, "productFamilyNumbers", "detailentity.materialid.productfamily.number");
        appendBaseDataFilter(qFilters, filterMap, "productSeriesNumbers", "detailentity.materialid.productseries.number");
        appendBaseDataFilter(qFilters, filterMap, "projectNos", "detailentity.projectid.number");

        // Permission and base-data control filters go into the same array as the request filters,
        // so every query carries them whatever the caller sends.
        QFilter[] permFilters = MdsEntityPermissionHelper.getPermAndBdCtrlQFilters(ENTITY_KEY);
        for (QFilter pf : permFilters) {
            qFilters.add(pf);
        }

        DynamicObjectCollection coll;
        try {
            // Sorting by id and then datenode keeps each bill's detail rows together and in date
            // order in the output list.
            coll = QueryServiceHelper.query(ENTITY_KEY,
                    buildSelectFields(),
                    qFilters.toArray(new QFilter[0]),
                    "id asc, detailentity.datenode asc");
        } catch (Exception e) {
            // Any query exception is reported with its message under code mmc.120003.
            String msg = String.format(ResManager.loadKDString("查询计划处理数据失败：%1$s",
                    "MdsQueryPlandataService_3", "mmc-mds-webapi", new Object[0]), e.getMessage());
            return CustomApiResult.fail("mmc.120003", msg);
        }

        Map<String, Object> resultMap = assembleResult(coll);
        return buildSuccess(resultMap);
    }

    /**
     * assembleResult reads values by these exact path strings, so a path must be listed here
     * before a new response field can read it.
     */
    private String buildSelectFields() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("id,billno,billstatus,enablestatus,")
          .append("org,org.number,org.name,")
          .append("fcvrnnum,fcvrnnum.number,fcvrnnum.name,fcvrnnum.plandm,fcvrnnum.cytype,")
          .append("detailentity.materialid,detailentity.materialid.number,detailentity.materialid.name,")
          .append("detailentity.materialid.productline,detailentity.materialid.productline.number,")
          .append("detailentity.materialid.productline.name,")
          .append("detailentity.materialid.productfamily,detailentity.materialid.productfamily.number,")
          .append("detailentity.materialid.productfamily.name,")
          .append("detailentity.materialid.productseries,detailentity.materialid.productseries.number,")
          .append("detailentity.materialid.productseries.name,")
          .append("detailentity.productmodel_p,detailentity.productmodel_p.number,detailentity.productmodel_p.name,")
          .append("detailentity.projectid,detailentity.projectid.number,detailentity.projectid.name,")
          .append("detailentity.prodorg,detailentity.prodorg.number,detailentity.prodorg.name,")
          .append("detailentity.plangp,detailentity.plangp.number,detailentity.plangp.name,")
          .append("detailentity.planscope,detailentity.planscope.number,detailentity.planscope.name,")
          .append("detailentity.configid,detailentity.configid.number,")
          .append("detailentity.baseunit,detailentity.baseunit.number,detailentity.baseunit.name,")
          .append("detailentity.cycletyped,detailentity.datenode,detailentity.fcqty,")
          .append("detailentity.nowqty,detailentity.qtysrc,detailentity.writeoffnum,detailentity.remark");
        return sb.toString();
    }

    /**
     * Turns the string list under filterKey into an "in" filter on fieldName; with no usable
     * values the list is left unchanged and no filter is added.
     */
    private void appendBaseDataFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                      String filterKey, String fieldName) {
        List<String> values = readStringList(filterMap, filterKey);
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(fieldName, "in", values));
        }
    }

    /**
     * Works the same way as appendBaseDataFilter: trimmed, non-blank strings go into an "in"
     * filter only when at least one exists.
     */
    private void appendStringInFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                      String filterKey, String fieldName) {
        List<String> values = readStringList(filterMap, filterKey);
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(fieldName, "in", values));
        }
    }

    /**
     * Accepts either a collection or a single value and never returns null; for example [" A01",
     * null, "", "B02"] gives ["A01", "B02"], and a single number 100 gives ["100"].
     */
    @SuppressWarnings("unchecked")
    private List<String> readStringList(Map<String, Object> filterMap, String filterKey) {
        List<String> result = new ArrayList<>();
        if (filterMap == null) {
            return result;
        }
        Object v = filterMap.get(filterKey);
        if (v == null) {
            return result;
        }
        if (v instanceof Collection) {
            for (Object o : (Collection<Object>) v) {
                // Null elements and elements that are blank after trimming are dropped, so an
                // all-blank list adds no filter at all.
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
     * Returns the value only when it is a Map; null and every other type, such as a list or a
     * string, give null.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object obj) {
        if (obj instanceof Map) {
            return (Map<String, Object>) obj;
        }
        return null;
    }

    /**
     * 解析 dateRange 配置。
     * <p>
     * 规则：
     * <ul>
     *   <li>dateRange 缺失或两个边界字段都缺失 → 当月全范围</li>
     *   <li>仅有 begin 或 end → 另一端 fallback 到当月对应边界</li>
     *   <li>begin 晚于 end → 抛 IllegalArgumentException</li>
     * </ul>
     */
    private Date[] parseDateRange(Map<String, Object> rangeMap) {
        // An empty dateRange object is treated the same as a missing one.
        if (rangeMap == null || rangeMap.isEmpty()) {
            return currentMonthRange();
        }
        Object beginObj = rangeMap.get("begin");
        Object endObj = rangeMap.get("end");
        Date begin;
        Date end;
        // When both ends are given, the current month is not computed at all.
        if (beginObj != null && endObj != null) {
            begin = parseInputDate(beginObj.toString().trim());
            end = parseEndOfDay(endObj.toString().trim());
        } else {
            // When only one end is given, the other comes from the current month; for example, a
            // begin later than this month with no end fails the begin-after-end check below.
            Date[] month = currentMonthRange();
            begin = (beginObj != null) ? parseInputDate(beginObj.toString().trim()) : month[0];
            end = (endObj != null) ? parseEndOfDay(endObj.toString().trim()) : month[1];
        }
        // A present but unparseable value, including an empty string, gives null here and an
        // error, not the month fallback.
        if (begin == null || end == null) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin/end 格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。",
                    "MdsQueryPlandataService_12", "mmc-mds-webapi", new Object[0]));
        }
        // A begin equal to end is allowed, which selects a single instant or a single day.
        if (begin.after(end)) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin 不能晚于 end。",
                    "MdsQueryPlandataService_13", "mmc-mds-webapi", new Object[0]));
        }
        return new Date[]{begin, end};
    }

    /** 默认日期范围：当月 1 号 00:00:00 ~ 当月最后一天 23:59:59.999 */
    private Date[] currentMonthRange() {
        // Uses the server's default time zone, so the month bounds follow server local time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        // Moving to the first day of the next month and stepping back one millisecond gives the
        // last millisecond of the current month whatever its length, for example day 30 at
        // 23:59:59.999 in a 30-day month.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        Date end = cal.getTime();
        return new Date[]{begin, end};
    }

    /** 把 DynamicObjectCollection 组装为响应 Map */
    private Map<String, Object> assembleResult(DynamicObjectCollection coll) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        // Rows without a material are skipped, so totalCount counts material rows only and can be
        // smaller than the number of rows the query returned.
        for (DynamicObject obj : coll) {
            Object materialId = obj.get("detailentity.materialid");
            if (materialId == null) {
                continue;
            }
            Object headId = obj.get("id");
            // Keys are renamed to camel-case response names; org and materialId keep the raw
            // values from get, while the other text fields use getString.
            Map<String, Object> entry = new HashMap<>(32);
            entry.put("billId", headId);
            entry.put("billno", obj.getString("billno"));
            entry.put("billstatus", obj.getString("billstatus"));
            entry.put("enablestatus", obj.getString("enablestatus"));
            entry.put("cycleType", obj.getString("fcvrnnum.cytype"));
            entry.put("planObject", obj.getString("fcvrnnum.plandm"));
            entry.put("org", obj.get("org"));
            entry.put("orgNumber", obj.getString("org.number"));
            entry.put("orgName", obj.getString("org.name"));
            entry.put("fcvrnNumber", obj.getString("fcvrnnum.number"));
            entry.put("fcvrnName", obj.getString("fcvrnnum.name"));
            entry.put("materialId", materialId);
            entry.put("materialNumber", obj.getString("detailentity.materialid.number"));
            entry.put("materialName", obj.getString("detailentity.materialid.name"));
            entry.put("productModelNumber", obj.getString("detailentity.productmodel_p.number"));
            entry.put("productModelName", obj.getString("detailentity.productmodel_p.name"));
            entry.put("productLineNumber", obj.getString("detailentity.materialid.productline.number"));
            entry.put("productLineName", obj.getString("detailentity.materialid.productline.name"));
            entry.put("productFamilyNumber", obj.getString("detailentity.materialid.productfamily.number"));
            entry.put("productFamilyName", obj.getString("detailentity.materialid.productfamily.name"));
            entry.put("productSeriesNumber", obj.getString("detailentity.materialid.productseries.number"));
            entry.put("productSeriesName", obj.getString("detailentity.materialid.productseries.name"));
            entry.put("projectNumber", obj.getString("detailentity.projectid.number"));
            entry.put("projectName", obj.getString("detailentity.projectid.name"));
            entry.put("baseUnitNumber", obj.getString("detailentity.baseunit.number"));
            entry.put("baseUnitName", obj.getString("detailentity.baseunit.name"));
            entry.put("prodOrgNumber", obj.getString("detailentity.prodorg.number"));
            entry.put("prodOrgName", obj.getString("detailentity.prodorg.name"));
            entry.put("plangpNumber", obj.getString("detailentity.plangp.number"));
            entry.put("planscope", obj.getString("detailentity.planscope.number"));
            entry.put("configNumber", obj.getString("detailentity.configid.number"));
            // Only the three quantities are turned from null into zero; text and date fields may
            // stay null in the output.
            entry.put("qty", nullToZero(obj.getBigDecimal("detailentity.fcqty")));
            entry.put("planDate", obj.getDate("detailentity.datenode"));
            entry.put("nowQty", nullToZero(obj.getBigDecimal("detailentity.nowqty")));
            entry.put("qtySrc", obj.getString("detailentity.qtysrc"));
            entry.put("writeOffQty", nullToZero(obj.getBigDecimal("detailentity.writeoffnum")));
            entry.put("remark", obj.getString("detailentity.remark"));
            entry.put("rowCycleType", obj.getString("detailentity.cycletyped"));
            dataList.add(entry);
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        // totalCount always equals the size of data, because both are taken from the same filtered
        // list.
        resultMap.put("totalCount", dataList.size());
        resultMap.put("data", dataList);
        return resultMap;
    }

    /**
     * 空结果也用 success。
     * data 以 JSON 字符串形式返回结果 Map，调用方需二次解析。
     */
    private CustomApiResult<String> buildSuccess(Map<String, Object> resultMap) {
        // The result map is serialized here, so callers get data as a JSON string with totalCount
        // and data and must parse it again; an empty list still gives a success result.
        String json = SerializationUtils.toJsonString(resultMap);
        CustomApiResult<String> result = CustomApiResult.success(json);
        result.setData(json);
        return result;
    }

    private CustomApiResult<String> checkEntityPermission() {
        // Returns null when viewing is allowed; the caller treats any other value as the refusal
        // to send back.
        return MdsEntityPermissionHelper.checkViewPermission(ENTITY_KEY, "mmc.120403");
    }

    private static BigDecimal nullToZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** 形如 yyyy-MM-dd HH:mm:ss 的精确解析；仅日期的输入解析为 00:00:00。 */
    private Date parseInputDate(String dateStr) {
        // A new non-lenient formatter is built on each call; non-lenient parsing rejects values
        // such as month 13 or day 32 instead of rolling them forward.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // Only reached when the full pattern fails, so a date-only string parses to midnight
            // of that day.
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                return sdfDate.parse(dateStr);
            } catch (ParseException ignore) {
                return null;
            }
        }
    }

    /** end 解析：仅日期输入时归为当天 23:59:59.999，确保 <= 比较对齐。 */
    private Date parseEndOfDay(String dateStr) {
        // A full timestamp is used exactly as given; only a date-only value is moved to the end of
        // its day.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                Date d = sdfDate.parse(dateStr);
                // Sets the time on the parsed midnight value to 23:59:59.999 of the same day,
                // matching the end that currentMonthRange produces.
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
}
