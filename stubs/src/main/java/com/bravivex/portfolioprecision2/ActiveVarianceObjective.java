/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): active variance term
   (quadratic). */
package com.bravivex.portfolioprecision2;

/**
 * Active variance a'Qa / size of a = weight times (holding - benchmark) over a group; the size is the reference size
 * unless given.
 */
public class ActiveVarianceObjective extends ComputableObjective {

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
    public ActiveVarianceObjective(Portfolio folio, AssetGroup group, Benchmark bmk, RiskModel model, double weight,
            double factorWeight, double specificWeight, RiskUncertaintyModel rum) {
        this(folio, group, bmk, model, weight, factorWeight, specificWeight, rum, folio.refSize_);
    }

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param bmk the benchmark
     * @param model the risk model
     * @param weight the term weight
     * @param factorWeight weight of the factor part of Q
     * @param specificWeight weight of the specific part of Q
     * @param rum risk uncertainty (not modelled)
     * @param size the variance is divided by this size
     */
    public ActiveVarianceObjective(Portfolio folio, AssetGroup group, Benchmark bmk, RiskModel model, double weight,
            double factorWeight, double specificWeight, RiskUncertaintyModel rum, double size) {
        super(folio, weight);
        fn_.add(new Fn.Risk(Fn.ents(group), VariableType.ActiveHolding, bmk, model, factorWeight, specificWeight,
                size == 0 ? 1 : Math.abs(size)));
    }
}
