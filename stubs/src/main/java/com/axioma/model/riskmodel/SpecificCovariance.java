/* Stand-in for the data platform's library: the specific covariance of two assets in a risk model. */
package com.axioma.model.riskmodel;

import com.axioma.model.asset.Asset;

public class SpecificCovariance {
    private final Asset asset1;
    private final Asset asset2;
    private final double covariance;

    public SpecificCovariance(Asset asset1, Asset asset2, double covariance) {
        this.asset1 = asset1;
        this.asset2 = asset2;
        this.covariance = covariance;
    }

    public Asset getAsset1() {
        return asset1;
    }

    public Asset getAsset2() {
        return asset2;
    }

    public double getCovariance() {
        return covariance;
    }
}
