/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): upper limit on the deviation
   from a benchmark. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the weighted sum of the absolute active holdings (holding minus benchmark) of a group.
 */
public class BenchmarkDeviationConstraint extends SoftConstraint {

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param max the limit
     * @param units Absolute (currency) or Relative (fraction of the reference size)
     * @param bmk the benchmark
     */
    public BenchmarkDeviationConstraint(Portfolio folio, AssetGroup group, double max, Units units, Benchmark bmk) {
        super(folio);
        init(new Fn().add(new Fn.Part(Fn.ents(group), VariableType.ActiveHolding, bmk, Side.All, true)),
                RelOp.Leq, max, units);
    }
}
