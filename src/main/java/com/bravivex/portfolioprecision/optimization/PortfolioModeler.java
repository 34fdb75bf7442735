/*
 * Builds the optimization portfolio for the account of a rebalancing base and reads the optimized
 * result back. setupFolio creates the portfolio, fills its tax info from the account's tax code,
 * then adds holdings, universe, benchmarks, sets, groups, options, the objective hierarchy,
 * constraints and cash assets in a fixed order. Workspace assets are mapped to portfolio assets
 * through ws2api_, filled lazily by getApiAsset during setup; getOptimizedHoldings later walks the
 * portfolio's assets and maps them back through api2ws_, a reverse map built from ws2api_ on first
 * use. Groups, sets and benchmarks are cached per instance, and destroy drops all maps.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.utils.DynamicGroupUtils;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.LotSelection;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.TaxHoldingLot;
import com.bravivex.portfolioprecision2.TaxInfo;
import com.bravivex.portfolioprecision2.TaxTransactionLot;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds the optimization portfolio for the account of a rebalancing base.
 *
 */
class PortfolioModeler extends AbstractPortfolioModeler
{
  /**
   * Reverse of ws2api_, built once on the first getWorkspaceAsset call; assets it lacks are looked
   * up by symbol and then added.
   */
  private Map<Asset, com.bravivex.portfolioprecision.Asset> api2ws_;

  /**
   * Keyed by group identity, so two groups with the same identity leave only the last built
   * benchmark.
   */
  private Map<String, Benchmark> benchmarks_ = new HashMap<String, Benchmark>();
  
  /**
   * A TreeMap without a comparator, so workspace assets are ordered by their natural ordering;
   * addDefaultGroups iterates it in that order.
   */
  private Map<com.bravivex.portfolioprecision.Asset, Asset> ws2api_;

  /**
   * Keys are groups after translateGroup, so a lookup must translate first to hit the cache.
   */
  private Map<Group, AssetSymbolGroup> ws2apiGroups_;

  /**
   * Constructor based on a rebalancing base.
   * 
   * @param rb
   *          The rebalancing base
   * @param strat
   * @param solution
   */
  protected PortfolioModeler(RebalancingBase rb, Strategy strat, RebalancingSolution solution)
  {
    super(rb, strat, solution);
    // These set maps are inherited fields, so the subclass constructor creates them before any
    // getAssetSymbolSet call.
    ws2apiSets_ = new HashMap<AssetSet, AssetSymbolSet>();
    ws2apiInternalSets_ = new HashMap<>();
    ws2apiGroups_ = new HashMap<Group, AssetSymbolGroup>();
  }

