/*
 * Holds everything recorded for one declared ID: title, text, version, flags, attribute tags, the
 * position of every declaration and a slice of the first declaration's text. It also keeps lists
 * that OutputMutable.complete fills in: the coverage links that point to it and the requirements
 * it references. The nested Computed keeps the filter flag, missing attributes and errors, and
 * builds a fingerprint from the title and text. The status and both rates stay null or INVALID
 * until setResult, which only code in this package can call.
 */
package com.lanreren.data.outapi;

import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.reader.common.api.PositionInterface;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A requirement declared in the documents. The reader sets what the text says; the output
 * computes its status and rates when complete.
 */
public final class Requirement {
    /** What the analysis derives from the requirement. */
    public final class Computed {
        /**
         * Set by the reader's close from the position, title and style filters. When it is true,
         * complete() marks all of this requirement's errors as excluded and leaves it out of the
         * summary counts.
         */
        private boolean filtered;
        private final List<String> missingAttributes = new ArrayList<>();
        private final List<ControlError> errors = new ArrayList<>();

        /** Hex SHA-256 of the title and text. */
        public String getFootPrint() {
            try {
                // Hashes title + "\n" + text, with a null part taken as empty. So a null title and
                // an empty title give the same digest; title "A" with null text hashes "A\n".
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                        (nonNull(title) + "\n" + nonNull(text)).getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(digest);
            } catch (NoSuchAlgorithmException failure) {
                // Every Java platform must provide SHA-256, so this turns a checked exception that
                // should not occur into an unchecked one.
                throw new IllegalStateException(failure);
            }
        }

        public boolean isFiltered() {
            return filtered;
        }

        public void setFiltered(boolean filtered) {
            this.filtered = filtered;
        }

        public List<String> getMissingAttributes() {
            return missingAttributes;
        }

        /** Every error with includeExcluded, else those that are not excluded. */
        public List<ControlError> getErrors(boolean includeExcluded) {
            // With includeExcluded the field list itself is returned, so a caller can change it.
            // Otherwise the result is a new unmodifiable list from Stream.toList.
            return includeExcluded ? errors : errors.stream().filter(error -> !error.isExcluded()).toList();
        }

        public void addError(ControlError error) {
            errors.add(error);
        }
    }

    private final String id;
    private final Computed computed = new Computed();
    /**
     * Only the first declaration's text fills it, one text row or image per line, in reader order.
     */
    private final DocSlice slice = new DocSlice();
    /**
     * Holds one position per declaration. A size above one means the ID was declared again, and
     * each repeat added a DUPLICATE error.
     */
    private final List<PositionInterface> statements = new ArrayList<>();
    private final List<Coverage> coverages = new ArrayList<>();
    private final List<Requirement> linked = new ArrayList<>();
    /**
     * Insertion order is kept, so getTags returns attribute names in the order the reader put
     * them.
     */
    private final Map<String, String> tags = new LinkedHashMap<>();
    private String title;
    private String text;
    /**
     * Stays UNSET until setVersion; setVersion(null) also gives UNSET through Version.of.
     */
    private Version version = Version.UNSET;
    private boolean deleted;
    private boolean leaf;
    private REQSTATUS status;
    private Rate coverageRate = Rate.INVALID;
    private Rate managementRate = Rate.INVALID;

    Requirement(String id) {
        this.id = id;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DocSlice getSlice() {
        return slice;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = Version.of(version);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted() {
        deleted = true;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf() {
        leaf = true;
    }

    public Collection<String> getTags() {
        return tags.keySet();
    }

    public String getTagByID(String name) {
        return tags.get(name);
    }

    public void putTag(String name, String value) {
        tags.put(name, value);
    }

    public Computed getComputed() {
        return computed;
    }

    public List<PositionInterface> getStatements() {
        return statements;
    }

    public PositionInterface getFirstStatement() {
        // declare adds a position before it returns a requirement, so any requirement built by the
        // reader has a first statement here.
        return statements.isEmpty() ? null : statements.get(0);
    }

    /** The links that cover this requirement. */
    public List<Coverage> getCoverages() {
        return coverages;
    }

    /** The requirements this one references. */
    public List<Requirement> getLinked() {
        return linked;
    }

    /** Null until the output is complete. */
    public REQSTATUS getErrorStatus() {
        return status;
    }

    public Rate getCoverageRate() {
        return coverageRate;
    }

    public Rate getManagementRate() {
        return managementRate;
    }

    /**
     * Called once per requirement by complete(); a DELETED requirement gets INVALID for both
     * rates.
     */
    void setResult(REQSTATUS status, Rate coverageRate, Rate managementRate) {
        this.status = status;
        this.coverageRate = coverageRate;
        this.managementRate = managementRate;
    }
}
