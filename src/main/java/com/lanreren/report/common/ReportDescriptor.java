package com.lanreren.report.common;

import com.lanreren.data.outapi.Output;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A report format: its id, the licence capability it needs, and how it writes an output.
 */
public abstract class ReportDescriptor {
    private final String id;
    private final String capabilityId;

    ReportDescriptor(String id, String capabilityId) {
        this.id = id;
        this.capabilityId = capabilityId;
    }

    public String getId() {
        return id;
    }

    public String getCapabilityId() {
        return capabilityId;
    }

    /** True when the format updates an existing report. */
    public boolean usesExistingReport() {
        return false;
    }

    public String[] getExistingReportExtensions() {
        return new String[0];
    }

    /** Writes the report of an output to a file, replacing it when it exists. */
    public abstract void write(Output output, Path destination) throws IOException;
}
