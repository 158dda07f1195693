package com.lanreren.app;

import com.lanreren.app.serial.ReqFileSerial;
import com.lanreren.data.inapi.PARSINGMODE;
import com.lanreren.util.project.PropertyDefinition;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Edits of a project's extraction settings and sources, and the regular-expression form of its
 * markers.
 */
public final class ProjectPreparation {
    private ProjectPreparation() {
    }

    /**
     * Checks every value first, then stores them. A changed syntax expression switches the project
     * to advanced syntax, where every marker is stored as a regular expression. Returns true when a
     * stored value changed.
     */
    public static boolean updateExtraction(ReqProject project, Map<PropertyDefinition, Object> values,
            Map<String, List<?>> lists) {
        List<PropertyDefinition> expressions = ProjectProperties.syntaxExpressions();
        boolean convert = false;
        for (Map.Entry<PropertyDefinition, Object> entry : values.entrySet()) {
            PropertyDefinition property = entry.getKey();
            if (expressions.contains(property)) {
                compile((String) entry.getValue(), property.getID());
                convert |= !entry.getValue().equals(getAdvancedExpression(project, property));
            }
        }
        for (Map.Entry<String, List<?>> list : lists.entrySet()) {
            for (Object item : list.getValue()) {
                Object expression = item instanceof Map<?, ?> attribute ? attribute.get("requiredIdPattern") : item;
                if (expression != null) {
                    compile((String) expression, list.getKey());
                }
            }
        }
        boolean changed = false;
        if (convert && !project.getBoolean(ProjectProperties.OPTION_ADVREGEXP)) {
            for (PropertyDefinition property : expressions) {
                project.putString(property, getAdvancedExpression(project, property));
            }
            project.getPropertyContainer().put(ProjectProperties.OPTION_ADVREGEXP, true);
            changed = true;
        }
        for (Map.Entry<PropertyDefinition, Object> entry : values.entrySet()) {
            // An expression is compared in its regular-expression form, so one read back unchanged
            // is not stored as literal text.
            Object stored = expressions.contains(entry.getKey()) ? getAdvancedExpression(project, entry.getKey())
                    : project.getPropertyContainer().getObject(entry.getKey());
            if (!entry.getValue().equals(stored)) {
                project.getPropertyContainer().put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        for (Map.Entry<String, List<?>> list : lists.entrySet()) {
            if (!list.getValue().equals(project.getList(list.getKey()))) {
                project.putList(list.getKey(), list.getValue());
                changed = true;
            }
        }
        return changed;
    }

    private static void compile(String expression, String field) {
        try {
            Pattern.compile(expression);
        } catch (PatternSyntaxException failure) {
            throw new PatternSyntaxException(failure.getDescription(), field, failure.getIndex());
        }
    }

    /**
     * The regular expression of a marker: the quoted literal in simple syntax ("" when the marker
     * is empty, which disables it). IllegalArgumentException when a stored expression is invalid.
     */
    public static String getAdvancedExpression(ReqProject project, PropertyDefinition property) {
        String value = project.getString(property);
        if (property == ProjectProperties.REQUIREMENT_ID || project.getBoolean(ProjectProperties.OPTION_ADVREGEXP)) {
            try {
                Pattern.compile(value);
            } catch (PatternSyntaxException failure) {
                throw new IllegalArgumentException("Invalid regular expression for " + property.getID()
                        + ": " + failure.getDescription(), failure);
            }
            return value;
        }
        return value.isEmpty() ? "" : Pattern.quote(value);
    }

    /**
     * One of ReqProject.LISTS; IllegalArgumentException when one of its expressions is invalid.
     */
    public static List<?> getAdvancedList(ReqProject project, String name) {
        List<?> list = project.getList(name);
        if (list == null) {
            throw new IllegalArgumentException("Unknown list " + name);
        }
        for (Object item : list) {
            Object expression = item instanceof Map<?, ?> attribute ? attribute.get("requiredIdPattern") : item;
            if (expression != null) {
                try {
                    Pattern.compile(expression.toString());
                } catch (PatternSyntaxException failure) {
                    throw new IllegalArgumentException("Invalid regular expression in " + name + ": "
                            + failure.getDescription(), failure);
                }
            }
        }
        return list;
    }

    /** SYNTAX for every source; HEADING too for Markdown files. */
    public static List<PARSINGMODE> editableSourceModes(ReqProject project, ReqFileSerial source) {
        return source.isSingle() && source.getName().toLowerCase(Locale.ROOT).endsWith(".md")
                ? List.of(PARSINGMODE.SYNTAX, PARSINGMODE.HEADING) : List.of(PARSINGMODE.SYNTAX);
    }

    /**
     * Adds a source (sourcePath null), removes the one at sourcePath, or updates its path,
     * identifier or mode; values not given stay. Returns true when the sources changed.
     */
    public static boolean editSource(ReqProject project, Path sourcePath, Path replacementPath, String identifier,
            PARSINGMODE mode, boolean remove) throws IOException {
        List<ReqFileSerial> files = project.files();
        int index = -1;
        if (sourcePath != null) {
            for (int candidate = 0; candidate < files.size() && index < 0; candidate++) {
                if (Path.of(files.get(candidate).getAbsolutePath()).equals(sourcePath)) {
                    index = candidate;
                }
            }
            if (index < 0) {
                throw new IllegalArgumentException("Unknown source " + sourcePath);
            }
        }
        if (remove) {
            files.remove(index);
            return true;
        }
        ReqFileSerial old = index < 0 ? null : files.get(index);
        Path path = replacementPath != null ? replacementPath : Path.of(Objects.requireNonNull(old).getAbsolutePath());
        if (replacementPath != null) {
            if (!Files.exists(path)) {
                throw new NoSuchFileException(path.toString());
            }
            if (!Files.isReadable(path)) {
                throw new AccessDeniedException(path.toString());
            }
        }
        ReqFileSerial source = new ReqFileSerial(path.toString(),
                identifier != null ? identifier : old == null ? null : old.getIdentifier(),
                mode != null ? mode : old == null ? null : old.getParsingMode());
        if (!editableSourceModes(project, source).contains(source.getParsingMode())) {
            throw new IllegalArgumentException("Mode " + source.getParsingMode() + " is not allowed for " + path);
        }
        if (old == null) {
            files.add(source);
            return true;
        }
        files.set(index, source);
        return !source.equals(old);
    }

    /** The names of the coverage link attributes, in order. */
    public static List<String> coverageAttributeNames(ReqProject project) {
        List<String> names = new ArrayList<>();
        for (Object attribute : project.getList("coverageLinkAttributes")) {
            names.add((String) ((Map<?, ?>) attribute).get("name"));
        }
        return names;
    }
}
