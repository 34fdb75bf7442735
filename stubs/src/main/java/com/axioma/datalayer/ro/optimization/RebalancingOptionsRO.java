/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class RebalancingOptionsRO {
    private Boolean allowRelaxedSolutionsInConstraintHierarchy;
    private Double nameCountCriterion;
    private String nameCountCriterionUnit;
    private Double rhsTolerance;
    private Double runTimeMax;
    private Double runTimeMin;
    private Double scaleFactor;

    public Boolean getAllowRelaxedSolutionsInConstraintHierarchy() {
        return allowRelaxedSolutionsInConstraintHierarchy;
    }

    public Double getNameCountCriterion() {
        return nameCountCriterion;
    }

    public String getNameCountCriterionUnit() {
        return nameCountCriterionUnit;
    }

    public Double getRhsTolerance() {
        return rhsTolerance;
    }

    public Double getRunTimeMax() {
        return runTimeMax;
    }

    public Double getRunTimeMin() {
        return runTimeMin;
    }

    public Double getScaleFactor() {
        return scaleFactor;
    }
}
