/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a limit on the expected return
   net of the alpha uncertainty. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the robust expected return: alpha'x minus kappa times the risk of x over the base set (x the holdings, or
 * the active holdings).
 */
public class RobustConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param base the assets whose alphas are uncertain
     * @param alpha the alphas
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     * @param model the alpha uncertainty covariance
     * @param kappa the aversion to the uncertainty
     */
    public RobustConstraint(Portfolio folio, AssetSet base, AssetGroup alpha, RelOp op, double rhs, Units units,
            RiskModel model, double kappa) {
        this(folio, base, alpha, op, rhs, units, model, kappa, null, VariableType.Holding);
    }

    /**
     * @param folio the portfolio
     * @param base the assets whose alphas are uncertain
     * @param alpha the alphas
     * @param op the relation
     * @param rhs the right-hand side
     * @param units Absolute or Relative
     * @param model the alpha uncertainty covariance
     * @param kappa the aversion to the uncertainty
     * @param bmk the benchmark of active holdings
     * @param type holding or active holding
     */
    public RobustConstraint(Portfolio folio, AssetSet base, AssetGroup alpha, RelOp op, double rhs, Units units,
            RiskModel model, double kappa, Benchmark bmk, VariableType type) {
        super(folio);
        init(RobustObjective.fn(base, alpha, model, kappa, bmk, type), op, rhs, units);
    }
}
