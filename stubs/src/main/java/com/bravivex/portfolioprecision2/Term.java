/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): common base of the terms of a
   GenericConstraint. */
package com.bravivex.portfolioprecision2;

/**
 * A function of the holdings that a GenericConstraint sums with coefficients (see TermEntry).
 */
public abstract class Term {

    final Fn fn_ = new Fn();

    Term() {
    }
}
