/*
 * STAND-IN for the remote license server, which cannot be reached from this build. It refuses
 * every key and every license URL, so only the free edition can run.
 */
package com.lanreren.app.license;

import com.lanreren.app.error.ReqException;
import com.lanreren.shared.RuntimeError;

import java.util.Set;

final class LicenseServer {
    private LicenseServer() {
    }

    /**
     * Would return the capabilities granted to the license; always refuses.
     */
    static Set<String> activate(String license) {
        throw new ReqException(RuntimeError.E14,
                "The license server refused the license: no license server is available to this build");
    }
}
