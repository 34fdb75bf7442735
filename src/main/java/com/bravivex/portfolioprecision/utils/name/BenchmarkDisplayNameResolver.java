/*
 * Maps each index name to the official name of its latest-ending name record, built once at
 * construction; lookups fall back to the identity itself when unknown.
 */
package com.bravivex.portfolioprecision.utils.name;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexFamilyMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexNameMetaData;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class BenchmarkDisplayNameResolver implements IDisplayNameResolver {

	final Map<String, String> officialNameMap_;

	public BenchmarkDisplayNameResolver(AxiomaDbMetaData metaData) {
		officialNameMap_ = Maps.newHashMap();
		initCurrentNameMap(metaData.getAllIndexFamilyMetaData());
	}

	private void initCurrentNameMap(List<IndexFamilyMetaData> metaData) {

		for (IndexFamilyMetaData family : metaData) {
			for (IndexMetaData index : family.getIndexes()) {
				// An index with no name records is still mapped, to this empty string, so
				// resolution returns empty rather than the identity.
				String officialName = "";
				LocalDate date = null;
				// keep the official name with the latest thru date
				for (IndexNameMetaData name : index.getNames()) {
					LocalDate thruDate = name.getThruDate();
					// isAfter is strict, so on equal thru dates the first record seen wins.
					if (date == null || thruDate.isAfter(date)) {
						date = thruDate;
						officialName = name.getOfficialName();
					}
				}
				// If two families share an index name, the later family overwrites the earlier
				// entry.
				officialNameMap_.put(index.getName(), officialName);
			}
		}
	}

	@Override
	public String resolveIdentity(String identity) {
		String officialName = officialNameMap_.get(identity);
		return officialName != null ? officialName : identity;
	}

}
