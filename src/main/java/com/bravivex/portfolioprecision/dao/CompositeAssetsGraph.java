/*
 * Builds a dependency graph among composite assets whose holdings include other composites, then
 * orders them so components come before the composites that hold them. The constructor scans every
 * composite's asset value lines for ids of other composites, flags those lines and links each pair
 * in both directions. tSort rebuilds a separate Node graph from those links on each call and runs
 * a queue-based topological sort over it. isCyclic reports on the most recent tSort run, so it
 * should be read only after that call.
 */
package com.bravivex.portfolioprecision.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

final class CompositeAssetsGraph {

    /**
     * Keyed by composite id; buildGraph creates one Node per entry, so ids added later via add()
     * also become nodes.
     */
    private Map<String, CompositeAssetInfo> allComposites_ = new HashMap<String, CompositeAssetInfo>();
    private boolean hasCompositeOfComposite = false;
    private boolean isCyclic = false;

    /**
     * Each composite is checked against every composite, including itself, so the scan costs n
     * squared map lookups.
     */
    CompositeAssetsGraph(Map<String, CompositeAssetInfo> compAssetInfos) {
        allComposites_ = compAssetInfos;
        hasCompositeOfComposite = false;
        isCyclic = false;
        for (String compAssetId : compAssetInfos.keySet())
            for (CompositeAssetInfo assetInfo : compAssetInfos.values()) {
                Map<String, LineInfo> assetValueInfos = assetInfo.getAssetValueInfos();
                if (assetValueInfos.containsKey(compAssetId)) {
                    // Marks the holding line so later readers can tell this asset id names a
                    // composite rather than a plain asset.
                    assetValueInfos.get(compAssetId).setCompositeAssetFlag(true);
                    hasCompositeOfComposite = true;
                    CompositeAssetInfo component = compAssetInfos.get(compAssetId);
                    // Links are two-way: the holder records the component and the component
                    // records its holder, matching what addDirectedEdge does.
                    assetInfo.addCompositeComponent(component);
                    component.addContainer(assetInfo);
                }
            }
        isCyclic = false;
    }

    boolean hasCompositeOfComposite() {
        return hasCompositeOfComposite;
    }

    void add(CompositeAssetInfo aComp) {
        allComposites_.put(aComp.getId(), aComp);
    }

    /**
     * Edge direction is component to container: source becomes a component of dest, so tSort emits
     * source before dest.
     */
    void addDirectedEdge(CompositeAssetInfo source, CompositeAssetInfo dest) {
        add(source);
        add(dest);
        source.addContainer(dest);
        dest.addCompositeComponent(source);
    }

    public ArrayList<String> tSort() {
        isCyclic = false;
        // Map of all the composite asset nodes in the graph
        Map<String, Node> allCompositeNodes = buildGraph();
        // Queue of nodes with no unprocessed components; removing from index 0 gives first-in
        // first-out order.
        Vector<Node> independentNodes = new Vector<Node>();
        for (Node node : allCompositeNodes.values())
            // get nodes with no incoming edges
            if (node.getIncomingEdges().size() == 0)
                independentNodes.add(node);
        ArrayList<String> tList = new ArrayList<String>();
        // Example: if A holds B and B holds C, only C starts with no incoming edges, so the output
        // is C, B, A.
        while (!independentNodes.isEmpty()) {
            Node node = independentNodes.remove(0);
            tList.add(node.getName());
            for (Node dependent : node.getOutgoingEdges()) {
                dependent.removeIncomingEdge(node);
                if (dependent.getIncomingEdges().size() == 0)
                    independentNodes.add(dependent);
            }
        }
        // Any node still holding incoming edges sits on or behind a cycle; for A holding B and B
        // holding A, neither is ever queued and both names are returned.
        ArrayList<String> circularNodes = new ArrayList<String>();
        for (Node node : allCompositeNodes.values())
            if (node.getIncomingEdges().size() > 0) {
                isCyclic = true;
                circularNodes.add(node.getName());
            }
        // Callers get either the sorted ids or the cycle members in one list type, so they must
        // check isCyclic to tell which.
        if (isCyclic)
            return circularNodes;
        else
            return tList;
    }

    public boolean isCyclic() {
        return isCyclic;
    }

    private Map<String, Node> buildGraph() {
        Map<String, Node> nodesMap = new HashMap<String, Node>();
        for (CompositeAssetInfo caInfo : allComposites_.values()) {
            Node node = new Node(caInfo.getId());
            nodesMap.put(node.getName(), node);
        }
        for (Node caNode : nodesMap.values())
            for (CompositeAssetInfo caInfo : allComposites_.values()) {
                Node containerNode = nodesMap.get(caInfo.getId());
                // An edge is added when the container's component list contains this node's id;
                // the edge runs from component to container.
                if (caInfo.getComponentCompsiteAssets().contains(caNode.getName())) {
                    // A composite listing itself is reported and skipped, so self-inclusion never
                    // counts as a cycle.
                    if (containerNode.getName().equals(caNode.getName())) {
                        System.out.println("CompositeAsset " + containerNode.getName()
                                + " cannot have itself as a component.");
                        continue;
                    }
                    containerNode.addIncomingEdge(caNode);
                    caNode.addOutgoingEdge(containerNode);
                }
            }
        return nodesMap;
    }

    class Node {
        private String name;
        private Set<Node> incomingEdges;
        private Set<Node> outgoingEdges;

        public Node(String vName) {
            name = vName;
            incomingEdges = new HashSet<Node>();
            outgoingEdges = new HashSet<Node>();
        }

        public void addIncomingEdge(Node v) {
            incomingEdges.add(v);
        }

        public void addOutgoingEdge(Node v) {
            outgoingEdges.add(v);
        }

        public void removeIncomingEdge(Node v) {
            incomingEdges.remove(v);
        }

        public void removeOutgoingEdge(Node v) {
            outgoingEdges.remove(v);
        }

        public void reset() {
            name = null;
            incomingEdges.clear();
            outgoingEdges.clear();
        }

        public String getName() {
            return name;
        }

        public boolean hasIncomingEdges() {
            return !incomingEdges.isEmpty();
        }

        public boolean hasOutgoingEdges() {
            return !outgoingEdges.isEmpty();
        }

        public Set<Node> getIncomingEdges() {
            return incomingEdges;
        }

        public Set<Node> getOutgoingEdges() {
            return outgoingEdges;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Node)
                return ((Node) o).getName().equals(getName());
            return false;
        }
    }
}
