package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbol;

/** 
 * a single security, cash instrument, futures contract, etc. 
 * 
 * An Asset represents a single optimizable instrument in a model.
*/
abstract public class Asset extends WorkspaceElement {
  /**
   * Released only through assetDestroy.
   */
  private AssetSymbol asset = null;
  protected boolean isCash_ = false;
  private boolean isHeldShortAndTaxedAsLong_ = false; //ASSUME asset is held long
  
  /**
   * The asset gets a unique generated name from the workspace.
   */
  Asset(Workspace ws) {
	super(ws, ws.getUniqueElementName(Workspace.ElementType.ASSET), null);
  }
  Asset(Workspace ws, String id, String desc) {
	super(ws, id,desc);
  }
  
  void setAssetSymbol(AssetSymbol as) {
	asset = as;
	if (this.getWorkspace().getLogger().isDebugEnabled()) {
	  this.getWorkspace().getLogger().debug("Setting AssetSymbol for Asset " + this.getIdentity());
	}
  }
  public AssetSymbol getAssetSymbol() { return asset; }
  
  /**
   * Public destruction is refused; assetDestroy is the internal path.
   */
  public void destroy() {
    throw new UnsupportedOperationException("Asset can't be destroyed");    
  }
  /**
   * The element is destroyed first, then its symbol is released.
   */
  protected void assetDestroy() {
    super.destroy();
    if (asset != null) asset.release();
  }
  
  public String toString() { validityCheck(); 
  							 return this.getWorkspace().toString() + ":Asset:" + this.getIdentity(); }

  /**
   * is this Asset cash?
   * 
   * @return the value of the internal cash flag, which is false by default.
   */
  public boolean isCash() { validityCheck(); return isCash_; }

  /**
   * Identities of assets are fixed once created.
   */
  public void setIdentity() {
    throw new UnsupportedOperationException("Asset does not support the setIdentity() method");
  }

  /**
   * is this an asset that is assumed to be long, but is actually held short
   * and treated as a long in the tax model? 
   * @return true if asset is actually held short by the tax model.
   */
  public boolean isHeldShortAndTaxedAsLong() { validityCheck(); return isHeldShortAndTaxedAsLong_; }

  /**
   * set whether or not this asset is actually held short.
   * @param isHeldShortAndTaxedAsLong assets is held short if true
   */
  public void setHeldShortAndTaxedAsLong(boolean isHeldShortAndTaxedAsLong) { validityCheck(); isHeldShortAndTaxedAsLong_ = isHeldShortAndTaxedAsLong; }

}
