/*
 * Reads each document line by line in a Pass, counting headings to number sections. A declaration
 * opens a requirement, and the lines that follow become its text until the next declaration, an
 * end-text marker, the end of the file or, when configured, a new heading. The constructor
 * compiles the markers once from project properties, so one reader can fill the same OutputMutable
 * from many files. Coverage and reference links go to the output as they are found, and complete()
 * resolves them later. Only an ID's first declaration sets its title, text, flags, version,
 * attributes and filter state.
 */
package com.lanreren.reader.common;

import com.lanreren.app.ProjectPreparation;
import com.lanreren.app.ProjectProperties;
import com.lanreren.app.ReqProject;
import com.lanreren.data.inapi.PARSINGMODE;
import com.lanreren.data.inapi.ReqFile;
import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.util.project.PropertyDefinition;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Reads text and Markdown documents with the markers of a project and fills an output: lines
 * starting with '#' are sections, statements declare requirements, whose text holds coverage
 * links, references, flags, attributes and images.
 */
public final class DocumentReader {
    /**
     * One to six '#' followed by whitespace: the length of group 1 is the level and group 2 is the
     * heading text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    /**
     * Matches a line that holds only a Markdown image; group 1 is its path, which has no spaces or
     * ')'.
     */
    private static final Pattern IMAGE = Pattern.compile("^\\s*!\\[[^\\]]*\\]\\(([^)\\s]+)\\)\\s*$");

    private final Pattern statement;
    private final Pattern headingStatement;
    private final Pattern cover;
    private final boolean coverVersioned;
    private final Pattern reference;
    private final Pattern endText;
    private final Pattern deleted;
    private final Pattern partial;
    private final Pattern uncovered;
    private final Pattern notApplicable;
    private final Pattern leaf;
    private final String versionMarker;
    private final Pattern versionToken;
    private final boolean extractTitle;
    private final boolean titleOnNextLine;
    private final boolean stopAtNewSection;
    private final List<Pattern> positionFilters;
    private final List<Pattern> titleFilters;
    private final List<Pattern> styleFilters;
    private final List<?> statementAttributes;
    private final List<?> coverageAttributes;

    /** Compiles the project's markers; IllegalArgumentException when one is invalid. */
    public DocumentReader(ReqProject project) {
        // The statement, heading, cover and reference patterns all share the named group "id", so
        // each reads the ID with group("id").
        String id = "(?<id>" + ProjectPreparation.getAdvancedExpression(project, ProjectProperties.REQUIREMENT_ID) + ")";
        statement = Pattern.compile(expression(project, ProjectProperties.BEGIN_STATEMENT) + id
                + expression(project, ProjectProperties.END_STATEMENT));
        // In heading mode the ID must start the heading text and be followed by a word boundary.
        headingStatement = Pattern.compile(id + "\\b");
        String versionPrefix = project.getString(ProjectProperties.VERSION_COV_PREFIX);
        coverVersioned = !versionPrefix.isEmpty();
        // An empty prefix disables versioned links. Otherwise an optional literal prefix, a
        // version of word characters and dots, and a literal suffix follow the ID. When that part
        // is absent, group v is null and the link's version is UNSET; with prefix "v" and an empty
        // suffix, " v2.1" gives "2.1".
        String coverVersion = !coverVersioned ? "" : "(?:\\s*" + Pattern.quote(versionPrefix)
                + "(?<v>[\\w.]+)" + Pattern.quote(project.getString(ProjectProperties.VERSION_COV_SUFFIX)) + ")?";
        cover = Pattern.compile(expression(project, ProjectProperties.BEGIN_COVER) + "\\s*" + id + coverVersion
                + "\\s*" + expression(project, ProjectProperties.END_COVER));
        // The marker followed by an ID; find may return several references on one line.
        reference = marker(project, ProjectProperties.LINKED, id);
        // Each of these is null when its property is empty, and every use checks for null first.
        endText = marker(project, ProjectProperties.END_TEXT, "");
        deleted = marker(project, ProjectProperties.DELETED, "");
        partial = marker(project, ProjectProperties.FRAGMENT_COVER, "");
        uncovered = marker(project, ProjectProperties.UNCOVERED, "");
        notApplicable = marker(project, ProjectProperties.NACOVERED, "");
        leaf = marker(project, ProjectProperties.LEAF, "");
        versionMarker = project.getString(ProjectProperties.VERSION);
        // The extended form accepts word characters and dots. The plain form takes digits only, so
        // lookingAt on "2.1" gives "2".
        versionToken = Pattern.compile(project.getBoolean(ProjectProperties.OPTION_EXTENDED_VERSION)
                ? "\\s*([\\w.]+)" : "\\s*(\\d+)");
        extractTitle = project.getBoolean(ProjectProperties.OPTION_REQTITLE);
        titleOnNextLine = project.getBoolean(ProjectProperties.OPTION_TITLENEXTLINE);
        stopAtNewSection = project.getBoolean(ProjectProperties.OPTION_STOP_ON_NEW_SECTION);
        // Each entry is cast to String and compiled; later it must match the whole section, title
        // or style.
        positionFilters = filters(project, "positionFilters");
        titleFilters = filters(project, "titleFilters");
        styleFilters = filters(project, "styleFilters");
        // Each definition is a map read by key when a requirement closes: name, marker, type, and
        // optionally endMarker, allowEmpty, allowedValues and requiredIdPattern.
        statementAttributes = ProjectPreparation.getAdvancedList(project, "statementAttributes");
        coverageAttributes = ProjectPreparation.getAdvancedList(project, "coverageLinkAttributes");
    }

