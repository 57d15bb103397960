/*
 * Serves an OpenAPI POST endpoint that reads plan history snapshot bills and expands each entry
 * row into one record per timeline point. The request JSON becomes a map, from which a date range
 * and a list of QFilters are built. The main query returns header-plus-entry rows carrying all 150
 * qty columns, and a second query on the same entity, limited to the header ids found, loads each
 * header's dateentity timeline. assembleResult joins the two by header id, keeps points whose
 * target date lies inside the range, and reads the matching qtyN column from the entry row. Each
 * stage that can fail returns early with its own error code, so later steps run only after earlier
 * ones succeeded.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * <h1>计划历史快照查询接口服务</h1>
 *
 * <p>本服务封装计划历史快照实体 <code>mds_mdsplandatahistory</code> 的查询能力，
 * 作为对外 OpenAPI 实现。</p>
 *
 * <h2>核心设计（时间轴展开）</h2>
 * <ol>
 *     <li>单据头（billhead）上有多组 <code>dateentity</code> 时间轴记录，每条记录包含
 *         <code>fieldkey</code>（qtyN）、<code>targetdate</code>（计划日期）、
 *         <code>deliverycolumn</code> 是否交付列；</li>
 *     <li>本服务按如下流程组装结果：
 *         <ul>
 *             <li>查询单据体明细（一行物料 + 多个 qtyN 字段）；</li>
 *             <li>对每条明细展开该单据所有计划日期落在 dateRange 内的 dateentity 时间轴点；</li>
 *             <li>对每个时间轴点，将对应 qtyN 字段的值（为空时取 0）作为该计划日期的数量，生成一条记录；</li>
 *             <li>没有物料或没有时间轴记录的明细被跳过。</li>
 *         </ul>
 *     </li>
 * </ol>
 *
 * <h2>配置项对照表（config JSON）</h2>
 * <table border="1" cellpadding="6" cellspacing="0">
 *   <tr>
 *     <th>参数名</th>
 *     <th>类型</th>
 *     <th>必填</th>
 *     <th>默认值</th>
 *     <th>说明</th>
 *   </tr>
 *   <tr><td>filters</td><td>(嵌套 Map)</td><td>否</td><td>-</td><td>过滤条件的容器参数，以下各过滤项均位于其中</td></tr>
 *   <tr><td>fastphotoIds</td><td>(长整型 List，单值/Collection 均可)</td><td>否</td><td>-</td><td>计划版本ID（过滤字段 fastphotoid），可批量传入</td></tr>
 *   <tr><td>cycleTypes</td><td>(String List)</td><td>否</td><td>-</td><td>循环周期类型</td></tr>
 *   <tr><td>planObjectTypes</td><td>(String List)</td><td>否</td><td>-</td><td>计划对象类型</td></tr>
 *   <tr><td>materialNumbers</td><td>(String List)</td><td>否</td><td>-</td><td>物料编码列表（按 number 精确过滤）</td></tr>
 *   <tr><td>orgNumbers</td><td>(String List)</td><td>否</td><td>-</td><td>组织编码列表</td></tr>
 *   <tr><td>billStatuses</td><td>(String List)</td><td>否</td><td>-</td><td>单据状态列表</td></tr>
 *   <tr><td>productModelNumbers</td><td>(String List)</td><td>否</td><td>-</td><td>产品型号编码（单据体字段）</td></tr>
 *   <tr><td>productLineNumbers</td><td>(String List)</td><td>否</td><td>-</td><td>产品线编码（单据体字段）</td></tr>
 *   <tr><td>productFamilyNumbers</td><td>(String List)</td><td>否</td><td>-</td><td>产品族编码（单据体字段）</td></tr>
 *   <tr><td>productSeriesNumbers</td><td>(String List)</td><td>否</td><td>-</td><td>产品系列编码（单据体字段）</td></tr>
 *   <tr><td>projectNos</td><td>(String List)</td><td>否</td><td>-</td><td>项目号列表（按 number 精确过滤）</td></tr>
 *   <tr><td>dateRange</td><td>(嵌套 Map)</td>
 *       <td>否</td><td>默认当月首日 00:00:00 ~ 当月末日 23:59:59</td>
 *       <td>计划日期范围的容器参数；不传或为空时使用默认值；
 *           子参数 begin/end 任一未传时，用默认值对应的一端补齐</td>
 *   </tr>
 *   <tr><td>begin</td><td>(String，yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss)</td><td>否</td><td>当月首日 00:00:00</td><td>dateRange 内的开始日期（含）</td></tr>
 *   <tr><td>end</td><td>(String，yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss)</td><td>否</td><td>当月末日 23:59:59</td><td>dateRange 内的结束日期（含），仅传日期时补到当天 23:59:59</td></tr>
 * </table>
 *
 * <h2>成功返回参数说明</h2>
 * <p>返回 JSON 含 totalCount（记录数）与 data（记录列表），data 中每条记录：</p>
 * <table border="1" cellpadding="6" cellspacing="0">
 *   <tr><th>返回字段名</th><th>说明</th></tr>
 *   <tr><td>billId</td><td>快照单据ID</td></tr>
 *   <tr><td>billno</td><td>快照单据编号</td></tr>
 *   <tr><td>billstatus</td><td>单据状态</td></tr>
 *   <tr><td>enablestatus</td><td>使用状态</td></tr>
 *   <tr><td>fastPhotoId</td><td>计划版本ID（对应单据字段 fastphotoid）</td></tr>
 *   <tr><td>cycleType</td><td>循环周期类型</td></tr>
 *   <tr><td>planObject</td><td>计划对象类型</td></tr>
 *   <tr><td>org</td><td>组织</td></tr>
 *   <tr><td>orgNumber</td><td>组织编码</td></tr>
 *   <tr><td>orgName</td><td>组织名称</td></tr>
 *   <tr><td>fcvrnNumber</td><td>单据字段 fcvrnnum 编码</td></tr>
 *   <tr><td>fcvrnName</td><td>单据字段 fcvrnnum 名称</td></tr>
 *   <tr><td>materialId</td><td>物料ID</td></tr>
 *   <tr><td>materialNumber</td><td>物料编码</td></tr>
 *   <tr><td>materialName</td><td>物料名称</td></tr>
 *   <tr><td>productModelNumber</td><td>产品型号编码</td></tr>
 *   <tr><td>productModelName</td><td>产品型号名称</td></tr>
 *   <tr><td>productLineNumber</td><td>产品线编码</td></tr>
 *   <tr><td>productLineName</td><td>产品线名称</td></tr>
 *   <tr><td>productFamilyNumber</td><td>产品族编码</td></tr>
 *   <tr><td>productFamilyName</td><td>产品族名称</td></tr>
 *   <tr><td>productSeriesNumber</td><td>产品系列编码</td></tr>
 *   <tr><td>productSeriesName</td><td>产品系列名称</td></tr>
 *   <tr><td>projectNumber</td><td>项目号编码</td></tr>
 *   <tr><td>projectName</td><td>项目名称</td></tr>
 *   <tr><td>baseUnitNumber</td><td>基本单位编码</td></tr>
 *   <tr><td>baseUnitName</td><td>基本单位名称</td></tr>
 *   <tr><td>prodOrgNumber</td><td>生产组织编码（明细层）</td></tr>
 *   <tr><td>prodOrgName</td><td>生产组织名称（明细层）</td></tr>
 *   <tr><td>plangpNumber</td><td>计划组编码</td></tr>
 *   <tr><td>planscope</td><td>计划范围</td></tr>
 *   <tr><td>qty</td><td>该计划日期对应的数量（来源于 qtyN 字段）</td></tr>
 *   <tr><td>planDate</td><td>该 qty 对应的计划日期（来源于 dateentity.targetdate）</td></tr>
 *   <tr><td>deliveryColumn</td><td>是否交付列（来源于 dateentity.deliverycolumn）</td></tr>
 *   <tr><td>qtyFieldKey</td><td>数量字段关联键（如 qty1~qty150）</td></tr>
 * </table>
 *
 * <h2>错误码</h2>
 * <ul>
 *     <li><b>mmc.130403</b> - 无实体查看权限</li>
 *     <li><b>mmc.130010</b> - 查询配置 JSON 解析失败</li>
 *     <li><b>mmc.130012</b> - 参数异常（日期格式错误、begin&gt;end、fastphotoIds 非长整型等）</li>
 *     <li><b>mmc.130003</b> - 查询计划历史快照数据失败</li>
 *     <li><b>mmc.130004</b> - 查询计划历史快照时间轴数据失败</li>
 * </ul>
 *
 */
