/*
 * Serves open requirement projects as MCP tools. `specifications()` builds one JSON schema pair
 * and one `SyncToolSpecification` per tool, and every handler checks its arguments against the
 * input schema before handing the call to the synchronized dispatcher `call`. Open projects are
 * kept in a map under random UUIDs, together with a configuration revision that grows with each
 * effective edit and the last recorded analysis result, so clients can tell when a result has
 * become stale. At most one analysis runs at a time on a daemon thread, which records its outcome
 * back under the instance lock; report publications also run on daemon threads and block edits of
 * their project while unfinished. `close()` marks the session as closing, asks running workers to
 * stop, waits for them outside the lock and then forgets every project.
 */
package com.lanreren.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.lanreren.app.AnalysisManifestDefinition;
import com.lanreren.app.ProjectPreparation;
import com.lanreren.app.ProjectProperties;
import com.lanreren.app.ReqProject;
import com.lanreren.app.command.ExecutionContext;
import com.lanreren.app.command.ExecutionContext.ExecutionState;
import com.lanreren.app.command.ProjectExecutionService;
import com.lanreren.app.error.ReqException;
import com.lanreren.app.serial.ReqFileSerial;
import com.lanreren.data.OutFactory;
import com.lanreren.data.inapi.PARSINGMODE;
import com.lanreren.data.outapi.ComputationInfo;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Rate;
import com.lanreren.llm.LlmSelection;
import com.lanreren.shared.RuntimeError;
import com.lanreren.util.project.PropertyDefinition;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.schema.JsonSchemaValidator.ValidationResponse;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.ImageContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;
import io.modelcontextprotocol.spec.McpSchema.ToolAnnotations;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.PatternSyntaxException;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All mutable state (projects, publications, activeAnalysis, latestPublication, closing and each
 * ActiveAnalysis.stopping) is read and written only while holding this instance's monitor: call is
 * synchronized, and runAnalysis and close take synchronized (this) around every access.
 * specifications and tool only read final or static data.
 */
@NullMarked
final class ProjectTools {

    /**
     * Used only for failures that are not mapped to an application code: unexpected runtime errors
     * in call and in the analysis worker.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectTools.class);

    // The first three lists hold regular expressions, the others hold attribute definitions.
    private static final List<String> EXTRACTION_LISTS = List.of(
            "positionFilters", "titleFilters", "styleFilters",
            "statementAttributes", "coverageLinkAttributes");

    /**
     * Maps the public JSON setting names to project properties, and serves four purposes: building
     * the settings schema, resolving patch keys in editProject, reading values in
     * describeConfiguration and naming the field of a PatternSyntaxException. Map.ofEntries has no
     * defined iteration order, so the order of settings in schemas and payloads is not fixed.
     */
    private static final Map<String, PropertyDefinition> EXTRACTION_FIELDS = Map.ofEntries(
            Map.entry("statementPrefix", ProjectProperties.BEGIN_STATEMENT),
            Map.entry("statementSuffix", ProjectProperties.END_STATEMENT),
            Map.entry("requirementId", ProjectProperties.REQUIREMENT_ID),
            Map.entry("coverageLinkPrefix", ProjectProperties.BEGIN_COVER),
            Map.entry("coverageLinkSuffix", ProjectProperties.END_COVER),
            Map.entry("referenceLink", ProjectProperties.LINKED),
            Map.entry("endText", ProjectProperties.END_TEXT),
            Map.entry("deleted", ProjectProperties.DELETED),
            Map.entry("partialCoverage", ProjectProperties.FRAGMENT_COVER),
            Map.entry("uncovered", ProjectProperties.UNCOVERED),
            Map.entry("notApplicable", ProjectProperties.NACOVERED),
            Map.entry("leaf", ProjectProperties.LEAF),
            Map.entry("coverageVersionPrefix", ProjectProperties.VERSION_COV_PREFIX),
            Map.entry("coverageVersionSuffix", ProjectProperties.VERSION_COV_SUFFIX),
            Map.entry("extractTitle", ProjectProperties.OPTION_REQTITLE),
            Map.entry("titleOnNextLine", ProjectProperties.OPTION_TITLENEXTLINE),
            Map.entry("stopAtNewSection", ProjectProperties.OPTION_STOP_ON_NEW_SECTION),
            Map.entry("aiEffort", ProjectProperties.OPTION_AI_EFFORT));

    /**
     * Reads the manifest schema, turns the open_project manifest into a JSON tree and serializes
     * every response payload into its text content.
     */
    private final JsonMapper json;

    /**
     * Immutable snapshot of one open project; every change stores a new instance in projects. path
     * is null for a project prepared from a manifest until save_project_as gives it a file.
     * revision starts at 0 and grows by one per effective edit. analysis is null before any run
     * and from the start of a new run until the worker records its outcome.
     */
    @NullMarked
    private record OpenProject(ReqProject model, @Nullable Path path, long revision,
            @Nullable AnalysisResult analysis) {
    }

    /**
     * Outcome of one finished analysis. output is non-null only when state is SUCCEEDED. revision
     * is the configuration revision when the outcome was recorded, which equals the revision at
     * start because edits are refused while the analysis runs. id is a fresh UUID per run, so
     * clients can pin requests to one result. coverageAttributes is empty unless the run
     * succeeded.
     */
    @NullMarked
    private record AnalysisResult(ExecutionState state, int progress, @Nullable Output output,
            long revision, @Nullable ReqException error, List<String> coverageAttributes, String id,
            TraceabilityTools traceability) {
    }

    /**
     * The single analysis that may run in a session. The worker thread and the tool calls share
     * it: status calls read progress and stopping, and close() waits on finished.
     */
    @NullMarked
    private static final class ActiveAnalysis {

        /**
         * Project being analyzed; call compares it with the requested projectId to decide whether
         * that project is busy.
         */
        private final String projectId;

        /**
         * Handed to the worker's ExecutionContext, so getProgress reflects the running analysis
         * and requestInterruption reaches it.
         */
        private final McpProgress progress = new McpProgress();

        /**
         * Completed exactly once, in the worker's final block, after the outcome has been stored;
         * close() joins on it.
         */
        private final CompletableFuture<Void> finished = new CompletableFuture<>();

        /**
         * Guarded by the enclosing ProjectTools monitor, not by this object. It lets
         * analysisStatus report CANCELLING instead of RUNNING.
         */
        private boolean stopping;

        ActiveAnalysis(final String projectId) {
            this.projectId = projectId;
        }

        /**
         * Idempotent: a repeated cancel or a later close() does not request interruption a second
         * time.
         */
        void requestStop() {
            if (!this.stopping) {
                this.stopping = true;
                this.progress.requestInterruption();
            }
        }
    }

    /**
     * Keyed by the UUID issued by open_project. It is a plain HashMap, so all access stays under
     * the instance lock.
     */
    private final Map<String, OpenProject> projects = new HashMap<>();

    /**
     * Non-null from analyze_project until the worker's final block clears it. While set, it
     * refuses a new analysis or report generation for any project, and edits of its own project.
     */
    private @Nullable ActiveAnalysis activeAnalysis;

    /**
     * Holds the latest publication of each project. A new generate_reports call for the same
     * project replaces the entry, so get_report_status with the older publicationId gets
     * PUBLICATION_NOT_FOUND.
     */
    private final Map<String, ReportTools> publications = new HashMap<>();

    /**
     * Most recent publication across all projects. Only this one is checked for being unfinished,
     * both to refuse new analyses and publications and to refuse edits of its project.
     */
    private @Nullable ReportTools latestPublication;

    /**
     * Set by close() and never reset; from then on every tool call returns SESSION_CLOSING.
     */
    private boolean closing;

    ProjectTools(final JsonMapper json) {
        this.json = json;
    }

