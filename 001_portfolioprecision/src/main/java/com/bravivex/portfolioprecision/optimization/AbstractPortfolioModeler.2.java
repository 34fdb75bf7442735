package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CostStructure;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.InternalAssetSetFromGroup;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.ScalableGroup;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintSet;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * The superclass for the Portfolio Modeler classes.
 * </p>
 * <p>
 * Classes which implement a specific rebalancing strategy will subclass this
 * class.
 * </p>
 */
abstract class AbstractPortfolioModeler
{
  protected static final Logger LOG = Logger.getLogger(AbstractPortfolioModeler.class);

  /** The Rebalance object that we are working with. */
  protected RebalancingBase     rb_;

  /** The Strategy object that we are working with. */
  protected Strategy            strategy_;

  /** The Workspace that we are working with. */
  protected Workspace           ws_;

  /** The hierarchy level (priority) of the constraint currently being added. */
  protected int                 hierarchyLevel_;

  /** The API Portfolio object */
  protected Portfolio           folio_;

  /** A Group containing the asset symbols of the account. */
  protected AssetSymbolGroup    accAssetGroup_;

  /**
   * A map of Logo workspace asset sets to API asset symbol sets.
   */
  protected Map<AssetSet, AssetSymbolSet> ws2apiSets_;

  protected Map<AssetSet, AssetSymbolSet> ws2apiInternalSets_;


  /** A list of all API constraints that are implied by local universe constraints. */
  protected ArrayList<com.bravivex.portfolioprecision2.Constraint> implicitLocalUnivConstraints_;

  /** The rebalancing solution for the given rebalance. */
  private RebalancingSolution   solution_;

  /**
   * An MWAssetGroup which contains all assets composing the master
   * set except those making up the account.
   */
  protected AssetSymbolGroup    masterMinusAccountAssetGroup_;

  /** An MWAssetSet which contains all assets composing the master set except those making up the account. */
  protected AssetSymbolSet      masterMinusAccountAssetSet_;

  /** The master composite assetset. */
  protected com.bravivex.portfolioprecision2.AssetSet      compositeSet_;

  /**
   * The assets of the master assetset that are not composites.
   */
  private com.bravivex.portfolioprecision2.AssetSet noCompMasterSet_ ;

  /** A collection of constraints for processing. */
  protected ArrayList<com.bravivex.portfolioprecision2.Constraint> constraintCollection_;

  /**
   * This method checks if the Constraint is a Generic one and stores it in a List passed in as an
   * argument to this function.<br>
   * Also if needed it processes other constraints and stores the appropriate Groups in a Set. For
   * example, for a Selection constraint it will process it to determine which Selection Benchmarks
   * are needed and add it to the set.
   *
   * @param c - the Constraint to be processed.
   * @param bgroups - a set of Groups to be used as Benchmarks.
   * @param genList - a list of Generic Constraints.
   */
  private void processConstraintForBuildBenchmarks(Constraint c, Set<ReferencedElement> bgroups,
                                                           List<Constraint> genList)
  {
    // Process a Generic Constraint
    if( !c.isEnabled() ) return;
    // A constraint can be both generic and a selection constraint, so this does not return early.
    if( c instanceof GenericConstraint ) genList.add(c);
    if( !(c instanceof SelectionConstraint) ) return;

    // The only other type of constraint needing processing is the
    // Generic Selection Constraint
    ConstraintProperties cp = c.getProperties();
    String bname = (String)cp.getProperty(ConstraintProperties.Property.BENCHMARK);
    // A benchmark name that matches no group or asset set is ignored.
    if( bname != null) addReferencedElement(bgroups, bname);
  }

  /**
   * Pull the ReferencedElement with the given ID from the Workspace and add it to the Set sett.
   *
   * @param set the Set to add the ReferencedElement to.
   * @param id the ID of a Group or AssetSet in the Workspace.
   */
  protected void addReferencedElement(Set<ReferencedElement> set, String id)
  {
    ReferencedElement re;

    // Groups are looked up first, so a group shadows an asset set with the same ID. If neither
    // exists, nothing is added.
    re = ws_.getGroup(id);
    if(re != null)
    {
       set.add(re);
       return;
    }

    re = ws_.getAssetSet(id);
    if( re != null)
    {
      set.add(re);
      return;
    }
  }

