/*
 * Pairs two HoldingsContentCalculator instances over the same rebalancing and builds
 * initial-versus-final figures from them. One is built from the rebalancing's account, and the
 * other from the solution's final holdings. Final realized gains and losses mostly pass both
 * holdings to the final calculator, while unrealized figures take one side's holdings only.
 * Turnover, traded names and transaction cost compare the two holdings, and their initial-side
 * versions are fixed at zero. Each ratio divides by the reference size of its own side's
 * calculator.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.TradeType;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.HashSet;
import java.util.Set;

/**
 * Calculator for content which involves both initial and final holdings (e.g.
 * final turnover, initial and final active value at risk, etc.).
 * This class instantiates and encapsulates initial and final holdings
 * {@link HoldingsContentCalculator}`s for convenience.
 * 
 */
public class InitialVsFinalSummaryContentCalculator {

	/**
	 * Built from the rebalancing's account; its holdings are the starting point of every
	 * initial-to-final comparison below.
	 */
	private final HoldingsContentCalculator initialHoldingsCalculator;

	/**
	 * Built from the solution's final holdings with the same beta, risk aversion, alpha factor and
	 * probability level, so both sides are measured with the same settings.
	 */
	private final HoldingsContentCalculator finalHoldingsCalculator;

	public InitialVsFinalSummaryContentCalculator(Rebalancing rebalancing,
			Group beta, Double initialReferenceSize,
			Double initialBenchmarSize, Double riskAversion,
			Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		this.initialHoldingsCalculator = new HoldingsContentCalculator(
				rebalancing.getAccount(), rebalancing, beta, riskAversion, alphaFactor,probabilityLevel, idAssetMap);
		// The rebalancing must already have a solution, because its final holdings are read during
		// construction.
		Holdings holdings = rebalancing.getSolution().getFinalHoldings();
		this.finalHoldingsCalculator = new HoldingsContentCalculator(holdings,
				rebalancing, beta, riskAversion, alphaFactor,
				probabilityLevel, idAssetMap);
	}

	public HoldingsContentCalculator getInitialHoldingsCalculator() {
		return initialHoldingsCalculator;
	}

	public HoldingsContentCalculator getFinalHoldingsCalculator() {
		return finalHoldingsCalculator;
	}

	private Holdings getInitialHoldings() {
		return initialHoldingsCalculator.getHoldings();
	}

	private Holdings getFinalHoldings() {
		return finalHoldingsCalculator.getHoldings();
	}

	/**
	 * Both calculators were built with the same rebalancing, so reading it from the initial side
	 * is enough.
	 */
	public Rebalancing getRebalancing() {
		return initialHoldingsCalculator.getRebalancing();
	}

	/**
	 * The final realized figure is computed from both holdings, while the unrealized getters below
	 * take the holdings of one side only.
	 */
	public Double getFinalRSTGain() {
		return finalHoldingsCalculator.getRSTGain(getInitialHoldings(),
				getFinalHoldings());
	}

	public Double getInitialUSTLoss() {
		return initialHoldingsCalculator.getUSTLoss(getInitialHoldings());
	}

	public Double getFinalUSTLoss() {
		return finalHoldingsCalculator.getUSTLoss(getFinalHoldings());
	}

	public Double getInitialULTGain() {
		return initialHoldingsCalculator.getULTGain(getInitialHoldings());
	}

	public Double getFinalULTGain() {
		return finalHoldingsCalculator.getULTGain(getFinalHoldings());
	}

	public Double getFinalUSTGain() {
		return finalHoldingsCalculator.getUSTGain(getFinalHoldings());
	}

	public Double getInitialUSTGain() {
		return initialHoldingsCalculator.getUSTGain(getInitialHoldings());
	}

	public Double getInitialULTLoss() {
		return initialHoldingsCalculator.getULTLoss(getInitialHoldings());
	}

	public Double getFinalULTLoss() {
		return finalHoldingsCalculator.getULTLoss(getFinalHoldings());
	}

	/**
	 * Subtracts the final calculator's own short-term loss from its short-term gain. For example,
	 * a gain of 500 and a loss of 200 give 300.
	 */
	public Double getFinalRSTNet() {
		return finalHoldingsCalculator.getRSTGain()
				- finalHoldingsCalculator.getRSTLoss();
	}

	public Double getInitialRLTGain() {
		return initialHoldingsCalculator.getRLTGain();
	}

	public Double getFinalRLTGain() {
		return finalHoldingsCalculator.getRLTGain(getInitialHoldings(),
				getFinalHoldings());
	}

	public Double getInitialRLTLoss() {
		return initialHoldingsCalculator.getRLTLoss();
	}
	
	public Double getInitialRSTNet() {
		return initialHoldingsCalculator.getRSTNet();
	}

	/**
	 * Uses the two-holdings long-term getters, so it equals getFinalRLTGain minus getFinalRLTLoss.
	 * For example, 800 and 300 give 500.
	 */
	public Double getFinalRLTNet() {
		return getFinalRLTGain() - getFinalRLTLoss();
	}

	public Double getFinalRLTLoss() {
		return finalHoldingsCalculator.getRLTLoss(getInitialHoldings(),
				getFinalHoldings());
	}

	/**
	 * Returns initial realized net gain/(loss).
	 * 
	 * @return realized net gain/(loss) 
	 */
	public Double getInitialRNet() {
		return initialHoldingsCalculator.getRNet();
	}

	/**
	 * Sum of the final long-term and short-term nets. For example, 500 plus 300 gives 800.
	 */
	public Double getFinalRNet() {
		return getFinalRLTNet() + getFinalRSTNet();
	}

	public Double getInitialActiveValueAtRisk() {
		return initialHoldingsCalculator.getActiveValueAtRisk();
	}

