/*
 * Answers inspection requests against a checker Output. inspect picks one of three actions by name
 * and fills the caller's result map with nested maps and lists. The three actions are listing
 * requirements, listing source files or sections, and detailing one requirement. Each pages its
 * lists through slice, which cuts the current window, and page, which wraps that window with
 * total, offset, limit and an optional nextOffset. summary and coverageEvidence are also called by
 * TraceabilityTools, so their keys are shared output. Long free text is cut by code points rather
 * than chars, so surrogate pairs stay whole.
 */
package com.lanreren.mcp;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.Coverage;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Rate;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.Version;
import com.lanreren.reader.common.api.PositionInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
final class RequirementTools {

    static final int MAX_PAGE_SIZE = 50;

    static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Number of code points of requirement text returned per get_requirement call; callers walk
     * longer text by passing textOffset.
     */
    private static final int TEXT_PAGE_SIZE = 8_000;

    /**
     * Code-point limit for titles, messages and attribute values; longer ones are cut and flagged
     * with an extra key ending in Truncated.
     */
    private static final int DISPLAY_TEXT_SIZE = 512;

    private RequirementTools() {
    }

    /**
     * Returns false only when get_requirement names an unknown ID, leaving code and message in
     * result; every other path returns true. Any action name other than the two tested falls
     * through to listRequirements. offset and limit default to 0 and 20, and a non-numeric value
     * throws ClassCastException.
     */
    static boolean inspect(String action, Output output, List<String> allCoverageAttributes, Map<String, Object> args, Map<String, Object> result) throws IOException {
        int offset = ((Number) args.getOrDefault("offset", 0)).intValue();
        int limit = ((Number) args.getOrDefault("limit", DEFAULT_PAGE_SIZE)).intValue();
        if (action.equals("get_requirement")) {
            // A missing requirementId throws NullPointerException rather than producing an error
            // entry.
            String id = (String) Objects.requireNonNull(args.get("requirementId"));
            Requirement r = output.getRequirementByID(id);
            if (r == null) {
                result.put("code", "REQUIREMENT_NOT_FOUND");
                result.put("message", "Unknown requirement ID: " + id);
                return false;
            }
            int textOffset = ((Number) args.getOrDefault("textOffset", 0)).intValue();
            // coverageAttributeOffset pages the attribute columns inside each coverage link,
            // independently of offset.
            int coverageAttributeOffset = ((Number) args.getOrDefault("coverageAttributeOffset", 0)).intValue();
            result.put("requirement", detail(r, allCoverageAttributes, offset, limit, textOffset, coverageAttributeOffset));
        } else if (action.equals("list_result_sources")) {
            listSources(output, (String) args.get("filePath"), offset, limit, result);
        } else {
            listRequirements(output, args, offset, limit, result);
        }
        return true;
    }

