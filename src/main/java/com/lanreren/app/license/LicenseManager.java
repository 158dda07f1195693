package com.lanreren.app.license;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the edition the application runs under: the capabilities it grants.
 */
public final class LicenseManager {
    /** The value of --license that selects the free edition. */
    public static final String FREE = "FREE";

    private static final Set<String> FREE_CAPABILITIES = Set.of("CSV_EXPORT");
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManager.class);
    private static final LicenseManager INSTANCE = new LicenseManager();

    private volatile Set<String> capabilities = Set.of();

    private LicenseManager() {
    }

    public static LicenseManager instance() {
        return INSTANCE;
    }

    /**
     * Null or FREE starts the free edition; any other key or URL is activated by the license
     * server, whose refusal is raised as a ReqException.
     */
    public void activate(String license) {
        if (license == null || FREE.equals(license)) {
            capabilities = FREE_CAPABILITIES;
            LOGGER.info("Running the free edition");
        } else {
            capabilities = Set.copyOf(LicenseServer.activate(license));
        }
    }

    boolean grants(String capability) {
        return capabilities.contains(capability);
    }

    /** Releases the edition held by this process. */
    public void onExit() {
        capabilities = Set.of();
    }
}
