package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A Holdings without tax information. Lot level information is not kept for
 * non-taxable holdings.
 */
public class NontaxableHoldings implements Holdings {

	private Map<Asset, AssetValue> holdings;
	private boolean containsComposites = false;
	private int shortCount_ = 0; // count of short names
	private int longCount_ = 0; // count of long names
	private int cashCount_ = 0; // count of cash names in this account

	/**
	 * Create an NontaxableHoldings from a collection of {@link AssetValue}
	 * objects.
	 * 
	 * @param holdings
	 *            a Collection of {@link AssetValue} elements.
	 */
	public NontaxableHoldings(Collection<AssetValue> holdings) {
		initialize(holdings);
	}

	/**
	 * Create an NontaxableHoldings from another holdings.
	 * 
	 * @param holds
	 *            a {@link Holdings} element.
	 */
	public NontaxableHoldings(Holdings holds) {
		initialize(holds.getHoldings());
	}

	/**
	 * Create an empty NontaxableHoldings.
	 */
	public NontaxableHoldings() {
		this(Collections.<AssetValue> emptySet());
	}

	/**
	 * This also serves scaleCurrencyValueTo, so every field is rebuilt from scratch. Entries are
	 * sorted first, which makes the map's iteration order follow AssetValue ordering no matter
	 * what order the input came in.
	 */
	private void initialize(Collection<AssetValue> holds) {
		Asset previousAsset = null;
		List<AssetValue> list = new ArrayList<AssetValue>(holds);
		Collections.sort(list);
		holdings = new LinkedHashMap<Asset, AssetValue>(list.size());
		containsComposites = false;
		shortCount_ = 0;
		longCount_ = 0;
		cashCount_ = 0;

		for (AssetValue hold : list) {

			// Zero positions are dropped. They never appear in getAssets, in the name counts, or
			// in any value sum.
			if (Unit.isZero(hold.getValue()))
				continue;

			Asset a = hold.getAsset();
			// Each asset is compared only with the previous one. Because of that chain, every
			// accepted asset ends up sharing a single workspace.
			if (previousAsset != null && a.getWorkspace() != previousAsset.getWorkspace()) {
				throw new IllegalArgumentException("assets must be in same workspace");
			}

			if (a instanceof CompositeAsset)
				containsComposites = true;

			// If an asset appears twice, the later entry in sorted order replaces the earlier one
			// in the map. The counts below are updated only the first time an asset is seen.
			AssetValue oldAssetValue = holdings.put(a, hold);
			previousAsset = a;

			if (oldAssetValue != null) {
				continue;
			}

			// Cash is counted under cashCount_ whatever its sign, so short cash never makes
			// isShort() true.
			if (hold.getValue() < 0 && !a.isCash()) {
				shortCount_++;
			} else if (hold.getValue() > 0 && !a.isCash()) {
				longCount_++;
			} else if (a.isCash()) {
				cashCount_++;
			}
		}
	}

	@Override
	public boolean isTaxable() {
		return false;
	}

	@Override
	public boolean isShort() {
		return shortCount_ > 0;
	}

	@Override
	public SortedSet<Asset> getAssets() {
		// A fresh sorted copy is returned, so callers cannot change the internal map through it.
		return Collections.unmodifiableSortedSet(new TreeSet<Asset>(holdings.keySet()));
	}

	@Override
	public Set<AssetValue> getHoldings() {
		return Collections.unmodifiableSet(new LinkedHashSet<AssetValue>(holdings.values()));
	}

	@Override
	public Collection<HoldingLot> getHoldingLots() {
		// Lot information is not kept, so lot queries always return an empty collection.
		return Collections.emptySet();
	}

	@Override
	public Collection<HoldingLot> getHoldingLots(Asset a) {
		return Collections.emptySet();
	}

	/**
	 * Not supported.
	 * 
	 * @return an empty Set.
	 */
	@Override
	public Collection<TransactionLot> getTransactionLots() {
		return Collections.emptySet();
	}

	/**
	 * Not supported.
	 * 
	 * @param a
	 *            the asset
	 * @return an empty Set.
	 */
	@Override
	public Collection<TransactionLot> getTransactionLots(Asset a) {
		return Collections.emptySet();
	}

	@Override
	public double getShares(Asset a) {
		AssetValue h = holdings.get(a);
		return h == null ? 0.0 : h.getValue();
	}

	@Override
	public double getLongValue(Group prices) {
		return getLongValue(prices, false);
	}
	
	@Override
	public double getLongValue(Group prices, boolean excludeFuturesExposure) {
		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		double value = 0.0;

		if (prices.getUnit() != Unit.PRICE) {
			throw new IllegalArgumentException("price group must have unit price");
		}

		checkPrices(prices);

		for (AssetValue h : holdings.values()) {
			Asset a = h.getAsset();
			double shares = h.getValue();

			// Long value covers positive non-cash positions. Futures are left out only when
			// excludeFuturesExposure is true.
			if (shares > 0 && !a.isCash() && !(a instanceof FutureAsset && excludeFuturesExposure)) {
				double price = prices.getComposition(a);
				value += (shares * price);
			}
		}

		return value;
	}


