/*
 * Pairs an asset with a double value; equality needs the same asset instance and values within
 * Unit.EPSILON, while hashing uses only the asset identity and ordering only the asset.
 */
package com.bravivex.portfolioprecision;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings
public class AssetValue implements Comparable<AssetValue> {
  private Asset asset;
  private double value;

  public AssetValue() {
    super();
  }

  public AssetValue(Asset a, double v) {
    super();
    if (!a.isValid()) {
      throw new IllegalArgumentException("asset must be valid");
    }
    asset = a;
    value = v;
  }

  public Asset getAsset() {
    return asset;
  }

  public void setAsset(Asset a) {
    asset = a;
  }

  public void setValue(double v) {
    value = v;
  }

  public double getValue() {
    return value;
  }

  /**
   * Needs a non-null asset; the no-argument constructor leaves it null until setAsset is called.
   */
  public int hashCode() {
    return asset.getIdentity().hashCode();
  }

  public boolean equals(Object o) {
    boolean equal = false;
    if (o instanceof AssetValue) {
      AssetValue av = (AssetValue) o;
      equal =  (av.getAsset() == asset) &&
               (Math.abs(av.getValue() - this.value) <= Unit.EPSILON);
    }
    return equal;
  }

  public int compareTo(AssetValue assetValue) {
    // Null assets sort first: a null asset against a non-null one gives -1.
    if (asset==null ^ assetValue.asset==null)
      return (asset==null ? -1 : 1);
    else if (asset==null && assetValue.asset==null)
      return 0;
    else
      return asset.compareTo(assetValue.asset);
  }

}
