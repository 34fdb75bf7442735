/*
 * Base for report calculators tied to one Rebalancing. The rebalancing supplies the workspace,
 * account, date, alpha, price and benchmark groups, risk model and transaction cost model, while
 * holdings come from getHoldings. Both constructors choose a beta group, and when none is given
 * they fall back to a historical beta group named after the risk model. Risk statistics gather
 * assets from the strategy's local universe and the holdings, and sometimes from the benchmark,
 * then pass them to the analytics; failures are logged and turned into NaN. Alpha factor exposures
 * are computed once and then cached in alphaValueMap_.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.LocalUniverse;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public abstract class RebalancingContentCalculator extends
		ContentCalculator {

	/**
	 * Set in each constructor before the beta lookup, and every rebalancing-based getter below
	 * reads through it.
	 */
	private Rebalancing rebalancing_;

	protected static final Logger LOG = Logger
			.getLogger(RebalancingContentCalculator.class);

	public RebalancingContentCalculator(Rebalancing rebalancing,
			Collection<Asset> assets, Group beta,
			Double riskAversion, AssetMap idAssetMap) {
		super(assets, riskAversion, idAssetMap);
		this.rebalancing_ = rebalancing;

		// A default beta needs a risk model to name it, so with no risk model a null beta stays
		// null. getHistoricalBetaName reads getRiskmodel, which is why rebalancing_ must be
		// assigned first. If the workspace lacks the named group, whatever getGroup returns
		// becomes the beta.
		if (beta == null && getRebalancing().getRiskModel() != null) {
			String riskModelId = getRebalancing().getRiskModel().getIdentity();
			String defaultBetaId = getHistoricalBetaName(riskModelId);
			setBetaGroup(getRebalancing().getWorkspace().getGroup(defaultBetaId));
		} else {
			setBetaGroup(beta);
		}
	}
	
	
	public RebalancingContentCalculator(Rebalancing rebalancing, Group beta, Double riskAversion, 
			Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		// Uses the same beta defaulting as the other constructor; only the super call differs,
		// taking an alpha factor and probability level instead of an asset collection.
		super(riskAversion, alphaFactor, probabilityLevel, idAssetMap);		
		this.rebalancing_ = rebalancing;

		if (beta == null && getRebalancing().getRiskModel() != null) {
			String riskModelId = getRebalancing().getRiskModel().getIdentity();
			String defaultBetaId = getHistoricalBetaName(riskModelId);
			setBetaGroup(getRebalancing().getWorkspace().getGroup(defaultBetaId));
		} else {
			setBetaGroup(beta);
		}
	}

	@Override
	public Workspace getWorkspace() {
		return getRebalancing().getWorkspace();
	}

	protected Rebalancing getRebalancing() {
		return rebalancing_;
	}

	@Override
	public Group getAlphaGroup() {
		// Returns null when no rebalancing is set, and getTransferCoefficient treats a null alpha
		// group as missing data.
		if (getRebalancing() != null) {
			return rebalancing_.getAlphaGroup();
		}
		return null;
	}

	@Override
	public Group getPriceGroup() {
		if (getRebalancing() != null) {
			return rebalancing_.getPriceGroup();
		}
		return null;
	}

	@Override
	public Group getBenchmark() {
		if (getRebalancing() != null) {
			return rebalancing_.getBenchmark();
		}
		return null;
	}
	
	@Override
	public RiskModel getRiskmodel() {
		if (getRebalancing() != null) {
			return rebalancing_.getRiskModel();
		}
		return null;
	}
	
	@Override
	public Account getAccount() {
		return getRebalancing().getAccount();
	}

	@Override
	protected Date getDate() {
		return getRebalancing().getDate();
	}

	@Override
	public Double getTransferCoefficient()  {
		try {
			RiskModel rm = getRiskmodel();
			// Without a risk model or an alpha group there is nothing to correlate, so NaN is
			// returned.
			if (rm == null || getAlphaGroup() == null) {
				return Double.NaN;
			}
			// Candidate assets are the holdings plus the strategy's local universe, minus the
			// base-currency cash asset, so cash does not enter the coefficient.
			Set<Asset> baseSet = new HashSet<>();
			LocalUniverse lu = rebalancing_.getStrategy().getLocalUniverse();
			baseSet.addAll(getHoldings().getAssets());
			baseSet.addAll(lu.getAssets(rebalancing_));
			baseSet.remove(getWorkspace().getBaseCurrencyCashAsset());
			return getAnalytics().computeTransferCoefficient(getRiskmodel(),getAlphaGroup(), 
					getHoldings(), getBenchmark(), getReferenceSize(), baseSet);
		}
		catch(Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}		
	}
	
	@Override
	public Double getAlphaFactorTotalRisk()  {	    
		try {
			// Unlike the transfer coefficient, this set keeps the cash asset and leaves out
			// benchmark assets.
			LocalUniverse lu = getRebalancing().getStrategy().getLocalUniverse();
			HashSet<Asset> baseSet = new HashSet<>();			
			baseSet.addAll(lu.getAssets(getRebalancing()));
			baseSet.addAll(getHoldings().getAssets());
			return getAlphaFactorTotalRisk(baseSet);
		}
		catch(Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}
	
	@Override
	public Double getAlphaFactorActiveTotalRisk() {
		try {
			// The active version also adds benchmark assets when a benchmark exists, so assets
			// held only by the benchmark get a value.
			LocalUniverse lu = getRebalancing().getStrategy().getLocalUniverse();
			HashSet<Asset> baseSet = new HashSet<>();			
			baseSet.addAll(lu.getAssets(getRebalancing()));
			baseSet.addAll(getHoldings().getAssets());
			if (getBenchmark()!=null) {
				baseSet.addAll(getBenchmark().getAssets());
			}
			return getAlphaFactorActiveTotalRisk(baseSet);
		}
		catch(Exception e) {
			LOG.error("An error ocurred during the calculation, NaN is returned", e);
			return Double.NaN;
		}
	}
	
	
	@SuppressFBWarnings
	@Override
	public Double getAlphaFactorExposure(Asset asset) {
		// All alpha factor values are computed on the first call made with a factor risk model,
		// then cached by asset; later calls only look up. Assets missing from the map, and every
		// asset when the model is not a FactorRiskModel, give 0.
		Double d;
		d = (double) 0;
		if (alphaValueMap_ == null && getRiskmodel() instanceof FactorRiskModel){
			LocalUniverse lu = getRebalancing().getStrategy().getLocalUniverse();
			SortedSet<AssetValue> assetVals = new TreeSet<AssetValue> ();
			// A TreeSet built without a comparator requires Asset to be comparable, and it keeps
			// the assets sorted.
			SortedSet<Asset> baseSet = new TreeSet<>();
			baseSet.addAll(lu.getAssets(getRebalancing()));
			baseSet.addAll(getHoldings().getAssets());
			// With a benchmark, the values are computed against it and its assets join the set.
			if (getBenchmark()!=null) {
				baseSet.addAll(getBenchmark().getAssets());
				assetVals = getAnalytics().computeAlphaFactor((FactorRiskModel)getRiskmodel(),
						getHoldings(), getBenchmark(), getReferenceSize(), baseSet, true);
			}
			else {
				assetVals = getAnalytics().computeAlphaFactor((FactorRiskModel)getRiskmodel(),
						getHoldings(), baseSet, true);
			}
			// If the results repeat an asset, the last value put wins.
			alphaValueMap_ = new HashMap<Asset, Double>();
			for(AssetValue asval : assetVals){
				alphaValueMap_.put(asval.getAsset(), asval.getValue());
			}
		}
		if (alphaValueMap_ != null) {
			d = alphaValueMap_.get(asset);
		}		
		return  (d == null) ? (double)0 : d;
	}
	
	public TransactionCostModel getTransactionCostModel() {
		return getRebalancing().getTransactionCostModel();
	}

	// Uses the "Historical Beta" group if the workspace has it, otherwise "Historic Beta".
	private String getHistoricalBetaName(String riskModelId) {
		// The existence check uses the risk model's own identity while the returned name uses the
		// passed id; in both constructors these come from the same risk model.
		String betaId = null;
		if ( getRiskmodel().getWorkspace().getGroup(
				getRiskmodel().getIdentity() + ".Historical Beta") != null) {			
			betaId = riskModelId + "." + "Historical Beta";				
		} else {			
			betaId = riskModelId + "." + "Historic Beta";
		}
		return betaId;
	}


	@Override
	public boolean isShort() { 
		// True when either the account or the solution's final holdings is short. Any exception,
		// such as a missing solution, is logged and reported as false.
		try { 		
			return getAccount().isShort() || getRebalancing().getSolution().getFinalHoldings().isShort(); 
		} 
		catch (Exception e) { 		
			LOG.error("An error ocurred during the calculation, NaN is returned",e);
			return false; 
		} 
	}
}
