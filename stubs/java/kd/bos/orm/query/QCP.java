/*
 * Stand-in for the platform's QCP: the compare operators a QFilter takes.
 */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";

    private QCP() {
    }
}
