/*
 * Starts a stdio MCP server: main parses an optional license argument, initializes the
 * application, and registers the tools that ProjectTools supplies over a JSON mapper with strict
 * duplicate-key detection. The main thread then blocks on one CountDownLatch. That latch is
 * released when the SDK closes a session transport wrapped in SessionTransport, or when a write to
 * the real stdout fails. Main then closes the project tools, shuts the server down gracefully and
 * exits. A shutdown hook also closes the project tools and runs the license exit handling when the
 * process ends by any route.
 */
package com.lanreren.mcp;

import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.lanreren.app.ApplicationInfoImpl;
import com.lanreren.app.ApplicationStartup;
import com.lanreren.app.error.ReqException;
import com.lanreren.app.license.LicenseManager;

import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jspecify.annotations.NullMarked;

import reactor.core.publisher.Mono;

/**
 * MCP server entry point.
 */
@NullMarked
public final class McpMain {
    /**
     * Wraps the SDK session transport so that closing the session signals the disconnection latch.
     */
    @NullMarked
    private static final class SessionTransport implements McpServerTransport {
        /**
         * Every operation except the two close methods is forwarded unchanged to this transport.
         */
        private final McpServerTransport delegate;
        /**
         * Shared with main; the first count down releases it, and later count downs on the
         * released latch do nothing.
         */
        private final CountDownLatch disconnected;

        SessionTransport(McpServerTransport sdkTransport, CountDownLatch disconnectSignal) {
            delegate = sdkTransport;
            disconnected = disconnectSignal;
        }

        @Override
        public void close() {
            // The finally block releases the latch even if the delegate's close throws, so main
            // cannot stay blocked behind a failed close.
            try {
                delegate.close();
            } finally {
                disconnected.countDown();
            }
        }

        @Override
        public Mono<Void> closeGracefully() {
            // doFinally runs when the returned Mono completes, errors or is cancelled, so the
            // latch is released only once that Mono is subscribed and terminates.
            return delegate.closeGracefully().doFinally(signal -> disconnected.countDown());
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
            return delegate.sendMessage(message);
        }

        @Override
        public <T> T unmarshalFrom(Object data, TypeRef<T> typeRef) {
            return delegate.unmarshalFrom(data, typeRef);
        }

        @Override
        public List<String> protocolVersions() {
            return delegate.protocolVersions();
        }
    }

    private McpMain() {
    }

    /**
     * Exits with status 2 on malformed --license usage, 1 on startup failure or any caught error,
     * and 0 after a disconnect.
     */
    public static void main(String[] args) {
        // Retain the MCP transport on the original stdout and keep every runtime stdout write off the protocol stream.
        System.setOut(System.err);
        // No MCP tool needs a display, so run headless.
        System.setProperty("java.awt.headless", "true");
        // For example, args {"--license", "--logdebug"} exits with 2, {"--license", "A",
        // "--license", "B"} exits with 2, and {"--logdebug", "--license", "FREE"} leaves license
        // set to FREE.
        String license = null;
        for (int i = 0; i < args.length; i++) {
            if (!"--license".equals(args[i])) {
                continue;
            }
            // The pre-increment moves i onto the value, so the loop's own increment then skips
            // past it; the checks short-circuit in order, so args[i] is never read when i equals
            // args.length.
            if (license != null || ++i == args.length || args[i].isBlank() || args[i].startsWith("--")) {
                System.err.println("Usage: lanreren-mcp [--logdebug] [--license <key|url|FREE>]");
                System.exit(2);
                return;
            }
            license = args[i];
        }
        try {
            // Debug logging is on when --logdebug appears anywhere in args; other unrecognized
            // arguments are ignored.
            ApplicationStartup.configureLog(Arrays.asList(args).contains("--logdebug"));
            // A false result ends the process with status 1 before any MCP I/O is set up.
            if (!ApplicationStartup.initialize(false, null, false, license)) {
                System.exit(1);
                return;
            }
            // Parsing fails on any JSON object that repeats a key; this one mapper serves both the
            // tools and the protocol layer.
            JsonMapper json = JsonMapper.builder().enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build();
            ProjectTools projects = new ProjectTools(json);
            // System.exit(0) on the normal path also runs this hook, so projects.close is invoked
            // twice on that path.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    projects.close();
                } finally {
                    LicenseManager.instance().onExit();
                }
            }, "lanreren-mcp-shutdown"));
            // A count of one means whichever disconnect source fires first releases main.
            CountDownLatch disconnected = new CountDownLatch(1);
            // A failed write to the protocol stream means the client is gone.
            FileOutputStream protocolOut = new FileOutputStream(FileDescriptor.out) {
                // FileDescriptor.out is still the process's original stdout although System.out
                // was redirected; only write(byte[]) is intercepted, and the exception is rethrown
                // so the transport still sees the failure.
                @Override
                public void write(byte[] bytes) throws IOException {
                    try {
                        super.write(bytes);
                    } catch (IOException ex) {
                        disconnected.countDown();
                        throw ex;
                    }
                }
            };
            // Wrapping the same strict mapper gives protocol messages the duplicate-key check too.
            JacksonMcpJsonMapper protocolJson = new JacksonMcpJsonMapper(json);
            StdioServerTransportProvider transport = new StdioServerTransportProvider(protocolJson, System.in, protocolOut) {
                @Override
                public void setSessionFactory(McpServerSession.Factory factory) {
                    // Each session the SDK creates gets its transport wrapped, so closing that
                    // session releases main.
                    super.setSessionFactory(delegate ->
                            factory.create(new SessionTransport(delegate, disconnected)));
                }
            };
            // Tools are declared with listChanged false, and the SDK does not validate tool
            // arguments against their schemas before the handlers run.
            McpSyncServer server = McpServer.sync(transport)
                    .jsonMapper(protocolJson)
                    .serverInfo("lanreren", ApplicationInfoImpl.runtimeGetApplicationVersion())
                    .instructions("""
                            Use Lanreren MCP tools to analyze requirements, explore coverage and traceability, and generate reports.
                            Call open_project with an absolute .cover path or a manifest and an absolute baseDirectory.
                            Call analyze_project with the returned projectId and poll get_analysis_status until it finishes.
                            After SUCCEEDED, use the resultId to query requirements, explore traceability or generate reports.
                            Poll get_report_status for completed report paths.
                            """)
                    .capabilities(McpSchema.ServerCapabilities.builder().tools(false).build())
                    .validateToolInputs(false)
                    .tools(projects.specifications())
                    .build();
            // Blocks until one of the disconnect paths counts the latch down.
            disconnected.await();
            // Release project state before shutting down the server.
            projects.close();
            server.closeGracefully();
            System.exit(0);
        } catch (ReqException ex) {
            // Application errors print their code and message; any other exception or linkage
            // error prints a stack trace; both exit with 1.
            System.err.println(ex.getCode().getCode() + " " + ex.getMessage());
            System.exit(1);
        } catch (Exception | LinkageError ex) {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
    }
}
