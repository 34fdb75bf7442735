/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): the risk of a set under a
   factor model; also the source of factor exposures. */
package com.bravivex.portfolioprecision2;

/**
 * Risk of the holdings of a set under a factor risk model; FactorExposure measures its exposures.
 */
public class RiskTerm extends Term {

    final AssetSet set_;
    final FactorRiskModel model_;

    /**
     * @param folio the portfolio
     * @param set the assets
     * @param model the factor risk model
     */
    public RiskTerm(Portfolio folio, AssetSet set, FactorRiskModel model) {
        set_ = set;
        model_ = model;
        fn_.add(new Fn.Risk(Fn.ents(set.set_), VariableType.Holding, null, model, 1, 1, 0));
    }
}
