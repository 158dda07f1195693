/*
 * Runtime failure carrying a RuntimeError code, which callers log through getCode; both shorter
 * constructors delegate to the three-argument one with no cause.
 */
package com.lanreren.app.error;

import com.lanreren.shared.RuntimeError;

/**
 * Application failure carrying a RuntimeError; the message defaults to the error's text.
 */
public class ReqException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final RuntimeError code;

    public ReqException(RuntimeError code) {
        this(code, null, code.getText());
    }

    /**
     * Here the given message replaces the error's own text.
     */
    public ReqException(RuntimeError code, String message) {
        this(code, null, message);
    }

    public ReqException(RuntimeError code, Throwable cause, String message) {
        super(message, cause);
        this.code = code;
    }

    public RuntimeError getCode() {
        return code;
    }
}
