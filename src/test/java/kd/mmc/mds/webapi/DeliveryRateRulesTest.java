package kd.mmc.mds.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** CRD and OTD: the on-time window, the count modes, the actual-date source and product lines. */
class DeliveryRateRulesTest extends ApiTestSupport {

    private static Map<String, Object> crd(String calcConfig) {
        return ok(new MdsBillCrdService().queryCrdRateAndQty(cfg("{" + RANGE + ",'calcConfig':" + calcConfig + "}")));
    }

    private static Map<String, Object> otd(String calcConfig) {
        return ok(new MdsBillOtdService().queryOtdRateAndQty(cfg("{" + RANGE + ",'calcConfig':" + calcConfig + "}")));
    }

    @Test
    void toleranceWindowIsInclusive() {
        // SO1's first plan shipped one day after its request date.
        assertEquals("60.00%", crd("{'backwardToleranceDays':1}").get("crdRate"));
        // SO2 shipped five days before its request date: on time within 5, early within 4.
        assertEquals("40.00%", crd("{'forwardToleranceDays':'5'}").get("crdRate"));
        assertEquals("20.00%", crd("{'forwardToleranceDays':4}").get("crdRate"));
        assertEquals("40.00%", crd("{'forwardToleranceDays':-1}").get("crdRate"));
        // By promised date SO1's first plan is one day early and SO2 five.
        assertEquals("40.00%", otd("{'forwardToleranceDays':4}").get("otdRate"));
        assertEquals("20.00%", otd("{'forwardToleranceDays':0}").get("otdRate"));
        assertEquals("80.00%", otd("{'commitDateField':'REQUIREDATE','backwardToleranceDays':4}").get("otdRate"));
    }

    @Test
    void billAndQtyWeightedCounts() {
        // A bill is late when any of its plans is: SO1 and SO3 late, SO2 and SO4 on time.
        Map<String, Object> bill = crd("{'countMode':'bill'}");
        num("4", bill.get("shouldDeliveryCount"));
        assertEquals("50.00%", bill.get("crdRate"));
        assertEquals("50.00%", otd("{'countMode':'Bill'}").get("otdRate"));
        // Plan quantities 10, 20, 30, 40 and 5: on time 30 + 5 by request, 10 + 30 + 5 by promise.
        Map<String, Object> qty = crd("{'countMode':'qtyWeighted'}");
        num("105", qty.get("shouldDeliveryCount"));
        num("35", qty.get("onTimeDeliveryCount"));
        assertEquals("33.33%", qty.get("crdRate"));
        assertEquals("42.86%", otd("{'countMode':'qtyWeighted'}").get("otdRate"));
    }

    @Test
    void saloutbillSourceTakesTheOrdersEarliestOutBill() {
        // SO1's out-bills are dated 03-11 and 03-14, so both its plans ship on 03-11; SO3 has none.
        assertEquals("80.00%", crd("{'actualDateSource':'saloutbill','backwardToleranceDays':1}").get("crdRate"));
        List<Map<String, Object>> late = list(ok(new MdsBillOtdService().queryOtdLateDeliveryDetail(cfg(
                "{" + RANGE + ",'calcConfig':{'actualDateSource':'saloutbill'}}"))), "lateDeliveryDetails");
        assertEquals(2, late.size());
        assertEquals("2021-03-11 00:00:00", late.get(0).get("actualDate"));
        assertEquals(1, late.get(0).get("delayDays"));
        assertEquals("未发货", late.get(1).get("lateType"));
    }

    @Test
    void productLineViewsAndFilters() {
        // A plan counts only in the product line of its own entry.
        List<Map<String, Object>> lines = list(otd("{'dimension':'productLine'}"), "productLineResults");
        assertEquals("100.00%", lines.get(0).get("otdRate"));
        num("3", lines.get(0).get("shouldDeliveryCount"));
        num("2", lines.get(1).get("shouldDeliveryCount"));
        assertEquals("66.67%", list(crd("{'dimension':'productline'}"), "productLineResults").get(0).get("crdRate"));
        // The filter keeps whole orders with an entry of the line: SO1 (both plans) and SO3.
        Map<String, Object> pl2 = ok(new MdsBillCrdService().queryCrdRateAndQty(cfg(
                "{" + RANGE + ",'filters':{'productLineNumbers':'PL2'}}")));
        num("3", pl2.get("shouldDeliveryCount"));
        Map<String, Object> none = ok(new MdsBillOtdService().queryOtdRateAndQty(cfg(
                "{" + RANGE + ",'calcConfig':{'dimension':'productLine'},'filters':{'productLineNumbers':['PL9']}}")));
        assertEquals("0%", none.get("otdRate"));
        Map<String, Object> worst = ok(new MdsBillOtdService().queryOtdWorstProductLineOtd(cfg(
                "{" + RANGE + ",'filters':{'productLineNumbers':['PL9']}}")));
        assertEquals(0, worst.get("totalCount"));
        // With every plan late the rates tie, and the line with more plans ranks worst.
        Map<?, ?> tie = (Map<?, ?>) ok(new MdsBillOtdService().queryOtdWorstProductLineOtd(cfg(
                "{" + RANGE + ",'calcConfig':{'backwardToleranceDays':-100}}"))).get("worstProductLine");
        assertEquals("PL1", tie.get("productLineNumber"));
        assertFalse(worst.containsKey("worstProductLine"));
    }

    @Test
    void unsupportedCalcConfigIsRefused() {
        fails("mmc.100202", new MdsBillCrdService().queryCrdRateAndQty(cfg("{'calcConfig':{'countMode':'weekly'}}")));
        fails("mmc.100202", new MdsBillCrdService().queryCrdLateDeliveryDetail(cfg("{'calcConfig':{'actualDateField':'bizdate'}}")));
        fails("mmc.100202", new MdsBillOtdService().queryOtdWorstProductLineOtd(cfg("{'calcConfig':{'forwardToleranceDays':'2.5'}}")));
        fails("mmc.100202", new MdsBillOtdService().queryOtdRateAndQty(cfg("{'calcConfig':{'commitDateField':'billdate'}}")));
    }
}
