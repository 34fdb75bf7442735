/* Stand-in for the data platform's library: a node of a classification tree; each child has a weight in its parent. */
package com.axioma.model.classification;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ClassificationNode {
    private final String name;
    private final String description;
    private final Map<ClassificationNode, Double> children = new LinkedHashMap<>();

    public ClassificationNode(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void addChild(ClassificationNode child, double weight) {
        children.put(child, weight);
    }

    public Set<ClassificationNode> getChildren() {
        return children.keySet();
    }

    public double getWeight(ClassificationNode child) {
        return children.getOrDefault(child, 0.0);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }
}
