/*
 * Holds a single report-publication job. The constructor turns each requested report map into an
 * immutable list of ReportRequest, rejecting the whole request on the first bad entry. run
 * executes those requests through ProjectExecutionService on the calling thread, and status reads
 * progress and outcome. The worker and status callers share state through McpProgress, the
 * ExecutionContext, the finished future and the unexpected field. requestStop asks the progress
 * object to interrupt, and awaitCompletion blocks until run's finally completes the future.
 */
package com.lanreren.mcp;

import com.lanreren.app.ReqProject;
import com.lanreren.app.command.ExecutionContext;
import com.lanreren.app.command.ProjectExecutionService;
import com.lanreren.app.error.ReqException;
import com.lanreren.app.license.ReportFeatureMapper;
import com.lanreren.data.outapi.Output;
import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactory;
import com.lanreren.shared.RuntimeError;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one immutable report-publication request and its asynchronous state.
 */
@NullMarked
final class ReportTools {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportTools.class);
    /**
     * Random UUID returned to clients as publicationId.
     */
    private final String id = UUID.randomUUID().toString();
    private final String projectId;
    private final String resultId;
    private final List<ProjectExecutionService.ReportRequest> requests;
    private final McpProgress progress = new McpProgress();
    /**
     * The context reports into this progress object, so requestStop's interruption and the
     * percentage in status act on the same execution.
     */
    private final ExecutionContext context = new ExecutionContext(progress);
    /**
     * Completed once, in run's finally, whether publication succeeds or throws.
     */
    private final CompletableFuture<Void> finished = new CompletableFuture<>();
    /**
     * Set only when the worker throws and the context recorded no execution error; status reads it
     * after finished is done.
     */
    @Nullable
    private ReqException unexpected;

    /**
     * Each element must be a map with a string format: a wrong type throws ClassCastException, a
     * missing format throws NullPointerException, and any error rejects the whole request.
     */
    ReportTools(String projectId, String resultId, List<?> reports) throws ReqException {
        this.projectId = projectId;
        this.resultId = resultId;

        List<ProjectExecutionService.ReportRequest> selections = new ArrayList<>();
        for (Object value : reports) {
            Map<?, ?> report = (Map<?, ?>) value;
            String format = (String) Objects.requireNonNull(report.get("format"));
            ReportDescriptor descriptor = ReportFactory.instance().getReportDescriptor(format);
            // A format for which isAllowed is false fails with E14 before its paths are resolved.
            if (!ReportFeatureMapper.isAllowed(descriptor)) {
                throw new ReqException(RuntimeError.E14);
            }
            Path destination = ProjectTools.absolutePath(report.get("destinationPath"));
            Path existing = report.containsKey("existingReportPath")
                    ? ProjectTools.absolutePath(report.get("existingReportPath"))
                    : null;
            // An existing-report path must be given exactly when the descriptor uses one; for
            // example, a format with usesExistingReport true and no existingReportPath key is
            // rejected.
            if (descriptor.usesExistingReport() != (existing != null)) {
                throw new IllegalArgumentException("Existing report input does not match format: " + format);
            }
            // replaceExisting is true only for Boolean.TRUE; a missing key or any other value
            // gives false.
            selections.add(new ProjectExecutionService.ReportRequest(
                    format, destination, existing, Boolean.TRUE.equals(report.get("replaceExisting")), false));
        }
        // The order kept here is the order response uses to pair requests with generated files.
        requests = List.copyOf(selections);
    }

    /**
     * Every descriptor is listed, including disallowed ones, with availability flagged rather than
     * filtered out.
     */
    static Map<String, Object> catalog() {
        List<Map<String, Object>> formats = new ArrayList<>();
        for (ReportDescriptor descriptor : ReportFactory.instance().getReportDescriptors()) {
            boolean available = ReportFeatureMapper.isAllowed(descriptor);
            formats.add(Map.of(
                    "format", descriptor.getId(),
                    "available", available,
                    "requiredCapability", descriptor.getCapabilityId(),
                    "requiresExistingReport", descriptor.usesExistingReport(),
                    "existingReportExtensions", List.of(descriptor.getExistingReportExtensions())));
        }
        return Map.of("formats", formats);
    }

    /**
     * Runtime and linkage failures are logged and kept only when the context has no execution
     * error, so the context's own error takes precedence in status.
     */
    void run(ReqProject project, Output output) {
        try {
            ProjectExecutionService.publishReports(project, output, requests, context);
        } catch (RuntimeException | LinkageError ex) {
            if (context.getExecutionError() == null) {
                LOGGER.error("Report publication worker failed", ex);
                unexpected = new ReqException(RuntimeError.E15, ex, ex.toString());
            }
        } finally {
            // Completing in finally lets isFinished and awaitCompletion see the end even after a
            // failure.
            finished.complete(null);
        }
    }

    String id() {
        return id;
    }

    String projectId() {
        return projectId;
    }

    boolean isFinished() {
        return finished.isDone();
    }

    /**
     * Initial reply for a newly accepted job: RUNNING at 0 percent with no reports, whatever the
     * worker has done so far.
     */
    Map<String, Object> admitted() {
        return response(ExecutionContext.ExecutionState.RUNNING, 0, List.of());
    }

    Map<String, Object> status() {
        // Until the future completes, the state is forced to RUNNING, so a terminal state is
        // exposed only after run has returned.
        boolean done = isFinished();
        ExecutionContext.ExecutionState state = done ? context.getExecutionState()
                : ExecutionContext.ExecutionState.RUNNING;
        /*
         * A finished worker that never recorded a terminal state is reported as failed.
         */
        if (done && (state == ExecutionContext.ExecutionState.NOT_STARTED
                || state == ExecutionContext.ExecutionState.RUNNING)) {
            state = ExecutionContext.ExecutionState.FAILED;
        }
        // SUCCEEDED always reports 100; every other state uses the progress counter.
        Map<String, Object> result = response(
                state, state == ExecutionContext.ExecutionState.SUCCEEDED ? 100 : progress.getProgress(),
                context.getGeneratedFiles());
        if (state == ExecutionContext.ExecutionState.FAILED) {
            // Failure details come from the context's error first, then the exception captured by
            // run, then a generic E15; a null message falls back to the code.
            ReqException failure = context.getExecutionError();
            if (failure == null) {
                failure = unexpected == null ? new ReqException(RuntimeError.E15, "Publication failed") : unexpected;
            }
            String code = failure.getCode().getCode();
            result.put("code", code);
            result.put("message", Objects.requireNonNullElse(failure.getMessage(), code));
        }
        return result;
    }

    private Map<String, Object> response(ExecutionContext.ExecutionState state, int percent, List<Path> paths) {
        List<Map<String, String>> reports = new ArrayList<>();
        // Generated paths are paired with requests by position, so the index-th path is labelled
        // with the index-th request's format; this needs paths.size() not to exceed
        // requests.size().
        for (int index = 0; index < paths.size(); index++) {
            reports.add(Map.of("format", requests.get(index).reportId(), "path", paths.get(index).toString()));
        }
        // Mutable copy so that failure details can be added to it.
        return new LinkedHashMap<>(Map.of(
                "projectId", projectId,
                "resultId", resultId,
                "publicationId", id,
                "state", state.name(),
                "progress", percent,
                "requestedReportCount", requests.size(),
                "reports", reports));
    }

    /**
     * Only signals interruption; awaitCompletion waits for the worker to actually finish.
     */
    void requestStop() {
        progress.requestInterruption();
    }

    void awaitCompletion() {
        // finished is only ever completed normally, so join returns rather than throwing.
        finished.join();
    }
}
