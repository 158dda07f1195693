/*
 * Launches McpMain in a child JVM with the running java binary and class path, then talks to it
 * over its standard streams. One test sends initialize, the initialized notification and
 * tools/list as newline-delimited JSON-RPC. It checks the server name and the tool count, closes
 * stdin and expects exit code 0. The other tests check exit code 2 for bad arguments, exit code 1
 * for a refused key, and what appears on stderr.
 */
package com.lanreren.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts the program as a client would, over stdin and stdout. */
class StartTest {
    private static Process start(String... arguments) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), McpMain.class.getName()));
        command.addAll(List.of(arguments));
        // Stderr is piped rather than inherited, so tests can read the usage text and error codes.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.PIPE).start();
    }

    private static int exit(Process process) throws InterruptedException {
        // Fails the test if the child has not ended within 30 seconds, instead of blocking
        // forever.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    void freeEditionAnswersInitializeAndListsToolsUntilStdinCloses() throws Exception {
        // Runs once with no arguments and once with --license FREE; both are expected to start the
        // free edition.
        for (String[] arguments : List.of(new String[0], new String[] {"--license", "FREE"})) {
            Process process = start(arguments);
            try (Writer in = process.outputWriter(StandardCharsets.UTF_8);
                    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(),
                            StandardCharsets.UTF_8))) {
                // All three messages are written at once. The notification has no id and gets no
                // reply, so exactly two response lines are read back.
                in.write("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":"
                        + "\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}\n"
                        + "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}\n"
                        + "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}\n");
                in.flush();
                // readLine blocks until the server answers, and this first line is the reply to id
                // 1.
                String initialized = out.readLine();
                assertTrue(initialized.contains("\"serverInfo\":{\"name\":\"lanreren\",\"version\":\""), initialized);
                String tools = out.readLine();
                // Each listed tool carries one inputSchema key, so splitting on it gives one piece
                // more than there are tools: 22 pieces mean 21 tools.
                assertEquals(21, tools.split("\"inputSchema\"").length - 1, tools);
            }
            // Leaving the try block closed stdin, which is what ends the server here.
            assertEquals(0, exit(process));
        }
    }

    @Test
    void licenseWithoutValueOrGivenTwicePrintsUsage() throws Exception {
        // A --license with no value and a --license given twice are both usage errors.
        for (String[] arguments : List.of(new String[] {"--license"}, new String[] {"--license", "A", "--license", "B"})) {
            Process process = start(arguments);
            assertEquals(2, exit(process));
            assertTrue(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("Usage"));
        }
    }

    @Test
    void keyIsRefusedByTheLicenceServer() throws Exception {
        Process process = start("--license", "SOMEKEY");
        // Exit code 1 with E14 on stderr shows the key was refused.
        assertEquals(1, exit(process));
        assertTrue(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("E14"));
        // read returning -1 shows the process wrote nothing to stdout before exiting.
        assertEquals(-1, process.getInputStream().read());
    }
}
