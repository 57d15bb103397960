/*
 * Serves a POST endpoint that returns sales orders with their entries and delivery plans as a
 * JSON string; the CRD, OTD and LT services call it in-process. A call runs in a fixed order:
 * permission check, parsing of the config JSON, an inclusive billdate range, QFilters from the
 * optional filter lists plus the permission filters, one query for the order entries, a second
 * query for the delivery plans of the orders found, then assembly into one map per order. Each
 * failure is returned as a fail result with its own code. The config helpers are package-private
 * statics, shared with MdsQuerySaloutbillService.
 */
package kd.mmc.mds.webapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * 销售订单查询接口
 *
 * <h2>错误码</h2>
 * <ul>
 *     <li><b>mmc.140403</b> - 无实体查看权限</li>
 *     <li><b>mmc.140010</b> - 查询配置 JSON 解析失败</li>
 *     <li><b>mmc.140012</b> - 日期范围格式错误或 begin&gt;end</li>
 *     <li><b>mmc.140003</b> - 查询销售订单数据失败</li>
 *     <li><b>mmc.140004</b> - 查询销售订单交货计划失败</li>
 * </ul>
 */
@ApiController(desc = "销售订单查询接口", value = "mds")
public class MdsQuerySaleorderService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One entity key drives the view check, the permission filters and both queries, so the
     * filters always belong to the entity they are applied to.
     */
    private static final String ENTITY_KEY = "sm_salorder";
    /**
     * parseDate tries this full pattern first; a date-only string fails it and falls back to the
     * date pattern below.
     */
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";

    @ApiPostMapping("querySaleorderByConfig")
    public CustomApiResult<String> querySaleorderByConfig(@ApiParam("查询配置 JSON，包含 dateRange / filters，详见接口文档") String configJson) {
        // A non-null result means the user may not view the entity, and it is returned with code
        // mmc.140403 before the config is read, so a refused user never sees a JSON or date error.
        CustomApiResult<String> permCheck = MdsEntityPermissionHelper.checkViewPermission(ENTITY_KEY, "mmc.140403");
        if (permCheck != null) {
            return permCheck;
        }

        Map<String, Object> configMap;
        try {
            // Null, blank or JSON null input gives an empty map, so the later get calls never see
            // a null configMap; malformed JSON throws and is mapped to mmc.140010.
            configMap = parseConfig(configJson);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("查询配置 JSON 解析失败：%1$s",
                    "MdsQuerySaleorderService_10", "mmc-mds-webapi"), e.getMessage());
            return CustomApiResult.fail("mmc.140010", msg);
        }

        Date[] range;
        try {
            // A missing or non-map dateRange becomes null, which parseDateRange treats as the
            // current month; only IllegalArgumentException is caught because that is what
            // parseDateRange throws for bad formats or a begin after the end.
            range = parseDateRange(asMap(configMap.get("dateRange")));
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.140012", ex.getMessage());
        }
        // A filters value that is not a map becomes null, and readStringList then returns empty
        // lists, so no in filter is added.
        Map<String, Object> filterMap = asMap(configMap.get("filters"));

        // Orders are selected by billdate; productLineNumbers is applied by the callers.
        List<QFilter> qFilters = new ArrayList<>(8);
        // Both bounds are inclusive; a date-only end has already been moved to 23:59:59.999, so
        // orders dated at any time on the end day are kept.
        qFilters.add(new QFilter("billdate", ">=", range[0]));
        qFilters.add(new QFilter("billdate", "<=", range[1]));
        appendInFilter(qFilters, "org.number", readStringList(filterMap, "orgNumbers"));
        appendInFilter(qFilters, "billstatus", readStringList(filterMap, "billStatuses"));
        // Filtering on an entry field limits the returned rows to the matching entries, so an
        // order keeps only those entries; the plan query below has no material filter, so its
        // plans are matched back to the kept entries by seq.
        appendInFilter(qFilters, "entryentity.material.number", readStringList(filterMap, "materialNumbers"));
        // Kept in a variable because the plan query must apply the same permission filters.
        QFilter[] permFilters = MdsEntityPermissionHelper.getPermAndBdCtrlQFilters(ENTITY_KEY);
        for (QFilter pf : permFilters) {
            qFilters.add(pf);
        }

        DynamicObjectCollection coll;
        try {
            // The rows come back flattened, one per order entry with the header fields repeated,
            // sorted by id and then seq, so each order's entries arrive together and in order.
            coll = QueryServiceHelper.query(ENTITY_KEY,
                    "id,billno,billstatus,billdate,auditdate,createdate,org.number,org.name,"
                            + "customer.number,customer.name,entryentity.seq,entryentity.qty,"
                            + "entryentity.material.number,entryentity.material.name,"
                            + "entryentity.material.productline.number,entryentity.material.productline.name",
                    qFilters.toArray(new QFilter[0]),
                    "id asc, entryentity.seq asc");
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("查询销售订单数据失败：%1$s",
                    "MdsQuerySaleorderService_3", "mmc-mds-webapi"), e.getMessage());
            return CustomApiResult.fail("mmc.140003", msg);
        }

        // The LinkedHashMap keeps the id-ascending query order in the output data; entryQtyMap
        // maps each order id to its entry quantities by seq string and is also the record of which
        // entries survived the filters.
        Map<Object, Map<String, Object>> orderMap = new LinkedHashMap<>();
        Map<Object, Map<String, BigDecimal>> entryQtyMap = new HashMap<>();
        for (DynamicObject obj : coll) {
            Object id = obj.get("id");
            // The first row of an order builds its header, and later rows with the same id reuse
            // it.
            Map<String, Object> order = orderMap.computeIfAbsent(id, k -> newOrder(obj));
            // An order without entries comes back as one row with a null seq; it is still counted,
            // with empty entries and no plans.
            if (obj.get("entryentity.seq") == null) {
                continue;
            }
            // The seq is keyed as a string so it matches planentity.entryseq, which is read with
            // getString below.
            String entrySeq = obj.getString("entryentity.seq");
            Map<String, Object> entry = new LinkedHashMap<>(8);
            entry.put("entrySeq", obj.get("entryentity.seq"));
            entry.put("materialNumber", obj.getString("entryentity.material.number"));
            entry.put("materialName", obj.getString("entryentity.material.name"));
            entry.put("productLineNumber", obj.getString("entryentity.material.productline.number"));
            entry.put("productLineName", obj.getString("entryentity.material.productline.name"));
            listOf(order, "entries").add(entry);
            entryQtyMap.computeIfAbsent(id, k -> new HashMap<>()).put(entrySeq, obj.getBigDecimal("entryentity.qty"));
        }

        // With no orders the plan query is skipped, so it never runs with an empty in list.
        if (!orderMap.isEmpty()) {
            List<QFilter> planFilters = new ArrayList<>(4);
            // Plans are selected by the ids already found instead of by billdate and the other
            // filters, so they belong exactly to the returned orders; the permission filters are
            // applied again.
            planFilters.add(new QFilter("id", "in", new ArrayList<>(orderMap.keySet())));
            for (QFilter pf : permFilters) {
                planFilters.add(pf);
            }
            DynamicObjectCollection plans;
            try {
                // Sorting by id and plan seq lists each order's plans in plan order.
                plans = QueryServiceHelper.query(ENTITY_KEY,
                        "id,planentity.entryseq,planentity.requiredate,planentity.plandeliverydate,"
                                + "planentity.actdeliverydate,planentity.bizdate,planentity.planqty,planentity.actqty",
                        planFilters.toArray(new QFilter[0]),
                        "id asc, planentity.seq asc");
            } catch (Exception e) {
                String msg = String.format(ResManager.loadKDString("查询销售订单交货计划失败：%1$s",
                        "MdsQuerySaleorderService_4", "mmc-mds-webapi"), e.getMessage());
                return CustomApiResult.fail("mmc.140004", msg);
            }
            for (DynamicObject obj : plans) {
                // A plan belongs to the entry with its seq; plans of entries left out by the
                // material filter, and rows of orders without plans, are dropped.
                Map<String, BigDecimal> entryQty = entryQtyMap.get(obj.get("id"));
                String entrySeq = obj.getString("planentity.entryseq");
                if (entryQty == null || entrySeq == null || !entryQty.containsKey(entrySeq)) {
                    continue;
                }
                Map<String, Object> plan = new LinkedHashMap<>(8);
                plan.put("entrySeq", obj.get("planentity.entryseq"));
                plan.put("requireDate", obj.getDate("planentity.requiredate"));
                plan.put("planDeliveryDate", obj.getDate("planentity.plandeliverydate"));
                plan.put("actDeliveryDate", obj.getDate("planentity.actdeliverydate"));
                plan.put("bizdate", obj.getDate("planentity.bizdate"));
                // Missing quantities become zero so callers can add them; orderQty is the quantity
                // of the plan's entry, so an entry of qty 30 with two plans gives both plans an
                // orderQty of 30.
                plan.put("planQty", nullToZero(obj.getBigDecimal("planentity.planqty")));
                plan.put("orderQty", nullToZero(entryQty.get(entrySeq)));
                plan.put("actQty", nullToZero(obj.getBigDecimal("planentity.actqty")));
                // The order is present here because entryQtyMap only holds ids that were put into
                // orderMap.
                listOf(orderMap.get(obj.get("id")), "deliverPlans").add(plan);
            }
        }

        // totalCount counts orders, not entries or plans.
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("totalCount", orderMap.size());
        resultMap.put("data", new ArrayList<>(orderMap.values()));
        return buildSuccess(resultMap);
    }

    /**
     * Builds the header from the first row of an order; entries and deliverPlans start as empty
     * lists so listOf never returns null for them.
     */
    private static Map<String, Object> newOrder(DynamicObject obj) {
        Map<String, Object> order = new LinkedHashMap<>(16);
        order.put("id", obj.get("id"));
        order.put("billno", obj.getString("billno"));
        order.put("billStatus", obj.getString("billstatus"));
        order.put("saleOrgNumber", obj.getString("org.number"));
        order.put("saleOrgName", obj.getString("org.name"));
        order.put("customerNumber", obj.getString("customer.number"));
        order.put("customerName", obj.getString("customer.name"));
        order.put("billdate", obj.getDate("billdate"));
        order.put("auditdate", obj.getDate("auditdate"));
        order.put("createdate", obj.getDate("createdate"));
        order.put("entries", new ArrayList<Map<String, Object>>());
        order.put("deliverPlans", new ArrayList<Map<String, Object>>());
        return order;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOf(Map<String, Object> map, String key) {
        return (List<Map<String, Object>>) map.get(key);
    }

    /** 空或空白配置视为空 Map；解析异常由调用方映射为各自的错误码。 */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseConfig(String configJson) {
        if (configJson == null || configJson.trim().isEmpty()) {
            return new HashMap<>();
        }
        // A null result from the parser, as for the JSON text null, is also replaced by an empty
        // map.
        Map<String, Object> map = SerializationUtils.fromJsonString(configJson, Map.class);
        return map == null ? new HashMap<>() : map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object obj) {
        // Any value that is not a map, such as a list or a string, is treated as absent instead of
        // failing.
        return (obj instanceof Map) ? (Map<String, Object>) obj : null;
    }

    /** 列表非空时追加 in 过滤 */
    static void appendInFilter(List<QFilter> qFilters, String column, List<?> values) {
        // values must not be null, and readStringList never returns null; an empty list adds no
        // filter, so an absent key leaves that column unrestricted.
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(column, "in", values));
        }
    }

    /** 读取字符串列表，兼容单值与 Collection，去掉 null 与空白 */
    static List<String> readStringList(Map<String, Object> filterMap, String key) {
        List<String> result = new ArrayList<>();
        Object v = filterMap == null ? null : filterMap.get(key);
        // A single value is wrapped as a one-item list and each item is trimmed; 'V1' gives [V1],
        // [' M1 ', null, ''] gives [M1], and the number 1001 gives ["1001"] through toString.
        Collection<?> items = v instanceof Collection ? (Collection<?>) v
                : v == null ? new ArrayList<>() : Collections.singletonList(v);
        for (Object o : items) {
            String s = o == null ? "" : o.toString().trim();
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * 解析 dateRange：缺失时为当月；只传一端时另一端取当月对应边界；仅日期的 end 补到当天
     * 23:59:59.999；格式错误或 begin 晚于 end 抛 IllegalArgumentException。
     */
    static Date[] parseDateRange(Map<String, Object> rangeMap) {
        // The default range runs from day 1 of the current month at 00:00:00.000 to the last
        // millisecond of the month.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        // Adding one month and then subtracting one millisecond lands on 23:59:59.999 of the
        // month's last day, whether the month has 28, 30 or 31 days.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        Date end = cal.getTime();
        Object beginObj = rangeMap == null ? null : rangeMap.get("begin");
        Object endObj = rangeMap == null ? null : rangeMap.get("end");
        // Each end that is given replaces only its own default, so a lone begin runs to the end of
        // the current month, and a lone end before this month fails the order check below.
        if (beginObj != null) {
            begin = parseDate(beginObj.toString().trim(), false);
        }
        if (endObj != null) {
            end = parseDate(endObj.toString().trim(), true);
        }
        // parseDate returns null when neither pattern fits, so one bad end is enough to reject the
        // range.
        if (begin == null || end == null) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin/end 格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。",
                    "MdsQuerySaleorderService_12", "mmc-mds-webapi"));
        }
        // An equal begin and end pass, which gives a range of a single instant.
        if (begin.after(end)) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin 不能晚于 end。", "MdsQuerySaleorderService_13", "mmc-mds-webapi"));
        }
        return new Date[]{begin, end};
    }

    /** 先按 yyyy-MM-dd HH:mm:ss，再按 yyyy-MM-dd（endOfDay 时补到当天 23:59:59.999）；都不符时返回 null */
    private static Date parseDate(String dateStr, boolean endOfDay) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
        // non-lenient parsing rejects fields out of range, such as month 13, instead of rolling
        // them over.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                Date d = sdfDate.parse(dateStr);
                if (!endOfDay) {
                    return d;
                }
                // A date-only end is moved to 23:59:59.999 of the same day so the inclusive upper
                // bound covers that whole day; a begin keeps midnight.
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

    static CustomApiResult<String> buildSuccess(Map<String, Object> resultMap) {
        // The whole result map is serialized into one JSON string that becomes the result's data;
        // callers parse it back.
        String json = SerializationUtils.toJsonString(resultMap);
        CustomApiResult<String> result = CustomApiResult.success(json);
        result.setData(json);
        return result;
    }

    /**
     * Used for quantities, so the output never carries a null number.
     */
    static BigDecimal nullToZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
