package com.bravivex.portfolioprecision.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * This class wraps up all the ID information for an asset
 */
public class AssetInfo {
	
	/**
	 * Constructs the AssetInfo object.
	 * @param pAllMapIDs HashMap<String, String>.  The hashmap contains all the map names (key of the HashMap) along with the corresponding ID (value of the HashMap).
	 * @param isComposite boolean.  This should be false if the asset is a simple asset, otherwise it should be true.
	 * @param dbConnectionString Specifies the database connection
	 */
	public AssetInfo(HashMap<String, String> pAllMapIDs, boolean isComposite, String dbConnectionString) {
		// A plain constructor call always records the asset as not a future.
		this(pAllMapIDs, isComposite, false, dbConnectionString);
	}
	
	public AssetInfo(HashMap<String, String> pAllMapIDs, boolean isComposite, boolean isFuture, String dbConnectionString) {
		// The map is stored as passed, not copied, so later changes to the caller's map show
		// through getAllMapIDs, getID and toString.
		allMapIDs_ = pAllMapIDs;
		isComposite_ = isComposite;
		isFuture_ = isFuture;
		dbConnectionString_ = dbConnectionString;
	}
	
	public HashMap<String, String> getAllMapIDs() {
		return allMapIDs_;
	}
	
	public String getID(String pMapName) {
		return allMapIDs_.get(pMapName);
	}

	public String getDbConnectionString() {
		return dbConnectionString_;
	}

	public boolean isComposite() {
		return isComposite_;
	}
	
	public boolean isFuture() {
		return isFuture_;
	}
	
	@Override
	public String toString() {
		// "Axioma ID" is always printed first, as "null" when the map has no such key, and the
		// loop below skips it so it is not printed twice.
		StringBuffer toReturn = new StringBuffer("Axioma ID");
		toReturn.append(" = ").append(getID("Axioma ID")).append("\n");
		for(Map.Entry<String, String> entry : allMapIDs_.entrySet()) { 
			String currentMapName = entry.getKey();
			if (!currentMapName.equals("Axioma ID")) {
				toReturn.append(currentMapName).append(" = ").append(entry.getValue()).append("\n");
			}
		}
		// The future flag wins over the composite flag, so a composite future prints as "Future".
		if (isComposite_ && !isFuture_) {
			toReturn.append("Composite Asset\n");
		}
		else if (isFuture_) {
			toReturn.append("Future\n");
		}
		else {
			toReturn.append("Simple Asset\n");
		}
		return toReturn.toString();
	}
	
	private HashMap<String, String> allMapIDs_;
	private boolean isComposite_;
	private boolean isFuture_;
	private String dbConnectionString_;	
}
