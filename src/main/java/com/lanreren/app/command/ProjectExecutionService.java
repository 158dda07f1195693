/*
 * Each public method wraps its work in a Job and hands it to execute, which runs it on the calling
 * thread. execute moves the context to RUNNING and then to SUCCEEDED, CANCELLED or FAILED, turning
 * each caught exception into a ReqException with a RuntimeError code. analyze expands folder
 * sources, reads each file into the output and then completes it. publishReports writes each
 * report in turn and records its destination. Both report progress and check for cancellation
 * through the context's ProgressManager.
 */
package com.lanreren.app.command;

import com.lanreren.app.ReqProject;
import com.lanreren.app.error.ReqException;
import com.lanreren.app.serial.ReqFileSerial;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.reader.common.DocumentReader;
import com.lanreren.report.common.ReportFactory;
import com.lanreren.shared.RuntimeError;
import com.lanreren.util.gui.ComputationInterruptedException;
import com.lanreren.util.gui.ProgressManager;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

/**
 * Runs analyses and report publications, recording their outcome in an ExecutionContext.
 */
public final class ProjectExecutionService {
    /** One report to write: its format, destination and the existing report it starts from. */
    public record ReportRequest(String reportId, Path destination, Path existing, boolean replaceExisting,
            boolean open) {
    }

    /** A run that may fail with a file error. */
    private interface Job {
        /**
         * Declares IOException so the lambdas can call Files methods directly and leave the
         * mapping to execute.
         */
        void run(ProgressManager progress) throws IOException;
    }

    /** The documents a folder source holds: text and Markdown files. */
    private static final Pattern DOCUMENT = Pattern.compile("(?i).*\\.(txt|md)");

    private ProjectExecutionService() {
    }

    /**
     * Reads every source of the project into the output, then completes it; a folder gives its
     * text and Markdown files in name order.
     */
    public static void analyze(ReqProject project, OutputMutable output, ExecutionContext context) {
        execute(context, progress -> {
            // One reader, built from the project, serves every file of this run.
            DocumentReader reader = new DocumentReader(project);
            List<ReqFileSerial> files = new ArrayList<>();
            for (ReqFileSerial source : project.files()) {
                // A folder contributes only its direct children that are regular files matching
                // DOCUMENT, case-insensitively: "Spec.MD" is read, while "a.txt.bak" and
                // subfolders are not. Each child takes the folder's mode and a derived identifier,
                // because null is passed.
                if (source.isSingle()) {
                    files.add(source);
                    continue;
                }
                // try-with-resources closes the directory stream. A missing folder raises
                // NoSuchFileException, which execute maps to E06.
                try (Stream<Path> children = Files.list(Path.of(source.getAbsolutePath()))) {
                    children.filter(child -> Files.isRegularFile(child) && DOCUMENT.matcher(child.toString()).matches()).sorted().forEach(child ->
                            files.add(new ReqFileSerial(child.toString(), null, source.getParsingMode())));
                }
            }
            for (int index = 0; index < files.size(); index++) {
                // Checked before each file; cancelling ends the job with CANCELLED, and the output
                // is never completed.
                progress.checkInterrupted();
                reader.read(files.get(index), output);
                // Integer percentages, multiplied before dividing: 3 files give 33, 66, 100. With
                // no files the loop never runs, so there is no division by zero.
                progress.setProgress((index + 1) * 100 / files.size());
            }
            // Reached only after every file has been read without error.
            output.complete();
        });
    }

    /** Writes each requested report; an existing destination needs replaceExisting. */
    public static void publishReports(ReqProject project, Output output, List<ReportRequest> requests,
            ExecutionContext context) {
        execute(context, progress -> {
            // Requests run in order, and the first failure stops the rest; reports already written
            // stay on disk and are recorded.
            for (int index = 0; index < requests.size(); index++) {
                progress.checkInterrupted();
                ReportRequest request = requests.get(index);
                // Without replaceExisting, an existing destination fails the whole run before that
                // report is written.
                if (!request.replaceExisting() && Files.exists(request.destination())) {
                    throw new FileAlreadyExistsException(request.destination().toString());
                }
                ReportFactory.instance().getReportDescriptor(request.reportId()).write(output, request.destination());
                // Recorded only after write returns, so getGeneratedFiles lists finished reports
                // only.
                context.addGeneratedFile(request.destination());
                // For 4 requests: 25, 50, 75, 100.
                progress.setProgress((index + 1) * 100 / requests.size());
            }
        });
    }

    private static void execute(ExecutionContext context, Job job) {
        // Set in the calling thread before the job starts, so other threads see RUNNING for its
        // whole duration.
        context.setExecutionState(ExecutionContext.ExecutionState.RUNNING);
        try {
            job.run(context.getProgressManager());
            context.setExecutionState(ExecutionContext.ExecutionState.SUCCEEDED);
        } catch (ComputationInterruptedException interrupted) {
            context.setExecutionState(ExecutionContext.ExecutionState.CANCELLED);
        } catch (ReqException failure) {
            context.fail(failure);
        } catch (NoSuchFileException failure) {
            // The message names the path from the exception, not the requested source.
            context.fail(new ReqException(RuntimeError.E06, failure, "File not found: " + failure.getFile()));
        } catch (AccessDeniedException failure) {
            context.fail(new ReqException(RuntimeError.E37, failure, "Access denied: " + failure.getFile()));
        } catch (IOException failure) {
            // toString includes the exception class as well as its message.
            context.fail(new ReqException(RuntimeError.E15, failure, failure.toString()));
        } catch (IllegalArgumentException failure) {
            // getAdvancedExpression and getAdvancedList wrap a PatternSyntaxException as the
            // cause, which gives E11; any other IllegalArgumentException, such as an unknown
            // source or mode, gives E15.
            context.fail(new ReqException(failure.getCause() instanceof PatternSyntaxException
                    ? RuntimeError.E11 : RuntimeError.E15, failure, failure.getMessage()));
        }
    }
}
