package com.lanreren.util.project;

import java.util.HashMap;
import java.util.Map;

/**
 * Property values of a project; a property never set reads as its default.
 */
public final class PropertyContainer {
    private final Map<String, Object> values = new HashMap<>();

    public Object getObject(PropertyDefinition property) {
        return values.getOrDefault(property.getID(), property.getDefaultValue());
    }

    public void put(PropertyDefinition property, Object value) {
        values.put(property.getID(), value);
    }
}
