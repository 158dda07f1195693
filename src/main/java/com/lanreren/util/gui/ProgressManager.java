package com.lanreren.util.gui;

/**
 * Receives the progress of a computation and tells it when to stop.
 */
public interface ProgressManager {
    void setProgress(int percentage);

    /** Raises ComputationInterruptedException when the running thread has been interrupted. */
    default void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new ComputationInterruptedException();
        }
    }
}
