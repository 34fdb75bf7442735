/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a term with its coefficient. */
package com.bravivex.portfolioprecision2;

/**
 * A term and its coefficient in a GenericConstraint.
 */
public class TermEntry {

    final Term term_;
    final double coef_;

    /**
     * @param term the term
     * @param coef its coefficient
     */
    public TermEntry(Term term, double coef) {
        term_ = term;
        coef_ = coef;
    }
}
