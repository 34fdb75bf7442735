/*
 * Holds one parsed set of risk data: exposure sets in a raw Set array, asset specific risks, a map
 * from factor type to its factor names, type descriptions and a flat array of type factors. The
 * constructor and getters store and return the references exactly as passed, so holders share
 * them. Only the specific risks can be replaced after construction.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.AssetValue;

import java.util.Map;
import java.util.Set;

class AxiomaRskObjects {
	
	private Set[] exposures;
	private Set<AssetValue> specificRisks;
	private Map<String, Set<String>> typeFactors;
	private Map<String,String> typeDescriptions;
	private String[] typeFactorsArray;
	
	AxiomaRskObjects(Set[] aExposures, Set<AssetValue> aSpecificRisks, Map<String, Set<String>> aTypeFactors,
			Map<String,String> aTypeDescriptions, String[] aTypeFactorsArray){
		this.exposures = aExposures;
		this.specificRisks = aSpecificRisks;
		this.typeFactors = aTypeFactors;
		this.typeDescriptions = aTypeDescriptions;
		this.typeFactorsArray = aTypeFactorsArray;
	}
	
	public String[] getTypeFactorsArray() {
		return typeFactorsArray;
	}

	public Set[] getExposures(){
		return exposures;
	}
	
	public Set<AssetValue> getSpecificRisks(){
		return specificRisks;
	}
	
	public Map<String, Set<String>> getTypeFactors(){
		return typeFactors;
	}
	
	public Map<String,String> getTypeDescriptions(){
		return typeDescriptions;
	}

	public void setSpecificRisks(Set<AssetValue> specificRisks) {
		this.specificRisks = specificRisks;
	}

}
