/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a wash-sale rule cannot be met
   (wash rules are not modelled by the stand-in). */
package com.bravivex.portfolioprecision2;

/**
 * A wash-sale rule on an asset cannot be met (not produced by the stand-in, which models no wash rules).
 */
public class WashRuleBoundInfeasibility extends InfeasibilityExplanation {

    private final Asset asset_;

    WashRuleBoundInfeasibility(Asset asset) {
        asset_ = asset;
    }

    /**
     * @return the asset
     */
    public Asset getAsset() {
        return asset_;
    }

    @Override
    public void accept(InfeasibilityVisitor visitor) {
        visitor.visitWashRuleBound(this);
    }
}
