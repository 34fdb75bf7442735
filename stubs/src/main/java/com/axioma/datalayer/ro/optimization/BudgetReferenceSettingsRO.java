/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class BudgetReferenceSettingsRO {
    private Double specificBudgetValue;
    private Double specificFinalBenchmarkValue;
    private Double specificInitialBenchmarkValue;
    private Double specificReferenceValue;

    public Double getSpecificBudgetValue() {
        return specificBudgetValue;
    }

    public Double getSpecificFinalBenchmarkValue() {
        return specificFinalBenchmarkValue;
    }

    public Double getSpecificInitialBenchmarkValue() {
        return specificInitialBenchmarkValue;
    }

    public Double getSpecificReferenceValue() {
        return specificReferenceValue;
    }
}
