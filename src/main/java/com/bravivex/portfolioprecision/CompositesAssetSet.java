package com.bravivex.portfolioprecision;

/**
 * Utility class to provide an immutable set of composite Assets to support
 * selections.
 */
class CompositesAssetSet extends ImmutableAssetSet {
	
	CompositesAssetSet(Workspace ws) {
		super(ws, "COMPOSITES", "All composite assets in the Workspace", 
				null);
	}
	
	/**
	 * Not allowed to mutate this group
	 */
	public void includeAsset(Asset a) {
		// Public mutators always refuse. Members can only enter through addAsset.
		throw new UnsupportedOperationException("immutable set can not " +
				"be modified");
	}

	/**
	 * Not allowed to mutate this group
	 */
	public void excludeAsset(Asset a) {
		throw new UnsupportedOperationException("immutable set can not " +
				"be modified");
	}

	/**
	 * Only composites are accepted. If the set is not editable, the offered composite is destroyed
	 * before the exception, so callers must not use it afterwards.
	 */
	void addAsset(Asset a) {
		if (!(a instanceof CompositeAsset)) {
			throw new IllegalArgumentException("Can only add composite asset");
		}
		CompositeAsset ca = (CompositeAsset)a;
		if (isEditable()) {
			// This calls the superclass directly, bypassing the override that throws.
			super.includeAsset(ca);
		}
		else {
			ca.assetDestroy();
			throw new IllegalStateException("changes not allowed when referenced");
		}
	}
}
