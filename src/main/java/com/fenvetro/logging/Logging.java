package com.fenvetro.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code Logging} writes the project's log records through the JDK's {@code java.util.logging},
 * to the logger named after the class it is made for.
 */
public class Logging {

    // ========== Factory methods ==========

    public static Logging getLogging(Class<?> cls) {
        return new Logging(Logger.getLogger(cls.getName()));
    }

    // ========== Instance Fields ==========

    // held here so that the logger, with its handlers and level, is not collected
    private final Logger logger;

    // ========== Constructors ==========

    private Logging(Logger logger) {
        this.logger = logger;
    }

    // ========== Operations ==========

    /** Logs the message as a SEVERE record with the throwable attached. */
    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
