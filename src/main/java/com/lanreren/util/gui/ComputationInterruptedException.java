package com.lanreren.util.gui;

/**
 * Raised when a running computation has been asked to stop.
 */
public class ComputationInterruptedException extends RuntimeException {
    public ComputationInterruptedException() {
        super("Computation interrupted");
    }
}