    /**
     * Builds every tool with its input and output schemas. Sub-schemas are immutable maps reused
     * in several places. An IOException from reading the manifest schema aborts the whole
     * registration.
     */
    List<SyncToolSpecification> specifications() throws IOException {
        final Map<String, Object> manifestSchema;
        // The schema stream is closed by try-with-resources even when parsing fails.
        try (InputStream schema = AnalysisManifestDefinition.openSchema()) {
            manifestSchema = json.readValue(schema, new TypeReference<>() {
            });
        }
        // Drops the top-level $schema keyword, because this document is embedded below as the
        // value of the manifest property rather than used as a root schema.
        manifestSchema.remove("$schema");
        // Shared by ids and paths; minLength 1 makes the validator reject an empty projectId or
        // path before call runs.
        final Map<String, Object> string = Map.of("type", "string", "minLength", 1);
        final Map<String, Object> projectId = schema(Map.of("projectId", string), "projectId");
        // Output of open_project and get_project. projectPath is optional because describe omits
        // it for a project that has no file yet.
        final Map<String, Object> opened = schema(Map.of("projectId", string, "projectPath", string,
                "sources", Map.of("type", "array", "items", string)), "projectId", "sources");
        final Map<String, Object> saved = schema(
                Map.of("projectId", string, "projectPath", string), "projectId", "projectPath");
        // Non-negative integer, reused for revisions and for counts.
        final Map<String, Object> count = Map.of("type", "integer", "minimum", 0);
        // Plain boolean schema, reused for every boolean field.
        final Map<String, Object> flag = Map.of("type", "boolean");
        // Allows null because analysisStatus writes null when a rate is missing or not valid.
        final Map<String, Object> percentage = Map.of("type", List.of("number", "null"),
                "minimum", 0, "maximum", 100);
        // Mirrors the summary map built by analysisStatus from the output's ComputationInfo.
        final Map<String, Object> analysisSummary = schema(Map.of(
                "requirementCount", count,
                "coverageStatusCounts", Map.of("type", "object", "additionalProperties", count),
                "coverageRate", percentage,
                "managementRate", percentage), "requirementCount", "coverageStatusCounts",
                "coverageRate", "managementRate");
        // Shared by analyze_project, get_analysis_status and cancel_analysis. Only four fields are
        // required because running and NOT_STARTED responses carry no result fields, summary or
        // error. CANCELLING appears only in the running response; the other states come from a
        // stored ExecutionState name.
        final Map<String, Object> status = schema(Map.of(
                "projectId", string,
                "configurationRevision", count,
                "analysisRevision", count,
                "resultRevision", count,
                "resultStale", flag,
                "resultId", string,
                "state", Map.of("type", "string",
                        "enum", List.of("NOT_STARTED", "RUNNING", "CANCELLING", "SUCCEEDED",
                                "FAILED", "CANCELLED")),
                "progress", Map.of("type", "integer", "minimum", 0, "maximum", 100),
                "summary", analysisSummary,
                "error", schema(Map.of("code", string, "message", string),
                        "code", "message")), "projectId", "state", "progress",
                "configurationRevision");
        // One schema per extraction field, chosen in the same order describeConfiguration uses to
        // read values, so patch and read agree. Syntax expressions are tested first, then the AI
        // effort enum, then a Boolean default value; anything else is literal text.
        final LinkedHashMap<String, Object> settingProperties = new LinkedHashMap<>();
        for (final Map.Entry<String, PropertyDefinition> field : EXTRACTION_FIELDS.entrySet()) {
            final PropertyDefinition property = field.getValue();
            final Map<String, Object> schema;
            if (ProjectProperties.syntaxExpressions().contains(property)) {
                schema = Map.of("type", "string", "description", "Java regular expression.");
            } else if (property == ProjectProperties.OPTION_AI_EFFORT) {
                // These names must be LlmSelection constants: editProject converts the string with
                // LlmSelection.valueOf, and an unknown name would raise IllegalArgumentException
                // and come back as INVALID_PROJECT_ARGUMENT.
                schema = Map.of("type", "string", "enum",
                        List.of("NONE", "SEMANTIC", "GENERATIVE_LOW", "GENERATIVE_HIGH"));
            } else if (property.getDefaultValue() instanceof Boolean) {
                schema = flag;
            } else {
                schema = Map.of("type", "string", "description", "Literal text.");
            }
            settingProperties.put(field.getKey(), schema);
        }
        // Item schema for the three filter lists and for requiredIdPattern.
        final Map<String, Object> regularExpression = Map.of("type", "string",
                "description", "Java regex matching the entire value.");
        // Relies on the order of EXTRACTION_LISTS: the first three names get arrays of regular
        // expressions. Moving a name in that list changes which kind of schema it receives.
        for (final String field : EXTRACTION_LISTS.subList(0, 3)) {
            settingProperties.put(field, Map.of("type", "array", "items", regularExpression));
        }
        // The remaining names are attribute definitions. Statement attributes accept two more
        // types and three more fields than coverage link attributes.
        for (final String field : EXTRACTION_LISTS.subList(3, EXTRACTION_LISTS.size())) {
            final boolean statement = field.equals("statementAttributes");
            final LinkedHashMap<String, Object> attributeProperties = new LinkedHashMap<>();
            attributeProperties.put("name", string);
            attributeProperties.put("marker", string);
            attributeProperties.put("type", Map.of("type", "string", "enum", (statement
                    ? List.of("YESNO", "TEXT", "MULTILINE_TEXT", "CELL_TEXT", "LIST")
                    : List.of("YESNO", "TEXT", "LIST"))));
            attributeProperties.put("description", Map.of("type", "string"));
            attributeProperties.put("allowedValues", Map.of("type", "string"));
            if (statement) {
                attributeProperties.put("endMarker", Map.of("type", "string"));
                attributeProperties.put("requiredIdPattern", regularExpression);
                attributeProperties.put("allowEmpty", flag);
            }
            // Each attribute must name its name, marker and type, and unknown attribute keys are
            // rejected.
            settingProperties.put(field, Map.of("type", "array", "items",
                    schema(attributeProperties, "name", "marker", "type")));
        }
        // Attribute lists are reported as plain objects when reading the configuration.
        final LinkedHashMap<String, Object> extractionSettingProperties = new LinkedHashMap<>(settingProperties);
        // Changes only the copy; settingProperties keeps the strict attribute schemas used by
        // settingsPatch below.
        for (final String field : EXTRACTION_LISTS.subList(3, EXTRACTION_LISTS.size())) {
            extractionSettingProperties.put(field, Map.of("type", "array", "items", Map.of("type", "object")));
        }
        // No setting is required, because describeConfiguration omits any field whose expression
        // cannot be read and reports it under expressionIssues instead.
        final Map<String, Object> settings = schema(extractionSettingProperties);
        // minProperties 1 rejects an empty patch. additionalProperties false restricts keys to
        // known setting names, which is why EXTRACTION_FIELDS.get in editProject finds every
        // non-list key of a validated patch.
        final Map<String, Object> settingsPatch = Map.of("type", "object",
                "additionalProperties", false, "properties", settingProperties, "minProperties", 1);
        // Input-only mode choices; in the source description, mode is a plain string because it
        // reports any PARSINGMODE name.
        final Map<String, Object> mode = Map.of("type", "string", "enum", List.of("SYNTAX", "HEADING"));
        // Two to ten uppercase letters, digits or underscores. For example, SRS_01 passes and Ab
        // fails. Output identifiers are unconstrained.
        final Map<String, Object> identifier = Map.of("type", "string", "pattern", "^[A-Z0-9_]{2,10}$");
        // Mirrors each map built for model.files() in describeConfiguration; kind is FILE for a
        // single file and FOLDER otherwise.
        final Map<String, Object> source = schema(Map.of(
                "path", string,
                "identifier", Map.of("type", "string"),
                "mode", string,
                "kind", Map.of("type", "string", "enum", List.of("FILE", "FOLDER")),
                "editableModes", Map.of("type", "array", "items", mode)),
                "path", "identifier", "mode", "kind", "editableModes");
        // resultRevision, resultId and resultStale are optional because includeRevisions adds them
        // only when a successful result is retained; expressionIssues appears only when non-empty.
        final Map<String, Object> configuration = schema(Map.ofEntries(
                        Map.entry("projectId", string),
                        Map.entry("configurationRevision", count),
                        Map.entry("resultRevision", count),
                        Map.entry("resultId", string),
                        Map.entry("resultStale", flag),
                        Map.entry("advancedSyntax", flag),
                        Map.entry("settings", settings),
                        Map.entry("expressionIssues",
                                Map.of("type", "object", "additionalProperties", string)),
                        Map.entry("declaredVersionMarker",
                                Map.of("type", "string",
                                        "description", "Literal text, empty when disabled.")),
                        Map.entry("extendedVersion", flag),
                        Map.entry("sources", Map.of("type", "array", "items", source))),
                "projectId", "configurationRevision", "advancedSyntax", "settings", "sources",
                "declaredVersionMarker", "extendedVersion");
        // Mirrors the payload built at the end of editProject.
        final Map<String, Object> mutation = schema(Map.of(
                "projectId", string,
                "configurationRevision", count,
                "resultRevision", count,
                "resultStale", flag,
                "resultId", string,
                "changed", flag,
                "syntaxConverted", flag),
                "projectId", "configurationRevision", "changed", "syntaxConverted");
        // A project is opened either from a .cover path or from a manifest with its base directory.
        final LinkedHashMap<String, Object> openInput = new LinkedHashMap<>();
        openInput.put("type", "object");
        openInput.put("properties", Map.of(
                "projectPath", string,
                "manifest", manifestSchema,
                "baseDirectory", string));
        openInput.put("additionalProperties", false);
        // The two shapes are made exclusive by counting properties. For example, {projectPath,
        // baseDirectory} has two properties, so it fails the first branch (maxProperties 1) and
        // the second branch (manifest missing).
        openInput.put("oneOf", List.of(
                Map.of("required", List.of("projectPath"), "maxProperties", 1),
                Map.of("required", List.of("manifest", "baseDirectory"), "maxProperties", 2)));
        // Page size accepted by paged inspection tools, from 1 to 50 items.
        final Map<String, Object> pageLimit = Map.of("type", "integer", "minimum", 1,
                "maximum", RequirementTools.MAX_PAGE_SIZE);
        // The upper bound keeps an offset within the range of an int.
        final Map<String, Object> pageOffset = Map.of("type", "integer", "minimum", 0,
                "maximum", Integer.MAX_VALUE);
        // The status filter of list_requirements accepts exactly the names REQSTATUS.list()
        // returns.
        final ArrayList<String> requirementStatuses = new ArrayList<>();
        for (final REQSTATUS requirementStatus : REQSTATUS.list()) {
            requirementStatuses.add(requirementStatus.name());
        }
        // Generic page; nextOffset is optional.
        final Map<String, Object> page = schema(Map.of(
                        "items", Map.of("type", "array", "items", Map.of("type", "object")),
                        "total", count, "offset", pageOffset, "limit", pageLimit,
                        "nextOffset", pageOffset),
                "items", "total", "offset", "limit");
        // Common fields of every inspection result, copied into a LinkedHashMap because Map.of is
        // immutable and more keys are added below.
        final LinkedHashMap<String, Object> inspectionProperties = new LinkedHashMap<>(Map.of(
                "projectId", string, "configurationRevision", count, "resultRevision", count,
                "resultStale", flag, "resultId", string));
        // requirements, files and sections are pages; requirement and traceability are free-form
        // objects.
        inspectionProperties.put("requirements", page);
        inspectionProperties.put("requirement", Map.of("type", "object"));
        inspectionProperties.put("files", page);
        inspectionProperties.put("sections", page);
        inspectionProperties.put("traceability", Map.of("type", "object"));
        final LinkedHashMap<String, Object> inspectionOutputSchema = new LinkedHashMap<>(schema(
                inspectionProperties, "projectId", "configurationRevision",
                "resultRevision", "resultStale", "resultId"));
        // Exactly one content key may appear, so a payload holding both requirements and files
        // fails this schema.
        inspectionOutputSchema.put("oneOf", List.of(
                Map.of("required", List.of("requirements")),
                Map.of("required", List.of("requirement")),
                Map.of("required", List.of("files")),
                Map.of("required", List.of("sections")),
                Map.of("required", List.of("traceability"))));
        // In listings, width and height are optional; the single-image result below requires them
        // and fixes the MIME type to PNG.
        final Map<String, Object> imageSummary = schema(Map.of(
                "imageRef", string,
                "order", count,
                "width", count,
                "height", count),
                "imageRef", "order");
        final Map<String, Object> imagePage = schema(Map.of(
                        "items", Map.of("type", "array", "items", imageSummary),
                        "total", count,
                        "offset", pageOffset,
                        "limit", pageLimit,
                        "nextOffset", pageOffset),
                "items", "total", "offset", "limit");
        final Map<String, Object> image = schema(Map.of(
                "imageRef", string,
                "order", count,
                "width", count,
                "height", count,
                "mimeType", Map.of("const", RequirementImageTools.PNG)),
                "imageRef", "order", "width", "height", "mimeType");
        // Fields shared by the list and single-image results. Unlike the configuration, both
        // results require the result fields, since an image is read only from a retained result.
        final Map<String, Map<String, Object>> imageResultProperties = Map.of(
                "projectId", string,
                "configurationRevision", count,
                "resultRevision", count,
                "resultStale", flag,
                "resultId", string,
                "requirementId", string);
        final LinkedHashMap<String, Object> imageListProperties = new LinkedHashMap<>(imageResultProperties);
        imageListProperties.put("images", imagePage);
        final Map<String, Object> imageList = schema(imageListProperties,
                "projectId", "configurationRevision", "resultRevision", "resultStale",
                "resultId", "requirementId", "images");
        final LinkedHashMap<String, Object> imageOutputProperties = new LinkedHashMap<>(imageResultProperties);
        imageOutputProperties.put("image", image);
        final Map<String, Object> imageOutput = schema(imageOutputProperties,
                "projectId", "configurationRevision", "resultRevision", "resultStale",
                "resultId", "requirementId", "image");
        // Bounds exploration to depth 0 to 20, 1 to 200 nodes and 1 to 500 links. resultId is
        // optional, so the retained result is used when it is omitted.
        final Map<String, Object> traceabilityInput = schema(Map.of(
                        "projectId", string, "resultId", string, "requirementId", string,
                        "direction", Map.of("type", "string", "enum", List.of("upstream", "downstream")),
                        "maxDepth", Map.of("type", "integer", "minimum", 0, "maximum", TraceabilityTools.MAX_DEPTH),
                        "maxNodes", Map.of("type", "integer", "minimum", 1, "maximum", TraceabilityTools.MAX_NODES),
                        "maxLinks", Map.of("type", "integer", "minimum", 1, "maximum", TraceabilityTools.MAX_LINKS)),
                "projectId", "requirementId", "direction");
        // Item schema for the formats array of list_report_formats.
        final Map<String, Object> reportFormat = schema(Map.of(
                "format", string,
                "available", flag,
                "requiredCapability", string,
                "requiresExistingReport", flag,
                "existingReportExtensions", Map.of("type", "array", "items", string)),
                "format", "available", "requiredCapability",
                "requiresExistingReport", "existingReportExtensions");
        // One requested report. existingReportPath and replaceExisting are optional.
        final Map<String, Object> reportSelection = schema(Map.of(
                "format", string,
                "destinationPath", string,
                "existingReportPath", string,
                "replaceExisting", flag),
                "format", "destinationPath");
        // Result of generate_reports and get_report_status.
        final Map<String, Object> publication = schema(Map.of(
                "projectId", string,
                "resultId", string,
                "publicationId", string,
                "state", Map.of("type", "string",
                        "enum", List.of("RUNNING", "SUCCEEDED", "FAILED", "CANCELLED")),
                "progress", Map.of("type", "integer", "minimum", 0, "maximum", 100),
                "requestedReportCount", count,
                "reports", Map.of("type", "array",
                        "items", schema(Map.of("format", string, "path", string),
                                "format", "path"))),
                "projectId", "resultId", "publicationId", "state", "progress",
                "requestedReportCount", "reports");
        // Each name here is also the string that call dispatches on. The boolean only sets
        // readOnlyHint. close_project reuses the projectId schema as its output because it answers
        // with just the id. list_report_formats takes schema(Map.of()), which rejects any
        // argument.
        return List.of(
                tool("open_project", false,
                        "Open a .cover file or prepare an unsaved project from a manifest.",
                        openInput, opened),
                tool("get_project", true, "Consult the declared sources of an open project.",
                        projectId, opened),
                tool("save_project_as", false,
                        "Save the project to a new .cover path and adopt that copy.",
                        schema(Map.of("projectId", string, "destinationPath", string),
                                "projectId", "destinationPath"), saved),
                tool("close_project", false, "Close the project without saving.",
                        projectId, projectId),
                tool("analyze_project", false,
                        "Start an analysis in the background. Only one analysis can run per session.",
                        projectId, status),
                tool("get_analysis_status", true,
                        "Read analysis progress and the result summary or application error.",
                        projectId, status),
                tool("cancel_analysis", false,
                        "Request a cooperative stop, then poll the analysis status.",
                        projectId, status),
                tool("list_report_formats", true,
                        "List installed report and export formats, license availability and prerequisites.",
                        schema(Map.of()), schema(Map.of("formats",
                                Map.of("type", "array", "items", reportFormat)), "formats")),
                tool("generate_reports", false,
                        "Publish reports from the specified current result. Poll get_report_status.",
                        schema(Map.of("projectId", string, "resultId", string,
                                        "reports", Map.of("type", "array", "minItems", 1,
                                                "items", reportSelection)),
                                "projectId", "resultId", "reports"), publication),
                tool("get_report_status", true,
                        "Read publication progress and the paths actually produced.",
                        schema(Map.of("projectId", string, "publicationId", string),
                                "projectId", "publicationId"), publication),
                tool("get_project_configuration", true,
                        "Read extraction settings, sources and result freshness.",
                        projectId, configuration),
                tool("update_extraction_settings", false,
                        "Apply an extraction patch. Each supplied list replaces the existing list.",
                        schema(Map.of("projectId", string, "settings", settingsPatch),
                                "projectId", "settings"), mutation),
                tool("list_requirements", true,
                        "List or search analyzed requirements with optional status, file and section filters.",
                        schema(Map.of(
                                        "projectId", string, "resultId", string, "query", string,
                                        "exact", flag, "status",
                                        Map.of("type", "string", "enum", requirementStatuses),
                                        "filePath", string, "sectionId", string, "leaf", flag,
                                        "offset", pageOffset, "limit", pageLimit),
                                "projectId"), inspectionOutputSchema),
                tool("get_requirement", true,
                        "Read the analyzed requirement, its declarations, links and diagnostics.",
                        schema(Map.of(
                                        "projectId", string, "resultId", string,
                                        "requirementId", string, "offset", pageOffset,
                                        "limit", pageLimit, "textOffset", pageOffset,
                                        "coverageAttributeOffset", pageOffset),
                                "projectId", "requirementId"), inspectionOutputSchema),
                tool("list_requirement_images", true,
                        "List image references in the analyzed body in extraction order.",
                        schema(Map.of(
                                        "projectId", string, "resultId", string,
                                        "requirementId", string, "offset", pageOffset,
                                        "limit", pageLimit),
                                "projectId", "requirementId"), imageList),
                tool("get_requirement_image", true,
                        "Retrieve one image from an analyzed requirement as PNG.",
                        schema(Map.of("projectId", string, "resultId", string,
                                        "requirementId", string, "imageRef", string),
                                "projectId", "resultId", "requirementId", "imageRef"), imageOutput),
                tool("list_result_sources", true,
                        "List analyzed files, or sections within an analyzed file.",
                        schema(Map.of(
                                        "projectId", string, "resultId", string,
                                        "filePath", string, "offset", pageOffset,
                                        "limit", pageLimit),
                                "projectId"), inspectionOutputSchema),
                tool("explore_traceability", true,
                        "Follow Coverage Links upstream to needs or downstream to covering requirements.",
                        traceabilityInput, inspectionOutputSchema),
                tool("add_source", false,
                        "Append a readable file. The default extraction mode is SYNTAX.",
                        schema(Map.of("projectId", string, "path", string,
                                        "identifier", identifier, "mode", mode),
                                "projectId", "path"), mutation),
                tool("update_source", false,
                        "Edit or replace an individual file identified by its declared absolute path.",
                        schema(Map.of("projectId", string, "sourcePath", string, "path", string,
                                        "identifier", identifier, "mode", mode),
                                "projectId", "sourcePath"), mutation),
                tool("remove_source", false, "Remove an individual source from the project.",
                        schema(Map.of("projectId", string, "sourcePath", string),
                                "projectId", "sourcePath"), mutation));
    }

