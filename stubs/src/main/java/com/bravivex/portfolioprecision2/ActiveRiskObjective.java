/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): active risk term. */
package com.bravivex.portfolioprecision2;

/**
 * Active risk sqrt(a'Qa) of a = weight times (holding - benchmark) over a group.
 */
public class ActiveRiskObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param bmk the benchmark
     * @param model the risk model
     * @param weight the term weight
     * @param factorWeight weight of the factor part of Q
     * @param specificWeight weight of the specific part of Q
     * @param rum risk uncertainty (not modelled)
     */
    public ActiveRiskObjective(Portfolio folio, AssetGroup group, Benchmark bmk, RiskModel model, double weight,
            double factorWeight, double specificWeight, RiskUncertaintyModel rum) {
        super(folio, weight);
        fn_.add(new Fn.Risk(Fn.ents(group), VariableType.ActiveHolding, bmk, model, factorWeight, specificWeight, 0));
    }
}
