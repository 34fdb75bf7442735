/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a portfolio's exposure to one
   factor. */
package com.bravivex.portfolioprecision2;

import java.util.Map;
import java.util.TreeMap;

/**
 * The exposure to one factor of a RiskTerm's model: the sum over its assets of exposure times holding.
 */
public class FactorExposure {

    final RiskTerm term_;
    final int factor_;
    final Map<Asset, Double> exposure_ = new TreeMap<Asset, Double>();

    /**
     * @param term the risk term (assets and model)
     * @param factor the factor index
     */
    public FactorExposure(RiskTerm term, int factor) {
        term_ = term;
        factor_ = factor;
        AssetSymbolGroup x = term.model_.getFactor(factor);
        for (Asset a : term.set_.set_) {
            exposure_.put(a, x.get(a.getAssetSymbol()));
        }
    }

    /**
     * @return the factor index
     */
    public int getFactor() {
        return factor_;
    }

    /**
     * @return the factor risk model
     */
    public FactorRiskModel getFactorRiskModel() {
        return term_.model_;
    }

    /** The exposures times w. */
    Map<Asset, Double> times(double w) {
        Map<Asset, Double> m = new TreeMap<Asset, Double>(exposure_);
        m.replaceAll((a, x) -> x * w);
        return m;
    }
}
