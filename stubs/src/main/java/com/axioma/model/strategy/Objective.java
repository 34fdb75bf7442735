/* Stand-in for the data platform's library: a stored objective (target and weighted terms). */
package com.axioma.model.strategy;

import java.util.LinkedHashSet;
import java.util.Set;

public class Objective {
    public enum TargetType {
        MINIMIZE, MAXIMIZE;

        public static TargetType getTarget(String name) {
            return valueOf(name.trim().toUpperCase());
        }
    }

    private final String name;
    private final TargetType target;
    private final Set<ObjectiveTermValue> objectiveTerms;
    private final boolean active;

    public Objective(String name, TargetType target, Set<ObjectiveTermValue> objectiveTerms, boolean active) {
        this.name = name;
        this.target = target;
        this.objectiveTerms = new LinkedHashSet<>(objectiveTerms);
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public TargetType getTarget() {
        return target;
    }

    public Set<ObjectiveTermValue> getObjectiveTerms() {
        return objectiveTerms;
    }

    public boolean isActive() {
        return active;
    }
}