    /**
     * Closed object schema: additionalProperties false rejects unknown keys. With no required
     * names, every property is optional.
     */
    private static Map<String, Object> schema(final Map<String, Object> properties, final String... required) {
        return Map.of("type", "object", "additionalProperties", false,
                "properties", properties, "required", List.of(required));
    }

    /**
     * Wraps the tool's own output schema in a oneOf with a generic error schema, so both success
     * and error payloads match the declared output. The handler validates the arguments itself and
     * calls call only when they pass.
     */
    private SyncToolSpecification tool(final String name, final boolean readOnly,
            final String description, final Map<String, Object> input, final Map<String, Object> output) {
        final Map<String, Object> string = Map.of("type", "string");
        final Map<String, Object> count = Map.of("type", "integer", "minimum", 0);
        // The union of keys that error payloads in this class may carry, for example
        // activeProjectId from busyError and field, index and reason from the regex error.
        final Map<String, Object> baseErrorProperties = Map.ofEntries(
                        Map.entry("code", string),
                        Map.entry("message", string),
                        Map.entry("activeProjectId", string),
                        Map.entry("activeProjectPath", string),
                        Map.entry("field", string),
                        Map.entry("index", Map.of("type", "integer", "minimum", -1)),
                        Map.entry("reason", string),
                        Map.entry("maximum", count),
                        Map.entry("actual", count),
                        Map.entry("requirementId", string),
                        Map.entry("projectId", string),
                        Map.entry("configurationRevision", count),
                        Map.entry("resultRevision", count),
                        Map.entry("resultId", string),
                        Map.entry("resultStale", Map.of("type", "boolean")),
                        Map.entry("publicationId", string),
                        Map.entry("state", string),
                        Map.entry("progress", count),
                        Map.entry("requestedReportCount", count),
                        Map.entry("reports", Map.of("type", "array",
                                "items", schema(Map.of("format", string, "path", string),
                                        "format", "path"))));
        // Requires code and message, which error() always supplies by replacing a null message
        // with the code.
        final Map<String, Object> error = schema(baseErrorProperties, "code", "message");
        final Tool.Builder tool = Tool.builder(name, input).description(description)
                .outputSchema(Map.of("type", "object", "oneOf", List.of(output, error)));
        // Write tools get no annotations at all.
        if (readOnly) {
            tool.annotations(ToolAnnotations.builder().readOnlyHint(true).build());
        }
        return new SyncToolSpecification(tool.build(), (exchange, request) -> {
            final Map<String, Object> raw = request.arguments();
            // Validates against the same map given to Tool.builder; missing arguments count as an
            // empty object, so required fields still fail.
            final ValidationResponse validation = McpJsonDefaults.getSchemaValidator()
                    .validate(input, raw == null ? Map.of() : raw);
            if (!validation.valid()) {
                // Invalid arguments never reach call, so this path does not check closing and
                // takes no lock.
                return error("INVALID_PROJECT_ARGUMENT", validation.errorMessage());
            }
            // call is synchronized, so requests coming from several threads run one at a time.
            return call(name, raw == null ? Map.of() : raw);
        });
    }

