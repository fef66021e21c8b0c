/*
 * Wraps log4j 1.2's TRACE level in static calls through Logger.isEnabledFor and Logger.log, so
 * callers can test isTraceEnabled before building a costly message.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * TRACE-level helpers for log4j 1.2 loggers.
 */
public final class LogUtil {

    public static boolean isTraceEnabled(Logger log) {
        return log.isEnabledFor(Level.TRACE);
    }

    public static void logTrace(Logger log, Object message) {
        log.log(Level.TRACE, message);
    }

    public static void logTrace(Logger log, Object message, Throwable t) {
        log.log(Level.TRACE, message, t);
    }

    private LogUtil() {
    }
}