  @Override
  protected void setupFolio(Environment env)
  {
    folio_ = new Portfolio(env, "LibraFolio", rb_.getReferenceSize());
    Account acc = rb_.getAccount();

    // add tax info
    TaxInfo tInfo = folio_.getTaxInfo();
    TaxCode tc = acc.getTaxCode();

    // rebalancing date, falling back to the account, workspace and current date
    Date rebDate = rb_.getDate();
    // Fallback chain: with no date on the rebalancing base, the account date is used, then the
    // workspace date, and only if all three are null the current time.
    if (rebDate == null) {
    	rebDate = acc.getDate();
    	if (rebDate == null) {
    		rebDate = ws_.getDate();
    		if (rebDate == null) {
    			rebDate = new Date();
    		}
    	}
    }

    Calendar rebCal = new GregorianCalendar();
    rebCal.setTime(rebDate);
    tInfo.setDate(rebCal);
    tInfo.setLongTermRate(tc.getTaxRateLongTerm());
    tInfo.setShortTermRate(tc.getTaxRateShortTerm());
    tInfo.setWashDays(tc.getWashDays());
    // Short-term days use the rebalancing date set just above.
    tInfo.setShortTermDays(tc.getShortTermDays(rebDate));
    TaxCode.TaxGainLossInfo gl = acc.getInitialRealizedGainsLosses();
    tInfo.setInitialLongTermGain(gl.getTaxLongTermGains());
    tInfo.setInitialShortTermGain(gl.getTaxShortTermGains());
    tInfo.setInitialLongTermLoss(gl.getTaxLongTermLosses());
    tInfo.setInitialShortTermLoss(gl.getTaxShortTermLosses());

    Account.LotSelection lotS = acc.getLotSelection();
    // FIFO, LIFO and HIFO map to their portfolio counterparts; any other value, null included,
    // selects the optimal lot method.
    if (lotS == Account.LotSelection.FIFO)
      tInfo.setLotSelection(LotSelection.FIFOLot);
    else if (lotS == Account.LotSelection.LIFO)
      tInfo.setLotSelection(LotSelection.LIFOLot);
    else if (lotS == Account.LotSelection.HIFO)
      tInfo.setLotSelection(LotSelection.HIFOLot);
    else tInfo.setLotSelection(LotSelection.OptimalLot);
 
    DynamicGroupUtils dgu = new DynamicGroupUtils();
    // Source references stay replaced until restoreSourceRefs below, which also runs if an
    // exception occurs in between.
    dgu.replaceAllSourceRefs(rb_.getWorkspace(), rb_.getWorkspace().getRebalancingAccount(), rb_.getAccount());
    try {

    
    // Holdings go in first because the initial holdings read on the next line come from what
    // addHoldings put into the portfolio.
    addHoldings();
    initialHoldings_ = folio_.getInitialHoldings();
    addToRelease(initialHoldings_);
    addLocalUniverse(rb_.getAccount().getAssets(),false);
    
    buildBenchmarks(Collections.singleton(rb_.getAccount()),false);
    createMasterSets(false);
    addDefaultGroups();
    addOptions();

    // The objective hierarchy is created before addObjective, which fills it; the constraint
    // hierarchy likewise precedes addConstraint.
    objectiveHierarchy_ = new com.bravivex.portfolioprecision2.ObjectiveHierarchy(folio_);
    addObjective(false);
    hierarchy_ = new com.bravivex.portfolioprecision2.ConstraintHierarchy(folio_,rb_.isUseMemento());
    // Compliance constraints are added only when the strategy does not ignore compliance and the
    // account is a ComplianceAccount.
    if (!strategy_.isIgnoreCompliance() && acc instanceof ComplianceAccount)
    {
      for (Constraint con : ((ComplianceAccount) acc).getConstraintSubElementSet().getSubElements())
      {
        // Compliance constraints carry the account identity and ACCOUNT_CON. Strategy constraints
        // below carry null and STRATEGY_CON.
        this.addConstraint(con, null, acc.getIdentity(), ACCOUNT_CON);
      }
    }
    for (Constraint con : strategy_.getConstraintSubElementSet().getSubElements())
    {
      this.addConstraint(con, null, null, STRATEGY_CON);
    }
    } finally {
      dgu.restoreSourceRefs();
    }
    // Cash assets are added after the source references are restored, with an empty set of names.
    addCashAssets(Sets.<String>newHashSet());
  }

