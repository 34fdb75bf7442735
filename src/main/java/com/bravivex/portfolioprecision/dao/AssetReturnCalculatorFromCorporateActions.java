/*
 * Computes period returns and end-of-period values for assets by following their holdings through
 * daily corporate actions loaded from the workspace, then pricing what remains with next-period
 * prices. Each public entry point builds a fresh CorporateActionCache and maps assets to holder
 * objects. It then walks every day after the start date up to the end date, applying that day's
 * actions in sequence-number order through updateAssetHoldings (share totals) or
 * updateAssetHoldingsForLots (individual lots with cost and buy date). Symbols are translated
 * between holder form and workspace asset identities through idmMap_. Termination records from the
 * lot path are kept in terminationLots_ until the next lot call.
 */
package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.CurrencyConvergenceMetaData;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dao.corporateactions.Acquisition;
import com.bravivex.portfolioprecision.dao.corporateactions.AdjustmentFactor;
import com.bravivex.portfolioprecision.dao.corporateactions.AssetHolder;
import com.bravivex.portfolioprecision.dao.corporateactions.CashAssetHolder;
import com.bravivex.portfolioprecision.dao.corporateactions.CashDividend;
import com.bravivex.portfolioprecision.dao.corporateactions.CompositeAssetHolder;
import com.bravivex.portfolioprecision.dao.corporateactions.CorporateAction;
import com.bravivex.portfolioprecision.dao.corporateactions.CorporateActionParser;
import com.bravivex.portfolioprecision.dao.corporateactions.CurrencyHolder;
import com.bravivex.portfolioprecision.dao.corporateactions.SimpleAssetHolder;
import com.bravivex.portfolioprecision.dao.corporateactions.Spinoff;
import com.bravivex.portfolioprecision.dao.corporateactions.Termination;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * The three static factories differ only in the corporate action filters they pass: no filter for
 * gross returns, excluding the franking-credit cash dividend subtype, or keeping only adjustment
 * factors and terminations for price returns.
 */
public class AssetReturnCalculatorFromCorporateActions implements AssetReturnCalculator {

	/**
	 * Both templates are filled as asset identity, price group name, date; the second also names
	 * the asset whose return needed the missing price.
	 */
	private static final String WARN_NO_PRICE_FOR_ASSET = "No price for asset [%s]  in price group [%s] on [%s]";
	private static final String WARN_NO_PRICE_FOR_SUBASSET = "No price for asset [%s] in price group [%s] on [%s] required for [%s] return";

	private static final Logger LOG = Logger.getLogger(AssetReturnCalculator.class);

	private final Workspace ws_;
	private final String priceAttName_;
	private final String nxtPrdPriceAttName_;
	/**
	 * Matched with matches() against the text "TYPE:SUBTYPE" of each corporate action; a null
	 * pattern disables that side of the filter in CorporateActionCache.includeCA.
	 */
	private final Pattern includePattern_;
	private final Pattern excludePattern_;
	/**
	 * Keys are holder symbols and values are workspace asset identities:
	 * getAssetIdentityFromHolder reads key to value, and getAssetHolderFromAsset reads value back
	 * to key through inverse().
	 */
	private BiMap<String, String> idmMap_;
	/**
	 * Fallback returns by asset identity, used only when a period return cannot be priced; never
	 * null after the protected constructor.
	 */
	private final Map<String, Double> exchangeRateReturns_;
	/**
	 * Filled by updateAssetHoldingsForLots with lots closed by a Termination action; cleared at
	 * the start of each applyCorporateActionsToLots call and handed out live by
	 * getTerminationLots.
	 */
	private final Set<LotHolder> terminationLots_;
	/**
	 * Keyed by old currency code; each entry gives the effective date, replacement ISO code and
	 * the ratio used to rescale cash amounts after that date.
	 */
	private Map<String, CurrencyConvergenceMetaData> currConvMap_;

	/**
	 * Leaves every field null; only the protected constructor fills the workspace, price group
	 * names, filters and maps that the calculation methods read.
	 */
	public AssetReturnCalculatorFromCorporateActions() {
		ws_ = null;
		priceAttName_ = null;
		nxtPrdPriceAttName_ = null;
		includePattern_ = null;
		excludePattern_ = null;
		idmMap_ = null;
		exchangeRateReturns_ = null;
		terminationLots_ = null;
		currConvMap_ = null;
	}
	
