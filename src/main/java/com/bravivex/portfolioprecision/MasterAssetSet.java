package com.bravivex.portfolioprecision;

/**
 * Special purpose asset set to contain all assets.
 */

class MasterAssetSet extends ImmutableAssetSet {
  /**
   * Constructor that sets the value of the immutable field identity and
   * description. The MasterAssetSet is constructed with the "MASTER" identity
   * and "All assets in the Workspace" description. The MasterAssetSet identity
   * and description can not be changed.
   * 
   * @param ws
   *          workspace containing the asset set
   */
  MasterAssetSet(Workspace ws) {
    // Identity and description are fixed here; no setter in this class can change them.
    super(ws, "MASTER", "All assets in the Workspace", null);
  }

  /**
   * Callers cannot change membership through the public API; only the package-level addAsset adds
   * assets.
   */
  @Override
  public void includeAsset(Asset asset) {
    throw new UnsupportedOperationException("immutable set can not be modified");
  }

  @Override
  public void excludeAsset(Asset asset) {
    throw new UnsupportedOperationException("immutable set can not be modified");
  }

  // use raw call to base class
  void addAsset(Asset asset) {
    // If the set is not editable, the asset is destroyed and then an IllegalStateException is
    // thrown, and the set is left unchanged.
    if (isEditable()) {
      super.includeAsset(asset);
    } else {
      asset.assetDestroy();
      throw new IllegalStateException("changes not allowed when referenced");
    }
  }
}
