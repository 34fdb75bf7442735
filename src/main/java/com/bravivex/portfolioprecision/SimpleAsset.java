/*
 * Plain workspace asset whose symbol is built from its identity; construction adds it to the
 * workspace, and identities with the cash prefix also become cash assets.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbol;

public final class SimpleAsset extends Asset {

  public SimpleAsset(Workspace ws, String id, String desc, boolean isHeldShortAndTaxedAsLong) {
	this(ws, id, desc);
 	setHeldShortAndTaxedAsLong(isHeldShortAndTaxedAsLong) ;
  }

  public SimpleAsset(Workspace ws, String id, String desc) {
    super(ws, id, desc);
    super.setAssetSymbol(new AssetSymbol(ws.getEnvironment(), id));
    // assets with the cash prefix are registered as cash
    if (id.startsWith("CSH_"))
      setAsCash();
    ws.addWorkspaceElement(this) ;
  }

  /**
   * Runs validityCheck, then registers this asset as cash with the workspace before setting the
   * flag.
   */
  public void setAsCash() {
    validityCheck();
    getWorkspace().addCashAsset(this);
    isCash_ = true;
	}

}