    private static void listRequirements(Output output, Map<String, Object> args, int offset, int limit, Map<String, Object> result) throws IOException {
        String query = (String) args.get("query");
        String status = (String) args.get("status");
        String filePath = (String) args.get("filePath");
        String sectionId = (String) args.get("sectionId");
        Boolean leaf = (Boolean) args.get("leaf");
        Iterable<Requirement> candidates;
        // Without a query the walk follows ID order; with one, hits arrive in search order and any
        // requirement whose computed state is filtered is dropped.
        if (query == null) {
            candidates = output.getFilteredRequirements(Comparator.comparing(Requirement::getID));
        } else {
            boolean exact = Boolean.TRUE.equals(args.get("exact"));
            Object queryObject = output.buildQueryObject(query, exact, null);
            ArrayList<Requirement> matches = new ArrayList<>();
            // A null query object yields no matches, so the page is empty with total 0.
            if (queryObject != null) {
                output.search(queryObject, id -> {
                    Requirement match = output.getRequirementByID(id);
                    if (match != null && !match.getComputed().isFiltered()) {
                        matches.add(match);
                    }
                });
            }
            candidates = matches;
        }

        ArrayList<Map<String, @Nullable Object>> items = new ArrayList<>();
        int total = 0;
        for (Requirement r : candidates) {
            REQSTATUS s = r.getErrorStatus();
            // A status filter rejects requirements that have no error status, and it compares
            // against the enum constant name exactly, case included.
            if ((status != null && (s == null || !status.equals(s.name()))) || (leaf != null && leaf != r.isLeaf())) {
                continue;
            }
            // A single declaration must satisfy both origin filters at once; a file match on one
            // statement and a section match on another does not count.
            if (filePath != null || sectionId != null) {
                boolean originMatched = false;
                for (PositionInterface p : r.getStatements()) {
                    if ((filePath == null || filePath.equals(p.getFile().getAbsolutePath()))
                            && (sectionId == null || sectionId.equals(p.getSectionID()))) {
                        originMatched = true;
                        break;
                    }
                }
                if (!originMatched) {
                    continue;
                }
            }
            // total counts every match so the page can report it, but only matches from position
            // offset onward are kept, up to limit. For example, offset 20, limit 20 and 45 matches
            // keep matches 20 to 39, report total 45 and give nextOffset 40.
            if (total >= offset && items.size() < limit) {
                items.add(summary(r));
            }
            total++;
        }
        result.put("requirements", page(items, total, offset, limit));
    }

    private static void listSources(Output output, @Nullable String filePath, int offset, int limit, Map<String, Object> result) {
        // Without filePath the page lists source files sorted by absolute path instead of
        // sections.
        if (filePath == null) {
            ArrayList<ReqFile> files = new ArrayList<>(output.getFiles());
            files.sort((a, b) -> a.getAbsolutePath().compareTo(b.getAbsolutePath()));
            ArrayList<Map<String, @Nullable Object>> items = new ArrayList<>();
            for (ReqFile file : slice(files, offset, limit)) {
                items.add(Map.of("path", file.getAbsolutePath(), "identifier", file.getIdentifier(), "mode", file.getParsingMode().name(), "name", file.getName()));
            }
            result.put("files", page(items, files.size(), offset, limit));
            return;
        }
        // Keyed by section ID, so sections come out sorted and each appears once; putIfAbsent
        // keeps the first declaration met as that section's position. Null or empty section IDs
        // are left out.
        TreeMap<String, PositionInterface> representatives = new TreeMap<>();
        for (Requirement r : output.getFilteredRequirements(false)) {
            for (PositionInterface p : r.getStatements()) {
                String sectionId = p.getSectionID();
                if (sectionId != null && !sectionId.isEmpty() && filePath.equals(p.getFile().getAbsolutePath())) {
                    representatives.putIfAbsent(sectionId, p);
                }
            }
        }
        ArrayList<PositionInterface> sections = new ArrayList<>(representatives.values());
        ArrayList<Map<String, @Nullable Object>> items = new ArrayList<>();
        for (PositionInterface p : slice(sections, offset, limit)) {
            items.add(position(p));
        }
        result.put("sections", page(items, sections.size(), offset, limit));
    }

    /**
     * Builds the short form used in list pages and traceability nodes, with keys in insertion
     * order. status and the two rates are null when absent or invalid, while firstStatement is
     * omitted entirely when there is none.
     */
    static Map<String, @Nullable Object> summary(Requirement requirement) {
        LinkedHashMap<String, @Nullable Object> summary = new LinkedHashMap<>();
        summary.put("id", requirement.getID());
        putDisplayText(summary, "title", requirement.getTitle());
        REQSTATUS status = requirement.getErrorStatus();
        summary.put("status", status == null ? null : status.name());
        summary.put("leaf", requirement.isLeaf());
        summary.put("coverageRate", rate(requirement.getCoverageRate()));
        summary.put("managementRate", rate(requirement.getManagementRate()));
        PositionInterface p = requirement.getFirstStatement();
        if (p != null) {
            summary.put("firstStatement", position(p));
        }
        return summary;
    }

