/* Stand-in for the data platform's library: queries over classification trees. */
package com.axioma.model.classification;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ClassificationUtils {
    private ClassificationUtils() {
    }

    /** Nodes at the depth of the named level (empty for an unknown level). */
    public static Set<ClassificationNode> getAllNodesAtLevel(String level, ClassificationScheme scheme) {
        Set<ClassificationNode> nodes = new LinkedHashSet<>();
        nodes.add(scheme.getRoot());
        int depth = scheme.getLevels().indexOf(level);
        if (depth < 0) {
            return new LinkedHashSet<>();
        }
        for (int i = 0; i < depth; i++) {
            Set<ClassificationNode> next = new LinkedHashSet<>();
            nodes.forEach(n -> next.addAll(n.getChildren()));
            nodes = next;
        }
        return nodes;
    }

    /** Each child of the root (in the comparator's order, if any) mapped to the names of the leaves below it. */
    public static Multimap<String, String> getFirstLevelParentToChildrenMap(ClassificationScheme scheme, Comparator<String> order) {
        Multimap<String, String> map = LinkedHashMultimap.create();
        if (scheme == null) {
            return map;
        }
        List<ClassificationNode> parents = new ArrayList<>(scheme.getRoot().getChildren());
        if (order != null) {
            parents.sort((a, b) -> order.compare(a.getName(), b.getName()));
        }
        for (ClassificationNode p : parents) {
            addLeaves(map, p.getName(), p);
        }
        return map;
    }

    private static void addLeaves(Multimap<String, String> map, String key, ClassificationNode node) {
        for (ClassificationNode c : node.getChildren()) {
            if (c.isLeaf()) {
                map.put(key, c.getName());
            } else {
                addLeaves(map, key, c);
            }
        }
    }
}
