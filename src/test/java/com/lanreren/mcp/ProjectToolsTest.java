/*
 * Tests the project tools. Each test opens a project in a per-test temporary directory through a
 * Session, edits its sources or extraction settings, and checks the configuration the tools report
 * back. Failures come back as maps whose code names the error: either an application code such as
 * E06, E11 or E37, or a tool code such as PROJECT_NOT_FOUND. A refused change must leave the
 * project as it was.
 */
package com.lanreren.mcp;

import static com.lanreren.mcp.Session.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening, saving, configuring and editing projects through the tools. */
class ProjectToolsTest {
    @TempDir
    Path dir;

    private final Session session = new Session();

    /**
     * Declares the checked exception that the Session field initializer may throw, which an
     * implicit constructor could not do.
     */
    ProjectToolsTest() throws Exception {
    }

    @Test
    void manifestResolvesFilesAndFoldersAgainstBaseDirectory() throws Exception {
        Session.documents(dir);
        Files.createDirectory(dir.resolve("more"));
        // Sources are given either as a plain path or as a map with a path and an identifier, and
        // both forms are resolved against dir.
        String id = session.open(dir, "spec.md", Map.of("path", "more", "identifier", "MORE"));
        assertEquals(List.of(dir.resolve("spec.md").toString(), dir.resolve("more").toString()),
                session.call("get_project", "projectId", id).get("sources"));
        List<Map<String, Object>> sources = get(session.call("get_project_configuration", "projectId", id), "sources");
        // A file source gets the default identifier SPE and may switch between SYNTAX and HEADING
        // modes, while the folder keeps the identifier MORE it was given.
        assertEquals(List.of("SPE", "FILE", List.of("SYNTAX", "HEADING")), List.of(sources.get(0).get("identifier"),
                sources.get(0).get("kind"), sources.get(0).get("editableModes")));
        assertEquals(List.of("MORE", "FOLDER"), List.of(sources.get(1).get("identifier"), sources.get(1).get("kind")));
    }

    @Test
    void savedProjectOpensWithSameSourcesAndSettings() throws Exception {
        Session.documents(dir);
        String id = session.open(dir, Map.of("path", "spec.md", "mode", "HEADING"), "tests.txt");
        session.call("update_extraction_settings", "projectId", id, "settings", Map.of("extractTitle", false,
                "titleFilters", List.of("Draft.*")));
        Path cover = dir.resolve("p.cover");
        // save_project_as answers with the path it wrote, and the reopened project must report
        // that same path as projectPath.
        assertEquals(cover.toString(), session.call("save_project_as", "projectId", id,
                "destinationPath", cover.toString()).get("projectPath"));
        Map<String, Object> saved = session.call("get_project_configuration", "projectId", id);
        String reopened = (String) session.call("open_project", "projectPath", cover.toString()).get("projectId");
        Map<String, Object> read = session.call("get_project_configuration", "projectId", reopened);
        // The configuration is read before reopening, so the comparison covers the settings and
        // sources exactly as saved.
        assertEquals(saved.get("settings"), read.get("settings"));
        assertEquals(saved.get("sources"), read.get("sources"));
        assertEquals(cover.toString(), session.call("get_project", "projectId", reopened).get("projectPath"));
    }

    @Test
    void closedProjectIsForgotten() throws Exception {
        Session.documents(dir);
        String id = session.open(dir, "spec.md");
        assertFalse(session.last.isError());
        session.call("close_project", "projectId", id);
        assertEquals("PROJECT_NOT_FOUND", session.call("get_project", "projectId", id).get("code"));
    }

    @Test
    void configurationReportsDefaults() throws Exception {
        Session.documents(dir);
        Map<String, Object> configuration = session.call("get_project_configuration", "projectId",
                session.open(dir, "spec.md"));
        Map<String, Object> settings = get(configuration, "settings");
        // The default prefix quotes [ with \Q and \E so that it matches the bracket literally, and
        // the default id pattern matches ids such as REQ-1.
        assertEquals("\\Q[\\E", settings.get("statementPrefix"));
        assertEquals("[A-Z][A-Z0-9_]*-\\d+", settings.get("requirementId"));
        assertEquals("(v", settings.get("coverageVersionPrefix"));
        assertEquals(List.of(true, false, true, "NONE"), List.of(settings.get("extractTitle"),
                settings.get("titleOnNextLine"), settings.get("stopAtNewSection"), settings.get("aiEffort")));
        assertEquals(List.of(), settings.get("statementAttributes"));
        assertEquals(false, configuration.get("advancedSyntax"));
        // 23 is the full count of settings keys, so adding or removing a setting changes this
        // number.
        assertEquals(23, settings.size());
    }

    @Test
    void changedExpressionSwitchesToAdvancedSyntax() throws Exception {
        Session.documents(dir);
        String id = session.open(dir, "spec.md");
        // Setting the prefix to the value it already has reports no change.
        assertEquals(false, session.call("update_extraction_settings", "projectId", id, "settings",
                Map.of("statementPrefix", "\\Q[\\E")).get("changed"));
        Map<String, Object> result = session.call("update_extraction_settings", "projectId", id,
                "settings", Map.of("statementPrefix", "\\{"));
        // A new prefix changes the settings, converts them to advanced syntax and raises
        // configurationRevision from 0 to 1, a Long; the suffix keeps its quoted default.
        assertEquals(List.of(true, true, 1L), List.of(result.get("changed"), result.get("syntaxConverted"),
                result.get("configurationRevision")));
        Map<String, Object> settings = get(session.call("get_project_configuration", "projectId", id), "settings");
        assertEquals(List.of("\\{", "\\Q]\\E"), List.of(settings.get("statementPrefix"), settings.get("statementSuffix")));
        result = session.call("update_extraction_settings", "projectId", id, "settings", Map.of("statementPrefix", "\\{"));
        // A second identical update reports neither a change nor a conversion.
        assertEquals(List.of(false, false), List.of(result.get("changed"), result.get("syntaxConverted")));
    }