  /**
   * This method converts a Logo workspace Group to a MWBenchmark.<br>
   * Also the benchmarkweight is set for benchmark, if it needed.
   *
   * @param g - the Group to be converted.
   * @return Benchmark - the Benchmark built from the Group.
   */
  protected Benchmark getBenchmark( Group g )
  {
    // Internal references are resolved first, so the unit check and the scalable check see the
    // rebalancing's own group.
    g = translateGroup(g);
    boolean isShare = (g.getUnit() == Unit.SHARES);
    Benchmark bmark = buildBenchmark(g, isShare, 1.0);
    // Only a non-empty scalable group gets the rebalancing benchmark size as its weight; other
    // groups keep the weight built in.
    if( g instanceof ScalableGroup && g.getAssetCount() != 0)
    {
      bmark.setBenchmarkWeight(rb_.getBenchmarkSize());
    }
    return bmark;
  }

  /**
   * Builds a Benchmark from the account behind the given internal AssetSet, scaled to the
   * reference size of the rebalancing.
   *
   * @param g
   * @return
   */
  protected Benchmark getBenchmark( AssetSet g )
  {

    Account acct = translateAccountAssetSet(g);
    // Calculate Benchmark Scaling factor.
    double sf1 = rb_.getReferenceSize() / acct.getReferenceSize();
    Benchmark bmark = buildBenchmark(acct, true, sf1);

    return bmark;
  }

  /**
   *
   * @param avs
   * @param isShare
   * @param scalingFactor
   * @return
   */
  protected Benchmark buildBenchmark(Iterable<AssetValue> avs,
                                     boolean isShare,
                                     double scalingFactor)
  {
    Benchmark bmark = new Benchmark(folio_);
    Group prices = rb_.getPriceGroup();
    String lubasename = "LOCAL_UNIVERSE_";

    for( AssetValue av : avs )
    {
      Asset a = getApiAsset(av.getAsset(), "", false);
      // The scaling factor applies before any price conversion. For example, 100 shares at factor
      // 4 and price 25 add 10000 to the benchmark.
      double v = av.getValue() * scalingFactor;
      if (a == null)
      {
        // Add the asset with a zero position constraint if it is not in the portfolio yet
        a = getApiAsset(av.getAsset(), "", true);
        SimpleConstraint sc = new SimpleConstraint(folio_, a, RelOp.Eq, 0, Units.Absolute,
            VariableType.Holding);
        implicitLocalUnivConstraints_.add(sc);
        sc.setName(lubasename + a.getID());
        a.setPrice(1);
      }

      if( isShare)
      {
        double price = prices.getComposition(av.getAsset());
        // A zero price is treated as missing, because a share benchmark cannot be valued without
        // it.
        if (price == 0)
        {
          throw new IllegalArgumentException("Can't find price of Asset "
                                             + av.getAsset().getIdentity());
        }
        bmark.addTo(a, v * price);
      }
      else
      {
        bmark.addTo(a, v);
      }
    }
    return bmark;
  }

  /**
   *
   * @param multi true if it's a multiperiod modeler, else false for singleperiod.
   */
  protected void createMasterSets(boolean multi)
  {
    compositeSet_ = new com.bravivex.portfolioprecision2.AssetSet();
    noCompMasterSet_ = new com.bravivex.portfolioprecision2.AssetSet();
    // if singleperiod
    if (!multi) {
      masterMinusAccountAssetSet_ = new AssetSymbolSet();
      masterMinusAccountAssetGroup_ = new AssetSymbolGroup();
    }

    for (com.bravivex.portfolioprecision2.AssetSet.Iterator iterator = folio_.getAssets().iterator();
         ((Iterator) iterator).hasNext();) {
      Asset a = (Asset) ((Iterator) iterator).next();
      // Every portfolio asset lands in exactly one of the composite and non-composite sets.
      if (a.getAssetSymbol().isComposite()) {
        compositeSet_.add(a);
      }
      else
      {
        noCompMasterSet_.add(a);
      }
      // The master-minus-account sets are built only for single-period models; in multiperiod
      // models they are neither created nor registered.
      if(!multi)
      {
        if (!accAssetGroup_.contains(a.getAssetSymbol())) {
          masterMinusAccountAssetSet_.add(a.getAssetSymbol());
          masterMinusAccountAssetGroup_.put(a.getAssetSymbol(), 1.0);
        }
      }
    }

    addToRelease(compositeSet_);
    addToRelease(noCompMasterSet_);
    if (!multi)
    {
      addToRelease(masterMinusAccountAssetGroup_);
      // Both maps receive the same set object for the master-minus-account set.
      ws2apiSets_.put(ws_.getMasterMinusAccountSet(), masterMinusAccountAssetSet_);
      ws2apiInternalSets_.put(ws_.getMasterMinusAccountSet(), masterMinusAccountAssetSet_);
    }
  }

