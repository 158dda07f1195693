/*
 * Tests the analysis and query tools end to end. Each test opens a project over documents in its
 * own temporary directory through a Session, analyses it, then calls tools by name and reads the
 * nested response maps with Session.get and a path of keys. The expected ids, counts and statuses
 * depend on the documents that Session.documents or Session.analyzed prepares.
 */
package com.lanreren.mcp;

import static com.lanreren.mcp.Session.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.modelcontextprotocol.spec.McpSchema.ImageContent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Analysing projects and querying the result through the tools. */
class AnalysisToolsTest {
    /**
     * JUnit injects a fresh directory for each test and deletes it afterwards, so documents and
     * manifests written in one test never reach another.
     */
    @TempDir
    Path dir;

    private final Session session = new Session();

    /**
     * An explicit constructor is required so that it can declare the checked exception that the
     * Session field initializer may throw.
     */
    AnalysisToolsTest() throws Exception {
    }

    /**
     * Writes a manifest whose VERSION property is the marker Version: and whose two sources are
     * relative to it, then opens it by path and analyses it. spec.md and tests.txt must already
     * exist in dir.
     */
    private String openVersioned() throws Exception {
        Files.writeString(dir.resolve("p.cover"), """
                {"properties": {"VERSION": "Version:"},
                 "sources": [{"path": "spec.md"}, {"path": "tests.txt"}]}""");
        String id = (String) session.call("open_project", "projectPath", dir.resolve("p.cover").toString())
                .get("projectId");
        session.analyze(id);
        return id;
    }

    private Map<String, Object> requirement(String projectId, String id) {
        return get(session.call("get_requirement", "projectId", projectId, "requirementId", id), "requirement");
    }

