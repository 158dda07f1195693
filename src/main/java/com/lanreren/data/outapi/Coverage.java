package com.lanreren.data.outapi;

import com.lanreren.reader.common.api.PositionInterface;

import java.util.Map;

/**
 * A coverage link to a requirement, found at a position, in the text of its enclosing requirement
 * (null outside any requirement).
 */
public final class Coverage {
    private final Requirement enclosing;
    private final PositionInterface position;
    private final REQSTATUS status;
    private final Version version;
    private final Map<String, String> tags;
    private Rate rate = Rate.INVALID;

    Coverage(Requirement enclosing, PositionInterface position, REQSTATUS status, Version version,
            Map<String, String> tags) {
        this.enclosing = enclosing;
        this.position = position;
        this.status = status;
        this.version = version;
        this.tags = Map.copyOf(tags);
    }

    public Requirement getEnclosingRequirement() {
        return enclosing;
    }

    public boolean isDefined() {
        return position != null;
    }

    public PositionInterface getPosition() {
        return position;
    }

    /** COVERED, PARTIAL, UNCOVERED or NOT_APPLICABLE, as the link's marker says. */
    public REQSTATUS getStatus() {
        return status;
    }

    public Version getVersion() {
        return version;
    }

    public Rate getRate() {
        return rate;
    }

    void setRate(Rate rate) {
        this.rate = rate;
    }

    /** The value of a coverage link attribute, null when the link gives none. */
    public String getTagValue(String name) {
        return tags.get(name);
    }
}
