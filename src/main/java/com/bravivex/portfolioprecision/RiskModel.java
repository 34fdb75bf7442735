package com.bravivex.portfolioprecision;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

/**
 * A RiskModel represents a set of assets and the relationships among them,
 * together with an identity, a description and a date.
 *
 * @see Asset
 */
public abstract class RiskModel extends ReferencedElement implements UniqueAssetCollection {
	
	/**
	 * Package-private, so subclasses must live in this package.
	 */
	RiskModel(Workspace ws, 
			String id, 
			String desc, 
			Date d) {
		super(ws,id,desc,d);

	}

	/**
	 * Returns the number of covariance elements in the risk model.
	 *
	 * @return the number of covariance elements in the risk model
	 */
	public abstract int getCovarianceElementCount();

	/**
	 * Returns the number of assets referenced by the risk model.
	 *
	 * @return the number of assets referenced by the risk model
	 */
	@Override
	public abstract int getAssetCount();

	/**
	 * Returns the assets referenced by the risk model.
	 *
	 * @return the assets in the risk model
	 */
	@Override
	public abstract SortedSet<Asset> getAssets();

	/**
	 * Returns the covariance elements of the risk model.
	 */
	public abstract Set<?> getCovarianceElements();

	/**
	 * Determine if the specified asset is referenced by the risk model.
	 *
	 * @param asset
	 *            the asset to check for a reference in the risk model
	 * 
	 * @return true if the asset is referenced by the risk model, false
	 *         otherwise
	 */
	@Override
	public abstract boolean containsAsset(Asset asset);

	/**
	 * @param assets the assets to verify for reference in the risk model
	 * 
	 * @return true if all of the assets supplied are referenced by the risk
	 *         model, false otherwise
	 */
	@Override
	public abstract boolean containsAssets(Set<Asset> assets);

	/**
	 * @return true if the risk model contains 1 or more composite asset
	 *         references, otherwise false
	 */
	@Override
	public abstract boolean containsCompositeAssets();

	/**
	 * @return RiskAssetSet
	 */
	public abstract RiskAssetSet getRiskAssetSet();

	/**
	 * @return String unique for this object used as map key
	 */
	@Override
	public String toString() {
		// validityCheck runs before the workspace is read. With identity M the result is the
		// workspace string followed by ":RiskModel:M", used as a map key.
		validityCheck();
		return getWorkspace().toString() + ":RiskModel:" + getIdentity();
	}

	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public void setIdentity(String id) {
		// Identity stays fixed after construction, since toString keys are built from it.
		throw new UnsupportedOperationException("Riskmodel doesn't support identity change");
	}

}
