/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): taxes. */
package com.bravivex.portfolioprecision2;

/**
 * A weighted sum of the tax liability and the long- and short-term gains and losses, initial ones included.
 */
public class TaxObjective extends ComputableObjective {

    /**
     * The tax liability.
     * @param folio the portfolio
     * @param weight the term weight
     */
    public TaxObjective(Portfolio folio, double weight) {
        this(folio, 1, 0, 0, 0, 0, weight);
    }

    /**
     * @param folio the portfolio
     * @param liability weight of the tax liability
     * @param ltGain weight of long-term gains
     * @param ltLoss weight of long-term losses
     * @param stGain weight of short-term gains
     * @param stLoss weight of short-term losses
     * @param weight the term weight
     */
    public TaxObjective(Portfolio folio, double liability, double ltGain, double ltLoss, double stGain, double stLoss,
            double weight) {
        super(folio, weight);
        fn_.add(new Fn.Tax(folio, liability, ltGain, ltLoss, stGain, stLoss));
    }
}
