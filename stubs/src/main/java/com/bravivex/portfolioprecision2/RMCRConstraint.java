/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a limit on each asset's share
   of the total risk. */
package com.bravivex.portfolioprecision2;

/**
 * Limits each base asset's relative marginal contribution to risk, y_i (Qy)_i / y'Qy with y = weight times
 * holding over the group. The solver uses (Qy)_i / y'Qy of the previous solution as a fixed coefficient and
 * solves again until the solution settles.
 */
public class RMCRConstraint extends Rmc {

    /**
     * @param folio the portfolio
     * @param group the assets and weights whose risk is split
     * @param base the assets limited
     * @param max the largest share
     * @param model the risk model
     */
    public RMCRConstraint(Portfolio folio, AssetGroup group, AssetSet base, double max, RiskModel model) {
        super(folio, group, base, max, null, model);
    }
}
