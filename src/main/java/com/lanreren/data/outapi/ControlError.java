package com.lanreren.data.outapi;

/**
 * A fault found in a requirement.
 */
public final class ControlError {
    /** The rule a fault breaks; its category is its name. */
    public enum Rule {
        DUPLICATE, UNKNOWN_REQUIREMENT, ATTRIBUTE, VERSION, TITLE;

        public String getCategory() {
            return name();
        }
    }

    /** The part of the requirement that is at fault. */
    public enum RequirementPart {
        TITLE, TEXT
    }

    private final Rule rule;
    private final String message;
    private final RequirementPart part;
    private final int start;
    private final int end;
    private boolean excluded;

    public ControlError(Rule rule, String message, RequirementPart part, int start, int end) {
        this.rule = rule;
        this.message = message;
        this.part = part;
        this.start = start;
        this.end = end;
    }

    public Rule getRule() {
        return rule;
    }

    public String getMessage() {
        return message;
    }

    /** Null when the fault is not in one part. */
    public RequirementPart getErroneousPart() {
        return part;
    }

    public int getErroneousPartStart() {
        return start;
    }

    public int getErroneousPartEnd() {
        return end;
    }

    /** True for a fault of a filtered requirement. */
    public boolean isExcluded() {
        return excluded;
    }

    void exclude() {
        excluded = true;
    }
}
