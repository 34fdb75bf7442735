/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): relational operator of a constraint. */
package com.bravivex.portfolioprecision2;

/**
 * Relational operator of a constraint.
 */
public enum RelOp {
    Eq, Geq, Leq
}
