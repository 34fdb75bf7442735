/*
 * Holds an AssetMap and an addCountry flag that starts false.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.AssetMap;

class IdmColumnInfo 
{
	public AssetMap map;
	public boolean addCountry = false;	
}
