package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;

import java.util.Collection;

public interface ExposedAssetCollector extends AssetCollector
{

    /**
     * exposed assets = assets plus the constituents of composite assets
     */
    public Collection<Asset> getAllExposedAssets ();
    
    /**
     * True when any exposed asset is a composite.
     */
    public boolean hasCompositeAssets();

}
