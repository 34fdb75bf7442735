/*
 * Answers text-composition queries from a map it shares with the action that created it: callers
 * fill the map, and this strategy clears it on build or clear and reads from it. Numeric queries
 * are refused with UnsupportedOperationException.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class TextActionStrategy implements IActionStrategy {
	private Map<Asset, String> textCompositionMap_;
	public TextActionStrategy(Map<Asset, String> textCompositionMap) {
		textCompositionMap_ = textCompositionMap;
	}
	@Override
	public void buildExpression() {
		// This only empties the shared map; the owning action adds the entries after calling it.
		textCompositionMap_.clear();		
	}

	@Override
	public void clearExpression() {
		textCompositionMap_.clear();		
	}

	@Override
	public SortedSet<Asset> getAssets() {
        // The keys are copied into a new sorted set, so later changes to the map do not show up in
        // the returned set.
        TreeSet<Asset> sortedSet = new TreeSet<Asset>(textCompositionMap_.keySet());
        return Collections.unmodifiableSortedSet(sortedSet);
	}

	@Override
	public double getComposition(Asset asset) {
		throw new UnsupportedOperationException("Text-based compositions cannot return a numeric value");
	}

	@Override
	public String getTextComposition(Asset asset) {
        String s =  textCompositionMap_.get(asset);
        // An asset missing from the map reads as an empty string rather than null.
        return (s == null ? "" : s);
	}

	@Override
	public Iterator<AssetValue> iterator() {
		throw new UnsupportedOperationException("Text-based compositions cannot return a numeric value");		
	}
	
	public Iterator<Map.Entry<Asset, String>> getTextIterator() {
		return Collections.unmodifiableMap(textCompositionMap_).entrySet().iterator();		
	}
	@Override
	public int getType() {
		return UnaryAction.TEXT_TYPE;
	}

}
