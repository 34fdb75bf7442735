/* Stand-in for the data platform's library: an objective term with its weight and position in an objective. */
package com.axioma.model.strategy;

public class ObjectiveTermValue {
    private final ObjectiveTerm term;
    private final Double weight;
    private final int position;

    public ObjectiveTermValue(ObjectiveTerm term, Double weight, int position) {
        this.term = term;
        this.weight = weight;
        this.position = position;
    }

    public ObjectiveTerm getTerm() {
        return term;
    }

    public Double getWeight() {
        return weight;
    }
}
