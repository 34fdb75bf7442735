/*
 * Builds the list of asset return strategy names by converting each strategy from
 * AssetReturnStrategy.getAssetReturnStrategies() to a string, keeping that list's order.
 */
package com.bravivex.portfolioprecision.dbdao.util;

import com.bravivex.portfolioprecision.dao.AssetReturnStrategy;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReturnsStrategyReaderUtils implements
		IDatabaseReturnsStrategyReaderUtils {

	/* (non-Javadoc)
	 * @see com.bravivex.portfolioprecision.dbdao.util.IDatabaseReturnsStrategyReaderUtils#getAssetReturnsStrategyNames()
	 */
	@Override
	public List<String> getAssetReturnsStrategyNames() {
		List<AssetReturnStrategy> strats = (AssetReturnStrategy.getAssetReturnStrategies());
		ArrayList<String> stratNames = new ArrayList<String>(strats.size() + 1);
		for (AssetReturnStrategy strat : strats) {
			// The name is the strategy's toString() form, so a change there changes the names
			// returned here.
			stratNames.add(strat.toString());
		}
		return stratNames;
	}
}