	public Double getFinalActiveValueAtRisk() {
		return finalHoldingsCalculator.getActiveValueAtRisk();
	}

	public Double getFinalReturnAtRisk() {
		return finalHoldingsCalculator.getReturnAtRisk();
	}

	public Double getInitialTransferCoefficient() {
		return initialHoldingsCalculator.getTransferCoefficient();
	}

	public Double getFinalTransferCoefficient() {
		return finalHoldingsCalculator.getTransferCoefficient();
	}

	public Double getProbabilityLevel() {
		return initialHoldingsCalculator.getProbabilityLevel();
	}

	/**
	 * Returns a primitive double, so a null from the calculator would throw on unboxing.
	 */
	public double getFinalTaxLiability() {
		return finalHoldingsCalculator.getTaxLiability();
	}

	public Double getInitialRSTGain() {
		return initialHoldingsCalculator.getRSTGain();
	}

	public Double getInitialRSTLoss() {
		return initialHoldingsCalculator.getRSTLoss();
	}

	public Double getFinalRSTLoss() {
		return finalHoldingsCalculator.getRSTLoss();
	}

	public Double getInitialRLTNet() {
		return initialHoldingsCalculator.getRLTNet();
	}

	/**
	 * Expected return as a fraction of reference size; for example, 50 over 1000 gives 0.05. A
	 * zero size gives infinity or NaN, not an exception.
	 */
	public double getInitialExpectedReturnRatio() {
		return initialHoldingsCalculator.getExpReturn()
				/ initialHoldingsCalculator.getReferenceSize();
	}

	public double getFinalExpectedReturnRatio() {
		return finalHoldingsCalculator.getExpReturn()
				/ finalHoldingsCalculator.getReferenceSize();
	}

	public Double getAlphaFactor() {
		return initialHoldingsCalculator.getAlphaFactor();
	}

	/**
	 * The initial-side turnover, buy, sell, traded-names and cost figures are fixed at zero
	 * because the initial holdings are not compared with anything.
	 */
	public Double getInitialTurnover() {
		return 0.0;
	}

	/**
	 * Turnover comes from the final calculator's analytics, comparing initial holdings with final
	 * holdings.
	 */
	public Double getFinalTurnover() {
		return finalHoldingsCalculator.getAnalytics().computeTurnover(
				initialHoldingsCalculator.getHoldings(),
				finalHoldingsCalculator.getHoldings());
	}

	/**
	 * Zero divided by the reference size: 0.0 for any nonzero size, NaN when the size is zero.
	 */
	public double getInitialTurnoverRatio() {
		return getInitialTurnover()
				/ initialHoldingsCalculator.getReferenceSize();
	}

	public double getFinalTurnoverRatio() {
		return getFinalTurnover() / finalHoldingsCalculator.getReferenceSize();
	}

	public Double getInitialTurnoverBuy() {
		return 0.0;
	}

	public Double getFinalTurnoverBuy() {
		return finalHoldingsCalculator.getAnalytics().computeTurnoverBuy(
				initialHoldingsCalculator.getHoldings(),
				finalHoldingsCalculator.getHoldings());
	}

	public double getInitialTurnoverBuyRatio() {
		return getInitialTurnoverBuy()
				/ initialHoldingsCalculator.getReferenceSize();
	}

	public double getFinalTurnoverBuyRatio() {
		return getFinalTurnoverBuy() / finalHoldingsCalculator.getReferenceSize();
	}

	public Double getInitialTurnoverSell() {
		return 0.0;
	}

	public Double getFinalTurnoverSell() {
		return finalHoldingsCalculator.getAnalytics().computeTurnoverSell(
				initialHoldingsCalculator.getHoldings(),
				finalHoldingsCalculator.getHoldings());
	}

	public Double getInitialTurnoverSellRatio() {
		return getInitialTurnoverSell()
				/ initialHoldingsCalculator.getReferenceSize();
	}

	public Double getFinalTurnoverSellRatio() {
		return getFinalTurnoverSell()
				/ finalHoldingsCalculator.getReferenceSize();
	}

	public Double getInitialNumTradedNames() {
		return 0.0;
	}
	
	/**
	 * Counts the assets whose share change between the two holdings TradeType classifies as
	 * anything other than NONE. For example, if only A is sold out and C newly bought, while B
	 * keeps its shares and is classed NONE, the count is 2.
	 */
	public double getFinalNumTradedNames() {
		Holdings initialHoldings = initialHoldingsCalculator.getHoldings();
		Holdings finalHoldings = finalHoldingsCalculator.getHoldings();
		// The union means an asset held on only one side is still checked.
		Set<Asset> allAssets = new HashSet<>(initialHoldings.getAssets());
		allAssets.addAll(finalHoldings.getAssets());
		int count = 0;
		for (Asset a : allAssets) {
			TradeType type = TradeType.getTradeType(initialHoldings.getShares(a),
					finalHoldings.getShares(a));
			if (type == TradeType.NONE) {
		 		continue;
		 	} else {
		 		++count;
		 	}
	 	}
		// The int count widens to double on return.
		return count;
	}
	
	public double getInitialCost() {
		return 0.0;
	}

	/**
	 * Transaction cost needs the final calculator's cost model; without one, NaN is returned
	 * rather than a cost of zero.
	 */
	public double getFinalCost() {
		Analytics analitics = finalHoldingsCalculator.getAnalytics();
		TransactionCostModel tCostModel = finalHoldingsCalculator
				.getTransactionCostModel();
		if (tCostModel != null) {
			return analitics.computeTransactionCost(tCostModel, initialHoldingsCalculator.getHoldings(),
					finalHoldingsCalculator.getHoldings());
		}
		else {
			return Double.NaN;
		}
	}
	
}