  /**
   * Resolves an internal group reference to the corresponding group of the rebalancing. Other
   * groups are returned unchanged.
   * 
   * @param g
   * @return
   */
  protected Group translateGroup(Group g) {
    if (g instanceof InternalRef) {
      if (g == ws_.getRebalancingBenchmark()) {
        return rb_.getBenchmark();
      } else if (g == ws_.getRebalancingAlphaGroup()) {
        return rb_.getAlphaGroup();
      } else if (g == ws_.getRebalancingBetaGroup()) {
        return rb_.getBetaGroup();
      } else if (g == ws_.getRebalancingPriceGroup()) {
        return rb_.getPriceGroup();
      } else if (g == ws_.getRebalancingRoundLotGroup()) {
        return rb_.getRoundLotGroup();
      } else {
        // Only the five rebalancing groups are supported; any other internal reference fails
        // instead of passing through.
        throw new IllegalArgumentException("Unsupported Internal Group " + g.getIdentity());
      }
    } else {
      return g;
    }
  }

  /**
   * Resolves an internal asset set built from a rebalancing group to the asset set of the
   * translated group. Other asset sets are returned unchanged.
   *
   * @param assetSet
   * @return
   */
  protected AssetSet translateSet(AssetSet assetSet)
  {
    String groupId = assetSet.getIdentity();

    if (assetSet instanceof InternalAssetSetFromGroup &&
        StringUtils.startsWithIgnoreCase(groupId, "SET of (REBALANCING."))
    {
      // e.g. "SET of (REBALANCING.BENCHMARK)"
      String rebalancingDefaultGroupId =
          StringUtils.removeEnd(StringUtils.removeStart (groupId, "SET of ("), ")").trim();       
      Group gp = translateGroup(ws_.getGroup(rebalancingDefaultGroupId));
      AssetSet set = InternalAssetSetFromGroup.getInternalAssetSetFromGroup(ws_, gp);
      return set;
    } else {
      return assetSet;
    }
  }

  /**
   * Resolves the internal account asset set to the account of the rebalancing.
   * 
   * @param g
   * @return
   */
  protected Account translateAccountAssetSet(AssetSet g) {
    // Only the workspace account set is accepted; every other set, internal or not, fails.
    if (g instanceof InternalRef) {
      if (g == ws_.getAccountSet()) {
        return rb_.getAccount();
      } else {
        throw new IllegalArgumentException("Unsupported AssetSet " + g.getIdentity());
      }
    } else {
      throw new IllegalArgumentException("Unsupported AssetSet " + g.getIdentity());
    }
  }

