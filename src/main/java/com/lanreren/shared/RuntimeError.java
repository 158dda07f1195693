package com.lanreren.shared;

/**
 * Application error codes reported to users; the code is the constant name.
 */
public enum RuntimeError {
    E06("File not found"),
    E11("Invalid regular expression"),
    E14("Feature not allowed by the license"),
    E15("Unexpected failure"),
    E37("Access denied");

    private final String text;

    RuntimeError(String text) {
        this.text = text;
    }

    public String getCode() {
        return name();
    }

    public String getText() {
        return text;
    }
}
