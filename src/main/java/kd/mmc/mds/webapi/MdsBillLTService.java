/*
 * Computes lead-time statistics, meaning whole days from an order date to an actual ship date, for
 * four POST endpoints. Every endpoint first calls prepareQueryContext, which parses the config
 * JSON into a CalcConfig and a date range, fetches sales orders and then the outbound bills for
 * those order IDs, and groups the outbound entries by source order ID. The endpoint then walks
 * each order's deliverPlans, turns each plan into a day count through readActualDate and
 * calcLtDays, and folds the counts into LtResult totals. Those totals are built overall, per
 * product line, per bill for the top 10, or per shipping month. Preparation errors become fail
 * responses; results are returned as a JSON string in the response data.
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
 * 前置期（LT = lead time = 下单至实际发货的天数）统计接口
 *
 * <p>本服务为对外暴露的 OpenAPI 接口集合，提供以下能力：
 * <ol>
 *   <li>整体前置期统计（queryLtSummary）</li>
 *   <li>按产品线汇总前置期（queryLtByProductLine）</li>
 *   <li>订单前置期 Top10 详情（queryTop10LongestLt）</li>
 *   <li>月度前置期趋势（queryLtTrendThisYear）</li>
 * </ol>
 *
 * <h2>核心设计</h2>
 * <ol>
 *   <li><b>周期基准</b>：由调用方通过 dateRange 传入任意起止时间，默认当前自然月</li>
 *   <li><b>下单日期字段</b>：calcConfig.orderDateField = auditdate(默认) / billdate / createdate</li>
 *   <li><b>实际发货日期口径</b>：calcConfig.actualDateField = orderactualdeliverydate(默认) / bizdate</li>
 *   <li><b>多源策略</b>：calcConfig.actualDateSource = orderdeliverplan(默认) / saloutbill</li>
 *   <li><b>有效性判断</b>：calcConfig.forwardToleranceDays 延后容忍天数，默认 Integer.MAX_VALUE 表示不限制；
 *       backwardToleranceDays 提前容忍天数，默认 0</li>
 *   <li><b>聚合粒度</b>：calcConfig.countMode = line(默认) / bill / qtyWeighted</li>
 *   <li><b>按产品线</b>：calcConfig.dimension = none(默认) / productLine</li>
 *   <li><b>按订单最长前置期 TOP10</b>：通过接口 queryTop10LongestLt</li>
 * </ol>
 *
 * <h2>设计约束与依赖</h2>
 * <ul>
 *   <li>所有响应的 data 字段均为 JSON 字符串，使用
 *       {@link SerializationUtils} 统一做序列化。</li>
 *   <li>查询准备失败时统一通过 fail(code, message) 对外报错。</li>
 * </ul>
 */
@ApiController(value = "mds", desc = "前置期（LT）统计接口")
public class MdsBillLTService implements Serializable {

    /**
     * Fixed serialization version, so a serialized form of this service only depends on the two
     * query-service fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 日期输出格式（含时分秒，兼容传入 yyyy-MM-dd / yyyy-MM-dd HH:mm:ss）
     */
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";
    /**
     * parseInputDate and parseEndOfDay try DATE_PATTERN_FULL first and fall back to this date-only
     * pattern; formatDate always writes the full pattern.
     */
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";

    /**
     * 下单日期字段枚举（字段名）
     */
    private static final String ORDER_AUDIT_DATE = "auditdate";
    /**
     * pickOption returns these exact constants, whatever casing the caller used, so readOrderDate
     * can look up the order map with them directly as keys.
     */
    private static final String ORDER_BILL_DATE = "billdate";
    private static final String ORDER_CREATE_DATE = "createdate";

    /**
     * 实际发货日期口径枚举
     */
    private static final String ACTUAL_SOURCE_ORDER = "orderdeliverplan";
    /**
     * With saloutbill, every plan of an order gets the same actual date: the earliest outbound
     * delivery date recorded for that order.
     */
    private static final String ACTUAL_SOURCE_SALOUTBILL = "saloutbill";

    /**
     * 实际发货日期字段枚举
     */
    private static final String ACTUAL_ORDER_ACTUAL = "orderactualdeliverydate";
    /**
     * Both values are later mapped by mapActualDateField to a plan key; only bizdate keeps its own
     * name.
     */
    private static final String ACTUAL_BIZ_DATE = "bizdate";

    /**
     * 聚合粒度枚举
     */
    private static final String COUNT_LINE = "line";
    /**
     * Bill mode counts one value per order, chosen by billAggregate from that order's valid plan
     * lead times.
     */
    private static final String COUNT_BILL = "bill";
    /**
     * In qtyWeighted mode the LtResult count holds summed quantities instead of row counts, so the
     * average it produces is weighted by quantity.
     */
    private static final String COUNT_QTY = "qtyWeighted";

    /**
     * 单据级前置期聚合方式枚举（仅 countMode=bill 时生效）
     * max = 按单取最大前置期
     * avg = 按单取平均前置期
     */
    private static final String AGGREGATE_MAX = "max";
    /**
     * The avg result is an int produced by integer division, so fractional days are dropped.
     */
    private static final String AGGREGATE_AVG = "avg";

    /**
     * 聚合维度枚举
     */
    private static final String DIMENSION_NONE = "none";
    /**
     * productLine makes queryLtSummary return one result per product line number found in order
     * entries instead of one overall result.
     */
    private static final String DIMENSION_PRODUCT_LINE = "productLine";

    /**
     * 计量口径字段枚举（qtyWeighted 模式）
     */
    private static final String QTY_FIELD_PLAN_QTY = "planQty";
    /**
     * planQty and orderQty are read from each delivery plan under that exact key.
     */
    private static final String QTY_FIELD_ORDER_QTY = "orderQty";
    /**
     * deliveryQty, actualQty and outQty all switch qtyWeighted to the order's outbound quantity
     * total; isSaloutbillQtyField keeps this list.
     */
    private static final String QTY_FIELD_DELIVERY_QTY = "deliveryQty";
    private static final String QTY_FIELD_ACTUAL_QTY = "actualQty";
    private static final String QTY_FIELD_OUT_QTY = "outQty";

    /**
     * entry<->plan 匹配 key 优先级（用于跨源取料号）
     */
    private static final String[] ENTRY_MATCH_KEYS = new String[] {"entrySeq", "seq", "entryId", "id", "entryRow"};

    // ==================== 成员变量 ====================

    private final MdsQuerySaleorderService saleorderService = new MdsQuerySaleorderService();
    /**
     * Both query services are created once per instance and receive a config JSON with dateRange
     * and filters from callSaleorderService and callSaloutbillService.
     */
    private final MdsQuerySaloutbillService saloutbillService = new MdsQuerySaloutbillService();

    // ==================== 内部数据结构 ====================

    /**
     * 计算配置
     */
    private static class CalcConfig {
        /**
         * All fields start at the documented defaults, so a missing or empty calcConfig behaves
         * the same as explicit defaults.
         */
        String orderDateField = ORDER_AUDIT_DATE;
        String actualDateField = ACTUAL_ORDER_ACTUAL;
        String actualDateSource = ACTUAL_SOURCE_ORDER;
        String countMode = COUNT_LINE;
        String dimension = DIMENSION_NONE;
        String billAggregate = AGGREGATE_MAX;
        /**
         * Because no int exceeds Integer.MAX_VALUE, the upper check in calcLtDays never rejects
         * anything at the default.
         */
        int forwardToleranceDays = Integer.MAX_VALUE;  // 默认 Integer.MAX_VALUE 表示不限制延后天数
        /**
         * calcLtDays rejects ltDays below the negative of this value; with 3, a lead time of -3 is
         * kept and -4 is dropped.
         */
        int backwardToleranceDays = 0;                 // 默认 0 表示不允许提前发货
        /**
         * Only read by calculateQtyWeighted; other count modes ignore it.
         */
        String qtyField = QTY_FIELD_PLAN_QTY;
    }

    /**
     * LT 计算结果
     */
    private static class LtResult {
        /**
         * BigDecimal rather than int because qtyWeighted adds quantities here; line and bill modes
         * add one per counted row or order.
         */
        BigDecimal count = BigDecimal.ZERO;
        /**
         * In qtyWeighted mode this holds the sum of ltDays times quantity, for example 5 days × 30
         * units adds 150.
         */
        BigDecimal totalLtDays = BigDecimal.ZERO;
        /**
         * Only calculateQtyWeighted adds to this; in other modes it stays zero in the output.
         */
        BigDecimal totalQty = BigDecimal.ZERO;
        /**
         * Null until updateMaxMin sees the first value, so an empty result reports maxLt and minLt
         * as null.
         */
        Integer maxLtDays;
        Integer minLtDays;
    }

    /**
     * 出库单查询结果（按源单 ID 聚合：最早发货日期 + 数量合计 + 关联出库分录）
     */
    private static class SaloutbillSummary {
        /**
         * Stays null when none of the order's outbound entries has a parseable deliveryDate;
         * readActualDate then yields null and the order is skipped.
         */
        Date earliestDate;
        /**
         * Unparseable or missing qty values add zero, because toBigDecimal maps them to ZERO.
         */
        BigDecimal totalQty = BigDecimal.ZERO;
        final List<Map<String, Object>> entries = new ArrayList<>();
    }

