package com.lanreren.app.serial;

import com.lanreren.data.inapi.PARSINGMODE;
import com.lanreren.data.inapi.ReqFile;

import java.io.File;
import java.util.Locale;

/**
 * A source declared by a project: a file, or a folder whose regular files are each analysed.
 */
public final class ReqFileSerial implements ReqFile {
    private final String absolutePath;
    private final String identifier;
    private final PARSINGMODE mode;

    /**
     * A null or blank identifier becomes the first three letters or digits of the file name,
     * upper-cased; a null mode is SYNTAX.
     */
    public ReqFileSerial(String absolutePath, String identifier, PARSINGMODE mode) {
        this.absolutePath = absolutePath;
        this.mode = mode == null ? PARSINGMODE.SYNTAX : mode;
        if (identifier == null || identifier.isBlank()) {
            String letters = new File(absolutePath).getName().replaceAll("[^\\p{Alnum}]", "");
            identifier = letters.substring(0, Math.min(3, letters.length())).toUpperCase(Locale.ROOT);
        }
        this.identifier = identifier;
    }

    @Override
    public String getAbsolutePath() {
        return absolutePath;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public PARSINGMODE getParsingMode() {
        return mode;
    }

    @Override
    public String getName() {
        return new File(absolutePath).getName();
    }

    /** True for a file, false for a folder. */
    public boolean isSingle() {
        return !new File(absolutePath).isDirectory();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ReqFileSerial source && absolutePath.equals(source.absolutePath)
                && identifier.equals(source.identifier) && mode == source.mode;
    }

    @Override
    public int hashCode() {
        return absolutePath.hashCode();
    }
}
