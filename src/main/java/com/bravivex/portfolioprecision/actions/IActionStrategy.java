/*
 * Contract for an action whose per-asset values are computed by buildExpression, read through
 * getAssets, getComposition or iteration, and then cleared with clearExpression.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;

import java.util.Iterator;
import java.util.SortedSet;

public interface IActionStrategy extends Iterable<AssetValue> {
	public abstract void buildExpression();
	public abstract void clearExpression();
	public abstract SortedSet<Asset> getAssets();
	public abstract double getComposition(Asset a);
	public abstract String getTextComposition(Asset a);
	public abstract Iterator<AssetValue> iterator();
	public abstract int getType();
}