    /**
     * 上下文准备结果（各接口之间共享）
     */
    private static class QueryContext {
        /**
         * All five fields are filled in this order by prepareQueryContext; each endpoint reads
         * them only after that call returns.
         */
        CalcConfig calcCfg;
        /**
         * Always two elements, begin at index 0 and end at index 1, with begin not after end.
         */
        Date[] range;
        /**
         * May be null when the config has no filters object; downstream code checks for null
         * before reading it.
         */
        Map<String, Object> filterMap;
        List<Map<String, Object>> saleorderList;
        Map<String, SaloutbillSummary> saloutbillSummaryMap;
    }

    /**
     * 携带错误码的查询准备异常，由各接口转换为 fail(code, message) 响应
     */
    private static class QueryPrepareException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Either one of the local mmc.1003xx codes or the error code passed on unchanged from a
         * query service response.
         */
        final String code;
        QueryPrepareException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ==================== 配置管理 ====================

    /**
     * 解析计算配置
     *
     * @param calcMap 配置 Map
     * @return 计算配置
     */
    private CalcConfig parseCalcConfig(Map<String, Object> calcMap) {
        // Starts from defaults so that every field left out of calcMap keeps its default value.
        CalcConfig cfg = new CalcConfig();
        if (calcMap == null || calcMap.isEmpty()) {
            return cfg;
        }

        // Each option is validated by pickOption; an unknown value throws
        // IllegalArgumentException, which prepareQueryContext turns into error mmc.100302.
        cfg.orderDateField = pickOption(calcMap.get("orderDateField"),
                ORDER_AUDIT_DATE, ORDER_AUDIT_DATE, ORDER_BILL_DATE, ORDER_CREATE_DATE);
        cfg.actualDateSource = pickOption(calcMap.get("actualDateSource"),
                ACTUAL_SOURCE_ORDER, ACTUAL_SOURCE_ORDER, ACTUAL_SOURCE_SALOUTBILL);
        cfg.actualDateField = pickOption(calcMap.get("actualDateField"),
                ACTUAL_ORDER_ACTUAL, ACTUAL_ORDER_ACTUAL, ACTUAL_BIZ_DATE);
        // Non-numeric text silently falls back to the default instead of failing, and a fractional
        // Number such as 2.9 becomes 2.
        cfg.forwardToleranceDays = parseInt(calcMap.get("forwardToleranceDays"), Integer.MAX_VALUE);
        cfg.backwardToleranceDays = parseInt(calcMap.get("backwardToleranceDays"), 0);
        cfg.qtyField = pickOption(calcMap.get("qtyField"),
                QTY_FIELD_PLAN_QTY, QTY_FIELD_PLAN_QTY, QTY_FIELD_ORDER_QTY,
                QTY_FIELD_DELIVERY_QTY, QTY_FIELD_ACTUAL_QTY, QTY_FIELD_OUT_QTY);
        cfg.countMode = pickOption(calcMap.get("countMode"),
                COUNT_LINE, COUNT_LINE, COUNT_BILL, COUNT_QTY);
        cfg.dimension = pickOption(calcMap.get("dimension"),
                DIMENSION_NONE, DIMENSION_NONE, DIMENSION_PRODUCT_LINE);
        cfg.billAggregate = pickOption(calcMap.get("billAggregate"),
                AGGREGATE_MAX, AGGREGATE_MAX, AGGREGATE_AVG);
        return cfg;
    }

