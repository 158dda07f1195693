/*
 * Exercises the report tools through a Session. Each test analyses the two test documents in a
 * fresh temporary directory, publishes one report through generate_reports, and polls
 * get_report_status until the publication leaves RUNNING. The publish helper first asks
 * get_analysis_status for the resultId, so a project must already be analysed before publish is
 * called. Argument errors come back at once without a publicationId. A refusal to overwrite an
 * existing file appears only in the final status, as FAILED with code E15.
 */
package com.lanreren.mcp;

import static com.lanreren.mcp.Session.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Listing report formats and publishing reports through the tools. */
class ReportToolsTest {
    /**
     * JUnit injects an empty directory for each test, so one test's spec.md, tests.txt and out.csv
     * never meet another's.
     */
    @TempDir
    Path dir;

    private final Session session = new Session();

    /**
     * Declared to throw because the session field's initializer runs here, and the Session
     * constructor can throw IOException.
     */
    ReportToolsTest() throws Exception {
    }

    /** Publishes one report of an analysed project and waits for its outcome. */
    private Map<String, Object> publish(String projectId, Map<String, Object> report) throws InterruptedException {
        // The resultId comes from the latest analysis status, and the single report goes in as a
        // one-element list.
        Map<String, Object> started = session.call("generate_reports", "projectId", projectId,
                "resultId", session.call("get_analysis_status", "projectId", projectId).get("resultId"),
                "reports", List.of(report));
        // A rejected request returns an error map with a code and no publicationId, and that map
        // is handed back unchanged so tests can read its code.
        if (!started.containsKey("publicationId")) {
            return started;
        }
        Map<String, Object> status;
        // Polls every 20 ms while the state equals RUNNING, then returns the first other status,
        // such as SUCCEEDED or FAILED.
        while ((status = session.call("get_report_status", "projectId", projectId,
                "publicationId", started.get("publicationId"))).get("state").equals("RUNNING")) {
            Thread.sleep(20);
        }
        return status;
    }

    @Test
    void csvIsListedAsAvailable() throws Exception {
        // Takes only the first entry of the formats list, so CSV is expected to be listed first.
        Map<String, Object> csv = Session.<List<Map<String, Object>>>get(session.call("list_report_formats"),
                "formats").get(0);
        assertEquals(List.of("CSV", true), List.of(csv.get("format"), csv.get("available")));
    }

    @Test
    void csvReportHoldsOneRowPerRequirement() throws Exception {
        String id = session.analyzed(dir);
        Path csv = dir.resolve("out.csv");
        Map<String, Object> status = publish(id, Map.of("format", "CSV", "destinationPath", csv.toString()));
        assertEquals("SUCCEEDED", status.get("state"));
        assertEquals(csv.toString(), get(Session.<List<Object>>get(status, "reports").get(0), "path"));
        List<String> rows = Files.readAllLines(csv);
        // The header plus six data rows.
        assertEquals(7, rows.size());
        assertEquals("ID,Title,Status,Coverage rate,Management rate", rows.get(0));
        // Index 2 is the second data row after the header, and rates are written with one decimal.
        assertEquals("REQ-2,Logout,PARTIAL,50.0,100.0", rows.get(2));
        // A NOT_APPLICABLE requirement leaves the coverage column empty, giving two adjacent
        // commas, while its management rate is still filled.
        assertEquals("REQ-3,Export,NOT_APPLICABLE,,100.0", rows.get(3));
    }

    @Test
    void badRequestsAndExistingDestinations() throws Exception {
        String id = session.analyzed(dir);
        Path csv = dir.resolve("out.csv");
        // XLS is not accepted, so the call fails before any publication starts.
        assertEquals("INVALID_PROJECT_ARGUMENT", publish(id, Map.of("format", "XLS",
                "destinationPath", csv.toString())).get("code"));
        // Pointing existingReportPath at the Markdown source spec.md is also rejected before a
        // publication starts.
        assertEquals("INVALID_PROJECT_ARGUMENT", publish(id, Map.of("format", "CSV",
                "destinationPath", csv.toString(), "existingReportPath", dir.resolve("spec.md").toString())).get("code"));
        Files.writeString(csv, "old");
        Map<String, Object> refused = publish(id, Map.of("format", "CSV", "destinationPath", csv.toString()));
        // Without replaceExisting the publication starts but ends FAILED with E15, and the file
        // keeps its old content.
        assertEquals(List.of("FAILED", "E15"), List.of(refused.get("state"), refused.get("code")));
        assertEquals("old", Files.readString(csv));
        // With replaceExisting set, the same destination is overwritten with the full seven-line
        // report.
        assertEquals("SUCCEEDED", publish(id, Map.of("format", "CSV", "destinationPath", csv.toString(),
                "replaceExisting", true)).get("state"));
        assertEquals(7, Files.readAllLines(csv).size());
    }
}
