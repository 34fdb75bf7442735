/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a limit on a weighted sum of
   terms. */
package com.bravivex.portfolioprecision2;

/**
 * Limits a weighted sum of terms (asset, factor exposure, risk, transaction cost terms).
 */
public class GenericConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param entries the terms and their coefficients
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public GenericConstraint(Portfolio folio, TermEntry[] entries, RelOp op, double rhs, Units units) {
        super(folio);
        Fn f = new Fn();
        for (TermEntry e : entries) {
            f.add(e.term_.fn_, e.coef_);
        }
        init(f, op, rhs, units);
    }
}
