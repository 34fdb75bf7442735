/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a limit on the ratio of long to
   short holdings. */
package com.bravivex.portfolioprecision2;

/**
 * Limits the ratio of the weighted long holdings to the weighted short holdings of a group; modelled as
 * long - ratio * short compared with 0.
 */
public class LongShortRatioConstraint extends SoftConstraint {

    private final Fn long_, short_;

    /**
     * @param folio the portfolio
     * @param group the assets and weights
     * @param op the relation
     * @param ratio the ratio
     */
    public LongShortRatioConstraint(Portfolio folio, AssetGroup group, RelOp op, double ratio) {
        super(folio);
        long_ = new Fn().add(new Fn.Part(Fn.ents(group), VariableType.Holding, null, Side.Long, false));
        short_ = new Fn().add(new Fn.Part(Fn.ents(group), VariableType.Holding, null, Side.Short, false));
        op_ = op;
        rhs_ = ratio;
    }

    @Override
    double lhs(AssetGroup h) {
        double s = short_.value(h);
        return s == 0 ? 0 : long_.value(h) / s;
    }

    @Override
    void build(Model m) {
        m.rowC(this, long_.lin(m).add(short_.lin(m), -rhs_), op_ == RelOp.Leq ? -INF : 0, op_ == RelOp.Geq ? INF : 0,
                false);
    }
}
