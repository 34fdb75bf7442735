/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class ObjectiveOutputRO {
    private final String name;
    private final Double initialValue;
    private final Double finalValue;
    private final Double change;
    private final Double weight;

    public ObjectiveOutputRO(String name, Double initialValue, Double finalValue, Double change, Double weight) {
        this.name = name;
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.change = change;
        this.weight = weight;
    }
}
