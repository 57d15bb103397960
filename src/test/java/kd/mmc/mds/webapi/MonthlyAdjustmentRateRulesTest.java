/*
 * Checks the monthly adjustment rate service: three formulas over one worked example, each side
 * read from plan data or history snapshots, and the error code for each refused input. The rate
 * helper builds every call, so each test only names the sources, codes, date and formula.
 */
package kd.mmc.mds.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;

/** The monthly adjustment rate: its formulas, its two sources and the refusal of its inputs. */
class MonthlyAdjustmentRateRulesTest extends ApiTestSupport {

    /**
     * Sends each code to the version-code argument or the history-id argument, depending on
     * whether its source is "history" (ignoring case); the unused argument is passed as null.
     */
    private static CustomApiResult<String> rate(String firstSource, String finalSource, String firstCode,
                                                String finalCode, String bizDate, String formula) {
        boolean firstHistory = "history".equalsIgnoreCase(firstSource);
        boolean finalHistory = "history".equalsIgnoreCase(finalSource);
        return new MdsMonthlyAdjustmentRateService().calcMonthlyAdjustmentRate(firstSource, finalSource,
                firstHistory ? null : firstCode, finalHistory ? null : finalCode,
                firstHistory ? firstCode : null, finalHistory ? finalCode : null, bizDate, "ORG1", formula);
    }

    @Test
    void formulasOfTheWorkedExample() {
        // Weeks 100 -> 80 and 50 -> 70: rates 0.2 and 0.4, differences 40 over 150 in two weeks.
        num("0.300000", ok(rate(null, null, "V1", "V2", "2020-12-28", "avgVersionRate")).get("adjustmentRate"));
        // Blank sources behave like plan data and the formula name ignores case; 40 / 150 / 2
        // weeks = 0.133333.
        num("0.133333", ok(rate("", " ", "V1", "V2", "2020-12-28", "WEEKLYDIFFTOTAL")).get("adjustmentRate"));
        // The formula comes back as totalQty and " V1 " is trimmed, giving 40 / 150 = 0.266667.
        Map<String, Object> total = ok(rate("plandata", "PlanData", " V1 ", "V2", "2020-12-28", "totalqty"));
        num("0.266667", total.get("adjustmentRate"));
        assertEquals("totalQty", total.get("formula"));
        assertEquals("V1", total.get("firstVersionCode"));
        // No first-version quantity at all leaves the rate empty.
        assertNull(ok(rate(null, null, "V9", "V2", "2020-12-28", null)).get("adjustmentRate"));
    }

    @Test
    void eachSideReadsItsOwnSource() {
        // Snapshots add 2021-W02 (empty) and 2021-W05 (7 in both): 40 over 157, four weeks.
        Map<String, Object> history = ok(rate("history", "HISTORY", "1001", "1002", "2020-12-28", null));
        // The snapshots add 7 to the base, so 40 / 157 = 0.254777.
        num("0.254777", history.get("adjustmentRate"));
        List<Map<String, Object>> weeks = list(history, "weeklyDetails");
        assertEquals("2021-W02", weeks.get(2).get("week"));
        assertNull(weeks.get(2).get("weekRate"));
        // Spread over four weeks, 0.254777 / 4 = 0.063694.
        num("0.063694", ok(rate("history", "history", "1001", "1002", "2020-12-28", "weeklyDiffTotal")).get("adjustmentRate"));
        // Plan data V1 against snapshot 1002: differences 20, 20 and 7 over 150.
        num("0.313333", ok(rate("plandata", "history", "V1", "1002", "2020-12-28", null)).get("adjustmentRate"));
    }

    @Test
    void inputsAreRefused() {
        fails("mmc.150101", rate("excel", null, "V1", "V2", null, null));
        fails("mmc.150108", rate(null, "excel", "V1", "V2", null, null));
        fails("mmc.150102", rate(null, null, " ", "V2", null, null));
        fails("mmc.150103", rate(null, null, "V1", null, null, null));
        fails("mmc.150109", rate("history", null, null, "V2", null, null));
        fails("mmc.150110", rate(null, "history", "V1", "", null, null));
        fails("mmc.150104", rate(null, null, "V1", "V2", null, "median"));
        // A refused query is handed back as it is.
        fails("mmc.120012", rate(null, null, "V1", "V2", "2021/01/01", null));
        // A history id that is not numeric, such as "snap", is refused with mmc.130012.
        fails("mmc.130012", rate("history", null, "snap", "V2", null, null));
    }
}
