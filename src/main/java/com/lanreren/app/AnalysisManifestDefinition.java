package com.lanreren.app;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * An analysis manifest: the sources of an unsaved project, described by a JSON Schema.
 */
public final class AnalysisManifestDefinition {
    private static final String SCHEMA = "analysis-manifest.schema.json";

    private AnalysisManifestDefinition() {
    }

    public static InputStream openSchema() throws IOException {
        InputStream schema = AnalysisManifestDefinition.class.getResourceAsStream(SCHEMA);
        if (schema == null) {
            throw new FileNotFoundException(SCHEMA);
        }
        return schema;
    }

    /**
     * Builds a project bound to projectFile from a manifest that matches the schema; relative
     * source paths resolve against baseDirectory.
     */
    public static ReqProject prepare(JsonNode manifest, Path projectFile, Path baseDirectory) {
        ReqProject project = new ReqProject(projectFile.toFile());
        for (JsonNode source : manifest.path("sources")) {
            project.files().add(ReqProject.source(source, baseDirectory));
        }
        return project;
    }
}
