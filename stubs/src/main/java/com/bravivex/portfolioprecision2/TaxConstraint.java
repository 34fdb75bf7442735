/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): limit on taxes. */
package com.bravivex.portfolioprecision2;

/**
 * Limits a weighted sum of the tax liability and the long- and short-term gains and losses (initial ones included).
 */
public class TaxConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param liability weight of the tax liability
     * @param ltGain weight of long-term gains
     * @param ltLoss weight of long-term losses
     * @param stGain weight of short-term gains
     * @param stLoss weight of short-term losses
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public TaxConstraint(Portfolio folio, double liability, double ltGain, double ltLoss, double stGain, double stLoss,
            RelOp op, double rhs, Units units) {
        super(folio);
        init(new Fn().add(new Fn.Tax(folio, liability, ltGain, ltLoss, stGain, stLoss)), op, rhs, units);
    }
}
