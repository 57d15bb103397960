package kd.mmc.mds.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LT: tolerances, order and actual dates, bill aggregation, quantity weighting, top 10, trend. */
class LeadTimeRulesTest extends ApiTestSupport {

    private static Map<String, Object> lt(String calcConfig) {
        return ok(new MdsBillLTService().queryLtSummary(cfg("{" + RANGE + ",'calcConfig':" + calcConfig + "}")));
    }

    @Test
    void tolerancesDropLeadTimes() {
        // Lead times 9, 12, 10 and 13: forward 12 drops 13.
        Map<String, Object> forward = lt("{'forwardToleranceDays':12}");
        num("3", forward.get("totalCount"));
        num("10.33", forward.get("avgLt"));
        assertEquals(12, forward.get("maxLt"));
        // From the create date SO2 shipped two days before it was ordered: dropped unless allowed.
        Map<String, Object> created = lt("{'orderDateField':'createdate'}");
        num("3", created.get("totalCount"));
        num("12.00", created.get("avgLt"));
        Map<String, Object> early = lt("{'orderDateField':'createdate','backwardToleranceDays':2}");
        num("4", early.get("totalCount"));
        assertEquals(-2, early.get("minLt"));
        // Non-numeric tolerance keeps its default; from bill dates 10, 13, 9 (08:00 to 00:00 is
        // short of 10 days) and 13.
        num("45", lt("{'orderDateField':'billdate','backwardToleranceDays':'x'}").get("totalLtDays"));
    }

    @Test
    void actualDateSourceAndField() {
        // Only SO1's first plan has a business date: 03-02 to 03-13.
        Map<String, Object> biz = lt("{'actualDateField':'bizdate'}");
        num("1", biz.get("totalCount"));
        assertEquals(11, biz.get("maxLt"));
        // From out-bills every plan of SO1 ships on 03-11 (9 days), SO2 10, SO4 13; SO3 has none.
        Map<String, Object> out = lt("{'actualDateSource':'SALOUTBILL'}");
        num("4", out.get("totalCount"));
        num("41", out.get("totalLtDays"));
    }

    @Test
    void billAggregateAndQtyWeighted() {
        // Per bill: SO1 12 (max) or 10 (truncated average of 9 and 12), SO2 10, SO4 13.
        num("11.67", lt("{'countMode':'bill'}").get("avgLt"));
        Map<String, Object> avg = lt("{'countMode':'bill','billAggregate':'avg'}");
        num("11.00", avg.get("avgLt"));
        num("3", avg.get("totalCount"));
        // Plan quantities: 9*10 + 12*20 + 10*30 + 13*5 = 695 over 65.
        Map<String, Object> plan = lt("{'countMode':'qtyWeighted'}");
        num("695", plan.get("totalLtDays"));
        num("10.69", plan.get("avgLt"));
        // Out-bill quantities weigh the order's longest plan: 12*30 + 10*30 + 13*5 = 725 over 65.
        Map<String, Object> out = lt("{'countMode':'qtyWeighted','qtyField':'deliveryQty'}");
        num("11.15", out.get("avgLt"));
        num("65", out.get("totalQty"));
        // Order quantities of the plans' entries: SO1's first entry holds 12.
        num("713", lt("{'countMode':'qtyWeighted','qtyField':'orderQty'}").get("totalLtDays"));
        fails("mmc.100302", new MdsBillLTService().queryTop10LongestLt(cfg("{'calcConfig':{'qtyField':'weight'}}")));
    }

    @Test
    void top10KeepsTheTenLongest(@TempDir Path dir) throws IOException {
        List<String> orders = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            orders.add(String.format("{'id':%d,'billno':'T%d','billdate':'2021-03-01','auditdate':'2021-03-01',"
                    + "'entryentity':[{'seq':1}],'planentity':[{'seq':1,'entryseq':1,'actdeliverydate':'2021-03-%02d'}]}", i, i, 1 + i));
        }
        Files.writeString(dir.resolve("sm_salorder.json"), cfg(orders.toString()));
        Files.writeString(dir.resolve("im_saloutbill.json"), "[]");
        Files.writeString(dir.resolve("permissions.json"), cfg("{'1':['sm_salorder','im_saloutbill']}"));
        String dataDir = System.getProperty("mds.data.dir");
        System.setProperty("mds.data.dir", dir.toString());
        try {
            Map<String, Object> data = ok(new MdsBillLTService().queryTop10LongestLt(cfg("{" + RANGE + "}")));
            List<Map<String, Object>> top = list(data, "top10LongestLt");
            assertEquals(11, data.get("totalCount"));
            assertEquals(10, top.size());
            assertEquals("T11", top.get(0).get("billno"));
            assertEquals(2, top.get(9).get("ltDays"));
        } finally {
            System.setProperty("mds.data.dir", dataDir);
        }
    }

    @Test
    void trendDefaultsToThisYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A single end is replaced by the whole current year.
        Map<String, Object> data = ok(new MdsBillLTService().queryLtTrendThisYear(cfg("{'dateRange':{'end':'2021-04-30'}}")));
        List<Map<String, Object>> trend = list(data, "trend");
        assertEquals(12, trend.size());
        assertEquals(year + "-01", trend.get(0).get("month"));
        assertEquals(year + "-12-31 23:59:59", ((Map<?, ?>) data.get("dateRange")).get("end"));
        // Lead times fall in the month of shipping, counted per plan whatever the count mode.
        trend = list(ok(new MdsBillLTService().queryLtTrendThisYear(cfg(
                "{'dateRange':{'begin':'2021-03-01','end':'2021-04-30'},'calcConfig':{'countMode':'bill'}}"))), "trend");
        num("3", trend.get(0).get("totalCount"));
        assertEquals(9, trend.get(0).get("minLt"));
        fails("mmc.100303", new MdsBillLTService().queryLtTrendThisYear(cfg("{'dateRange':{'begin':'2021-03-01','end':'bad'}}")));
    }
}
