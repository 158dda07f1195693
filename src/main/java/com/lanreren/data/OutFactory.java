/*
 * Single shared factory whose createOutput builds a new OutputMutable on each call, for analyze to
 * fill and complete.
 */
package com.lanreren.data;

import com.lanreren.data.outapi.OutputMutable;

/**
 * Creates the outputs that analyses fill.
 */
public final class OutFactory {
    private static final OutFactory INSTANCE = new OutFactory();

    private OutFactory() {
    }

    public static OutFactory getInstance() {
        return INSTANCE;
    }

    public OutputMutable createOutput() {
        return new OutputMutable();
    }
}
