/* Stand-in for the data platform's library: a stored objective term (type and properties). */
package com.axioma.model.strategy;

import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;

public class ObjectiveTerm {
    private final String name;
    private final ObjectiveTermType type;
    private final Map<String, List<String>> properties;

    public ObjectiveTerm(String name, ObjectiveTermType type, Multimap<String, String> properties) {
        this.name = name;
        this.type = type;
        this.properties = Props.of(properties);
    }

    public String getName() {
        return name;
    }

    public ObjectiveTermType getType() {
        return type;
    }

    public Multimap<String, String> getProperties() {
        return Props.of(properties);
    }
}
