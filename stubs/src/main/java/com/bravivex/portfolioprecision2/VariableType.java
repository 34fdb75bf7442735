/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): variable a term or constraint acts on. */
package com.bravivex.portfolioprecision2;

/**
 * Variable a term or constraint acts on.
 */
public enum VariableType {
    Holding, ActiveHolding, Transaction
}
