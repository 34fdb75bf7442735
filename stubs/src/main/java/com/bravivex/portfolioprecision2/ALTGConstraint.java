/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): no sales from lots about to
   turn long-term. */
package com.bravivex.portfolioprecision2;

/**
 * Forbids selling, for the assets of a set, from holding lots that turn long-term within the given number of days.
 */
public class ALTGConstraint extends LotRule {

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param days the window before a lot turns long-term
     */
    public ALTGConstraint(Portfolio folio, AssetSet set, int days) {
        super(folio, set, days);
    }

    @Override
    boolean restricted(TaxHoldingLot l) {
        int st = folio_.getTaxInfo().getShortTermDays();
        long left = (st > 0 ? st : 365) - Fn.age(folio_, l);
        return left > 0 && left <= days_;
    }
}
