package com.bravivex.portfolioprecision;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

/**
 * A named asset composition with a settable unit and composition. It can be turned into Holdings
 * or a CompositeAsset.
 */
public interface IGroup extends IIdentifiableObject, IAssetComposition, Iterable<AssetValue>
{
    /**
     * @return true if the group can possibly be a valid benchmark
     */
    public boolean canBeBenchmark();

    /**
     * A sorted set, so callers can copy it into a TreeSet in the same order.
     */
    public SortedSet<Asset> getAssets();

    public int getAssetCount();

    public void setUnit(Unit unit);

    /**
     * Two ways to set one asset's value; the AssetValue form carries both the asset and the value.
     */
    public void setComposition(AssetValue asv);

    public void removeComposition(Asset asset);

    public void setComposition(Asset asset, double value);

    /**
     * Paired with restoreDiffDataSupport below.
     */
    public void disableDiffDataSupport();

    public void restoreDiffDataSupport();

    @Override
    public String toString();

    public boolean containsCompositeAssets();

    /**
     * removes a Group from the {@link Workspace} freeing any occupied resources.
     */
    public void destroy();

    /**
     * Return whether the identified {@link Asset} exists in the
     * representation of this group.
     *
     * @param assetId
     * @return true if the asset exists (regardless of value) and false otherwise
     */
    public boolean containsAsset(Asset assetId);

    /**
     * Test whether a {@link Set} of {@link Asset} references
     * are contained in this group (i.e., expressed with any value).
     * 
     * @param Assets
     * @return true if all Asset references are expressed in this group
     */
    public boolean containsAssets(Set<Asset> Assets);


    /**
     * @return the group as a {@link Holdings} object
     */
    public Holdings getAsHoldings();

    /**
     * Get Group as Holdings given (PVP) target value.
     */
    public Holdings getAsHoldings(double pvp);

    /**
     * Get Group as Holdings given (PVP) target value and price.
     */
    public Holdings getAsHoldings(double pvp, Group priceGroup);

    /**
     * Get a CompositeAsset representation of this group.
     * @param assetId
     * @param assetDesc
     * @param priceGroup price group
     * @param adjType . May be null
     * @param scaleValue the scale factor or sum to value
     * @param assetPrice the value/price for the composite asset
     * @return
     */
    public CompositeAsset getAsCompositeAsset(String assetId,
            String assetDesc,
            Group priceGroup,
            CompositeAsset.AdjustmentType adjType,
            double scaleValue,
            double assetPrice);

    /**
     * Same contract as in IIdentifiableObject.
     */
    public void setIdentity(String id);

    public Iterator<AssetValue> iterator();

}