  private void addDefaultGroups()
  {
	  // A single empty benchmark name is passed to the shared default-group setup.
	  String[] benchmarks = {""};
	  super.addDefaultGroups(benchmarks);
	  // If round lots are ignored, do not add them 
	    if (!strategy_.isIgnoreRoundLots()) {
	    	// Add round lots
	    	Group rlots = rb_.getRoundLotGroup();
	    	// Default lot size, applied to assets outside the user round-lot group when it is
	    	// nonzero.
	    	int dlsize = rb_.getRoundLotSize();

	    	// Only assets already created in ws2api_ (by holdings and the local universe) get a
	    	// lot size.
	    	for (Map.Entry<com.bravivex.portfolioprecision.Asset, Asset> me : ws2api_.entrySet())
	    	{
	    		boolean inGroup = false;
	    		Asset pa = me.getValue();
	    		com.bravivex.portfolioprecision.Asset ma = me.getKey();
	    		int lsize = 0;
	    		// Check if user specified a round lot group
	    		if (rlots != null) {
	    			// The composition is truncated to int, so 99.7 becomes 99. Example: an asset
	    			// in the group with composition 100 gets lot size 100; an asset in the group
	    			// with composition 0 gets 0 even when the default is 50; an asset outside it
	    			// with composition 0 gets the default 50.
	    			lsize = (int)rlots.getComposition(ma);
	    			if (rlots.containsAsset(ma))
	    				inGroup = true;
	    		}
	    		
	    		// use the group's lot size for assets in the user-specified group,
	    		// otherwise the default lot size if it is nonzero
	    		if (inGroup || lsize != 0)
	    			pa.setLotSize(lsize);
	    		else if (dlsize != 0)
	    			pa.setLotSize(dlsize);
	    	}
	    }
  }

  /**
   * Adds the account holdings and, for taxable accounts, the holding and transaction lots to the portfolio.
   */
  private void addHoldings()
  {
    Account acc = rb_.getAccount();

    this.addNonTaxableHoldings(acc, "", false);
	
    // The debug flag is read once so the lot loops do not query it per lot.
    boolean bDebug = LOG.isDebugEnabled();
    GregorianCalendar cal0 = new GregorianCalendar(), cal1 = new GregorianCalendar();

    if (acc.isTaxable())
    {
      // Reference comparison with the previous lot's asset lets consecutive lots of one asset skip
      // the map lookup; unordered lots just repeat the lookup.
      com.bravivex.portfolioprecision.Asset lastAsset = null;
      Asset a = null;
      for (HoldingLot hlot : acc.getHoldingLots())
      {
        cal0.setTime(hlot.getBuyDate());
        if (lastAsset != hlot.getAsset())
        {
          // Passing true creates the portfolio asset if the account's plain holdings did not
          // already add it.
          a = getApiAsset(hlot.getAsset(), true);
          lastAsset = hlot.getAsset();
        }
        a.addHoldingLot(hlot.getIdentity(), hlot.getShares(), cal0, hlot.getPrice());
        if (bDebug)
        {
          LOG.debug("Added holding lot of " + hlot.getShares() + " for " + a.getID() + " price: " + a.getPrice());
        }
    }
    
    // Reset so the first transaction lot always looks up its own asset instead of reusing the last
    // holding lot's.
    lastAsset = null;
    for (TransactionLot tlot : acc.getTransactionLots())
    {
      cal0.setTime(tlot.getBuyDate());
      cal1.setTime(tlot.getSellDate());
      if (lastAsset != tlot.getAsset())
      {
        a = getApiAsset(tlot.getAsset(), true);
        lastAsset = tlot.getAsset();
      }
      a.addTransactionLot(tlot.getIdentity(), tlot.getShares(), cal0, tlot.getBuyPrice(), cal1, tlot.getSellPrice());
      if (bDebug)
      {
        LOG.debug("Added transaction lot of " + tlot.getShares() + " for " + a.getID());
      }
    }
    }
  }
  
	/** 
	 * build the benchmarks 
	 * @param bgroups the benchmarks (weighted groups) to build
	 */
	@Override
  protected void generateBenchmarks(Set<Group> bgroups)
	{
		for (Group g : bgroups)
		{
			// The same map serves weighted groups and account asset sets, so identities shared
			// between them overwrite each other.
			benchmarks_.put(g.getIdentity(), getBenchmark(g));
		}
  }

	@Override
  protected void generateBenchmarksFromAccountAssetSets(Set<AssetSet> bgroups)
  {
		for (AssetSet g : bgroups)
		{
			benchmarks_.put(g.getIdentity(), getBenchmark(g));
		}
  }

