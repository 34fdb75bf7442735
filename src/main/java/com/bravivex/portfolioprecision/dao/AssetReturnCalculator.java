/*
 * Declares the operations a return calculator provides: base-currency period returns per asset
 * between two dates, corporate actions applied to holdings or their lots, and the lots that ended.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Holdings;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public interface AssetReturnCalculator {
	Map<Asset, Double> calculateAssetPeriodBaseCurrencyReturns(Set<Asset> assets, LocalDate start, LocalDate end);
	Map<String, Double> applyCorporateActions(Holdings holdings, LocalDate end, LocalDate start);
	Set<AssetReturnCalculatorFromCorporateActions.LotHolder> applyCorporateActionsToLots(Holdings holdings, LocalDate end, LocalDate start);
	Set<AssetReturnCalculatorFromCorporateActions.LotHolder> getTerminationLots();
}
