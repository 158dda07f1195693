package com.lanreren.app.command;

import com.lanreren.app.error.ReqException;
import com.lanreren.util.gui.ProgressManager;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one run of an analysis or publication, read by other threads while it runs.
 */
public final class ExecutionContext {
    /** NOT_STARTED, then RUNNING, then one of the three outcomes. */
    public enum ExecutionState {
        NOT_STARTED, RUNNING, SUCCEEDED, FAILED, CANCELLED
    }

    private final ProgressManager progress;
    private final List<Path> generatedFiles = new CopyOnWriteArrayList<>();
    private volatile ExecutionState state = ExecutionState.NOT_STARTED;
    private volatile ReqException error;

    public ExecutionContext(ProgressManager progress) {
        this.progress = progress;
    }

    public ExecutionState getExecutionState() {
        return state;
    }

    /** The failure of a FAILED run, else null. */
    public ReqException getExecutionError() {
        return error;
    }

    /** The files published so far, in request order. */
    public List<Path> getGeneratedFiles() {
        return List.copyOf(generatedFiles);
    }

    ProgressManager getProgressManager() {
        return progress;
    }

    void setExecutionState(ExecutionState state) {
        this.state = state;
    }

    void fail(ReqException error) {
        this.error = error;
        this.state = ExecutionState.FAILED;
    }

    void addGeneratedFile(Path path) {
        generatedFiles.add(path);
    }
}
