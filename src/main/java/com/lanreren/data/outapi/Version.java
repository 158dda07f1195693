/*
 * Wraps an optional version string. of(null) returns the shared UNSET, and equality compares the
 * strings, so two versions with the same text are equal whichever way they were built.
 */
package com.lanreren.data.outapi;

import java.util.Objects;

/**
 * The version of a requirement, or the one a coverage link names; possibly unset.
 */
public final class Version {
    static final Version UNSET = new Version(null);

    private final String value;

    private Version(String value) {
        this.value = value;
    }

    static Version of(String value) {
        return value == null ? UNSET : new Version(value);
    }

    public boolean isUnset() {
        return value == null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version version && Objects.equals(value, version.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // An unset version prints as an empty string.
        return Objects.toString(value, "");
    }
}
