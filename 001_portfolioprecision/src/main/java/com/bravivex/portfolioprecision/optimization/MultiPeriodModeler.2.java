package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CostStructure;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearBuyTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearLongTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.GenericMarketImpactObjective;
import com.bravivex.portfolioprecision2.LinearObjective;
import com.bravivex.portfolioprecision2.MarketImpactType;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskObjective;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.RobustObjective;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds optimizer objects for a rebalancing split into named periods. Each period keeps its own
 * sets of qualified, active and transaction assets, and each objective term maps to the
 * qualification matching its period and kind.
 */
class MultiPeriodModeler extends AbstractPortfolioModeler {
	private LinkedHashMap<String, Period> periods;
	private Map<Period, AssetSet> activeAssets_;
	private Map<Period, AssetSet> transactionAssets_;
	private Map<Period, AssetSet> periodAssets_;
	private MultiPeriodRebalancing mprb_;
	private String periodNamesList = "";
	
	protected void addNotInLUConstraint(com.bravivex.portfolioprecision.Asset fa, String periodName)
	{
		Asset a = getApiAsset(fa, periodName, true);
		String grandfatherbasename = "GRANDFATHER_BOUNDS_";
		String lubasename = "LOCAL_UNIVERSE_";
        // The initial holdings are always taken from the unqualified local universe. The transaction
        // asset is used for sell and buy objectives.
		
		Asset unqualAPIAsset = qRepository_.getApiAsset(qRepository_.getWsAsset(a), "");
		double initHoldings = unqualAPIAsset.getInitialHoldings();
		// Grandfathering lets a nonzero starting position only shrink toward zero. For holdings of
		// -300 the bounds are -300 <= h <= 0; for holdings of 200 they are 0 <= h <= 200.
		if (strategy_.isAllowGrandfathering() && initHoldings != 0.0)
		{
			// The symbol goes into robustMasterSet_, which modelFutureRobustTerm uses to restrict
			// the robust base set.
			robustMasterSet_.add(a.getAssetSymbol());
			SimpleConstraint sc1 = null;
			SimpleConstraint sc2 = null;
			if (initHoldings < 0.0)
			{
        		sc1 = new SimpleConstraint(folio_, a, RelOp.Leq, 0.0, Units.Absolute, VariableType.Holding);
        		sc2 = new SimpleConstraint(folio_, a, RelOp.Geq, initHoldings, Units.Absolute, VariableType.Holding);
			}
			else
			{
        		sc1 = new SimpleConstraint(folio_, a, RelOp.Geq, 0.0, Units.Absolute, VariableType.Holding);
        		sc2 = new SimpleConstraint(folio_, a, RelOp.Leq, initHoldings, Units.Absolute, VariableType.Holding);
			}

			implicitGrandFatherBoundsConstraints_.add(sc1);
			implicitGrandFatherBoundsConstraints_.add(sc2);
    		// Both bounds share one name, so the pair is identified by the asset ID alone.
    		sc1.setName(grandfatherbasename + a.getID());
    		sc2.setName(grandfatherbasename + a.getID());
			Period period = periods.get(periodName);
			// add active ASSET to set of active assets for this period 
			if (period.needsActiveVariables())
			{
				Asset active = getApiAsset(fa, qRepository_.getActiveQualification(periodName), true);
				activeAssets_.get(period).add(active);
			}
			// add qualified ASSET to asset set for this period 
			periodAssets_.get(period).add(a);
			// add transaction ASSET to transaction set for this period
			Asset trans = getApiAsset(fa, qRepository_.getTransactionQualification(periodName), true);
			transactionAssets_.get(period).add(trans);
		}
		else {
    		// Without grandfathering, or with zero initial holdings, an asset outside the local
    		// universe is held at exactly zero.
    		SimpleConstraint sc = new SimpleConstraint(folio_, a, RelOp.Eq, 0.0, Units.Absolute, VariableType.Holding);
    		implicitLocalUnivConstraints_.add(sc);
    		sc.setName(lubasename + a.getID());
		}
	}
	
	private void addHoldings()
	{
		Account acc = rb_.getAccount();
		addNonTaxableHoldings(acc, "", false, true);
		// Taxable accounts are rejected, and this check runs after the non-taxable holdings have
		// been added.
		if (acc.isTaxable()) throw new IllegalArgumentException("Taxable Account not supported for MultiPeriod Rebalancings");
	}

