package com.bravivex.portfolioprecision;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A TransactionCostModel contains an unordered set of unique CostStructures. A
 * CostStructure is a set up of Assets with the same buy and sell slopes.
 * Therefore the CostStructure has an association class Slope that contains the
 * buy and sell slopes.
 * 
 * 
 */
public class TransactionCostModel extends ReferencedElement implements UniqueAssetCollection {
	/*
	 * A transaction cost model must have unique cost structures. One design
	 * might be to use a UniqueElementSet. Instead we have a SubElementSet of
	 * cost structures
	 */
	private SubElementSet<CostStructure> costStructures;
	/**
	 * A set of all the assets contained in this TransactionCostModel formed by
	 * aggregating all the assets from all the cost structures.
	 */
	private SortedSet<Asset> assets;
	/**
	 * We have to signal warning if the set of all assets contains composite
	 * assets
	 */
	private boolean containsComposites = false;
	/**
	 * This transaction cost model is either based on shares traded or the cash amount traded.
	 */
	private Unit unit_;

	/**
	 * Uses a generated unique name, no description and no date, and is based on CURRENCY.
	 */
	public TransactionCostModel(Workspace ws) {
		this(ws,
				ws.getUniqueElementName(Workspace.ElementType.TRANSACTIONCOSTMODEL), null, null, Unit.CURRENCY);
	}

	public TransactionCostModel(Workspace ws, String id, String desc, Date d, Unit unit) {
		super(ws, id, desc, d);
		// Only PRICE and CURRENCY are allowed. The check runs before registration, so a rejected
		// model is never added to the workspace.
		if( unit != Unit.PRICE && unit != Unit.CURRENCY ) {
			throw new IllegalArgumentException( "invalid unit for tx cost model" );
		}
		costStructures = new SubElementSet<CostStructure>(this);
		assets = new TreeSet<Asset>();
		unit_ = unit;
		ws.addWorkspaceElement(this);
	}

	/**
	 * This is the default buy/sell transaction cost model: flat rate cost as specified
	 * by the corresponding arrays.  The transaction cost is then a function only of the
	 * traded amount.
	 * <p>Note that sell cost values should be negative.
	 * @param ws workspace
	 * @param id id
	 * @param symbols asset symbols
	 * @param buyCost costs for buys, one value per asset
	 * @param sellCost costs for sells, one value per asset
     * @param unit {@link #getUnit()}
	 */
	public TransactionCostModel(Workspace ws, String id, String[] symbols, double[] buyCost, double[] sellCost, Unit unit)
	{
		this( ws,  id, null, ws.getDate(), unit );
		checkSameDimension(symbols, buyCost);
		checkSameDimension(symbols, sellCost);

		// Creates one structure per symbol, named "CostStructure" plus the index. A symbol missing
		// from the workspace gets a structure with no asset and no slopes. Each found asset gets a
		// single buy slope and a single sell slope starting at 0.
		for( int i = 0; i < symbols.length; i++ ) {
			CostStructure cs = new CostStructure(this, "CostStructure" + i, null);
			if (ws.getAsset(symbols[i]) != null) {
				cs.includeAsset(ws.getAsset(symbols[i])); // we need to use the asset from the ws
				cs.addBuySlope(0, buyCost[i]);
				cs.addSellSlope(0, sellCost[i]);
			}
		}
	}

	/**
	 * @return internal structure for the cost slopes, to be used by worker only
	 */
	SubElementSet<CostStructure> getCostStructureSubElements( ) {
		// Returns the live internal set, not a copy.
		return costStructures;
	}

    /**
     * @return a snapshot of the cost structures
     */
	public Set<CostStructure> getCostStructures( ) {
        return costStructures.getSubElements();
	}
	
	/**
	 * @return null if not found
	 */
	public CostStructure getCostStructure( String id ) {
		return costStructures.getSubElement( id );
	}
	
	/**
	 * Return the total set of assets that appear in any of the cost structures
	 * @return all assets from all cost structures
	 */
	Set<Asset> getTotalAssets() {
		// Returns the live mutable set, unlike getAssets, which wraps it read-only.
		return assets;
	}

