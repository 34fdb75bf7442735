/*
 * Collects the parsed input for one composite asset. It holds named property lines, per-asset
 * value lines, direct constituent weights with a running sum, and an expanded weight map with its
 * own sum. It also tracks the ids of the composites it contains and of those that contain it.
 * Property getters look up lowercased MultipleCompositeAssetDAO constants, matching the
 * lowercasing done by addProperty, and equality and hashing go by the id property.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Unit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class CompositeAssetInfo{
	
	/**
	 * Keyed by the lowercased line name, so property lookups ignore case.
	 */
	private Map<String, LineInfo> properties;
	/**
	 * Keyed by the exact line name, so asset value names are case-sensitive, unlike properties.
	 */
	private Map<String, LineInfo> assetValues;
	private Map<String, Double> compositions;
	private Map<String,Double> expandedCompositions;
	private Set<String> containerCompsiteAssets;
	private Set<String> componentCompsiteAssets;
	private double sumOfCompositions;
	private double sumOfExpandedCompositions;
	private Unit compositeUnit = null;
	private boolean hasShortConstituent = false;
	
	CompositeAssetInfo(Unit unit){
		properties = new HashMap<String, LineInfo>();
		assetValues = new HashMap<String, LineInfo>();
		compositions = new HashMap<String, Double>();
		expandedCompositions = new HashMap<String,Double>();
		containerCompsiteAssets = new HashSet<String>();
		componentCompsiteAssets = new HashSet<String>();
		sumOfCompositions = 0d;
		sumOfExpandedCompositions = 0d;
		compositeUnit = unit;
		setHavingShortConstituent(false);
	}
	
	String getId(){
		LineInfo idInfo = properties.get(MultipleCompositeAssetDAO.COMPOSITE_ASSET_NAME.toLowerCase());
		if(idInfo==null){
			return null;
		} else {
			return idInfo.getValue();
		}
	}
	
	String getAttributeGroupName(){
		LineInfo attrInfo = properties.get(MultipleCompositeAssetDAO.COMPOSITION_ATTRIBUTE_NAME.toLowerCase());
		if(attrInfo==null){
			return null;
		} else {
			return attrInfo.getValue();
		}
	}
	
	/**
	 * A unit property, when present, is parsed with Unit.valueOf and replaces the unit passed to
	 * the constructor for later calls.
	 */
	Unit getCompositeUnit(){
		LineInfo unitInfo = properties.get(MultipleCompositeAssetDAO.COMPOSITION_ATTRIBUTE_UNIT.toLowerCase());
		if(unitInfo==null){
			return compositeUnit;
		} else {
			String unitStr = unitInfo.getValue();
			compositeUnit = Unit.valueOf(unitStr);
			return compositeUnit;
		}
	}
	
	String getDescription(){
		LineInfo descInfo = properties.get(MultipleCompositeAssetDAO.COMPOSITE_ASSET_DESC.toLowerCase());
		if(descInfo==null){
			return null;
		} else {
			return descInfo.getValue();
		}
	}
	
	/**
	 * Returns NaN when there is no price line; otherwise the text is parsed as a double, which
	 * throws NumberFormatException for non-numeric text.
	 */
	Double getPrice(){
		LineInfo priceInfo = properties.get(MultipleCompositeAssetDAO.COMPOSITE_ASSET_PRICE.toLowerCase());
		if(priceInfo==null){
			return Double.NaN;
		} else {
			return new Double(priceInfo.getValue());
		}
	}
	
	String getCurrency(){
		LineInfo currencyInfo = properties.get(MultipleCompositeAssetDAO.COMPOSITE_ASSET_CURRENCY.toLowerCase());
		if(currencyInfo==null){
			return null;
		} else {
			return currencyInfo.getValue();
		}
	}
	
	double getSumOfCompositions() {
		return sumOfCompositions;
	}

	void setSumOfCompositions(double sum) {
		this.sumOfCompositions = sum;
	}

	double getSumOfExpandedCompositions() {
		return sumOfExpandedCompositions;
	}
	
	void setSumOfExpandedCompositions(double sumOfExpandedCompositions) {
		this.sumOfExpandedCompositions = sumOfExpandedCompositions;
	}
	
	/**
	 * Clears the expanded map and copies each direct weight into it with addToSum true, so
	 * afterwards the expanded sum equals the composition sum: weights 0.5 and 0.3 give 0.8 in
	 * both.
	 */
	void cloneCompositionToExpandedCompositions(){
		resetExpandedCompositions();
		for(String asset:compositions.keySet()){
			addToExpandedCompositions(asset, compositions.get(asset), true);
		}
	}
	
	int getNumAssetValues(){
		return getAssetValueInfos().size();
	}
	
	void resetCompositions(){
		sumOfCompositions = 0d;
		compositions.clear();
	}
	
	/**
	 * Only the map entry is removed; sumOfExpandedCompositions is left unchanged.
	 */
	void removeExpandedComposition(String assetName) {
		expandedCompositions.remove(assetName);
	}
	
	void resetExpandedCompositions(){
		sumOfExpandedCompositions = 0d;
		expandedCompositions.clear();
	}
	
	/**
	 * Keeps the first line seen for a name and returns false for any later line with the same
	 * name, leaving the stored one in place.
	 */
	boolean addAssetValue(LineInfo lineInfo){
		boolean addUnique = true;
		if(assetValues.containsKey(lineInfo.getName())){
			addUnique = false;
		} else {
			assetValues.put(lineInfo.getName(), lineInfo);
		}
		return addUnique;	
	}
	
	/**
	 * Returns <code>true</code> only if no property with this name
	 * (ignoring case) has been added before.
	 * @param lineInfo the property line to add
	 * @return whether the property was added
	 */
	boolean addProperty(LineInfo lineInfo){
		boolean addUnique = true;
		String name = lineInfo.getName().toLowerCase();
		if(properties.containsKey(name)){
			addUnique = false;
		} else {
			properties.put(name,lineInfo);
		}
		return addUnique;
	} 

	Map<String, LineInfo> getAssetValueInfos(){
		return assetValues;
	}
	
	Map<String, LineInfo> getPropertyInfos(){
		return properties;
	}

    /**
     * A negative weight marks the asset as having a short constituent. For example, weights 0.6
     * and -0.2 give a sum of 0.4 with the flag set. resetCompositions does not clear the flag.
     */
    void addComposition(String assetName, Double weight) {
    	if(weight<0){
    		setHavingShortConstituent(true);
    	}
        compositions.put(assetName,weight);
        sumOfCompositions += weight;
    }

	Double getComposition(String assetName) {
		return compositions.get(assetName);
	}
	
	Double getExpandedComposition(String assetName) {
		return expandedCompositions.get(assetName);
	}
	
    Set<String> getCompositionNames(){
        return compositions.keySet();
    }

    Set<String> getExpandedCompositionNames(){
        return expandedCompositions.keySet();
    }
   
    /**
     * Passing addToSum false stores the weight without changing the running expanded sum.
     */
    void addToExpandedCompositions(String assetName, Double weight, boolean addToSum) {
    	expandedCompositions.put(assetName, weight);
    	if(addToSum) sumOfExpandedCompositions += weight;
	}

	/**
	 * Both sets hold ids, so adding a second asset with the same id returns false.
	 */
	boolean addCompositeComponent(CompositeAssetInfo component){
		return componentCompsiteAssets.add(component.getId());
	}
    
    boolean addContainer(CompositeAssetInfo container){
    	return containerCompsiteAssets.add(container.getId());
    }

	boolean validate() {
		return false;
	}

	Set<String> getContainerCompsiteAssets() {
		return containerCompsiteAssets;
	}
	
	Set<String> getComponentCompsiteAssets() {
		return componentCompsiteAssets;
	}
	public boolean equals(Object o){
		if(!(o instanceof CompositeAssetInfo)){
			return false;
		}
		return this.getId().equals(((CompositeAssetInfo)o).getId());		
	}
	/**
	 * Hashes the id, using 0 when no id line exists, consistent with the id-based equals.
	 */
	public int hashCode(){
		String id = getId();
		return id == null ? 0 : id.hashCode();
	}
	/**
	 * Case-insensitive id comparison; hash-based collections use equals and hashCode instead, so
	 * they do not apply this rule.
	 */
	public boolean equalsIgnoreCase(Object o){
		if(!(o instanceof CompositeAssetInfo)){
			return false;
		}
		return this.getId().equalsIgnoreCase(((CompositeAssetInfo)o).getId());		
	}

	void setHavingShortConstituent(boolean hasShortConstituent) {
		this.hasShortConstituent = hasShortConstituent;
	}

	boolean hasShortConstituent() {
		return hasShortConstituent;
	}
	
}
