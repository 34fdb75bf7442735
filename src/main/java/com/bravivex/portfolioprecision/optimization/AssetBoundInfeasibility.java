package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Asset;

/**
 * An InfeasibilityExplanation which explains that there is an asset bound preventing the optimization
 * problem from being feasible. The asset in question, the lower and upper bounds of the constraint,
 * and the qualification can be found from this object.
 */
public class AssetBoundInfeasibility extends InfeasibilityExplanation
{
    /**
     * Records the asset, the bound values and an optional qualification for one infeasible asset
     * bound. The constructors are package-private, so instances are created only within this
     * package.
     */
    private Asset asset_;
    private double lower_;
    private double upper_;
    private String qualification_;

    /**
     * Construct a new AssetBoundInfeasibility with a qualification.
     * 
     * @param asset The asset the bound is placed on
     * @param lower The value of the lower bound
     * @param upper The value of the upper bound
     * @param qualification The qualification of the bound; used primarily to display report
     *        messages; may be null if no qualification is necessary
     */
    AssetBoundInfeasibility(Asset asset, double lower, double upper, String qualification)
    {
        asset_ = asset;
        lower_ = lower;
        upper_ = upper;
        qualification_ = qualification;
    }


    /**
     * Construct a new AssetBoundInfeasibility without a qualification.
     * 
     * @param asset The asset the bound is placed on
     * @param lower The value of the lower bound
     * @param upper The value of the upper bound
     */
    AssetBoundInfeasibility(Asset asset, double lower, double upper)
    {
        // No qualification is set here, so getQualification returns null for objects built this
        // way.
        asset_ = asset;
        lower_ = lower;
        upper_ = upper;
    }

    public Asset getAsset()
    {
        return asset_;
    }

    public double getMinBound()
    {
        return lower_;
    }

    public double getMaxBound()
    {
        return upper_;
    }

    /**
     * Get the qualification
     * 
     * @return The qualification, which might be null
     */
    public String getQualification()
    {
        return qualification_;
    }

    @Override
    public void accept(InfeasibilityVisitor v)
    {
        // Double dispatch: the visitor receives the concrete type without a cast.
        v.visitAssetBound(this);
    }
}