    /**
     * Extends summary with text, metadata and six paged lists. All six lists share one offset and
     * limit, so a single offset advances declarations, coverage links, references, attributes,
     * missing attributes and diagnostics together.
     */
    private static Map<String, @Nullable Object> detail(Requirement r, List<String> allCoverageAttributes, int offset, int limit, int textOffset, int coverageAttributeOffset) {
        Map<String, @Nullable Object> out = summary(r);
        String text = r.getText();
        if (text != null) {
            // Pages by code points. With 20,000 code points, textOffset 0 gives 8,000 of them,
            // textTruncated true and nextTextOffset 8,000. textOffset 16,000 gives the last 4,000
            // and no nextTextOffset. An offset past the end is clamped to the length, which yields
            // empty text.
            int total = text.codePointCount(0, text.length());
            int start = Math.min(textOffset, total);
            int chunkSize = Math.min(TEXT_PAGE_SIZE, total - start);
            int begin = text.offsetByCodePoints(0, start);
            int end = text.offsetByCodePoints(begin, chunkSize);
            out.put("text", text.substring(begin, end));
            out.put("textLength", total);
            out.put("textOffset", start);
            // True whenever this chunk is not the whole text, so every later chunk is flagged as
            // well.
            out.put("textTruncated", start > 0 || chunkSize < total);
            if (chunkSize < total - start) {
                out.put("nextTextOffset", start + chunkSize);
            }
        }
        out.put("version", version(r.getVersion()));
        out.put("footprint", r.getComputed().getFootPrint());
        out.put("deleted", r.isDeleted());
        out.put("filtered", r.getComputed().isFiltered());

        List<PositionInterface> declarations = r.getStatements();
        ArrayList<Map<String, @Nullable Object>> declarationItems = new ArrayList<>();
        for (PositionInterface p : slice(declarations, offset, limit)) {
            declarationItems.add(position(p));
        }
        out.put("declarations", page(declarationItems, declarations.size(), offset, limit));

        List<Coverage> coverages = r.getCoverages();
        ArrayList<Map<String, @Nullable Object>> coverageItems = new ArrayList<>();
        for (Coverage c : slice(coverages, offset, limit)) {
            Map<String, @Nullable Object> item = coverageEvidence(c);
            ArrayList<Map<String, @Nullable Object>> attributeItems = new ArrayList<>();
            // Every coverage link reports the same window of names from allCoverageAttributes,
            // taken at coverageAttributeOffset with the shared limit; each value is whatever
            // getTagValue returns for that link.
            for (String name : slice(allCoverageAttributes, coverageAttributeOffset, limit)) {
                LinkedHashMap<String, @Nullable Object> attribute = new LinkedHashMap<>();
                attribute.put("name", name);
                putDisplayText(attribute, "value", c.getTagValue(name));
                attributeItems.add(attribute);
            }
            item.put("attributes", page(attributeItems, allCoverageAttributes.size(), coverageAttributeOffset, limit));
            coverageItems.add(item);
        }
        out.put("coverageLinks", page(coverageItems, coverages.size(), offset, limit));

        List<Requirement> references = r.getLinked();
        ArrayList<String> referenceIds = new ArrayList<>();
        for (Requirement reference : slice(references, offset, limit)) {
            referenceIds.add(reference.getID());
        }
        out.put("referenceLinks", page(referenceIds, references.size(), offset, limit));

        // Tag names are copied before sorting, so the requirement's own collection keeps its order
        // while paging runs alphabetically.
        ArrayList<String> localTags = new ArrayList<>(r.getTags());
        Collections.sort(localTags);
        ArrayList<Map<String, @Nullable Object>> attributeItems = new ArrayList<>();
        for (String name : slice(localTags, offset, limit)) {
            LinkedHashMap<String, @Nullable Object> item = new LinkedHashMap<>();
            item.put("name", name);
            putDisplayText(item, "value", r.getTagByID(name));
            attributeItems.add(item);
        }
        out.put("attributes", page(attributeItems, localTags.size(), offset, limit));

        List<String> missing = r.getComputed().getMissingAttributes();
        // Missing attribute names are plain strings, so the sliced view goes into the page
        // directly.
        out.put("missingAttributes", page(slice(missing, offset, limit), missing.size(), offset, limit));

        ArrayList<Map<String, @Nullable Object>> diagnostics = new ArrayList<>();
        List<ControlError> controlErrors = r.getComputed().getErrors(true);
        for (ControlError error : slice(controlErrors, offset, limit)) {
            LinkedHashMap<String, @Nullable Object> d = new LinkedHashMap<>();
            d.put("category", error.getRule().getCategory());
            putDisplayText(d, "message", error.getMessage());
            ControlError.RequirementPart part = error.getErroneousPart();
            d.put("part", part == null ? null : part.name());
            // Character bounds are reported only for errors located in the title.
            if (part == ControlError.RequirementPart.TITLE) {
                d.put("start", error.getErroneousPartStart());
                d.put("end", error.getErroneousPartEnd());
            }
            d.put("excluded", error.isExcluded());
            diagnostics.add(d);
        }
        out.put("diagnostics", page(diagnostics, controlErrors.size(), offset, limit));
        return out;
    }

