/*
 * Builds one shared factory whose fixed list holds a single CSV format that needs the CSV_EXPORT
 * capability. Its write opens the destination as UTF-8, writes a header, then writes one
 * CRLF-ended row per requirement from getFilteredRequirements(true). Text goes through cell for
 * quoting and rates go through rate. getReportDescriptor finds a format by scanning the same list.
 */
package com.lanreren.report.common;

import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.Rate;
import com.lanreren.data.outapi.Requirement;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The report formats: CSV, one row per active requirement.
 */
public final class ReportFactory {
    private static final ReportFactory INSTANCE = new ReportFactory();

    /**
     * The descriptor constructor is package-private, so formats can only be created in this
     * package; List.of also keeps callers of getReportDescriptors from adding to the list.
     */
    private final List<ReportDescriptor> descriptors = List.of(new ReportDescriptor("CSV", "CSV_EXPORT") {
        @Override
        public void write(Output output, Path destination) throws IOException {
            try (BufferedWriter writer = Files.newBufferedWriter(destination, StandardCharsets.UTF_8)) {
                writer.write("ID,Title,Status,Coverage rate,Management rate\r\n");
                for (Requirement requirement : output.getFilteredRequirements(true)) {
                    writer.write(String.join(",", cell(requirement.getID()), cell(requirement.getTitle()),
                            cell(requirement.getErrorStatus().name()), rate(requirement.getCoverageRate()),
                            rate(requirement.getManagementRate())) + "\r\n");
                }
            }
        }
    });

    private ReportFactory() {
    }

    public static ReportFactory instance() {
        return INSTANCE;
    }

    public List<ReportDescriptor> getReportDescriptors() {
        return descriptors;
    }

    /** IllegalArgumentException for an unknown format. */
    public ReportDescriptor getReportDescriptor(String id) {
        // The match is exact and case-sensitive, so csv is an unknown format.
        for (ReportDescriptor descriptor : descriptors) {
            if (descriptor.getId().equals(id)) {
                return descriptor;
            }
        }
        throw new IllegalArgumentException("Unknown report format: " + id);
    }

    /** A CSV field, quoted when it holds a comma, quote or line break. */
    private static String cell(String value) {
        if (value == null) {
            return "";
        }
        // (?s) lets . cross line breaks, so a break anywhere in the value triggers quoting; for
        // example a"b,c becomes "a""b,c".
        return value.matches("(?s).*[\",\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    private static String rate(Rate rate) {
        // An invalid rate gives an empty cell; a valid one prints as a float, such as 50.0.
        return rate.isValid() ? String.valueOf(rate.toFloat()) : "";
    }
}
