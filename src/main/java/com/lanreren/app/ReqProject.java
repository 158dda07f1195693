/*
 * A project keeps a property container, one list for each name in LISTS and an ordered list of
 * sources. openForAutomation parses a .cover file into these three parts, and saveAsNew writes
 * them to a file that must not exist yet, returning a copy bound to that file. ProjectPreparation
 * edits a project in place through putString, putList and the live list returned by files(). The
 * project file path is fixed at construction, and relative source paths in a .cover file resolve
 * against its folder.
 */
package com.lanreren.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.app.serial.ReqFileSerial;
import com.lanreren.data.inapi.PARSINGMODE;
import com.lanreren.llm.LlmSelection;
import com.lanreren.util.project.PropertyContainer;
import com.lanreren.util.project.PropertyDefinition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A requirements project: extraction properties, the five extraction lists and the declared
 * sources. Its .cover file is a JSON document {properties, lists, sources}.
 */
public final class ReqProject {
    /** The three filter lists (regular expressions) then the two attribute definition lists. */
    public static final List<String> LISTS = List.of("positionFilters", "titleFilters", "styleFilters",
            "statementAttributes", "coverageLinkAttributes");

    /**
     * One mapper for both reading and writing; it is never reconfigured here.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final PropertyContainer properties = new PropertyContainer();
    private final Map<String, List<?>> lists = new LinkedHashMap<>();
    private final List<ReqFileSerial> files = new ArrayList<>();
    /**
     * Kept absolute so that getParent in openForAutomation has a folder: a bare "p.cover" resolves
     * to the working directory's "p.cover", whose parent is that directory.
     */
    private final File projectFile;

    ReqProject(File projectFile) {
        this.projectFile = projectFile.getAbsoluteFile();
        // Each list starts empty rather than absent, so getList returns null only for names
        // outside LISTS, and getAdvancedList reports "Unknown list" only for those.
        for (String name : LISTS) {
            lists.put(name, List.of());
        }
    }

    /**
     * Reads a .cover file; relative source paths resolve against its folder.
     */
    public static ReqProject openForAutomation(File file) throws IOException {
        JsonNode root;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // The whole file is parsed before any project exists, so malformed JSON raises an
            // IOException and leaves nothing half built.
            root = JSON.readTree(in);
        }
        ReqProject project = new ReqProject(file);
        JsonNode values = root.path("properties");
        for (PropertyDefinition property : ProjectProperties.all()) {
            JsonNode value = values.get(property.getID());
            // A property missing from the file is never put, so it keeps whatever the container
            // gives for an unset property.
            if (value == null) {
                continue;
            }
            // The type of the default picks the parse. OPTION_REQTITLE reads false from either
            // false or "false". OPTION_AI_EFFORT goes through valueOf, where an unknown name
            // raises IllegalArgumentException. Every other property is kept as text, so a number 5
            // becomes "5".
            Object defaultValue = property.getDefaultValue();
            project.properties.put(property, defaultValue instanceof Boolean ? value.asBoolean()
                    : defaultValue instanceof LlmSelection ? LlmSelection.valueOf(value.asText()) : value.asText());
        }
        for (String name : LISTS) {
            // get returns null both for a missing "lists" object and for a missing name, so such
            // lists stay empty.
            JsonNode list = root.path("lists").get(name);
            if (list != null) {
                // Converted into plain Java lists, holding strings or maps, which is the shape
                // ProjectPreparation reads "requiredIdPattern" and "name" from.
                project.lists.put(name, JSON.convertValue(list, List.class));
            }
        }
        // Sources are relative to the project file's folder, not to the working directory.
        Path base = project.projectFile.toPath().getParent();
        for (JsonNode source : root.path("sources")) {
            project.files.add(source(source, base));
        }
        return project;
    }

    /**
     * With base /w/p, "docs/../a.md" resolves to /w/p/a.md, and an absolute path ignores base. A
     * missing identifier or mode becomes null, which ReqFileSerial replaces with its defaults. A
     * mode name outside PARSINGMODE raises IllegalArgumentException.
     */
    static ReqFileSerial source(JsonNode source, Path base) {
        JsonNode mode = source.get("mode");
        return new ReqFileSerial(base.resolve(source.path("path").asText()).normalize().toString(),
                source.path("identifier").asText(null), mode == null ? null : PARSINGMODE.valueOf(mode.asText()));
    }

    /**
     * Writes this project to a new file (an existing one raises FileAlreadyExistsException) and
     * returns the copy bound to it.
     */
    public ReqProject saveAsNew(File file) throws IOException {
        // The copy is built before the write, so a failed write discards it and leaves this
        // project untouched.
        ReqProject copy = new ReqProject(file);
        Map<String, Object> values = new LinkedHashMap<>();
        for (PropertyDefinition property : ProjectProperties.all()) {
            Object value = properties.getObject(property);
            copy.properties.put(property, value);
            values.put(property.getID(), value);
        }
        // The copy has its own map and source list, but it holds the same list and source objects.
        copy.lists.putAll(lists);
        copy.files.addAll(files);
        List<Map<String, String>> sources = new ArrayList<>();
        for (ReqFileSerial source : files) {
            // Map.of rejects nulls, but ReqFileSerial always fills in an identifier and a mode.
            // Paths are written absolute, so reopening the file does not depend on where it sits.
            sources.add(Map.of("path", source.getAbsolutePath(), "identifier", source.getIdentifier(),
                    "mode", source.getParsingMode().name()));
        }
        // CREATE_NEW makes the open fail with FileAlreadyExistsException when the file exists,
        // before anything is written.
        try (OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE_NEW)) {
            // Map.of has no fixed iteration order, so the top-level keys may appear in any order;
            // properties and lists keep their insertion order.
            JSON.writerWithDefaultPrettyPrinter().writeValue(out,
                    Map.of("properties", values, "lists", lists, "sources", sources));
        }
        return copy;
    }

    public File getProjectFilePath() {
        return projectFile;
    }

    public PropertyContainer getPropertyContainer() {
        return properties;
    }

    public String getString(PropertyDefinition property) {
        // The property must hold a String, or the cast fails.
        return (String) properties.getObject(property);
    }

    public void putString(PropertyDefinition property, String value) {
        properties.put(property, value);
    }

    public boolean getBoolean(PropertyDefinition property) {
        return (Boolean) properties.getObject(property);
    }

    /** One of the LISTS, by name. */
    public List<?> getList(String name) {
        // Null for any name outside LISTS.
        return lists.get(name);
    }

    void putList(String name, List<?> values) {
        // List.copyOf stores an unmodifiable copy, so later edits to the caller's list do not
        // reach the project; it rejects null elements.
        lists.put(name, List.copyOf(values));
    }

    /** The declared sources, in order; editable. */
    public List<ReqFileSerial> files() {
        // The live list: ProjectPreparation.editSource adds, replaces and removes sources directly
        // through it.
        return files;
    }
}
