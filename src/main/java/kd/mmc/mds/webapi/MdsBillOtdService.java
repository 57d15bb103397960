/*
 * Computes an on-time delivery rate by comparing each delivery plan line's commit date with an
 * actual ship date, and exposes it through three POST endpoints. Each endpoint first calls
 * prepareQueryContext, which turns the config JSON into a CalcConfig, a date range and filters. It
 * then queries sales orders through MdsQuerySaleorderService, narrows them by product line if
 * asked, and queries outbound bills for those order ids through MdsQuerySaloutbillService, folding
 * them into per-order summaries. The endpoints then count on-time against expected plans (by line,
 * by bill or weighted by plan quantity), rank product lines worst first, or list the late lines.
 * Preparation failures travel as QueryPrepareException with an error code and become
 * CustomApiResult.fail, and all per-request data lives in a QueryContext rather than in fields.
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
 * 按承诺准时发货率与发货数统计接口
 * <p>
 * 对比发货计划行的承诺日期与实际发货日期，
 * 计算按承诺准时发货率（OTD）。
 */
@ApiController(value = "mds", desc = "按承诺准时发货率与发货数统计接口")
public class MdsBillOtdService implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 标准日期格式 <code>yyyy-MM-dd HH:mm:ss</code>。 */
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";

    /** 短日期格式 <code>yyyy-MM-dd</code>，时间默认 00:00:00。 */
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";

    /** 承诺日期字段取值 - 计划发货日期。 */
    private static final String COMMIT_PLAN_DELIVERY = "planDeliveryDate";
    /** 承诺日期字段取值 - 客户需求日期。 */
    private static final String COMMIT_REQUIRE = "requireDate";

    /** 实际发货日期来源 - 取 orderDeliverPlan.actDeliveryDate。 */
    private static final String ACTUAL_SOURCE_ORDER = "orderDeliverPlan";
    /** 实际发货日期来源 - 取 saloutbill 最早 deliveryDate。 */
    private static final String ACTUAL_SOURCE_SALOUTBILL = "saloutbill";

    /** 实际发货日期字段取值 - 最后实际发货日期。 */
    private static final String ACTUAL_ORDER_ACTUAL = "orderActualDeliveryDate";

    /** OTD 计数口径-按发货计划行计数。 */
    private static final String COUNT_LINE = "line";
    /** OTD 计数口径-按订单（单据）计数，订单内任一行逾期则整单不准时。 */
    private static final String COUNT_BILL = "bill";
    /** OTD 计数口径-按数量加权。 */
    private static final String COUNT_QTY = "qtyWeighted";

    /** 分析维度-不分维度，返回整体结果。 */
    private static final String DIMENSION_NONE = "none";
    /** 分析维度-按产品线维度，返回各产品线 OTD。 */
    private static final String DIMENSION_PRODUCT_LINE = "productLine";

    /**
     * Keys tried in this order to link a delivery plan row to an order entry. The first key whose
     * trimmed plan value equals an entry's trimmed value decides the match, so a plan that has
     * entrySeq is matched on it before seq, id and the rest are looked at.
     */
    private static final String[] ENTRY_MATCH_KEYS = {
        "entrySeq", "seq", "entryId", "id", "entryRow"
    };

    /**
     * Both query services are held by the instance and reused by every endpoint call; they are
     * called in-process with a JSON config string rather than over HTTP.
     */
    private final MdsQuerySaleorderService saleorderService = new MdsQuerySaleorderService();
    private final MdsQuerySaloutbillService saloutbillService = new MdsQuerySaloutbillService();

    // ==================== 返回对象 ====================

    /** OTD 计算结果（整体口径）。 */
    private static class OtdResult {
        /**
         * BigDecimal lets the same holder carry whole counts for line and bill modes and summed
         * plan quantities for qtyWeighted mode; both start at zero, so an untouched result renders
         * as a 0% rate.
         */
        BigDecimal shouldCount = BigDecimal.ZERO;
        BigDecimal onTimeCount = BigDecimal.ZERO;
    }

    /** 发货单按源销售订单分组后的聚合信息。 */
    private static class SaloutbillSummary {
        Date earliestDate;                        // 最早发货日期
        BigDecimal totalQty = BigDecimal.ZERO;    // 累计发货数量
        /**
         * Raw outbound entry maps whose srcBillId points at this order, in the order they were
         * read.
         */
        final List<Map<String, Object>> entries = new ArrayList<>();
    }

    /**
     * 查询上下文：prepareQueryContext 的返回值，供 queryOtdRateAndQty /
     * queryOtdLateDeliveryDetail / queryOtdWorstProductLineOtd 共用。
     */
    private static class QueryContext {
        CalcConfig calcCfg;
        /**
         * Always two elements, [begin, end], with begin not after end once parseDateRange has
         * returned.
         */
        Date[] range;
        Map<String, Object> filterMap;
        List<Map<String, Object>> saleorderList;
        /**
         * Keyed by source sales order id; it is non-null whenever prepareQueryContext returns
         * normally.
         */
        Map<String, SaloutbillSummary> saloutbillSummaryMap;
    }

    /**
     * 预处理请求参数的异常，携带对应的错误码，
     * 供三个入口转为 CustomApiResult.fail 返回。
     */
    private static class QueryPrepareException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Either one of this class's fixed codes or the errorCode passed through unchanged from a
         * sub-service result.
         */
        final String code;

        QueryPrepareException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * 预处理：解析 configJson、校验、调用销售订单查询服务、按产品线过滤、调用销售出库单查询服务。
     *
     * @param configJson 配置 JSON
     * @return 查询上下文
     */
    private QueryContext prepareQueryContext(String configJson) {
        // Steps run in a fixed order and stop at the first failure, so a request that is bad in
        // both calcConfig and dateRange reports only the calcConfig code.
        QueryContext ctx = new QueryContext();

        // 1. 解析配置 JSON
        Map<String, Object> configMap;
        try {
            // A null or blank body means every section falls back to its defaults: the current
            // month, line counting and no dimension.
            if (configJson == null || configJson.trim().isEmpty()) {
                configMap = new HashMap<>();
            } else {
                configMap = SerializationUtils.fromJsonString(configJson, Map.class);
                if (configMap == null) {
                    configMap = new HashMap<>();
                }
            }
        } catch (Exception e) {
            String msg = String.format(
                    ResManager.loadKDString("查询配置 JSON 解析失败：%1$s", "MdsBillOtdCrdLtService_10",
                            "mmc-mds-webapi", new Object[0]),
                    e.getMessage());
            throw new QueryPrepareException("mmc.100201", msg);
        }

        // 2. 解析并校验各配置段
        try {
            // asMap yields null for a missing or non-object section, and parseCalcConfig treats
            // null as all defaults.
            ctx.calcCfg = parseCalcConfig(asMap(configMap.get("calcConfig")));
        } catch (IllegalArgumentException ex) {
            throw new QueryPrepareException("mmc.100202", ex.getMessage());
        }
        try {
            ctx.range = parseDateRange(asMap(configMap.get("dateRange")));
        } catch (IllegalArgumentException ex) {
            throw new QueryPrepareException("mmc.100203", ex.getMessage());
        }
        // May be null; it is forwarded to both sub-services as is, with the productLineNumbers key
        // still inside.
        ctx.filterMap = asMap(configMap.get("filters"));

        // 3. 调用销售订单查询服务
        CustomApiResult<String> saleorderResult = callSaleorderService(ctx.filterMap, ctx.range);
        // A non-empty error code counts as failure even if data is also present, and it is checked
        // before the null-data case.
        if (saleorderResult != null
                && saleorderResult.getErrorCode() != null && !saleorderResult.getErrorCode().isEmpty()) {
            throw new QueryPrepareException(saleorderResult.getErrorCode(), saleorderResult.getMessage());
        }
        if (saleorderResult == null || saleorderResult.getData() == null) {
            String msg = ResManager.loadKDString("查询销售订单失败：服务未返回有效数据。",
                    "MdsBillOtdCrdLtService_11", "mmc-mds-webapi", new Object[0]);
            throw new QueryPrepareException("mmc.100204", msg);
        }
        // A wrapper without a data list becomes an empty order list here rather than an error.
        ctx.saleorderList = parseResultData(saleorderResult.getData());

        // 4. 按产品系列过滤订单（如果配置了）
        List<String> productLineNumbers = readStringList(ctx.filterMap, "productLineNumbers");
        // Product-line narrowing runs in memory on the returned orders, before the order ids for
        // the outbound query are collected, so bills of dropped orders are not requested.
        if (!productLineNumbers.isEmpty()) {
            ctx.saleorderList = filterOrdersByProductLineNumbers(ctx.saleorderList, productLineNumbers);
        }

        // 5. 提取销售订单主键并调用发货单查询服务

        List<String> orderIds = extractOrderIds(ctx.saleorderList);
        // A copy is used so that srcBillIds is added only to the outbound query and not to
        // ctx.filterMap.
        Map<String, Object> saloutbillFilter = new HashMap<>();
        if (ctx.filterMap != null) {
            saloutbillFilter.putAll(ctx.filterMap);
        }
        // With no order ids the key is left out and the outbound query runs on filters and range
        // alone. Its summaries are only ever looked up by order id, so with no orders none of them
        // is read.
        if (!orderIds.isEmpty()) {
            saloutbillFilter.put("srcBillIds", orderIds);
        }
        CustomApiResult<String> saloutbillResult = callSaloutbillService(saloutbillFilter, ctx.range);

        if (saloutbillResult != null
                && saloutbillResult.getErrorCode() != null && !saloutbillResult.getErrorCode().isEmpty()) {
            throw new QueryPrepareException(saloutbillResult.getErrorCode(), saloutbillResult.getMessage());
        }
        // Unlike the order call, a null result object is also treated as failure here; a null
        // result and null data both give the same code.
        if (saloutbillResult != null && saloutbillResult.getData() != null) {
            List<Map<String, Object>> saloutbillList = parseResultData(saloutbillResult.getData());
            ctx.saloutbillSummaryMap = parseSaloutbillSummary(saloutbillList);
        } else {
            String msg = ResManager.loadKDString("查询销售出库单失败：服务未返回有效数据。",
                    "MdsBillOtdCrdLtService_13", "mmc-mds-webapi", new Object[0]);
            throw new QueryPrepareException("mmc.100206", msg);
        }

        return ctx;

    }

    // ==================== 接口方法 ====================

    /**
     * 查询按承诺准时发货率与发货数。
     * <p>
     * 核心接口，返回 OTD 统计结果（按配置口径计算）。默认在过滤结果为空时直接返回
     * 一份空统计结果（准时发货数=0、应发货数=0、OTD=0%），不报错也不提示。
     *
     * @param configJson 查询配置JSON，包含 dateRange / calcConfig /
     *     filters 三段。
     * @return otd统计结果-JSON格式。{
     *     "deliveryCount":准时发货数,
     *      "onTimeDeliveryCount":等同 deliveryCount,
     *      "otdRate":OTD-准时发货率 = 准时发货数 ÷ 应发货数 × 100%,
     *      "otdRateValue":OTD比率数值,
     *      "shouldDeliveryCount":应发货数,
     *      "calcConfig":{ 请求配置回显 },
     *      "dateRange":{ 统计日期范围 }
     * }
     */
    @ApiPostMapping(value = "queryOtdRateAndQty")
    public CustomApiResult<String> queryOtdRateAndQty(@ApiParam(value = "查询配置 JSON，包含 dateRange / calcConfig / filters，详见接口文档") String configJson) {
        // Only this endpoint returns an empty statistics shape early; the other two carry on and
        // return empty lists.
        try {
            QueryContext ctx = prepareQueryContext(configJson);

            // Also true when product-line filtering removed every order. The empty result always
            // has the overall shape, even when dimension is productLine.
            if (ctx.saleorderList.isEmpty()) {
                return buildSuccess(buildEmptyResult(ctx.calcCfg, ctx.range));
            }

            Map<String, Object> resultMap;
            // The productLine dimension returns a different shape: a productLineResults list with
            // no overall totals.
            if (DIMENSION_PRODUCT_LINE.equals(ctx.calcCfg.dimension)) {
                resultMap = buildDimensionProductLineResult(ctx.saleorderList,
                        ctx.saloutbillSummaryMap, ctx.calcCfg, ctx.range);
            } else {
                OtdResult otdResult = calculateOtd(ctx.saleorderList, ctx.saloutbillSummaryMap, ctx.calcCfg);
                resultMap = buildResultMap(otdResult, ctx.calcCfg, ctx.range);
            }
            return buildSuccess(resultMap);
        } catch (QueryPrepareException e) {
            return CustomApiResult.fail(e.code, e.getMessage());
        }
    }

    /**
     * 查询逾期发货明细。
     * <p>
     * 返回所有非准时发货计划行的明细信息，用于下钻分析。每行为一条发货计划行，
     * 包含订单信息、型号、产品系列、客户、承诺日期、实际发货日期、计划数量、实际数量等信息。
     *
     * @param configJson 查询配置JSON，包含 dateRange / calcConfig /
     *     filters 三段。
     * @return JSON格式结果列表。{
     *     "lateDeliveryDetails":逾期明细列表,包含了每一条逾期发货计划行的完整信息，适合用于表格展示或进一步分析,{
     *             "billno":销售订单号,
     *             "lateType":逾期类型,
     *             "commitDate":承诺日期,
     *             "actualDate":实际发货日期,
     *             "materialNumber":型号,
     *             ...
     *         },
     *     "calcConfig":{ 请求配置回显 },
     *     "totalCount":逾期明细总数,
     *     "dateRange":{ 统计日期范围 }
     * }
     */
    @ApiPostMapping(value = "queryOtdLateDeliveryDetail")
    public CustomApiResult<String> queryOtdLateDeliveryDetail(@ApiParam(value = "查询配置 JSON，包含 dateRange / calcConfig / filters，详见接口文档") String configJson) {
        try {
            // countMode and dimension are echoed back but not applied here; every plan line of
            // every order is evaluated on its own.
            QueryContext ctx = prepareQueryContext(configJson);
            Map<String, Object> resultMap = buildLateDeliveryDetailResult(ctx.saleorderList,
                    ctx.saloutbillSummaryMap, ctx.calcCfg, ctx.range);
            return buildSuccess(resultMap);
        } catch (QueryPrepareException e) {
            return CustomApiResult.fail(e.code, e.getMessage());
        }
    }

    /**
     * 查询OTD最差产品系列。
     * <p>
     * 按产品系列维度分组计算 OTD，返回 OTD 最差（比率最低）的产品系列。
     * 用于定位改善重点。
     *
     * @param configJson 查询配置JSON，包含 dateRange / calcConfig /
     *     filters 三段，filters 可含 productLineNumbers。
     * @return JSON格式结果的列表。{
     *     "productLineResults":各产品系列 OTD 明细列表
     *         [{
     *             "productLineNumber":产品系列编码,
     *             "otdRate":OTD比率,
     *             "onTimeDeliveryCount":准时发货数,
     *             "shouldDeliveryCount":应发货数
     *         }],
     *     "worstProductLine":{
     *         "rank":排名,最差排名=1
     *         "productLineNumber":产品系列编码,
     *         "otdRate":OTD比率
     *     },
     *     "totalCount":产品系列数量,
     *     "calcConfig":{ 请求配置回显 },
     *     "dateRange":{ 统计日期范围 }
     * }
     */
    @ApiPostMapping(value = "queryOtdWorstProductLineOtd")
    public CustomApiResult<String> queryOtdWorstProductLineOtd(@ApiParam(value = "查询配置 JSON，包含 dateRange / calcConfig / filters，详见接口文档") String configJson) {
        try {
            // Always groups by product line, whatever calcCfg.dimension says.
            QueryContext ctx = prepareQueryContext(configJson);
            Map<String, Object> resultMap = buildWorstProductLineResult(ctx.saleorderList,
                    ctx.saloutbillSummaryMap, ctx.calcCfg, ctx.range);
            return buildSuccess(resultMap);
        } catch (QueryPrepareException e) {
            return CustomApiResult.fail(e.code, e.getMessage());
        }
    }

    // ==================== 计算口径 ====================

    /** 解析后的计算口径配置。 */
    private static class CalcConfig {
        /**
         * These defaults equal the defaults passed to pickOption, so an omitted calcConfig and an
         * empty one produce the same configuration.
         */
        String commitDateField = COMMIT_PLAN_DELIVERY;
        String actualDateField = ACTUAL_ORDER_ACTUAL;
        String actualDateSource = ACTUAL_SOURCE_ORDER;
        /**
         * Null means there is no lower bound, so a shipment any number of days before the commit
         * date still counts as on time.
         */
        Integer forwardToleranceDays;
        /**
         * Zero means any shipment later than the commit instant is late.
         */
        Integer backwardToleranceDays = 0;
        String countMode = COUNT_LINE;
        String dimension = DIMENSION_NONE;
    }

    /**
     * 解析 calcConfig 各字段（取值白名单校验）。
     *
     * @param calcMap 配置子段
     * @return 解析后的口径配置
     */
    private CalcConfig parseCalcConfig(Map<String, Object> calcMap) {
        // An empty or missing map returns the defaults without validating anything.
        CalcConfig cfg = new CalcConfig();
        if (calcMap == null || calcMap.isEmpty()) {
            return cfg;
        }
        // Matching ignores case and returns the canonical spelling, so "REQUIREDATE" is stored as
        // "requireDate".
        cfg.commitDateField = pickOption(calcMap.get("commitDateField"), COMMIT_PLAN_DELIVERY,
                COMMIT_PLAN_DELIVERY, COMMIT_REQUIRE);
        cfg.actualDateSource = pickOption(calcMap.get("actualDateSource"), ACTUAL_SOURCE_ORDER,
                ACTUAL_SOURCE_ORDER, ACTUAL_SOURCE_SALOUTBILL);
        // Only one value is accepted. It is echoed in responses, but readActualDate picks the date
        // using actualDateSource alone.
        cfg.actualDateField = pickOption(calcMap.get("actualDateField"), ACTUAL_ORDER_ACTUAL,
                ACTUAL_ORDER_ACTUAL);
        cfg.countMode = pickOption(calcMap.get("countMode"), COUNT_LINE, COUNT_LINE, COUNT_BILL, COUNT_QTY);
        cfg.dimension = pickOption(calcMap.get("dimension"), DIMENSION_NONE, DIMENSION_NONE,
                DIMENSION_PRODUCT_LINE);
        // A negative forward value turns the lower bound off in isOnTime. A negative backward
        // value moves the deadline earlier: -1 means shipping must happen at least a day before
        // the commit date.
        cfg.forwardToleranceDays = parseInteger(calcMap.get("forwardToleranceDays"));
        cfg.backwardToleranceDays = parseInteger(calcMap.get("backwardToleranceDays"));
        if (cfg.backwardToleranceDays == null) {
            cfg.backwardToleranceDays = 0;
        }
        return cfg;
    }

    /**
     * 从取值候选中取一个合法值，未传返回默认值，传了但不在候选里抛异常
     */
    private String pickOption(Object value, String defaultVal, String... allowed) {
        // A missing or blank value means the caller did not choose, so the default applies; only a
        // non-blank unknown value is rejected.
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
        // Thrown as IllegalArgumentException so that prepareQueryContext maps it to the calcConfig
        // error code.
        throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("不支持的配置值：%1$s", "MdsBillOtdCrdLtService_21",
                        "mmc-mds-webapi", new Object[0]),
                s));
    }

    /** Integer 解析，容忍 Number / String。解析失败抛 IAE。 */
    private Integer parseInteger(Object value) {
        if (value == null) {
            return null;
        }
        // JSON numbers are truncated toward zero, so 2.7 becomes 2, while the string "2.5" fails
        // below and is rejected.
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
            // Raised from parseCalcConfig, so a bad tolerance is reported under the calcConfig
            // error code.
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("容差天数必须是整数：%1$s", "MdsBillOtdCrdLtService_22",
                            "mmc-mds-webapi", new Object[0]),
                    s));
        }
    }

    // ==================== 跨接口调用 ====================

    /** 从销售订单结果中提取销售订单主键。 */
    private List<String> extractOrderIds(List<Map<String, Object>> saleorderList) {
        // Blank ids and the text "null" are skipped; duplicates are kept and forwarded as they
        // are.
        List<String> ids = new ArrayList<>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            String id = toString(order.get("id"));
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** 调用销售订单查询服务。 */
    private CustomApiResult<String> callSaleorderService(Map<String, Object> filterMap, Date[] range) {
        // The range is re-formatted as full timestamps, so a date-only end the caller sent reaches
        // the sub-service as 23:59:59 of that day.
        Map<String, Object> config = new HashMap<>(2);
        config.put("dateRange", buildDateRangeMap(range));
        config.put("filters", filterMap);
        String configJson = SerializationUtils.toJsonString(config);
        return saleorderService.querySaleorderByConfig(configJson);
    }

    /** 调用销售出库单查询服务。 */
    private CustomApiResult<String> callSaloutbillService(Map<String, Object> filterMap, Date[] range) {
        // Receives the copied filter map, which may carry srcBillIds on top of the caller's
        // filters.
        Map<String, Object> config = new HashMap<>(2);
        config.put("dateRange", buildDateRangeMap(range));
        config.put("filters", filterMap);
        String configJson = SerializationUtils.toJsonString(config);
        return saloutbillService.querySaloutbillByConfig(configJson);
    }

    /** 构建日期范围 Map（供传递给子服务）。 */
    private Map<String, Object> buildDateRangeMap(Date[] range) {
        // Relies on range holding two entries; formatDate turns a null entry into an empty string.
        Map<String, Object> map = new LinkedHashMap<>(2);
        map.put("begin", formatDate(range[0]));
        map.put("end", formatDate(range[1]));
        return map;
    }

    /**
     * 解析子查询接口返回的 ApiResult JSON，提取 data 字段中的结果列表。
     */
    private List<Map<String, Object>> parseResultData(String json) {
        // The sub-service answer is expected to be an object whose data field is a list; any other
        // shape yields an empty list instead of an error.
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Exceptions thrown while parsing here are not caught and are not QueryPrepareException,
        // so they leave the endpoint method.
        Map<String, Object> resultMap = SerializationUtils.fromJsonString(json, Map.class);
        if (resultMap == null) {
            return new ArrayList<>();
        }
        Object dataObj = resultMap.get("data");
        if (!(dataObj instanceof List)) {
            return new ArrayList<>();
        }
        // List elements are treated as maps without checking them.
        return (List<Map<String, Object>>) dataObj;
    }

    /** 构建发货单按源销售订单分组的聚合信息（只遍历一次）。 */
    private Map<String, SaloutbillSummary> parseSaloutbillSummary(List<Map<String, Object>> saloutbillList) {
        // Grouping goes by each entry's srcBillId, not by bill header, so one outbound bill that
        // serves two orders adds entries to both summaries.
        Map<String, SaloutbillSummary> map = new HashMap<>(saloutbillList.size());
        for (Map<String, Object> bill : saloutbillList) {
            Object entriesObj = bill.get("entries");
            if (!(entriesObj instanceof List)) {
                continue;
            }
            List<Map<String, Object>> entries = (List<Map<String, Object>>) entriesObj;
            for (Map<String, Object> entry : entries) {
                String srcBillId = toString(entry.get("srcBillId"));
                if (srcBillId.isEmpty()) {
                    continue;
                }
                SaloutbillSummary summary = map.computeIfAbsent(srcBillId, k -> new SaloutbillSummary());
                Date deliveryDate = parseDate(entry.get("deliveryDate"));
                // A missing or unparseable quantity adds zero.
                BigDecimal qty = toBigDecimal(entry.get("qty"));

                summary.entries.add(entry);

                summary.totalQty = summary.totalQty.add(qty);
                // Entries dated the 5th, the 2nd and null leave the 2nd as earliest; an entry with
                // no date is still kept and its quantity still summed.
                if (deliveryDate != null
                        && (summary.earliestDate == null || deliveryDate.before(summary.earliestDate))) {
                    summary.earliestDate = deliveryDate;
                }
            }
        }
        return map;
    }

    // ==================== 核心计算 ====================

    /**
     * 根据计算口径配置计算 OTD。
     */
    private OtdResult calculateOtd(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig cfg) {
        // Bill mode is handled entirely by calculateByBill; line and qtyWeighted modes share the
        // loop below.
        if (COUNT_BILL.equals(cfg.countMode)) {
            return calculateByBill(saleorderList, saloutbillSummaryMap, cfg);
        }

        OtdResult result = new OtdResult();
        for (Map<String, Object> order : saleorderList) {
            String orderId = toString(order.get("id"));
            // Null when no outbound entry references this order; with the saloutbill source every
            // plan of the order then has no actual date and counts as late.
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);
            List<Map<String, Object>> deliverPlans = getDeliverPlans(order);
            for (Map<String, Object> plan : deliverPlans) {
                // Plans without a parseable commit date drop out of both counts, not just the
                // on-time count.
                Date commitDate = readCommitDate(plan, cfg.commitDateField);
                if (commitDate == null) {
                    continue;
                }
                // With the saloutbill source every plan in one order gets the same date, the
                // order's earliest outbound date.
                Date actualDate = readActualDate(plan, summary, cfg);
                boolean onTime = isOnTime(commitDate, actualDate, cfg.forwardToleranceDays, cfg.backwardToleranceDays);

                BigDecimal planQty = toBigDecimal(plan.get("planQty"));
                // Plans of 10 on time and 30 late give should 40 and on-time 10, which renders as
                // 25.00%.
                if (COUNT_QTY.equals(cfg.countMode)) {
                    result.shouldCount = result.shouldCount.add(planQty);
                    if (onTime) {
                        result.onTimeCount = result.onTimeCount.add(planQty);
                    }
                } else {
                    // In line mode each plan counts as one whatever its quantity.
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
     * 按订单（单据）计数口径计算 OTD。
     */
    private OtdResult calculateByBill(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig cfg) {
        OtdResult result = new OtdResult();
        // Holds only the bills found late; a bill missing from it counts as on time.
        Map<String, Boolean> billOnTimeMap = new HashMap<>(saleorderList.size());
        Set<String> allBills = new HashSet<>(saleorderList.size());

        for (Map<String, Object> order : saleorderList) {
            // Bills are keyed by billno, not id, so two orders sharing a billno count once and are
            // late if either has a late plan.
            String billno = toString(order.get("billno"));
            // Orders without a billno are left out of both counts.
            if (billno.isEmpty()) {
                continue;
            }
            allBills.add(billno);

            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);
            List<Map<String, Object>> deliverPlans = getDeliverPlans(order);
            // An order with no plans, or whose plans all lack a commit date, keeps this initial
            // value and counts as on time.
            boolean billOnTime = true;
            for (Map<String, Object> plan : deliverPlans) {
                Date commitDate = readCommitDate(plan, cfg.commitDateField);
                if (commitDate == null) {
                    continue;
                }
                Date actualDate = readActualDate(plan, summary, cfg);
                if (!isOnTime(commitDate, actualDate, cfg.forwardToleranceDays, cfg.backwardToleranceDays)) {
                    billOnTime = false;
                    // The first late plan decides the bill, so the remaining plans are not
                    // evaluated.
                    break;
                }
            }
            if (!billOnTime) {
                billOnTimeMap.put(billno, Boolean.FALSE);
            }
        }

        result.shouldCount = BigDecimal.valueOf(allBills.size());
        int onTimeBillCount = 0;
        for (String billno : allBills) {
            // Three bills with one late give 2/3, rendered as 66.67% by buildResultMap.
            if (!Boolean.FALSE.equals(billOnTimeMap.get(billno))) {
                onTimeBillCount++;
            }
        }
        result.onTimeCount = BigDecimal.valueOf(onTimeBillCount);
        return result;
    }

    /** 获取订单的 deliverPlans 列表。 */
    private List<Map<String, Object>> getDeliverPlans(Map<String, Object> order) {
        // Returns the list held in the order map itself, not a copy; a missing or non-list value
        // gives a new empty list.
        Object plansObj = order.get("deliverPlans");
        if (plansObj instanceof List) {
            return (List<Map<String, Object>>) plansObj;
        }
        return new ArrayList<>();
    }

    /** 按口径读取承诺日期。 */
    private Date readCommitDate(Map<String, Object> plan, String commitDateField) {
        // Any value other than requireDate reads planDeliveryDate.
        if (COMMIT_REQUIRE.equals(commitDateField)) {
            return parseDate(plan.get("requireDate"));
        }
        return parseDate(plan.get("planDeliveryDate"));
    }

    /** 按口径读取实际发货日期。 */
    private Date readActualDate(Map<String, Object> plan, SaloutbillSummary summary, CalcConfig cfg) {
        // The saloutbill source ignores the plan row entirely; the other source reads the plan's
        // own actDeliveryDate.
        if (ACTUAL_SOURCE_SALOUTBILL.equals(cfg.actualDateSource)) {
            return summary != null ? summary.earliestDate : null;
        } else {
            return parseDate(plan.get("actDeliveryDate"));
        }
    }

    /**
     * 判断是否按时：承诺日±容差天数内且实际发货有效。
     */
    private boolean isOnTime(Date commitDate, Date actualDate, Integer forwardDays, Integer backwardDays) {
        // A missing actual date means not shipped, which is never on time.
        if (commitDate == null || actualDate == null) {
            return false;
        }
        // Commit at 00:00 on the 10th with backward tolerance 2 allows up to 00:00 on the 12th; a
        // shipment at 08:00 on the 12th is after that and late, because times of day are compared
        // too.
        Date latestAllowed = addDays(commitDate, backwardDays != null ? backwardDays : 0);
        // The bound is inclusive: an actual date exactly equal to the deadline is on time.
        if (actualDate.after(latestAllowed)) {
            return false;
        }
        // Forward tolerance 3 with commit on the 10th gives an earliest allowed day of the 7th, so
        // a shipment on the 6th fails as too early.
        if (forwardDays != null && forwardDays >= 0) {
            Date earliestAllowed = addDays(commitDate, -forwardDays);
            if (actualDate.before(earliestAllowed)) {
                return false;
            }
        }
        return true;
    }

    /** 对日期加减天数。 */
    private Date addDays(Date date, int days) {
        // Uses the default time zone and adds calendar days, so the time of day stays the same
        // across daylight-saving changes.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    // ==================== 结果构建 ====================

    /** 构建 OTD 结果 Map（通用）。 */
    private Map<String, Object> buildResultMap(OtdResult otdResult, CalcConfig calcCfg, Date[] range) {
        Map<String, Object> resultMap = new LinkedHashMap<>(16);
        BigDecimal shouldCount = otdResult.shouldCount;
        BigDecimal onTimeCount = otdResult.onTimeCount;
        BigDecimal otdRate = BigDecimal.ZERO;
        // A zero denominator leaves the rate at zero instead of dividing.
        if (shouldCount.signum() > 0) {
            // The ratio is rounded to four decimals before scaling, so 1/3 becomes 0.3333 and then
            // 33.33.
            otdRate = onTimeCount.divide(shouldCount, 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100))
                    .setScale(2, RoundingMode.HALF_UP);
        }
        resultMap.put("onTimeDeliveryCount", onTimeCount);
        resultMap.put("shouldDeliveryCount", shouldCount);
        // A zero rate prints as "0%", while computed rates keep two decimals, for example
        // "100.00%".
        resultMap.put("otdRate", otdRate.toString() + "%");
        resultMap.put("otdRateValue", otdRate);
        // deliveryCount carries the same on-time value under a second key.
        resultMap.put("deliveryCount", onTimeCount);

        // Holds the same keys and values as buildCalcConfigMap builds.
        Map<String, Object> calcConfigMap = new LinkedHashMap<>(8);
        calcConfigMap.put("commitDateField", calcCfg.commitDateField);
        calcConfigMap.put("actualDateSource", calcCfg.actualDateSource);
        calcConfigMap.put("actualDateField", calcCfg.actualDateField);
        calcConfigMap.put("forwardToleranceDays", calcCfg.forwardToleranceDays);
        calcConfigMap.put("backwardToleranceDays", calcCfg.backwardToleranceDays);
        calcConfigMap.put("countMode", calcCfg.countMode);
        calcConfigMap.put("dimension", calcCfg.dimension);
        resultMap.put("calcConfig", calcConfigMap);

        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(range[0]));
        dateRangeMap.put("end", formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);
        return resultMap;
    }

    /** 构建查询结果为空时的统一返回（准时发货数=0/应发货数=0/OTD=0%）。 */
    private Map<String, Object> buildEmptyResult(CalcConfig calcCfg, Date[] range) {
        // Fresh zero counters give should 0, on-time 0 and a rate of "0%".
        OtdResult empty = new OtdResult();
        return buildResultMap(empty, calcCfg, range);
    }

    /**
     * 按产品线维度分析 OTD。
     */
    private Map<String, Object> buildDimensionProductLineResult(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig calcCfg, Date[] range) {
        // Step 1: 按产品线分组，每个订单只保留该产品线的 entries 和 plans
        Map<String, List<Map<String, Object>>> plOrderMap = new LinkedHashMap<>(saleorderList.size());
        // An order whose entries span two product lines contributes one trimmed view to each line.
        for (Map<String, Object> order : saleorderList) {
            Set<String> plSet = extractProductLines(order);
            for (String pl : plSet) {
                Map<String, Object> plOrder = buildProductLineOrderView(order, pl);
                if (plOrder != null) {
                    // LinkedHashMap keeps product lines in the order they were first seen across
                    // orders.
                    plOrderMap.computeIfAbsent(pl, k -> new ArrayList<>()).add(plOrder);
                }
            }
        }

        // Step 2: 逐产品线计算 OTD
        List<Map<String, Object>> productLineResults = new ArrayList<>(plOrderMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : plOrderMap.entrySet()) {
            // Each view keeps the order's id, so with the saloutbill source the whole order's
            // earliest outbound date applies in every product line. In bill mode an order counts
            // once in each line it appears in.
            OtdResult otd = calculateOtd(entry.getValue(), saloutbillSummaryMap, calcCfg);
            productLineResults.add(buildProductLineResult(entry.getKey(), otd));
        }

        // Step 3: 组装返回
        Map<String, Object> resultMap = new LinkedHashMap<>(4);
        // This shape has no overall totals, rank or worstProductLine.
        resultMap.put("productLineResults", productLineResults);
        resultMap.put("calcConfig", buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(range[0]));
        dateRangeMap.put("end", formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);
        return resultMap;
    }

    /**
     * 分析最差 OTD 产品线。
     */
    private Map<String, Object> buildWorstProductLineResult(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig calcCfg, Date[] range) {
        // Step 1: 按产品线分组，每个订单只保留该产品线的 entries 和 plans（同 DimensionProductLine）
        Map<String, List<Map<String, Object>>> plOrderMap = new LinkedHashMap<>(saleorderList.size());
        // Builds the same grouping as buildDimensionProductLineResult.
        for (Map<String, Object> order : saleorderList) {
            Set<String> plSet = extractProductLines(order);
            for (String pl : plSet) {
                Map<String, Object> plOrder = buildProductLineOrderView(order, pl);
                if (plOrder != null) {
                    plOrderMap.computeIfAbsent(pl, k -> new ArrayList<>()).add(plOrder);
                }
            }
        }

        // Step 2: 逐产品线计算 OTD
        List<Map<String, Object>> productLineResults = new ArrayList<>(plOrderMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : plOrderMap.entrySet()) {
            OtdResult otd = calculateOtd(entry.getValue(), saloutbillSummaryMap, calcCfg);
            productLineResults.add(buildProductLineResult(entry.getKey(), otd));
        }

        // Step 3: 按 OTD 比率排序（升序，最差在前）
        productLineResults.sort((a, b) -> {
            // These are the BigDecimal values stored by buildProductLineResult.
            BigDecimal rateA = (BigDecimal) a.get("otdRateValue");
            BigDecimal rateB = (BigDecimal) b.get("otdRateValue");
            int cmp = rateA.compareTo(rateB);
            if (cmp != 0) {
                return cmp;
            }
            BigDecimal shouldA = (BigDecimal) a.get("shouldDeliveryCount");
            BigDecimal shouldB = (BigDecimal) b.get("shouldDeliveryCount");
            return shouldB.compareTo(shouldA);
        });

        // Step 4: 标记排名
        for (int i = 0; i < productLineResults.size(); i++) {
            // Rank is written into the same maps that worstProductLine points to, so the worst
            // entry also carries rank 1.
            productLineResults.get(i).put("rank", i + 1);
        }

        // Step 5: 组装返回
        Map<String, Object> resultMap = new LinkedHashMap<>(5);
        resultMap.put("productLineResults", productLineResults);
        // When no product lines exist the worstProductLine key is left out rather than set to
        // null.
        if (!productLineResults.isEmpty()) {
            resultMap.put("worstProductLine", productLineResults.get(0));
        }
        resultMap.put("totalCount", productLineResults.size());
        resultMap.put("calcConfig", buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(range[0]));
        dateRangeMap.put("end", formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);
        return resultMap;
    }

    // ==================== 按产品线过滤 ====================

    /**
     * 在销售订单查询完成后，按产品线编码过滤订单。
     * <p>
     * 遍历订单的 entries，只要有一个分录存在匹配的产品线编码，
     * 订单就保留在结果中。
     *
     * @param saleorderList 销售订单查询结果
     * @param productLineNumbers 产品线编码列表
     * @return 过滤后的订单列表
     */
    private List<Map<String, Object>> filterOrdersByProductLineNumbers(List<Map<String, Object>> saleorderList,
            List<String> productLineNumbers) {
        // Codes are compared exactly and case-sensitively after trimming on both sides.
        Set<String> plSet = new HashSet<>(productLineNumbers);
        List<Map<String, Object>> filtered = new ArrayList<>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            Set<String> orderPlSet = extractProductLines(order);
            for (String pl : orderPlSet) {
                if (plSet.contains(pl)) {
                    // The whole order is kept, including entries and plans of other product lines,
                    // so every one of its plans is still counted in the overall OTD.
                    filtered.add(order);
                    break;
                }
            }
        }
        return filtered;
    }

    /**
     * 从销售订单的 entries 中提取所有产品线编码集合。
     *
     * @param order 销售订单Map
     * @return 产品线编码Set（顺序与 entries 一致）
     */
    private Set<String> extractProductLines(Map<String, Object> order) {
        // Entries with a blank product line add nothing, so an order made only of such entries
        // joins no product line group.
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

    /** 构建单行产品线 OTD 结果。 */
    private Map<String, Object> buildProductLineResult(String plNumber, OtdResult otd) {
        BigDecimal shouldCount = otd.shouldCount;
        BigDecimal onTimeCount = otd.onTimeCount;
        BigDecimal otdRate = BigDecimal.ZERO;
        // Same rounding as buildResultMap, so rates in the list and in overall results compare
        // directly.
        if (shouldCount.signum() > 0) {
            otdRate = onTimeCount.divide(shouldCount, 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100))
                    .setScale(2, RoundingMode.HALF_UP);
        }

        Map<String, Object> item = new LinkedHashMap<>(8);
        item.put("productLineNumber", plNumber);
        item.put("onTimeDeliveryCount", onTimeCount);
        item.put("shouldDeliveryCount", shouldCount);
        item.put("otdRate", otdRate.toString() + "%");
        item.put("otdRateValue", otdRate);
        item.put("deliveryCount", onTimeCount);
        return item;
    }

    // ==================== 逾期发货明细 ====================

    /**
     * 分析逾期发货明细。
     * 逐订单-计划行调用 isOnTime，非准时行组装为输出结构。
     */
    private Map<String, Object> buildLateDeliveryDetailResult(List<Map<String, Object>> saleorderList,
            Map<String, SaloutbillSummary> saloutbillSummaryMap, CalcConfig calcCfg, Date[] range) {
        // Applies the same commit-date skip and isOnTime test as the counting path, so the listed
        // lines are exactly the plans counted as not on time.
        List<Map<String, Object>> lateList = new ArrayList<>(saleorderList.size());
        for (Map<String, Object> order : saleorderList) {
            String billno = toString(order.get("billno"));
            String orderId = toString(order.get("id"));
            SaloutbillSummary summary = saloutbillSummaryMap.get(orderId);
            List<Map<String, Object>> entries = getEntries(order);
            List<Map<String, Object>> deliverPlans = getDeliverPlans(order);
            for (Map<String, Object> plan : deliverPlans) {
                Date commitDate = readCommitDate(plan, calcCfg.commitDateField);
                if (commitDate == null) {
                    continue;
                }
                Date actualDate = readActualDate(plan, summary, calcCfg);
                if (isOnTime(commitDate, actualDate, calcCfg.forwardToleranceDays, calcCfg.backwardToleranceDays)) {
                    continue;
                }
                // Falls back to the first entry, so an unmatched plan shows the first entry's
                // material and product line.
                Map<String, Object> entry = findEntryForPlan(plan, entries);
                lateList.add(buildLateDetailItem(order, plan, entry, commitDate, actualDate, calcCfg));
            }
        }

        Map<String, Object> resultMap = new LinkedHashMap<>(4);
        resultMap.put("lateDeliveryDetails", lateList);
        // Counts late plan lines, not orders.
        resultMap.put("totalCount", lateList.size());
        resultMap.put("calcConfig", buildCalcConfigMap(calcCfg));
        Map<String, Object> dateRangeMap = new LinkedHashMap<>(2);
        dateRangeMap.put("begin", formatDate(range[0]));
        dateRangeMap.put("end", formatDate(range[1]));
        resultMap.put("dateRange", dateRangeMap);
        return resultMap;
    }

    /** 构建单行逾期明细项，逐字段从订单/计划行/关联分录读取。 */
    private Map<String, Object> buildLateDetailItem(Map<String, Object> order, Map<String, Object> plan,
            Map<String, Object> entry, Date commitDate, Date actualDate, CalcConfig calcCfg) {
        Map<String, Object> item = new LinkedHashMap<>(16);
        item.put("billno", toString(order.get("billno")));
        item.put("billStatus", toString(order.get("billStatus")));
        item.put("saleOrgNumber", toString(order.get("saleOrgNumber")));
        item.put("saleOrgName", toString(order.get("saleOrgName")));
        item.put("customerNumber", toString(order.get("customerNumber")));
        item.put("customerName", toString(order.get("customerName")));

        // Entry values win; the plan's own value is used when there is no entry or the entry value
        // is blank.
        item.put("materialNumber",
                toString(firstNotEmpty(entry == null ? null : entry.get("materialNumber"),
                        plan.get("materialNumber"))));
        item.put("materialName",
                toString(firstNotEmpty(entry == null ? null : entry.get("materialName"),
                        plan.get("materialName"))));
        item.put("productLineNumber",
                toString(firstNotEmpty(entry == null ? null : entry.get("productLineNumber"),
                        plan.get("productLineNumber"))));
        item.put("productLineName",
                toString(firstNotEmpty(entry == null ? null : entry.get("productLineName"),
                        plan.get("productLineName"))));

        item.put("commitDate", formatDate(commitDate));
        // A missing actual date prints as an empty string.
        item.put("actualDate", formatDate(actualDate));

        item.put("planQty", toBigDecimal(plan.get("planQty")));
        item.put("actualQty", toBigDecimal(plan.get("actQty")));

        // The three branches mirror the two ways isOnTime fails: no date, after the deadline, or
        // before the earliest allowed date.
        if (actualDate == null) {
            item.put("lateType", ResManager.loadKDString("未发货", "MdsBillOtdCrdLtService_40",
                    "mmc-mds-webapi", new Object[0]));
            // Measured from the commit date to the current time, so it is negative when the commit
            // date is still ahead.
            item.put("delayDays", diffDays(commitDate, new Date()));
        } else if (actualDate.after(addDays(commitDate, calcCfg.backwardToleranceDays != null ? calcCfg.backwardToleranceDays : 0))) {
            item.put("lateType", ResManager.loadKDString("延期发货", "MdsBillOtdCrdLtService_41",
                    "mmc-mds-webapi", new Object[0]));
            item.put("delayDays", diffDays(commitDate, actualDate));
        } else {
            item.put("lateType", ResManager.loadKDString("提前发货", "MdsBillOtdCrdLtService_42",
                    "mmc-mds-webapi", new Object[0]));
            // Here the shipment was too early, so the days are counted from the actual date
            // forward to the commit date: actual on the 5th and commit on the 10th give 5.
            item.put("delayDays", diffDays(actualDate, commitDate));
        }

        item.put("commitDateField", calcCfg.commitDateField);
        item.put("actualDateSource", calcCfg.actualDateSource);
        return item;
    }

    /** 获取订单的 entries 列表。 */
    private List<Map<String, Object>> getEntries(Map<String, Object> order) {
        // Returns the order's own list, or a new empty list when the value is missing or not a
        // list.
        Object entriesObj = order.get("entries");
        if (entriesObj instanceof List) {
            return (List<Map<String, Object>>) entriesObj;
        }
        return new ArrayList<>();
    }

    /**
     * 按主键/ID匹配，回退首行
     */
    private Map<String, Object> findEntryForPlan(Map<String, Object> plan,
            List<Map<String, Object>> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // A key that the plan has but no entry matches does not stop the search; the next key is
        // tried.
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
        // With nothing matched the first entry is returned, so this method never returns null for
        // a non-empty list.
        return entries.get(0);
    }

    /**
     * 计划行匹配分录（不做首行兜底）
     */
    private Map<String, Object> matchEntryForPlanExact(Map<String, Object> plan,
            List<Map<String, Object>> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Same matching as findEntryForPlan but returns null when nothing matches, so unmatched
        // plans cannot fall into the wrong product line.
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

    /** 构建单个产品线维度的订单视图，只保留该产品线分录和关联计划行。 */
    private Map<String, Object> buildProductLineOrderView(Map<String, Object> order, String productLineNumber) {
        // A null return means the order has no entry in this product line.
        List<Map<String, Object>> originalEntries = getEntries(order);
        // 1) 只保留匹配产品线的分录
        List<Map<String, Object>> filteredEntries = new ArrayList<>();
        for (Map<String, Object> entry : originalEntries) {
            if (productLineNumber.equals(toString(entry.get("productLineNumber")))) {
                filteredEntries.add(entry);
            }
        }
        if (filteredEntries.isEmpty()) {
            return null;
        }
        // 2) 只保留匹配筛选后分录的计划行（不做首行兜底）
        List<Map<String, Object>> filteredPlans = new ArrayList<>();
        for (Map<String, Object> plan : getDeliverPlans(order)) {
            // Plans are matched only against the entries of this product line, so a plan tied to
            // another line's entry is left out.
            Map<String, Object> matchedEntry = matchEntryForPlanExact(plan, filteredEntries);
            if (matchedEntry != null) {
                filteredPlans.add(plan);
            }
        }
        // The copy is shallow: replacing entries and deliverPlans here leaves the original order's
        // lists in place, while the entry and plan maps themselves are shared.
        Map<String, Object> view = new LinkedHashMap<>(order);
        view.put("entries", filteredEntries);
        view.put("deliverPlans", filteredPlans);
        return view;
    }

    /** 第一个对象非空时返回它，否则返回第二个。 */
    private Object firstNotEmpty(Object first, Object second) {
        // The text "null" counts as empty, because toString trims it to an empty string.
        if (first != null && !toString(first).isEmpty()) {
            return first;
        }
        return second;
    }

    /** 计算两个日期之间的天数差（截断取整）。 */
    private int diffDays(Date begin, Date end) {
        if (begin == null || end == null) {
            return 0;
        }
        // The day count is truncated toward zero, so 36 hours gives 1 and minus 36 hours gives -1.
        long millis = end.getTime() - begin.getTime();
        return (int) TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
    }

    /** 构建 calcConfig 回显 Map。 */
    private Map<String, Object> buildCalcConfigMap(CalcConfig cfg) {
        // Echoes the normalized values, so defaults the caller left out show up filled in.
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("commitDateField", cfg.commitDateField);
        map.put("actualDateSource", cfg.actualDateSource);
        map.put("actualDateField", cfg.actualDateField);
        map.put("forwardToleranceDays", cfg.forwardToleranceDays);
        map.put("backwardToleranceDays", cfg.backwardToleranceDays);
        map.put("countMode", cfg.countMode);
        map.put("dimension", cfg.dimension);
        return map;
    }

    /** 将结果 Map 序列化为 JSON 并包装成统一成功返回。 */
    private CustomApiResult<String> buildSuccess(Map<String, Object> resultMap) {
        // The response data is the result map serialized to a JSON string.
        String json = SerializationUtils.toJsonString(resultMap);
        CustomApiResult<String> result = CustomApiResult.success(json);
        result.setData(json);
        return result;
    }

    /**
     * 读取字符串列表（容忍集合/单字符串、空白、null）。
     *
     * @param filterMap 过滤条件
     * @param key 要读取的键
     * @return 字符串列表
     */
    private List<String> readStringList(Map<String, Object> filterMap, String key) {
        // A null map, a missing key, null items and blank items all give fewer or no entries,
        // never an error.
        List<String> result = new ArrayList<>();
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
            // A single non-collection value becomes a one-element list, so "A01" yields ["A01"].
            String s = v.toString().trim();
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /** 安全地将对象转换为 Map。 */
    private Map<String, Object> asMap(Object obj) {
        // Any non-map value yields null, which callers treat the same as an absent section.
        return obj instanceof Map ? (Map<String, Object>) obj : null;
    }

    /** 将对象转换为字符串，null 和 "null" 返回空字符串。 */
    private String toString(Object value) {
        if (value == null) {
            return "";
        }
        String s = value.toString().trim();
        // The literal text "null" becomes empty, so serialized nulls behave like missing values in
        // every emptiness check.
        return "null".equals(s) ? "" : s;
    }

    /** 将对象转换为 BigDecimal，null 或转换失败返回 ZERO。 */
    private BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Goes through double, so an Integer 3 becomes 3.0.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            // Strings such as "12.50" parse exactly; text that is not a number gives zero rather
            // than an error.
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** 将对象解析为 Date。 */
    private Date parseDate(Object value) {
        if (value == null) {
            return null;
        }
        // Date objects are used as they are; other values such as epoch numbers go through text
        // parsing and yield null when it fails.
        if (value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "null".equals(s)) {
            return null;
        }
        return parseInputDate(s);
    }

    /**
     * 解析统计日期范围。
     * <p>
     * 仅传一端时，另一端默认为当前月第一天（begin）/ 当前月最后一天（end）。
     * 纯 yyyy-MM-dd 的 end 校正为 23:59:59.999。
     */
    private Date[] parseDateRange(Map<String, Object> rangeMap) {
        // A missing or empty section means the current calendar month.
        if (rangeMap == null || rangeMap.isEmpty()) {
            return currentMonthRange();
        }
        Object beginObj = rangeMap.get("begin");
        Object endObj = rangeMap.get("end");
        Date begin;
        Date end;
        // A missing end becomes the end of the current month and a missing begin its first day; a
        // given end in an earlier month then fails the begin-after-end check.
        if (beginObj == null || endObj == null) {
            Date[] month = currentMonthRange();
            begin = beginObj != null ? parseInputDate(beginObj.toString().trim()) : month[0];
            end = endObj != null ? parseEndOfDay(endObj.toString().trim()) : month[1];
        } else {
            begin = parseInputDate(beginObj.toString().trim());
            end = parseEndOfDay(endObj.toString().trim());
        }
        // A value in neither accepted format parses to null and is reported under the dateRange
        // error code.
        if (begin == null || end == null) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin/end 格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。",
                    "MdsBillOtdCrdLtService_31", "mmc-mds-webapi", new Object[0]));
        }
        // Equal begin and end are accepted.
        if (begin.after(end)) {
            throw new IllegalArgumentException(ResManager.loadKDString("日期范围 begin 不能晚于 end。",
                    "MdsBillOtdCrdLtService_32", "mmc-mds-webapi", new Object[0]));
        }
        return new Date[]{begin, end};
    }

    /* returns: [当前月第一天 00:00:00, 当前月最后一天 23:59:59.999] */
    private Date[] currentMonthRange() {
        // Uses the default time zone and the current instant.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        // The first millisecond of the next month minus one gives the month's last millisecond,
        // whether the month has 28 or 31 days.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        Date end = cal.getTime();
        return new Date[]{begin, end};
    }

    /** 尝试解析"yyyy-MM-dd HH:mm:ss"或"yyyy-MM-dd"格式的日期字符串。 */
    private Date parseInputDate(String dateStr) {
        // A new non-lenient formatter per call means no formatter is shared between requests, and
        // values such as month 13 are rejected instead of rolled over.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // A date-only value parses to midnight of that day.
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                return sdfDate.parse(dateStr);
            } catch (ParseException ignore) {
                return null;
            }
        }
    }

    /** 结束日解析：纯日期时自动设置为当天的 23:59:59.999。 */
    private Date parseEndOfDay(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            // A full timestamp is returned as sent; only a date-only value is pushed to the end of
            // its day.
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

    /** 格式化日期为"yyyy-MM-dd HH:mm:ss"字符串。 */
    private String formatDate(Date date) {
        // A null date gives an empty string. Output always uses the full pattern, so a date-only
        // value shows as 00:00:00.
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        return sdf.format(date);
    }
}