@ApiController(desc = "计划历史快照查询接口", value = "mds")
public class MdsQueryPlandataHistoryService implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 实体标识 / 对应 BOS 实体 mds_mdsplandatahistory */
    private static final String ENTITY_KEY = "mds_mdsplandatahistory";

    /** 日期格式：yyyy-MM-dd HH:mm:ss */
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";

    /** 日期格式：yyyy-MM-dd */
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";

    /** 单据体 qty 字段最大序号 */
    private static final int MAX_QTY_COLUMN = 150;

    /**
     * <p>按条件查询计划历史快照数据</p>
     *
     * <p>本接口<b>不分页</b>，返回符合条件的全部按时间轴展开后的明细记录。</p>
     *
     * @param configJson 查询配置 JSON 字符串，包含 dateRange / filters（详见接口文档）
     * @return 成功时 CustomApiResult(String) 中含 totalCount 和 data 字段；
     *         失败时返回 CustomApiResult.fail
     */
    @ApiPostMapping("queryPlandataHistoryByConfig")
    public CustomApiResult<String> queryPlandataHistoryByConfig(@ApiParam("查询配置 JSON，包含 dateRange / filters，详见接口文档") String configJson) {

        // The permission check runs before the body is parsed, so a caller without view rights
        // gets the mmc.130403 result even for malformed JSON; any non-null result is returned
        // unchanged.
        CustomApiResult<String> permCheck = this.checkEntityPermission();
        if (permCheck != null) {
            return permCheck;
        }

        Map<String, Object> configMap;
        try {
            // A null, empty or blank body is treated as an empty config, which means no filters
            // and the current-month default range; any deserialization exception becomes
            // mmc.130010 carrying the exception message.
            configMap = (configJson == null || configJson.trim().isEmpty())
                    ? new HashMap<String, Object>()
                    : SerializationUtils.fromJsonString(configJson, Map.class);
            // Guards a null deserialization result so the later configMap.get calls cannot throw.
            if (configMap == null) {
                configMap = new HashMap<>();
            }
        } catch (Exception e) {
            return CustomApiResult.fail("mmc.130010", String.format(
                    ResManager.loadKDString("查询配置 JSON 解析失败：%1$s", "MdsQueryPlandataHistoryService_10",
                            "mmc-mds-webapi"),
                    e.getMessage()));
        }

        // 解析日期范围（begin 缺省→当月1号 00:00:00；end 缺省→当月最后一天 23:59:59）
        Date[] range;
        try {
            // asMap yields null when dateRange is missing or is not a JSON object, and
            // parseDateRange treats null as "use the current month", so a dateRange sent as a
            // plain string falls back to the default instead of being rejected.
            range = this.parseDateRange(this.asMap(configMap.get("dateRange")));
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.130012", ex.getMessage());
        }

        // filterMap may be null here when filters is missing or not an object; every read helper
        // returns an empty list for a null map, so no config filter is added in that case.
        Map<String, Object> filterMap = this.asMap(configMap.get("filters"));
        List<QFilter> qFilters = new ArrayList<>(16);

        // 计划版本ID过滤
        try {
            // Only this filter can fail: a non-numeric fastphotoIds element aborts the request
            // with mmc.130012 before any query runs, whereas the string filters never throw.
            this.appendLongInFilter(qFilters, filterMap, "fastphotoIds", "fastphotoid");
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.130012", ex.getMessage());
        }
        // 单据头字段过滤
        this.appendBaseDataFilter(qFilters, filterMap, "orgNumbers", "org.number");
        // cycleTypes and planObjectTypes match attributes of the fcvrnnum reference rather than
        // fields of the bill header itself; billStatuses compares raw billstatus values.
        this.appendStringInFilter(qFilters, filterMap, "cycleTypes", "fcvrnnum.cytype");
        this.appendStringInFilter(qFilters, filterMap, "planObjectTypes", "fcvrnnum.planobject");
        this.appendStringInFilter(qFilters, filterMap, "billStatuses", "billstatus");

        // 以下为单据体字段过滤
        this.appendBaseDataFilter(qFilters, filterMap, "materialNumbers", "entryentity.material.number");
        this.appendBaseDataFilter(qFilters, filterMap, "productModelNumbers", "entryentity.productmodel_p.number");
        this.appendBaseDataFilter(qFilters, filterMap, "productLineNumbers", "entryentity.productline_p.number");
        this.appendBaseDataFilter(qFilters, filterMap, "productFamilyNumbers", "entryentity.productfamily_p.number");
        this.appendBaseDataFilter(qFilters, filterMap, "productSeriesNumbers", "entryentity.productseries_p.number");
        this.appendBaseDataFilter(qFilters, filterMap, "projectNos", "entryentity.projectid.number");

        // 单据级权限过滤
        QFilter[] permFilters = MdsEntityPermissionHelper.getPermAndBdCtrlQFilters(ENTITY_KEY);
        // Permission and base-data control filters are appended to the config filters;
        // queryDateFieldMap appends the same set, so both queries apply the same access
        // restriction.
        for (QFilter pf : permFilters) {
            qFilters.add(pf);
        }

        DynamicObjectCollection coll;
        try {
            // Selecting header and entryentity fields together yields one row per entry row with
            // the header values repeated; "id asc" keeps rows of one bill adjacent, and the output
            // list follows this order.
            coll = QueryServiceHelper.query(
                    ENTITY_KEY,
                    this.buildSelectFields(),
                    qFilters.toArray(new QFilter[0]),
                    "id asc");
        } catch (Exception e) {
            return CustomApiResult.fail("mmc.130003", String.format(
                    ResManager.loadKDString("查询计划历史快照数据失败：%1$s", "MdsQueryPlandataHistoryService_3",
                            "mmc-mds-webapi"),
                    e.getMessage()));
        }

        Map<Object, List<DateFieldInfo>> dateFieldMap;
        try {
            // Needs the distinct header ids from coll, so it must run after the main query; an
            // empty coll returns an empty map without a second query.
            dateFieldMap = this.queryDateFieldMap(coll);
        } catch (Exception e) {
            return CustomApiResult.fail("mmc.130004", String.format(
                    ResManager.loadKDString("查询计划历史快照时间轴数据失败：%1$s", "MdsQueryPlandataHistoryService_4",
                            "mmc-mds-webapi"),
                    e.getMessage()));
        }

        // The date range is applied only here, in memory, against timeline target dates; neither
        // query filters by date, so every matching bill's rows are loaded first.
        Map<String, Object> resultMap = this.assembleResult(coll, dateFieldMap, range);
        return this.buildSuccess(resultMap);
    }

    /**
     * 构建查询字段集合（含 billhead 字段与单据体 entryentity 字段），
     * 包含 qty1~qty150 数量字段，由 assembleResult 根据 dateentity 挑选。
     */
    private String buildSelectFields() {
        // 1024 only sizes the initial buffer; with 150 qty paths the final string is longer and
        // the builder grows as needed.
        StringBuilder sb = new StringBuilder(1024);
        // The fixed part ends with a comma after planscope so the qty loop can append directly.
        sb.append("id,billno,billstatus,enablestatus,fastphotoid,")
                .append("org,org.number,org.name,")
                .append("fcvrnnum,fcvrnnum.number,fcvrnnum.name,fcvrnnum.planobject,fcvrnnum.cytype,")
                .append("entryentity.seq,entryentity.material,")
                .append("entryentity.material.number,entryentity.material.name,")
                .append("entryentity.productmodel_p,entryentity.productmodel_p.number,entryentity.productmodel_p.name,")
                .append("entryentity.productline_p,entryentity.productline_p.number,entryentity.productline_p.name,")
                .append("entryentity.productfamily_p,entryentity.productfamily_p.number,entryentity.productfamily_p.name,")
                .append("entryentity.productseries_p,entryentity.productseries_p.number,entryentity.productseries_p.name,")
                .append("entryentity.projectid,entryentity.projectid.number,entryentity.projectid.name,")
                .append("entryentity.baseunit,entryentity.baseunit.number,entryentity.baseunit.name,")
                .append("entryentity.prodorg,entryentity.prodorg.number,entryentity.prodorg.name,")
                .append("entryentity.plangp,entryentity.plangp.number,entryentity.plangp.name,")
                .append("entryentity.planscope,");
        // Appends entryentity.qty1 through entryentity.qty150 with commas only between items,
        // leaving no trailing comma; every qtyN column is selected because which one is read
        // depends on each bill's timeline fieldkey values.
        for (int i = 1; i <= MAX_QTY_COLUMN; i++) {
            sb.append("entryentity.qty").append(i);
            if (i < MAX_QTY_COLUMN) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /** 单个 dateentity 的字段信息 */
    private static class DateFieldInfo {
        /**
         * Name of the qtyN column on the entry row holding this point's quantity, already trimmed;
         * assembleResult prefixes it with "entryentity.".
         */
        String fieldKey;
        /**
         * Never null for instances built by queryDateFieldMap, which lets assembleResult compare
         * it with the range without a null check.
         */
        Date targetDate;
        /**
         * Read with getBoolean into a primitive, so each record carries true or false here.
         */
        boolean deliveryColumn;
    }

    /**
     * 按头 id 集合批量查询 dateentity（时间轴），返回：头 id → 时间轴信息列表
     * <p>
     * 本方法根据主查询结果中的头id，去实体表里找到对应的单据头，单据头里每一条数据有多条dateentity的数据。
     * 返回一个map，key是头id，value是一个list，list里是该头下每一个有效dateentity的fieldKey、targetdate、deliverycolumn。
     * fieldKey 为空或 targetdate 为空的记录被跳过。
     */
    private Map<Object, List<DateFieldInfo>> queryDateFieldMap(DynamicObjectCollection coll) {
        // LinkedHashMap keeps header ids in the order they first appear in the timeline query
        // result.
        Map<Object, List<DateFieldInfo>> result = new LinkedHashMap<>();
        List<Object> headIds = this.collectHeadIds(coll);
        // Skipping the query when there are no ids avoids an empty "in" filter; assembleResult
        // then emits no records at all.
        if (headIds.isEmpty()) {
            return result;
        }

        String selectFields = "id,dateentity.fieldkey,dateentity.targetdate,dateentity.deliverycolumn";
        List<QFilter> dateQFilters = new ArrayList<>(headIds.size() + 4);
        // Restricting to the main result's header ids loads timeline rows only for bills that
        // passed every config filter.
        dateQFilters.add(new QFilter("id", "in", headIds));

        // 时间轴查询同样附加权限过滤，与主查询保持一致
        QFilter[] permFilters = MdsEntityPermissionHelper.getPermAndBdCtrlQFilters(ENTITY_KEY);
        for (QFilter pf : permFilters) {
            dateQFilters.add(pf);
        }

        // No order is requested, so each header's list follows the query's return order, and
        // assembleResult emits the records for one entry row in that order.
        DynamicObjectCollection dateColl = QueryServiceHelper.query(
                ENTITY_KEY,
                selectFields,
                dateQFilters.toArray(new QFilter[0]));

        for (DynamicObject obj : dateColl) {
            // Each row is one dateentity row with its header id repeated, so several rows share a
            // headId and are grouped under it.
            Object headId = obj.get("id");
            String fieldKey = obj.getString("dateentity.fieldkey");
            Date targetDate = obj.getDate("dateentity.targetdate");
            // Points lacking a fieldkey or a target date are dropped here, which guarantees
            // non-blank, non-null values inside every DateFieldInfo.
            if (fieldKey == null || fieldKey.trim().isEmpty() || targetDate == null) {
                continue;
            }
            DateFieldInfo info = new DateFieldInfo();
            info.fieldKey = fieldKey.trim();
            info.targetDate = targetDate;
            info.deliveryColumn = obj.getBoolean("dateentity.deliverycolumn");
            result.computeIfAbsent(headId, k -> new ArrayList<>()).add(info);
        }
        return result;
    }

    /**
     * 从单据主查询结果中收集去重后的头 id 列表；同一单据若有多行（一单据多物料），
     * 只收集一次。
     */
    private List<Object> collectHeadIds(DynamicObjectCollection coll) {
        // The set only tests membership while the list keeps first-seen order; rows with ids 1001,
        // 1001, 1002 give [1001, 1002]. Null ids are ignored.
        List<Object> headIds = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (DynamicObject obj : coll) {
            Object id = obj.get("id");
            if (id != null && seen.add(id)) {
                headIds.add(id);
            }
        }
        return headIds;
    }

    /** 追加基础资料 .number 字段过滤（in），key 列表来自 config */
    private void appendBaseDataFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                      String key, String column) {
        // Each value is an exact match on the referenced record's number; nothing is added when
        // the list is empty.
        List<String> values = this.readStringList(filterMap, key);
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(column, "in", values));
        }
    }

    /** 追加 long 型 in 过滤，key 列表来自 config */
    private void appendLongInFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                    String key, String column) {
        // Adds nothing when the key is missing or every element is blank or "null"; a non-numeric
        // element propagates IllegalArgumentException to the endpoint.
        List<Long> values = this.readLongList(filterMap, key);
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(column, "in", values));
        }
    }

    /** 从 filterMap 读取 long 列表，兼容单值与 Collection */
    private List<Long> readLongList(Map<String, Object> filterMap, String key) {
        List<Long> result = new ArrayList<>();
        if (filterMap == null) {
            return result;
        }
        Object value = filterMap.get(key);
        if (value == null) {
            return result;
        }
        // A JSON array arrives as a Collection and each element is parsed; any other value, such
        // as a single number or string, is treated as a one-element list.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                // null items and blank or "null" text are skipped rather than rejected.
                Long parsedValue = this.parseLong(item, key);
                if (parsedValue != null) {
                    result.add(parsedValue);
                }
            }
        } else {
            Long parsedValue = this.parseLong(value, key);
            if (parsedValue != null) {
                result.add(parsedValue);
            }
        }
        return result;
    }

    /** 解析长整型过滤值；空串或 "null" 返回 null，非数字时抛 IllegalArgumentException */
    private Long parseLong(Object value, String key) {
        if (value == null) {
            return null;
        }

        // Going through toString accepts both numeric JSON values and numeric strings, so 123 and
        // " 123 " both give 123L; a decimal such as 1.5 or a value beyond the long range fails
        // Long.valueOf and is reported.
        String text = value.toString().trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return null;
        }

        try {
            return Long.valueOf(text);
        } catch (NumberFormatException ex) {
            // The message carries the key and the offending text; the endpoint maps it to
            // mmc.130012.
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("过滤参数 %1$s 必须是长整型数字：%2$s",
                            "MdsQueryPlandataHistoryService_14", "mmc-mds-webapi"),
                    key, text));
        }
    }

    /** 追加枚举或普通字符串 in 过滤 */
    private void appendStringInFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                      String key, String column) {
        // Builds the same kind of "in" filter as appendBaseDataFilter, used here for header enum
        // and plain string columns.
        List<String> values = this.readStringList(filterMap, key);
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(column, "in", values));
        }
    }

    /** 从 filterMap 读取字符串列表，兼容单值与 Collection */
    private List<String> readStringList(Map<String, Object> filterMap, String key) {
        // Unlike readLongList nothing here can fail: every non-null item is converted with
        // toString, so numbers are accepted as text and blank items are dropped.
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
            String s = v.toString().trim();
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Returns null for anything that is not a Map, including null; callers treat null as "not
     * supplied".
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object obj) {
        return (obj instanceof Map) ? (Map<String, Object>) obj : null;
    }

    /**
     * 解析日期范围，缺省为当月起止。
     * <ul>
     *     <li>未传 dateRange 或 begin/end 都为空 → 当月起止；</li>
     *     <li>只传了其中一个 → 缺失的那一端用当月起止的对应值补齐；</li>
     *     <li>日期格式不正确或 begin &gt; end 时抛 IllegalArgumentException，由调用方映射为参数异常错误码。</li>
     * </ul>
     */
    private Date[] parseDateRange(Map<String, Object> rangeMap) {
        // An empty dateRange object behaves exactly like an omitted one.
        if (rangeMap == null || rangeMap.isEmpty()) {
            return currentMonthRange();
        }
        Object beginObj = rangeMap.get("begin");
        Object endObj = rangeMap.get("end");
        Date begin;
        Date end;
        // When begin or end is absent, the default month is computed once and only the absent end
        // is taken from it; a non-empty map with neither key also ends up with the full month.
        if (beginObj == null || endObj == null) {
            Date[] month = currentMonthRange();
            // A present value is parsed even if blank; an empty string fails both patterns and
            // triggers the format error below rather than falling back to the default.
            begin = (beginObj != null) ? parseInputDate(beginObj.toString().trim()) : month[0];
            end = (endObj != null) ? parseEndOfDay(endObj.toString().trim()) : month[1];
        } else {
            begin = parseInputDate(beginObj.toString().trim());
            // The end goes through parseEndOfDay so a date-only end covers that whole day, while a
            // date-only begin starts at midnight.
            end = parseEndOfDay(endObj.toString().trim());
        }
        // null here only comes from a parse failure, since the default month values are never
        // null.
        if (begin == null || end == null) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin/end 格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。",
                    "MdsQueryPlandataHistoryService_12", "mmc-mds-webapi"));
        }
        // begin equal to end is allowed; with two identical full timestamps only points at exactly
        // that instant pass.
        if (begin.after(end)) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin 不能晚于 end。",
                    "MdsQueryPlandataHistoryService_13", "mmc-mds-webapi"));
        }
        return new Date[]{begin, end};
    }

    /**
     * 构造当月起止日期数组（默认值）。
     * @return [当月首日 00:00:00, 当月末日 23:59:59.999]
     */
    private Date[] currentMonthRange() {
        // Calendar.getInstance uses the server's default time zone and locale, so month boundaries
        // follow server time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        // Moving to the first of next month and subtracting one millisecond gives the last instant
        // of the current month whatever its length; for a 30-day month the result is day 30 at
        // 23:59:59.999.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        Date end = cal.getTime();
        return new Date[]{begin, end};
    }

    /**
     * 逐明细展开：把 qtyN 按其对应 dateentity 拆为一条条记录
     * <p>
     * 核心逻辑：
     * <ol>
     *   <li>跳过没有物料的明细行</li>
     *   <li>对每条明细，遍历该单据下所有 dateentity 时间轴点，没有时间轴点则跳过</li>
     *   <li>计划日期不在 range 内的时间轴点跳过</li>
     *   <li>对其余时间轴点，把对应 qtyN 字段的值（为空时取 0）作为该计划日期的数量，生成一条记录</li>
     * </ol>
     *
     * <p>
     * 例如某头 id 为1001，有1个明细，物料是螺母；该头有2条dateentity记录，
     * fieldkey 分别是 qty1 和 qty2，计划日期都在 range 内。
     * 则返回 1001_螺母_qty1、1001_螺母_qty2 两条数据，每条含对应计划日期、数量以及单据头1001的其它关联信息。
     */
    private Map<String, Object> assembleResult(DynamicObjectCollection coll,
                                               Map<Object, List<DateFieldInfo>> dateFieldMap,
                                               Date[] range) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        for (DynamicObject obj : coll) {
            // Each row of coll is one entry row; rows whose material is null produce no records.
            Object materialId = obj.get("entryentity.material");
            if (materialId == null) {
                continue;
            }
            Object headId = obj.get("id");

            // Looked up by header id, so every entry row of a bill expands over that bill's whole
            // timeline; a bill whose points were all dropped in queryDateFieldMap yields nothing.
            List<DateFieldInfo> dateFields = dateFieldMap.get(headId);
            if (dateFields == null || dateFields.isEmpty()) {
                continue;
            }

            for (DateFieldInfo info : dateFields) {
                // Both ends are inclusive: a point exactly at begin or end is kept. An entry row
                // with three points, one of them after end, yields two records.
                if (info.targetDate.before(range[0]) || info.targetDate.after(range[1])) {
                    continue;
                }
                // The column comes from the timeline, so fieldkey qty3 reads entryentity.qty3; a
                // null quantity becomes 0, so an empty cell still produces a record with qty 0.
                BigDecimal qty = nullToZero(obj.getBigDecimal("entryentity." + info.fieldKey));

                Map<String, Object> entry = new HashMap<>(26);
                // Header values are copied from the flattened row, so every record of one bill
                // repeats them.
                entry.put("billId", headId);
                entry.put("billno", obj.getString("billno"));
                entry.put("billstatus", obj.getString("billstatus"));
                entry.put("enablestatus", obj.getString("enablestatus"));
                entry.put("fastPhotoId", obj.get("fastphotoid"));
                entry.put("cycleType", obj.getString("fcvrnnum.cytype"));
                entry.put("planObject", obj.getString("fcvrnnum.planobject"));
                entry.put("org", obj.get("org"));
                entry.put("orgNumber", obj.getString("org.number"));
                entry.put("orgName", obj.getString("org.name"));
                entry.put("fcvrnNumber", obj.getString("fcvrnnum.number"));
                entry.put("fcvrnName", obj.getString("fcvrnnum.name"));
                entry.put("materialId", materialId);
                entry.put("materialNumber", obj.getString("entryentity.material.number"));
                entry.put("materialName", obj.getString("entryentity.material.name"));
                entry.put("productModelNumber", obj.getString("entryentity.productmodel_p.number"));
                entry.put("productModelName", obj.getString("entryentity.productmodel_p.name"));
                entry.put("productLineNumber", obj.getString("entryentity.productline_p.number"));
                entry.put("productLineName", obj.getString("entryentity.productline_p.name"));
                entry.put("productFamilyNumber", obj.getString("entryentity.productfamily_p.number"));
                entry.put("productFamilyName", obj.getString("entryentity.productfamily_p.name"));
                entry.put("productSeriesNumber", obj.getString("entryentity.productseries_p.number"));
                entry.put("productSeriesName", obj.getString("entryentity.productseries_p.name"));
                entry.put("projectNumber", obj.getString("entryentity.projectid.number"));
                entry.put("projectName", obj.getString("entryentity.projectid.name"));
                entry.put("baseUnitNumber", obj.getString("entryentity.baseunit.number"));
                entry.put("baseUnitName", obj.getString("entryentity.baseunit.name"));
                entry.put("prodOrgNumber", obj.getString("entryentity.prodorg.number"));
                entry.put("prodOrgName", obj.getString("entryentity.prodorg.name"));
                entry.put("plangpNumber", obj.getString("entryentity.plangp.number"));
                entry.put("planscope", obj.getString("entryentity.planscope"));
                entry.put("qty", qty);
                entry.put("planDate", info.targetDate);
                entry.put("deliveryColumn", info.deliveryColumn);
                entry.put("qtyFieldKey", info.fieldKey);
                dataList.add(entry);
            }
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        // totalCount counts expanded records, not bills or entry rows; two bills with 2 entry rows
        // and 3 in-range points each give 12.
        resultMap.put("totalCount", dataList.size());
        resultMap.put("data", dataList);
        return resultMap;
    }

    private CustomApiResult<String> buildSuccess(Map<String, Object> resultMap) {
        // The whole result map is serialized once and the JSON string is the response payload, so
        // dates and BigDecimal quantities appear as SerializationUtils renders them.
        String json = SerializationUtils.toJsonString(resultMap);
        CustomApiResult<String> result = CustomApiResult.success(json);
        result.setData(json);
        return result;
    }

    /**
     * 卫语句：校验当前用户是否拥有实体查看权限。
     * @return null 表示通过；非 null 表示失败应直接 return。
     */
    private CustomApiResult<String> checkEntityPermission() {
        // Passes this entity and the no-permission code to the helper; the endpoint relies on null
        // meaning the check passed.
        return MdsEntityPermissionHelper.checkViewPermission(ENTITY_KEY, "mmc.130403");
    }

    private static BigDecimal nullToZero(BigDecimal v) {
        return (v == null) ? BigDecimal.ZERO : v;
    }

    /** 解析输入日期（起始日期），支持 yyyy-MM-dd 和 yyyy-MM-dd HH:mm:ss，无法解析时返回 null */
    private Date parseInputDate(String dateStr) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // the full pattern is tried first so a value with a time part keeps it, and non-lenient
        // mode rejects fields such as month 13 instead of rolling them over.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // 尝试 yyyy-MM-dd 格式
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                // The date-only fallback yields midnight of that day, so a date-only begin
                // includes the whole day.
                return sdfDate.parse(dateStr);
            } catch (ParseException ignore) {
                // Returning null instead of throwing lets parseDateRange report one shared format
                // message for either end.
                return null;
            }
        }
    }

    /** 解析终止日期，支持 yyyy-MM-dd（自动补 23:59:59.999）和 yyyy-MM-dd HH:mm:ss，无法解析时返回 null */
    private Date parseEndOfDay(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            // A full timestamp for the end is used exactly as given, without any end-of-day
            // adjustment.
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // 尝试 yyyy-MM-dd 格式，自动补 23:59:59.999
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                Date d = sdfDate.parse(dateStr);
                // Only the date-only path is widened to the last millisecond of that day, so
                // points at any time on that date fall inside the inclusive range.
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