  /**
   * Translate an internal metagroup reference into a user-facing metagroup. The internal references
   * to metagroups follow a convention, e.g. the internal sectors metagroup must take on the value of
   * the user metagroup that equals the chosen risk model + ".Sectors"
   * 
   * @param mg
   * @return
   */
  protected Metagroup translateMetagroup(Metagroup mg) {
    Metagroup result = mg;
    if (mg instanceof InternalRef) {
      // An internal reference not listed below leaves the suffix empty and is returned unchanged.
      String targetId = "";
      if (mg == ws_.getRebalancingSectorsMetagroup()) {
        targetId = ".Sectors";
      } else if (mg == ws_.getRebalancingIndustryMetagroup()) {
        targetId = ".Industry";
      } else if (mg == ws_.getRebalancingCountryMetagroup()) {
        targetId = ".Country";
      } else if (mg == ws_.getRebalancingCurrencyMetagroup()) {
        targetId = ".Currency";
      } else if (mg == ws_.getRebalancingStyleMetagroup()) {
        targetId = ".Style";
      } else if (mg == ws_.getRebalancingLocalMetagroup()) {
        targetId = ".Local";
      } else if (mg == ws_.getRebalancingMarketMetagroup()) {
        targetId = ".Market";
      }
      if (!StringUtils.isBlank(targetId)) {
        // The target ID is the risk model's identity plus the suffix, such as the model's ID
        // followed by ".Sectors".
        result = ws_.getMetagroup(rb_.getRiskModel().getIdentity() + targetId);
        if (result == null) {
          throw new IllegalArgumentException(mg.getIdentity() + " cannot be matched to " + targetId
                                             + " because it does not exist in the workspace.");
        }
      }
    }

    return result;
  }

