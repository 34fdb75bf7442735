package com.bravivex.portfolioprecision.optimization.constraints;

/**
 *Common interface for objects that constrain tax.
 */
public interface TaxConstraint {
}
