package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Date;
import java.util.Set;

/**
 * Metagroup whose queries and identity changes throw UnsupportedOperationException; the reference
 * hooks and destroy are no-ops.
 */
public final class InternalMetagroup extends Metagroup implements InternalRef
{
	/**
	 * The constructors only forward to Metagroup; partition is passed through unchanged.
	 */
	InternalMetagroup(Workspace ws)
	{
		super(ws);
	}	//	Workspace.

	InternalMetagroup(Workspace ws, String id, String desc, Date d)
	{
		super(ws, id, desc, d);
	}	//	Workspace, String, String, Date.

	InternalMetagroup(Workspace ws, String id, String desc, Date d, boolean partition)
	{
		super(ws, id, desc, d, partition);
	}	//	Workspace, String, String, Date, boolean.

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
		
	/**
	 * Empty, so Metagroup.destroy never runs for this instance.
	 */
	@Override
	public void destroy()
	{
	}	//	void destroy().
	
	@Override
	public AssetSymbolGroup getAssetSymbolGroup()
	{
		unsupported();
		return null;			
	}	//	AssetSymbolGroup getAssetSymbolGroup().

	@Override
	public double getComposition(Asset asset)
	{
		unsupported();
		return 0;
	}	//	double getComposition(Asset).

	@Override
	protected void removeReference()
	{
	}	//	void removeReference().
	
	@Override
	public void setIdentity(String id)
	{
		unsupported();
		super.setIdentity(id);
	}	//	void setIdentity(String).
	
	/**
	 * Always throws, so the code after each call site never runs.
	 */
	private void unsupported()
	{
		throw new  UnsupportedOperationException("InternalMetaGroup doesn't support requested operation");
	}	//	unsupported().
}
