package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Group where values are text.<br>
 * Most operations are delegated to a {@link TextGroupWorker}.
 */
public class TextGroup extends Group implements ITextGroup {

	
	/**
	 * Reference to the worker object.
	 * 
	 */
	private TextGroupWorker worker_;	

	/**
	 * Create a new TextGroup with a unique generated name and no entries.
	 * 
	 * @param ws the workspace
	 * @param u the unit
	 */
	public TextGroup(Workspace ws, Unit u) {
		// Description and date are null. The name comes from the workspace, so it does not clash
		// with another group.
		this(ws, ws.getUniqueElementName(Workspace.ElementType.GROUP), null, null, u);		
	}
	
	/**
	 * Create a new TextGroup.
	 * 
	 * @param ws the workspace
	 * @param id the identifier
	 * @param desc the description
	 * @param d the date
	 * @param u the unit
	 */
	public TextGroup(Workspace ws, String id, String desc, Date d, Unit u) {
		super(ws, id, desc, d, u);
		// worker_ is assigned only after the Group constructor returns, so overrides that delegate
		// to it must not be reached from that constructor.
		worker_ = new TextGroupWorker(this);
		diffSupported_ = true;
	}
	
	public TextGroup(Workspace ws,String id, String desc, Unit u) {
		this(ws, id, desc, null, u);
	}

	
	/**
	 * 
	 * GETTER
	 * Get the Text Composition for a specific asset.
	 *
	 * @param asset
	 * @return the text value
	 */
	public final String getTextComposition(Asset asset) {	return worker_.getTextComposition(asset);  } 
	
	/**
	 * 
	 * GETTER
	 * Gets the text value map
	 * 
	 *
	 * @return the text values by asset
	 */
	public Map<Asset,String> getAssetCompositions() { return worker_.getAssetCompositions();  }
	
	/**
	 * 
	 * SETTER
	 * Sets the text value for a specific asset in the group.
	 * 
	 * @param asset
	 * @param text
	 */
	public final void setComposition(Asset asset, String text){ worker_.setComposition(asset,text); }

	/**
	 * Remove the entry for this asset.
	 * 
	 * @param asset
	 */
	public final void removeComposition(Asset asset) { 
		// Removes both the Group's own entry and the worker's entry, so the two stores stay in
		// step.
		super.removeComposition(asset);
		worker_.removeComposition(asset); 
	}
	
	/**
	 * destroy all remnants of this group incl. name. 
	 */
	public void destroy(){
		// Same two-step teardown as removeComposition: Group state first, then the worker.
		super.destroy();
		worker_.destroy();
	}
	
	/**
	 * Returns whether this TextGroup can be used as a benchmark.
	 *
	 * @return true if it can be a benchmark
	 */
	public boolean canBeBenchmark() { return worker_.canBeBenchmark(); }
		
	/**
	 * clear the group of all Text Weights
	 */
	void clear() {
		// Clears both the Group's store and the worker's.
		super.clear();
		worker_.clear();
	}

	/**
	 * 
	 * Overriding the getComposition() method in the Group class which returns a double.
	 *
	 * @param asset
	 * @return double 
	 * @see #getTextComposition(Asset)
	 */
	public final double getComposition(Asset asset) {	return worker_.getComposition(asset);  }
	
	AssetSymbolGroup getAssetSymbolGroup() {
		return worker_.getAssetSymbolGroup();
	}
	
	
	/**
	 * Overriding the setComposition() method in the Group class.
	 *
	 * @param assetValues
	 * @see #setComposition(Asset, String)
	 */
	public final void setComposition(Collection<AssetValue> assetValues) { worker_.setComposition(assetValues); }
	
	/**
	 * Overriding the setComposition() method in the Group class.
	 *
	 * @param assetValue
	 * @see #setComposition(Asset, String)
	 */
	public final void setComposition(AssetValue assetValue) {	worker_.setComposition(assetValue);  }
	
	/**
	 * Overriding the setComposition() method in the Group class.
	 *
	 * @param asset
	 * @param value
	 * @see #setComposition(Asset, String)
	 */
	public final void setComposition(Asset asset, double value) {	worker_.setComposition(asset,value);  }
	
	/**
	 * Overriding the getCompositionSum() method in the Group class, which returns a double.
	 *
	 * @return double
	 */
	public double getCompositionSum() {	return worker_.getCompositionSum();  }
	
	AssetSymbolGroup getCurrencyAssetSymbolGroup(Group prices, double referenceSize){
		return worker_.getCurrencyAssetSymbolGroup(prices, referenceSize);
	}
	
	@Override
	public Iterator<AssetValue> iterator() {
		return worker_.iterator();
	}

	public Iterator<Map.Entry<Asset,String>> getTextGroupIterator() {
		return worker_.getTextGroupIterator();
	}
	
	/**
	 * Writes through Group's own setComposition and bypasses the override in this class that
	 * routes to the worker.
	 */
	void setSuperComposition(Asset asset, double value) {
		
		super.setComposition(asset, value);
	}
	
	@Override
	public void buildTextElement(){
		buildElement();
	}
}
