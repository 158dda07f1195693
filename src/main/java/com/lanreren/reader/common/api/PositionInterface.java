package com.lanreren.reader.common.api;

import com.lanreren.data.inapi.ReqFile;

/**
 * A place in a document: its file, section numbering ("" before the first heading) and line.
 */
public interface PositionInterface {
    ReqFile getFile();

    String getSectionID();

    int getPosInFile();
}
