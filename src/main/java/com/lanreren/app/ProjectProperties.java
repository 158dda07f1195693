/*
 * Declares each extraction property with its default, and the type of that default decides how it
 * is handled: text markers, Boolean options and one LlmSelection. Two fixed lists group them.
 * SYNTAX_EXPRESSIONS holds the twelve markers that ProjectPreparation validates and rewrites as
 * regular expressions. ALL holds every property, in the order ReqProject reads and writes them. A
 * property in neither list is never loaded from or saved to a .cover file.
 */
package com.lanreren.app;

import com.lanreren.llm.LlmSelection;
import com.lanreren.util.project.PropertyDefinition;

import java.util.List;

/**
 * The extraction properties of a project with their defaults. In simple syntax the markers are
 * literal text; REQUIREMENT_ID is always a regular expression.
 */
public final class ProjectProperties {
    /**
     * In simple syntax these are literal text: getAdvancedExpression passes "[" through
     * Pattern.quote, so it matches a bracket and does not open a character class.
     */
    public static final PropertyDefinition BEGIN_STATEMENT = new PropertyDefinition("BEGIN_STATEMENT", "[");
    public static final PropertyDefinition END_STATEMENT = new PropertyDefinition("END_STATEMENT", "]");
    /**
     * Never quoted, even in simple syntax. The default matches an upper-case letter, then
     * upper-case letters, digits or underscores, a hyphen and digits, for example "REQ_A-12".
     */
    public static final PropertyDefinition REQUIREMENT_ID = new PropertyDefinition("REQUIREMENT_ID", "[A-Z][A-Z0-9_]*-\\d+");
    public static final PropertyDefinition BEGIN_COVER = new PropertyDefinition("BEGIN_COVER", "<");
    public static final PropertyDefinition END_COVER = new PropertyDefinition("END_COVER", ">");
    public static final PropertyDefinition LINKED = new PropertyDefinition("LINKED", "See ");
    public static final PropertyDefinition END_TEXT = new PropertyDefinition("END_TEXT", "[END]");
    public static final PropertyDefinition DELETED = new PropertyDefinition("DELETED", "[DELETED]");
    public static final PropertyDefinition FRAGMENT_COVER = new PropertyDefinition("FRAGMENT_COVER", "(partial)");
    public static final PropertyDefinition UNCOVERED = new PropertyDefinition("UNCOVERED", "(uncovered)");
    public static final PropertyDefinition NACOVERED = new PropertyDefinition("NACOVERED", "(n/a)");
    public static final PropertyDefinition LEAF = new PropertyDefinition("LEAF", "[LEAF]");
    /**
     * These three are outside SYNTAX_EXPRESSIONS, so switching to advanced syntax leaves their
     * stored text unchanged.
     */
    public static final PropertyDefinition VERSION_COV_PREFIX = new PropertyDefinition("VERSION_COV_PREFIX", "(v");
    public static final PropertyDefinition VERSION_COV_SUFFIX = new PropertyDefinition("VERSION_COV_SUFFIX", ")");
    public static final PropertyDefinition VERSION = new PropertyDefinition("VERSION", "Version:");
    /**
     * A Boolean default makes openForAutomation read the JSON value with asBoolean, and getBoolean
     * casts to Boolean, so these must only ever hold Booleans.
     */
    public static final PropertyDefinition OPTION_EXTENDED_VERSION = new PropertyDefinition("OPTION_EXTENDED_VERSION", false);
    public static final PropertyDefinition OPTION_REQTITLE = new PropertyDefinition("OPTION_REQTITLE", true);
    public static final PropertyDefinition OPTION_TITLENEXTLINE = new PropertyDefinition("OPTION_TITLENEXTLINE", false);
    public static final PropertyDefinition OPTION_STOP_ON_NEW_SECTION = new PropertyDefinition("OPTION_STOP_ON_NEW_SECTION", true);
    /** Stored and reported only. */
    public static final PropertyDefinition OPTION_AI_EFFORT = new PropertyDefinition("OPTION_AI_EFFORT", LlmSelection.NONE);
    /**
     * False means simple syntax. ProjectPreparation.updateExtraction sets it to true only after it
     * has stored each syntax expression in its regular-expression form.
     */
    public static final PropertyDefinition OPTION_ADVREGEXP = new PropertyDefinition("OPTION_ADVREGEXP", false);

    /**
     * Order of conversion in updateExtraction; only markers belong here, since each one goes
     * through Pattern.compile.
     */
    private static final List<PropertyDefinition> SYNTAX_EXPRESSIONS = List.of(BEGIN_STATEMENT, END_STATEMENT,
            REQUIREMENT_ID, BEGIN_COVER, END_COVER, LINKED, END_TEXT, DELETED, FRAGMENT_COVER, UNCOVERED, NACOVERED, LEAF);

    /**
     * With a LinkedHashMap in saveAsNew, this order becomes the key order of the saved
     * "properties" object.
     */
    private static final List<PropertyDefinition> ALL = List.of(BEGIN_STATEMENT, END_STATEMENT, REQUIREMENT_ID,
            BEGIN_COVER, END_COVER, LINKED, END_TEXT, DELETED, FRAGMENT_COVER, UNCOVERED, NACOVERED, LEAF,
            VERSION_COV_PREFIX, VERSION_COV_SUFFIX, VERSION, OPTION_EXTENDED_VERSION, OPTION_REQTITLE,
            OPTION_TITLENEXTLINE, OPTION_STOP_ON_NEW_SECTION, OPTION_AI_EFFORT, OPTION_ADVREGEXP);

    private ProjectProperties() {
    }

    /** The marker properties that are regular expressions in advanced syntax. */
    public static List<PropertyDefinition> syntaxExpressions() {
        // Immutable, since it is built by List.of, so callers cannot change the set of converted
        // markers.
        return SYNTAX_EXPRESSIONS;
    }

    /** Every property a project file stores. */
    static List<PropertyDefinition> all() {
        // Package-private: only ReqProject's reading and writing walk every property.
        return ALL;
    }
}