    @Test
    void badExpressionIsRefusedAndChangesNothing() throws Exception {
        Session.documents(dir);
        String id = session.open(dir, "spec.md");
        // (REQ has an unclosed group, so the whole update fails with E11 naming requirementId, and
        // the extractTitle false in the same request is not applied.
        Map<String, Object> error = session.call("update_extraction_settings", "projectId", id, "settings",
                Map.of("extractTitle", false, "requirementId", "(REQ"));
        assertEquals(List.of("E11", "requirementId"), List.of(error.get("code"), error.get("field")));
        error = session.call("update_extraction_settings", "projectId", id, "settings",
                Map.of("positionFilters", List.of("[1")));
        assertEquals(List.of("E11", "positionFilters"), List.of(error.get("code"), error.get("field")));
        Map<String, Object> configuration = session.call("get_project_configuration", "projectId", id);
        // After both refusals, the revision is still 0, extractTitle is still true and
        // positionFilters is still empty.
        assertEquals(List.of(0L, true, List.of()), List.of(configuration.get("configurationRevision"),
                get(configuration, "settings", "extractTitle"), get(configuration, "settings", "positionFilters")));
    }

    @Test
    void sourcesAreAddedUpdatedAndRemoved() throws Exception {
        Session.documents(dir);
        String id = session.open(dir, "tests.txt");
        String spec = dir.resolve("spec.md").toString();
        // add_source accepts HEADING mode for spec.md and appends it after tests.txt, at index 1;
        // update_source then finds it by sourcePath.
        assertEquals(true, session.call("add_source", "projectId", id, "path", spec, "mode", "HEADING").get("changed"));
        session.call("update_source", "projectId", id, "sourcePath", spec, "identifier", "SRS");
        List<Map<String, Object>> sources = get(session.call("get_project_configuration", "projectId", id), "sources");
        assertEquals(List.of(spec, "SRS", "HEADING"), List.of(sources.get(1).get("path"),
                sources.get(1).get("identifier"), sources.get(1).get("mode")));
        session.call("remove_source", "projectId", id, "sourcePath", spec);
        assertEquals(List.of(dir.resolve("tests.txt").toString()), session.call("get_project", "projectId", id).get("sources"));
    }

    @Test
    void openingErrors() throws Exception {
        assertEquals("E06", session.call("open_project", "projectPath", dir.resolve("none.cover").toString()).get("code"));
        // An empty sources list and an unknown top-level key are both refused as
        // INVALID_PROJECT_ARGUMENT, and the tool result is flagged as an error.
        for (Map<String, Object> manifest : List.of(Map.<String, Object>of("sources", List.of()),
                Map.of("sources", List.of(Map.of("path", "a.txt")), "extra", 1))) {
            Map<String, Object> error = session.call("open_project", "manifest", manifest, "baseDirectory", dir.toString());
            assertEquals("INVALID_PROJECT_ARGUMENT", error.get("code"));
            assertTrue(session.last.isError());
        }
        assertEquals("PROJECT_NOT_FOUND", session.call("get_project", "projectId", "nothing").get("code"));
    }

    @Test
    void saveRefusesAnExistingDestination() throws Exception {
        Session.documents(dir);
        String id = session.open(dir, "spec.md");
        assertEquals("DESTINATION_EXISTS", session.call("save_project_as", "projectId", id,
                "destinationPath", Files.createFile(dir.resolve("x.cover")).toString()).get("code"));
    }

    @Test
    void sourceEditErrors() throws Exception {
        Session.documents(dir);
        String id = session.open(dir, "spec.md");
        // Updating a path that is not a source of the project is refused.
        assertEquals("INVALID_PROJECT_ARGUMENT", session.call("update_source", "projectId", id,
                "sourcePath", dir.resolve("other.md").toString(), "identifier", "AB").get("code"));
        // tests.txt with mode HEADING is refused, although spec.md accepts that mode in
        // sourcesAreAddedUpdatedAndRemoved.
        assertEquals("INVALID_PROJECT_ARGUMENT", session.call("add_source", "projectId", id,
                "path", dir.resolve("tests.txt").toString(), "mode", "HEADING").get("code"));
        assertEquals("E06", session.call("add_source", "projectId", id, "path", dir.resolve("no.txt").toString()).get("code"));
        Path locked = Files.writeString(dir.resolve("locked.txt"), "x");
        // E37 is checked only where removing the read permission really makes the file unreadable;
        // where the file system or account ignores it, the check is skipped instead of failing.
        if (locked.toFile().setReadable(false) && !Files.isReadable(locked)) {
            assertEquals("E37", session.call("add_source", "projectId", id, "path", locked.toString()).get("code"));
        }
        // None of the refused edits changed the sources, so only spec.md is left.
        assertEquals(List.of(dir.resolve("spec.md").toString()), session.call("get_project", "projectId", id).get("sources"));
    }
}
