/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a trade that is either zero or
   at least a threshold, modelled with a binary. */
package com.bravivex.portfolioprecision2;

/**
 * Keeps an asset's trade (on the side) either at zero or at least the threshold.
 */
public class MinThresholdTransactionConstraint extends Threshold {

    /**
     * @param folio the portfolio
     * @param asset the asset
     * @param threshold the smallest non-zero trade
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     */
    public MinThresholdTransactionConstraint(Portfolio folio, Asset asset, double threshold, Units units) {
        this(folio, asset, threshold, units, Side.All);
    }

    /**
     * @param folio the portfolio
     * @param asset the asset
     * @param threshold the smallest non-zero trade
     * @param units Absolute or Relative
     * @param side the side (Buy or Sell) the threshold applies to
     */
    public MinThresholdTransactionConstraint(Portfolio folio, Asset asset, double threshold, Units units, Side side) {
        super(folio, asset, threshold, units, side, VariableType.Transaction);
    }
}
