package com.lanreren.data.outapi;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts of the active requirements per status and their average rates.
 */
public final class ComputationInfo {
    private final Map<REQSTATUS, Integer> counts = new EnumMap<>(REQSTATUS.class);
    private int requirementCount;
    private float coverageSum;
    private int coverageCount;
    private float managementSum;
    private int managementCount;

    void count(Requirement requirement) {
        requirementCount++;
        counts.merge(requirement.getErrorStatus(), 1, Integer::sum);
        if (requirement.getCoverageRate().isValid()) {
            coverageSum += requirement.getCoverageRate().toFloat();
            coverageCount++;
        }
        if (requirement.getManagementRate().isValid()) {
            managementSum += requirement.getManagementRate().toFloat();
            managementCount++;
        }
    }

    public int getRequirementCount() {
        return requirementCount;
    }

    public int getRequirementCount(REQSTATUS status) {
        return counts.getOrDefault(status, 0);
    }

    /** Null when no requirement has a valid coverage rate. */
    public Rate getCoverageRate() {
        return coverageCount == 0 ? null : new Rate(coverageSum / coverageCount);
    }

    /** Null when no requirement has a valid management rate. */
    public Rate getManagementRate() {
        return managementCount == 0 ? null : new Rate(managementSum / managementCount);
    }
}
