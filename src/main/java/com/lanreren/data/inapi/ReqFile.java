package com.lanreren.data.inapi;

/**
 * A requirement document as the analysis sees it.
 */
public interface ReqFile {
    String getAbsolutePath();

    /** Short identifier of the document. */
    String getIdentifier();

    PARSINGMODE getParsingMode();

    /** File name without folder. */
    String getName();
}
