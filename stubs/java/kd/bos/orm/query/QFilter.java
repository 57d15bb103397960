/*
 * Stand-in for the platform's QFilter: one condition "property cp value" of a query. The
 * in-memory QueryServiceHelper stand-in evaluates it against each row.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** Tests the condition with a resolver that gives the row's value of a property path. */
    public boolean test(Function<String, Object> resolver) {
        Object actual = resolver.apply(property);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(actual, value);
            case "in":
                if (value instanceof Collection) {
                    for (Object v : (Collection<?>) value) {
                        if (same(actual, v)) {
                            return true;
                        }
                    }
                    return false;
                }
                return same(actual, value);
            case ">=":
                return actual != null && value != null && compare(actual, value) >= 0;
            case "<=":
                return actual != null && value != null && compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    /** Numbers compare by value whatever their Java type, so Long 0 equals Integer 0. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return ((Comparable) a).compareTo(b);
    }
}
