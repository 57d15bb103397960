package kd.mmc.mds.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.result.CustomApiResult;

/** Calls the controllers as the host does: a user in RequestContext, a config JSON string. */
abstract class ApiTestSupport {

    /** Orders, out-bills and their plans of the test data lie in March and April 2021. */
    static final String RANGE = "'dateRange':{'begin':'2021-03-01','end':'2021-04-30'}";

    @BeforeEach
    void permittedUser() {
        user(1L);
    }

    static void user(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /** JSON written with single quotes, for readability. */
    static String cfg(String json) {
        return json.replace('\'', '"');
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> ok(CustomApiResult<String> result) {
        assertTrue(result.isStatus(), () -> result.getErrorCode() + " " + result.getMessage());
        return SerializationUtils.fromJsonString(result.getData(), Map.class);
    }

    static void fails(String code, CustomApiResult<String> result) {
        assertEquals(code, result.getErrorCode(), result.getMessage());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        return (List<Map<String, Object>>) map.get(key);
    }

    /** Compares a JSON number by value, so 60 equals 60.00. */
    static void num(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))),
                () -> "expected " + expected + " but was " + actual);
    }
}
