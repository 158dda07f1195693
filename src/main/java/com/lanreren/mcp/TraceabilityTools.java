/*
 * Walks coverage links breadth-first from one requirement to build a bounded traceability graph.
 * explore resolves the root and takes neighbours from an Index of links grouped by requirement ID.
 * It records each reached requirement as a Node with its depth, together with every followed link.
 * It then returns RequirementTools summaries plus a cycle flag from containsCycle. The Index is
 * built from the first Output passed in and cached on the instance, so later calls on the same
 * instance reuse it whatever Output they receive.
 */
package com.lanreren.mcp;

import com.lanreren.data.outapi.Coverage;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.Requirement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
final class TraceabilityTools {

    static final int MAX_DEPTH = 20;

    static final int MAX_NODES = 200;

    static final int MAX_LINKS = 500;

    /**
     * Null until the first explore call builds it.
     */
    private @Nullable Index index;

    TraceabilityTools() {
    }

    /**
     * Any direction other than upstream walks downstream. An upstream step goes from a requirement
     * to the requirements whose coverage it encloses. A downstream step goes from a covered
     * requirement to the requirement enclosing that coverage. Returns false, with code and
     * message, when the root is unknown or filtered.
     */
    boolean explore(Output output, Map<String, Object> args, Map<String, Object> result) {
        String id = (String) Objects.requireNonNull(args.get("requirementId"));
        Requirement root = output.getRequirementByID(id);
        if (root == null || root.getComputed().isFiltered()) {
            result.put("code", "REQUIREMENT_NOT_FOUND");
            result.put("message", "Unknown active requirement ID: " + id);
            return false;
        }
        String direction = (String) Objects.requireNonNull(args.get("direction"));
        int maxDepth = ((Number) args.getOrDefault("maxDepth", 3)).intValue();
        int maxNodes = ((Number) args.getOrDefault("maxNodes", 50)).intValue();
        int maxLinks = ((Number) args.getOrDefault("maxLinks", 100)).intValue();
        boolean upstream = direction.equals("upstream");
        Index index = index(output);
        LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
        ArrayDeque<Node> queue = new ArrayDeque<>();
        ArrayList<Link> links = new ArrayList<>();
        ArrayList<String> limitsReached = new ArrayList<>();
        Node start = new Node(root, 0);
        nodes.put(id, start);
        queue.add(start);
        // Breadth-first walk; reaching the link or node limit ends the whole walk.
        traversal:
        while (!queue.isEmpty()) {
            Node current = queue.removeFirst();
            List<Link> adjacent = (upstream ? index.upstream() : index.downstream()).getOrDefault(current.requirement().getID(), List.of());
            // Nodes at maxDepth are kept but not expanded; maxDepth is reported once, and only if
            // such a node still had links to follow.
            if (current.depth() == maxDepth) {
                if (!adjacent.isEmpty() && !limitsReached.contains("maxDepth")) {
                    limitsReached.add("maxDepth");
                }
                continue;
            }
            for (Link link : adjacent) {
                // The check comes before adding, so exactly maxLinks links are kept when this
                // limit trips.
                if (links.size() == maxLinks) {
                    limitsReached.add("maxLinks");
                    break traversal;
                }
                Requirement neighbour = upstream ? link.covered() : link.enclosing();
                // Links to requirements already visited are still recorded, which lets
                // containsCycle see loops; a downstream link with no enclosing requirement adds a
                // link but no node.
                if (neighbour != null && !nodes.containsKey(neighbour.getID())) {
                    // The root counts toward maxNodes, and the link that would have added the
                    // extra node is not recorded.
                    if (nodes.size() == maxNodes) {
                        limitsReached.add("maxNodes");
                        break traversal;
                    }
                    Node node = new Node(neighbour, current.depth() + 1);
                    nodes.put(neighbour.getID(), node);
                    queue.addLast(node);
                }
                links.add(link);
            }
        }

        ArrayList<Map<String, @Nullable Object>> requirements = new ArrayList<>();
        for (Node node : nodes.values()) {
            Map<String, @Nullable Object> item = RequirementTools.summary(node.requirement());
            item.put("depth", node.depth());
            item.put("declarationCount", node.requirement().getStatements().size());
            requirements.add(item);
        }
        ArrayList<Map<String, @Nullable Object>> evidence = new ArrayList<>();
        for (Link link : links) {
            Map<String, @Nullable Object> item = RequirementTools.coverageEvidence(link.occurrence());
            item.put("coveredRequirementId", link.covered().getID());
            evidence.add(item);
        }
        // Map.of gives no defined key order and rejects null values; every value here is non-null.
        result.put("traceability", Map.of("rootRequirementId", id, "direction", direction, "requirements", requirements,
                "coverageLinks", evidence, "cycleDetected", containsCycle(nodes, links),
                "limits", Map.of("maxDepth", maxDepth, "maxNodes", maxNodes, "maxLinks", maxLinks),
                "limitsReached", limitsReached));
        return true;
    }

