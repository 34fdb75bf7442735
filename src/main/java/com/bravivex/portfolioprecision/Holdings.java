package com.bravivex.portfolioprecision;

import java.util.Collection;
import java.util.Set;

/**
 * A set of positions seen as per-asset totals, as lot records, and as values found by projecting
 * the positions onto a Group such as prices.
 */
public interface Holdings extends UniqueAssetCollection
{
    public boolean isTaxable();
    public boolean isShort();
    /**
     * Per-asset totals. The lot methods below give the purchase-level records behind them, either
     * for all assets or for one.
     */
    public Set<AssetValue> getHoldings();
    public Collection<HoldingLot> getHoldingLots();
    public Collection<HoldingLot> getHoldingLots(Asset asset);
    /**
     * Transaction lots are kept apart from holding lots and have their own per-asset lookup.
     */
    public Collection<TransactionLot> getTransactionLots();
    public Collection<TransactionLot> getTransactionLots(Asset asset);
    public double getShares(Asset asset);

    /**
     * Get the total USD value for all holdings contained in Group for assets with positive values.
     * @param value
     * @return
     */
    public double getLongValue(Group value);
    
    /**
     * Get the total USD value for all holdings contained in Group for assets with values.
     * @param value
     * @param excludeFuturesExposure - if true, futures assets are left out of the value
     * @return
     */
    public double getLongValue(Group value, boolean excludeFuturesExposure);

    /**
     * Get the total USD value for all holdings contained in Group for assets with negative values.
     * @param value
     * @return
     */
    public double getShortValue(Group value);
    
    /**
     * Get the total USD value for all holdings contained in Group for assets with values.
     * @param value
     * @param excludeFuturesExposure
     * @return
     */
    public double getShortValue(Group value, boolean excludeFuturesExposure);

    
    /**
     * Get the total USD cash value for all holdings contained in Group including cash
     * @param value
     * @return
     */
    public double getTotalCashValue(Group value);
    /**
     * Get the total USD value for all holdings contained in Group for assets with positive values.
     * @param value
     * @return
     */
    public double getLongCashValue(Group value);

    /**
     * Get the total USD value for all holdings contained in Group for assets with negative values.
     * @param value
     * @return
     */
    public double getShortCashValue(Group value);
        
    /**
     * the sum of all the values implied by projecting the holdings
     * {@link UniqueAssetCollection} on the given {@link Group} of values. Includes cash
     */
    public double getTotalValue(Group group);
    
    /**
     * the sum of all the values implied by projecting the holdings
     * {@link UniqueAssetCollection} on the given {@link Group} of values. 
     */
    public double getTotalValue(Group group, boolean excludeFuturesExposure);
    /**
     * The value methods above take the Group to value against. The counts below count names
     * overall and split into short, long and cash.
     */
    public double getFuturesExposure(Group group);
    public int getNameCount();
    public int getShortNameCount();
    public int getLongNameCount();
    public int getCashNameCount();
    /**
     * Each returns a further Holdings, so the same valuation methods work on either side.
     */
    public Holdings getShortHoldings();
    public Holdings getLongHoldings();


}
