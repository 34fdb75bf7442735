/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): total risk term. */
package com.bravivex.portfolioprecision2;

/**
 * Risk sqrt(y'Qy) of y = weight times holding over a group.
 */
public class RiskObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param model the risk model
     * @param weight the term weight
     * @param factorWeight weight of the factor part of Q
     * @param specificWeight weight of the specific part of Q
     * @param rum risk uncertainty (not modelled)
     */
    public RiskObjective(Portfolio folio, AssetGroup group, RiskModel model, double weight, double factorWeight,
            double specificWeight, RiskUncertaintyModel rum) {
        super(folio, weight);
        fn_.add(new Fn.Risk(Fn.ents(group), VariableType.Holding, null, model, factorWeight, specificWeight, 0));
    }
}