    /**
     * Single dispatcher, serialized on the instance monitor. The order is: closing check,
     * argument-free tools, open_project, projectId lookup, busy checks, then the per-tool switch.
     * Exceptions are mapped to error codes at the end, so callers receive a CallToolResult in
     * every case except an Error.
     */
    private synchronized CallToolResult call(final String name, final Map<String, Object> input) {
        try {
            // Checked first so that no tool touches state close() is about to clear.
            if (this.closing) {
                return error("SESSION_CLOSING", "The MCP session is closing.");
            }
            // Handled before the projectId lookup because its input has no projectId.
            if (name.equals("list_report_formats")) {
                return result(ReportTools.catalog(), false);
            }
            if (name.equals("open_project")) {
                Path projectFile;
                final ReqProject model;
                // The input schema guarantees either projectPath alone or manifest with
                // baseDirectory.
                if (input.get("projectPath") instanceof String projectPath) {
                    // coverPath rejects relative paths and names without .cover. The stored path
                    // is then replaced by the one the opened model reports, which later responses
                    // and busy messages use.
                    projectFile = coverPath(projectPath);
                    model = ReqProject.openForAutomation(projectFile.toFile());
                    projectFile = Objects.requireNonNull(model.getProjectFilePath()).toPath();
                } else {
                    // The canonical path resolves links and relative segments. readAttributes
                    // throws NoSuchFileException for a missing directory, which the handler maps
                    // to RuntimeError.E06.
                    final Path baseDirectory = absolutePath(input.get("baseDirectory")).toFile()
                            .getCanonicalFile().toPath();
                    // An existing non-directory becomes INVALID_PROJECT_ARGUMENT.
                    if (!Files.readAttributes(baseDirectory, BasicFileAttributes.class).isDirectory()) {
                        throw new IllegalArgumentException("baseDirectory must be a directory");
                    }
                    // Left null so that describe omits projectPath and busyError omits
                    // activeProjectPath; save_project_as later supplies a real file.
                    projectFile = null;
                    model = AnalysisManifestDefinition.prepare(json.valueToTree(input.get("manifest")),
                            baseDirectory.resolve("unsaved.cover"), baseDirectory);
                    // Clears the declared version marker, which the configuration output describes
                    // as empty when disabled.
                    model.putString(ProjectProperties.VERSION, "");
                }
                // Each open gets a new id and model, so opening the same file twice yields two
                // independent projects.
                final String id = UUID.randomUUID().toString();
                // Built before registering, so if describe throws, no project is left in the map.
                final Map<String, Object> payload = describe(id, model, projectFile);
                this.projects.put(id, new OpenProject(model, projectFile, 0, null));
                return result(payload, false);
            }
            // Every remaining tool requires projectId in its input schema.
            final String projectId = Objects.requireNonNull((String) input.get("projectId"));
            final OpenProject opened = this.projects.get(projectId);
            if (opened == null) {
                return error("PROJECT_NOT_FOUND", "Unknown or closed projectId");
            }
            // Field snapshots reused by the busy checks and the switch below.
            final ActiveAnalysis active = this.activeAnalysis;
            final ReportTools publication = this.latestPublication;
            // True only when the running analysis belongs to this project; a run on another
            // project still blocks analyze_project and generate_reports.
            final boolean analysisInProgress = active != null && active.projectId.equals(projectId);
            // Considers only the latest publication, whichever project it belongs to.
            final boolean publicationInProgress = publication != null && !publication.isFinished();
            // Operations that modify or release the project wait for its analysis and publication.
            if (List.of("save_project_as", "close_project", "update_extraction_settings",
                    "add_source", "update_source", "remove_source").contains(name)) {
                // Because edits are refused here, the revision recorded by runAnalysis equals the
                // revision when the run started.
                if (analysisInProgress) {
                    return busyError(Objects.requireNonNull(active), "PROJECT_BUSY");
                }
                // A publication of another project does not block edits of this one.
                if (publicationInProgress && Objects.requireNonNull(publication).projectId().equals(projectId)) {
                    return publicationBusy(publication, "PROJECT_BUSY");
                }
            }
            return switch (name) {
                case "get_project" -> result(describe(projectId, opened.model(), opened.path()), false);
                case "get_project_configuration" -> result(describeConfiguration(projectId, opened), false);
                // Every inspection tool needs a retained successful output.
                case "list_requirements", "get_requirement", "list_requirement_images",
                        "get_requirement_image", "explore_traceability", "list_result_sources" -> {
                    final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
                    payload.put("projectId", projectId);
                    includeRevisions(payload, opened);
                    final AnalysisResult retainedAnalysis = opened.analysis();
                    // analyze_project clears the retained result, so inspections during a run, and
                    // after a failed or cancelled run, answer NO_ANALYSIS_RESULT.
                    if (retainedAnalysis == null || retainedAnalysis.output() == null) {
                        payload.put("code", "NO_ANALYSIS_RESULT");
                        payload.put("message", "No successful analysis result is available for this project");
                        yield result(payload, true);
                    }
                    // resultId is optional here except for get_requirement_image. Omitting it
                    // reads the current retained result; a different id answers RESULT_CHANGED.
                    final String requestedResultId = (String) input.get("resultId");
                    if (requestedResultId != null && !requestedResultId.equals(retainedAnalysis.id())) {
                        payload.put("code", "RESULT_CHANGED");
                        payload.put("message", "resultId does not match the retained result for this project");
                        yield result(payload, true);
                    }
                    final Output retainedOutput = Objects.requireNonNull(retainedAnalysis.output());
                    // Image tools can return an extra ImageContent. Whether the call failed is
                    // decided by whether the helper put a code into the payload.
                    if (name.equals("list_requirement_images") || name.equals("get_requirement_image")) {
                        final var image = RequirementImageTools.inspect(retainedOutput, input, payload);
                        yield result(payload, payload.containsKey("code"), image);
                    }
                    final boolean succeeded;
                    // Each retained result carries its own TraceabilityTools instance.
                    if (name.equals("explore_traceability")) {
                        succeeded = retainedAnalysis.traceability().explore(retainedOutput, input, payload);
                    } else {
                        // Receives the coverage attribute names captured when the analysis
                        // finished, not names derived from the current configuration.
                        succeeded = RequirementTools.inspect(name, retainedOutput,
                                retainedAnalysis.coverageAttributes(), input, payload);
                    }
                    yield result(payload, !succeeded);
                }
                case "update_extraction_settings", "add_source", "update_source", "remove_source" ->
                        editProject(name, projectId, opened, input);
                // The projectId now refers to the copy with the same revision and analysis, so the
                // retained result is not marked stale. An existing destination that raises
                // FileAlreadyExistsException is answered with DESTINATION_EXISTS.
                case "save_project_as" -> {
                    final ReqProject copy = opened.model().saveAsNew(coverPath(input.get("destinationPath")).toFile());
                    final Path copyPath = Objects.requireNonNull(copy.getProjectFilePath()).toPath();
                    this.projects.put(projectId, new OpenProject(copy, copyPath,
                            opened.revision(), opened.analysis()));
                    yield result(Map.of("projectId", projectId, "projectPath", copyPath.toString()), false);
                }
                // The busy checks above ensure that neither an analysis nor an unfinished latest
                // publication of this project is running. latestPublication is cleared only when
                // it belongs to this project.
                case "close_project" -> {
                    this.projects.remove(projectId);
                    this.publications.remove(projectId);
                    if (publication != null && publication.projectId().equals(projectId)) {
                        this.latestPublication = null;
                    }
                    yield result(Map.of("projectId", projectId), false);
                }
                // Only one analysis per session: any running analysis answers ANALYSIS_BUSY, and
                // any unfinished latest publication answers PUBLICATION_BUSY.
                case "analyze_project" -> {
                    if (active != null) {
                        yield busyError(active, "ANALYSIS_BUSY");
                    }
                    if (publicationInProgress) {
                        yield publicationBusy(Objects.requireNonNull(publication), "PUBLICATION_BUSY");
                    }
                    // The slot is claimed before the thread starts. The worker cannot enter its
                    // synchronized blocks until this call returns, so it sees the map entry
                    // written below.
                    final ActiveAnalysis started = new ActiveAnalysis(projectId);
                    this.activeAnalysis = started;
                    try {
                        Thread.ofPlatform().daemon().name("lanreren-mcp-analysis")
                                .start(() -> runAnalysis(started));
                    } catch (final RuntimeException | Error failure) {
                        this.activeAnalysis = null;
                        throw failure;
                    }
                    // Drops the previous result so that status and inspections do not present it
                    // while the new run is in progress.
                    this.projects.put(projectId, new OpenProject(opened.model(), opened.path(),
                            opened.revision(), null));
                    yield result(Map.of("projectId", projectId, "state", "RUNNING", "progress", 0,
                            "configurationRevision", opened.revision(), "analysisRevision", opened.revision()), false);
                }
                // Cancellation is cooperative and applies only to this project's own run. Status
                // shows CANCELLING until the worker records its outcome; for another project this
                // only reports status.
                case "cancel_analysis" -> {
                    if (analysisInProgress) {
                        Objects.requireNonNull(active).requestStop();
                    }
                    yield analysisStatus(projectId, opened, analysisInProgress ? active : null);
                }
                case "get_analysis_status" -> analysisStatus(projectId, opened, analysisInProgress ? active : null);
                // Report generation waits for any analysis and for any unfinished latest
                // publication.
                case "generate_reports" -> {
                    if (active != null) {
                        yield busyError(active, "ANALYSIS_BUSY");
                    }
                    if (publicationInProgress) {
                        yield publicationBusy(Objects.requireNonNull(publication), "PUBLICATION_BUSY");
                    }
                    yield generateReports(projectId, opened, input);
                }
                // Only the latest publication of this project can be read; an older id, or one
                // from another project, answers PUBLICATION_NOT_FOUND.
                case "get_report_status" -> {
                    final ReportTools requestedPublication = this.publications.get(projectId);
                    if (requestedPublication == null
                            || !requestedPublication.id().equals(input.get("publicationId"))) {
                        yield error("PUBLICATION_NOT_FOUND", "Unknown or replaced publicationId for this project");
                    }
                    final Map<String, Object> status = requestedPublication.status();
                    yield result(status, status.containsKey("code"));
                }
                // Not reached for registered tools, since their names come from tool(). The
                // exception becomes INVALID_PROJECT_ARGUMENT.
                default -> throw new IllegalArgumentException("Unknown project operation");
            };
        } catch (final ReqException failure) {
            // Catch order matters: the three file exceptions extend IOException, and
            // PatternSyntaxException extends IllegalArgumentException. Each must therefore come
            // before its superclass, which is in turn caught before RuntimeException.
            return error(failure.getCode().getCode(), failure.getMessage());
        } catch (final FileAlreadyExistsException failure) {
            return error("DESTINATION_EXISTS", failure.toString());
        } catch (final NoSuchFileException failure) {
            // Missing files and refused access are reported with application error codes instead
            // of PROJECT_IO_ERROR.
            return error(RuntimeError.E06.getCode(), failure.toString());
        } catch (final AccessDeniedException failure) {
            return error(RuntimeError.E37.getCode(), failure.toString());
        } catch (final PatternSyntaxException failure) {
            // Report the public field name when the invalid pattern is a known property identifier.
            String field = failure.getPattern();
            // For example, when the exception's pattern text equals the ID of BEGIN_STATEMENT,
            // field becomes statementPrefix; otherwise the pattern text itself is reported.
            for (final Map.Entry<String, PropertyDefinition> candidate : EXTRACTION_FIELDS.entrySet()) {
                if (candidate.getValue().getID().equals(failure.getPattern())) {
                    field = candidate.getKey();
                    break;
                }
            }
            // Built directly, not through error(), so that field, index and reason accompany code
            // and message; index may be -1.
            return result(Map.of("code", RuntimeError.E11.getCode(),
                    "message", "Invalid Java regular expression for " + field,
                    "field", field, "index", failure.getIndex(),
                    "reason", failure.getDescription()), true);
        } catch (final IllegalArgumentException failure) {
            // toString prefixes the message with the exception class name; InvalidPathException
            // from Path.of also ends here.
            return error("INVALID_PROJECT_ARGUMENT", failure.toString());
        } catch (final IOException failure) {
            return error("PROJECT_IO_ERROR", failure.toString());
        } catch (final RuntimeException failure) {
            // Logs the stack trace but returns only a generic message.
            LOGGER.error("Project operation failed", failure);
            return error("PROJECT_ERROR", "Project operation failed. See the application log.");
        }
    }

