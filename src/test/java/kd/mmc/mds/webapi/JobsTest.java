/*
 * Calls each query and rate service once on the shared test data and checks totals, rates, dates
 * and list order against figures worked out by hand from that data. Helpers inherited from
 * ApiTestSupport do the plumbing: cfg builds the request text from single-quoted JSON, ok takes
 * the data out of a result, list reads a nested list, num compares a numeric value against its
 * text, and fails expects a given error code. RANGE is the shared date range that most of the
 * order tests reuse.
 */
package kd.mmc.mds.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** One test a job: each endpoint on the test data, with figures computed from it. */
class JobsTest extends ApiTestSupport {

    @Test
    void queryPlandataByConfig() {
        Map<String, Object> data = ok(new MdsQueryPlandataService().queryPlandataByConfig(cfg(
                "{'dateRange':{'begin':'2021-01-01','end':'2021-01-31'},"
                        + "'filters':{'versionNumbers':['V2'],'orgNumbers':['ORG1']}}")));
        // V2 in ORG1 has three rows; the one without a material is left out.
        List<Map<String, Object>> rows = list(data, "data");
        // V2 in ORG1 has three rows and one lacks a material, so totalCount must be 2 rather than
        // 3.
        assertEquals(2, data.get("totalCount"));
        // The first row's quantity is 80, and its plan date is formatted as yyyy-MM-dd HH:mm:ss at
        // midnight.
        num("80", rows.get(0).get("qty"));
        assertEquals("2021-01-01 00:00:00", rows.get(0).get("planDate"));
        assertEquals("M2", rows.get(1).get("materialNumber"));
        assertEquals("PL2", rows.get(1).get("productLineNumber"));
    }

    @Test
    void queryPlandataHistoryByConfig() {
        Map<String, Object> data = ok(new MdsQueryPlandataHistoryService().queryPlandataHistoryByConfig(cfg(
                "{'dateRange':{'begin':'2021-01-01','end':'2021-01-31'},'filters':{'fastphotoIds':['1001']}}")));
        // The timeline point of 2021-02-01 lies outside the range, and qty3 is empty.
        List<Map<String, Object>> rows = list(data, "data");
        // The history snapshot 1001 gives three rows inside January once the out-of-range February
        // point is dropped.
        assertEquals(3, rows.size());
        assertEquals("qty2", rows.get(1).get("qtyFieldKey"));
        num("50", rows.get(1).get("qty"));
        // The third row is dated 2021-01-11 and has quantity 0.
        assertEquals("2021-01-11 00:00:00", rows.get(2).get("planDate"));
        num("0", rows.get(2).get("qty"));
        // The first row is flagged as the delivery column.
        assertEquals(true, rows.get(0).get("deliveryColumn"));
    }

    @Test
    void calcMonthlyAdjustmentRate() {
        // The arguments by position are the first version V1, the final version V2, business date
        // 2020-12-28 and organisation ORG1; the sources and formula are left null.
        Map<String, Object> data = ok(new MdsMonthlyAdjustmentRateService().calcMonthlyAdjustmentRate(
                null, null, "V1", "V2", null, null, "2020-12-28", "ORG1", null));
        // 2020-W53: 100 -> 80, 2021-W01: 50 -> 70, so 40 / 150.
        num("0.266667", data.get("adjustmentRate"));
        List<Map<String, Object>> weeks = list(data, "weeklyDetails");
        // 2020-12-28 is a Monday in ISO week 2020-W53, so that week comes first and 2021-W01
        // follows.
        assertEquals("2020-W53", weeks.get(0).get("week"));
        assertEquals("2021-W01", weeks.get(1).get("week"));
        // The difference is 70 - 50 = 20; the week before also differs by 100 - 80 = 20.
        num("20", weeks.get(1).get("diff"));
    }

    @Test
    void querySaleorderByConfig() {
        // Only begin and end dates are given, with no filters, so both orders in early March come
        // back.
        Map<String, Object> data = ok(new MdsQuerySaleorderService().querySaleorderByConfig(cfg(
                "{'dateRange':{'begin':'2021-03-01','end':'2021-03-05'}}")));
        List<Map<String, Object>> orders = list(data, "data");
        assertEquals(2, orders.size());
        Map<String, Object> first = orders.get(0);
        assertEquals("SO1", first.get("billno"));
        // SO1's audit date, 2021-03-02, falls within the 03-01 to 03-05 range.
        assertEquals("2021-03-02 00:00:00", first.get("auditdate"));
        assertEquals("PL2", list(first, "entries").get(1).get("productLineNumber"));
        Map<String, Object> plan = list(first, "deliverPlans").get(1);
        // The second delivery plan points at entry 2, and its plan quantity equals that entry's
        // order quantity of 20.
        num("2", plan.get("entrySeq"));
        assertEquals("2021-03-14 00:00:00", plan.get("actDeliveryDate"));
        num("20", plan.get("planQty"));
        num("20", plan.get("orderQty"));
    }