    private Index index(Output output) {
        Index cached = index;
        if (cached != null) {
            return cached;
        }
        HashMap<String, List<Link>> upstream = new HashMap<>();
        HashMap<String, List<Link>> downstream = new HashMap<>();
        for (Requirement covered : output.getFilteredRequirements(Comparator.comparing(Requirement::getID))) {
            for (Coverage occurrence : covered.getCoverages()) {
                Requirement enclosing = occurrence.getEnclosingRequirement();
                // Coverage lying inside a filtered requirement is left out of both directions.
                if (enclosing != null && enclosing.getComputed().isFiltered()) {
                    continue;
                }
                Link link = new Link(covered, enclosing, occurrence);
                // Each link is reachable from either end, under its covered ID here and under its
                // enclosing ID below; links without an enclosing requirement exist only
                // downstream.
                downstream.computeIfAbsent(covered.getID(), id -> new ArrayList<>()).add(link);
                if (enclosing != null) {
                    upstream.computeIfAbsent(enclosing.getID(), id -> new ArrayList<>()).add(link);
                }
            }
        }
        cached = new Index(upstream, downstream);
        index = cached;
        return cached;
    }

    // Topological sort over the collected links; nodes left unsorted lie on a cycle.
    private static boolean containsCycle(Map<String, Node> nodes, List<Link> links) {
        // Edges run from enclosing to covered. remaining counts incoming edges per covered ID,
        // duplicates included, so each decrement below matches one edge. Every link endpoint is
        // already a node. Example: if A encloses coverage of B and B encloses coverage of A, both
        // counts are 1, nothing is ready, visited stays 0 and a cycle is reported. A requirement
        // covering itself behaves the same way.
        HashMap<String, Integer> remaining = new HashMap<>();
        HashMap<String, List<String>> downstream = new HashMap<>();
        for (Link link : links) {
            Requirement enclosing = link.enclosing();
            if (enclosing != null) {
                String covered = link.covered().getID();
                remaining.merge(covered, 1, Integer::sum);
                downstream.computeIfAbsent(enclosing.getID(), id -> new ArrayList<>()).add(covered);
            }
        }
        ArrayDeque<String> ready = new ArrayDeque<>();
        for (String id : nodes.keySet()) {
            if (!remaining.containsKey(id)) {
                ready.add(id);
            }
        }
        int visited = 0;
        while (!ready.isEmpty()) {
            String id = ready.removeFirst();
            visited++;
            for (String child : downstream.getOrDefault(id, List.of())) {
                if (Objects.requireNonNull(remaining.merge(child, -1, Integer::sum)) == 0) {
                    ready.addLast(child);
                }
            }
        }
        return visited != nodes.size();
    }

    /**
     * Adjacency lists built once by index, mapping a requirement ID to the links that leave it in
     * each direction.
     */
    @NullMarked
    private record Index(Map<String, List<Link>> upstream, Map<String, List<Link>> downstream) {
    }

    /**
     * One coverage occurrence. covered is the requirement whose coverage list holds it, and
     * enclosing is the requirement it sits in, or null when there is none.
     */
    @NullMarked
    private record Link(Requirement covered, @Nullable Requirement enclosing, Coverage occurrence) {
    }

    /**
     * depth counts the link steps from the root along the walk that first reached this
     * requirement.
     */
    @NullMarked
    private record Node(Requirement requirement, int depth) {
    }
}
