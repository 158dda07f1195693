package com.lanreren.app.license;

import com.lanreren.report.common.ReportDescriptor;

/**
 * Maps report formats to the license capability they need.
 */
public final class ReportFeatureMapper {
    private ReportFeatureMapper() {
    }

    public static boolean isAllowed(ReportDescriptor descriptor) {
        return LicenseManager.instance().grants(descriptor.getCapabilityId());
    }
}
