/* Stand-in for the data platform's library: a stored constraint (type, position, priority, properties, selections). */
package com.axioma.model.strategy;

import com.google.common.collect.Multimap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Constraint {
    private final String name;
    private final ConstraintType type;
    private final int position;
    private final Integer priority;
    private final Map<String, List<String>> properties;
    private final Set<ConstraintSelection> selection;

    public Constraint(String name, ConstraintType type, int position, Integer priority, Multimap<String, String> properties,
            Set<ConstraintSelection> selection) {
        this.name = name;
        this.type = type;
        this.position = position;
        this.priority = priority;
        this.properties = Props.of(properties);
        this.selection = new LinkedHashSet<>(selection);
    }

    public String getName() {
        return name;
    }

    public ConstraintType getType() {
        return type;
    }

    public Integer getPriority() {
        return priority;
    }

    public Multimap<String, String> getProperties() {
        return Props.of(properties);
    }

    public Set<ConstraintSelection> getSelection() {
        return selection;
    }
}