    /**
     * 从配置 Map 中获取并校验（声明式校验）
     *
     * @param value        配置值
     * @param defaultVal   默认值
     * @param allowed      允许值列表
     * @return 校验后的值
     */
    private String pickOption(Object value, String defaultVal, String... allowed) {
        // A null value, or one that is blank after trimming, gives the default instead of an
        // error.
        if (value == null) {
            return defaultVal;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return defaultVal;
        }
        // The match ignores case but returns the canonical constant, so " LINE " yields "line" and
        // later equals checks against the constants succeed.
        for (String opt : allowed) {
            if (opt.equalsIgnoreCase(s)) {
                return opt;
            }
        }
        // Reached only for a non-blank value outside the allowed list; the message includes the
        // rejected value.
        throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("不支持的配置值：%1$s", "MdsBillLTService_21", "mmc-mds-webapi", new Object[0]), s));
    }

    // ==================== 数据准备 ====================

    /**
     * 准备查询上下文（调用 saleorder/saloutbill 服务并解析数据）
     *
     * @param configJson 查询配置 JSON
     * @return 查询上下文
     * @throws QueryPrepareException 准备失败时抛出
     */
    private QueryContext prepareQueryContext(String configJson) {
        // Steps run in a fixed order: parse JSON, calcConfig, date range, orders, product-line
        // filter, outbound bills. Each failure stops the sequence with its own code.
        QueryContext ctx = new QueryContext();
        Map<String, Object> configMap;
        try {
            // A null or blank configJson is not an error; it runs with default config and the
            // current month.
            if (configJson == null || configJson.trim().isEmpty()) {
                configMap = new HashMap<>();
            } else {
                configMap = SerializationUtils.fromJsonString(configJson, Map.class);
                if (configMap == null) {
                    configMap = new HashMap<>();
                }
            }
        } catch (Exception e) {
            // Any parse exception becomes error mmc.100301 carrying the parser's message.
            String msg = String.format(
                    ResManager.loadKDString("查询配置 JSON 解析失败：%1$s", "MdsBillLTService_10", "mmc-mds-webapi", new Object[0]),
                    e.getMessage());
            throw new QueryPrepareException("mmc.100301", msg);
        }

        try {
            // asMap gives null for a missing or non-object calcConfig, which parseCalcConfig turns
            // into all defaults.
            ctx.calcCfg = parseCalcConfig(asMap(configMap.get("calcConfig")));
        } catch (IllegalArgumentException ex) {
            throw new QueryPrepareException("mmc.100302", ex.getMessage());
        }

        try {
            // A missing dateRange means the current calendar month; bad formats or begin after end
            // give mmc.100303.
            ctx.range = parseDateRange(asMap(configMap.get("dateRange")));
        } catch (IllegalArgumentException ex) {
            throw new QueryPrepareException("mmc.100303", ex.getMessage());
        }

        // Passed on unchanged to the order query; it may be null.
        ctx.filterMap = asMap(configMap.get("filters"));

        // 查询订单
        CustomApiResult<String> saleorderResult = callSaleorderService(ctx.filterMap, ctx.range);
        // A non-empty error code from the order service is forwarded as is, with its message,
        // instead of being wrapped in a local code.
        if (saleorderResult != null && saleorderResult.getErrorCode() != null && !saleorderResult.getErrorCode().isEmpty()) {
            throw new QueryPrepareException(saleorderResult.getErrorCode(), saleorderResult.getMessage());
        }
        // A null response or null data is treated as failure mmc.100304; an empty data list is not
        // a failure.
        if (saleorderResult == null || saleorderResult.getData() == null) {
            String msg = ResManager.loadKDString("查询销售订单失败：服务未返回有效数据。",
                    "MdsBillLTService_11", "mmc-mds-webapi", new Object[0]);
            throw new QueryPrepareException("mmc.100304", msg);
        }

        // parseResultData returns an empty list for blank JSON or a missing data list, so an empty
        // order list continues normally.
        ctx.saleorderList = parseResultData(saleorderResult.getData());

        // 按产品线编号对订单二次过滤
        List<String> productLineNumbers = readStringList(ctx.filterMap, "productLineNumbers");
        // The product-line filter is applied here, in memory, to the fetched orders, using the
        // productLineNumber of each order entry; it runs only when the filter list is non-empty.
        if (!productLineNumbers.isEmpty()) {
            ctx.saleorderList = filterOrdersByProductLineNumbers(ctx.saleorderList, productLineNumbers);
        }

        // 查询出库
        List<String> orderIds = extractOrderIds(ctx.saleorderList);
        // A copy of the filters is used so that adding srcBillIds does not change ctx.filterMap.
        Map<String, Object> saloutbillFilter = new HashMap<>();
        if (ctx.filterMap != null) {
            saloutbillFilter.putAll(ctx.filterMap);
        }
        // With no order IDs, srcBillIds is left out and the outbound query runs with only the
        // caller's filters and the same date range.
        if (!orderIds.isEmpty()) {
            saloutbillFilter.put("srcBillIds", orderIds);
        }

        // The outbound query uses the same range as the order query, so outbound entries outside
        // that range never reach the summary map.
        CustomApiResult<String> saloutbillResult = callSaloutbillService(saloutbillFilter, ctx.range);
        if (saloutbillResult != null && saloutbillResult.getErrorCode() != null && !saloutbillResult.getErrorCode().isEmpty()) {
            throw new QueryPrepareException(saloutbillResult.getErrorCode(), saloutbillResult.getMessage());
        }
        if (saloutbillResult == null || saloutbillResult.getData() == null) {
            String msg = ResManager.loadKDString("查询销售出库单失败：服务未返回有效数据。",
                    "MdsBillLTService_13", "mmc-mds-webapi", new Object[0]);
            throw new QueryPrepareException("mmc.100306", msg);
        }
        List<Map<String, Object>> saloutbillList = parseResultData(saloutbillResult.getData());
        // The summary map is keyed by srcBillId; calculations look it up with each order's id
        // string.
        ctx.saloutbillSummaryMap = parseSaloutbillSummary(saloutbillList);

        return ctx;
    }

    /**
     * 按产品线编号过滤已查询好的 saleorderList（prepareQueryContext 后处理专用）
     *
     * @param saleorderList     已查询到的订单
     * @param productLineNumbers 产品线编号列表
     * @return 过滤后的订单列表
     */
    private List<Map<String, Object>> filterOrdersByProductLineNumbers(List<Map<String, Object>> saleorderList,
                                                                       List<String> productLineNumbers) {
        // A HashSet gives constant-time membership checks while scanning every order's product
        // lines.
        Set<String> plSet = new HashSet<>(productLineNumbers);
        List<Map<String, Object>> filtered = new ArrayList<>(saleorderList.size());

        // Input order is kept, and an order is added at most once because the inner loop breaks on
        // its first matching line.
        for (Map<String, Object> order : saleorderList) {
            Set<String> orderPlSet = extractProductLines(order);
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
     * 提取订单 ID 列表（跳过空 ID）
     *
     * @param saleorderList 订单列表
     * @return 订单 ID 列表
     */
    private List<String> extractOrderIds(List<Map<String, Object>> saleorderList) {
        // The resulting IDs become the srcBillIds filter for the outbound query.
        List<String> ids = new ArrayList<>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            // toString turns null and the literal text "null" into an empty string, so such orders
            // contribute no ID.
            String id = toString(order.get("id"));
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 调用销售订单查询服务
     *
     * @param filterMap 过滤条件
     * @param range     日期范围
     * @return 服务响应
     */
    private CustomApiResult<String> callSaleorderService(Map<String, Object> filterMap, Date[] range) {
        // The range is re-serialized as formatted strings so the order service receives the same
        // bounds this class resolved, including end-of-day times.
        Map<String, Object> config = new HashMap<>(2);
        config.put("dateRange", buildDateRangeMap(range));
        config.put("filters", filterMap);
        String configJson = SerializationUtils.toJsonString(config);
        return saleorderService.querySaleorderByConfig(configJson);
    }

    /**
     * 调用销售出库单查询服务
     *
     * @param filterMap 过滤条件
     * @param range     日期范围
     * @return 服务响应
     */
    private CustomApiResult<String> callSaloutbillService(Map<String, Object> filterMap, Date[] range) {
        // Same payload shape as callSaleorderService; the caller has already merged srcBillIds
        // into filterMap.
        Map<String, Object> config = new HashMap<>(2);
        config.put("dateRange", buildDateRangeMap(range));
        config.put("filters", filterMap);
        String configJson = SerializationUtils.toJsonString(config);
        return saloutbillService.querySaloutbillByConfig(configJson);
    }

    /**
     * 构建 dateRange Map（begin/end 格式化为字符串）
     *
     * @param range 日期范围
     * @return dateRange Map
     */
    private Map<String, Object> buildDateRangeMap(Date[] range) {
        // LinkedHashMap keeps begin before end in the serialized JSON.
        Map<String, Object> map = new LinkedHashMap<>(2);
        map.put("begin", formatDate(range[0]));
        map.put("end", formatDate(range[1]));
        return map;
    }

    /**
     * 解析服务返回 JSON 中的 data 列表，无效时返回空列表
     *
     * @param json 服务返回的 JSON 字符串
     * @return data 列表
     */
    private List<Map<String, Object>> parseResultData(String json) {
        // Every malformed or empty case yields a new empty list, so callers never receive null.
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // The service JSON is expected to be an object with a data field; a JSON syntax error here
        // is not caught and propagates out of the endpoint.
        Map<String, Object> resultMap = SerializationUtils.fromJsonString(json, Map.class);
        if (resultMap == null) {
            return new ArrayList<>();
        }
        Object dataObj = resultMap.get("data");
        if (!(dataObj instanceof List)) {
            return new ArrayList<>();
        }
        // Unchecked cast: elements are assumed to be maps, as every caller reads them with get.
        return (List<Map<String, Object>>) dataObj;
    }

    /**
     * 按源单 ID 汇总出库分录：最早发货日期、数量合计及分录列表
     *
     * @param saloutbillList 出库单列表
     * @return 源单 ID -> 出库汇总
     */
    private Map<String, SaloutbillSummary> parseSaloutbillSummary(List<Map<String, Object>> saloutbillList) {
        // Outbound bills are flattened by entry, so one order shipped across several bills ends up
        // with a single summary.
        Map<String, SaloutbillSummary> map = new HashMap<>(saloutbillList.size());
        for (Map<String, Object> bill : saloutbillList) {
            Object entriesObj = bill.get("entries");
            // Bills without an entries list are skipped entirely.
            if (!(entriesObj instanceof List)) {
                continue;
            }
            List<Map<String, Object>> entries = (List<Map<String, Object>>) entriesObj;
            for (Map<String, Object> entry : entries) {
                String srcBillId = toString(entry.get("srcBillId"));
                // Entries without a source order ID cannot be tied to an order and are ignored.
                if (srcBillId.isEmpty()) {
                    continue;
                }
                // The summary is created even when this entry has no date, so an order can have a
                // summary whose earliestDate is null.
                SaloutbillSummary summary = map.computeIfAbsent(srcBillId, k -> new SaloutbillSummary());
                Date deliveryDate = parseDate(entry.get("deliveryDate"));
                BigDecimal qty = toBigDecimal(entry.get("qty"));
                summary.entries.add(entry);
                summary.totalQty = summary.totalQty.add(qty);
                // Keeps the earliest parseable date; entries shipped on the 5th and on the 2nd of
                // a month leave the 2nd.
                if (deliveryDate != null && (summary.earliestDate == null || deliveryDate.before(summary.earliestDate))) {
                    summary.earliestDate = deliveryDate;
                }
            }
        }
        return map;
    }

    // ==================== API 接口 ====================

    /**
     * queryLtSummary - 前置期（LT）统计接口
     *
     * <p>入参 configJson 结构：
     * <pre>
     * {
     *   "dateRange": {"begin": "2025-01-01 00:00:00", "end": "2025-12-31 23:59:59"},
     *   "calcConfig": {...},
     *   "filters": {...}
     * }
     * </pre>
     *
     * <p>出参 data 字段的语义（JSON 字符串，结构为）：
     * <pre>
     * {
     *   "avgLt": 5.50,
     *   "maxLt": 30,
     *   "minLt": 0,
     *   "totalCount": 120,
     *   "totalLtDays": 660,
     *   "totalQty": 1500.00,
     *   "calcConfig": {...},
     *   "dateRange": {"begin": "...", "end": "..."}
     * }
     * </pre>
     * dimension=productLine 时 data 内容替换为：
     * <pre>
     * {
     *   "productLineResults": [{...}...],
     *   "calcConfig": ...,
     *   "dateRange": ...
     * }
     * </pre>
     *
     * @apiNote 对外 OpenAPI 接口
     */
    @ApiPostMapping("queryLtSummary")
    public CustomApiResult<String> queryLtSummary(
            @ApiParam("查询配置 JSON，包含 dateRange / calcConfig / filters，详见接口文档")
            String configJson) {

        // Only QueryPrepareException is converted to a fail response; any other runtime exception
        // leaves this method unchanged.
        try {
            QueryContext ctx = prepareQueryContext(configJson);
            CalcConfig calcCfg = ctx.calcCfg;
            Date[] range = ctx.range;

            // 无 saleorder 记录时，直接返回空聚合
            if (ctx.saleorderList.isEmpty()) {
                // With no orders the flat summary shape is returned, with zero counts and null max
                // and min, even when dimension is productLine.
                return buildSuccess(buildEmptyResult(calcCfg, range));
            }

            Map<String, Object> resultMap;
            // dimension was already normalized by pickOption, so a plain equals check is enough.
            if (DIMENSION_PRODUCT_LINE.equals(calcCfg.dimension)) {
                // dimension=productLine 时每产品线独立计算，共用同一份 saloutbillSummaryMap
                resultMap = buildDimensionProductLineResult(
                        ctx.saleorderList, ctx.saloutbillSummaryMap, calcCfg, range);
            } else {
                // 整体计算
                LtResult ltResult = calculateLt(ctx.saleorderList, ctx.saloutbillSummaryMap, calcCfg);
                // Uses the CalcConfig dispatch, so countMode decides what totalCount and avgLt
                // mean.
                resultMap = buildResultMap(ltResult, calcCfg, range);
            }
            return buildSuccess(resultMap);

        } catch (QueryPrepareException e) {
            // The code is either local or the one forwarded from a query service.
            return CustomApiResult.fail(e.code, e.getMessage());
        }
    }

    /**
     * queryLtByProductLine - 按产品线汇总前置期
     *
     * <p>等价于 queryLtSummary + dimension=productLine，配置中的 dimension 字段将被自动设为 productLine。
     *
     * @apiNote 对外 OpenAPI 接口
     */
    @ApiPostMapping("queryLtByProductLine")
    public CustomApiResult<String> queryLtByProductLine(
            @ApiParam("查询配置 JSON，dimension 会自动设置为 productLine")
            String configJson) {
        // Any dimension supplied by the caller is overwritten before the shared summary path runs.
        return queryWithForcedDimension(configJson, DIMENSION_PRODUCT_LINE);
    }

    /**
     * queryTop10LongestLt - 订单前置期 TOP10 接口
     *
     * <p>输入 {@link #queryLtSummary} 相同配置，输出周期内前置期最长的 10 张订单详情（按单多行依 billAggregate 聚合 ltDays）。
     *
     * <p>出参 data 字段的语义（JSON 字符串，结构为）：
     * <pre>
     * {
     *   "top10LongestLt": [
     *     {
     *       "billno": "SO001", "billStatus": "C",
     *       "saleOrgNumber": "...", "saleOrgName": "...",
     *       "customerNumber": "...", "customerName": "...",
     *       "materialNumber": "...", "materialName": "...",
     *       "productLineNumber": "...", "productLineName": "...",
     *       "orderDate": "2025-03-01 00:00:00",
     *       "actualDate": "2025-03-15 00:00:00",
     *       "ltDays": 14,
     *       "maxLtDays": 14,
     *       "avgLtDays": 7,
     *       "lineCount": 3
     *     }
     *   ],
     *   "totalCount": 56,
     *   "calcConfig": {...},
     *   "dateRange": {...}
     * }
     * </pre>
     *
     * @apiNote 对外 OpenAPI 接口
     */
    @ApiPostMapping("queryTop10LongestLt")
    public CustomApiResult<String> queryTop10LongestLt(
            @ApiParam("查询配置 JSON，包含 dateRange / calcConfig / filters，详见接口文档")
            String configJson) {
        try {
            // countMode does not apply here; the top-10 builder always works per bill, using
            // billAggregate.
            QueryContext ctx = prepareQueryContext(configJson);
            Map<String, Object> resultMap = buildTop10LongestLtResult(
                    ctx.saleorderList, ctx.saloutbillSummaryMap, ctx.calcCfg, ctx.range);
            return buildSuccess(resultMap);
        } catch (QueryPrepareException e) {
            return CustomApiResult.fail(e.code, e.getMessage());
        }
    }

    /**
     * queryLtTrendThisYear - 前置期月度趋势接口
     *
     * <p>入参 configJson 结构（与 queryLtSummary 区别：dateRange 可省略，默认使用当前自然年）：
     * <pre>
     * {
     *   "dateRange": {"begin": "2025-01-01 00:00:00", "end": "2025-12-31 23:59:59"},
     *   "calcConfig": {...},
     *   "filters": {...}
     * }
     * </pre>
     * 省略 dateRange 或仅传一端时，缺省值填充为当前年 1-1 至 12-31。
     *
     * <p>出参 data 字段的语义（JSON 字符串，结构为）：
     * <pre>
     * {
     *   "trend": [
     *     {"month": "2025-01", "avgLt": 5.50, "maxLt": 30, "minLt": 0, "totalCount": 120},
     *     {"month": "2025-02", "avgLt": 3.20, "maxLt": 14, "minLt": 0, "totalCount": 98},
     *     ... (range 覆盖的每个月)
     *   ],
     *   "calcConfig": {...},
     *   "dateRange": {...}
     * }
     * </pre>
     *
     * @apiNote 对外 OpenAPI 接口
     */
    @ApiPostMapping("queryLtTrendThisYear")
    public CustomApiResult<String> queryLtTrendThisYear(
            @ApiParam("查询配置 JSON，包含 dateRange / calcConfig / filters；dateRange 缺省时默认今年全年")
            String configJson) {
        try {
            // The default range is filled in before context preparation, so a missing dateRange
            // means the current year instead of the current month that parseDateRange would use.
            String mergedJson = mergeDateRangeForTrend(configJson);
            QueryContext ctx = prepareQueryContext(mergedJson);
            Map<String, Object> resultMap = buildYearTrendResult(
                    ctx.saleorderList, ctx.saloutbillSummaryMap, ctx.calcCfg, ctx.range);
            return buildSuccess(resultMap);
        } catch (QueryPrepareException e) {
            return CustomApiResult.fail(e.code, e.getMessage());
        }
    }

    // ==================== 计算配置分发（所有计算在内存中进行）====================

    /**
     * 计算前置期
     *
     * @param saleorderList        订单列表
     * @param saloutbillSummaryMap 出库单汇总 Map（按 srcBillId 分组）
     * @param cfg                  计算配置
     * @return LT 计算结果
     */
    private LtResult calculateLt(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig cfg) {
        // countMode holds one of three canonical values; anything other than bill or qtyWeighted
        // falls through to line counting.
        if (COUNT_BILL.equals(cfg.countMode)) {
            return calculateByBill(saleorderList, saloutbillSummaryMap, cfg);
        }
        if (COUNT_QTY.equals(cfg.countMode)) {
            return calculateQtyWeighted(saleorderList, saloutbillSummaryMap, cfg);
        }
        return calculateByLine(saleorderList, saloutbillSummaryMap, cfg);
    }

    /**
     * 按计划行计算 LT（countMode=line）
     *
     * @param saleorderList        订单列表
     * @param saloutbillSummaryMap 出库单汇总
     * @param cfg                  计算配置
     * @return LT 计算结果
     */
    private LtResult calculateByLine(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig cfg) {
        // Each valid delivery plan adds one to count and its lead time to totalLtDays, so avgLt
        // becomes the mean over plans.
        LtResult result = new LtResult();

        for (Map<String, Object> order : saleorderList) {
            String orderId = toString(order.get("id"));
            // Null when the order has no outbound entries; readActualDate then yields null only in
            // saloutbill mode.
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);

            Date orderDate = readOrderDate(order, cfg.orderDateField);
            // Orders lacking the configured order date contribute nothing, even if their plans
            // have ship dates.
            if (orderDate == null) {
                continue;
            }

            List<Map<String, Object>> deliverPlans = getDeliverPlans(order);
            for (Map<String, Object> plan : deliverPlans) {
                Date actualDate = readActualDate(plan, summary, cfg);
                Integer ltDays = calcLtDays(orderDate, actualDate, cfg);
                // A missing ship date or a lead time outside the tolerances drops just this plan.
                if (ltDays == null) {
                    continue;
                }

                result.count = result.count.add(BigDecimal.ONE);
                result.totalLtDays = result.totalLtDays.add(BigDecimal.valueOf(ltDays));
                updateMaxMin(result, ltDays);
            }
        }
        return result;
    }

    /**
     * 按单据级聚合 LT（countMode=bill）
     *
     * @param saleorderList        订单列表
     * @param saloutbillSummaryMap 出库单汇总
     * @param cfg                  计算配置（含 billAggregate）
     * @return LT 计算结果
     */
    private LtResult calculateByBill(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig cfg) {
        // Each order contributes one value: its maximum or its truncated average plan lead time.
        LtResult result = new LtResult();

        for (Map<String, Object> order : saleorderList) {
            String billno = toString(order.get("billno"));
            // Orders without a bill number are skipped before any date work.
            if (billno.isEmpty()) {
                continue;
            }

            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);

            Date orderDate = readOrderDate(order, cfg.orderDateField);
            if (orderDate == null) {
                continue;
            }

            List<Map<String, Object>> deliverPlans = getDeliverPlans(order);

            int lineCount = 0;
            int sumLtDays = 0;
            Integer billMaxLt = null;

            for (Map<String, Object> plan : deliverPlans) {
                Date actualDate = readActualDate(plan, summary, cfg);
                Integer ltDays = calcLtDays(orderDate, actualDate, cfg);
                if (ltDays == null) {
                    continue;
                }
                lineCount++;
                sumLtDays += ltDays;
                if (billMaxLt == null || ltDays > billMaxLt) {
                    billMaxLt = ltDays;
                }
            }

            // Orders with no valid plan are not counted as zero; they are left out of count,
            // total, max and min.
            if (lineCount == 0) {
                continue;
            }

            int billLt;
            if (AGGREGATE_AVG.equals(cfg.billAggregate)) {
                // Integer division truncates: plan lead times of 3 and 4 give 3, not 3.5.
                billLt = sumLtDays / lineCount;
            } else {
                // billMaxLt is set whenever lineCount is above zero, so the zero fallback is not
                // reached along this path.
                billLt = billMaxLt != null ? billMaxLt : 0;
            }

            result.count = result.count.add(BigDecimal.ONE);
            result.totalLtDays = result.totalLtDays.add(BigDecimal.valueOf(billLt));
            updateMaxMin(result, billLt);
        }
        return result;
    }

    /**
     * 按数量加权计算 LT（countMode=qtyWeighted）
     * 累计 = sum(ltDays × qty)
     *
     * @param saleorderList        订单列表
     * @param saloutbillSummaryMap 出库单汇总
     * @param cfg                  计算配置（含 qtyField）
     * @return LT 计算结果
     */
    private LtResult calculateQtyWeighted(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig cfg) {
        // count and totalQty both accumulate quantity, so buildResultMap's avgLt equals sum(ltDays
        // × qty) / sum(qty).
        LtResult result = new LtResult();

        for (Map<String, Object> order : saleorderList) {
            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);

            Date orderDate = readOrderDate(order, cfg.orderDateField);
            if (orderDate == null) {
                continue;
            }

            // For outbound quantity fields the weighting is per order, using one order-level lead
            // time and the outbound quantity total.
            if (isSaloutbillQtyField(cfg.qtyField)) {
                if (summary == null) {
                    // Orders with no outbound entries have no quantity to weigh and are skipped.
                    continue;
                }
                // 数量取自出库单时，按订单级 LT 乘出库数量合计折算
                Integer ltDays = calcOrderLevelLtDays(order, summary, cfg);
                if (ltDays == null) {
                    continue;
                }
                // For example, a lead time of 5 days and an outbound total of 30 add 30 to count
                // and 150 to totalLtDays.
                BigDecimal qty = summary.totalQty;
                result.count = result.count.add(qty);
                result.totalLtDays = result.totalLtDays.add(
                        BigDecimal.valueOf(ltDays).multiply(qty));
                result.totalQty = result.totalQty.add(qty);
                // max and min stay unweighted lead times in days, regardless of quantity.
                updateMaxMin(result, ltDays);
                continue;
            }

            // Plan-level quantity fields weigh each plan on its own.
            List<Map<String, Object>> deliverPlans = getDeliverPlans(order);

            for (Map<String, Object> plan : deliverPlans) {
                Date actualDate = readActualDate(plan, summary, cfg);
                Integer ltDays = calcLtDays(orderDate, actualDate, cfg);
                if (ltDays == null) {
                    continue;
                }
                // The configured field name is used directly as the plan key; a missing value
                // weighs zero, so the plan still affects max and min but not the average.
                BigDecimal qty = toBigDecimal(plan.get(cfg.qtyField));
                result.count = result.count.add(qty);
                result.totalLtDays = result.totalLtDays.add(
                        BigDecimal.valueOf(ltDays).multiply(qty));
                result.totalQty = result.totalQty.add(qty);
                updateMaxMin(result, ltDays);
            }
        }
        return result;
    }

    /**
     * 计算订单级 LT（出库单口径取最早出库日期，否则按订单最大 LT）
     *
     * @param order        订单
     * @param summary      出库单汇总
     * @param cfg          计算配置
     * @return 订单级 LT 天数，无有效行时返回 null
     */
    private Integer calcOrderLevelLtDays(Map<String, Object> order,
            SaloutbillSummary summary, CalcConfig cfg) {
        // Re-reads the order date itself, so it can also be called without a date checked by the
        // caller.
        Date orderDate = readOrderDate(order, cfg.orderDateField);
        if (orderDate == null) {
            return null;
        }
        // In saloutbill mode every plan would get the same earliest outbound date, so one
        // comparison with that date is enough.
        if (ACTUAL_SOURCE_SALOUTBILL.equals(cfg.actualDateSource)) {
            return calcLtDays(orderDate, summary == null ? null : summary.earliestDate, cfg);
        }
        // Otherwise the order's lead time is the largest valid plan lead time, or null when no
        // plan passes calcLtDays.
        List<Map<String, Object>> deliverPlans = getDeliverPlans(order);
        Integer maxLt = null;
        for (Map<String, Object> plan : deliverPlans) {
            Date actualDate = readActualDate(plan, summary, cfg);
            Integer ltDays = calcLtDays(orderDate, actualDate, cfg);
            if (ltDays != null && (maxLt == null || ltDays > maxLt)) {
                maxLt = ltDays;
            }
        }
        return maxLt;
    }

    /**
     * 判断数量字段是否取自出库单
     *
     * @param qtyField 数量字段名
     * @return true 时使用出库单数量合计
     */
    private boolean isSaloutbillQtyField(String qtyField) {
        // planQty and orderQty return false and stay per plan in calculateQtyWeighted.
        return QTY_FIELD_DELIVERY_QTY.equals(qtyField)
                || QTY_FIELD_ACTUAL_QTY.equals(qtyField)
                || QTY_FIELD_OUT_QTY.equals(qtyField);
    }

    /**
     * 更新 max / min
     *
     * @param result 结果集
     * @param ltDays 当前天数
     */
    private void updateMaxMin(LtResult result, int ltDays) {
        // Both checks run for every value, so the first value sets max and min at once.
        if (result.maxLtDays == null || ltDays > result.maxLtDays) {
            result.maxLtDays = ltDays;
        }
        if (result.minLtDays == null || ltDays < result.minLtDays) {
            result.minLtDays = ltDays;
        }
    }

    /**
     * 获取订单的交货计划列表，不存在时返回空列表
     *
     * @param order saleorder 记录
     * @return 交货计划列表
     */
    private List<Map<String, Object>> getDeliverPlans(Map<String, Object> order) {
        // A missing or non-list deliverPlans yields an empty list, so the order contributes no
        // lead times.
        Object plansObj = order.get("deliverPlans");
        if (plansObj instanceof List) {
            return (List<Map<String, Object>>) plansObj;
        }
        return new ArrayList<>();
    }

    /**
     * 从订单中读取下单日期
     *
     * @param order          订单
     * @param orderDateField 下单日期字段名
     * @return 下单日期
     */
    private Date readOrderDate(Map<String, Object> order, String orderDateField) {
        // The configured field name is the map key; the value may be a Date or a date string
        // handled by parseDate.
        Date date = parseDate(order.get(orderDateField));
        if (date != null) {
            return date;
        }
        if (ORDER_AUDIT_DATE.equals(orderDateField)) {
            date = parseDate(order.get(ORDER_AUDIT_DATE));
        } else if (ORDER_BILL_DATE.equals(orderDateField)) {
            date = parseDate(order.get(ORDER_BILL_DATE));
        } else if (ORDER_CREATE_DATE.equals(orderDateField)) {
            date = parseDate(order.get(ORDER_CREATE_DATE));
        }
        return date;
    }

    /**
     * 从 plan 或出库单中读取实际发货日期
     *
     * @param plan      订单行
     * @param summary   出库单汇总（若 actualDateSource=saloutbill 则使用）
     * @param cfg       计算配置
     * @return 实际发货日期
     */
    private Date readActualDate(Map<String, Object> plan, SaloutbillSummary summary, CalcConfig cfg) {
        // The actual date depends on actualDateSource first; actualDateField is used only for the
        // plan source.
        if (ACTUAL_SOURCE_SALOUTBILL.equals(cfg.actualDateSource)) {
            if (summary != null) {
                // Every plan of the order gets this same date, so in line mode the order counts
                // once per plan with an identical lead time.
                return summary.earliestDate;
            }
            return null;
        }
        // actualDateSource = orderdeliverplan（默认）
        String fieldName = mapActualDateField(cfg.actualDateField);
        // An unparseable or missing plan date gives null, which calcLtDays treats as invalid.
        return parseDate(plan.get(fieldName));
    }

    /**
     * 映射实际发货日期字段（配置值 -> 交货计划 Map key）
     *
     * @param actualDateField 配置值
     * @return 交货计划 Map 中的 key
     */
    private String mapActualDateField(String actualDateField) {
        // Translates the config value to the plan's key; the default value orderactualdeliverydate
        // is read from actDeliveryDate.
        if (ACTUAL_BIZ_DATE.equals(actualDateField)) {
            return "bizdate";
        }
        // orderactualdeliverydate（默认）
        return "actDeliveryDate";
    }

    /**
     * 计算单条 LT 天数
     *
     * <p>实现规则：
     * <ul>
     *   <li>orderDate 或 actualDate 为空时返回 null（排除计算）</li>
     *   <li>ltDays &lt; -backwardToleranceDays 时返回 null（提前发货超过容忍值）</li>
     *   <li>ltDays &gt; forwardToleranceDays 时返回 null（时间跨度超过容忍值）</li>
     *   <li>其他情况返回 ltDays（可能为负/0/正数，取决于配置）</li>
     * </ul>
     *
     * @param orderDate   下单日期
     * @param actualDate  实际发货日期
     * @param cfg         计算配置
     * @return LT 天数，无效时返回 null
     */
    private Integer calcLtDays(Date orderDate, Date actualDate, CalcConfig cfg) {
        // A null on either side means the row is excluded, not counted as zero days.
        if (orderDate == null || actualDate == null) {
            return null;
        }
        // diffDays truncates toward zero, so partial days never count on either side.
        int ltDays = diffDays(orderDate, actualDate);
        // With the default backward tolerance of 0, any negative lead time, meaning shipment
        // before the order date, is dropped.
        if (ltDays < -cfg.backwardToleranceDays) {
            return null;
        }
        // Rows that took longer than the forward tolerance are dropped; with forward 30, a lead
        // time of 31 is excluded.
        if (ltDays > cfg.forwardToleranceDays) {
            return null;
        }
        return ltDays;
    }

    // ==================== 结果构建 ====================

    /**
     * 日期差天数（end - begin，按毫秒差折算整天数，不足一天舍去）
     *
     * @param begin 起始日期
     * @param end   结束日期
     * @return 天数差
     */
    private int diffDays(Date begin, Date end) {
        // Not reached from calcLtDays, which rejects nulls first.
        if (begin == null || end == null) {
            return 0;
        }
        // Uses the raw millisecond gap, so time of day matters: an order at 18:00 shipped at 09:00
        // the next day is 15 hours, 0 days.
        long millis = end.getTime() - begin.getTime();
        // TimeUnit.convert truncates toward zero: 36 hours gives 1 and -36 hours gives -1, so
        // anything under a day early yields 0 and passes backward tolerance 0.
        return (int) TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * 构建整体统计结果 Map
     *
     * @param ltResult  LT 计算结果
     * @param calcCfg   计算配置
     * @param range     查询日期范围
     * @return 结果 Map
     */
    private Map<String, Object> buildResultMap(LtResult ltResult, CalcConfig calcCfg, Date[] range) {
        // Output keys follow insertion order thanks to LinkedHashMap.
        Map<String, Object> resultMap = new LinkedHashMap<>(16);

        BigDecimal avgLt = BigDecimal.ZERO;
        // A zero count, including qtyWeighted with all quantities zero, gives avgLt 0 instead of
        // dividing by zero.
        if (ltResult.count.signum() > 0) {
            // Two decimals, half-up: 660 days over 120 rows gives 5.50.
            avgLt = ltResult.totalLtDays.divide(ltResult.count, 2, RoundingMode.HALF_UP);
        }

        resultMap.put("avgLt", avgLt);
        resultMap.put("maxLt", ltResult.maxLtDays);
        resultMap.put("minLt", ltResult.minLtDays);
        // In qtyWeighted mode this is the quantity total, not a row count.
        resultMap.put("totalCount", ltResult.count);
        resultMap.put("totalLtDays", ltResult.totalLtDays);
        resultMap.put("totalQty", ltResult.totalQty);
        resultMap.put("calcConfig", buildCalcConfigMap(calcCfg));

        // Echoes the resolved range, so callers see defaults that parseDateRange filled in.
        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(range[0]));
        dateRangeMap.put("end", formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);

        return resultMap;
    }

    /**
     * 构建空结果 Map（无数据时）
     *
     * @param calcCfg 计算配置
     * @param range   日期范围
     * @return 空结果 Map（含零值统计字段）
     */
    private Map<String, Object> buildEmptyResult(CalcConfig calcCfg, Date[] range) {
        // A fresh LtResult has zero totals and null max and min, so the result has the same shape
        // as a real one.
        LtResult empty = new LtResult();
        return buildResultMap(empty, calcCfg, range);
    }

    /**
     * 构建按产品线计算结果
     *
     * <p>复用同一份 saloutbillSummaryMap，逐产品线归类 saleorderList 后各自计算 LT，
     * 最后合并为 productLineResults 数组。
     *
     * <p>一张 saleorder 可能含多个产品线行，该订单会被每个涉及的产品线各计一次，
     * 因此 sum(产品线.totalCount) ≥ 整体.totalCount。
     *
     * @param saleorderList        原始订单列表
     * @param saloutbillSummaryMap 出库单汇总
     * @param calcCfg              计算配置
     * @param range                查询范围
     * @return 各产品线聚合结果 Map（含 productLineResults 字段）
     */
    private Map<String, Object> buildDimensionProductLineResult(
            List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap,
            CalcConfig calcCfg, Date[] range) {

        // 按产品线归类 saleorder（保留插入顺序）
        Map<String, List<Map<String, Object>>> plOrderMap = new LinkedHashMap<>(saleorderList.size());
        // Orders are grouped in the order they appear, so product lines appear in order of first
        // occurrence.
        for (Map<String, Object> order : saleorderList) {
            // Lines come from order entries, not delivery plans; orders whose entries carry no
            // product line appear in no group.
            Set<String> plSet = extractProductLines(order);
            for (String pl : plSet) {
                // One order can land in several groups, and each group counts all of its plans; an
                // order with two plans covering lines A and B adds 2 to both in line mode.
                plOrderMap.computeIfAbsent(pl, k -> new ArrayList<>()).add(order);
            }
        }

        // Each group is computed with the same countMode and summary map as the overall result.
        List<Map<String, Object>> productLineResults = new ArrayList<>(plOrderMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : plOrderMap.entrySet()) {
            List<Map<String, Object>> plOrders = entry.getValue();
            // 复用同一份 saloutbillSummaryMap
            LtResult lt = calculateLt(plOrders, saloutbillSummaryMap, calcCfg);
            // Per-line items carry no calcConfig or dateRange; those are added once at the top
            // level.
            productLineResults.add(buildProductLineResult(entry.getKey(), lt));
        }

        Map<String, Object> resultMap = new LinkedHashMap<>(4);
        resultMap.put("productLineResults", productLineResults);
        resultMap.put("calcConfig", buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(range[0]));
        dateRangeMap.put("end", formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);

        return resultMap;
    }

    /**
     * 构建单产品线结果节点
     *
     * @param plNumber 产品线编号
     * @param lt       计算结果
     * @return 单产品线结果 Map
     */
    private Map<String, Object> buildProductLineResult(String plNumber, LtResult lt) {
        // Same averaging rule as buildResultMap: a zero count gives 0, otherwise two decimals
        // half-up.
        BigDecimal avgLt = BigDecimal.ZERO;
        if (lt.count.signum() > 0) {
            avgLt = lt.totalLtDays.divide(lt.count, 2, RoundingMode.HALF_UP);
        }
        Map<String, Object> item = new LinkedHashMap<>(8);
        item.put("productLineNumber", plNumber);
        item.put("avgLt", avgLt);
        item.put("maxLt", lt.maxLtDays);
        item.put("minLt", lt.minLtDays);
        item.put("totalCount", lt.count);
        item.put("totalLtDays", lt.totalLtDays);
        item.put("totalQty", lt.totalQty);
        return item;
    }

    // ==================== TOP10 结果构建 ====================

    /**
     * 构建订单前置期 TOP10 结果
     *
     * <p>针对每张订单计算单据前置期（按单多行依 billAggregate 取最大或平均 ltDays，不受 countMode 影响），
     * 按 ltDays 降序输出前 10 张。
     *
     * @param saleorderList        订单列表
     * @param saloutbillSummaryMap 出库单汇总
     * @param calcCfg              计算配置
     * @param range                查询范围
     * @return TOP10 结果 Map
     */
    private Map<String, Object> buildTop10LongestLtResult(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig calcCfg, Date[] range) {

        // Collects one item per qualifying order; sorting and truncation happen after all orders
        // are processed.
        List<Map<String, Object>> billLtList = new ArrayList<>(saleorderList.size());

        for (Map<String, Object> order : saleorderList) {
            String billno = toString(order.get("billno"));
            // Orders without a bill number are skipped, as in calculateByBill.
            if (billno.isEmpty()) {
                continue;
            }

            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);
            Date orderDate = readOrderDate(order, calcCfg.orderDateField);
            if (orderDate == null) {
                continue;
            }

            List<Map<String, Object>> deliverPlans = getDeliverPlans(order);
            // Entries are fetched only to enrich the displayed material and product line fields.
            List<Map<String, Object>> entries = getEntries(order);

            // 计算按单多行最大 ltDays，并记录对应计划行
            int lineCount = 0;
            int sumLtDays = 0;
            Integer billMaxLt = null;
            Date billActualDate = null;
            Map<String, Object> maxLtPlan = null;

            // Tracks max, sum and count together in one pass so that both aggregates and the plan
            // that gave the max are available.
            for (Map<String, Object> plan : deliverPlans) {
                Date actualDate = readActualDate(plan, summary, calcCfg);
                Integer ltDays = calcLtDays(orderDate, actualDate, calcCfg);
                if (ltDays == null) {
                    continue;
                }
                lineCount++;
                sumLtDays += ltDays;
                // Strict greater-than keeps the first plan on ties, so the displayed actual date
                // and entry come from the earliest plan with the maximum.
                if (billMaxLt == null || ltDays > billMaxLt) {
                    billMaxLt = ltDays;
                    billActualDate = actualDate;
                    maxLtPlan = plan;
                }
            }

            // Orders with no valid plan cannot be ranked and are left out of totalCount too.
            if (lineCount == 0 || billMaxLt == null) {
                continue;
            }

            // 根据 billAggregate 配置确定订单展示的前置期
            int billLt;
            if (AGGREGATE_AVG.equals(calcCfg.billAggregate)) {
                // Truncating average, same as bill mode: 3 and 4 give 3.
                billLt = sumLtDays / lineCount;
            } else {
                billLt = billMaxLt;
            }

            // Descriptive fields come from the entry matched to the maximum plan, even when
            // billAggregate is avg.
            Map<String, Object> entry = maxLtPlan != null ? findEntryForPlan(maxLtPlan, entries) : null;

            Map<String, Object> item = new LinkedHashMap<>(16);
            item.put("billno", billno);
            item.put("billStatus", toString(order.get("billStatus")));
            item.put("saleOrgNumber", toString(order.get("saleOrgNumber")));
            item.put("saleOrgName", toString(order.get("saleOrgName")));
            item.put("customerNumber", toString(order.get("customerNumber")));
            item.put("customerName", toString(order.get("customerName")));
            // The entry's value wins when non-empty; otherwise the plan's own field is used, and a
            // missing value becomes an empty string.
            item.put("materialNumber", toString(firstNotEmpty(
                    entry == null ? null : entry.get("materialNumber"),
                    maxLtPlan == null ? null : maxLtPlan.get("materialNumber"))));
            item.put("materialName", toString(firstNotEmpty(
                    entry == null ? null : entry.get("materialName"),
                    maxLtPlan == null ? null : maxLtPlan.get("materialName"))));
            item.put("productLineNumber", toString(firstNotEmpty(
                    entry == null ? null : entry.get("productLineNumber"),
                    maxLtPlan == null ? null : maxLtPlan.get("productLineNumber"))));
            item.put("productLineName", toString(firstNotEmpty(
                    entry == null ? null : entry.get("productLineName"),
                    maxLtPlan == null ? null : maxLtPlan.get("productLineName"))));
            item.put("orderDate", formatDate(orderDate));
            // Always the actual date of the maximum plan, including in avg mode.
            item.put("actualDate", formatDate(billActualDate));
            item.put("ltDays", billLt);
            item.put("maxLtDays", billMaxLt);
            // lineCount is at least 1 here, so the zero branch is not taken; this is the truncated
            // plan average.
            item.put("avgLtDays", lineCount == 0 ? 0 : sumLtDays / lineCount);
            item.put("lineCount", lineCount);
            billLtList.add(item);
        }

        // 按前置期降序排列，取前 10
        billLtList.sort((a, b) -> {
            // Descending by the ltDays value shown; List.sort is stable, so ties keep the input
            // order of orders.
            Integer ltA = (Integer) a.get("ltDays");
            Integer ltB = (Integer) b.get("ltDays");
            return ltB.compareTo(ltA);
        });
        // subList is a view of the first ten sorted items; fewer than ten are returned whole.
        List<Map<String, Object>> top10 = billLtList.size() > 10
                ? billLtList.subList(0, 10) : billLtList;

        Map<String, Object> resultMap = new LinkedHashMap<>(4);
        resultMap.put("top10LongestLt", top10);
        // Counts every ranked order, not just the ten returned.
        resultMap.put("totalCount", billLtList.size());
        resultMap.put("calcConfig", buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(range[0]));
        dateRangeMap.put("end", formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);

        return resultMap;
    }

    // ==================== 月度趋势结果构建 ====================

    /**
     * 构建月度前置期趋势结果
     *
     * <p>按 actualDate 所属月份分组聚合前置期数据。
     * 前置期数据按实际发货月归属（而非下单月），
     * 输出 range 所覆盖的所有自然月（含完全无数据的月份），保证每个月均有数据点。
     *
     * @param saleorderList        订单列表
     * @param saloutbillSummaryMap 出库单汇总
     * @param calcCfg              计算配置
     * @param range                查询范围
     * @return 月度趋势结果 Map
     */
    private Map<String, Object> buildYearTrendResult(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig calcCfg, Date[] range) {

        // 按实际发货月份归类累计 LtResult（format yyyy-MM）
        Map<String, LtResult> monthResultMap = new LinkedHashMap<>(16);

        // Counts one per valid plan, like line mode, whatever countMode is set to.
        for (Map<String, Object> order : saleorderList) {
            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);
            Date orderDate = readOrderDate(order, calcCfg.orderDateField);
            if (orderDate == null) {
                continue;
            }

            List<Map<String, Object>> deliverPlans = getDeliverPlans(order);
            for (Map<String, Object> plan : deliverPlans) {
                // Month assignment uses this same actual date, so the source rules of
                // readActualDate also decide the month.
                Date actualDate = readActualDate(plan, summary, calcCfg);
                Integer ltDays = calcLtDays(orderDate, actualDate, calcCfg);
                if (ltDays == null) {
                    continue;
                }

                // actualDate is non-null here because calcLtDays returned a value; the group is
                // the shipping month, not the order month.
                String monthKey = formatYearMonth(actualDate);
                LtResult monthResult = monthResultMap.computeIfAbsent(monthKey, k -> new LtResult());
                monthResult.count = monthResult.count.add(BigDecimal.ONE);
                monthResult.totalLtDays = monthResult.totalLtDays.add(BigDecimal.valueOf(ltDays));
                updateMaxMin(monthResult, ltDays);
            }
        }

        // 输出 range 所覆盖的每个自然月（含无数据月份），保证时间点完整
        List<Map<String, Object>> trendList = new ArrayList<>(16);
        // Both calendars are moved to the first millisecond of their month so that the loop
        // compares whole months only.
        Calendar iterCal = Calendar.getInstance();
        iterCal.setTime(range[0]);
        iterCal.set(Calendar.DAY_OF_MONTH, 1);
        iterCal.set(Calendar.HOUR_OF_DAY, 0);
        iterCal.set(Calendar.MINUTE, 0);
        iterCal.set(Calendar.SECOND, 0);
        iterCal.set(Calendar.MILLISECOND, 0);

        Calendar endMonthCal = Calendar.getInstance();
        endMonthCal.setTime(range[1]);
        endMonthCal.set(Calendar.DAY_OF_MONTH, 1);
        endMonthCal.set(Calendar.HOUR_OF_DAY, 0);
        endMonthCal.set(Calendar.MINUTE, 0);
        endMonthCal.set(Calendar.SECOND, 0);
        endMonthCal.set(Calendar.MILLISECOND, 0);

        // Inclusive of the end month: a range from mid-January to early March yields January,
        // February and March. Months seen only outside the range are accumulated but never output.
        while (!iterCal.after(endMonthCal)) {
            String monthKey = formatYearMonth(iterCal.getTime());
            LtResult lt = monthResultMap.get(monthKey);
            // Months without data still get a point, with avgLt 0, a count of zero and null max
            // and min.
            if (lt == null) {
                lt = new LtResult();
            }

            BigDecimal avgLt = BigDecimal.ZERO;
            if (lt.count.signum() > 0) {
                avgLt = lt.totalLtDays.divide(lt.count, 2, RoundingMode.HALF_UP);
            }

            Map<String, Object> item = new LinkedHashMap<>(8);
            item.put("month", monthKey);
            item.put("avgLt", avgLt);
            item.put("maxLt", lt.maxLtDays);
            item.put("minLt", lt.minLtDays);
            item.put("totalCount", lt.count);
            trendList.add(item);

            // Adding a month to the first day stays on the first day, so no month is skipped.
            iterCal.add(Calendar.MONTH, 1);
        }

        Map<String, Object> resultMap = new LinkedHashMap<>(4);
        resultMap.put("trend", trendList);
        resultMap.put("calcConfig", buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(range[0]));
        dateRangeMap.put("end", formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);

        return resultMap;
    }

    /**
     * 格式化为 yyyy-MM（年月）
     *
     * @param date 日期
     * @return 格式化后的年月字符串
     */
    private String formatYearMonth(Date date) {
        // Not reached from the trend code, which only passes non-null dates.
        if (date == null) {
            return "";
        }
        // A new formatter per call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        return sdf.format(date);
    }

    // ==================== 辅助方法 ====================

    /**
     * 从订单中提取产品线编号集合
     *
     * @param order saleorder 记录
     * @return 产品线编号集合
     */
    private Set<String> extractProductLines(Map<String, Object> order) {
        // LinkedHashSet removes repeated line numbers within an order while keeping first-seen
        // order, so an order joins each line group only once.
        Set<String> plSet = new LinkedHashSet<>();
        Object entriesObj = order.get("entries");
        if (entriesObj instanceof List) {
            for (Map<String, Object> entry : (List<Map<String, Object>>) entriesObj) {
                String pl = toString(entry.get("productLineNumber"));
                if (!pl.isEmpty()) {
                    plSet.add(pl);
                }
            }
        }
        return plSet;
    }

    /**
     * 获取订单的 entries 列表，不存在时返回空列表
     *
     * @param order saleorder 记录
     * @return entries 列表
     */
    private List<Map<String, Object>> getEntries(Map<String, Object> order) {
        // Returns the live list when present; a missing or non-list value yields a new empty list.
        Object entriesObj = order.get("entries");
        if (entriesObj instanceof List) {
            return (List<Map<String, Object>>) entriesObj;
        }
        return new ArrayList<>();
    }

    /**
     * 按 key 优先级匹配 plan 与 entry
     *
     * @param plan    订单计划行
     * @param entries 订单 entries 列表
     * @return 匹配到的 entry；未匹配到时取第一个 entry，entries 为空时返回 null
     */
    private Map<String, Object> findEntryForPlan(Map<String, Object> plan, List<Map<String, Object>> entries) {
        // Null or empty entries give null, and the callers then fall back to the plan's own
        // fields.
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // 按 ENTRY_MATCH_KEYS 优先级从 plan 取出 key，到 entry 中匹配
        for (String key : ENTRY_MATCH_KEYS) {
            // Keys are tried in ENTRY_MATCH_KEYS priority; a plan key that is present but matches
            // no entry moves on to the next key.
            Object planVal = plan.get(key);
            if (planVal == null) {
                continue;
            }
            // Values are compared as trimmed strings, so a numeric 10 in the plan matches "10" in
            // an entry.
            String planStr = planVal.toString().trim();
            if (planStr.isEmpty()) {
                continue;
            }
            for (Map<String, Object> entry : entries) {
                Object entryVal = entry.get(key);
                if (entryVal == null) {
                    continue;
                }
                // The first entry with an equal value wins; later duplicates are never considered.
                if (planStr.equals(entryVal.toString().trim())) {
                    return entry;
                }
            }
        }
        // 兜底：无法识别时取第一个 entry
        return entries.get(0);
    }

    /**
     * 返回第一个非空的 Object（取 first），first 为空时取 second
     *
     * @param first  首选值
     * @param second 兜底值
     * @return 非空值
     */
    private Object firstNotEmpty(Object first, Object second) {
        // Uses this class's toString, so the literal text "null" and blank values count as empty,
        // and second is returned.
        if (first != null && !toString(first).isEmpty()) {
            return first;
        }
        return second;
    }

    /**
     * 构建计算配置回显 Map
     *
     * @param cfg 计算配置
     * @return 回显 Map
     */
    private Map<String, Object> buildCalcConfigMap(CalcConfig cfg) {
        // Echoes the values after defaults and case normalization; an unlimited forward tolerance
        // appears as Integer.MAX_VALUE.
        Map<String, Object> map = new LinkedHashMap<>(10);
        map.put("orderDateField", cfg.orderDateField);
        map.put("actualDateSource", cfg.actualDateSource);
        map.put("actualDateField", cfg.actualDateField);
        map.put("countMode", cfg.countMode);
        map.put("dimension", cfg.dimension);
        map.put("billAggregate", cfg.billAggregate);
        map.put("forwardToleranceDays", cfg.forwardToleranceDays);
        map.put("backwardToleranceDays", cfg.backwardToleranceDays);
        map.put("qtyField", cfg.qtyField);
        return map;
    }

    /**
     * 构建成功响应
     *
     * @param resultMap 结果 Map
     * @return 成功响应
     */
    private CustomApiResult<String> buildSuccess(Map<String, Object> resultMap) {
        // The whole result map is serialized once, so data is always a JSON string rather than an
        // object.
        String json = SerializationUtils.toJsonString(resultMap);
        CustomApiResult<String> result = CustomApiResult.success(json);
        result.setData(json);
        return result;
    }

    /**
     * 强制设置 dimension 后转发到 queryLtSummary
     *
     * @param configJson 原始配置 JSON
     * @param dimension  目标 dimension
     * @return 转发结果
     */
    private CustomApiResult<String> queryWithForcedDimension(String configJson, String dimension) {
        // Reuses the full summary path, including the empty-order shortcut, after rewriting the
        // config.
        String mergedJson = mergeDimension(configJson, dimension);
        return queryLtSummary(mergedJson);
    }

    /**
     * 合并 dimension 配置
     *
     * @param configJson 配置 JSON
     * @param dimension  强制 dimension
     * @return 合并后的配置 JSON
     */
    private String mergeDimension(String configJson, String dimension) {
        // Invalid configJson is passed on unchanged, so prepareQueryContext returns mmc.100301.
        Map<String, Object> configMap = parseConfigMap(configJson);
        if (configMap == null) {
            return configJson;
        }
        Map<String, Object> calcConfig = asMap(configMap.get("calcConfig"));
        // A missing or non-object calcConfig is replaced by a new map holding only the forced
        // dimension.
        if (calcConfig == null) {
            calcConfig = new HashMap<>(4);
            configMap.put("calcConfig", calcConfig);
        }
        // Overwrites whatever dimension the caller sent.
        calcConfig.put("dimension", dimension);
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * 合并趋势接口的 dateRange：dateRange 缺失或 begin/end 任一缺失时填入当前年全年作为默认值。
     *
     * @param configJson 原始配置 JSON
     * @return 合并后的配置 JSON
     */
    private String mergeDateRangeForTrend(String configJson) {
        // Like mergeDimension, invalid JSON is passed on unchanged to be reported as an error.
        Map<String, Object> configMap = parseConfigMap(configJson);
        if (configMap == null) {
            return configJson;
        }
        Map<String, Object> existingRange = asMap(configMap.get("dateRange"));
        // Both ends present: the config is passed on unchanged apart from re-serialization, and
        // parseDateRange validates them later.
        if (existingRange != null && existingRange.get("begin") != null && existingRange.get("end") != null) {
            return SerializationUtils.toJsonString(configMap);
        }
        // 缺省填充当前年全年（1-1 至 12-31），覆盖 begin/end 两端
        Calendar cal = Calendar.getInstance();
        // Uses the current year of the default calendar and time zone.
        int year = cal.get(Calendar.YEAR);
        // The setter with six fields keeps the milliseconds, so they are reset separately to give
        // exactly midnight on the first day.
        cal.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        // The end is the last millisecond of the year, matching the inclusive end used by
        // parseEndOfDay.
        cal.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
        cal.set(Calendar.MILLISECOND, 999);
        Date end = cal.getTime();

        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(begin));
        dateRangeMap.put("end", formatDate(end));
        // Replaces the whole dateRange, so a single supplied begin or end is discarded in favor of
        // the full year.
        configMap.put("dateRange", dateRangeMap);
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * 从 JSON 字符串中解析配置 Map（含 dateRange/calcConfig/filters 三个可选字段）
     *
     * @param configJson JSON 字符串
     * @return 配置 Map（空串时返回空 Map，解析失败时返回 null）
     */
    private Map<String, Object> parseConfigMap(String configJson) {
        // Blank input gives an empty mutable map; a parse failure gives null.
        if (configJson == null || configJson.trim().isEmpty()) {
            return new HashMap<>(4);
        }
        try {
            Map<String, Object> map = SerializationUtils.fromJsonString(configJson, Map.class);
            return map == null ? new HashMap<>(4) : map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将 Object 转为 Map（仅 Map 类型）
     *
     * @param obj 待转换对象
     * @return Map 实例（非 Map 时返回 null）
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object obj) {
        // Unchecked cast; keys are assumed to be strings, as JSON object keys are.
        return obj instanceof Map ? (Map<String, Object>) obj : null;
    }

    /**
     * 从过滤条件中读取字符串列表（支持集合或单值，跳过空值）
     *
     * @param filterMap 过滤条件
     * @param key       键名
     * @return 字符串列表
     */
    private List<String> readStringList(Map<String, Object> filterMap, String key) {
        // Always returns a new list, empty when the filters or the key are missing.
        List<String> result = new ArrayList<>();
        if (filterMap == null) {
            return result;
        }
        Object v = filterMap.get(key);
        if (v == null) {
            return result;
        }
        // Collections are flattened with null and blank elements dropped; any other value is
        // treated as a single item.
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o != null) {
                    String s = o.toString().trim();
                    if (!s.isEmpty()) {
                        result.add(s);
                    }
                }
            }
        } else {
            // A bare string becomes a one-element list after trimming.
            String s = v.toString().trim();
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * 将 Object 转为字符串（null 安全）
     *
     * @param obj 待转换对象
     * @return 字符串值，null 时返回空串
     */
    private String toString(Object obj) {
        // Trims every value, so padded IDs and bill numbers compare equal to their trimmed forms.
        if (obj == null) {
            return "";
        }
        String s = obj.toString().trim();
        // The literal text "null" is treated as missing, as JSON serializers or upstream code may
        // produce it.
        return "null".equals(s) ? "" : s;
    }

    /**
     * 将 Object 转为 int（默认值兜底）
     *
     * @param obj        待转换对象
     * @param defaultVal 默认值
     * @return int 值
     */
    private int parseInt(Object obj, int defaultVal) {
        // A null value keeps the default, as do non-numeric strings.
        if (obj == null) {
            return defaultVal;
        }
        if (obj instanceof Number) {
            // Numbers are truncated by intValue rather than rounded.
            return ((Number) obj).intValue();
        }
        try {
            return Integer.parseInt(obj.toString().trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * 将 Object 转为 BigDecimal
     *
     * @param obj 待转换对象
     * @return BigDecimal 值
     */
    private BigDecimal toBigDecimal(Object obj) {
        // Null and unparseable text both become zero, so bad quantities weigh nothing instead of
        // failing.
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            // BigDecimal instances are returned as they are, keeping their scale.
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // Other numbers go through their double value, so an Integer 3 becomes 3.0.
            return BigDecimal.valueOf(((Number) obj).doubleValue());
        }
        try {
            return new BigDecimal(obj.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 将 Object 解析为 Date
     *
     * @param obj 待转换对象
     * @return Date 值，解析失败返回 null
     */
    private Date parseDate(Object obj) {
        // Date instances pass through unchanged; strings are parsed with the strict input
        // patterns.
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return (Date) obj;
        }
        String s = obj.toString().trim();
        // Blank text and the literal "null" mean no date, which excludes the row downstream.
        if (s.isEmpty() || "null".equals(s)) {
            return null;
        }
        return parseInputDate(s);
    }

    /**
     * 解析 dateRange Map 为 [begin, end] Date 数组
     * begin/end 缺省时使用当前自然月
     *
     * @param rangeMap 日期范围 Map
     * @return [begin, end] Date 数组
     */
    private Date[] parseDateRange(Map<String, Object> rangeMap) {
        // A missing or empty range object defaults to the current calendar month.
        if (rangeMap == null || rangeMap.isEmpty()) {
            return currentMonthRange();
        }
        Object beginObj = rangeMap.get("begin");
        Object endObj = rangeMap.get("end");

        Date begin;
        Date end;
        // When only one end is given, the other end comes from the current month, which can make
        // begin later than end and trigger the later error.
        if (beginObj == null || endObj == null) {
            Date[] month = currentMonthRange();
            // begin uses parseInputDate, so a date-only begin starts at midnight.
            begin = beginObj != null ? parseInputDate(beginObj.toString().trim()) : month[0];
            // end uses parseEndOfDay, so a date-only end covers the whole day.
            end = endObj != null ? parseEndOfDay(endObj.toString().trim()) : month[1];
        } else {
            begin = parseInputDate(beginObj.toString().trim());
            end = parseEndOfDay(endObj.toString().trim());
        }

        // An unparseable end is reported here as an IllegalArgumentException, which the caller
        // maps to mmc.100303.
        if (begin == null || end == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("日期范围 begin/end 格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。",
                            "MdsBillLTService_31", "mmc-mds-webapi", new Object[0]));
        }
        // Equal begin and end are allowed; only begin strictly after end is rejected.
        if (begin.after(end)) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("日期范围 begin 不能晚于 end。", "MdsBillLTService_32", "mmc-mds-webapi", new Object[0]));
        }
        return new Date[] {begin, end};
    }

    /**
     * 获取当前自然月的 [起始日 00:00:00，最后一天 23:59:59.999]
     *
     * @return [begin, end] Date 数组
     */
    private Date[] currentMonthRange() {
        // Uses the default time zone of the current calendar.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        // Moving to the next month's first instant and subtracting one millisecond gives the last
        // millisecond of this month, whether it has 28, 30 or 31 days.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        Date end = cal.getTime();
        return new Date[] {begin, end};
    }

    /**
     * 解析输入字符串为 Date（先按 yyyy-MM-dd HH:mm:ss，再按 yyyy-MM-dd 兜底）
     *
     * @param dateStr 日期字符串
     * @return Date，格式不正确返回 null
     */
    private Date parseInputDate(String dateStr) {
        // Non-lenient parsing rejects impossible values such as month 13 instead of rolling them
        // over.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // The date-only fallback gives midnight of that day.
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
     * 解析 end 日期字符串，无时分秒时取当天 23:59:59.999
     *
     * @param dateStr 日期字符串
     * @return Date，格式不正确返回 null
     */
    private Date parseEndOfDay(String dateStr) {
        // A full timestamp is taken exactly as given, with no end-of-day adjustment.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                Date d = sdfDate.parse(dateStr);
                // A date-only end is pushed to 23:59:59.999 so records from the whole end day fall
                // inside the range.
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
     * 格式化日期为字符串
     *
     * @param date 日期
     * @return 格式化后的字符串
     */
    private String formatDate(Date date) {
        // A null date becomes an empty string in the output JSON instead of null.
        if (date == null) {
            return "";
        }
        // A new formatter per call keeps formatting thread-safe, as SimpleDateFormat is not.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        return sdf.format(date);
    }
}
