package com.lanreren.app;

import com.lanreren.app.error.ReqException;
import com.lanreren.app.license.LicenseManager;

import org.slf4j.LoggerFactory;

/**
 * Prepares logging and the license edition before the application runs.
 */
public final class ApplicationStartup {
    private ApplicationStartup() {
    }

    /**
     * Sends every log line to stderr, at debug level when asked. Must run before the first logger
     * is created.
     */
    public static void configureLog(boolean debug) {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.err");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", debug ? "debug" : "info");
    }

    /**
     * Activates the license: null or FREE starts the free edition, a key or URL is checked by the
     * license server. Returns false, after logging why, when the license is refused.
     */
    public static boolean initialize(boolean graphical, Object owner, boolean interactive, String license) {
        try {
            LicenseManager.instance().activate(license);
            return true;
        } catch (ReqException ex) {
            LoggerFactory.getLogger(ApplicationStartup.class).error("{} {}", ex.getCode().getCode(), ex.getMessage());
            return false;
        }
    }
}