	/**
	 * The price group names are required, the patterns may be null, and idmMap and
	 * exchangeRateReturns are optional and normalised so later lookups need no null checks beyond
	 * idmMap_.
	 */
	protected AssetReturnCalculatorFromCorporateActions(Workspace ws, String priceAttName, String nxtPrdPriceAttName, Pattern includePattern, Pattern excludePattern, Map<String, String> idmMap, Map<String, Double> exchangeRateReturns) {
		ws_ = Preconditions.checkNotNull(ws, "Workspace cannot be null");
		priceAttName_ = Preconditions.checkNotNull(priceAttName, "Price Group name can't be null");
		nxtPrdPriceAttName_ = Preconditions.checkNotNull(nxtPrdPriceAttName, "Next Period Price Group name can't be null");
		includePattern_ = includePattern;
		excludePattern_ = excludePattern;
		idmMap_ = null;
		if (idmMap != null) {
			try {
                // ImmutableBiMap.copyOf throws when two keys share a value, which sends control to
                // the inversion below.
                idmMap_ = ImmutableBiMap.copyOf(Collections.unmodifiableMap(idmMap));
            } catch (Exception e) {
                // values of the map are not unique, so we invert the map, and try again
				Map<String, String> valueMap = new HashMap<>();
				// Inverting keeps one key per value, because a later put overwrites an earlier
				// one. For example, {X=V, Y=V} becomes {V=X} or {V=Y}, depending on HashMap
				// iteration order.
				for (Entry<String, String> entry: idmMap.entrySet()) {
					valueMap.put(entry.getValue(), entry.getKey());
				}
                // now duplicate keys will be separate keys -> need to uniquify, but doesn't really matter which key we map to
				Map<String, String> uniqueKeyValueMap = new HashMap<>();
				// Flipping back gives a map whose values are unique, so the second copyOf cannot
				// fail on duplicates; any key dropped above no longer takes part in symbol
				// translation.
				for (Entry<String, String> entry: valueMap.entrySet()) {
					uniqueKeyValueMap.put(entry.getValue(), entry.getKey());
				}
				idmMap_ = ImmutableBiMap.copyOf(Collections.unmodifiableMap(uniqueKeyValueMap));
			}
		}
		// A null argument is replaced with an empty map, so the lookup in
		// calculateAssetPeriodBaseCurrencyReturns simply misses.
		exchangeRateReturns_ = exchangeRateReturns != null ? exchangeRateReturns : new HashMap<String, Double>();
		terminationLots_ = Sets.newLinkedHashSet();
		
		// Get the currency convergence map
        
        for (DataProvider dao: ws.getDataProviders()) {
			// Every data provider is examined and a later match overwrites currConvMap_. One
			// branch reads the map from the asset provider, cast to DbMasterProviderDAO; the other
			// casts a provider whose simple class name contains the checked text.
			if (dao instanceof com.bravivex.portfolioprecision.dao.DbAssetCumRtnDAO){
				currConvMap_ = ((DbMasterProviderDAO) ws.getAssetProvider()).getCurrencyConvMap();
			} else if((dao.getClass().getSimpleName()).contains("AxiomaRiskModelDAO")){
				IAxiomaBaseDAO retrunsDAO = (IAxiomaBaseDAO) dao; 
		    	currConvMap_ = retrunsDAO.getCurrencyConvMap();
		    }
		}  
		// finally, avoid null pointer
		if (currConvMap_ == null) {
			currConvMap_ = new HashMap<String, CurrencyConvergenceMetaData>();
		}
	}

	protected static AssetReturnCalculator createGrossReturnCalculator(Workspace ws, String priceAttName, String nxtPrdPriceAttName, Map<String, String> idmMap, Map<String, Double> exchangeRateReturns) {
		return new AssetReturnCalculatorFromCorporateActions(ws, priceAttName, nxtPrdPriceAttName, null, null, idmMap, exchangeRateReturns);
	}

	/**
	 * The exclude pattern must match the whole "TYPE:SUBTYPE" text, so only that exact dividend
	 * subtype is dropped and all other cash dividends still count.
	 */
	protected static AssetReturnCalculator createNetOfFrankingCreditReturnCalculator(Workspace ws, String priceAttName, String nxtPrdPriceAttName, Map<String, String> idmMap, Map<String, Double> exchangeRateReturns) {
		Pattern grossUpExclude = Pattern.compile("CASH_DIV:franking-credit");
		return new AssetReturnCalculatorFromCorporateActions(ws, priceAttName, nxtPrdPriceAttName, null, grossUpExclude, idmMap, exchangeRateReturns);
	}

	protected static AssetReturnCalculator createPriceReturnCalculator(Workspace ws, String priceAttName, String nxtPrdPriceAttName, Map<String, String> idmMap, Map<String, Double> exchangeRateReturns) {

		// Return only ADJ_FACTOR and TERMINATION corporate action
		Pattern includes = Pattern.compile(String.format("%s:.*|%s:.*", "ADJ_FACTOR", "TERMINATION"));
		
		// The pattern keeps, for example, "ADJ_FACTOR:split" and "TERMINATION:delisted" but
		// rejects every cash dividend, so returns reflect price change after share adjustments
		// only.
		return new AssetReturnCalculatorFromCorporateActions(ws, priceAttName, nxtPrdPriceAttName, includes, null, idmMap, exchangeRateReturns);
	}
	
