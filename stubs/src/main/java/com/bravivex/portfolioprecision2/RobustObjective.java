/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): robust expected return. */
package com.bravivex.portfolioprecision2;

/**
 * Robust expected return: alpha'x minus kappa times the risk of x over the base set; x the holdings, or the active
 * holdings against a benchmark.
 */
public class RobustObjective extends ComputableObjective {

    /**
     * @param folio the portfolio
     * @param base the assets whose alphas are uncertain
     * @param alpha the alphas
     * @param model the alpha uncertainty covariance
     * @param kappa the aversion to the uncertainty
     * @param weight the term weight
     */
    public RobustObjective(Portfolio folio, AssetSet base, AssetGroup alpha, RiskModel model, double kappa,
            double weight) {
        this(folio, base, alpha, model, kappa, weight, null);
    }

    /**
     * @param folio the portfolio
     * @param base the assets whose alphas are uncertain
     * @param alpha the alphas
     * @param model the alpha uncertainty covariance
     * @param kappa the aversion to the uncertainty
     * @param weight the term weight
     * @param bmk the benchmark of active holdings
     */
    public RobustObjective(Portfolio folio, AssetSet base, AssetGroup alpha, RiskModel model, double kappa,
            double weight, Benchmark bmk) {
        super(folio, weight);
        fn_.add(fn(base, alpha, model, kappa, bmk, bmk == null ? VariableType.Holding : VariableType.ActiveHolding), 1);
    }

    static Fn fn(AssetSet base, AssetGroup alpha, RiskModel model, double kappa, Benchmark bmk, VariableType type) {
        return new Fn().add(new Fn.Part(Fn.ents(alpha), type, bmk, Side.All, false))
                .add(new Fn.Risk(Fn.ents(base.set_), type, bmk, model, 1, 1, 0).times(-kappa));
    }
}
