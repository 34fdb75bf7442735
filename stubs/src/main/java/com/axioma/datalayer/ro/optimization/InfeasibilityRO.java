/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

import com.axioma.datalayer.ro.optimization.collection.InfeasibilityROSet;

public class InfeasibilityRO {
    private final String name;
    private final String selection;
    private final String bound;
    private InfeasibilityROSet subCause;

    public InfeasibilityRO(String name, String selection, String bound) {
        this.name = name;
        this.selection = selection;
        this.bound = bound;
    }

    public void setSubCause(InfeasibilityROSet subCause) {
        this.subCause = subCause;
    }
}