    @Test
    void querySaloutbillByConfig() {
        // RANGE is combined with a filter on source bill ids 1 and 4.
        Map<String, Object> data = ok(new MdsQuerySaloutbillService().querySaloutbillByConfig(cfg(
                "{" + RANGE + ",'filters':{'srcBillIds':['1','4']}}")));
        List<Map<String, Object>> bills = list(data, "data");
        assertEquals(3, bills.size());
        Map<String, Object> entry = list(bills.get(2), "entries").get(0);
        // The third bill's entry comes from source bill 4 and ships 5 units on 2021-04-02.
        num("4", entry.get("srcBillId"));
        assertEquals("2021-04-02 00:00:00", entry.get("deliveryDate"));
        num("5", entry.get("qty"));
    }

    @Test
    void queryCrdRateAndQty() {
        Map<String, Object> data = ok(new MdsBillCrdService().queryCrdRateAndQty(cfg("{" + RANGE + "}")));
        // On time by request date: SO2 (early, no forward bound) and SO4.
        num("5", data.get("shouldDeliveryCount"));
        num("2", data.get("onTimeDeliveryCount"));
        assertEquals("40.00%", data.get("crdRate"));
    }

    @Test
    void queryCrdRateAndQtyByProductLine() {
        Map<String, Object> data = ok(new MdsBillCrdService().queryCrdRateAndQtyByProductLine(cfg("{" + RANGE + "}")));
        List<Map<String, Object>> lines = list(data, "productLineResults");
        assertEquals("PL1", lines.get(0).get("productLineNumber"));
        // PL1 reaches 66.67%, which is two thirds of its plans on time.
        assertEquals("66.67%", lines.get(0).get("crdRate"));
        assertEquals("PL2", lines.get(1).get("productLineNumber"));
        num("2", lines.get(1).get("shouldDeliveryCount"));
        // PL2 has two plans that should ship and none on time, so its rate is 0.00%.
        assertEquals("0.00%", lines.get(1).get("crdRate"));
        // The malformed JSON "{bad" is refused with the product-line CRD error code.
        fails("mmc.100201", new MdsBillCrdService().queryCrdRateAndQtyByProductLine("{bad"));
    }

    @Test
    void queryCrdLateDeliveryDetail() {
        // A forward tolerance of 3 days lets shipments up to three days early count as on time.
        Map<String, Object> data = ok(new MdsBillCrdService().queryCrdLateDeliveryDetail(cfg(
                "{" + RANGE + ",'calcConfig':{'forwardToleranceDays':3}}")));
        List<Map<String, Object>> late = list(data, "lateDeliveryDetails");
        // Four plans miss the request date; the details list them as delayed, early or unshipped.
        assertEquals(4, data.get("totalCount"));
        assertEquals("延期发货", late.get(1).get("lateType"));
        assertEquals("M2", late.get(1).get("materialNumber"));
        // For a delayed shipment, delayDays is 4.
        assertEquals(4, late.get(1).get("delayDays"));
        assertEquals("提前发货", late.get(2).get("lateType"));
        // This shipment is 5 days early, which is beyond the 3-day forward tolerance, so it is
        // listed with delayDays 5.
        assertEquals(5, late.get(2).get("delayDays"));
        assertEquals("未发货", late.get(3).get("lateType"));
        // An unshipped plan has no actual date and reports it as an empty string.
        assertEquals("", late.get(3).get("actualDate"));
    }

    @Test
    void queryOtdRateAndQty() {
        Map<String, Object> data = ok(new MdsBillOtdService().queryOtdRateAndQty(cfg("{" + RANGE + "}")));
        // On time by promised date: SO1's first plan, SO2 and SO4.
        num("3", data.get("onTimeDeliveryCount"));
        // Three of the five plans meet the promised date, so 3 / 5 = 60.00%.
        assertEquals("60.00%", data.get("otdRate"));
    }

