/*
 * Picks the return calculator for a strategy by calling one of three factory methods on
 * AssetReturnCalculatorFromCorporateActions. Each branch passes the workspace, price attribute
 * names, identifier map and exchange rate returns through unchanged, so the only thing the
 * strategy changes is which return model gets built.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Workspace;

import java.util.Map;

public final class AssetReturnCalculatorFactory {
	
	private AssetReturnCalculatorFactory() {}
	
	public static AssetReturnCalculator getAssetReturnCalculator(
			final AssetReturnStrategy strategy, 
			String priceAttName, 
			String nxtPrdPriceAttName, 
			final Workspace ws, 
			final Map<String, String> idmMap,
			final Map<String,Double> exchangeRateReturns) {
		
		// A null strategy falls back to gross return rather than failing.
		final AssetReturnStrategy myStrategy = strategy != null ? strategy : AssetReturnStrategy.GROSS_RETURN;
		
		AssetReturnCalculator calc = null;
		switch (myStrategy) {
			case PRICE_RETURN:
				calc = AssetReturnCalculatorFromCorporateActions.createPriceReturnCalculator(ws, priceAttName, nxtPrdPriceAttName, idmMap, exchangeRateReturns);
				break;
			case GROSS_RETURN:
				calc = AssetReturnCalculatorFromCorporateActions.createGrossReturnCalculator(ws, priceAttName, nxtPrdPriceAttName, idmMap, exchangeRateReturns);
				break;
			case NET_OF_FRANKING_CREDIT_RETURN:
				calc = AssetReturnCalculatorFromCorporateActions.createNetOfFrankingCreditReturnCalculator(ws, priceAttName, nxtPrdPriceAttName, idmMap, exchangeRateReturns);
				break;
			// LEGACY_TOTAL_RETURN has no case and ends here, so callers must first resolve it, for
			// example through AssetReturnStrategy.getAssetReturnStrategy, which maps its
			// description to GROSS_RETURN.
			default:
				throw new IllegalArgumentException(String.format("Unsupported asset return strategy [%s]", strategy));
		}
		
		return calc;
	}
	
}
