package com.bravivex.portfolioprecision;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Transaction cost model that throws UnsupportedOperationException for every query. Only the
 * constructor, the reference hooks and destroy succeed.
 */
final class InternalTransactionCostModel extends TransactionCostModel implements InternalRef
{
	InternalTransactionCostModel(Workspace ws, String id, String desc, Date d)
	{
		// The unit is fixed to CURRENCY; callers cannot choose another.
		super(ws, id, desc, d, Unit.CURRENCY);
	}	//	Workspace, String, String, Date().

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
	}	//	boolean containsAssets().

	/**
	 * Empty, so TransactionCostModel.destroy never runs for this model.
	 */
	@Override
	public void destroy()
	{
		
	}	//	void destroy().
	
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
	}	//	int getAssetCount().

	@Override
	public SortedSet<Asset> getAssets()
	{
		unsupported();
		return super.getAssets();
	}	//	SortedSet<Asset> getAssets().

	@Override
	public Map<Double, Double> getBuySlopes(Asset a)
	{
		unsupported();
		return super.getBuySlopes(a);
	}	//	Map<Double, Double> getBuySlopes(Asset).

	@Override
	public CostStructure getCostStructure(String id)
	{
		unsupported();
		return super.getCostStructure(id);
	}	//	CostStructure getCostStructure(String).

	/**
	 * A basic way to get all the cost structures.
	 * @return the costStructures.
	 */
	@Override
	public Set<CostStructure> getCostStructures()
	{
		unsupported();
		return super.getCostStructures();
	}	//	java.util.Set<CostStructure> getCostStructures().

	@Override
	SubElementSet<CostStructure> getCostStructureSubElements()
	{
		unsupported();
		return super.getCostStructureSubElements();
	}	//	SubElementSet<CostStructure> getCostStructureSubElements().

	@Override
	public Map<Double, Double> getSellSlopes(Asset a)
	{
		unsupported();
		return super.getSellSlopes(a);
	}	//	Map<Double, Double> getSellSlopes(Asset).
	
	@Override
	Set<Asset> getTotalAssets()
	{
		unsupported();
		return super.getTotalAssets();
	}	//	Set<Asset> getTotalAssets().

	@Override
	public double getTransactionCost(Asset a, double value, double price)
	{
		unsupported();
		return super.getTransactionCost(a, value, price);
	}	//	double getTransactionCost(Asset, double, double).

	@Override
	protected void removeReference()
	{
	}	//	void removeReference().
	
	/**
	 * Always throws, so the super calls after each call site are never reached, including the cost
	 * and slope lookups.
	 */
	private void unsupported()
	{
		throw new UnsupportedOperationException("InternalTransactionCostModel doesn't support requested operation");
	}	//	unsupported.
}
