package com.bravivex.portfolioprecision;

import java.util.Date;
import java.util.Set;

public class GoldmanSachsShortfallAssetSet extends AssetSet {
	private GoldmanSachsShortfallModel gssm_;
	/**
	 * Stays true until destroyAssetSet, so isEditable returns false for the whole life of the set.
	 */
	private boolean isReferenced_ = true; // referenced until destroyed
	private ActionSet actionSet_;

	GoldmanSachsShortfallAssetSet(GoldmanSachsShortfallModel gssm, String id, String desc, Set<Asset> assets) {
		super(gssm.getWorkspace(), id, desc, gssm.getDate());

		gssm_ = gssm;
		actionSet_ = new ActionSet(gssm.getWorkspace(), this);
		// The action set is installed before assets are included into it.
		setActionSet(actionSet_);

		for (Asset asset : assets) {
			actionSet_.includeAsset(asset);
		}
	}

	/**
	 * get GoldmanSachsShortfallmodel for this AssetSet
	 */
	public GoldmanSachsShortfallModel getGoldmanSachsShortfallModel() {
		validityCheck();

		return gssm_;
	}

	/**
	 * Date for AssetSet is same as the owning model's date.
	 */
	@Override
	public Date getDate() {
		validityCheck();

		return gssm_.getDate();
	}

	/**
	 * add dependent - delegate to the owning model.
	 */
	@Override
	protected void addDependent(WorkspaceElement we) {
		// Dependents and references are kept on the owning model, so the set and its model share
		// one count.
		gssm_.addDependent(we);
	}

	/**
	 * Remove dependent - delegate
	 */
	@Override
	protected void removeDependent(WorkspaceElement we) {
		gssm_.removeDependent(we);
	}

	@Override
	public boolean isReferenced() {
		validityCheck();

		return isReferenced_;
	}

	/**
	 * AssetSet is editable only when not referenced
	 */
	@Override
	public boolean isEditable() {
		validityCheck();
		return !isReferenced_;
	}

	void addAsset(Asset a) {
		actionSet_.includeAsset(a);
		fireUpdated();
	}

	void removeAsset(Asset a) {
		actionSet_.excludeAsset(a);
		// simplify runs after every exclusion.
		actionSet_.simplify();
		fireUpdated();
	}

	@Override
	protected void addReference() {
		gssm_.addReference();
	}

	/**
	 * Remove reference - delegate to the owning model.
	 */
	@Override
	protected void removeReference() {
		gssm_.removeReference();
	}

	/**
	 * Remove all references - delegate to the owning model.
	 */
	@Override
	void removeAllReferences() {
		gssm_.removeAllReferences();
	}

	/**
	 * destroys the AssetSet on behalf of the GoldmanSachsShortfallModel
	 */
	void destroyAssetSet() {
		// The links are dropped before super.destroy.
		isReferenced_ = false; // disable
		gssm_ = null;
		actionSet_ = null;
		super.destroy();
	}

	/**
	 * method is deliberately disallowed (must be done through GSSM)
	 */
	@Override
	public void destroy() {
		// The only way to destroy this set is destroyAssetSet, called by the owning model.
		throw new UnsupportedOperationException("object must be destroyed through goldman sachs shortfall model");
	}
}
