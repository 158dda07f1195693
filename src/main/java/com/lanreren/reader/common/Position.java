/*
 * Record holding a file, a section numbering and a line, each returned unchanged by the three
 * PositionInterface getters.
 */
package com.lanreren.reader.common;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.reader.common.api.PositionInterface;

/**
 * A line of a document (1-based) in a section.
 */
record Position(ReqFile file, String sectionId, int line) implements PositionInterface {
    @Override
    public ReqFile getFile() {
        return file;
    }

    @Override
    public String getSectionID() {
        return sectionId;
    }

    /**
     * The 1-based line is passed on as is as the position in the file.
     */
    @Override
    public int getPosInFile() {
        return line;
    }
}
