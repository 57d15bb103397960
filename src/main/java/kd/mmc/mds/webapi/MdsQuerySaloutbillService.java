/*
 * Serves a POST endpoint that returns sales out-bills with their entries, keyed by the id of the
 * source sales order, as a JSON string; the CRD, OTD and LT services call it in-process with the
 * order ids they found. A call runs permission check, config parsing, an inclusive range on the
 * bill's business date, QFilters from the optional filters plus the permission filters, one query
 * and assembly into one map per bill. Each failure is returned as a fail result with its own code.
 * It shares the config helpers of MdsQuerySaleorderService.
 */
package kd.mmc.mds.webapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售出库单查询接口
 *
 * <h2>错误码</h2>
 * <ul>
 *     <li><b>mmc.160403</b> - 无实体查看权限</li>
 *     <li><b>mmc.160010</b> - 查询配置 JSON 解析失败</li>
 *     <li><b>mmc.160012</b> - 参数异常（日期格式错误、begin&gt;end、srcBillIds 非长整型）</li>
 *     <li><b>mmc.160003</b> - 查询销售出库单数据失败</li>
 * </ul>
 */
@ApiController(desc = "销售出库单查询接口", value = "mds")
public class MdsQuerySaloutbillService implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY_KEY = "im_saloutbill";

    @ApiPostMapping("querySaloutbillByConfig")
    public CustomApiResult<String> querySaloutbillByConfig(@ApiParam("查询配置 JSON，包含 dateRange / filters，详见接口文档") String configJson) {
        CustomApiResult<String> permCheck = MdsEntityPermissionHelper.checkViewPermission(ENTITY_KEY, "mmc.160403");
        if (permCheck != null) {
            return permCheck;
        }

        Map<String, Object> configMap;
        try {
            configMap = MdsQuerySaleorderService.parseConfig(configJson);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("查询配置 JSON 解析失败：%1$s",
                    "MdsQuerySaloutbillService_10", "mmc-mds-webapi"), e.getMessage());
            return CustomApiResult.fail("mmc.160010", msg);
        }

        Date[] range;
        List<Long> srcBillIds = new ArrayList<>();
        Map<String, Object> filterMap = MdsQuerySaleorderService.asMap(configMap.get("filters"));
        try {
            range = MdsQuerySaleorderService.parseDateRange(MdsQuerySaleorderService.asMap(configMap.get("dateRange")));
            // The callers send order ids as strings; the source bill id field holds Long ids.
            for (String s : MdsQuerySaleorderService.readStringList(filterMap, "srcBillIds")) {
                try {
                    srcBillIds.add(Long.valueOf(s));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException(String.format(
                            ResManager.loadKDString("过滤参数 %1$s 必须是长整型数字：%2$s",
                                    "MdsQuerySaloutbillService_14", "mmc-mds-webapi"),
                            "srcBillIds", s));
                }
            }
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.160012", ex.getMessage());
        }

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("bizdate", ">=", range[0]));
        qFilters.add(new QFilter("bizdate", "<=", range[1]));
        MdsQuerySaleorderService.appendInFilter(qFilters, "org.number",
                MdsQuerySaleorderService.readStringList(filterMap, "orgNumbers"));
        MdsQuerySaleorderService.appendInFilter(qFilters, "entryentity.material.number",
                MdsQuerySaleorderService.readStringList(filterMap, "materialNumbers"));
        MdsQuerySaleorderService.appendInFilter(qFilters, "entryentity.srcbillid", srcBillIds);
        for (QFilter pf : MdsEntityPermissionHelper.getPermAndBdCtrlQFilters(ENTITY_KEY)) {
            qFilters.add(pf);
        }

        DynamicObjectCollection coll;
        try {
            coll = QueryServiceHelper.query(ENTITY_KEY,
                    "id,billno,bizdate,entryentity.seq,entryentity.srcbillid,entryentity.qty",
                    qFilters.toArray(new QFilter[0]),
                    "id asc, entryentity.seq asc");
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("查询销售出库单数据失败：%1$s",
                    "MdsQuerySaloutbillService_3", "mmc-mds-webapi"), e.getMessage());
            return CustomApiResult.fail("mmc.160003", msg);
        }

        // The out-bill's business date is the delivery date of each of its entries.
        Map<Object, Map<String, Object>> billMap = new LinkedHashMap<>();
        for (DynamicObject obj : coll) {
            Map<String, Object> bill = billMap.computeIfAbsent(obj.get("id"), k -> {
                Map<String, Object> b = new LinkedHashMap<>(4);
                b.put("id", obj.get("id"));
                b.put("billno", obj.getString("billno"));
                b.put("entries", new ArrayList<Map<String, Object>>());
                return b;
            });
            if (obj.get("entryentity.seq") == null) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>(4);
            entry.put("srcBillId", obj.get("entryentity.srcbillid"));
            entry.put("deliveryDate", obj.getDate("bizdate"));
            entry.put("qty", MdsQuerySaleorderService.nullToZero(obj.getBigDecimal("entryentity.qty")));
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entries = (List<Map<String, Object>>) bill.get("entries");
            entries.add(entry);
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("totalCount", billMap.size());
        resultMap.put("data", new ArrayList<>(billMap.values()));
        return MdsQuerySaleorderService.buildSuccess(resultMap);
    }
}
