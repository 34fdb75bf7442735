/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a limit on each asset's share
   of the active risk, linearized at the current solution. */
package com.bravivex.portfolioprecision2;

/**
 * Limits each base asset's relative marginal contribution to active risk (as RMCRConstraint), with active
 * holdings against the benchmark.
 */
public class RMCARConstraint extends Rmc {

    /**
     * @param folio the portfolio
     * @param group the assets and weights whose active risk is split
     * @param base the assets limited
     * @param max the largest share
     * @param bmk the benchmark
     * @param model the risk model
     */
    public RMCARConstraint(Portfolio folio, AssetGroup group, AssetSet base, double max, Benchmark bmk,
            RiskModel model) {
        super(folio, group, base, max, bmk, model);
    }
}
