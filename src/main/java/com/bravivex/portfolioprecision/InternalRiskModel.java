package com.bravivex.portfolioprecision;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

/**
 * Risk model that throws on asset queries but reports zero covariance elements.
 */
final class InternalRiskModel extends RiskModel implements InternalRef
{
	InternalRiskModel(Workspace ws, String id, String desc, Date d)
	{
		super(ws, id, desc, d);
		// Registers itself once the superclass is built, so the workspace holds this object before
		// construction returns.
		ws.addWorkspaceElement(this);
	}	//	Workspace, String, String, Date().

	@Override
	protected void addReference(ReferencedElement re)
    {
    }	//	void addReference().

	@Override
	public boolean containsAsset(Asset a)
	{
		unsupported();
		return false;
    }	//	boolean containsAsset(Asset).

	/**
	 * Returns whether this set contains any assets in the list.
	 * @param c a collection of assets to check for.
	 * @return true if this set contains any assets from the list.
	 */
	@Override
	public boolean containsAssets(Set<Asset> c)
	{
		unsupported();
		return false;
	}	//	boolean containsAssets().

	@Override
	public void destroy()
	{
		
	}	//	void destroy().
	
	@Override
	public boolean containsCompositeAssets()
	{
		unsupported();
		return false;
	}	//	boolean containsCompositeAssets().


	@Override
	public int getAssetCount()
	{
		unsupported();
		return 0;
	}	//	int getAssetCount().

	@Override
	public SortedSet<Asset> getAssets()
	{
		unsupported();
		return null;
	}	//	SortedSet<Asset> getAssets().

	@Override
	public int getCovarianceElementCount()
	{
		// Returns 0 without throwing, unlike getCovarianceElements.
		return 0;
	}	//	int getCovarianceElementCount().
	
	@Override
	public Set<?> getCovarianceElements()
	{
		unsupported();
		return null;
	}	//	Set getCovarianceElements().

	@Override
	protected void removeReference(ReferencedElement re)
	{
	}	//	void removeReference().
	
	/**
	 * Always throws; the false, 0 and null returns after each call are unreachable.
	 */
	private void unsupported()
	{
		throw new  UnsupportedOperationException("InternalRiskModel doesn't support requested operation");
	}	//	unsupported.
	
	@Override
	public RiskAssetSet getRiskAssetSet()
	{
		unsupported();
		return null;
	}	//	RiskAssetSet getRiskAssetSet().
}	//	class InternalRiskModel.
