/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): no buying and selling within
   one issuer, modelled with a binary. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;
import org.ojalgo.optimisation.Variable;

/**
 * Forbids buying some assets of a set (one issuer) while selling others: all its trades go one way.
 */
public class IssuerAssetRestrictionConstraint extends SoftConstraint {

    private final List<Asset> set_;
    private final VariableType type_;

    /**
     * @param folio the portfolio
     * @param set the assets of the issuer
     * @param type the variable whose sides may not mix (trades)
     */
    public IssuerAssetRestrictionConstraint(Portfolio folio, AssetSet set, VariableType type) {
        super(folio);
        set_ = new ArrayList<Asset>(set.set_);
        type_ = type;
    }

    /** 1 when both sides occur, else 0. */
    @Override
    double lhs(AssetGroup h) {
        boolean buy = false, sell = false;
        for (Asset a : set_) {
            double x = Fn.x(h, a, type_, null);
            buy |= x > folio_.tol();
            sell |= x < -folio_.tol();
        }
        return buy && sell ? 1 : 0;
    }

    @Override
    void build(Model m) {
        Variable d = m.bin();
        for (Asset a : set_) {
            double big = m.mx(a, type_, null) / m.s_;
            m.row(new Model.Lin().add(m.part(a, type_, null, Side.Buy, false), 1).add(d, -big), -INF, 0);
            m.row(new Model.Lin().add(m.part(a, type_, null, Side.Sell, false), 1).add(d, big), -INF, big);
        }
    }
}
