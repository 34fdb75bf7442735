/*
 * Enumerates the two target types MINIMIZE and MAXIMIZE, each storing its own constant name as the
 * string that toString returns, and resolves text back to a constant by a case-insensitive search
 * over a fresh list of the constants.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Enumeration for optimization target TYPE
 */
public enum TargetType {

	MINIMIZE("MINIMIZE"),
	MAXIMIZE("MAXIMIZE");
	
	private String name;

	private TargetType(String name){
		this.name = name;
	}

	public static List<TargetType> getTargetTypes(){
		return Lists.newArrayList(TargetType.class.getEnumConstants());
	}
	
	/**
	 * For example maximize matches MAXIMIZE; null or unknown text matches nothing and throws.
	 */
	public static TargetType getTargetType(String name){
		for (TargetType t: getTargetTypes()){
			if (t.toString().equalsIgnoreCase(name))
				return t;
		}
		throw new IllegalArgumentException("Invalid Target type. Cannot find ["+ name +"]");
	}

	@Override
	public String toString() {
		return getName();
	}


	public String getName() {
		return name;
	}	

}
