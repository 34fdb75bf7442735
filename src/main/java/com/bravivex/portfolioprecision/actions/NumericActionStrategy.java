package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This strategy stores number compositions.
 */
public class NumericActionStrategy implements IActionStrategy {
    /**
     * Shared with the owning action, which reads and writes the same map. Clearing it here clears
     * the owner's results too.
     */
    private Map<Asset, Double> numericCompositionMap_;

    /**
     * New NumericActionStrategy accepting a Map containing assets to number composition.
     * @param numericMap The Map containing assets to number composition
     */
    public NumericActionStrategy(Map<Asset,Double> numericMap) {
        numericCompositionMap_ = numericMap;
    }

    /**
     * Starts the composition processing. Clears the composition Map, empties any previous com-position results.
     */
    public void buildExpression() {
        numericCompositionMap_.clear();
    }

    /**
     * Clear the composition results.
     */
    public void clearExpression() {
        numericCompositionMap_.clear();
    }

    /**
     * Gets the assets in this strategy, sorted.
     * @return A sorted Set containing the assets in the strategy
     */
    public SortedSet<Asset> getAssets() {
        // Makes a new sorted snapshot on each call, using the assets' natural ordering. Later
        // changes to the map do not show up in a set already returned.
        TreeSet<Asset> sortedSet = new TreeSet<>(numericCompositionMap_.keySet());
        return Collections.unmodifiableSortedSet(sortedSet);
    }

    /**
     * Gets the composition value for one asset. Returns 0 if the asset has no composition value.
     * @param asset The asset to query for its composition
     * @return The double composition for this asset
     */
    public double getComposition(Asset asset) {
        Double d = numericCompositionMap_.get(asset);
        // An absent asset and an asset stored with 0.0 both give the same answer.
        return (d == null) ? 0.0 : d.doubleValue();
    }

    public String getTextComposition(Asset asset) {
        throw new UnsupportedOperationException("Number-based compositions should not return text values");
    }

    /**
     * Gets an iterator over the strategy.
     * @return The iterator of the strategy
     */
    public Iterator<AssetValue> iterator() {
        return new ExprIterator(this);
    }

    /**
     * Walks the live entry set and returns a new AssetValue for each entry.
     */
    protected static class ExprIterator implements Iterator<AssetValue> {
        Iterator<Map.Entry<Asset, Double>> it_;

        ExprIterator(NumericActionStrategy expr) {
            super();
            it_ = expr.numericCompositionMap_.entrySet().iterator();
        }

        public boolean hasNext() {
            return it_.hasNext();
        }

        public AssetValue next() {
            Map.Entry<Asset, Double> me = it_.next();
            return new AssetValue(me.getKey(), me.getValue().doubleValue());
        }

        public void remove() {
            // Removal is refused, so iteration can never shrink the composition.
            throw new UnsupportedOperationException("Remove is not allowed");
        }
    }
    public int getType() {
        // 0 marks this strategy as number-based.
        return UnaryAction.NUMERIC_TYPE;
    }

}
