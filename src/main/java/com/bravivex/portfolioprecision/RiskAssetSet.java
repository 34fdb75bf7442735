/*
 * An asset set owned by a risk model: its date, dependents and reference counts all go to that
 * model, and its assets are kept as inclusions in its own ActionSet. It reports itself referenced
 * and not editable until the model calls destroyAssetSet, and a direct destroy is refused.
 */
package com.bravivex.portfolioprecision;

import java.util.Date;
import java.util.Set;

public class RiskAssetSet extends AssetSet {
	//Data------------------------------------------------------------------

	private RiskModel riskmodel=null;
	/**
	 * Starts true, so the set stays referenced and non-editable for its whole life until
	 * destroyAssetSet clears it.
	 */
	private boolean isReferenced = true ;
	private ActionSet actionSet ;

	//Con/Destructors-------------------------------------------------------

	RiskAssetSet(RiskModel rm, String id, String desc, Set<Asset> assets) {
		super(rm.getWorkspace(), id, desc, rm.getDate()) ;
		riskmodel = rm ;
		
		actionSet = new ActionSet(rm.getWorkspace(), this);
		this.setActionSet(actionSet);
		
		for (Asset asset : assets){
			actionSet.includeAsset(asset);
		}

	}

	//Methods---------------------------------------------------------------

	public RiskModel getRiskModel() {
		validityCheck() ;
		return riskmodel ;
	}

	@Override
	public Date getDate() {
		validityCheck() ;
		return riskmodel.getDate() ;
	}

	// Dependents and references are kept on the owning risk model.
	@Override
	protected void addDependent(WorkspaceElement we) {
		riskmodel.addDependent(we) ;
	}
	
	@Override
	protected void removeDependent(WorkspaceElement we) {		
		riskmodel.removeDependent(we) ;
	}

	@Override
	public boolean isEditable() {
		validityCheck() ;
		return !isReferenced ;
	}

	void addAsset(Asset a) {
		actionSet.includeAsset(a);
		// Dependents are notified only when the workspace has reference counting off.
		fireUpdated() ;
	}
	
	void removeAsset(Asset a) {
		actionSet.excludeAsset(a);
		actionSet.simplify() ;
		fireUpdated() ;
	}
	
	@Override
	public boolean isReferenced() {
		validityCheck() ;
		return isReferenced ;
	}
	
	@Override
	void removeAllReferences() {
		riskmodel.removeAllReferences();
	}

	@Override
	public void destroy() {
		throw new UnsupportedOperationException(
				"object must be destroyed through riskmodel") ;
	}
	
	void destroyAssetSet() {
		// Clearing the flag first makes isReferenced() return false and isEditable() return true
		// while super.destroy runs; the link to the risk model is dropped only afterwards.
		isReferenced = false ;
		super.destroy() ;
		riskmodel = null ;
	}
	
	
	@Override
	protected void addReference() {
		riskmodel.addReference() ;		
	}

	@Override
	protected void removeReference() {
		riskmodel.removeReference() ;
	}
	
}
