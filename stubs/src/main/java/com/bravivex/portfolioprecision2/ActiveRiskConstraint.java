/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on active risk. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the active risk sqrt(a'Qa) of a = weight times (holding - benchmark) over a group.
 */
public class ActiveRiskConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     * @param bmk the benchmark
     * @param model the risk model
     * @param factorWeight weight of the factor part of Q
     * @param specificWeight weight of the specific part of Q
     * @param rum risk uncertainty (not modelled)
     */
    public ActiveRiskConstraint(Portfolio folio, AssetGroup group, double max, Units units, Benchmark bmk,
            RiskModel model, double factorWeight, double specificWeight, RiskUncertaintyModel rum) {
        super(folio);
        Fn f = new Fn().add(new Fn.Risk(Fn.ents(group), VariableType.ActiveHolding, bmk, model, factorWeight,
                specificWeight, 0));
        init(f, RelOp.Leq, max, units);
    }
}
