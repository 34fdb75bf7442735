/*
 * Sorted set of assets, filled once at construction and handed out only as an unmodifiable view,
 * that also records whether any member is a composite asset; queries go straight to the inner
 * TreeSet.
 */
package com.bravivex.portfolioprecision;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** A sorted collection of assets from a single workspace
 */
public class SimpleAssetCollection implements UniqueAssetCollection {
  private SortedSet<Asset> assets ;
  private boolean containsComposites = false ;

  public SimpleAssetCollection(UniqueAssetCollection as) {
    this(as.getAssets()) ;
  }
  
  /**
   * Copies the assets into a TreeSet, rejecting any asset whose workspace differs from the one
   * iterated just before it, and flags composites along the way; since each is compared with its
   * predecessor, all must share one workspace. An empty set gives an empty collection.
   */
  public SimpleAssetCollection(Set<Asset> as) {
    assets = new TreeSet<Asset>() ;
    Asset previous = null ;

    for (Asset a : as) {
      if (previous != null) {
        if (a.getWorkspace() != previous.getWorkspace()) {
          throw new IllegalArgumentException("assets must be in same workspace");
        }
      }
      if (containsComposites == false)
        if (a instanceof CompositeAsset)
          containsComposites = true ;

      assets.add(a) ;
      previous = a ;
    }
  }

  SimpleAssetCollection(Set<Asset> as, boolean composites) {
    assets = new TreeSet<Asset>(as) ;
    containsComposites = composites ;
  }

  @Override
  public boolean containsAsset(Asset a) {
    return assets.contains(a) ;
  }
  
  @Override
  public boolean containsAssets(Set<Asset> c) {
    return assets.containsAll(c) ;
  }

  @Override
  public int getAssetCount() {
    return assets.size() ;
  }

  @Override
  public boolean containsCompositeAssets() {
    return containsComposites ;
  }

  @Override
  public SortedSet<Asset> getAssets() {
    return Collections.unmodifiableSortedSet(assets) ;
  }
}
