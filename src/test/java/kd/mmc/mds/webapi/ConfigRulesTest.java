/*
 * Checks the rules that the config-taking endpoints share by calling the services directly, with a
 * permitted user set before each test and JSON written with single quotes. The services map pairs
 * each of the seven endpoints with its codes for bad JSON, bad dates and a refused view right, so
 * one loop checks a rule across all of them. The other tests cover the current-month default,
 * one-sided and date-only ranges, filters that narrow the results, and the permission check that
 * runs before any input is read. Expected counts rest on the fixed test data.
 */
package kd.mmc.mds.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;

/** Config, date range, filter and permission rules that every query rests on. */
class ConfigRulesTest extends ApiTestSupport {

    /** Each config-taking endpoint with its codes for bad JSON, bad dates and refused view right. */
    private static Map<Function<String, CustomApiResult<String>>, String[]> services() {
        // Each method reference is its own key object, so none collide, and the LinkedHashMap runs
        // the services in the order listed.
        Map<Function<String, CustomApiResult<String>>, String[]> s = new LinkedHashMap<>();
        s.put(new MdsQueryPlandataService()::queryPlandataByConfig, new String[]{"mmc.120010", "mmc.120012", "mmc.120403"});
        s.put(new MdsQueryPlandataHistoryService()::queryPlandataHistoryByConfig, new String[]{"mmc.130010", "mmc.130012", "mmc.130403"});
        s.put(new MdsQuerySaleorderService()::querySaleorderByConfig, new String[]{"mmc.140010", "mmc.140012", "mmc.140403"});
        s.put(new MdsQuerySaloutbillService()::querySaloutbillByConfig, new String[]{"mmc.160010", "mmc.160012", "mmc.160403"});
        // CRD, OTD and LT pass on the refusal of the order query they call.
        s.put(new MdsBillCrdService()::queryCrdRateAndQty, new String[]{"mmc.100201", "mmc.100203", "mmc.140403"});
        s.put(new MdsBillOtdService()::queryOtdRateAndQty, new String[]{"mmc.100201", "mmc.100203", "mmc.140403"});
        s.put(new MdsBillLTService()::queryLtSummary, new String[]{"mmc.100301", "mmc.100303", "mmc.140403"});
        return s;
    }

    @Test
    void badJsonAndBadDatesAreRefusedWithEachServiceCode() {
        services().forEach((call, codes) -> {
            fails(codes[0], call.apply("{not json"));
            // Month 13 fails the non-lenient parse, and the next config has its begin after its
            // end; both map to the service's date code.
            fails(codes[1], call.apply(cfg("{'dateRange':{'begin':'2021-13-01','end':'2021-01-02'}}")));
            fails(codes[1], call.apply(cfg("{'dateRange':{'begin':'2021-02-01','end':'2021-01-31'}}")));
            // With only an end, the begin is the first of the current month, which lies after it.
            fails(codes[1], call.apply(cfg("{'dateRange':{'end':'2021-01-31'}}")));
        });
    }

    @Test
    void missingRangeIsTheCurrentMonth() {
        // The expected bounds are built from today's month, day 1 at midnight to the last day at
        // 23:59:59; the reported range carries no milliseconds.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM-");
        String begin = month.format(cal.getTime()) + "01 00:00:00";
        String end = month.format(cal.getTime()) + cal.getActualMaximum(Calendar.DAY_OF_MONTH) + " 23:59:59";
        // Null, an empty object and a blank string all count as no config, with one form given to
        // each service.
        for (CustomApiResult<String> r : new CustomApiResult[]{new MdsBillCrdService().queryCrdRateAndQty(null),
                new MdsBillOtdService().queryOtdRateAndQty("{}"), new MdsBillLTService().queryLtSummary(" ")}) {
            Map<String, Object> data = ok(r);
            assertEquals(Map.of("begin", begin, "end", end), data.get("dateRange"));
            // CRD and OTD report shouldDeliveryCount instead of totalCount, so the ternary reads
            // whichever key exists; the test data lies outside the current month, so the count is
            // zero.
            num("0", data.get("totalCount") != null ? data.get("totalCount") : data.get("shouldDeliveryCount"));
        }
        assertEquals(0, ok(new MdsQueryPlandataService().queryPlandataByConfig(null)).get("totalCount"));
        assertEquals(0, ok(new MdsQuerySaleorderService().querySaleorderByConfig("{}")).get("totalCount"));
    }

