/* Stand-in for the data platform's library: a classification scheme with the assets (and weights) in its leaves on a date. */
package com.axioma.model.classification;

import com.axioma.model.AbstractIdentity;
import com.axioma.model.Tag;
import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.joda.time.LocalDate;

public class Classification extends AbstractIdentity {
    private final ClassificationScheme scheme;
    private final Set<Tag> tags;
    private final LocalDate date;
    private final Map<String, Map<Asset, Double>> constituents = new HashMap<>();

    public Classification(String name, String description, ClassificationScheme scheme, Set<Tag> tags, LocalDate date) {
        super(name, description);
        this.scheme = scheme;
        this.tags = tags;
        this.date = date;
    }

    public ClassificationScheme getClassificationScheme() {
        return scheme;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public void addConstituent(String node, Asset asset, double weight) {
        constituents.computeIfAbsent(node, k -> new HashMap<>()).put(asset, weight);
    }

    /** A new attribute (named after the node) of the node's assets and weights. */
    public Attribute<Double> getConstituents(ClassificationNode node) {
        Attribute<Double> a = new Attribute<>(node.getName(), node.getDescription(), date, UnitType.NUMBER);
        constituents.getOrDefault(node.getName(), Map.of()).forEach(a::put);
        return a;
    }
}