    @Test
    void queryOtdLateDeliveryDetail() {
        Map<String, Object> data = ok(new MdsBillOtdService().queryOtdLateDeliveryDetail(cfg("{" + RANGE + "}")));
        List<Map<String, Object>> late = list(data, "lateDeliveryDetails");
        assertEquals(2, late.size());
        assertEquals("SO1", late.get(0).get("billno"));
        // SO1 is late against its promised date of 2021-03-10.
        assertEquals("2021-03-10 00:00:00", late.get(0).get("commitDate"));
        assertEquals("SO3", late.get(1).get("billno"));
        num("40", late.get(1).get("planQty"));
    }

    @Test
    void queryOtdWorstProductLineOtd() {
        Map<String, Object> data = ok(new MdsBillOtdService().queryOtdWorstProductLineOtd(cfg("{" + RANGE + "}")));
        @SuppressWarnings("unchecked")
        Map<String, Object> worst = (Map<String, Object>) data.get("worstProductLine");
        assertEquals("PL2", worst.get("productLineNumber"));
        // PL2 has the lowest OTD rate, so it is the worst product line with rank 1.
        assertEquals(1, worst.get("rank"));
        assertEquals("100.00%", list(data, "productLineResults").get(1).get("otdRate"));
    }

    @Test
    void queryLtSummary() {
        Map<String, Object> data = ok(new MdsBillLTService().queryLtSummary(cfg("{" + RANGE + "}")));
        // Audit date to ship date: 9 and 12 (SO1), 10 (SO2), 13 (SO4); SO3 is unshipped.
        num("4", data.get("totalCount"));
        // The lead times are 9, 12, 10 and 13, so (9 + 12 + 10 + 13) / 4 = 11.00.
        num("11.00", data.get("avgLt"));
        assertEquals(13, data.get("maxLt"));
        assertEquals(9, data.get("minLt"));
    }

    @Test
    void queryLtByProductLine() {
        Map<String, Object> data = ok(new MdsBillLTService().queryLtByProductLine(cfg("{" + RANGE + "}")));
        List<Map<String, Object>> lines = list(data, "productLineResults");
        // An order counts in every product line of its entries: PL2 has SO1 (9, 12) and SO3.
        assertEquals("PL2", lines.get(1).get("productLineNumber"));
        // PL2 averages SO1's 9 and 12 days to get 10.50; SO3 adds nothing because it never
        // shipped.
        num("10.50", lines.get(1).get("avgLt"));
        // PL1 counts all four lead times.
        num("4", lines.get(0).get("totalCount"));
        fails("mmc.100301", new MdsBillLTService().queryLtByProductLine("{bad"));
    }

    @Test
    void queryTop10LongestLt() {
        Map<String, Object> data = ok(new MdsBillLTService().queryTop10LongestLt(cfg("{" + RANGE + "}")));
        List<Map<String, Object>> top = list(data, "top10LongestLt");
        // There is one row per bill, sorted longest first: SO4 at 13, SO1 at 12, SO2 at 10;
        // unshipped SO3 is absent.
        assertEquals(List.of("SO4", "SO1", "SO2"), top.stream().map(m -> m.get("billno")).toList());
        Map<String, Object> so1 = top.get(1);
        assertEquals(12, so1.get("ltDays"));
        // SO1's ltDays is its maximum of 12, while avgLtDays is (9 + 12) / 2 = 10.5 truncated to
        // 10.
        assertEquals(10, so1.get("avgLtDays"));
        assertEquals("M2", so1.get("materialNumber"));
        // The material and actual date come from SO1's 12-day plan.
        assertEquals("2021-03-14 00:00:00", so1.get("actualDate"));
    }

    @Test
    void queryLtTrendThisYear() {
        Map<String, Object> data = ok(new MdsBillLTService().queryLtTrendThisYear(cfg(
                "{'dateRange':{'begin':'2021-02-01','end':'2021-04-30'}}")));
        List<Map<String, Object>> trend = list(data, "trend");
        // Every month in the range gets a row, even one with no shipments.
        assertEquals(List.of("2021-02", "2021-03", "2021-04"), trend.stream().map(m -> m.get("month")).toList());
        num("0", trend.get(0).get("totalCount"));
        // March holds plans of 9, 12 and 10 days, so 31 / 3 = 10.33.
        num("10.33", trend.get(1).get("avgLt"));
        // April's only lead time is SO4's 13 days.
        assertEquals(13, trend.get(2).get("maxLt"));
        fails("mmc.100301", new MdsBillLTService().queryLtTrendThisYear("{bad"));
    }
}
