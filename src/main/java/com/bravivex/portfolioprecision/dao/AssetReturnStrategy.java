package com.bravivex.portfolioprecision.dao;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Calculation models for asset-level returns  
 */
public enum AssetReturnStrategy {
	
	/**
	 * The legacy total return; looked up by description it resolves to GROSS_RETURN.
	 */
    LEGACY_TOTAL_RETURN("Total Return (Legacy)"),

    /**
	 * This return will apply all corporate actions except the ones that are paid as foreign currency
	 * The return is calculated as:
     * <li> RETURN_t = (P_ {t + 1} + DIV_{t + 1}) / P_t - 1
     * <li> where RETURN_t is the return of the asset over the period delta(t) = t + 1 - t
	 * 
	 * Assumptions: 
     * no withholding taxes, 
     * currency moves properly translate the payments
	 */
    GROSS_RETURN("Gross Return"),
    
    /**
	 * This return will apply all corporate actions except the ones that are paid as foreign currency.
	 * The return is calculated as:
     * <li> RETURN_t = (P_ {t + 1} + DIV_{t + 1} + credit(t + 1) - (DIV_{t + 1} + credit(t + 1)) * tax percentage(t + 1)) / P_t - 1
     * <li> where credit(t + 1) is the calculated credit attached with a dividend paid at time t+1
	 * 
	 * Assumptions: 
     * no withholding taxes applied to the dividend credit, 
     * currency moves properly translate the payments
	 */
    NET_OF_FRANKING_CREDIT_RETURN("Return Net of Franking Credits"),
    
    /**
     * This is a simple price return based on price changes where no dividend/distribution/corporate action are added.
     * The return is calculated as:
     * <li> RETURN_t = P_{t + 1} / P_ t - 1
     * <li> where RETURN_t is the return of the asset over the period delta(t) = t + 1 - t
     */
    PRICE_RETURN("Price Return");
    
	/**
	 * Lookups by description compare against this text, so renaming it changes which strings
	 * resolve.
	 */
	private final String desc;
	
    private AssetReturnStrategy(String desc) {
        this.desc = desc;
    }
    
    @Override
    public String toString() {
        return desc;
    }
    
    /**
     * Builds a new mutable list in declaration order, leaving out LEGACY_TOTAL_RETURN, so it is
     * never offered as a choice.
     */
    public static List<AssetReturnStrategy> getAssetReturnStrategies() {
    	List<AssetReturnStrategy> strategies = new ArrayList<AssetReturnStrategy>(Arrays.asList(AssetReturnStrategy.class.getEnumConstants()));
    	try {
    		strategies.remove(LEGACY_TOTAL_RETURN);
    		return strategies;
    	}
    	catch (Exception e){
    		throw e;
    	}
    }
    
    /**
     * The match ignores case. An unknown description throws IllegalArgumentException, and a null
     * one throws NullPointerException at the legacy check.
     */
    public static AssetReturnStrategy getAssetReturnStrategy(String desc) {
    	for (AssetReturnStrategy ars : getAssetReturnStrategies()) {
    		if (ars.toString().equalsIgnoreCase(desc)) {
    			return ars;
    		}
    	}
    	// Checked after the loop because the list above leaves out the legacy constant; its
    	// description resolves to GROSS_RETURN.
    	if (desc.equalsIgnoreCase(LEGACY_TOTAL_RETURN.toString())) { //Special case for "Total Return (Legacy)"
    		return GROSS_RETURN;
    	}
    	throw new IllegalArgumentException("Cannot find [" + desc  + "]");
    }
    
    /**
     * Unlike getAssetReturnStrategies, this includes the legacy description, in declaration order.
     */
    public static Set<String> getAssetReturnStrategiesDescriptions(){
		Set<String> strategies = Sets.newLinkedHashSet();
		for (AssetReturnStrategy assetReturnStrategy: AssetReturnStrategy.values()){
			strategies.add(assetReturnStrategy.toString());
		}
		return strategies;
	}
}
