/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a risk term. */
package com.bravivex.portfolioprecision2;

/**
 * Risk sqrt(a'Qa) of a = weight times (holding - benchmark) over a group.
 */
public class GenericRiskTerm extends Term {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param model the risk model
     * @param bmk the benchmark (may be empty)
     * @param factorWeight weight of the factor part of Q
     * @param specificWeight weight of the specific part of Q
     * @param rum risk uncertainty (not modelled)
     */
    public GenericRiskTerm(Portfolio folio, AssetGroup group, RiskModel model, Benchmark bmk, double factorWeight,
            double specificWeight, RiskUncertaintyModel rum) {
        fn_.add(new Fn.Risk(Fn.ents(group), VariableType.ActiveHolding, bmk, model, factorWeight, specificWeight, 0));
    }
}
