/*
 * Holds the results of a multi-period rebalancing: final and raw final holdings keyed by Period,
 * plus tables of optimized transaction and active holdings keyed by a qualification string and an
 * asset. setFinalHoldings(Holdings, String, boolean) fills the per-period maps before the solved
 * flag is set. evaluate then uses a MultiPeriodModeler to turn every period's holdings into priced
 * API assets and hands them, with the portfolio's initial holdings, to the inherited evaluate. The
 * first period's entries also serve as the single-period final holdings. getInitialHoldings links
 * periods by growing the previous period's final holdings by estimated returns.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.utilities.collections.CustomTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MultiPeriodRebalancingSolution extends RebalancingSolution {

	private MultiPeriodRebalancing MultiPeriodRebalancing_;
	/**
	 * Final holdings per period, in insertion order; evaluate walks this order and
	 * getQualifications exposes its keys.
	 */
	private LinkedHashMap<Period, Holdings> finalHoldingsMap_;
	/**
	 * The per-period setter stores the same object here as in finalHoldingsMap_, so evaluate's
	 * identity test keeps it from adding raw values twice.
	 */
	private LinkedHashMap<Period, Holdings> rawFinalHoldingsMap_;
	
	/**
	 * Initial holdings computed per period by {@link #getInitialHoldings(Period)}.
	 */
	private LinkedHashMap<Period, Holdings> initialHoldingsMap_;
	
	/**
	 * Set by either setFinalHoldings overload; evaluate returns early while it is false.
	 */
	private boolean solved_;

    
    /*
     * The optimized transaction holdings, keyed first by qualification.
     */
    private CustomTable<String, Asset, Double> optimizedTransHoldings = new CustomTable<String, Asset, Double>();
    /**
     * Unlike Holdings entries, values in both tables are put into the evaluated holdings as they
     * are, without being multiplied by a price.
     */
    private CustomTable<String, Asset, Double> optimizedActiveHoldings = new CustomTable<String, Asset, Double>();
	
	
	MultiPeriodRebalancingSolution(MultiPeriodRebalancing rebalancing) {
		
		super(rebalancing);

		MultiPeriodRebalancing_ = rebalancing;
		finalHoldingsMap_ = new LinkedHashMap<Period, Holdings>();
		rawFinalHoldingsMap_ = new LinkedHashMap<Period, Holdings>();
		initialHoldingsMap_ = new LinkedHashMap<Period, Holdings>();
	}

	/**
	 * The maps are copied entry by entry, so both solutions point to the same Holdings objects.
	 * initialHoldingsMap_ is only cleared, not copied.
	 */
	void copyTo(MultiPeriodRebalancingSolution copySol) {
		super.copyTo(copySol);

		copySol.initialHoldingsMap_.clear();
		
		copySol.finalHoldingsMap_.clear();
		copySol.rawFinalHoldingsMap_.clear();
		copySol.finalHoldingsMap_.putAll(finalHoldingsMap_);
		copySol.rawFinalHoldingsMap_.putAll(rawFinalHoldingsMap_);
		// The copy shares these table objects; a later setter call on either solution only
		// replaces that solution's own reference.
		copySol.optimizedTransHoldings = optimizedTransHoldings;
		copySol.optimizedActiveHoldings = optimizedActiveHoldings;
		copySol.solved_ = solved_;
        
	}

	/**
	 * Destroy this solution, this solution will be useless after this method
	 * is called.
	 */
	@Override
	public void destroy() {
		validityCheck();
		super.destroy();

		rawFinalHoldingsMap_ = null;
		finalHoldingsMap_ = null;
		
		initialHoldingsMap_.clear();
		initialHoldingsMap_ = null;
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void evaluate() {
		evaluate(MultiPeriodRebalancing_.getStrategy());
	}

	@Override
	protected void evaluate(Strategy strategy) {
		// Fresh evaluation maps keep results from an earlier evaluate call from carrying over.
		evaluationConMap_ = new ConMap();
		evaluationTermMap_ = new HashMap<>();

		AssetGroup iHoldings = null;
		AssetGroup holdings = new AssetGroup();
		AssetGroup rawholdings = new AssetGroup();

		// The modeler is created before the try, so the finally block destroys it even when the
		// unsolved check returns early.
		MultiPeriodModeler modeler = new MultiPeriodModeler(MultiPeriodRebalancing_, strategy, this);
		
		try {
			if(!isSolved())
				return;
			Portfolio folio = modeler.getPortfolio();
			Group prices = MultiPeriodRebalancing_.getPriceGroup();
			// Each period's identity is its qualification. Units are turned into value by price,
			// so 10 units priced 25 give 250.
			for(Map.Entry<Period, Holdings> finalEntry: finalHoldingsMap_.entrySet()) {
				String qual = finalEntry.getKey().getIdentity();
				Holdings qh = finalEntry.getValue();

				for(AssetValue av: qh.getHoldings()) {
					com.bravivex.portfolioprecision2.Asset apiAsset = modeler.getApiAsset(av.getAsset(),qual,true);
					double price = prices.getComposition(av.getAsset());
					holdings.put(apiAsset, av.getValue() * price);
				}
				
				Holdings qrh = rawFinalHoldingsMap_.get(finalEntry.getKey());
				// Raw values are added only when the raw holdings are a different object from the
				// final ones.
				if(qrh != qh) {
					for(AssetValue av: qrh.getHoldings()) {
						com.bravivex.portfolioprecision2.Asset apiAsset = modeler.getApiAsset(av.getAsset(),qual,true);
						double price = prices.getComposition(av.getAsset());
						rawholdings.put(apiAsset, av.getValue() * price);
					}
				}

				// Transaction rows are mapped under the transaction qualification derived from the
				// period's qualification.
				if(optimizedTransHoldings.containsRow(qual)) {
					for(Map.Entry<Asset, Double> entry: optimizedTransHoldings.row(qual).entrySet()) {											
						com.bravivex.portfolioprecision2.Asset apiAsset = modeler.getApiAsset(entry.getKey(), 
								modeler.qRepository_.getTransactionQualification(qual),true);
						holdings.put(apiAsset, entry.getValue());
						if(qrh != qh) rawholdings.put(apiAsset, entry.getValue());
					}
				}
				if(optimizedActiveHoldings.containsRow(qual)) {
					for(Map.Entry<Asset, Double> entry: optimizedActiveHoldings.row(qual).entrySet()) {											
						com.bravivex.portfolioprecision2.Asset apiAsset = modeler.getApiAsset(entry.getKey(), 
								modeler.qRepository_.getActiveQualification(qual),true);
						holdings.put(apiAsset, entry.getValue());
						if(qrh != qh) rawholdings.put(apiAsset, entry.getValue());
					}
					
				}
			}
			// The first period's final holdings are priced again and mapped with an empty
			// qualification string, alongside the per-period entries.
			Holdings qh = getFinalHoldings();
			for(AssetValue av: qh.getHoldings()) {
				com.bravivex.portfolioprecision2.Asset apiAsset = modeler.getApiAsset(av.getAsset(),"",true);
				double price = prices.getComposition(av.getAsset());
				holdings.put(apiAsset, av.getValue() * price);
			}
			Holdings qrh = getRawFinalHoldings();
			if(qrh != qh)
				for(AssetValue av: qrh.getHoldings()) {
					com.bravivex.portfolioprecision2.Asset apiAsset = modeler.getApiAsset(av.getAsset(),"",true);
					double price = prices.getComposition(av.getAsset());
					rawholdings.put(apiAsset, av.getValue() * price);
				}

			iHoldings = folio.getInitialHoldings();
			
			evaluate(iHoldings, rawholdings, holdings);
		}
		finally {
			// holdings and rawholdings are never null here; iHoldings stays null if the method
			// returned before reading it.
			if(holdings != null) holdings.release();
			if(rawholdings != null) rawholdings.release();
			if(iHoldings != null) iHoldings.release();
			
			modeler.destroy(true);
		}
	}

	public Holdings getFinalHoldings(Period period) {
		validityCheck();
		return finalHoldingsMap_.get(period);
	}

	@Override
	public Holdings getFinalHoldings() {
		validityCheck();
		// The single-period view of this solution is the first period's entry.
		return finalHoldingsMap_.get(MultiPeriodRebalancing_.getFirstPeriod());
	}

	public MultiPeriodRebalancing getMultiPeriodRebalancing() {
		return MultiPeriodRebalancing_;
	}

	public Set<Period> getQualifications() {
		validityCheck();
		// A read-only live view: periods added later through setFinalHoldings appear in it.
		return Collections.unmodifiableSet(finalHoldingsMap_.keySet());
	}

	public Holdings getRawFinalHoldings(Period period) {
		validityCheck();
		return rawFinalHoldingsMap_.get(period);
	}
	
	/**
	 * Returns the initial holdings of the given period. For the first period these are the
	 * rebalancing's initial holdings; for later periods they are the previous period's final
	 * holdings grown by this period's estimated returns, if any.
	 *  
	 * @param period the period
	 * @return the initial holdings, or null if no previous period is found
	 */
	public Holdings getInitialHoldings(Period period) {
		
		validityCheck();

		//period 0 starts from the rebalancing's initial holdings
		int num = period.getPeriodNumber();
		if(num == 0) 
			return getInitialHoldings();
		// Linear scan for the period numbered one less than the requested one.
		for(Period p: MultiPeriodRebalancing_.getPeriods().values()) {
			if(p.getPeriodNumber() != num - 1) continue;
			Holdings prevHoldings = finalHoldingsMap_.get(p);
			Group returns = MultiPeriodRebalancing_.getEstReturnGroup(period.getIdentity());
			// With no estimated returns, the previous final holdings are returned as is and
			// nothing is cached.
			if(returns == null)
				return prevHoldings;
			
			Set<AssetValue> avset = new HashSet<AssetValue>();
			for(AssetValue av: prevHoldings.getHoldings()) {
				// Each value grows by its asset's return, for example 100 with a return of 0.05
				// gives 105.
				avset.add(new AssetValue(av.getAsset(), av.getValue() * (1 + returns.getComposition(av.getAsset()))));
			}
			Holdings h =  new NontaxableHoldings(avset);
			// Written on each call and never read here, so every call recomputes the holdings.
			initialHoldingsMap_.put(period, h);
			return h;
		}
		// Reached when no period carries the previous number.
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Holdings getRawFinalHoldings() {
		validityCheck();
		return rawFinalHoldingsMap_.get(MultiPeriodRebalancing_.getFirstPeriod());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSolved() {
		validityCheck();
		return solved_;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RebalancingSolution makeCopy() {
		MultiPeriodRebalancingSolution copySol = new MultiPeriodRebalancingSolution(MultiPeriodRebalancing_);
		copyTo(copySol);
		return copySol;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		// The optimized tables and initialHoldingsMap_ are left untouched.
		super.reset();
		finalHoldingsMap_.clear();
		rawFinalHoldingsMap_.clear();
		solved_ = false;
	}

	@Override
	void resetAll() {
		super.resetAll();
		MultiPeriodRebalancing_ = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFinalHoldings(Holdings raw, Holdings h) {
		super.setFinalHoldings(raw,h);
		// Solved only when both holdings are non-null.
		solved_ = raw != null && h != null;
	}

	public void setFinalHoldings(Holdings h, String periodName, boolean setSolved) {
		validityCheck();
		// Once solved, per-period holdings are frozen until reset clears the flag.
		if(isSolved()) 
			throw new UnsupportedOperationException("rebalancing is solved, reset rebalancing first");
		Period period = MultiPeriodRebalancing_.getPeriods().get(periodName);
		// The name must map to a Period that the rebalancing also reports as contained.
		if(period == null || !MultiPeriodRebalancing_.containsPeriod(period))
			throw new UnsupportedOperationException("rebalancing doesn't contain period");

		// The same wrapped copy goes into both maps, which the identity checks in evaluate rely
		// on.
		Holdings fHoldings = new NontaxableHoldings(h);
		
		finalHoldingsMap_.put(period, fHoldings);
		rawFinalHoldingsMap_.put(period, fHoldings);
		
		// Passing false lets several periods be filled one after another, because once solved_ is
		// true further calls throw.
		if(setSolved)
			solved_ = h != null;
	} 
	
	/**
	 * Sets the optimized transaction qualification holdings, keyed by qualification
	 * and asset, that are added to the final holdings on evaluation.
	 */
	void setOptimizedTransHoldings(CustomTable<String, Asset, Double> optimizedTransHoldings) {
		this.optimizedTransHoldings = optimizedTransHoldings;
    }

	/**
	 * Sets the optimized active qualification holdings, keyed by qualification
	 * and asset, that are added to the final holdings on evaluation.
	 */
	void setOptimizedActiveHoldings(CustomTable<String, Asset, Double> optimizedActiveHoldings) {
        this.optimizedActiveHoldings = optimizedActiveHoldings;
    }

}
