/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

import com.axioma.datalayer.ro.optimization.collection.ConstraintOutputROSet;

public class ConstraintOutputRO {
    private final String name;
    private final String type;
    private final String unit;
    private final Double initialValue;
    private final Double finalValue;
    private final Double appliedMin;
    private final Double appliedMax;
    private final Double violation;
    private final Double hardViolation;
    private ConstraintOutputROSet selectionData;

    public ConstraintOutputRO(String name, String type, String unit, Double initialValue, Double finalValue, Double appliedMin,
            Double appliedMax, Double violation, Double hardViolation) {
        this.name = name;
        this.type = type;
        this.unit = unit;
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.appliedMin = appliedMin;
        this.appliedMax = appliedMax;
        this.violation = violation;
        this.hardViolation = hardViolation;
    }

    public void setSelectionData(ConstraintOutputROSet selectionData) {
        this.selectionData = selectionData;
    }
}