    /**
     * Starts a publication only for the exact retained result that is still current. For example,
     * a result recorded at revision 2 after one more edit (configuration at 3) answers
     * RESULT_STALE.
     */
    private CallToolResult generateReports(final String projectId, final OpenProject opened,
            final Map<String, Object> input) throws ReqException {
        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("projectId", projectId);
        includeRevisions(payload, opened);
        final AnalysisResult retained = opened.analysis();
        if (retained == null || retained.output() == null) {
            payload.put("code", "NO_ANALYSIS_RESULT");
            payload.put("message", "No successful analysis result is available for this project");
        } else if (!retained.id().equals(input.get("resultId"))) {
            payload.put("code", "RESULT_CHANGED");
            payload.put("message", "resultId does not match the retained result for this project");
        } else if (retained.revision() != opened.revision()) {
            payload.put("code", "RESULT_STALE");
            payload.put("message", "The retained result is obsolete for the current project configuration");
        }
        if (payload.containsKey("code")) {
            return result(payload, true);
        }
        final AnalysisResult requestedResult = Objects.requireNonNull(retained);
        final Output output = Objects.requireNonNull(requestedResult.output());
        // The reports array is required by the input schema, with at least one entry.
        final ReportTools job = new ReportTools(projectId, requestedResult.id(),
                (List<?>) Objects.requireNonNull(input.get("reports")));
        // Runs on its own daemon thread with the model and output captured now. The assignments
        // below happen under the same lock, so other calls see both at once.
        Thread.ofPlatform().daemon().name("lanreren-mcp-publication")
                .start(() -> job.run(opened.model(), output));
        // Replaces the project's earlier publication, whose id then becomes unknown to
        // get_report_status.
        this.latestPublication = job;
        this.publications.put(projectId, job);
        return result(job.admitted(), false);
    }