    @Test
    void oneEndGivenAndDateOnlyEnd() {
        // A begin alone runs to the end of the current month.
        assertEquals(2, ok(new MdsQueryPlandataService().queryPlandataByConfig(cfg(
                "{'dateRange':{'begin':'2021-01-01'},'filters':{'versionNumbers':'V1'}}"))).get("totalCount"));
        assertEquals(4, ok(new MdsQueryPlandataHistoryService().queryPlandataHistoryByConfig(cfg(
                "{'dateRange':{'begin':'2021-01-01'},'filters':{'fastphotoIds':1001}}"))).get("totalCount"));
        assertEquals(4, ok(new MdsQuerySaleorderService().querySaleorderByConfig(cfg(
                "{'dateRange':{'begin':'2021-03-01'}}"))).get("totalCount"));
        assertEquals(4, ok(new MdsQuerySaloutbillService().querySaloutbillByConfig(cfg(
                "{'dateRange':{'begin':'2021-03-01'}}"))).get("totalCount"));
        // A date-only end covers its whole day; a full timestamp is taken as it is.
        assertEquals(2, ok(new MdsQueryPlandataService().queryPlandataByConfig(cfg(
                "{'dateRange':{'begin':'2021-01-01','end':'2021-01-04'},'filters':{'versionNumbers':['V1']}}"))).get("totalCount"));
        // The same end as a full timestamp stops at midnight, so a plan later that day drops out
        // and the count falls from 2 to 1.
        assertEquals(1, ok(new MdsQueryPlandataService().queryPlandataByConfig(cfg(
                "{'dateRange':{'begin':'2021-01-01','end':'2021-01-04 00:00:00'},'filters':{'versionNumbers':['V1']}}"))).get("totalCount"));
        Map<String, Object> lt = ok(new MdsBillLTService().queryLtSummary(cfg("{'dateRange':{'begin':'2021-03-01','end':'2021-03-05'}}")));
        assertEquals("2021-03-05 23:59:59", ((Map<?, ?>) lt.get("dateRange")).get("end"));
        // SO2 was ordered at 08:00 on the end day: 9 and 12 (SO1) and 10 (SO2).
        num("3", lt.get("totalCount"));
    }

    @Test
    void filtersNarrowEachQuery() {
        assertEquals(1, ok(new MdsQueryPlandataService().queryPlandataByConfig(cfg(
                "{'dateRange':{'begin':'2021-01-01'},'filters':{'productLineNumbers':['PL2']}}"))).get("totalCount"));
        // An order keeps only the entries of the material asked for, and their plans.
        Map<String, Object> orders = ok(new MdsQuerySaleorderService().querySaleorderByConfig(cfg(
                "{" + RANGE + ",'filters':{'materialNumbers':['M2']}}")));
        // Two orders have an M2 entry; SO1 keeps only that entry and the one plan with seq 2.
        assertEquals(2, orders.get("totalCount"));
        Map<String, Object> so1 = list(orders, "data").get(0);
        assertEquals(1, list(so1, "entries").size());
        assertEquals(1, list(so1, "deliverPlans").size());
        num("2", list(so1, "deliverPlans").get(0).get("entrySeq"));
        // No order in the test data has status A, so the status filter leaves nothing.
        assertEquals(0, ok(new MdsQuerySaleorderService().querySaleorderByConfig(cfg(
                "{" + RANGE + ",'filters':{'billStatuses':['A']}}"))).get("totalCount"));
        assertEquals(0, ok(new MdsQuerySaloutbillService().querySaloutbillByConfig(cfg(
                "{" + RANGE + ",'filters':{'orgNumbers':['ORG2']}}"))).get("totalCount"));
        // A non-numeric srcBillIds value and a fractional fastphotoIds value are both refused with
        // the service's parameter code.
        fails("mmc.160012", new MdsQuerySaloutbillService().querySaloutbillByConfig(cfg("{'filters':{'srcBillIds':['x1']}}")));
        fails("mmc.130012", new MdsQueryPlandataHistoryService().queryPlandataHistoryByConfig(cfg("{'filters':{'fastphotoIds':['1.5']}}")));
    }

    @Test
    void viewPermissionIsCheckedFirst() {
        // User 2 may view none of the entities; the services whose codes start with mmc.100 (CRD,
        // OTD, LT) get an empty config so they reach the order query and return its refusal, while
        // the others get bad JSON that must not be reported before the refusal.
        user(2L);
        services().forEach((call, codes) -> fails(codes[2], call.apply(codes[0].startsWith("mmc.100") ? "{}" : "{not json")));
        // The monthly adjustment rate is refused with the plan data query's code.
        fails("mmc.120403", new MdsMonthlyAdjustmentRateService().calcMonthlyAdjustmentRate(
                null, null, "V1", "V2", null, null, null, null, null));
        // A user who may view orders but not out-bills gets the out-bill query's refusal.
        user(3L);
        fails("mmc.160403", new MdsBillOtdService().queryOtdLateDeliveryDetail(cfg("{" + RANGE + "}")));
        // The same user can still query orders, so the refusal above comes from the out-bill step.
        ok(new MdsQuerySaleorderService().querySaleorderByConfig(cfg("{" + RANGE + "}")));
    }
}