    private static String expression(ReqProject project, PropertyDefinition property) {
        return ProjectPreparation.getAdvancedExpression(project, property);
    }

    /** The marker followed by suffix; null when the marker is empty, which disables it. */
    private static Pattern marker(ReqProject project, PropertyDefinition property, String suffix) {
        String expression = expression(project, property);
        return expression.isEmpty() ? null : Pattern.compile(expression + suffix);
    }

    private static List<Pattern> filters(ReqProject project, String name) {
        List<Pattern> patterns = new ArrayList<>();
        for (Object expression : ProjectPreparation.getAdvancedList(project, name)) {
            patterns.add(Pattern.compile((String) expression));
        }
        return patterns;
    }

    /** Reads one document (UTF-8) into the output. */
    public void read(ReqFile file, OutputMutable output) throws IOException {
        Path path = Path.of(file.getAbsolutePath());
        // The whole file is read before parsing. If reading fails, an IOException is thrown before
        // run, so addFile is never called for that file.
        new Pass(file, path, output).run(Files.readAllLines(path, StandardCharsets.UTF_8));
    }

    /** The reading of one document. */
    private final class Pass {
        private final ReqFile file;
        private final Path path;
        private final OutputMutable output;
        /**
         * One counter per heading level: a heading adds one at its own level and sets every deeper
         * level back to zero.
         */
        private final int[] sections = new int[6];
        private final List<String> body = new ArrayList<>();
        private String sectionId = "";
        private Requirement current;
        /**
         * True when the open declaration is the first for its ID; bodyLine and close act only when
         * it is set.
         */
        private boolean first;
        private boolean awaitingTitle;
        private String title;
        private String style;

        Pass(ReqFile file, Path path, OutputMutable output) {
            this.file = file;
            this.path = path;
            this.output = output;
        }

        void run(List<String> lines) {
            output.addFile(file);
            for (int index = 0; index < lines.size(); index++) {
                String line = lines.get(index);
                Position position = new Position(file, sectionId, index + 1);
                Matcher heading = HEADING.matcher(line);
                String content = line;
                String lineStyle = "Normal";
                if (heading.matches()) {
                    int level = heading.group(1).length();
                    // For the headings #, ##, ##, #, ### this gives the IDs 1, 1.1, 1.2, 2 and
                    // 2.0.1.
                    sections[level - 1]++;
                    Arrays.fill(sections, level, sections.length, 0);
                    StringBuilder numbering = new StringBuilder().append(sections[0]);
                    for (int depth = 1; depth < level; depth++) {
                        numbering.append('.').append(sections[depth]);
                    }
                    sectionId = numbering.toString();
                    // Rebuilt after the section changes, so the heading line belongs to its own
                    // new section.
                    position = new Position(file, sectionId, index + 1);
                    content = heading.group(2).trim();
                    lineStyle = "Heading " + level;
                    // Closing here stops a requirement's text from running into the next section.
                    if (stopAtNewSection || file.getParsingMode() == PARSINGMODE.HEADING) {
                        close();
                    }
                }
                // The marker must start the trimmed line. The marker line itself is neither added
                // to the body nor scanned for links, and later lines stay outside any requirement
                // until the next declaration.
                if (current != null && endText != null && endText.matcher(line.trim()).lookingAt()) {
                    close();
                    continue;
                }
                // In heading mode only a heading can declare, and the ID must start its text.
                // Otherwise the statement pattern is searched anywhere in the line, with any '#'
                // already removed from a heading.
                Matcher declaration = file.getParsingMode() == PARSINGMODE.HEADING
                        ? (heading.matches() ? headingStatement.matcher(content) : null) : statement.matcher(content);
                if (declaration != null && (file.getParsingMode() == PARSINGMODE.HEADING
                        ? declaration.lookingAt() : declaration.find())) {
                    // Closing first finishes the previous requirement before current is replaced.
                    close();
                    current = output.declare(declaration.group("id"), position);
                    first = current.getStatements().size() == 1;
                    style = lineStyle;
                    title = extractTitle && !titleOnNextLine
                            ? content.substring(declaration.end()).replaceFirst("^[\\s:.-]+", "").trim() : null;
                    awaitingTitle = extractTitle && titleOnNextLine;
                    // Skipping the rest of the loop means links on a declaration line are never
                    // recorded.
                    continue;
                }
                if (current != null && awaitingTitle) {
                    // The whole next line becomes the title, even when it is blank, and it is
                    // neither added to the body nor scanned for links.
                    title = line.trim();
                    awaitingTitle = false;
                    continue;
                }
                if (current != null) {
                    // Repeat declarations also collect lines, but bodyLine and close ignore them.
                    body.add(line);
                    bodyLine(line);
                }
                // Runs even when no requirement is open, so the coverage's enclosing requirement
                // can be null.
                links(line, position);
            }
            // Closes the last open requirement, which has no declaration or marker after it.
            close();
        }