	/* (non-Javadoc)
	 * @see com.bravivex.portfolioprecision.dao.AssetReturnCalculator#calculateAssetPeriodBaseCurrencyReturns(java.util.Set, org.joda.time.LocalDate, org.joda.time.LocalDate)
	 */
	@Override
	public Map<Asset, Double> calculateAssetPeriodBaseCurrencyReturns(Set<Asset> assets, LocalDate startDate, LocalDate endDate) {
		// For each asset, one share is carried through every day's corporate actions. Each
		// resulting holding is priced with the end price group or next-period base prices, summed,
		// and divided by the asset's start price. Assets without a start price are logged and left
		// out of the result.
		Preconditions.checkArgument(!startDate.isAfter(endDate), "startDate [%s] is after endDate [%s]", startDate, endDate);

		Group startPrice = Preconditions.checkNotNull(ws_.getGroup(priceAttName_), "Price attribute [%s] is missing for start date [%s]", priceAttName_, startDate);
		Group endPrice = Preconditions.checkNotNull(ws_.getGroup(nxtPrdPriceAttName_), "Price attribute [%s] is missing for end date [%s]", nxtPrdPriceAttName_, endDate);

		// Holds the days strictly after startDate up to and including endDate; equal dates give an
		// empty list, so every start-priced asset keeps its one share.
		ImmutableList<LocalDate> dates = getCorporateActionDateList(startDate, endDate);

		CorporateActionCache caCache = new CorporateActionCache(ws_, startDate, endDate, includePattern_, excludePattern_, idmMap_);

		// Get holder objects for the assets
		Map<Asset, AssetHolder> assetHolders = Maps.newHashMap();
		for (Asset a: assets) {
			AssetHolder holder = getAssetHolderFromAsset(a);

			assetHolders.put(a, holder);
		}

		// Get the next period price 
		Map<String, Double> nextPeriodLocalPrices = ws_.getNextPeriodBasePrices();
		
		// Update the cache to have all corporate actions for all assets
		Set<AssetHolder> holderSet = Sets.newHashSet(assetHolders.values());
		// Loads actions for every starting holder up front; holders created by actions later are
		// loaded on demand inside updateAssetHoldings.
		caCache.addAssets(holderSet);

		Map<Asset, Double> returns = Maps.newHashMapWithExpectedSize(assets.size());
		Map<AssetHolder, Double> assetHoldings = Maps.newHashMapWithExpectedSize(5);
		for (Asset a: assets) {
			AssetHolder holder = assetHolders.get(a);

			// Follow one share of the asset through the corporate actions
			assetHoldings.clear();
			// Starting from exactly one share makes the summed end value directly comparable with
			// the start price per share.
			assetHoldings.put(holder, 1.0);
			for (LocalDate d: dates) {
				updateAssetHoldings(assetHoldings, d, caCache);
			}

			logFinalAssetHoldings(holder, assetHoldings);

			// Get the start price
			Double startValue = startPrice.getComposition(a);
			// getComposition yields 0.0 for assets not in the group, so a zero is treated as
			// missing only when the asset is absent from the group; a genuine zero price stays.
			if (startValue == 0.0 && !startPrice.getAssets().contains(a)) {
				startValue = null;
			}

			if (startValue != null) {
				double endValue = 0.0;
				boolean doComputeReturn = true;
				// For example, after a spinoff holdings may be {A=1.0, B=0.5}. End prices 8 and 4
				// give endValue = 8 + 2 = 10.
				for (Entry<AssetHolder, Double> entry: assetHoldings.entrySet()) {
					String assetIdentity = getAssetIdentityFromHolder(entry.getKey().getSymbol());
					Asset asset = ws_.findAsset(assetIdentity);
					
					Double price = null;
					if (asset != null) {
						price = endPrice.getComposition(asset);
						if (price == 0.0 && !endPrice.getAssets().contains(asset)) {
							// Fallback order is the mapped asset identity first, then the raw
							// holder symbol, in the next-period base price map.
							price = nextPeriodLocalPrices.containsKey(assetIdentity) ? nextPeriodLocalPrices.get(assetIdentity) : nextPeriodLocalPrices.get(entry.getKey().getSymbol());
							
						}	
					} else {
						price = nextPeriodLocalPrices.containsKey(assetIdentity) ? nextPeriodLocalPrices.get(assetIdentity) : nextPeriodLocalPrices.get(entry.getKey().getSymbol());
					}
						
					if (price != null) {
						endValue += price * entry.getValue();
					} else {
						// Cant find the price for the next period
						boolean isMainAsset = entry.getKey().equals(holder);
						// A missing price blocks the return only for the main asset or a sole
						// holding; a missing secondary holding is logged and contributes nothing
						// to endValue.
						if (assetHoldings.size() == 1 || isMainAsset) {
							doComputeReturn = false;
						}
						if (isMainAsset) {
							LOG.info(String.format(WARN_NO_PRICE_FOR_ASSET, getAssetIdentityFromHolder(entry.getKey().getSymbol()), nxtPrdPriceAttName_, endDate));
						} else {
							LOG.error(String.format(WARN_NO_PRICE_FOR_SUBASSET, getAssetIdentityFromHolder(entry.getKey().getSymbol()), nxtPrdPriceAttName_, endDate, a.getIdentity()));
						}
					}
				}

				// Calculate the return
				if (doComputeReturn) {
					// For example, a start price of 10 with an end value of 12 gives 12 / 10 - 1 =
					// 0.2.
					double ret = endValue / startValue - 1;
					returns.put(a, ret);
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Asset [%s] : initial value = [%g], final value = [%g], return = [%g]", a.getIdentity(), startValue, endValue, ret));
					}
				} else {
					// No return found, check the exchangeRateReturns list for this asset
					Double exchRateReturn = exchangeRateReturns_.get(a.getIdentity());
					if (exchRateReturn != null) {
						returns.put(a, exchRateReturn);
						ws_.addMissingAssetsInPeriodReturns(a);
					}
				}
			} else {
				LOG.error(String.format(WARN_NO_PRICE_FOR_ASSET, a.getIdentity(), priceAttName_, startDate));
			}
		}

