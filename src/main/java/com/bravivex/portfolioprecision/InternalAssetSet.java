package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolSet;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Asset set that throws UnsupportedOperationException for almost every query and edit. Only the
 * constructor, the reference hooks and destroy succeed, and those three do nothing beyond the
 * superclass constructor.
 */
final class InternalAssetSet extends AssetSet implements InternalRef
{
	InternalAssetSet(Workspace ws, String id, String desc, Date d)
	{
		super(ws, id, desc, d);
	}	//	Workspace, String, String, Date().

	/**
	 * No-op, so adding a reference never changes this set.
	 */
	@Override
    protected void addReference()
    {
    }	//	void addReference().

	@Override
    protected void removeReference()
    {
    }	//	void removeReference().

	/**
	 * Always throws, so the super call or return after each call site never runs. Those lines only
	 * keep the method bodies compilable.
	 */
	private void unsupported()
	{
		throw new UnsupportedOperationException("InternalAssetSet doesn't support requested operation");
	}	//	unsupported().
	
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
		return super.containsAssets(c);
	}	//	boolean containsAssets(Set<Asset>).

	@Override
    public boolean containsCompositeAssets()
	{
		unsupported();
		return super.containsCompositeAssets();
	}	//	boolean containsCompositeAssets().
		
	@Override
	public int getAssetCount()
	{
		unsupported();
		return super.getAssetCount();
	}	//	int getAssetCount()
	
	@Override
	public SortedSet<Asset> getAssets()
	{
		unsupported();
		return super.getAssets();
	}	//	SortedSet<Asset> getAssets().
	
	/**
	 * Returns the asset symbol set that contains all the assets in this set.
	 * @return the asset symbol set.
	 */
	@Override
	AssetSymbolSet getAssetSymbolSet()
	{
		unsupported();
		return super.getAssetSymbolSet();
	}	//	AssetSymbolSet getAssetSymbolSet().

	@Override
	public List<ActionSet.Entry> getActionEntries()
	{
		unsupported();
		return super.getActionEntries();
	}	//	List<ActionSet.Entry> getActionEntries().

	@Override
	public void simplify()
	{
		unsupported();
		super.simplify();
	}	//	void simplify().

	/**
	 * Empty, so the superclass destroy is never run for this set.
	 */
	@Override
	public void destroy()
	{
	}	//	void destroy().

	@Override
	public void excludeAsset(Asset a)
	{
		unsupported();
		super.excludeAsset(a);
	}	//	void excludeAsset(Asset).

	@Override
	public void excludeGroup(Group g)
	{
		// Checked before unsupported(), so a text-unit group gets IllegalStateException with the
		// exclude message rather than UnsupportedOperationException.
		if (Group.isTextUnitGroup(g))
			throw new IllegalStateException(ErrorMessageHandler.getExcludeCannotBeTextGroupError(g));

		unsupported();
		super.excludeGroup(g);
	}	//	void excludeGroup(Group).
	
	@Override
	public void excludeMetagroup(Metagroup mg)
	{
		unsupported();
		super.excludeMetagroup(mg);
	}	//	void excludeMetagroup(Metagroup).

	/**
	 * Not an override. It throws before rm is dereferenced, so a null risk model still yields
	 * UnsupportedOperationException.
	 */
	public void excludeRiskModel(RiskModel rm)
	{
		unsupported();
		super.excludeAssetSet(rm.getRiskAssetSet());
	}	//	void excludeRiskModel(RiskModel)
	
	@Override
	public void includeAsset(Asset a)
	{
		unsupported();
		super.includeAsset(a);
	}	//	void includeAsset(Asset).

	@Override
	public void includeAssetSet(AssetSet as)
	{
		unsupported();
		super.includeAssetSet(as);
	}	//	void includeAssetSet(AssetSet).

	@Override
	public void includeGroup(Group g)
	{
		// Same order as excludeGroup: a text-unit group fails with the include message first.
		if (Group.isTextUnitGroup(g))
			throw new IllegalStateException(ErrorMessageHandler.getIncludeCannotBeTextGroupError(g));

		unsupported();
		super.includeGroup(g);
	}	//	void includeGroup(Group).

	@Override
	public void includeMetagroup(Metagroup mg)
	{
		unsupported();
		super.includeMetagroup(mg);
	}	//	void includeMetagroup(Metagroup).
	
	@Override
	public void setIdentity(String id)
	{
		unsupported();
		super.setIdentity(id);
	}	//	void setIdentity(String).
}
