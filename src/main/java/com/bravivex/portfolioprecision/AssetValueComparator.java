/*
 * Orders asset values by their assets' identity strings, ignoring the values, and throws if the
 * two assets belong to different workspaces.
 */
package com.bravivex.portfolioprecision;

import java.io.Serializable;
import java.util.Comparator;

class AssetValueComparator implements Comparator<AssetValue>, Serializable {
  private static final long serialVersionUID = 1L;
  @Override
  public int compare(AssetValue av0, AssetValue av1) {
    if (av0.getAsset().getWorkspace() != av1.getAsset().getWorkspace())
      throw new IllegalArgumentException("Assets aren't in same workspace");
    return av0.getAsset().getIdentity().compareTo(av1.getAsset().getIdentity());
  }
}
