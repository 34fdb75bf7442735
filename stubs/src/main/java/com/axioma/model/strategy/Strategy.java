/* Stand-in for the data platform's library: a stored strategy (options, local universe, objective terms, objectives, constraints); it is stored as JSON. */
package com.axioma.model.strategy;

import java.util.LinkedHashSet;
import java.util.Set;
import org.joda.time.LocalDate;

public class Strategy {
    private final String name;
    private final String description;
    private final String date;
    private StrategyOptions options;
    private LocalUniverse localUniverse = new LocalUniverse();
    private final Set<ObjectiveTerm> objectiveTerms = new LinkedHashSet<>();
    private final Set<Objective> objectives = new LinkedHashSet<>();
    private final Set<Constraint> constraints = new LinkedHashSet<>();

    public Strategy(String name, String description, LocalDate date) {
        this.name = name;
        this.description = description;
        this.date = date == null ? null : date.toString();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public LocalDate getDate() {
        return date == null ? null : LocalDate.parse(date);
    }

    public StrategyOptions getOptions() {
        return options;
    }

    public void setOptions(StrategyOptions options) {
        this.options = options;
    }

    public LocalUniverse getLocalUniverse() {
        return localUniverse;
    }

    public void setLocalUniverse(LocalUniverse localUniverse) {
        this.localUniverse = localUniverse;
    }

    public Set<ObjectiveTerm> getObjectiveTerms() {
        return objectiveTerms;
    }

    public void addObjectiveTerms(Set<ObjectiveTerm> terms) {
        objectiveTerms.addAll(terms);
    }

    public Set<Objective> getObjectives() {
        return objectives;
    }

    public void addObjectives(Set<Objective> list) {
        objectives.addAll(list);
    }

    public Set<Constraint> getConstraints() {
        return constraints;
    }

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    public void addConstraints(Set<Constraint> list) {
        constraints.addAll(list);
    }
}