        /** Flags, version and slice row of a line of the first declaration's text. */
        private void bodyLine(String line) {
            if (!first) {
                return;
            }
            // Flags can appear anywhere in the line, and once set they are never cleared.
            if (deleted != null && deleted.matcher(line).find()) {
                current.setDeleted();
            }
            if (leaf != null && leaf.matcher(line).find()) {
                current.setLeaf();
            }
            // The marker is found as literal text. The token must follow it, after optional
            // spaces, and a later matching line replaces an earlier version.
            int marker = versionMarker.isEmpty() ? -1 : line.indexOf(versionMarker);
            if (marker >= 0) {
                Matcher token = versionToken.matcher(line.substring(marker + versionMarker.length()));
                if (token.lookingAt()) {
                    current.setVersion(token.group(1));
                }
            }
            Matcher image = IMAGE.matcher(line);
            BufferedImage picture = null;
            if (image.matches()) {
                try {
                    // The path is resolved against the document's folder. If the image cannot be
                    // read, or ImageIO returns null for an unknown format, the line is added as
                    // text instead.
                    picture = ImageIO.read(path.resolveSibling(image.group(1)).toFile());
                } catch (IOException unreadable) {
                    picture = null;
                }
            }
            if (picture != null) {
                current.getSlice().addImage(picture);
            } else {
                current.getSlice().addText(line);
            }
        }

        private void links(String line, Position position) {
            Matcher link = cover.matcher(line);
            // All matches are collected first, so each link's segment runs from its own end to the
            // next link's start. Status and attributes come only from that segment, so a marker
            // after a second link does not apply to the first.
            List<int[]> bounds = new ArrayList<>();
            List<String[]> found = new ArrayList<>();
            while (link.find()) {
                bounds.add(new int[] {link.start(), link.end()});
                found.add(new String[] {link.group("id"), coverVersioned ? link.group("v") : null});
            }
            for (int index = 0; index < found.size(); index++) {
                String segment = line.substring(bounds.get(index)[1],
                        index + 1 < bounds.size() ? bounds.get(index + 1)[0] : line.length());
                // When several markers occur in one segment, partial wins over uncovered, and
                // uncovered over not applicable.
                REQSTATUS status = partial != null && partial.matcher(segment).find() ? REQSTATUS.PARTIAL
                        : uncovered != null && uncovered.matcher(segment).find() ? REQSTATUS.UNCOVERED
                        : notApplicable != null && notApplicable.matcher(segment).find() ? REQSTATUS.NOT_APPLICABLE
                        : REQSTATUS.COVERED;
                Map<String, String> tags = new HashMap<>();
                for (Object attribute : coverageAttributes) {
                    Map<?, ?> definition = (Map<?, ?>) attribute;
                    String marker = (String) definition.get("marker");
                    int start = segment.indexOf(marker);
                    if (start >= 0) {
                        // The value runs from the marker to the next ';' or the end of the
                        // segment, trimmed. With marker "owner=", "owner= team A; x" gives "team
                        // A"; an empty value is dropped.
                        String value = segment.substring(start + marker.length()).split(";", 2)[0].trim();
                        if (!value.isEmpty()) {
                            tags.put((String) definition.get("name"), value);
                        }
                    }
                }
                output.addCoverage(found.get(index)[0], current, position, status, found.get(index)[1], tags);
            }
            // References are recorded only inside an open requirement.
            if (reference != null && current != null) {
                Matcher referenced = reference.matcher(line);
                while (referenced.find()) {
                    output.addReference(current, referenced.group("id"));
                }
            }
        }

