package com.bravivex.portfolioprecision;

/**
 * This collection of non-cash assets is private. This
 * special collection references only those non-cash assets present in the workspace
 * being used for computations in that workspace. All inclusion and exclusion
 * operations are illegal.
 * 
 */
class NonCashAssetSet extends ImmutableAssetSet {

	NonCashAssetSet(Workspace ws) {
		super(ws, "NON-CASH ASSETS", "All non-cash assets in the Workspace", null);
	}

	/**
	 * Public inclusion and exclusion always throw. The set's contents change only through addAsset
	 * and removeAsset in this package.
	 */
	@Override
	public void includeAsset(Asset a) {
		throw new UnsupportedOperationException("immutable set can not be modified");
	}

	@Override
	public void excludeAsset(Asset a) {
		throw new UnsupportedOperationException("immutable set can not be modified");
	}

	/**
	 * This calls super.includeAsset directly, which bypasses the throwing override above. Changes
	 * are allowed only while isEditable() is true.
	 */
	void addAsset(Asset a) {
		if (isEditable()) {
			super.includeAsset(a);
		} else {
			throw new IllegalStateException("changes not allowed when referenced");
		}
	}

	void removeAsset(Asset a) {
		if (isEditable()) {
			super.excludeAsset(a);
		} else {
			throw new IllegalStateException("changes not allowed when referenced");
		}
	}

}
