package com.lanreren.data.outapi;

import com.lanreren.data.inapi.ReqFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The result of an analysis: the requirements in reading order, the files read and the summary.
 */
public class Output {
    /** A search: the text sought, whether it must equal an ID, and the locale to fold case in. */
    private record Query(String text, boolean exact, Locale locale) {
    }

    final Map<String, Requirement> requirements = new LinkedHashMap<>();
    final List<ReqFile> files = new ArrayList<>();
    final ComputationInfo information = new ComputationInfo();

    Output() {
    }

    /** Null when no requirement has this ID. */
    public Requirement getRequirementByID(String id) {
        return requirements.get(id);
    }

    /** The requirements that no filter excludes, in the given order. */
    public List<Requirement> getFilteredRequirements(Comparator<Requirement> order) {
        List<Requirement> active = getFilteredRequirements(false);
        active.sort(order);
        return active;
    }

    /** The requirements that no filter excludes, by ID when sorted, else in reading order. */
    public List<Requirement> getFilteredRequirements(boolean sorted) {
        List<Requirement> active = new ArrayList<>();
        for (Requirement requirement : requirements.values()) {
            if (!requirement.getComputed().isFiltered()) {
                active.add(requirement);
            }
        }
        if (sorted) {
            active.sort(Comparator.comparing(Requirement::getID));
        }
        return active;
    }

    /** Null for a blank query; a null locale folds case with Locale.ROOT. */
    public Object buildQueryObject(String query, boolean exact, Locale locale) {
        if (query == null || query.isBlank()) {
            return null;
        }
        Locale folding = locale == null ? Locale.ROOT : locale;
        return new Query(exact ? query : query.toLowerCase(folding), exact, folding);
    }

    /**
     * Gives the ID of each requirement whose ID equals the query (exact), or whose ID, title or
     * text contains it, ignoring case.
     */
    public void search(Object queryObject, Consumer<String> found) {
        Query query = (Query) queryObject;
        for (Requirement requirement : requirements.values()) {
            boolean matches = query.exact() ? requirement.getID().equals(query.text())
                    : contains(requirement.getID(), query) || contains(requirement.getTitle(), query)
                            || contains(requirement.getText(), query);
            if (matches) {
                found.accept(requirement.getID());
            }
        }
    }

    private static boolean contains(String value, Query query) {
        return value != null && value.toLowerCase(query.locale()).contains(query.text());
    }

    public List<ReqFile> getFiles() {
        return files;
    }

    public ComputationInfo getComputationInfo() {
        return information;
    }
}