        /** Ends the current requirement: its title, text, attributes, filters and checks. */
        private void close() {
            // A repeat declaration keeps the title and text of the first one.
            if (current != null && first) {
                current.setTitle(title);
                current.setText(String.join("\n", body).strip());
                attributes();
                // sectionOf uses the first declaration's section. A null title or style matches no
                // filter.
                boolean filtered = matches(positionFilters, sectionOf(current)) || matches(titleFilters, title)
                        || matches(styleFilters, style);
                current.getComputed().setFiltered(filtered);
                if (extractTitle && (title == null || title.isBlank())) {
                    current.getComputed().addError(new ControlError(ControlError.Rule.TITLE,
                            "Requirement " + current.getID() + " has no title", ControlError.RequirementPart.TITLE, 0, 0));
                }
            }
            // Reset every time, even when nothing was open, so state does not carry over to the
            // next declaration.
            current = null;
            title = null;
            awaitingTitle = false;
            body.clear();
        }

        private static String sectionOf(Requirement requirement) {
            return requirement.getFirstStatement().getSectionID();
        }

        private static boolean matches(List<Pattern> patterns, String value) {
            for (Pattern pattern : patterns) {
                if (value != null && pattern.matcher(value).matches()) {
                    return true;
                }
            }
            return false;
        }

        private void attributes() {
            for (Object attribute : statementAttributes) {
                Map<?, ?> definition = (Map<?, ?>) attribute;
                String name = (String) definition.get("name");
                String marker = (String) definition.get("marker");
                String type = (String) definition.get("type");
                String value = null;
                // The first trimmed body line that starts with the marker gives the value, and the
                // loop stops there.
                for (int index = 0; index < body.size() && value == null; index++) {
                    String line = body.get(index).trim();
                    if (line.startsWith(marker)) {
                        value = line.substring(marker.length());
                        if ("MULTILINE_TEXT".equals(type)) {
                            // The value is the rest of the marker line plus all later body lines,
                            // cut at the first endMarker. With marker "Notes:", the body lines
                            // "Notes: a", "b", "END" and endMarker "END", the value is "a\nb".
                            value = String.join("\n", List.of(value, String.join("\n", body.subList(index + 1, body.size()))));
                            String endMarker = (String) definition.get("endMarker");
                            int end = endMarker == null || endMarker.isEmpty() ? -1 : value.indexOf(endMarker);
                            value = end < 0 ? value : value.substring(0, end);
                        }
                        value = value.strip();
                    }
                }
                if (value == null || value.isEmpty()) {
                    // Only a Boolean true allows an empty value; the string "true" does not.
                    if (!Boolean.TRUE.equals(definition.get("allowEmpty"))) {
                        current.getComputed().getMissingAttributes().add(name);
                    }
                    continue;
                }
                // The tag is kept even when the check below reports a problem.
                current.putTag(name, value);
                String problem = check(definition, type, value);
                if (problem != null) {
                    current.getComputed().addError(new ControlError(ControlError.Rule.ATTRIBUTE,
                            "Attribute " + name + ": " + problem, ControlError.RequirementPart.TEXT, 0, 0));
                }
            }
        }

        private static String check(Map<?, ?> definition, String type, String value) {
            // Case is ignored, so "Yes" and "NO" pass.
            if ("YESNO".equals(type) && !value.toLowerCase(Locale.ROOT).matches("yes|no")) {
                return "expected yes or no, found " + value;
            }
            if ("LIST".equals(type)) {
                List<String> allowed = new ArrayList<>();
                for (String item : String.valueOf(definition.get("allowedValues")).split(",")) {
                    allowed.add(item.trim());
                }
                // Each comma-separated item, trimmed, must be an allowed value. With allowed
                // values "a, b" and the value "a,c", the result is "c is not one of [a, b]".
                for (String item : value.split(",")) {
                    if (!allowed.contains(item.trim())) {
                        return item.trim() + " is not one of " + allowed;
                    }
                }
            }
            Object required = definition.get("requiredIdPattern");
            // Applies to every type and must match the whole value. It is checked only after the
            // type checks pass, so only the first problem is reported.
            if (required != null && !Pattern.matches((String) required, value)) {
                return value + " does not match " + required;
            }
            return null;
        }
    }
}
