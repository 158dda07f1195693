package com.lanreren.data.outapi;

import java.util.List;

/**
 * The coverage status of a requirement or of one coverage link.
 */
public enum REQSTATUS {
    COVERED, PARTIAL, UNCOVERED, NOT_APPLICABLE, DELETED;

    private static final List<REQSTATUS> ALL = List.of(values());

    public static List<REQSTATUS> list() {
        return ALL;
    }
}