    /**
     * Also used for traceability links. position is null for coverage that is not defined, and
     * version and rate become null when unset or invalid.
     */
    static Map<String, @Nullable Object> coverageEvidence(Coverage c) {
        LinkedHashMap<String, @Nullable Object> out = new LinkedHashMap<>();
        Requirement enclosing = c.getEnclosingRequirement();
        out.put("position", c.isDefined() ? position(c.getPosition()) : null);
        out.put("enclosingRequirementId", enclosing == null ? null : enclosing.getID());
        out.put("type", c.getStatus().name());
        out.put("version", version(c.getVersion()));
        out.put("rate", rate(c.getRate()));
        return out;
    }

    private static Map<String, @Nullable Object> position(PositionInterface p) {
        LinkedHashMap<String, @Nullable Object> out = new LinkedHashMap<>();
        out.put("filePath", p.getFile().getAbsolutePath());
        out.put("position", p.getPosInFile());
        out.put("sectionId", p.getSectionID());
        return out;
    }

    private static @Nullable Float rate(@Nullable Rate rate) {
        return rate != null && rate.isValid() ? rate.toFloat() : null;
    }

    private static @Nullable String version(Version version) {
        return version.isUnset() ? null : version.toString();
    }

    private static void putDisplayText(Map<String, @Nullable Object> out, String key, @Nullable String value) {
        // Cuts at a code-point boundary so a surrogate pair is never split; the extra flag key is
        // written only when cutting happened.
        if (value != null && value.codePointCount(0, value.length()) > DISPLAY_TEXT_SIZE) {
            out.put(key, value.substring(0, value.offsetByCodePoints(0, DISPLAY_TEXT_SIZE)));
            out.put(key + "Truncated", true);
        } else {
            out.put(key, value);
        }
    }

    /**
     * Returns a subList view clamped to the list. For 5 values, offset 3 with limit 20 gives
     * values 3 and 4, and offset 10 gives an empty list.
     */
    private static <T> List<T> slice(List<T> values, int offset, int limit) {
        int start = Math.min(offset, values.size());
        return values.subList(start, start + Math.min(limit, values.size() - start));
    }

    private static Map<String, Object> page(List<?> items, int total, int offset, int limit) {
        LinkedHashMap<String, Object> page = new LinkedHashMap<>();
        page.put("items", items);
        page.put("total", total);
        page.put("offset", offset);
        page.put("limit", limit);
        // nextOffset appears only while values remain beyond this page. Total 45, offset 20 and 20
        // items give 40, whereas offset 40 with 5 items gives none.
        if (offset < total - items.size()) {
            page.put("nextOffset", offset + items.size());
        }
        return page;
    }
}
