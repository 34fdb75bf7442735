package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;

/** 
 * An object to hold some Axioma ATT column information
 */
class AttColInfo
{
	/**
	 * Plain holder with no behavior; every field starts as null.
	 */
	public String name;
	public Unit unit;
	public String type;
	public Group group;
	public AssetSet set;
}