    /**
     * Tells the client which project and publication hold the session busy.
     */
    private CallToolResult publicationBusy(final ReportTools publication, final String code) {
        return result(Map.of("code", code, "message",
                "A report publication is still in progress",
                "activeProjectId", publication.projectId(),
                "publicationId", publication.id()), true);
    }

    /**
     * Runs on the worker thread. The analysis itself runs without the lock so tool calls stay
     * responsive, and shared state is touched only in the two synchronized blocks.
     */
    private void runAnalysis(final ActiveAnalysis active) {
        final ExecutionContext context = new ExecutionContext(active.progress);
        OutputMutable output = null;
        ReqException unexpected = null;
        try {
            final ReqProject model;
            synchronized (this) {
                // The project is still present: close_project is refused while its analysis runs,
                // and close() clears the map only after this worker finishes.
                model = Objects.requireNonNull(this.projects.get(active.projectId)).model();
            }
            output = OutFactory.getInstance().createOutput();
            ProjectExecutionService.analyze(model, output, context);
        } catch (final RuntimeException | LinkageError failure) {
            if (context.getExecutionError() == null) {
                LOGGER.error("Analysis worker failed", failure);
                unexpected = new ReqException(RuntimeError.E15, failure, failure.toString());
            }
        } finally {
            // The outcome is always recorded and the analysis slot released, whatever happened.
            synchronized (this) {
                // The inner finally releases the slot and completes the future even if recording
                // the outcome throws.
                try {
                    final OpenProject current = Objects.requireNonNull(this.projects.get(active.projectId));
                    ExecutionState state = context.getExecutionState();
                    // If analyze returns without a final state, the run is recorded as FAILED.
                    if (state == ExecutionState.NOT_STARTED || state == ExecutionState.RUNNING) {
                        state = ExecutionState.FAILED;
                    }
                    ReqException error = context.getExecutionError();
                    // Guarantees that a FAILED outcome carries an error: the wrapped unexpected
                    // exception when there is one, otherwise a generic E15.
                    if (state == ExecutionState.FAILED && error == null) {
                        error = unexpected != null ? unexpected
                                : new ReqException(RuntimeError.E15);
                    }
                    // Output and coverage attribute names are kept only on SUCCEEDED; progress is
                    // a final snapshot, and each outcome receives a new id and traceability
                    // helper.
                    final var analysis = new AnalysisResult(state, active.progress.getProgress(),
                            state == ExecutionState.SUCCEEDED ? output : null, current.revision(), error,
                            state == ExecutionState.SUCCEEDED
                                    ? ProjectPreparation.coverageAttributeNames(current.model())
                                    : List.of(),
                            UUID.randomUUID().toString(), new TraceabilityTools());
                    this.projects.put(active.projectId, new OpenProject(current.model(), current.path(),
                            current.revision(), analysis));
                } finally {
                    // Cleared before completing the future. A close() waiting on join resumes once
                    // this block releases the lock.
                    this.activeAnalysis = null;
                    active.finished.complete(null);
                }
            }
        }
    }