	private void setNonTaxableAssets()
	{
		// The non-taxable set is the folio's assets minus the unqualified assets that are not
		// listed as non-taxable. Qualified period copies always stay in. With no list, every
		// unqualified asset is removed.
		AssetSet as = folio_.getAssets();
		AssetSet as2 = new AssetSet();
		for (Asset a : qRepository_.getAssets("")) as2.add(a);
		com.bravivex.portfolioprecision.AssetSet wsASet = ((MultiPeriodRebalancing)rb_).getNonTaxableAssets();
		if (wsASet != null)
		{
			AssetSymbolSet asyset = getAssetSymbolSet(wsASet, "");
			AssetSet nontaxset = new AssetSet(folio_, asyset);
			as2.removeAll(nontaxset);
		}
		as.removeAll(as2);
		folio_.setNonTaxableAssets(as);
		// as2 is only a scratch set and is released here. as stays with the folio, so it is
		// released later through addToRelease.
		as2.release();
		addToRelease(as);
	}
	
	private void addDefaultGroups()
	{
		for (Map.Entry<String, Period> e : periods.entrySet())
		{
			String periodName = e.getKey();
			Period period = e.getValue();
	        // Period 0 uses the unqualified asset names, so its lookups use the empty
	        // qualification.
	        if (period.getPeriodNumber() == 0) periodName = "";
	        // The price group is required. It is checked on every pass, so a missing one fails
	        // before any period is priced.
	        if (rb_.getPriceGroup() == null)
	        	throw new IllegalArgumentException("Set prices in rebalancing");
	        for (AssetValue av : rb_.getPriceGroup())
	        {
	            // Lookups here pass false and may return null. Assets that have no copy in this
	            // period are skipped.
	            Asset a = getApiAsset(av.getAsset(), periodName, false);
	            if (a != null)
	            	a.setPrice(av.getValue());
	        }

			// add default alpha
			Group alpha = mprb_.getAlphaGroup(periodName);
			if (alpha != null)
			{
				for (AssetValue av : alpha)
				{
					Asset a = getApiAsset(av.getAsset(), periodName, false);
					if (a != null)
						a.setAlpha(av.getValue());
				}
			}
			
			// add transaction cost models as incremental costs
			TransactionCostModel tcm = mprb_.getTransactionCostModel(periodName);
			if (tcm != null)
			{
				boolean incurrency = tcm.getUnit() == Unit.CURRENCY;
				
		        for (CostStructure costStructrue : tcm.getCostStructures())
				{
					Map<Double, Double> bsMap = costStructrue.getBuySlopes();
					Map<Double, Double> ssMap = costStructrue.getSellSlopes();
	 
					boolean havebs = (bsMap != null && bsMap.size() != 0) ? true : false;
					boolean havess = (ssMap != null && ssMap.size() != 0) ? true : false;
					if (havebs || havess)
					{
		                for (com.bravivex.portfolioprecision.Asset ma : costStructrue.getAssets())
		                {
							// set transaction cost for this structure for the default group
		                	// transaction costs should be interpreted wrt the weight set of transaction costs
							String qual = periodName;
							// Period 0 keeps the unqualified asset. Later periods put costs on the
							// transaction copy so they apply to trades in that period.
							if (period.getPeriodNumber() != 0)
								qual = qRepository_.getTransactionQualification(periodName);
							Asset a = getApiAsset(ma, qual, false);
							if (a == null) continue;
							double price = incurrency ? 1.0 : a.getPrice();
							// slopes given per share are divided by the price,
							// slopes given in currency are kept as they are
							double[] buySlopes = {0.0};
							double[] buyBreaks = new double[0];
							double[] sellSlopes = {0.0};
							double[] sellBreaks = new double[0];
							if (havebs)
							{
								buySlopes = new double[bsMap.size()];
								buyBreaks = new double[bsMap.size() - 1];
			                    int count = 0;
			                    // Breakpoints follow the map's iteration order, so the keys must
			                    // come in increasing order for the segments to line up.
			                    for (Map.Entry<Double, Double> entry : bsMap.entrySet())
			                    {
			                        if (count > 0)
			                        	buyBreaks[count - 1] = entry.getKey();
			                    	// Example with per-share units: entries {0: 0.02, 1000: 0.03}
			                    	// at price 40 give slopes [0.0005, 0.00075] and breaks [1000].
			                    	// With currency units the price is 1.0, so the slopes pass
			                    	// through unchanged.
			                    	buySlopes[count] = entry.getValue() / price;
			                    	count++;
			                    }
							}
							if (havess)
							{
								sellSlopes = new double[ssMap.size()];
								sellBreaks = new double[ssMap.size() - 1];
			                    int count = 0;
			                    for (Map.Entry<Double, Double> entry : ssMap.entrySet())
			                    {
			                        if (count > 0)
			                        	sellBreaks[count - 1] = entry.getKey();
			                    	sellSlopes[count] = entry.getValue() / price;
			                    	count++;
			                    }
							}
							a.setTCost(buySlopes, buyBreaks, sellSlopes, sellBreaks);					                
		                }
		            }
				}
			}
		}
	}	
	
