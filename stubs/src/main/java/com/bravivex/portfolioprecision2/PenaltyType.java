/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): penalty of a soft constraint. */
package com.bravivex.portfolioprecision2;

/**
 * Penalty of a soft constraint's violation.
 */
public enum PenaltyType {
    Linear, Quadratic
}