	@Override
	public double getFuturesExposure(Group prices) {
		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		double value = 0.0;

		if (prices.getUnit() != Unit.PRICE) {
			throw new IllegalArgumentException("price group must have unit price");
		}

		checkPrices(prices);

		for (AssetValue h : holdings.values()) {
			Asset a = h.getAsset();
			double shares = h.getValue();

			// Futures exposure is net. Long and short futures offset each other, and cash is not
			// involved.
			if (a instanceof FutureAsset) {
				double price = prices.getComposition(a);
				value += (shares * price);
			}
		}

		return value;
	}

	
	/**
	 * Every held asset needs an entry in the price group. If several are missing, the one named in
	 * the exception depends on HashSet order.
	 */
	private void checkPrices(Group prices) {
		Collection<Asset> myAssets = new HashSet<Asset>(this.getAssets());

		myAssets.removeAll(prices.getAssets());

		if (myAssets.size() != 0) {
			Asset a = myAssets.iterator().next();
			throw new IllegalArgumentException("missing price of " + a.getIdentity());
		}
	}

	@Override
	public double getShortValue(Group prices) {
		return getShortValue(prices, false);
	}

	@Override
	public double getShortValue(Group prices, boolean excludeFuturesExposure) {
		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		if (prices.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("price group must have unit price");

		checkPrices(prices);

		double value = 0.0;

		for (AssetValue h : holdings.values()) {
			Asset a = h.getAsset();
			double shares = h.getValue();

			if (shares < 0 && !a.isCash() && !(a instanceof FutureAsset && excludeFuturesExposure)) {
				// Note: Shares is negative
				double price = prices.getComposition(a);
				value += (shares * price);
			}
		}

		// Short value comes back as a positive magnitude. For example, -10 shares at a price of 5
		// gives 50.
		return Math.abs(value);
	}

	public double getCashValue(Group prices) {
		return getTotalCashValue(prices);
	}
	@Override
	public double getTotalCashValue(Group prices) {
		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		if (prices == null)
			throw new IllegalArgumentException("price group cannot be null");

		if (prices.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("price group must have unit price");

		checkPrices(prices);

		double value = 0.0;

		for (AssetValue h : holdings.values()) {
			Asset a = h.getAsset();
			double shares = h.getValue();

			if (a.isCash()) {
				double price = prices.getComposition(a);
				value += (shares * price);
			}
		}

		return value;
	}

	@Override
	public double getLongCashValue(Group prices) {
		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		if (prices == null)
			throw new IllegalArgumentException("price group cannot be null");

		if (prices.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("price group must have unit price");

		checkPrices(prices);

		double value = 0.0;

		for (AssetValue h : holdings.values()) {
			Asset a = h.getAsset();
			double shares = h.getValue();

			// Zero cash is dropped in initialize, so in practice this only sums positive cash.
			if (a.isCash() && shares >= 0) {
				double price = prices.getComposition(a);
				value += (shares * price);
			}
		}

		return value;
	}

	@Override
	public double getShortCashValue(Group prices) {
		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		if (prices == null)
			throw new IllegalArgumentException("price group cannot be null");

		if (prices.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("price group must have unit price");

		checkPrices(prices);

		double value = 0.0;

		for (AssetValue h : holdings.values()) {
			Asset a = h.getAsset();
			double shares = h.getValue();

			// Like getShortValue, the result is positive. For example, -100 units of cash at price
			// 1 gives 100.
			if (a.isCash() && shares < 0) {
				double price = prices.getComposition(a);
				value += (shares * price);
			}
		}

		return Math.abs(value);
	}

	@Override
	public double getTotalValue(Group prices) {
		return getTotalValue(prices, false);
	}
	
	@Override
	public double getTotalValue(Group prices, boolean excludeFuturesExposure) {

		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		if (prices == null)
			throw new IllegalArgumentException("Missing price group.");

		if (prices.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("price group must have unit price");

		checkPrices(prices);

		double value = 0.0;

		for (AssetValue h : holdings.values()) {
			Asset a = h.getAsset();
			// Total value is net: short positions subtract. When the flag is set, futures are
			// skipped, along with composites whose composition group is a FutureGroup.
			if ((a instanceof FutureAsset ||
					(a instanceof CompositeAsset && 
					((CompositeAsset) a).getAssetCompositionGroup() instanceof FutureGroup)
					)
					&& excludeFuturesExposure)
				continue;
			value += h.getValue() * prices.getComposition(h.getAsset());
		}

		return value;
	}

	// ADDITIONAL METHODS

	/** Return a copy of these values where units are converted from shares to currency. */
	private Set<AssetValue> sharesToCurrency(Collection<AssetValue> assetValues, Group prices) {
		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		if (prices == null)
			throw new IllegalArgumentException("Missing price group.");

		if (prices.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("price group must have unit price");

		checkPrices(prices);

		Set<AssetValue> currencyValues = new LinkedHashSet<AssetValue>();

		for (AssetValue h : assetValues) {
			Asset a = h.getAsset();
			currencyValues.add(new AssetValue(a, h.getValue() * prices.getComposition(a)));
		}

		return currencyValues;
	}

	/**
	 * Return a copy of these values where units are converted from currency to shares.
	 */
	private Set<AssetValue> currencyToShares(Set<AssetValue> assetValues, Group prices) {
		if (Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}

		if (prices == null)
			throw new IllegalArgumentException("Missing price group.");

		if (prices.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("price group must have unit price");

		checkPrices(prices);

		Set<AssetValue> shareValues = new LinkedHashSet<AssetValue>();

		for (AssetValue h : assetValues) {
			Asset a = h.getAsset();
			double currencyValue = h.getValue();
			double price = prices.getComposition(a);
			double shares = 0.0;

			// An asset priced at zero comes back as zero shares. initialize then drops it from the
			// holdings.
			if (price != 0.0) {
				shares = currencyValue / price;
			}

			shareValues.add(new AssetValue(a, shares));
		}

		return shareValues;
	}

	/**
	 * Multiply each value of the argument set by the given factor.
	 */
	private void multiply(Set<AssetValue> assetValues, double factor) {
		for (AssetValue h : assetValues) {
			// This changes the given AssetValue objects in place. scaleCurrencyValueTo passes only
			// the fresh objects built by sharesToCurrency, so the held entries themselves are left
			// unchanged.
			h.setValue(h.getValue() * factor);
		}
	}

	@Override
	public int getNameCount() {
		return holdings.size();
	}
	
	@Override
	public int getShortNameCount() {
		return shortCount_;
	}
	
	@Override
	public int getLongNameCount() {
		return longCount_;
	}

	@Override
	public int getCashNameCount() {
		return cashCount_;
	}	

	@Override
	public boolean containsAsset(Asset a) {
		return holdings.containsKey(a);
	}

	@Override
	public boolean containsAssets(Set<Asset> c) {
		Collection<Asset> a = holdings.keySet();

		return a.containsAll(c);
	}

	@Override
	public boolean containsCompositeAssets() {
		return containsComposites;
	}

	@Override
	public int getAssetCount() {
		return holdings.size();
	}

	@Override
	public Holdings getShortHoldings() {
		return getShortHoldings(this);
	}

	@Override
	public Holdings getLongHoldings() {
		return getLongHoldings(this);
	}
	
	/**
	 * Get the short holdings from the given holdings. Cash assets are left out.
	 * 
	 * @param h
	 *            any Holdings, not just an NontaxableHoldings.
	 * @return non-taxable holdings representing only the short positions of this
	 *         Holdings
	 */
	public static Holdings getShortHoldings(Holdings h) {
		return getLongShortHoldings(h, true);
	}

	/**
	 * Get the long holdings from the given holdings. Cash assets are left out.
	 * 
	 * @param h
	 *            any Holdings, not just an NontaxableHoldings.
	 * @return non-taxable holdings of only the long positions of this Holdings
	 */
	public static Holdings getLongHoldings(Holdings h) {
		return getLongShortHoldings(h, false);
	}

	/**
	 * Cash is always left out, and zero positions never appear. The result is a new
	 * NontaxableHoldings with its counts rebuilt.
	 */
	private static Holdings getLongShortHoldings(Holdings h, boolean shortHoldings) {
		Set<AssetValue> holdings = new HashSet<AssetValue>();

		for (Asset a : h.getAssets()) {
			if (a.isCash())
				continue;

			double s = h.getShares(a);

			if (s < 0 && shortHoldings) {
				holdings.add(new AssetValue(a, s));
			} else if (s > 0 && !shortHoldings) {
				holdings.add(new AssetValue(a, s));
			}
		}

		return new NontaxableHoldings(holdings);
	}

	/**
	 * Rescale the currency value of this set of holdings to some new value. If
	 * the current currency value is $100 and you rescale to $200, then all
	 * holdings will be doubled.
	 * 
	 * If you were trying to create a benchmark with a value of $500, then build
	 * this holdings using equal weights of 1 unit. Then scale it with: <blockquote>
	 * <kbd>
	 * h.scaleCurrencyValueTo(500.00, priceGroup);
	 * </kbd></blockquote>
	 * 
	 * @param currencyValue
	 *            any positive number
	 * @param priceGroup
	 *            the price group used to convert between shares and currency
	 */
	public void scaleCurrencyValueTo(double currencyValue, Group priceGroup) {
		Set<AssetValue> currencyValues = sharesToCurrency(holdings.values(), priceGroup);
		// The factor uses the net total value with futures included. For example, 10 shares at 10
		// plus 5 shares at 20 gives a total of 200. Scaling to 1.0 gives a factor of 0.005, so
		// each position is worth 0.5, which is 0.05 and 0.025 shares.
		double factor = currencyValue / getTotalValue(priceGroup);

		multiply(currencyValues, factor);

		Set<AssetValue> shareValues = currencyToShares(currencyValues, priceGroup);

		// initialize replaces the map and the counts with the rescaled share values.
		initialize(shareValues);
	}

}
