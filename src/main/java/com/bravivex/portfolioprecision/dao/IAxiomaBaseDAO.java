package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.CurrencyConvergenceMetaData;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Common accessors for a DAO's return strategy, period dates, currency convergence data and
 * identifier maps.
 */
public interface IAxiomaBaseDAO {
	
	/**
	 * Return the return strategy for the DAO
	 * @return
	 * 		The {@link AssetReturnStrategy} for the DAO
	 */
	AssetReturnStrategy getReturnsStrategy();
	
	/**
	 * Return the future period date when the model expects the data.
	 * 
	 * @return
	 * 		The future period date when the model expects the data.
	 */
	LocalDate getNextPeriodDate();
	
	/**
	 * Return the current period date when the model was built
	 * 
	 * @return
	 * 		The current period date when the model was built
	 */
	LocalDate getCurrentPeriodDate();
	
	/**
	 * Returns a map of the currency convergence groups and currencies.
	 * 
	 * @return	a map of the currency convergence groups and currencies.
	 */
	Map<String, CurrencyConvergenceMetaData> getCurrencyConvMap();
	
	Map<String, String> getIdmMap();
	
	void clearIdmMap();
	
	Map<String, AssetInfo> getAssetInfoMap();
	
	/**
	 * A Map of reverse HashMap categorized by Identifiers Types such as Cusip Map, 
	 * Sedol Map, Intl Id, Axioma Id etc ( eg: Map&lt;identType(Cusip Map), Map&lt;identValue,AssetInfo) 
	 * @return the reverse maps keyed by identifier type
	 */
	Map<String, Map<String, AssetInfo>> getAllReverseHashMaps();
	
	/**
	 * Returns the Identifier columns of the Idm file
	 * 
	 * @param url - IDM file URL
	 * @return List of string of Identifier columns
	 * */
	default List<String> getIdentifierColumnNames(URL url) throws IOException {
		// The default ignores the URL and returns a new empty list.
		return Lists.newArrayList();
	}
}