    protected com.bravivex.portfolioprecision2.Objective modelFutureRiskTerm(ObjectiveTerm obj, double weight, boolean multi) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		RiskTerm ro = (RiskTerm)obj;
		ReferencedElement s = ro.getGroup();
		// have for Group and AssetSet
        Group b = ro.getBenchmark();
        String periodName = obj.getPeriod();
        // With a benchmark, risk is measured on the active-qualified assets instead of the plain
        // period assets.
        if (b != null)
        	periodName = qRepository_.getActiveQualification(periodName);
        AssetGroup g;
        if (s instanceof Group)
    		g = toAssetGroup(getAssetSymbolGroup((Group)s, periodName));
        else
    		g = toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)s, periodName));
		//now get the risk model
		RiskModel rm = getRiskModel(ro, ro.getRiskModel(), periodName, multi);
		RiskUncertaintyModel rum = getRiskUncertaintyModel2(ro.getRiskUncertaintyModel(), rm);
		apiObj = new RiskObjective(folio_, g, rm, weight, ro.getFactorWeight(), ro.getSpecificWeight(), rum);
		return apiObj;
	}	
    
    protected com.bravivex.portfolioprecision2.Objective modelFutureGenericMarketImpactTerm(ObjectiveTerm obj, double weight){
    	com.bravivex.portfolioprecision2.Objective apiObj = null;
    	GenericMarketImpactTerm gmio = (GenericMarketImpactTerm) obj;
    	
		MarketImpactType miType;
		// Any type other than the two power laws maps to Quadratic.
		if (gmio.getType()==com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.FIVE_THIRDS_POWER) {
			miType = MarketImpactType.FiveThirdsPower;
		} 
		else if (gmio.getType()==com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.THREE_HALVES_POWER) {
			miType = MarketImpactType.ThreeHalvesPower;
		}
		else {
			miType = MarketImpactType.Quadratic;
		}     	
    	
    	Group ggroup = gmio.getImpactGroup();
    	String periodName = qRepository_.getTransactionQualification(gmio.getPeriod());
    	AssetGroup ag = toAssetGroup(getAssetSymbolGroup(ggroup, periodName));
    	// Each group entry becomes its own single-asset set and keeps its weight, so the array has
    	// exactly ag.size() slots.
    	GenericMarketImpactObjective.AssetSetWeightPair[] gTradeInfo = new GenericMarketImpactObjective.AssetSetWeightPair[ag.size()];
    	int AssetCount = 0;
    	for (AssetGroup.Entry entry: ag) {
    		AssetSet assetSet = new AssetSet();
    		assetSet.add(entry.asset);
    		GenericMarketImpactObjective.AssetSetWeightPair pair = new GenericMarketImpactObjective.AssetSetWeightPair(assetSet, entry.weight);
    		gTradeInfo[AssetCount] = pair;
    		AssetCount ++;
    	}    	
		try {
			apiObj = new GenericMarketImpactObjective(folio_, gTradeInfo, gmio.getLambdaBuy(), gmio.getLambdaSell(), weight, miType);
		} catch (PortfolioException pe) {
			// The checked PortfolioException is rethrown unchecked, with the original as its
			// cause.
			throw new IllegalArgumentException(pe);
		}
    	
    	return apiObj;
    }
		
	protected com.bravivex.portfolioprecision2.Objective modelFutureLinearTerm(ObjectiveTerm obj, double weight) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		LinearTerm lo = (LinearTerm)obj;
    	ReferencedElement g = lo.getGroup();
    	// Plain, long and short linear terms use the period's own qualification, not the
    	// transaction one.
    	String periodName = obj.getPeriod();
    	apiObj = g instanceof Group ?
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)g, periodName)), weight) :
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)g, periodName)), weight);    	
    	return apiObj;
	}

	protected com.bravivex.portfolioprecision2.Objective modelFutureLinearLongTerm(ObjectiveTerm obj, double weight) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		LinearLongTerm lo = (LinearLongTerm)obj;
		String periodName = obj.getPeriod();
		ReferencedElement g = lo.getGroup();
		apiObj = g instanceof Group ?
				new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)g, periodName)), Side.Long, weight) :
				new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)g, periodName)), Side.Long, weight);
		return apiObj;
	}	
	
	protected com.bravivex.portfolioprecision2.Objective modelFutureLinearShortTerm(ObjectiveTerm obj, double weight) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		LinearShortTerm lo = (LinearShortTerm)obj;
		String periodName = obj.getPeriod();
		ReferencedElement g = lo.getGroup();
		apiObj = g instanceof Group ?
				new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)g, periodName)), Side.Short, weight) :
				new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)g, periodName)), Side.Short, weight);
		return apiObj;
	}			
	
	protected Pair<com.bravivex.portfolioprecision2.Objective, com.bravivex.portfolioprecision2.Objective> modelFutureLinearTransactionCostTerm(ObjectiveTerm obj, double weight) {
		LinearObjective objective = null;
		LinearObjective objective1 = null;
		Pair<com.bravivex.portfolioprecision2.Objective, com.bravivex.portfolioprecision2.Objective> p;
		LinearTransactionCostTerm ltct = (LinearTransactionCostTerm)obj;
		ReferencedElement buyGroup = ltct.getBuyGroup();
		ReferencedElement sellGroup = ltct.getSellGroup();
		// Buy and sell terms act on trades, so they use the transaction-qualified assets of the
		// period.
		String periodName = qRepository_.getTransactionQualification(ltct.getPeriod());
		if (buyGroup!=null) {
			objective = buyGroup instanceof Group ?
					new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)buyGroup, periodName)), Side.Buy, VariableType.Holding, weight) : 
					new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)buyGroup, periodName)), Side.Buy, VariableType.Holding, weight);
		}
		if (sellGroup!=null) {
			objective1 = sellGroup instanceof Group ?
					new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)sellGroup, periodName)), Side.Sell, VariableType.Holding, weight) : 
					new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)sellGroup, periodName)), Side.Sell, VariableType.Holding, weight);
		}		
		// Either half of the pair is null when that side's group is missing.
		p = Pair.of(objective, objective1);		
		return p;
	}

	protected com.bravivex.portfolioprecision2.Objective modelFutureLinearBuyTerm(ObjectiveTerm obj, double weight) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		LinearBuyTerm lo = (LinearBuyTerm)obj;
		ReferencedElement g = lo.getGroup();
		// Buy terms act on trades and so use the transaction qualification.
		String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
    	apiObj = g instanceof Group ?
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)g, periodName)), Side.Buy, VariableType.Holding, weight) : 
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)g, periodName)), Side.Buy, VariableType.Holding, weight);    	
    	return apiObj;
	}	

	protected com.bravivex.portfolioprecision2.Objective modelFutureLinearSellTerm(ObjectiveTerm obj, double weight) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		LinearSellTerm lo = (LinearSellTerm)obj;
		ReferencedElement g = lo.getGroup();
		// Sell terms act on trades and so use the transaction qualification.
		String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
		apiObj = g instanceof Group ?
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)g, periodName)), Side.Sell, VariableType.Holding, weight) : 
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)g, periodName)), Side.Sell, VariableType.Holding, weight);    	
    	return apiObj;
	}		

	/**
	 * Unlike periods.get, this fails with the list of eligible period names when the name is
	 * unknown.
	 */
	Period getPeriod(String periodName)
	{
		Period period = periods.get(periodName);
		if (period == null)
			throw new IllegalArgumentException("Period with name " + periodName + " not found in the workspace, eligible names are " + periodNamesList);
		return period;
	}
	
	protected com.bravivex.portfolioprecision2.Objective modelFutureRobustTerm(ObjectiveTerm obj, double weight)
	{
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		RobustTerm ro = (RobustTerm)obj;
		Group g = ro.getAlphaGroup();
		String periodName = ro.getPeriod();
		// Without its own alpha group, the term falls back to the rebalancing's alpha group.
		if (g == null) g = rb_.getAlphaGroup();
	    AssetSet baseSet = toAssetSet(getAssetSymbolSet(ro.getBaseAssetSet(), periodName));
	    // The base set keeps only assets in robustMasterSet_, which includes the grandfathered
	    // assets added by addNotInLUConstraint.
	    baseSet.restrictTo(robustMasterSet_);	    	    
	    AssetSymbolGroup symAlpha = getAssetSymbolGroup(g, periodName);
	    AssetGroup alpha = toAssetGroup(symAlpha);   
	    AlphaUncertaintyModel aum = ro.getAlphaUncertaintyModel();
	    Group gp = ro.getBenchmark();
	    Benchmark bm = null;
	    if (gp != null)
	    	bm = getBenchmark(gp.getIdentity(), periodName);
	    RiskModel rm = RebalancingBase.getRiskModel(rb_, aum, symAlpha);
	    // The risk model is first resolved against the alpha group, then mapped to the period's
	    // qualification.
	    rm = qRepository_.getRiskModel(rm, periodName);
	    // A model that the uncertainty model does not supply is derived here and recorded in
	    // aumRiskModels_.
	    if (aum.getRiskModel() == null) 
	    	aumRiskModels_.add(rm);
	    apiObj = (bm != null) ?
	    	new RobustObjective(folio_, baseSet, alpha, rm, ro.getKappa(), weight, bm) :
	    	new RobustObjective(folio_, baseSet, alpha, rm, ro.getKappa(), weight);
		return apiObj;
	}

}
