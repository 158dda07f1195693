/*
 * Immutable pair of an identifier and a default value. PropertyContainer keys stored values by the
 * identifier and falls back to the default, and toString shows the identifier.
 */
package com.lanreren.util.project;

/**
 * A project property: its identifier and default value.
 */
public final class PropertyDefinition {
    private final String id;
    private final Object defaultValue;

    public PropertyDefinition(String id, Object defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String getID() {
        return id;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