  /**
   * Handle defaults - price, alpha and transaction costs, even if already specified in rebalance.
   * 
   * @param quals the name qualifiers of the API assets to set the defaults on.
   */
  protected void addDefaultGroups(String[] quals) {

    // Each qualifier gets its own pass over prices, alpha and costs. An empty array does nothing,
    // and the missing-price check is then never reached.
    for (int i = 0; i < quals.length; i++) {
      // Price
      if (rb_.getPriceGroup() == null) {
        throw new IllegalArgumentException("Set prices in rebalancing");
      }
      // Handle defaults in price
      for (AssetValue av : rb_.getPriceGroup()) {
        Asset a = getApiAsset(av.getAsset(), quals[i], false);
        if (a != null) {
          a.setPrice(av.getValue());
        }
      }

      // Alpha
      if (rb_.getAlphaGroup() != null) {
        // Handle defaults in alpha
        for (AssetValue av : rb_.getAlphaGroup()) {
          Asset a = getApiAsset(av.getAsset(), quals[i], false);
          if (a != null) {
            a.setAlpha(av.getValue());
          }
        }
      }

      // TCost
      if (rb_.getTransactionCostModel() != null) {
        boolean incurrency = (rb_.getTransactionCostModel().getUnit() == Unit.CURRENCY);
        for (SubElement se : rb_.getTransactionCostModel().getCostStructures()) {
          CostStructure costStructure = (CostStructure) se;
          Map<Double, Double> bsMap = costStructure.getBuySlopes();
          Map<Double, Double> ssMap = costStructure.getSellSlopes();
          boolean havebs = bsMap != null && bsMap.size() != 0;
          boolean havess = ssMap != null && ssMap.size() != 0;
          // Cost structures with neither buy nor sell slopes leave their assets' transaction costs
          // untouched.
          if (!havebs && !havess) {
            continue;
          }
          for (com.bravivex.portfolioprecision.Asset ma : costStructure.getAssets()) {
            Asset a = getApiAsset(ma, quals[i], false);
            if (a == null) {
              continue;
            }
            // Slopes quoted in currency are used unchanged; otherwise each slope is divided by the
            // asset's price, which must already have been set by the price loop above.
            double price = incurrency ? 1.0 : a.getPrice();
            // A side with no slopes gets one zero slope and no breakpoints, so every asset still
            // receives a complete cost curve on both sides.
            double[] buySlopes = {0.0};
            double[] buyBreaks = {};
            double[] sellSlopes = {0.0};
            double[] sellBreaks = {};
            if (havebs) {
              buySlopes = new double[bsMap.size()];
              buyBreaks = new double[bsMap.size() - 1];
              int count = 0;
              // The first entry's key is dropped; each later key becomes a breakpoint, giving n
              // slopes and n-1 breaks. For example, {0.0→0.01, 1000.0→0.02} at price 50 gives
              // slopes [0.0002, 0.0004] and breaks [1000.0]. Breakpoints follow the map's
              // iteration order.
              for (Map.Entry<Double, Double> entry : bsMap.entrySet()) {
                if (count > 0) {
                  buyBreaks[count - 1] = entry.getKey();
                }
                buySlopes[count] = entry.getValue() / price;
                count++;
              }
            }
            if (havess) {
              sellSlopes = new double[ssMap.size()];
              sellBreaks = new double[ssMap.size() - 1];
              int count = 0;
              for (Map.Entry<Double, Double> entry : ssMap.entrySet()) {
                if (count > 0) {
                  sellBreaks[count - 1] = entry.getKey();
                }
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

  /**
   *
   */
  protected void addOptions()
  {
    addOptions(false);
  }

  /**
   *
   * @param multiperiod
   */
  protected void addOptions(boolean multiperiod)
  {
    // Run the Options
    List<com.bravivex.portfolioprecision2.Constraint> implictNoShortingConList =
        new ArrayList<com.bravivex.portfolioprecision2.Constraint>();
    List<com.bravivex.portfolioprecision2.Constraint> implictNoCrossoverConList =
        new ArrayList<com.bravivex.portfolioprecision2.Constraint>();
    String noshortingname = "OPTIONS.NO_SHORTING_";
    String noxovername = "OPTIONS.NO_CROSSOVER_";

    if (!strategy_.isAllowShorting() || !strategy_.isAllowCrossover())
    {
      com.bravivex.portfolioprecision2.AssetSet folioSet = folio_.getAssets();
      for (com.bravivex.portfolioprecision2.AssetSet.Iterator iterator = folioSet.iterator();
           ((Iterator) iterator).hasNext();) {
        Asset a = (Asset) ((Iterator) iterator).next();

        // In multiperiod models skip active, transaction and reference assets.
        if( multiperiod )
        {
          String assetName = a.getID();
          // The match is by substring, so any ID containing "REF" anywhere is skipped.
          if(assetName.contains(".ACTIVE") ||
             assetName.contains(".TRANS") ||
             assetName.contains("REF"))
             continue;
        }

        if (!strategy_.isAllowShorting())
        {
          // No Shorting
          SimpleConstraint sc =
            new SimpleConstraint(folio_, a, RelOp.Geq, 0, Units.Absolute, VariableType.Holding);
          implictNoShortingConList.add(sc);
          sc.setName(noshortingname+a.getID());
        }
        // Crossover applies only to held assets; the held sign is kept, so long positions stay at
        // or above zero and short ones at or below zero.
        if (!strategy_.isAllowCrossover() && a.getInitialHoldings() != 0.0)
        {
          // No Crossover
          // if prev holding was positive then set current holding >= 0
          // else current holding <= 0
          SimpleConstraint sc = null;
          if (a.getInitialHoldings() > 0)
          {
            sc = new SimpleConstraint(folio_, a, RelOp.Geq, 0,
                                            Units.Absolute, VariableType.Holding);
          }
          else
          {
            sc = new SimpleConstraint(folio_, a, RelOp.Leq, 0,
                                            Units.Absolute, VariableType.Holding);
          }
          sc.setName(noxovername+a.getID());
          implictNoCrossoverConList.add(sc);
        }
      }
    }
    // Both lists are always stored, even when empty, so options that are allowed replace any
    // earlier list with an empty one.
    solution_.setImplicitConstraintList("OPTIONS.NO_SHORTING", implictNoShortingConList);
    solution_.setImplicitConstraintList("OPTIONS.NO_CROSSOVER", implictNoCrossoverConList);
  }

  /**
   *
   * @param re
   * @return
   */
  private String getQual(ReferencedElement re)
  {
    // A null element gives an empty qualifier.
    return (re == null) ? "" : re.getIdentity();
  }

  /**
   * This method does the work of adding an enabled, top-level Constraint. Disabled and nested
   * constraints are skipped.
   *
   * @param complianceConstraintId used with the type to fetch the hierarchy level from the
   *        ConstraintHierarchy as a compliance priority.
   * @param type if -1, the hierarchy level is the plain priority of the constraint in the
   *        ConstraintHierarchy.
   */
  protected void addConstraint(Constraint c, String qual, String complianceConstraintId, int type) {
    boolean bDebug = LOG.isDebugEnabled();

    // check to make sure that the constraint is enabled
    if (!c.isEnabled()) {
      if (bDebug) LOG.debug("Omitting disabled constraint " + c);
      return;
    }
    // Constraints inside a container are skipped here; they are added through their enclosing
    // LogicalOr instead.
    if (Constraint.getContainer(c) == null) {
      if (type != -1) {
        // The level is set before the add call, so it holds the priority of this constraint while
        // it is being added.
        hierarchyLevel_ =
            strategy_.getConstraintHierarchy().getCompliancePriority(c, complianceConstraintId, type);
      } else {
        hierarchyLevel_ = strategy_.getConstraintHierarchy().getPriority(c);
      }
      if (c instanceof LogicalOrConstraint) {
        addLogicalOrConstraint((LogicalOrConstraint) c, qual);
      } else {
        addBasicConstraint(c, qual);
      }
    } else {
      if (bDebug) LOG.debug("Omitting nested constraint " + c);
    }
  }

  /**
   * Converts a Logo workspace LogicalOr constraint into an API <code>LogicalOrConstraint</code>.
   * <p>
   * Nested LogicalOr constraints are converted recursively.
   * </p>
   * @param loc - The LogicalOr constraint to be converted.
   * @param qual - The name qualifier.
   * @return the API LogicalOrConstraint built on the folio_.
   */
  private com.bravivex.portfolioprecision2.LogicalOrConstraint addLogicalOrConstraint(LogicalOrConstraint loc, String qual)
  {
    boolean bDebug = LOG.isDebugEnabled();

    if( bDebug ) LOG.debug("Processing LogicalOr constraint " + loc);

    ArrayList<ArrayList<com.bravivex.portfolioprecision2.Constraint> > djList =
               new ArrayList<ArrayList<com.bravivex.portfolioprecision2.Constraint>>();

    // Each constraint set becomes one AND term, and the terms together form the disjunction.
    for( ConstraintSet cset : loc.getConstraintSets() )
    {
      if( bDebug ) LOG.debug("Start LogicalOr Set " + loc);

      ArrayList<com.bravivex.portfolioprecision2.Constraint> termList =
        new ArrayList<com.bravivex.portfolioprecision2.Constraint>();

      // Now process each constraint in the constraint set
      for( Constraint c : cset.getConstraints() )
      {
        // A nested LogicalOr becomes a single element of the current term rather than being
        // flattened.
        if( c instanceof LogicalOrConstraint )
        {
          ((ArrayList) termList).add((Object) addLogicalOrConstraint((LogicalOrConstraint)c, qual));
          continue;
        }

        // The structure being processed below supports constraints that are
        // made up on 1 or more Constraints in ANDed together.  e.g.
        // Purchases by Regions must be less than or equal to 15% AND less
        // than 12% of the portfolio where the individual Weight Constraints
        // per region must be ANDed together to represent a composite constraint.
        constraintCollection_ = new ArrayList<com.bravivex.portfolioprecision2.Constraint>();

        addBasicConstraint( c, qual);

        // Add all the ANDed together Constraints to the term list.
        termList.addAll(constraintCollection_);

        // Wipe out the collection(s) used when adding the constraint. That will
        // catch any problems that may arise in the processing of subsequent
        // constraints trying to corrupt this list.
        constraintCollection_ = null;
      }

      // Add the term onto the disjunction list
      djList.add(termList);
      if( bDebug ) LOG.debug("End LogicalOr Set " + loc);
    }
    return new com.bravivex.portfolioprecision2.LogicalOrConstraint(folio_, djList);
  }

  /**
   * 
   * @param propValues
   * @param property
   * @return the tax rate, or 0.0 if the property is not set.
   */
  private double getTaxRateFromCustomNetTaxConstraint(ConstraintProperties propValues,
                                                      ConstraintProperties.Property property)
  {
    double value = 0.0;
    Object obj = propValues.getProperty(property);
    if( obj != null){
      // The value is parsed from its string form, so a non-numeric value throws
      // NumberFormatException; an absent value gives 0.0.
      value = Double.parseDouble(obj.toString()); 
    }      
    return value;
  }}