    /**
     * Three response shapes: a running snapshot when active is given, NOT_STARTED when nothing is
     * retained, otherwise the stored outcome with an optional error and summary.
     */
    private CallToolResult analysisStatus(final String projectId, final OpenProject opened,
            final @Nullable ActiveAnalysis active) {
        if (active != null) {
            return result(Map.of("projectId", projectId,
                    "state", active.stopping ? "CANCELLING" : "RUNNING",
                    "progress", active.progress.getProgress(),
                    "configurationRevision", opened.revision(),
                    "analysisRevision", opened.revision()), false);
        }
        final AnalysisResult analysis = opened.analysis();
        // Also reached while another project's analysis runs, because call passes active only for
        // this project's own run.
        if (analysis == null) {
            return result(Map.of("projectId", projectId, "state", "NOT_STARTED", "progress", 0,
                    "configurationRevision", opened.revision()), false);
        }
        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("projectId", projectId);
        includeRevisions(payload, opened);
        // Revision the result was recorded for; configurationRevision may be higher after later
        // edits.
        payload.put("analysisRevision", analysis.revision());
        payload.put("state", analysis.state().name());
        payload.put("progress", analysis.progress());
        if (analysis.error() != null) {
            final ReqException failure = analysis.error();
            final String code = failure.getCode().getCode();
            // Falls back to the code when the exception has no message, since the status schema
            // requires a message.
            payload.put("error", Map.of("code", code,
                    "message", Objects.requireNonNullElse(failure.getMessage(), code)));
        }
        if (analysis.output() != null) {
            final ComputationInfo information = analysis.output().getComputationInfo();
            // Only statuses with a positive count appear; a status with no requirements is left
            // out.
            final LinkedHashMap<String, Integer> statusCounts = new LinkedHashMap<>();
            for (final REQSTATUS requirementStatus : REQSTATUS.list()) {
                final int count = information.getRequirementCount(requirementStatus);
                if (count > 0) {
                    statusCounts.put(requirementStatus.name(), count);
                }
            }
            final LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
            summary.put("requirementCount", information.getRequirementCount());
            summary.put("coverageStatusCounts", statusCounts);
            final Rate coverageRate = information.getCoverageRate();
            final Rate managementRate = information.getManagementRate();
            // A missing or invalid rate is written as null, as the percentage schema allows.
            summary.put("coverageRate",
                    coverageRate != null && coverageRate.isValid() ? coverageRate.toFloat() : null);
            summary.put("managementRate",
                    managementRate != null && managementRate.isValid() ? managementRate.toFloat() : null);
            payload.put("summary", summary);
        }
        return result(payload, false);
    }

    /**
     * Applies a settings patch or a source edit and bumps the revision only when the model reports
     * a change, so a no-op edit leaves a current result fresh. The earlier analysis is kept and is
     * then reported as stale.
     */
    private CallToolResult editProject(final String operation, final String id, final OpenProject current,
            final Map<String, Object> input) throws IOException, ReqException {
        final ReqProject model = current.model();
        // Read before the edit so the response can tell whether this edit switched advanced syntax
        // on.
        final boolean syntaxBefore = model.getBoolean(ProjectProperties.OPTION_ADVREGEXP);
        final boolean modified;
        if (operation.equals("update_extraction_settings")) {
            final LinkedHashMap<PropertyDefinition, Object> values = new LinkedHashMap<>();
            final LinkedHashMap<String, List<?>> lists = new LinkedHashMap<>();
            final var settings = (Map<?, ?>) Objects.requireNonNull(input.get("settings"));
            for (final Map.Entry<?, ?> entry : settings.entrySet()) {
                // List keys are collected separately and passed whole. Any other key was limited
                // by the patch schema to a name in EXTRACTION_FIELDS.
                if (entry.getKey() instanceof String key && EXTRACTION_LISTS.contains(key)) {
                    lists.put(key, (List<?>) Objects.requireNonNull(entry.getValue()));
                } else {
                    final PropertyDefinition property = Objects.requireNonNull(EXTRACTION_FIELDS.get(entry.getKey()));
                    final Object value = Objects.requireNonNull(entry.getValue());
                    // aiEffort arrives as a constant name and is stored as an LlmSelection; every
                    // other value is passed as decoded from JSON.
                    values.put(property, property == ProjectProperties.OPTION_AI_EFFORT
                            ? LlmSelection.valueOf((String) value) : value);
                }
            }
            modified = ProjectPreparation.updateExtraction(model, values, lists);
        } else {
            // add_source has no source to address. update_source and remove_source require an
            // absolute sourcePath, and a replacement path is resolved only when given.
            final Path sourcePath = operation.equals("add_source") ? null
                    : absolutePath(input.get("sourcePath"));
            final Path replacementPath = input.containsKey("path")
                    ? absolutePath(input.get("path")) : null;
            // A missing mode is passed as null.
            final PARSINGMODE mode = input.get("mode") instanceof String value
                    ? PARSINGMODE.valueOf(value) : null;
            modified = ProjectPreparation.editSource(model, sourcePath, replacementPath,
                    (String) input.get("identifier"), mode, operation.equals("remove_source"));
        }
        // For example, with a result recorded at revision 4 and a configuration at 4, an effective
        // edit moves the configuration to 5 and includeRevisions then reports resultStale true.
        final OpenProject updated = modified
                ? new OpenProject(model, current.path(), current.revision() + 1L, current.analysis())
                : current;
        this.projects.put(id, updated);
        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("projectId", id);
        includeRevisions(payload, updated);
        payload.put("changed", modified);
        // True only for a switch from false to true; an edit that was already in advanced syntax
        // reports false.
        payload.put("syntaxConverted", !syntaxBefore
                && model.getBoolean(ProjectProperties.OPTION_ADVREGEXP));
        return result(payload, false);
    }

