/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): units of a right-hand side. */
package com.bravivex.portfolioprecision2;

/**
 * Units of a right-hand side: absolute currency or relative to the reference size.
 */
public enum Units {
    Absolute, Relative
}