	/**
	 * @param a asset
	 * @param value
	 *            The trade size (share amount or money amount) where the sign indicates buy (+) or sell (-).
     * @param price for the asset
     * @return the cost for the trade, zero if asset is not part of the model
	 */
	public double getTransactionCost(Asset a, double value, double price) {
		validityCheck( );
		
        // With CURRENCY the price is ignored and 1 is passed on. With PRICE it must be positive.
        // The price is checked even when the asset is not in the model.
        double myprice = 1;
        if( unit_ == Unit.PRICE ) {
            if( price <= 0 ) {
                throw new IllegalArgumentException( "invalid or missing price" );
            }
            myprice = price;
        }
        // The aggregated set short-cuts the scan. The first structure containing the asset decides
        // the cost, and an asset found in none costs 0.
        if (assets.contains(a)) {
			for (CostStructure cs : costStructures.getSubElements()) {
                if (cs.containsAsset(a)) {
                    return cs.getCost(value,myprice);
                }
			}
		}
		return 0;

	}

	@Override
	public String toString() {
		validityCheck( );
		
        return super.getWorkspace().toString()+":TransactionCostModel:"+getIdentity();
    }
    
	@Override
	public SortedSet<Asset> getAssets() 
	{
		validityCheck( );
		
		return Collections.unmodifiableSortedSet( assets );
	}
	
    @Override
	public boolean containsAsset( Asset a ) 
	{
		validityCheck( );
		
    	return assets.contains( a );
	}
	
	@Override
	public boolean containsAssets( Set<Asset> c ) 
	{
		validityCheck( );
		
		return assets.containsAll( c );
	}
	
    @Override
	public int getAssetCount( ) 
	{
		validityCheck( );
		
		return assets.size( );
	}
	
    @Override
	public boolean containsCompositeAssets( ) 
	{
		validityCheck( );
		
		// Recomputed on each call, because cost structures add to and remove from the live set.
		containsComposites = CompositeAsset.containsComposites( assets );
		return containsComposites;
	}

	@Override
	public void destroy() {
		// Structures are destroyed before the asset set is dropped and the base element is
		// destroyed.
		for( CostStructure cs : getCostStructures() ) {
			cs.destroy();
		}
		assets = null;
		super.destroy();
	}

	/**
	 * Returns the slopes of the first cost structure that contains the asset
	 * @param a asset
	 * @param buy buy or sell
     * @return the slopes or an empty map if not found
	 */
	private Map<Double,Double> getSlopes( Asset a, boolean buy ) {
		validityCheck( );
		
		// The same first-match rule as getTransactionCost applies.
		if (assets.contains(a)) {
            for (CostStructure cs : costStructures.getSubElements() ) {
                if (cs.containsAsset(a)) {
                    return buy ? cs.getBuySlopes() : cs.getSellSlopes();
                }
            }
        }
        return Collections.emptyMap();
	}

	/**
	 * <p>Return the costs for buy trades for this asset.
     * @param a asset
     * @return the buy slopes or an empty map if not found
	 */
	public Map<Double,Double> getBuySlopes(Asset a) {
		validityCheck( );
        
        return getSlopes( a, true );
	}

	/**
     * @param a asset
     * @return the sell slopes or an empty map if not found
     */
	public Map<Double,Double> getSellSlopes(Asset a) {
		validityCheck( );
        
        return getSlopes( a, false );
	}

	/**
	 * Tries coststructure1, coststructure2 and so on. If 1 and 2 are taken, the result is
	 * coststructure3. This differs from the names the array constructor gives.
	 */
	public String getUniqueStructureIdentifier( ) {
		String elementName = "coststructure";
		String uniqueName = null;
		boolean unique = false;
		int i = 0;
        
		while( !unique )
		{
			i++;
            StringBuffer nextName = new StringBuffer( elementName );
			nextName.append( i );
			uniqueName = nextName.toString( );
			unique = costStructures.isUniqueIdentifier( uniqueName );
		}

		return uniqueName;
	}

    public Unit getUnit() {
        validityCheck( );
        return unit_;
    }

    public void setUnit(Unit unit) {
        // The unit is validated the same way as in the constructor.
        referenceCheck();
        if( unit != Unit.PRICE && unit != Unit.CURRENCY ) {
            throw new IllegalArgumentException( "invalid unit for tx cost model" );
        }
        unit_ = unit;
        setProviderActive( false );
    }

    @Override
	protected void updateElement( )
	{
		// The set is rebuilt from all structures into a fresh set and swapped in only at the end.
		// A structure whose readjust returns true is passed to setFirstElement.
		TreeSet<Asset> aset = new TreeSet<Asset>();
 		for (CostStructure cs : costStructures.getSubElements()) {
 			if( cs.readjust( aset ) ) {
 				costStructures.setFirstElement( cs );
 			}
        }
 		assets = aset;
 		super.updateElement();
	}
    
}
