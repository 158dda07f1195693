/*
 * Drives the project tools in-process the way an MCP client would. The constructor initialises the
 * free edition and indexes every ProjectTools specification by tool name. The call method turns
 * key, value pairs into a CallToolRequest and returns the structured content. The helpers build on
 * call in order: documents writes the fixtures, open sends open_project, analyze starts an
 * analysis, await polls it until it settles, and analyzed chains all of them.
 */
package com.lanreren.mcp;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.lanreren.app.ApplicationStartup;

import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The tools as McpMain registers them, called as a client would, and the test documents. */
final class Session {
    /**
     * Markdown fixture with headings, an image link, a version line, a cross reference, LEAF and
     * DELETED markers, and REQ-1 given twice.
     */
    static final String SPEC = """
            # Introduction
            Some intro text.
            # Functions
            [REQ-1] Login
            The user logs in.
            Version: 2
            ![diagram](pic.png)
            [REQ-2] Logout
            The user logs out.
            See REQ-1
            [REQ-3] Export
            [LEAF]
            ## Details
            [REQ-4] Removed
            [DELETED]
            [REQ-1] Login again
            """;
    /**
     * Plain-text fixture whose angle-bracket references point at requirements: one with an
     * explicit version, some with status words in parentheses, and REQ-9, which SPEC never
     * defines.
     */
    static final String TESTS = """
            # Tests
            [TST-1] Login test
            Checks <REQ-1 (v1)> and <REQ-2> (partial)
            [TST-2] Logout test
            Checks <REQ-2> (uncovered) and <REQ-9>
            Covers <REQ-3> (n/a)
            """;

    /**
     * Keyed by tool name, so an unknown name in call makes tools.get return null and the call
     * throw NullPointerException.
     */
    private final Map<String, SyncToolSpecification> tools = new HashMap<>();
    /**
     * Raw result of the most recent call, kept so tests can look past the structured content.
     */
    CallToolResult last;

    /** Starts the free edition as McpMain does with no --license, then builds the tools. */
    Session() throws IOException {
        ApplicationStartup.initialize(false, null, false, null);
        for (SyncToolSpecification tool : new ProjectTools(JsonMapper.builder().build()).specifications()) {
            tools.put(tool.tool().name(), tool);
        }
    }

    /** Calls a tool with key, value, ... arguments and returns its structured content. */
    @SuppressWarnings("unchecked")
    Map<String, Object> call(String name, Object... arguments) {
        // LinkedHashMap keeps the arguments in the order given. A repeated key keeps its first
        // position but takes the later value.
        Map<String, Object> input = new LinkedHashMap<>();
        // Arguments alternate key then value. An odd count reads past the array and throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int index = 0; index < arguments.length; index += 2) {
            input.put((String) arguments[index], arguments[index + 1]);
        }
        // The exchange is passed as null, so handlers run without any live client connection.
        last = tools.get(name).callHandler().apply(null, CallToolRequest.builder(name).arguments(input).build());
        return (Map<String, Object>) last.structuredContent();
    }

    /** Writes spec.md, tests.txt and pic.png into dir. */
    static void documents(Path dir) throws IOException {
        Files.writeString(dir.resolve("spec.md"), SPEC);
        Files.writeString(dir.resolve("tests.txt"), TESTS);
        // A 4 by 3 image, all black because new pixels are zero, gives the pic.png link in SPEC a
        // real file.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("pic.png").toFile());
    }

    @SuppressWarnings("unchecked")
    /** Opens a manifest of the given sources, relative to dir; returns the projectId. */
    String open(Path dir, Object... sources) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object source : sources) {
            // A Map source is passed through as a complete entry, and any other value becomes an
            // entry with just a path.
            list.add(source instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of("path", source));
        }
        // baseDirectory lets the manifest paths stay relative to dir. An open that returns no
        // projectId makes this method return null.
        return (String) call("open_project", "manifest", Map.of("sources", list),
                "baseDirectory", dir.toString()).get("projectId");
    }

    /** Runs analyze_project and waits for its outcome. */
    Map<String, Object> analyze(String projectId) throws InterruptedException {
        call("analyze_project", "projectId", projectId);
        return await(projectId);
    }

    Map<String, Object> await(String projectId) throws InterruptedException {
        Map<String, Object> status;
        // Polls every 20 ms while the state is RUNNING or CANCELLING, so a cancelled analysis is
        // waited on until it has fully stopped.
        while ((status = call("get_analysis_status", "projectId", projectId)).get("state").toString()
                .matches("RUNNING|CANCELLING")) {
            Thread.sleep(20);
        }
        return status;
    }

    /** Opens the two test documents and analyses them; returns the projectId. */
    String analyzed(Path dir) throws Exception {
        documents(dir);
        String projectId = open(dir, "spec.md", "tests.txt");
        // The final analysis state is not checked here; publish later reads the resultId through
        // get_analysis_status.
        analyze(projectId);
        return projectId;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object map, String... path) {
        // Each key descends one map level; for example, get(status, "reports") returns the reports
        // list. A missing key yields null, and the next step then throws NullPointerException.
        Object value = map;
        for (String key : path) {
            value = ((Map<String, Object>) value).get(key);
        }
        // Unchecked cast to the type the caller expects, so a wrong type fails only where the
        // value is used.
        return (T) value;
    }
}
