package com.bravivex.portfolioprecision;

import java.util.Set;
import java.util.SortedSet;

/**
 * 
 * Interface for data sets where each element contains a unique asset.
 * <p>PortfolioPrecision Workspace element can implement this interface, if
 * their elements/data objects are unique and thus correspond uniquely with
 * each asset.  The most prominent such classes are Portfolio and TransactionCostModel.
 * This interface is used mostly in the {@link PortfolioAnalytics}
 * 
 *
 */
public interface UniqueAssetCollection {

    /**
     * @return unmodifiable, sorted by name (see enum Asset) set of assets covered
     */
    public SortedSet<Asset> getAssets();

    /**
     * @return true if the asset is covered
     */
    public boolean containsAsset( Asset a );

    /**
     * @return true if all assets are contained
     */
    public boolean containsAssets( Set<Asset> c );
    
    /**
     * @return number of assets
     */
    public int getAssetCount();
    
    /**
     * @return true if any of the assets are "composite"
     */
    public boolean containsCompositeAssets();
    
}
