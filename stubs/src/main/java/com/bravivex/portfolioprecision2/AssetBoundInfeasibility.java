/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): an asset's bounds cannot be
   met. */
package com.bravivex.portfolioprecision2;

/**
 * The bounds on an asset's holding (currency) cannot be met together with the other constraints.
 */
public class AssetBoundInfeasibility extends InfeasibilityExplanation {

    private final Asset asset_;
    private final Interval interval_;

    AssetBoundInfeasibility(Asset asset, Interval interval) {
        asset_ = asset;
        interval_ = interval;
    }

    /**
     * @return the asset
     */
    public Asset getAsset() {
        return asset_;
    }

    /**
     * @return its bounds
     */
    public Interval getInterval() {
        return interval_;
    }

    @Override
    public void accept(InfeasibilityVisitor visitor) {
        visitor.visitAssetBound(this);
    }
}
