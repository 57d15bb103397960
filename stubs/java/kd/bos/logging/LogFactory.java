/*
 * Stand-in for the platform's LogFactory: hands out a Log over java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return (message, t) -> logger.log(Level.WARNING, message, t);
    }
}
