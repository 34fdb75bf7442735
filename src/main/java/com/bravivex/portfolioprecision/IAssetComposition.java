package com.bravivex.portfolioprecision;

/**
 * Maps assets to values in one Unit, iterable as AssetValue pairs.
 */
public interface IAssetComposition extends UniqueAssetCollection, Iterable<AssetValue>
{
    /**
     * Retrieve the value of the identified asset within this composition.
     * This is specifically NOT the weight of the identified asset, but is
     * its value in the group's current units.
     * 
     * @param asset
     * @return the value of the asset
     */
    public double getComposition(Asset asset);
    
    /**
     * Compute the sum of the values within this composition.
     * 
     * @return the sum 
     */
    public double getCompositionSum();
    
    /**
     * Unit getter.
     * @return 
     */
    public Unit getUnit();
}
