/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on total risk. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the risk sqrt(y'Qy) of y = weight times holding over a group; factor and specific parts weighted.
 */
public class RiskConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     * @param model the risk model
     * @param factorWeight weight of the factor part of Q
     * @param specificWeight weight of the specific part of Q
     * @param rum risk uncertainty (not modelled)
     */
    public RiskConstraint(Portfolio folio, AssetGroup group, double max, Units units, RiskModel model,
            double factorWeight, double specificWeight, RiskUncertaintyModel rum) {
        super(folio);
        Fn f = new Fn().add(new Fn.Risk(Fn.ents(group), VariableType.Holding, null, model, factorWeight,
                specificWeight, 0));
        init(f, RelOp.Leq, max, units);
    }
}
