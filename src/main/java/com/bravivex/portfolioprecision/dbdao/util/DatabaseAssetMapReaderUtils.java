package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.model.Tag;
import com.bravivex.portfolioprecision.dbdao.helper.AssetMapHelper;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.joda.time.LocalDate;

public class DatabaseAssetMapReaderUtils extends DatabaseReaderUtils implements IDatabaseAssetMapReaderUtils {

	/**
	 * @param conn connection for the DB
	 * @param date date to get assetMaps for
	 * @return all asset map names for the given date
	 */
	public Collection<String> getAssetMapsForDate(IDataConnection conn, Date date) {
		
		getDatabaseConnection(conn);
		LocalDate jDate = LocalDate.fromDateFields(date); 
		
		// The same date is used as both start and end, so only maps active on that date are
		// listed.
		Set<String> assetMapNames = dctx_.getActiveAttributeNamesForTag(Tag.ASSET_IDENTIFIER, jDate, jDate);
		
		// The returned names come from AssetMapHelper's id mapping, not the raw attribute names.
		Set<String> names = AssetMapHelper.get6xTo7xAssepMapIdMapping(assetMapNames);
		return names;
		
	}
	/* Deprecated stuff */
	
	@Override
	@Deprecated
	public Collection<String> getAssetMapsForDate(String dburl, String userId, String pwd, Date date) {
		throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
	}
}