  /**
   * Gets the Asset where the output of the asset will be put
   * 
   * @param asset
   * @param add
   * @return The asset, or null if not found and add is false
   */
  protected Asset getApiAsset(com.bravivex.portfolioprecision.Asset asset, boolean add)
  {
    return getApiAsset(asset, null, add);
  }

  @Override
  protected Asset getApiAsset(com.bravivex.portfolioprecision.Asset asset, String qual, boolean add)
  {
    // Created on first use, so the map exists whichever path first asks for an asset.
    if (ws2api_ == null)
    {
      ws2api_ = new TreeMap<com.bravivex.portfolioprecision.Asset, Asset>();
    }
    Asset as = ws2api_.get(asset);
    // A new asset is created only when add is true; it starts with zero numeric values and carries
    // the asset's held-short-taxed-as-long flag.
    if (add && as == null)
    {
      as = new Asset(folio_, RebalancingBase.getAssetSymbol(rb_, asset), 0, 0, 0, 0, asset.isHeldShortAndTaxedAsLong());
      ws2api_.put(asset, as);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Created Asset " + as.getID());
      }
    }
    return as; 
  }

  /**
   * Returns the asset symbol for a portfolio manager asset
   * 
   * @param asset
   *          The asset to get the symbol for
   * @return The asset symbol
   */
  protected AssetSymbol getApiAssetSymbol(com.bravivex.portfolioprecision.Asset asset)
  {
    return getApiAssetSymbol(asset, null);
  }

  @Override
  protected AssetSymbol getApiAssetSymbol(com.bravivex.portfolioprecision.Asset asset, String qual)
  {
    return RebalancingBase.getAssetSymbol(rb_, asset);
  }

  @Override
  protected AssetSymbolGroup getAssetSymbolGroup(com.bravivex.portfolioprecision.AssetSet g, String qual)
  {
    // Built-in workspace sets map by reference to groups prepared by the superclass; any other set
    // gets a fresh group with weight 1 per asset, registered for release and not cached, so each
    // call builds a new one.
    if (g == ws_.getAccountSet())
      return accAssetGroup_;
    else if (g == ws_.getLocalUniverseSet())
      return luAssetGroup_;
    else if (g == ws_.getLocalUniverseMinusAccountSet())
      return luMinusAccountAssetGroup_;
    else if (g == ws_.getAccountLongSet())
      return accLongAssetGroup_;
    else if (g == ws_.getAccountShortSet())
      return accShortAssetGroup_;
    else if (g == ws_.getMasterMinusAccountSet())
      return masterMinusAccountAssetGroup_;
    AssetSymbolGroup ag = new AssetSymbolGroup();
    addToRelease(ag);
    for (com.bravivex.portfolioprecision.Asset a : g.getAssets())
    {
      ag.put(this.getApiAssetSymbol(a), 1);
    }
    return ag;
  }

  @Override
  protected AssetSymbolGroup getAssetSymbolGroup(Group g, String qual)
  {
    g = translateGroup(g);
    if (ws2apiGroups_.containsKey(g))
    {
      return ws2apiGroups_.get(g);
    }
    // On a cache miss the group is built from the rebalancing base and stored under its translated
    // key.
    AssetSymbolGroup ag = RebalancingBase.getAssetSymbolGroup(rb_, g);
    ws2apiGroups_.put(g, ag);
    return ag;
  }

  @Override
  protected AssetSymbolSet getAssetSymbolSet(AssetSet g, String qual)
  {
    // Sets are cached by AssetSet so each is converted only once per modeler.
    AssetSymbolSet as = ws2apiSets_.get(g);
    if (as != null)
      return as;
    as = RebalancingBase.getAssetSymbolSet(rb_, g);
    ws2apiSets_.put(g, as);
    return as;
  }

  /**
   * Returns the optimized holdings.
   * 
   * @return The optimized holdings.
   */
  Holdings getOptimizedHoldings()
  {
    Holdings solution;
    boolean taxable = rb_.getAccount().isTaxable();
    if (taxable)
    {
      ArrayList<HoldingLot> hlots = new ArrayList<HoldingLot>();
      ArrayList<TransactionLot> tlots = new ArrayList<TransactionLot>();

      // Lots are read per portfolio asset, including assets that came from the universe rather
      // than the holdings.
      for (Asset asset : folio_.getAssets())
      {
        com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(asset);

        TaxHoldingLot[] hArr = asset.getHoldingLots();
        TaxTransactionLot[] tArr = asset.getTransactionLots();

        // The null checks let assets with no lots produce nothing instead of failing.
        for (int i = 0; hArr != null && i < hArr.length; ++i)
        {
          // Lots whose optimized shares count as tiny are dropped, so fully sold lots do not
          // appear in the solution.
          if (!Unit.isTinyHolding(hArr[i].getOptimizedShares()))
          {
            hlots.add(new HoldingLot(hArr[i].getID(), as, hArr[i].getDate().getTime(), hArr[i].getOptimizedShares(),
                hArr[i].getPrice()));
          }
        }

        for (int i = 0; tArr != null && i < tArr.length; ++i)
        {
          if (!Unit.isTinyHolding(tArr[i].getOptimizedShares()))
          {
            tlots.add(new TransactionLot(tArr[i].getID(), as, tArr[i].getOptimizedShares(), tArr[i].getDate().getTime(),
                tArr[i].getPrice(), tArr[i].getTransactionDate().getTime(), tArr[i].getTransactionPrice()));
          }
        }
      }

      solution = new TaxableHoldings(hlots, tlots);
    }
    else
    {
      ArrayList<AssetValue> assetvalues = new ArrayList<AssetValue>();

      for (Asset asset : folio_.getAssets())
      {
        // For nontaxable accounts the asset's total optimized shares are used and tiny positions
        // are dropped.
        if (!Unit.isTinyHolding(asset.getOptimizedShares()))
        {
          com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(asset);

          assetvalues.add(new AssetValue(as, asset.getOptimizedShares()));
        }
      }

      solution = new NontaxableHoldings(assetvalues);
    }

    return solution;
  }
  
  private com.bravivex.portfolioprecision.Asset getWorkspaceAsset(Asset asset)
  {
    // Built lazily from ws2api_ because setup must have filled that map before results are read
    // back.
    if (api2ws_ == null)
    {
      api2ws_ = new TreeMap<Asset, com.bravivex.portfolioprecision.Asset>();
      for (Map.Entry<com.bravivex.portfolioprecision.Asset, Asset> e : ws2api_.entrySet())
      {
    	  api2ws_.put(e.getValue(), e.getKey());
      }
    }
    com.bravivex.portfolioprecision.Asset as = api2ws_.get(asset);
    // Assets missing from the reverse map are found by symbol and cached for later calls.
    if (as == null)
    {
      as = RebalancingBase.findAsset(rb_, asset.getAssetSymbol());
      api2ws_.put(asset, as);
    }
    return as;
	}

	/**
	 * @param bmId the identity of the benchmark
	 * @param qual account qualification
	 * 
	 * @return the Benchmark object for bmId, or null if it was not built
	 */
	@Override
	protected Benchmark getBenchmark(String bmId, String qual)
	{
	  // Returns null when no benchmark was built for bmId; qual is not used here.
	  return benchmarks_.get(bmId);
	}
	
	@Override
	protected double getBudgetSize()
	{
	  return rb_.getBudgetSize();
	}

  @Override
  protected void destroy(boolean releaseFolio)
  {
    // The superclass releases its resources first; afterwards the maps are null and the modeler
    // cannot map assets any more.
    super.destroy(releaseFolio);
    api2ws_ = null;
    benchmarks_ = null;
    ws2api_ = null;
    ws2apiGroups_ = null;
  }

}
