package com.lanreren.app;

/**
 * Facts about the running application.
 */
public final class ApplicationInfoImpl {
    private ApplicationInfoImpl() {
    }

    /**
     * The Implementation-Version of the jar manifest, or "development" when run outside the jar.
     */
    public static String runtimeGetApplicationVersion() {
        String version = ApplicationInfoImpl.class.getPackage().getImplementationVersion();
        return version == null ? "development" : version;
    }
}