    /**
     * Reads each setting with the same classification specifications uses for its schema. A
     * setting whose expression cannot be read is skipped and its message is put into
     * expressionIssues, so one bad expression does not fail the whole read.
     */
    private static Map<String, Object> describeConfiguration(final String id, final OpenProject current) {
        final ReqProject model = current.model();
        final LinkedHashMap<String, Object> settings = new LinkedHashMap<>();
        final LinkedHashMap<String, String> expressionIssues = new LinkedHashMap<>();
        for (final Map.Entry<String, PropertyDefinition> field : EXTRACTION_FIELDS.entrySet()) {
            final PropertyDefinition property = field.getValue();
            final Object value;
            if (ProjectProperties.syntaxExpressions().contains(property)) {
                try {
                    value = ProjectPreparation.getAdvancedExpression(model, property);
                } catch (final IllegalArgumentException failure) {
                    expressionIssues.put(field.getKey(), failure.getMessage());
                    continue;
                }
            } else if (property == ProjectProperties.OPTION_AI_EFFORT) {
                // Reported by constant name, matching the enum that update_extraction_settings
                // accepts.
                value = ((LlmSelection) Objects.requireNonNull(
                        model.getPropertyContainer().getObject(property))).name();
            } else if (property.getDefaultValue() instanceof Boolean) {
                value = model.getBoolean(property);
            } else {
                value = model.getString(property);
            }
            settings.put(field.getKey(), value);
        }
        // All five lists are read; a list that cannot be expressed is recorded under its name
        // instead.
        for (final String listName : EXTRACTION_LISTS) {
            try {
                settings.put(listName, ProjectPreparation.getAdvancedList(model, listName));
            } catch (final IllegalArgumentException failure) {
                expressionIssues.put(listName, failure.getMessage());
            }
        }
        final ArrayList<Map<String, Object>> sources = new ArrayList<>();
        // One entry per declared source, with the modes ProjectPreparation allows for it.
        for (final ReqFileSerial source : model.files()) {
            final ArrayList<String> editableModes = new ArrayList<>();
            for (final PARSINGMODE editableMode : ProjectPreparation.editableSourceModes(model, source)) {
                editableModes.add(editableMode.name());
            }
            sources.add(Map.of(
                    "path", source.getAbsolutePath(),
                    "identifier", source.getIdentifier(),
                    "mode", source.getParsingMode().name(),
                    "kind", source.isSingle() ? "FILE" : "FOLDER",
                    "editableModes", editableModes));
        }
        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("projectId", id);
        // Result fields appear only when a successful result is retained.
        includeRevisions(payload, current);
        payload.put("advancedSyntax", model.getBoolean(ProjectProperties.OPTION_ADVREGEXP));
        payload.put("declaredVersionMarker", model.getString(ProjectProperties.VERSION));
        payload.put("extendedVersion", model.getBoolean(ProjectProperties.OPTION_EXTENDED_VERSION));
        if (!expressionIssues.isEmpty()) {
            payload.put("expressionIssues", expressionIssues);
        }
        payload.put("settings", settings);
        payload.put("sources", sources);
        return payload;
    }

    /**
     * Adds result fields only for a successful result. resultStale compares the revision the
     * result was recorded for with the current one.
     */
    private static void includeRevisions(final Map<String, Object> payload, final OpenProject current) {
        payload.put("configurationRevision", current.revision());
        final AnalysisResult analysis = current.analysis();
        if (analysis != null && analysis.output() != null) {
            payload.put("resultRevision", analysis.revision());
            payload.put("resultStale", analysis.revision() != current.revision());
            payload.put("resultId", analysis.id());
        }
    }

    /**
     * The active project is always in the map, because close_project is refused for it while the
     * analysis runs. The path is included only for a project saved to a file.
     */
    private CallToolResult busyError(final ActiveAnalysis active, final String code) {
        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        final Path activePath = Objects.requireNonNull(this.projects.get(active.projectId)).path();
        payload.put("code", code);
        payload.put("activeProjectId", active.projectId);
        if (activePath != null) {
            payload.put("activeProjectPath", activePath.toString());
        }
        payload.put("message", "An analysis is still in progress for project "
                + active.projectId + (activePath == null ? "." : " (" + activePath + ")."));
        return result(payload, true);
    }

    /**
     * A value that is not a string, or is blank, raises IllegalArgumentException; so does a
     * relative path. normalize removes redundant segments without touching the file system, for
     * example /data/a/../p.cover becomes /data/p.cover.
     */
    static Path absolutePath(final @Nullable Object value) {
        if (value instanceof String path && !path.isBlank()) {
            final Path absolutePath = Path.of(path);
            if (absolutePath.isAbsolute()) {
                return absolutePath.normalize();
            }
            throw new IllegalArgumentException("Expected an absolute path: " + path);
        }
        throw new IllegalArgumentException("Expected a nonempty path");
    }

    /**
     * The extension check ignores case with Locale.ROOT, so /x/Plan.COVER passes. A root path has
     * no file name and is rejected.
     */
    private static Path coverPath(final @Nullable Object value) {
        final Path path = absolutePath(value);
        final Path fileName = path.getFileName();
        if (fileName != null && fileName.toString().toLowerCase(Locale.ROOT).endsWith(".cover")) {
            return path;
        }
        throw new IllegalArgumentException("Expected a .cover file: " + path);
    }

    /**
     * Lists source paths in model order and adds projectPath only when the project has a file.
     */
    private static Map<String, Object> describe(final String id, final ReqProject model, final @Nullable Path path) {
        final ArrayList<String> sources = new ArrayList<>();
        for (final ReqFileSerial source : model.files()) {
            sources.add(source.getAbsolutePath());
        }
        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("projectId", id);
        payload.put("sources", sources);
        if (path != null) {
            payload.put("projectPath", path.toString());
        }
        return payload;
    }

    /**
     * A null message is replaced by the code so the required message field is always present.
     */
    private CallToolResult error(final String code, final @Nullable String message) {
        return result(Map.of("code", code, "message", message == null ? code : message), true);
    }

    private CallToolResult result(final Map<String, Object> payload, final boolean error) {
        return result(payload, error, null);
    }

    /**
     * The payload goes both into structured content and, serialized, into text content for clients
     * that read only text; an image is appended after the text.
     */
    private CallToolResult result(final Map<String, Object> payload, final boolean error,
            final @Nullable ImageContent image) {
        try {
            final CallToolResult.Builder result = CallToolResult.builder()
                    .structuredContent(payload).addTextContent(json.writeValueAsString(payload)).isError(error);
            if (image != null) {
                result.addContent(image);
            }
            return result.build();
        } catch (final IOException failure) {
            // Unchecked; raised inside call's try block, it is logged and answered as
            // PROJECT_ERROR.
            throw new IllegalStateException("Cannot encode project response", failure);
        }
    }

    /**
     * Shuts down in three phases: flag and stop requests under the lock, waiting without it, then
     * clearing under it again.
     */
    void close() {
        final ActiveAnalysis active;
        final ReportTools publication;
        synchronized (this) {
            // Set first so that any call arriving afterward answers SESSION_CLOSING.
            this.closing = true;
            active = this.activeAnalysis;
            publication = this.latestPublication;
            if (active != null) {
                active.requestStop();
            }
            if (publication != null && !publication.isFinished()) {
                publication.requestStop();
            }
        }
        // Wait outside the lock so the background workers can record their outcome.
        if (active != null) {
            // Returns only after the worker has recorded its outcome and released the slot.
            active.finished.join();
        }
        if (publication != null) {
            publication.awaitCompletion();
        }
        // closing stays true, so the cleared maps are never filled again by this instance.
        synchronized (this) {
            this.projects.clear();
            this.publications.clear();
            this.latestPublication = null;
        }
    }
}
