/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a minimum holding period. */
package com.bravivex.portfolioprecision2;

/**
 * Forbids selling, for the assets of a set, from holding lots held for fewer than the given number of days.
 */
public class MLHPConstraint extends LotRule {

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param days the minimum holding period
     */
    public MLHPConstraint(Portfolio folio, AssetSet set, int days) {
        super(folio, set, days);
    }

    @Override
    boolean restricted(TaxHoldingLot l) {
        return Fn.age(folio_, l) < days_;
    }
}
