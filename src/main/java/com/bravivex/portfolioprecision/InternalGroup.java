package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * Group that throws UnsupportedOperationException on nearly all queries and edits. The reference
 * hooks, destroy and setComposition(Asset, double) do nothing instead.
 */
final class InternalGroup extends Group implements InternalRef
{
	InternalGroup(Workspace ws, String id, String desc, Date d, Unit u)
	{
		super(ws, id, desc, d, u);
	}	//	Workspace, String, String, Date(), Unit.

	@Override
    protected void addReference()
    {
    }	//	void addReference().

	@Override
	public boolean containsAsset(Asset a)
	{
		unsupported();
		return super.containsAsset(a);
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
		return super.containsAssets(c);
	}	//	boolean containsAssets(Set<Asset>).

	@Override
	public boolean containsCompositeAssets()
	{
		unsupported();
		return super.containsCompositeAssets();
	}	//	boolean containsCompositeAssets().
		
	@Override
	public void destroy()
	{
	}	//	void destroy().
	
	@Override
	AssetSymbolGroup getAssetSymbolGroup()
	{
		unsupported();
		// Never reached, because unsupported() always throws.
		return null;			
	}	//	AssetSymbolGroup getAssetSymbolGroup().

	@Override
	public double getComposition(Asset asset)
	{
		unsupported();
		return 0;
	}	//	double getComposition(Asset).

	@Override
	public double getCompositionSum()
	{
		unsupported();
		return 0;
	}	//	double getCompositionSum().
	
	/**
	 * Method that returns an asset symbol group where asset values are
	 * expressed in units of the currency asset specified by this group.
	 * @param prices the prices group.
	 * @param referenceSize the reference size (for absolute values).
	 * @return the asset symbol group where each element is expressed in units of this group.
	 */
	@Override
	AssetSymbolGroup getCurrencyAssetSymbolGroup(Group prices, double referenceSize)
	{
		// The text-unit check runs first, so such a prices group gets IllegalStateException, not
		// UnsupportedOperationException.
		if (Group.isTextUnitGroup(prices))
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));

		unsupported();
		return null;			
	}	//	AssetSymbolGroup getCurrencyAssetSymbolGroup(Group, double).
	
	@Override
	public Iterator<AssetValue> iterator()
	{
		unsupported();
		return super.iterator();
	}	//	Iterator<AssetValue> iterator().

	@Override
	protected void removeReference()
	{
	}	//	void removeReference().
	
	/**
	 * Silently ignores the value instead of throwing, unlike removeComposition.
	 */
	@Override
    public void setComposition(Asset asset, double value)
    {
    }	//	void setComposition(Asset, double).

	@Override
    public void removeComposition(Asset a)
	{
		unsupported();
	}	//	void removeComposition(Asset).
	
	@Override
	public void setUnit(Unit unit)
	{
		unsupported();
		super.setUnit(unit);
	}	//	void setUnit(Unit).

	@Override
	public void setIdentity(String id)
	{
		unsupported();
		super.setIdentity(id);
	}	//	void setIdentity(String).
	
	/**
	 * Always throws; the super calls and returns after each call site are unreachable.
	 */
	private void unsupported()
	{
		throw new  UnsupportedOperationException("InternalGroup doesn't support requested operation");
	}	//	unsupported().
}
