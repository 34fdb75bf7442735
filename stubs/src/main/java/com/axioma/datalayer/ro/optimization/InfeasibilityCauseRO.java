/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class InfeasibilityCauseRO {
    private final InfeasibilityRO cause1;
    private final InfeasibilityRO cause2;

    public InfeasibilityCauseRO(InfeasibilityRO cause1, InfeasibilityRO cause2) {
        this.cause1 = cause1;
        this.cause2 = cause2;
    }
}
