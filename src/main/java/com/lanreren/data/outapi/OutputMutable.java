package com.lanreren.data.outapi;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.reader.common.api.PositionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An output being filled by the reader; complete() resolves the links and computes the results.
 */
public final class OutputMutable extends Output {
    /** A link to an ID found in the text of from; coverage is null for a reference link. */
    private record Link(String id, Requirement from, Coverage coverage) {
    }

    private final List<Link> links = new ArrayList<>();

    public OutputMutable() {
    }

    public void addFile(ReqFile file) {
        files.add(file);
    }

    /**
     * Declares a requirement at a position. A second declaration of an ID adds its position and a
     * DUPLICATE error to the first one, which it returns.
     */
    public Requirement declare(String id, PositionInterface position) {
        Requirement requirement = requirements.get(id);
        if (requirement == null) {
            requirement = new Requirement(id);
            requirements.put(id, requirement);
        } else {
            requirement.getComputed().addError(new ControlError(ControlError.Rule.DUPLICATE,
                    "Requirement " + id + " is declared again in " + position.getFile().getName()
                            + " at line " + position.getPosInFile(), null, 0, 0));
        }
        requirement.getStatements().add(position);
        return requirement;
    }

    /** A coverage link to coveredId; version is null when the link names none. */
    public void addCoverage(String coveredId, Requirement enclosing, PositionInterface position, REQSTATUS status,
            String version, Map<String, String> tags) {
        links.add(new Link(coveredId, enclosing, new Coverage(enclosing, position, status, Version.of(version), tags)));
    }

    /** A reference link from a requirement to another. */
    public void addReference(Requirement from, String id) {
        links.add(new Link(id, from, null));
    }

    /** Resolves the links, then computes each requirement's status, rates and the summary. */
    public void complete() {
        for (Link link : links) {
            Requirement target = requirements.get(link.id());
            if (target == null) {
                if (link.from() != null) {
                    link.from().getComputed().addError(new ControlError(ControlError.Rule.UNKNOWN_REQUIREMENT,
                            "Link to unknown requirement " + link.id(), ControlError.RequirementPart.TEXT, 0, 0));
                }
            } else if (link.coverage() != null) {
                target.getCoverages().add(link.coverage());
            } else {
                link.from().getLinked().add(target);
            }
        }
        for (Requirement requirement : requirements.values()) {
            compute(requirement);
            if (requirement.getComputed().isFiltered()) {
                requirement.getComputed().getErrors(true).forEach(ControlError::exclude);
            } else {
                information.count(requirement);
            }
        }
    }

    private static void compute(Requirement requirement) {
        if (requirement.isDeleted()) {
            requirement.setResult(REQSTATUS.DELETED, Rate.INVALID, Rate.INVALID);
            return;
        }
        float best = -1;
        for (Coverage coverage : requirement.getCoverages()) {
            Rate rate = switch (coverage.getStatus()) {
                case COVERED -> new Rate(100);
                case PARTIAL -> new Rate(50);
                case UNCOVERED -> new Rate(0);
                default -> Rate.INVALID;
            };
            if (!coverage.getVersion().isUnset() && !coverage.getVersion().equals(requirement.getVersion())) {
                rate = new Rate(0);
                requirement.getComputed().addError(new ControlError(ControlError.Rule.VERSION, "Link in "
                        + coverage.getPosition().getFile().getName() + " at line " + coverage.getPosition().getPosInFile()
                        + " covers version " + coverage.getVersion() + ", not "
                        + (requirement.getVersion().isUnset() ? "an unversioned requirement" : requirement.getVersion()),
                        null, 0, 0));
            }
            coverage.setRate(rate);
            if (rate.isValid()) {
                best = Math.max(best, rate.toFloat());
            }
        }
        boolean linked = !requirement.getCoverages().isEmpty();
        Rate management = new Rate(linked || requirement.isLeaf() ? 100 : 0);
        if (best < 0 && linked) {
            requirement.setResult(REQSTATUS.NOT_APPLICABLE, Rate.INVALID, management);
        } else {
            best = Math.max(best, 0);
            requirement.setResult(best == 100 ? REQSTATUS.COVERED : best > 0 ? REQSTATUS.PARTIAL : REQSTATUS.UNCOVERED,
                    new Rate(best), management);
        }
    }
}