    /**
     * Keeps the order of requirements.items, so a list assertion also checks the order the tool
     * returns.
     */
    private List<Object> ids(Map<String, Object> listed) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> item : Session.<List<Map<String, Object>>>get(listed, "requirements", "items")) {
            ids.add(item.get("id"));
        }
        return ids;
    }

    /**
     * A null key keeps each item whole, for lists of plain strings such as referenceLinks and
     * missingAttributes.
     */
    private List<Object> values(Map<String, Object> requirement, String list, String key) {
        List<Object> values = new ArrayList<>();
        for (Object item : Session.<List<Object>>get(requirement, list, "items")) {
            values.add(key == null ? item : get(item, key));
        }
        return values;
    }

    @Test
    void analysisSucceedsWithSummary() throws Exception {
        Session.documents(dir);
        Map<String, Object> status = session.analyze(session.open(dir, "spec.md", "tests.txt"));
        assertEquals("SUCCEEDED", status.get("state"));
        assertNotNull(status.get("resultId"));
        // The status counts add up to the 6 requirements (1 + 3 + 1 + 1), and the expected map has
        // no COVERED key.
        assertEquals((Object) 6, get(status, "summary", "requirementCount"));
        assertEquals(Map.of("PARTIAL", 1, "UNCOVERED", 3, "NOT_APPLICABLE", 1, "DELETED", 1),
                get(status, "summary", "coverageStatusCounts"));
    }

    @Test
    void missingSourceFailsWithE06() throws Exception {
        // No documents are written, so gone.txt does not exist; the project still opens, and the
        // failure shows as a FAILED analysis with error E06.
        Map<String, Object> status = session.analyze(session.open(dir, "gone.txt"));
        assertEquals(List.of("FAILED", "E06"), List.of(status.get("state"), get(status, "error", "code")));
    }

    @Test
    void cancelledAnalysisEndsCancelled() throws Exception {
        Session.documents(dir);
        StringBuilder big = new StringBuilder();
        // 100,000 two-line statements, each covering REQ-1, make the analysis long enough to still
        // be running when the cancel request arrives.
        for (int index = 0; index < 100_000; index++) {
            big.append("[BIG-").append(index).append("] Title\nCovers <REQ-1>\n");
        }
        Files.writeString(dir.resolve("big.txt"), big);
        String id = session.open(dir, "big.txt", "spec.md");
        // analyze_project is called on its own with cancel_analysis right after it, and await then
        // reads the final state, which must be CANCELLED.
        session.call("analyze_project", "projectId", id);
        session.call("cancel_analysis", "projectId", id);
        assertEquals("CANCELLED", session.await(id).get("state"));
    }

    @Test
    void listRequirementsFilters() throws Exception {
        String id = session.analyzed(dir);
        // The query log matches four of the six requirements; with exact set, the query REQ-1
        // returns only the requirement with that id.
        assertEquals(List.of("REQ-1", "REQ-2", "TST-1", "TST-2"), ids(session.call("list_requirements",
                "projectId", id, "query", "log")));
        assertEquals(List.of("REQ-1"), ids(session.call("list_requirements", "projectId", id,
                "query", "REQ-1", "exact", true)));
        assertEquals(List.of("REQ-2"), ids(session.call("list_requirements", "projectId", id, "status", "PARTIAL")));
        assertEquals(List.of("TST-1", "TST-2"), ids(session.call("list_requirements", "projectId", id,
                "filePath", dir.resolve("tests.txt").toString())));
        assertEquals(List.of("REQ-1", "REQ-4"), ids(session.call("list_requirements", "projectId", id,
                "sectionId", "2.1")));
        assertEquals(List.of("REQ-3"), ids(session.call("list_requirements", "projectId", id, "leaf", true)));
        // offset 2 with limit 2 skips two requirements and returns the third and fourth, while
        // total stays 6 because it counts every match, not just the page.
        Map<String, Object> page = session.call("list_requirements", "projectId", id, "offset", 2, "limit", 2);
        assertEquals(List.of("REQ-3", "REQ-4"), ids(page));
        assertEquals((Object) 6, get(page, "requirements", "total"));
    }

    @Test
    void getRequirementGivesTextLinksAndDiagnostics() throws Exception {
        Session.documents(dir);
        String id = openVersioned();
        Map<String, Object> login = requirement(id, "REQ-1");
        // The text keeps its line breaks and the markdown image line, and the version 2 is read
        // from the line that starts with the manifest's Version: marker.
        assertEquals("The user logs in.\nVersion: 2\n![diagram](pic.png)", login.get("text"));
        assertEquals("2", login.get("version"));
        assertEquals(List.of("TST-1"), values(login, "coverageLinks", "enclosingRequirementId"));
        assertEquals(List.of("DUPLICATE", "VERSION"), values(login, "diagnostics", "category"));
        assertEquals(List.of("REQ-1"), values(requirement(id, "REQ-2"), "referenceLinks", null));
    }

    @Test
    void requirementImageIsReturnedAsPng() throws Exception {
        String id = session.analyzed(dir);
        Map<String, Object> listed = session.call("list_requirement_images", "projectId", id, "requirementId", "REQ-1");
        Map<String, Object> image = Session.<List<Map<String, Object>>>get(listed, "images", "items").get(0);
        assertEquals(List.of(4, 3), List.of(image.get("width"), image.get("height")));
        session.call("get_requirement_image", "projectId", id, "resultId", listed.get("resultId"),
                "requirementId", "REQ-1", "imageRef", image.get("imageRef"));
        // session.last holds the raw tool result. Its second content item is the image, and
        // decoding its Base64 data as PNG must give back the listed 4 by 3 size.
        ImageContent content = (ImageContent) session.last.content().get(1);
        assertEquals("image/png", content.mimeType());
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(content.data())));
        assertEquals(List.of(4, 3), List.of(png.getWidth(), png.getHeight()));
    }

    @Test
    void resultSourcesListFilesAndSections() throws Exception {
        String id = session.analyzed(dir);
        List<Map<String, Object>> files = get(session.call("list_result_sources", "projectId", id), "files", "items");
        assertEquals(List.of("spec.md", "tests.txt"), List.of(files.get(0).get("name"), files.get(1).get("name")));
        List<Map<String, Object>> sections = get(session.call("list_result_sources", "projectId", id,
                "filePath", dir.resolve("spec.md").toString()), "sections", "items");
        assertEquals(List.of("2", "2.1"), List.of(sections.get(0).get("sectionId"), sections.get(1).get("sectionId")));
    }

    @Test
    void traceabilityFollowsLinksBothWays() throws Exception {
        String id = session.analyzed(dir);
        Map<String, Object> down = session.call("explore_traceability", "projectId", id,
                "requirementId", "REQ-2", "direction", "downstream");
        // The traceability list is wrapped in the requirements.items shape so the ids helper can
        // read it; the list starts with the requirement the walk began from.
        assertEquals(List.of("REQ-2", "TST-1", "TST-2"), ids(Map.of("requirements",
                Map.of("items", get(down, "traceability", "requirements")))));
        Map<String, Object> up = session.call("explore_traceability", "projectId", id,
                "requirementId", "TST-1", "direction", "upstream");
        assertEquals(List.of("TST-1", "REQ-1", "REQ-2"), ids(Map.of("requirements",
                Map.of("items", get(up, "traceability", "requirements")))));
    }

    @Test
    void statusesAndRatesFollowTheLinks() throws Exception {
        String id = session.analyzed(dir);
        List<List<Object>> found = new ArrayList<>();
        for (String requirement : List.of("REQ-1", "REQ-2", "REQ-3", "REQ-4")) {
            Map<String, Object> read = requirement(id, requirement);
            // Arrays.asList is used because a row can hold null, which List.of rejects; a null
            // rate means the tool gave no rate.
            found.add(Arrays.asList(read.get("status"), read.get("coverageRate"), read.get("managementRate")));
        }
        // Rates are floats on a 0 to 100 scale; the DELETED REQ-4 has neither rate.
        assertEquals(List.of(List.of("UNCOVERED", 0f, 100f), List.of("PARTIAL", 50f, 100f),
                Arrays.asList("NOT_APPLICABLE", null, 100f),
                Arrays.asList("DELETED", null, null)), found);
        assertEquals(List.of("UNKNOWN_REQUIREMENT"), values(requirement(id, "TST-2"), "diagnostics", "category"));
    }

    @Test
    void matchingVersionCoversFully() throws Exception {
        Session.documents(dir);
        // Replaces tests.txt before the project opens, so TST-1 covers REQ-1 with a version
        // written after the default coverage version prefix (v.
        Files.writeString(dir.resolve("tests.txt"), "[TST-1] Test\nChecks <REQ-1 (v2)>\n");
        String id = openVersioned();
        Map<String, Object> login = requirement(id, "REQ-1");
        assertEquals(List.of("COVERED", 100f), List.of(login.get("status"), login.get("coverageRate")));
        assertEquals(List.of("DUPLICATE"), values(login, "diagnostics", "category"));
    }

    @Test
    void filtersAttributesAndHeadingMode() throws Exception {
        Session.documents(dir);
        Files.writeString(dir.resolve("h.md"), """
                # Head
                ## HDR-1 Heading requirement
                Priority: high
                ## HDR-2 Other
                Priority: urgent
                Covers <HDR-1>
                """);
        // A source entry may be a plain path or a map. Here h.md is read in HEADING mode, where a
        // heading such as HDR-1 Heading requirement gives both the id and the title.
        String id = session.open(dir, "spec.md", Map.of("path", "h.md", "mode", "HEADING"));
        // The position filter 2\.1 is a regular expression over section ids, and Priority is a
        // LIST attribute limited to low and high.
        session.call("update_extraction_settings", "projectId", id, "settings", Map.of(
                "positionFilters", List.of("2\\.1"), "statementAttributes", List.of(Map.of("name", "Priority",
                        "marker", "Priority:", "type", "LIST", "allowedValues", "low,high"))));
        Map<String, Object> status = session.analyze(id);
        assertEquals((Object) 5, get(status, "summary", "requirementCount"));
        assertEquals(true, requirement(id, "REQ-4").get("filtered"));
        Map<String, Object> heading = requirement(id, "HDR-1");
        assertEquals(List.of("Heading requirement", "COVERED"), List.of(heading.get("title"), heading.get("status")));
        assertEquals(List.of("high"), values(heading, "attributes", "value"));
        // urgent is outside low,high, so HDR-2 gets an ATTRIBUTE diagnostic, while REQ-2 reports
        // Priority as a missing attribute.
        assertEquals(List.of("ATTRIBUTE"), values(requirement(id, "HDR-2"), "diagnostics", "category"));
        assertEquals(List.of("Priority"), values(requirement(id, "REQ-2"), "missingAttributes", null));
    }
}
