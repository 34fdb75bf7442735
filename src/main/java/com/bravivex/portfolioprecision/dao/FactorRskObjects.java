/*
 * Package-private holder for an array of raw exposure sets, factor descriptions and asset specific
 * risks; all three are stored and returned by reference without copying.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.AssetValue;

import java.util.Set;

class FactorRskObjects {
    private Set exposures[];
    private String factorDesc[];
    private Set<AssetValue> specificRisks;

    /**
     * Argument order differs from the field and getter order: specific risks come second and
     * descriptions last.
     */
    FactorRskObjects(Set[] exposures, Set<AssetValue> specificRisks, String[] factorDesc){
        this.exposures = exposures;
        this.specificRisks = specificRisks;
        this.factorDesc = factorDesc;
    }

    Set[] getExposures() {
        return exposures;
    }

    String[] getFactorDescriptions() {
        return factorDesc;
    }

    Set<AssetValue> getSpecificRisks() {
        return specificRisks;
    }
}