		return returns;
	}

	// Get holder objects for the assets
	private AssetHolder getAssetHolderFromAsset(Asset a) {
		// Holders use the idmMap_ key form, so a workspace identity found among the values is
		// replaced by its key; unmapped identities are used unchanged.
		String assetId = a.getIdentity();
		if (idmMap_ != null && idmMap_.containsValue(assetId)) {
			assetId = idmMap_.inverse().get(assetId);
		}

		AssetHolder holder;
		// Cash is tested before CompositeAsset, so a composite asset that reports isCash() still
		// gets a CashAssetHolder.
		if (a.isCash()) {
			holder = new CashAssetHolder(assetId);
		} else if (a instanceof CompositeAsset) {
			// The composite holder also carries "market." followed by the identity of the asset's
			// composition group.
			holder = new CompositeAssetHolder(assetId, "market." + ((CompositeAsset)a).getAssetCompositionGroup().getIdentity());
		} else {
			holder = new SimpleAssetHolder(assetId);
		}
		return holder;
	}

	/* (non-Javadoc)
	 * @see com.bravivex.portfolioprecision.dao.AssetReturnCalculator#applyCorporateActions(com.bravivex.portfolioprecision.Holdings, org.joda.time.LocalDate, org.joda.time.LocalDate)
	 */
	@Override
	public Map<String, Double> applyCorporateActions(Holdings holdings, LocalDate endDate, LocalDate startDate) {
		// Note the parameter order: endDate comes before startDate. The result maps asset identity
		// to shares times end price after corporate actions; holdings with no end price are logged
		// and omitted.
		Preconditions.checkNotNull(holdings, "holdings cannot be null");
		Preconditions.checkNotNull(endDate);
		Preconditions.checkNotNull(startDate);
		Preconditions.checkArgument(!startDate.isAfter(endDate), "start date [%s] is after end date [%s]", startDate, endDate);
		
		Group endPrice = Preconditions.checkNotNull(ws_.getGroup(nxtPrdPriceAttName_), "Price attribute [%s] is missing for end date [%s]", nxtPrdPriceAttName_, endDate);
		
		Map<String, Double> nextPeriodLocalPrices = ws_.getNextPeriodBasePrices();
		
		// Returns merged share counts per holder after all actions, so shares from different
		// starting assets that end in the same holder are already summed.
		Map<AssetHolder, Double> shareHoldings = applyCorporateActionsToShares(holdings, startDate, endDate);
		
		Map<String, Double> avMap = Maps.newHashMapWithExpectedSize(shareHoldings.size());
		for (Entry<AssetHolder, Double> entry: shareHoldings.entrySet()) {
			AssetHolder holder = entry.getKey();
			String assetIdentity = getAssetIdentityFromHolder(holder.getSymbol());
			Asset a = ws_.findAsset(assetIdentity);

			Double price = null;
			if (a != null) {
				price = endPrice.getComposition(a);
				if (price == 0.0 && !endPrice.getAssets().contains(a)) {
					price = nextPeriodLocalPrices.containsKey(assetIdentity) ? nextPeriodLocalPrices.get(assetIdentity) : nextPeriodLocalPrices.get(holder.getSymbol());
					
				}
				
			} else {
				price = nextPeriodLocalPrices.containsKey(assetIdentity) ? nextPeriodLocalPrices.get(assetIdentity) : nextPeriodLocalPrices.get(holder.getSymbol());
			}	
			
			if (price != null) {
				// For example, 150 shares priced at 20 give a value of 3000 for that identity.
				avMap.put(assetIdentity, entry.getValue() * price);
			} else {
				LOG.warn(String.format(WARN_NO_PRICE_FOR_ASSET, assetIdentity, nxtPrdPriceAttName_, endDate));
			}
		}

		return avMap;
	}

	/**
	 * Traces each holding's actual share count through the period's actions and adds the outcomes
	 * into a single map keyed by holder.
	 */
	private Map<AssetHolder, Double> applyCorporateActionsToShares(Holdings shareHoldings, LocalDate startDate, LocalDate endDate) {
		ImmutableList<LocalDate> dates = getCorporateActionDateList(startDate, endDate);

		CorporateActionCache caCache = new CorporateActionCache(ws_, startDate, endDate, includePattern_, excludePattern_, idmMap_);

		// Get holder objects for the assets
		Map<Asset, AssetHolder> assetHolders = Maps.newHashMap();
		for (Asset a: shareHoldings.getAssets()) {
			AssetHolder holder = getAssetHolderFromAsset(a);

			assetHolders.put(a, holder);
		}

		// Update the cache to have all corporate actions for all assets
		Set<AssetHolder> holderSet = Sets.newHashSet(assetHolders.values());
		caCache.addAssets(holderSet);

		// Sum total for each asset holding
		Map<AssetHolder, Double> finalHoldings = Maps.newHashMapWithExpectedSize(shareHoldings.getAssetCount());
		Map<AssetHolder, Double> assetHoldings = Maps.newHashMap();
		for (AssetValue shareEntry: shareHoldings.getHoldings()) {
			AssetHolder holder = assetHolders.get(shareEntry.getAsset());

			// Get the results from corporate actions
			assetHoldings.clear();
			// Unlike the return calculation, the trace starts from the real share count rather
			// than one share.
			assetHoldings.put(holder, shareHoldings.getShares(shareEntry.getAsset()));
			for (LocalDate d: dates) {
				updateAssetHoldings(assetHoldings, d, caCache);
			}

			logFinalAssetHoldings(holder, assetHoldings);

			// A scale of 1.0 simply adds; for example, cash of 30 from one asset and 20 from
			// another merge into 50 for the cash holder.
			computeScaledAdditionInPlace(finalHoldings, assetHoldings, 1.0);
		}
		return finalHoldings;
	}

	// Add portion of each holding to the accumulator
	private void computeScaledAdditionInPlace(Map<AssetHolder, Double> target, Map<AssetHolder, Double> source, double scale) {
		for (Entry<AssetHolder, Double> entry: source.entrySet()) {
			AssetHolder holder = entry.getKey();

			Double existing = target.get(holder);
			if (existing == null) {
				target.put(holder, scale * entry.getValue());
			} else {
				target.put(holder, existing + scale * entry.getValue());
			}
		}
	}

	/**
	 * The StringBuilder is only built when debug logging is on, since this runs once per traced
	 * holding.
	 */
	private void logFinalAssetHoldings(AssetHolder asset, Map<AssetHolder, Double> holdings) {
		if (LOG.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			for (Entry<AssetHolder, Double> entry: holdings.entrySet()) {
				builder.append("\n\t\t").append(getAssetIdentityFromHolder(entry.getKey().getSymbol())).append(",").append(entry.getValue());
			}
			if (holdings.isEmpty()) {
				builder.append("NONE");
			}

			LOG.debug(String.format("Final holdings for %s: %s", getAssetIdentityFromHolder(asset.getSymbol()), builder.toString()));
		}
	}

	/**
	 * Translates a holder symbol to its workspace asset identity through idmMap_; unmapped symbols
	 * pass through unchanged.
	 */
	private String getAssetIdentityFromHolder(String assetHolderId) {
		String holderId = assetHolderId;
		if (idmMap_ != null && idmMap_.containsKey(assetHolderId)) {
			holderId = idmMap_.get(assetHolderId);
		}
		return holderId;
	}

	/**
	 * For example, start day 0 and end day 3 give days 1, 2 and 3: the start day itself is
	 * excluded.
	 */
	private ImmutableList<LocalDate> getCorporateActionDateList(LocalDate startDate, LocalDate endDate) {
		ImmutableList.Builder<LocalDate> builder = ImmutableList.builder();
		for (LocalDate d = startDate.plusDays(1); !d.isAfter(endDate); d = d.plusDays(1)) {
			builder.add(d);
		}
		return builder.build();
	}

	/**
	 * Rewrites holdings in place for one day. For each sequence number, every holder with an
	 * action at that number is replaced by the action's output scaled by its shares, and other
	 * holders carry over. Actions at higher numbers then see the results of lower ones.
	 */
	private void updateAssetHoldings(Map<AssetHolder, Double> holdings, LocalDate date, CorporateActionCache caCache) {
		Map<AssetHolder, List<CorporateAction>> actions = caCache.getCorporateActions(date);

		if (actions == null || actions.isEmpty()) {
			// No corporate actions to apply
			return;
		}

		// If no current holder has an action today, min stays Integer.MAX_VALUE and max
		// Integer.MIN_VALUE, so the loop below does not run.
		Pair<Integer, Integer> minMaxSeq = findMinMaxSequenceNumber(holdings.keySet(), actions);

		int minSeq = minMaxSeq.getLeft();
		int maxSeq = minMaxSeq.getRight();
		Map<AssetHolder, Double> updates = Maps.newHashMapWithExpectedSize(5);
		// Sequence numbers with no action for any holder pass every holding through unchanged.
		for (int seq = minSeq; seq <= maxSeq; seq++) {
			updates.clear();

			for (Map.Entry<AssetHolder, Double> entry: holdings.entrySet()) {
				AssetHolder a = entry.getKey();
				Double shares = entry.getValue();

				CorporateAction ca = getCA(actions, a, seq);
				if (ca != null) {
					String assetId = a.getSymbol();
					if (idmMap_ != null && idmMap_.containsKey(assetId)) {
						assetId = idmMap_.get(assetId);
					}
					LOG.debug(String.format("Applying [%s] to asset [%s] with [%g] shares", ca, assetId, shares));
					// A corporate action happened for this asset
					for (Entry<AssetHolder, Double> caEntry: ca.apply().entrySet()) {
						AssetHolder assetHolder = caEntry.getKey();
						Double val = caEntry.getValue();
						
						// Remap the cash holder if currency conversion happens (eg. ECU to EUR).
						String currCode = assetHolder.getSymbol().replace("__","").replace("CSH_","");
						if (assetHolder instanceof CashAssetHolder && currConvMap_.containsKey(currCode)){
							// Only dates strictly after the effective date convert; the amount is
							// divided by the ratio, so 1.0 unit with a ratio of 2 becomes 0.5 of
							// the new currency.
							if(date.isAfter(currConvMap_.get(currCode).getEffectiveDate())){
								String newCurrCode = currConvMap_.get(currCode).getNewIsoCode();
								String newCashAssetName = CorporateActionParser.getCurrencyAssetID(new CurrencyHolder(newCurrCode,null));
								assetHolder = new CashAssetHolder(newCashAssetName);
								val = val/currConvMap_.get(currCode).getRatio();
							}								
						}
																			
						// Several holders can produce the same resulting holder, so amounts are
						// summed rather than overwritten.
						if (updates.containsKey(assetHolder)) {
							updates.put(assetHolder, updates.get(assetHolder) + val * shares);
						} else {
							updates.put(assetHolder, val * shares);
						}
					}
				} else {
					if (updates.containsKey(a)) {
						updates.put(a, updates.get(a) + shares);
					} else {
						updates.put(a, shares);
					}
				}
			}

			// Copy the updates over to the holdings
			holdings.clear();
			// Updates are built in a separate map so holdings are not modified while they are
			// being iterated.
			holdings.putAll(updates);

			// Check for any new assets
			if (caCache.addAssets(holdings.keySet())) {
				// Actions for newly created holders on this same day are picked up here, so a
				// holder produced at one sequence number can still take a later-numbered action
				// that day.
				actions = caCache.getCorporateActions(date);

				// Recompute the max and min sequence since we may have added a new asset
				Set<AssetHolder> loadedAssetHolders = caCache.getLoadedAssets();
				Pair<Integer, Integer> newMinMaxSeq = findMinMaxSequenceNumber(loadedAssetHolders, actions);

				// We only need the max since the min can't change
				maxSeq = newMinMaxSeq.getRight();
			}
		}
	}

	// Find the min and max sequence number for the corporate actions used by the given holdings
	private Pair<Integer, Integer> findMinMaxSequenceNumber(Set<AssetHolder> assets, Map<AssetHolder, List<CorporateAction>> actions) {
		// The bounds start at the extremes so any real sequence number replaces them; an empty
		// result leaves min greater than max.
		int minSeq = Integer.MAX_VALUE;
		int maxSeq = Integer.MIN_VALUE;

		for (AssetHolder a: assets) {
			List<CorporateAction> cas = actions.get(a);
			if (cas != null) {
				for (CorporateAction ca: cas) {
					minSeq = Math.min(minSeq, ca.getSequenceNumber());
					maxSeq = Math.max(maxSeq, ca.getSequenceNumber());
				}
			}
		}

		return Pair.of(minSeq, maxSeq);
	}

	// Get the specific corporate action given the asset and the sequence number
	private CorporateAction getCA(Map<AssetHolder, List<CorporateAction>> actions, AssetHolder asset, int seq) {
		// Returns the first action with the given sequence number, so at most one action per
		// holder applies at each step.
		List<CorporateAction> cas = actions.get(asset);
		if (cas != null) {
			for (CorporateAction ca: cas) {
				if (ca.getSequenceNumber() == seq) {
					return ca;
				}
			}
		}
		return null;
	}

	/**
	 * Caches filtered corporate actions by date and holder for one start-to-end window, fetching
	 * each holder's actions from the workspace only once.
	 */
	private static class CorporateActionCache {
		private final LocalDate startDate;
		private final LocalDate endDate;
		private final Map<LocalDate, Map<AssetHolder, List<CorporateAction>>> actions;
		/**
		 * Holders whose actions have already been requested; used to fetch only newly seen holders
		 * and to recompute sequence bounds.
		 */
		private final Set<AssetHolder> loadedAssets = Sets.newHashSet();
		private final Workspace wsp;
		private final Pattern includePattern;
		private final Pattern excludePattern;

		/**
		 * The map is presized for one entry per day in the window, inclusive of both ends.
		 */
		public CorporateActionCache(Workspace wsp, LocalDate startDate, LocalDate endDate, Pattern includePattern, Pattern excludePattern, BiMap<String, String> idmMap) {
			this.startDate = startDate;
			this.endDate = endDate;
			int numDays = Days.daysBetween(this.startDate, this.endDate).getDays();
			actions = Maps.newHashMapWithExpectedSize(numDays + 1);
			this.wsp = wsp;
			this.includePattern = includePattern;
			this.excludePattern = excludePattern;
		}

		public Set<AssetHolder> getLoadedAssets() {
			return loadedAssets;
		}

		/**
		 * Add additional assets to be tracked for corporate actions.
		 * @param assets
		 * @return True if the set of assets is different from the currently loaded assets
		 */
		public boolean addAssets(Set<AssetHolder> assets) {
			// Returns false when nothing is new, which tells callers that their action map and
			// sequence bounds are still valid.
			if (!loadedAssets.containsAll(assets)) {
				Set<AssetHolder> newAssets = Sets.newHashSet(assets);
				newAssets.removeAll(loadedAssets);

				LOG.debug(String.format("New assets for which corporate actions need to be fetched: %s", newAssets));
				loadedAssets.addAll(newAssets);

				// Load corporate actions
				loadCorporateActions(newAssets);

				return true;
			}

			return false;
		}

		// Get the corporate actions for the given date
		public Map<AssetHolder, List<CorporateAction>> getCorporateActions(LocalDate date) {
			return actions.get(date);
		}

		// load the corporate actions for the all assets
		private Map<LocalDate, Map<AssetHolder, List<CorporateAction>>> loadCorporateActions(Set<AssetHolder> assetHolders) {
			// Queries only the given holders and merges the results into the shared date map; the
			// returned reference is that same map, which addAssets ignores.
			Set<CorporateAction> newActions = wsp.getCorporateActions(assetHolders, startDate, endDate);

			for (CorporateAction ca: newActions) {
				// Filtered actions are never stored, so they are invisible to every later lookup
				// in this cache.
				if (includeCA(ca)) {
					AssetHolder a = ca.getAssetHolder();
					LocalDate date = ca.getDate();
					if (!actions.containsKey(date)) {
						actions.put(date, Maps.<AssetHolder, List<CorporateAction>>newHashMapWithExpectedSize(10));
					}
					if (!actions.get(date).containsKey(a)) {
						actions.get(date).put(a, Lists.<CorporateAction>newArrayListWithExpectedSize(2));
					}
					actions.get(date).get(a).add(ca);					
				}				                                                      
			}

			LOG.debug(String.format("%d corporate actions added", newActions.size()));
			return actions;
		}
		
		private boolean includeCA(CorporateAction ca) {						
			// Check if we include this type and subtype
			String typeSubType = ca.getType() + ":" + ca.getSubType();
			
			// An include pattern acts as an allow-list and is checked first; exclusion applies
			// afterwards to whatever passes.
			if(includePattern!=null && ! includePattern.matcher(typeSubType).matches()){
			    return false;
			}
			// Check if the type and subtype is excluded
			if(excludePattern!=null && excludePattern.matcher(typeSubType).matches()){
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Traces each holding lot separately through the period, keeping cost price and buy date per
	 * lot. Then regroups by holder, merging cash received during the period into one lot per cash
	 * holder. Termination lots are recorded as a side result available from getTerminationLots.
	 */
	@Override
	public Set<LotHolder> applyCorporateActionsToLots(Holdings holdings,
			LocalDate endDate, LocalDate startDate) {
		Preconditions.checkNotNull(holdings, "holdings cannot be null");
		Preconditions.checkNotNull(endDate);
		Preconditions.checkNotNull(startDate);
		Preconditions.checkArgument(!startDate.isAfter(endDate), "start date [%s] is after end date [%s]", startDate, endDate);
		
		// Must be cleared before the trace because updateAssetHoldingsForLots adds to it; callers
		// should read getTerminationLots only after this method returns.
		terminationLots_.clear();
		final Collection<HoldingLot> iHoldingLots = holdings.getHoldingLots();
		ImmutableList<LocalDate> dates = getCorporateActionDateList(startDate, endDate);
		

		CorporateActionCache caCache = new CorporateActionCache(ws_, startDate, endDate, includePattern_, excludePattern_, idmMap_);
		
		List<LotHolder> holdingLotHolders = Lists.newArrayList();
		// Get holder objects for the assets
		Set<AssetHolder> assetHolders = Sets.newHashSet();
		for (final HoldingLot lot: iHoldingLots) {
			AssetHolder holder = getAssetHolderFromAsset(lot.getAsset());
			assetHolders.add(holder);
			// Each lot keeps its own identity, buy date, shares and price, so lots of the same
			// asset are traced independently.
			holdingLotHolders.add(new LotHolder(lot.getIdentity(), holder, new LocalDate(lot.getBuyDate()),lot.getShares(),lot.getPrice(), lot.getAsset().getIdentity()));
		}
		
		// Update the cache to have all corporate actions for all assets
		Set<AssetHolder> holderSet = Sets.newHashSet(assetHolders);
		caCache.addAssets(holderSet);
		
		List<LotHolder> finalHoldings = Lists.newArrayList();
		List<LotHolder> assetHoldings = Lists.newArrayList();
		// A lot can split into several lots, such as a parent and a spinoff or a cash lot, and all
		// of them are collected.
		for(LotHolder lotHolder : holdingLotHolders) {
			assetHoldings.clear();
			assetHoldings.add(lotHolder);			
			for (LocalDate date: dates) {
				updateAssetHoldingsForLots(assetHoldings, date, caCache);
			}
			finalHoldings.addAll(assetHoldings);
		}
		
		// LinkedListMultimap keeps insertion order, so the output order follows the order in which
		// lots were produced.
		ListMultimap<AssetHolder, LotHolder> assetHolderToLotsMap =  LinkedListMultimap.create();
		for (LotHolder lot : finalHoldings) {
			AssetHolder holder = lot.getAssetHolder();
			assetHolderToLotsMap.put(holder, lot);
		}
		
		
		Set<LotHolder> finalHoldingLots = Sets.newLinkedHashSet();
		for (AssetHolder holder : assetHolderToLotsMap.keySet()) {
		// if cash 
			if (holder instanceof CashAssetHolder) {
				List<LotHolder> list = assetHolderToLotsMap.get(holder);
						
				// The aggregate lot is dated endDate with price 0. It collects cash lots bought
				// after startDate and on or before endDate at price 0, for example dividend cash
				// of 5 and 7 into one lot of 12. Other cash lots are kept separately.
				LotHolder aggregateCashLot = new LotHolder(holder,endDate,0.0,0.0,list.get(0).getAssetId());
				
				for (LotHolder lot : list) {
					// combine all cash generated during the period into a single lot
					if ((lot.getBuyDate().isAfter(startDate)) 
							&& (lot.getBuyDate().isBefore(endDate.plusDays(1))) 
							&& (lot.getPrice() == 0.0)) {
						double currShares = aggregateCashLot.getShares();
						aggregateCashLot.setShares(currShares + lot.getShares());
					} else {
						finalHoldingLots.add(lot);
					}
				}
				// An aggregate that received no shares, or a net negative amount, is not added.
				if (aggregateCashLot.getShares() > 0) { 
					finalHoldingLots.add(aggregateCashLot);
				}
			} else {// if asset
				// Non-cash lots are added unmerged; the LinkedHashSet drops any lot that equals
				// one already present under LotHolder.equals.
				finalHoldingLots.addAll(assetHolderToLotsMap.get(holder));
			}
		}
		return finalHoldingLots;
	}
	
	/**
	 * Applies one day's actions to a list of lots in sequence-number order, like
	 * updateAssetHoldings, but builds new lots whose shares, price and dates depend on the
	 * action's type.
	 */
	private void updateAssetHoldingsForLots(List<LotHolder> holdings, LocalDate date, CorporateActionCache caCache) {
		Map<AssetHolder, List<CorporateAction>> actions = caCache.getCorporateActions(date);

		if (actions == null || actions.isEmpty()) {
			// No corporate actions to apply
			return;
		}

		Set<AssetHolder> assetHolders = Sets.newLinkedHashSet();
		for(LotHolder lot : holdings) {
			assetHolders.add(lot.getAssetHolder());
		}
		// A LinkedHashSet removes duplicate holders when several lots share one asset.
		Pair<Integer, Integer> minMaxSeq = findMinMaxSequenceNumber(assetHolders, actions);

		int minSeq = minMaxSeq.getLeft();
		int maxSeq = minMaxSeq.getRight();
		List<LotHolder> updates = Lists.newArrayList();
		
		for (int seq = minSeq; seq <= maxSeq; seq++) {
			updates.clear();

			for (LotHolder lot : holdings) {
				AssetHolder a = lot.getAssetHolder();
				Double shares = lot.getShares();

				// An action of a type matched by none of the four branches below adds no lot, so
				// that holder's lot leaves the holdings.
				CorporateAction ca = getCA(actions, a, seq);
				if (ca != null) {
					String assetId = a.getSymbol();
					if (idmMap_ != null && idmMap_.containsKey(assetId)) {
						assetId = idmMap_.get(assetId);
					}
					LOG.debug(String.format("Applying [%s] to asset [%s] with [%g] shares", ca, assetId, shares));
					// The termination record copies the lot before the action's output is
					// processed, with a sell date of today and a sell price of 0.
					if(ca instanceof Termination) {
						LotHolder terminationHolder= new LotHolder(lot.getIdentity(),a,lot.getBuyDate(),shares,lot.getPrice(), assetId);
						terminationHolder.setSellDate(date);
						terminationHolder.setSellPrice(0.0);
						terminationLots_.add(terminationHolder);
					}
					
					// A corporate action has happened to a asset
					for (Entry<AssetHolder, Double> caEntry: ca.apply().entrySet()) {
						AssetHolder assetHolder = caEntry.getKey();
						Double val = caEntry.getValue();
						
						// Remap the cash holder if currency conversion happens (eg. ECU to EUR).
						String currCode = assetHolder.getSymbol().replace("__","").replace("CSH_","");
						if (assetHolder instanceof CashAssetHolder && currConvMap_.containsKey(currCode)){
							if(date.isAfter(currConvMap_.get(currCode).getEffectiveDate())){
								String newCurrCode = currConvMap_.get(currCode).getNewIsoCode();
								String newCashAssetName = CorporateActionParser.getCurrencyAssetID(new CurrencyHolder(newCurrCode,null));
								assetHolder = new CashAssetHolder(newCashAssetName);
								val = val/currConvMap_.get(currCode).getRatio();
							}								
						}
						
						// The stored assetId is the translated identity of the resulting holder,
						// not of the lot being processed.
						String newAssetId = assetHolder.getSymbol();
						if (idmMap_ != null && idmMap_.containsKey(newAssetId)) {
							newAssetId = idmMap_.get(newAssetId);
						}
						
						// depending on type of corporate action prepare the holder 
						//	for next set of corporate action - if any or just add it to the list
						
						if(ca instanceof CashDividend){
							// A dividend paid in the same holder scales shares up and cost down
							// and keeps the buy date. Cash or another holder becomes a new lot
							// dated today with price 0, which the cash aggregation later collects.
							LotHolder newLot;
							if(assetHolder.equals(a)) { // dividend to the same holder 
								newLot = new LotHolder(lot.getIdentity(),assetHolder, lot.getBuyDate(),val*shares, lot.getPrice()/val, newAssetId);
							} else { // dividend to different holder - cash CA
							    newLot = new LotHolder(lot.getIdentity(), assetHolder, date, val*shares, 0.0, newAssetId);
							}
							updates.add(newLot);
						} else if(ca instanceof AdjustmentFactor){
							// update the value of the held asset				
							double newShares = val * shares;
							// For example, 100 shares at 50 with a factor of 2 become 200 shares
							// at 25, keeping the total cost of 5000.
							double newPrice = lot.getPrice() / val;
							LotHolder newLot = new LotHolder(lot.getIdentity(), assetHolder, lot.getBuyDate(), newShares, newPrice, newAssetId);
							updates.add(newLot);
						} else if(ca instanceof Spinoff){
							LotHolder newLot;
							// The parent keeps its buy date and has shares and price scaled like
							// an adjustment; a spun-off holder starts a new lot dated today at
							// price 0.
							if(assetHolder.equals(a)) {
								double newShares = val * shares;
								double newPrice = lot.getPrice() / val;
								newLot = new LotHolder(lot.getIdentity(), assetHolder, lot.getBuyDate(), newShares, newPrice, newAssetId);
							} else {
								newLot = new LotHolder(lot.getIdentity(), assetHolder,date, val*shares, 0.0, newAssetId);							
							}
							updates.add(newLot);
						} else if(ca instanceof Acquisition){
							// The lot moves to the acquiring holder with the buy date reset to
							// today and the cost rescaled: 100 at 30 with a value of 0.5 gives 50
							// at 60.
							double newPrice = lot.getPrice()/ val;
							double newShares = val * shares;
							LotHolder newLot = new LotHolder(lot.getIdentity(), assetHolder, date, newShares, newPrice, newAssetId);
							updates.add(newLot);
						}
					}
				} else {
					// No corporate action for this holder, then copy it as is
					updates.add(lot);
				}
			}

			// Copy the updates over to the holdings
			holdings.clear();
			// The updated lots replace the old ones before the next sequence number, so later
			// actions see the new holders and share counts.
			holdings.addAll(updates);
			// Check for any new assets
			Set<AssetHolder> newAssetHolders = Sets.newLinkedHashSet();
			for(LotHolder lot : holdings) {
				newAssetHolders.add(lot.getAssetHolder());
			}
			if (caCache.addAssets(newAssetHolders)) {
				actions = caCache.getCorporateActions(date);

				// Recompute the max and min sequence since we may have added a new asset
				Set<AssetHolder> loadedAssetHolders = caCache.getLoadedAssets();
				Pair<Integer, Integer> newMinMaxSeq = findMinMaxSequenceNumber(loadedAssetHolders, actions);

				// We only need the max since the min can't change
				maxSeq = newMinMaxSeq.getRight();
			}
		}
	}
	/**
	 * Returns the cache's live set, refilled by each applyCorporateActionsToLots call.
	 */
	@Override
	public Set<LotHolder> getTerminationLots() {
		return terminationLots_;
	}
	
	/**
	 * Mutable lot record used both during corporate action tracing and as output; the
	 * SerializedName annotations fix the Gson field names.
	 */
	public static class LotHolder {
		/**
		 * Gson skips transient fields, so the holder object is not serialized; assetId carries the
		 * identity instead.
		 */
		private transient AssetHolder asset;
		@SerializedName("buyDate")
		private LocalDate buyDate;
		@SerializedName("shares")
		private double  shares;
		@SerializedName("price")
		private double price;
		@SerializedName("assetId")
		private String assetId;
		@SerializedName("sellDate")
		private LocalDate sellDate;
		@SerializedName("sellPrice")
		private Double sellPrice;
		@SerializedName("returnsFactor")
		private Double returnsFactor;
		@SerializedName("id")
	    private String identity;
		
		
		/**
		 * Builds a lot with a null identity, used for the aggregated cash lot.
		 */
		public LotHolder(AssetHolder asset,LocalDate buy, double shares, double price, String assetId) {
			this(null,asset,buy,shares,price,assetId);
		}
		public LotHolder(String identity,AssetHolder asset,LocalDate buy, double shares, double price, String assetId) {
			if (asset==null) {
				throw new IllegalArgumentException("Asset Holder can't be null");
			}
			if (buy==null){
				throw new IllegalArgumentException("Date can't be null");
			}
			// Zero is allowed, since cash and spun-off lots are created with price 0.
			if(price < 0) {
				throw new IllegalArgumentException("Price must be positive");
			}
			this.asset = asset;
			this.buyDate = buy;
			this.shares = shares;
			this.price = price;
			this.assetId  = assetId;
			this.identity = identity;
		}	
		public AssetHolder getAssetHolder() {
			return asset;
		}

		public LocalDate getBuyDate() {
			return buyDate;
		}
		
		public  LocalDate getSellDate() {
			return sellDate;
		}
		public void setSellDate(LocalDate sellDate) {
			this.sellDate  = sellDate;
		}
		public double getShares() {
			return shares;
		}
		protected void setShares(double shares) {
			this.shares = shares;
		}
		public double getPrice() {
			return price;
		}
		public String getAssetId() {
			return assetId;
		}
		
		public Double getSellPrice() {
			return sellPrice;
		}
		public void setSellPrice(double sellPrice) {
			this.sellPrice = sellPrice;
		}
		
		public Double getReturnsFactor() {
			return returnsFactor;
		}
		public void setReturnsFactor(Double conversionFactor) {
			this.returnsFactor = conversionFactor;
		}
		public String getIdentity() {
		  return identity;
		}

		public void setIdentity(String identity) {
		  this.identity = identity;
		}

		@Override
		public boolean equals(Object o) {
			boolean equal = false;
			if (o instanceof LotHolder) {
				LotHolder hl = (LotHolder)o;
				// Holders are compared by reference, not equals(); price and shares must differ
				// only by an amount Unit.isTinyHolding accepts.
				equal = StringUtils.equals(hl.getIdentity(),identity) 
						   && (hl.getAssetHolder() == asset) 
						   && (hl.getBuyDate().equals(buyDate)) 
						   && (Unit.isTinyHolding(hl.getPrice()-price))
						   && (Unit.isTinyHolding(hl.getShares()-shares));
			}
			return equal; // identity,asset,buyDate,shares, and price should be same to be the same object.
		}
		
		@Override
		public int hashCode(){
			final int PRIME = 31;
			int hash = 1;
			hash = hash *PRIME + (identity == null ? 0 : identity.hashCode());
			hash = hash * PRIME + (asset == null ? 0 : asset.hashCode());
			hash = hash * PRIME + (buyDate == null ? 0 : buyDate.hashCode());
			// Price and shares contribute their values truncated to int, so 2.4 and 2.9 shares add
			// the same amount to the hash.
			hash = hash * PRIME + (int)price;
			hash = hash * PRIME + (int)shares;
			return hash;
		}
	}
}
