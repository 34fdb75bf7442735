/*
 * Reports the trades that turn an account's current holdings into the rebalancing solution's final
 * holdings. Each instance builds two holdings calculators, one over the account and one over the
 * final holdings. Per-asset figures come from the share difference between the two, priced at the
 * initial calculator's price. Per-lot figures read shares and sell price straight from the lot.
 * Both paths share the initial calculator's transaction cost model. Ratios divide by the final
 * calculator's reference size.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TradeType;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;

public class TradesContentCalculator
{
	public static final String NONE = "NONE";
	public static final String BUY = "BUY";
	public static final String SELL = "SELL";

	private final HoldingsContentCalculator initialHoldingsCalculator;
	private final HoldingsContentCalculator finalHoldingsCalculator;

	public TradesContentCalculator(Rebalancing rebalancing, Collection<Asset> assets, Group beta,
			Double initialReferenceSize, Double initialBenchmarkSize, Double riskAversion, AssetMap idAssetMap)
	{
		// The initial calculator is sized with the caller's initial reference and benchmark sizes;
		// the final one uses the sizes the account and the rebalancing report now.
		this.initialHoldingsCalculator = new HoldingsContentCalculator(rebalancing.getAccount(), rebalancing, assets,
				beta, riskAversion, idAssetMap,
				initialReferenceSize, initialBenchmarkSize);
		Holdings finalHoldings = rebalancing.getSolution().getFinalHoldings();
		Double finalReferenceSize = rebalancing.getAccount().getReferenceSize();
		Double finalBenchmarkReferenceSize = rebalancing.getBenchmarkSize();
		this.finalHoldingsCalculator = new HoldingsContentCalculator(finalHoldings, rebalancing, assets, beta,
				riskAversion, idAssetMap, finalReferenceSize, finalBenchmarkReferenceSize);
	}

	/**
	 * Passes no beta group and gives both calculators the final reference and benchmark sizes, so
	 * ratios from either side share one denominator.
	 */
	public TradesContentCalculator(Rebalancing rebalancing, Collection<Asset> assets, Double riskAversion,
			AssetMap idAssetMap)
	{
		Holdings finalHoldings = rebalancing.getSolution().getFinalHoldings();
		Double finalReferenceSize = rebalancing.getAccount().getReferenceSize();
		Double finalBenchmarkReferenceSize = rebalancing.getBenchmarkSize();
		this.initialHoldingsCalculator = new HoldingsContentCalculator(rebalancing.getAccount(), rebalancing, assets,
				null, riskAversion, idAssetMap, finalReferenceSize, finalBenchmarkReferenceSize);
		this.finalHoldingsCalculator = new HoldingsContentCalculator(finalHoldings, rebalancing, assets, null,
				riskAversion, idAssetMap, finalReferenceSize, finalBenchmarkReferenceSize);
	}

	public Double getTradedShares(Asset asset)
	{
		// Final minus initial, so a positive result is a purchase: 100 shares held and 150 in the
		// solution gives 50.
		double qty = this.finalHoldingsCalculator.getShares(asset) - this.initialHoldingsCalculator.getShares(asset);
		// Differences that Unit counts as zero become exactly 0, which lets getTradeAction test
		// with ==.
		if (Unit.isZero(qty))
			qty = 0d;
		return qty;
	}

	/**
	 * Returns the shares held in the given lot.
	 * @param lot
	 * @return
	 */
	public Double getTradedShares(TransactionLot lot)
	{
		return lot.getShares();
	}

	public Double getPrice(Asset asset)
	{
		// Trades are priced at the initial holdings' price, not the final one.
		return initialHoldingsCalculator.getPrice(asset);
	}

	/**
	 * Returns the sell price of the given lot.
	 * @param lot
	 * @return
	 */
	public Double getPrice(TransactionLot lot)
	{
		return lot.getSellPrice();
	}

	public Double getTradeValue(Asset asset)
	{
		// For example, 50 traded shares at a price of 20 give a value of 1000; sales give negative
		// values.
		return getTradedShares(asset) * getPrice(asset);
	}
	
	public Double getTradeValue(TransactionLot lot)
	{
		return getTradedShares(lot) * getPrice(lot);
	}

	public Double getTradeValueRatio(Asset asset)
	{
		// With a final reference size of 100000, a trade value of 1000 gives a ratio of 0.01.
		return getTradeValue(asset) / this.finalHoldingsCalculator.getReferenceSize();
	}
	
	public Double getTradeValueRatio(TransactionLot lot)
	{
		return getTradeValue(lot) / this.finalHoldingsCalculator.getReferenceSize();
	}

	public Double getTransactionCost(Asset asset)
	{
		// Without a cost model, every trade costs 0.
		TransactionCostModel tCostModel = initialHoldingsCalculator.getTransactionCostModel();
		if (tCostModel == null)
			return 0d;
		// The model receives the signed trade value and the unit price.
		return tCostModel.getTransactionCost(asset, getPrice(asset)*getTradedShares(asset), getPrice(asset));
	}	
	
	public Double getTransactionCost(TransactionLot lot)
	{
		TransactionCostModel tCostModel = initialHoldingsCalculator.getTransactionCostModel();
		if (tCostModel == null)
			return 0d;
		return tCostModel.getTransactionCost(lot.getAsset(), getPrice(lot)*getTradedShares(lot), getPrice(lot));
	}	

	public String getTradeType(Asset asset)
	{		
		// The trade type comes from the pair of initial and final share counts rather than from
		// their difference.
		return TradeType.getTradeType(initialHoldingsCalculator.getShares(asset),this.finalHoldingsCalculator.getShares(asset)).getLongDescription();
	}
	
	public String getTradeAction(Asset asset)
	{
		Double diff = getTradedShares(asset);
		// Relies on getTradedShares having snapped near-zero differences to exactly 0.
		if (diff == 0.0)
			return NONE;
		if (diff > 0.0)
			return BUY;

		return SELL;
	}

	public String getAggregateTradeAction(Asset asset)
	{
		// Anything not strictly positive, including zero, is reported as "S".
		return (getTradedShares(asset) > 0.0) ? "B" : "S";
	}

	public RiskModel getRiskmodel()
	{
		return initialHoldingsCalculator.getRiskmodel();
	}

	public boolean existTextGroup(String groupId)
	{
		return initialHoldingsCalculator.existTextGroup(groupId);
	}

	public String getTextGroupComposition(String groupId, Asset asset)
	{
		return initialHoldingsCalculator.getTextGroupComposition(groupId, asset);
	}

	public String getAssetSymbol(Asset asset)
	{
		return this.initialHoldingsCalculator.getAssetSymbol(asset);
	}

	public HoldingsContentCalculator getInitialHoldingsCalculator()
	{
		return this.initialHoldingsCalculator;
	}

	public boolean isTaxable()
	{
		Holdings h = this.finalHoldingsCalculator.getHoldings();
		// Reports not taxable when the final holdings are null.
		return  h == null?false:h.isTaxable();
	}
	
	/**
	 * Returns null unless the final holdings exist and are taxable, so callers must check for null
	 * before iterating.
	 */
	public Collection<TransactionLot> getTransactionLots(Asset a)
	{
		if (isTaxable())
		{
			Holdings h = this.finalHoldingsCalculator.getHoldings();
			if (h != null)
				return h.getTransactionLots(a);
		}
		return null;
	}

}
