/* Stand-in for the data platform's library: a collection of assets. */
package com.axioma.model.asset;

import java.util.Set;
import java.util.SortedSet;

public interface AssetCollection {
    SortedSet<Asset> getAssets();

    int getAssetCount();

    boolean containsAssets(Set<Asset> assets);

    boolean containsAsset(Asset asset);
}
