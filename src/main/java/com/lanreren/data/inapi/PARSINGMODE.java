package com.lanreren.data.inapi;

/**
 * How requirements are declared in a document: by statement markers or by headings.
 */
public enum PARSINGMODE {
    SYNTAX, HEADING
}
