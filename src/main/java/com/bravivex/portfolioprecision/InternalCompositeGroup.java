/*
 * Builds a group whose asset values are mirrored into an AssetSymbolGroup keyed by asset symbol.
 * The constructor routes each AssetValue through setComposition, which writes both stores, and
 * lookups and sums then read the map.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Collection;

class InternalCompositeGroup extends Group implements InternalRef
{
	AssetSymbolGroup compasg_ = new AssetSymbolGroup();
	
	InternalCompositeGroup(Workspace ws, String id, Unit u, Collection<AssetValue> assetVals)
	{
		super(ws, id, null, ws.getDate(), u);

		for (AssetValue assetVal : assetVals)
            setComposition(assetVal);
	}	//	Workspace
	
	/**
	 * Method that returns the underlying asset symbol group.
	 * @return the underlying asset symbol group.
	 */
	@Override
	AssetSymbolGroup getAssetSymbolGroup()
	{
		return compasg_;
	}	//	AssetSymbolGroup getAssetSymbolGroup().
	
	@Override
	public double getComposition(Asset asset)
	{
		validityCheck();
		return compasg_.get(asset.getAssetSymbol());
	}	//	double getComposition(Asset).

	@Override
	public void setComposition(AssetValue assetValue)
	{
		Asset a = assetValue.getAsset();
		double d = assetValue.getValue();
		super.setComposition(a, d);
		// Both writes are needed: getCompositionSum walks the superclass assets but reads values
		// here, so assets at 0.4 and 0.6 give 1.0.
		compasg_.put(getAssetSymbol(a), d);
	}	//	void setComposition(AssetValue).

	@Override
	public double getCompositionSum()
	{
		double sum = 0;
		for (Asset asset : getAssets())
            sum += compasg_.get(getAssetSymbol(asset));
		return sum;
	}	//	double getCompositionSum().
}
