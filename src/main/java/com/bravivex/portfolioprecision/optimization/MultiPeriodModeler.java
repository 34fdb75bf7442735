/*
 * Builds a multi-period optimization model in which each named period gets its own copies of the
 * local-universe assets, told apart by a qualification string: empty for period 0, the period key
 * otherwise, plus transaction, active and reference-size qualifications where a period needs them.
 * The constructor prepares per-period asset maps and flags, and setupFolio then fills the
 * portfolio in a fixed order that ends with period-linking equalities, constraints and cash.
 * Period 0 terms and constraints go to the superclass's single-period builders, later periods to
 * the modelFuture methods here. Relative bounds scale by the constant refsize or by a per-period
 * reference asset, and getOptimizedHoldings reads results back per period.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CostStructure;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.ScalableGroup;
import com.bravivex.portfolioprecision.SubElementSet;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintSet;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdSellTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.ExpectedReturnTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeBuyCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeSellCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GoldmanSachsShortfallTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearBuyTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearLongTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.bravivex.portfolioprecision2.AbsoluteAssetTerm;
import com.bravivex.portfolioprecision2.ActiveRiskConstraint;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.AssetTerm;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.BenchmarkDeviationConstraint;
import com.bravivex.portfolioprecision2.CardinalityConstraint;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.GSShortfallConstraint;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.GSShortfallObjective;
import com.bravivex.portfolioprecision2.GSShortfallTerm;
import com.bravivex.portfolioprecision2.GenericMarketImpactObjective;
import com.bravivex.portfolioprecision2.GenericRiskTerm;
import com.bravivex.portfolioprecision2.IssuerAssetRestrictionConstraint;
import com.bravivex.portfolioprecision2.LinearObjective;
import com.bravivex.portfolioprecision2.LogicalOrConstraint;
import com.bravivex.portfolioprecision2.LongShortRatioConstraint;
import com.bravivex.portfolioprecision2.MarketImpactType;
import com.bravivex.portfolioprecision2.MaxBuyConstraint;
import com.bravivex.portfolioprecision2.MaxSellConstraint;
import com.bravivex.portfolioprecision2.MaxTurnoverConstraint;
import com.bravivex.portfolioprecision2.MinCardinalityConstraint;
import com.bravivex.portfolioprecision2.MinThresholdHoldingsConstraint;
import com.bravivex.portfolioprecision2.MinThresholdTransactionConstraint;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.RMCARConstraint;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.RiskConstraint;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskObjective;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.RobustConstraint;
import com.bravivex.portfolioprecision2.RobustObjective;
import com.bravivex.portfolioprecision2.ShortSellConstraint;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.TransactionCostConstraint;
import com.bravivex.portfolioprecision2.TransactionCostObjective;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import com.bravivex.portfolioprecision2.VarianceObjective;
import com.bravivex.utilities.collections.CustomTable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The per-period maps below are created empty in the constructor for every period and filled while
 * setupFolio runs, mainly in addLocalUniverse and addNotInLUConstraint. The linking, budget and
 * selection-constraint builders read them later, so within setupFolio addLocalUniverse has to come
 * before any of those builders. Each map and set created here is handed to addToRelease together
 * with the other API objects built along the way.
 */
class MultiPeriodModeler extends AbstractPortfolioModeler {

  /**
   * Keyed by period name in the order the rebalancing supplies them. addReferencedConstraints
   * treats the period met just before in this iteration as the preceding period, so the map must
   * iterate in period-number order for the linking equalities to join the right pairs of periods.
   */
  private LinkedHashMap<String, Period> periods;


  /**
   * Receives one ObjectiveTermValue per weighted objective term and one list of ConstraintValue
   * entries per strategy constraint, so results can be traced back to the strategy elements that
   * produced them.
   */
  private MultiPeriodRebalancingSolution solution_;

  /**
   * Active-qualified assets per period. Only periods that need active variables get entries, and
   * addReferencedConstraints gives each entry one ActiveHoldings equality that ties it to the
   * plain holding and the benchmark weight.
   */
  private Map<Period, AssetSet> activeAssets_;
  /**
   * Transaction-qualified assets per period. Each entry receives a TransactionHoldings equality in
   * periods that need transaction variables, and getTransactionAssetSet returns this whole set
   * when a base set has the same size.
   */
  private Map<Period, AssetSet> transactionAssets_;
  /**
   * Plain holding assets of each period, qualified empty for period 0 and by the period key
   * otherwise. Their sum forms the future budget constraint, their estimated returns drive the
   * reference-size evolution, and membership here filters the groups built by getPeriodAssetGroup
   * and getPeriodTransactionAssetGroup.
   */
  private Map<Period, AssetSet> periodAssets_;

  /**
   * Reference asset per period. It is read only when needRefVariables is set and the period is
   * not 0.
   *
   * One reference-size asset per period. It is looked up only when needRefVariables is true.
   *
   * Per-period asset whose holding stands for the reference size when needRefVariables is true.
   */
  private Map<Period, Asset> refAssets_;
  private Map<String, com.bravivex.portfolioprecision.Asset> newAssets;

  /**
   * The same object as rb_, held under its multi-period type so per-period getters such as the
   * alpha group, benchmark and transaction cost model can be reached without casting.
   */
  private MultiPeriodRebalancing mprb_;
  /**
   * Budget total when no reference variable applies. It is also the multiplier for relative
   * units.
   *
   * Fixed reference size used for relative bounds when needRefVariables is false; a bound of 0.05
   * with refsize 1,000,000 gives a right-hand side of 50,000.
   */
  private double refsize ;
  /**
   * While false, relative bounds are multiplied by the constant refsize instead of referring to
   * a reference variable.
   *
   * Chooses how relative bounds are built: against the per-period reference assets, or as
   * constant multiples of refsize.
   */
  private boolean needRefVariables = false;

  /**
   * Comma-prefixed list of period keys built in the constructor. With keys P0 and P1 it reads
   * ",P0,P1", and it appears only in the getPeriod error message.
   */
  private String periodNamesList = "";

  /**
   * Price group captured once at construction. It values portfolio injections in currency and
   * prices the transaction and active copies when results are read back in getOptimizedHoldings.
   */
  private Group prices = null;

  /**
   * Maps a period key and a workspace asset to the optimized trade value in currency (optimized
   * shares times price). getOptimizedHoldings fills it for periods with transaction variables and
   * leaves tiny holdings out.
   */
  CustomTable<String, com.bravivex.portfolioprecision.Asset, Double> optimizedTransHoldings = new CustomTable<>();
  /**
   * Same layout for active-qualified assets, filled by getOptimizedHoldings for periods with
   * active variables.
   */
  CustomTable<String, com.bravivex.portfolioprecision.Asset, Double> optimizedActiveHoldings = new CustomTable<>();

  /**
   * Order matters here. The per-period sets must exist for every period before setupFolio fills
   * them, and detectRefSizeVariables runs before the period loop so needRefVariables is settled
   * before anything reads it. The loop also writes each period's active-variable flag and default
   * benchmark name back onto the Period objects, which the rest of the build reads.
   */
  protected MultiPeriodModeler(MultiPeriodRebalancing rb, Strategy strat, MultiPeriodRebalancingSolution solution) {
    super(rb, strat, solution);

    mprb_ = rb;
    prices = rb.getPriceGroup();

    periods = mprb_.getPeriods();

    ws2apiSets_ = new HashMap<>();
    ws2apiInternalSets_ = new HashMap<>();

    solution_ = solution;

    activeAssets_ = new HashMap<>(); //period --> AssetSet
    transactionAssets_ = new HashMap<>(); //period --> AssetSet
    periodAssets_ = new HashMap<>(); // period --> AssetSet

    refAssets_ = new HashMap<>();
    newAssets = new HashMap<>();
    // Gives every period an empty set in all three maps, so later lookups by period never return
    // null, even for periods that end up with no assets.
    for (Period period : periods.values()) {
      activeAssets_.put(period, new AssetSet());
      transactionAssets_.put(period, new AssetSet());
      periodAssets_.put(period, new AssetSet());
    }

    // Constant size used for relative bounds whenever no reference variable applies. setupFolio
    // also passes it to the Portfolio constructor.
    refsize = rb_.getReferenceSize();

    addToRelease(newAssets);
    addToRelease(refAssets_);

    addToRelease(activeAssets_);
    addToRelease(transactionAssets_);
    addToRelease(periodAssets_);

    // Sets needRefVariables for the whole rebalancing before any single period is examined. The
    // flag is never cleared afterwards, so one period with injections or estimated returns
    // switches every future period to reference variables.
    detectRefSizeVariables();

    for (Map.Entry<String, Period> e : periods.entrySet()) {
      Period period = e.getValue();
      // Left is the benchmark found for the period, or empty if there is none; right tells whether
      // active variables are needed. Period 0 always comes back as an empty name with false.
      Pair<String, Boolean> pair = detectActiveVariables(period);

      period.setNeedsActiveVariables(pair.getRight());

      // A benchmark already set on the period wins. The detected one is copied in only when the
      // period has none and the detected name is non-empty.
      if (!Strings.isNullOrEmpty(pair.getLeft()) && period.getBenchmarkName() == null) {
        period.setBenchmarkName(pair.getLeft());
      }
      // Every key is appended with a leading comma, period 0's key included.
      periodNamesList += "," + e.getKey();
    }
  }

  /**
   * Sets needRefVariables as soon as any period has an estimated-return group reference, a cash
   * injection or a portfolio-injection account reference, and stops at the first such period. For
   * example, with periods P0, P1 and P2 where only P2 carries a cash injection of 5,000, the flag
   * becomes true, and every future period, P1 included, then gets a reference asset in
   * addLocalUniverse.
   */
  private void detectRefSizeVariables() {
    for (Period period : periods.values()) {
      String name = period.getEstimatedReturnGroupRef();
      if (!Strings.isNullOrEmpty(name) ||
          period.getCashInjection() != null ||
          period.getPortfolioInjectionAccountRef() != null ||
          period.getEstimatedReturnGroupRef() != null) {
        needRefVariables = true;
        break;
      }
    }
  }

  // A period needs active variables if it has a risk, variance or robust objective term
  // with a benchmark, or an enabled selection constraint with a benchmark.
  // Returns the benchmark for the period and whether active variables are needed.
  private Pair<String, Boolean> detectActiveVariables(Period period) {
    // Period 0 is the present. The superclass builds its constraints and objectives against
    // unqualified assets, so no active copies are created for it.
    if (period.getPeriodNumber() == 0) {
      return Pair.of("", false);
    }

    Strategy stg = rb_.getStrategy();

    //If the period contains an active objective use its benchmark
    Objective activeObj = stg.getActiveObjective();
    // Only terms whose period equals this period's identity are considered. The first risk,
    // variance or robust term with a benchmark decides the result, so the order of terms in the
    // objective picks the benchmark when several terms name different ones.
    if (activeObj != null) for (ObjectiveTerm ot : activeObj.getObjectiveTerms()) {
      if (!StringUtils.equals(ot.getPeriod(), period.getIdentity())) {
        continue;
      }

      if (ot instanceof RiskTerm) {
        RiskTerm rot = (RiskTerm) ot;
        if (rot.getBenchmark() != null) {
          return Pair.of(rot.getBenchmark().getIdentity(), true);
        }
      }
      if (ot instanceof VarianceTerm) {
        VarianceTerm vot = (VarianceTerm) ot;
        if (vot.getBenchmark() != null) {
          return Pair.of(vot.getBenchmark().getIdentity(), true);
        }
      }
      if (ot instanceof RobustTerm) {
        RobustTerm rbt = (RobustTerm) ot;
        if (rbt.getBenchmark() != null) {
          return Pair.of(rbt.getBenchmark().getIdentity(), true);
        }
      }
    }

    //Otherwise, if the period has an enabled selection constraint use its benchmark
    for (Constraint c : strategy_.getConstraintSubElementSet().getSubElements()) {
      // Disabled constraints never trigger active variables, in line with addConstraints, which
      // skips them as well.
      if (!c.isEnabled()) {
        continue;
      }

      if (c instanceof SelectionConstraint) {
        // A selection constraint counts only if one of its selections names this period. A
        // benchmark property then switches active variables on, even if no objective term asked
        // for them.
        if (((SelectionConstraint) c).hasPeriod(period.getIdentity())) {
          ConstraintProperties cp = c.getProperties();
          String bname = (String) cp.getProperty(ConstraintProperties.Property.BENCHMARK);
          if (bname != null) {
            return Pair.of(bname, true);
          }
        }
      }
    }

    // Neither an objective term nor a selection constraint asked for a benchmark, so the period is
    // modelled on plain holdings only.
    return Pair.of("", false);
  }

  /**
   * Builds the whole model into the given environment. Each step reads state written by the steps
   * before it: asset lookups need the repository, benchmarks need the universe copies, objectives
   * and constraints need prices and benchmarks, and constraint registration needs hierarchy_. Keep
   * the order below when adding steps.
   */
  @SuppressWarnings("CPD-START")
  @Override
  protected void setupFolio(Environment env) {


    // Create the new environment and folio
    this.env = env;

    // The portfolio is sized with refsize, the same constant that scales relative bounds when no
    // reference variable applies.
    folio_ = new Portfolio(env, "LibraMultiPeriodPortfolio", refsize);

    MultiPeriodRebalancing mprb = (MultiPeriodRebalancing) rb_;
    // Set the Date
    Date rebDate = rb_.getDate();
    // Falls back from the rebalancing date to the workspace date, and finally to the current time.
    if (rebDate == null) {
      // Get the default date from the workspace
      rebDate = ws_.getDate();
      if (rebDate == null){
        // Use the current date
        rebDate = new Date();
      }
    }
    Calendar rebCal = new GregorianCalendar();
    rebCal.setTime(rebDate);

    // Created before any asset is looked up. getApiAsset and the set and group translators all go
    // through this repository, which maps workspace assets to their per-qualification API copies
    // and back.
    qRepository_ = new QualificationRepository (this.env);

    // Initial holdings are read right after the account holdings are added. The grandfather
    // post-processing in the constraint builders evaluates constraint left-hand sides against
    // them.
    addHoldings();
    initialHoldings_ = folio_.getInitialHoldings();

    addToRelease(initialHoldings_);


    // The rebalancing's asset set is passed as folioSet. Members outside the local universe are
    // either pinned to zero or grandfathered by addLocalUniverse.
    addLocalUniverse(mprb.getAssets());
    // Runs after the universe exists because getPeriodBenchmark first looks up existing per-period
    // copies and only creates pinned extras for benchmark members that are missing.
    buildBenchmarks();



    // Needs the per-period copies from addLocalUniverse, since every asset that is not an
    // unqualified period 0 asset ends up in the non-taxable set.
    setNonTaxableAssets();
    createMasterSets(false);

    // this goes before any constraints
    addDefaultGroups();

    addOptions(true);


    // Created before addObjective, which adds to it each term that appears in the strategy's
    // objective hierarchy.
    objectiveHierarchy_ = new com.bravivex.portfolioprecision2.ObjectiveHierarchy(folio_);

    addObjective();

    // Linking equalities (active holdings, transaction holdings and reference-size evolution) go
    // in before hierarchy_ is created, and none of them is ever placed in the constraint
    // hierarchy.
    addReferencedConstraints();

    hierarchy_ = new com.bravivex.portfolioprecision2.ConstraintHierarchy(folio_, rb_.isUseMemento());
    // hierarchy_ must exist before this call, because addToHierarchy writes into it for every
    // constraint built.
    addConstraints(strategy_.getConstraintSubElementSet());

    // Build Cash AssetSymbols for each unique qualification
    Set<String> quals = Sets.newLinkedHashSet();
    // Period 0 maps to the empty qualification and other periods to their identity. The linked set
    // keeps first-seen order and drops duplicates, so cash symbols are requested once per distinct
    // qualification.
    periods.values().stream().forEach(p -> {
      if (p.getPeriodNumber() == 0) {
        quals.add("");
      } else {
        quals.add(p.getIdentity());
      }
    });
    addCashAssets(quals);

  }

  /**
   * Resolves an id first as a workspace group and then as an asset set, and registers whichever is
   * found with an empty period name. If neither exists, the id is ignored without error.
   */
  protected void addReferencedElement(Map<ReferencedElement, String> bgroups, String id) {

    ReferencedElement re = ws_.getGroup(id);
    if (re != null) {
      bgroups.put(re, "");
      return;
    }
    re = ws_.getAssetSet(id);
    if (re != null) {
      bgroups.put(re, "");
      return;
    }

  }

  @SuppressWarnings("CPD-START")
  protected void buildBenchmarks() {
    // Linked map from benchmark element to the period name it was met under. Putting the same
    // element again keeps its position but replaces the period with the later one.
    Map<ReferencedElement, String> bgroups = Maps.newLinkedHashMap();
    Objective obj = strategy_.getActiveObjective();
    if (obj != null) {
      // Add the benchmarks to the benchmark group
      for (ObjectiveTerm ot : obj.getObjectiveTerms()) {
        if (ot instanceof RiskTerm) {
          RiskTerm rot = (RiskTerm) ot;
          if (rot.getBenchmark() != null) {
            // Benchmarks from objective terms carry the term's period. generateBenchmarks uses
            // that period when translating internal groups such as the rebalancing benchmark.
            bgroups.put(rot.getBenchmark(), rot.getPeriod());
          }
        }
        if (ot instanceof VarianceTerm) {
          VarianceTerm vot = (VarianceTerm) ot;
          if (vot.getBenchmark() != null) {
            bgroups.put(vot.getBenchmark(), vot.getPeriod());
          }
        }
        if (ot instanceof RobustTerm) {
          RobustTerm rot = (RobustTerm) ot;
          if (rot.getBenchmark() != null) {
            bgroups.put(rot.getBenchmark(), rot.getPeriod());
          }
        }
      }
    }

    // Compliance benchmarks are not added in this model; when compliance is not ignored, only an
    // info message is logged.
    if (!strategy_.isIgnoreCompliance()) {
      LOG.info("Compliance Account not yet supported in Multi Period APIs");
    }

    // Add the referenced groups to the benchmark groups
    for (Constraint c : strategy_.getConstraintSubElementSet().getSubElements()) {
      // Benchmarks named by enabled selection constraints are resolved by id through
      // addReferencedElement and carry an empty period name.
      if (c.isEnabled() && c instanceof SelectionConstraint) {
        ConstraintProperties cp = c.getProperties();
        String bname = (String) cp.getProperty(ConstraintProperties.Property.BENCHMARK);
        if (bname != null) {
          addReferencedElement(bgroups, bname);
        }
      }
    }

    // The rebalancing's own benchmark is registered under its internal reference with an empty
    // period name, so translateGroup later swaps it for the rebalancing's group for that name.
    if (rb_.getBenchmark() != null) {
      bgroups.put(ws_.getRebalancingBenchmark(), "");
    }

    // Each collected group becomes one benchmark, and a copy of it is stored for every period.
    generateBenchmarks(bgroups);
  }


  /**
   * Adds the equalities that tie each period's variables together. It walks the periods in map
   * order, remembering the previous period and its qualification, and adds up to three kinds per
   * period: active holdings against the benchmark, transaction holdings against the previous
   * period's grown holdings, and the reference-size evolution. The constraints are only named
   * here; no reference to them is kept.
   */
  private void addReferencedConstraints() {

    // Qualification of the previous period's holding copies. It stays empty until period 2,
    // because period 1's predecessor is period 0, whose assets use the empty qualification.
    String prevPeriodName = "";
    String periodName = "";
    Period prevPeriod = null;
    Period period = null;

    // Example with keys P0, P1 and P2 numbered 0, 1 and 2. At P0 nothing is carried over. At P1,
    // prevPeriodName stays "" and prevPeriod becomes P0. At P2, prevPeriodName becomes "P1" and
    // prevPeriod becomes P1.
    for (Map.Entry<String, Period> e : periods.entrySet()) {

      // Copies the previous key before periodName is overwritten below. It is skipped for period
      // 1, so the empty period-0 qualification is kept.
      if (e.getValue().getPeriodNumber() > 1) {
          prevPeriodName = periodName;
      }

      // Same carry-over for the Period object. For period 0 itself prevPeriod stays null; the
      // blocks that read it run only for future periods.
      if (e.getValue().getPeriodNumber() > 0) {
        prevPeriod = period;
      }

      periodName = e.getKey();
      period = e.getValue();

      // Active holdings: holdings less the benchmark weight scaled by the reference size
      if (period.needsActiveVariables()) {

        // The benchmark is looked up by the name set in the constructor, translated into the group
        // for this period, and turned into percentage weights using the price group.
        Group bm = ws_.getGroup(period.getBenchmarkName());
        Group g2 = translateGroup(bm, periodName) ;
        AssetSymbolGroup bmWeights = g2.getPercentGroup(g2, prices);


        // Adds one equation for each active asset of the period.
        AssetSet.Iterator iterator = activeAssets_.get(period).iterator();
        while (((Iterator) iterator).hasNext()) {
          Asset wb = (Asset) ((Iterator) iterator).next();
          SimpleConstraint con = null;
          // The active copy is mapped back to its workspace asset, and then forward to the plain
          // holding copy of the same asset in this period.
          com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(wb);
          Asset  w = qRepository_.getApiAsset(wsAsset, periodName);
          AssetGroup ag = new AssetGroup();
          // With coefficients +1 and -1, the equation reads: active equals holding minus benchmark
          // weight times reference size.
          ag.addTo(wb, 1.0);
          ag.addTo(w, -1.0);

          double weight = bmWeights.get(wsAsset.getIdentity());

          // scale the benchmark weight by the reference size (variable or fixed)
          if (needRefVariables && period.getPeriodNumber() != 0) {
            // With reference variables, the benchmark amount is the weight times the period's
            // reference asset, so it follows the portfolio size; otherwise the constant refsize is
            // used. Example: weight 0.02, refsize 1,000,000 and a holding of 30,000 give active -
            // 30,000 = -20,000, so the active holding is 10,000.
            Asset z = refAssets_.get(period);
            ag.addTo(z, weight);
            con = new SimpleConstraint(folio_, ag, RelOp.Eq, 0, Units.Absolute);
          } else {
            con = new SimpleConstraint(folio_, ag, RelOp.Eq, -weight * refsize, Units.Absolute);
          }

          // The name combines the workspace asset identity and the period key.
          con.setName("ActiveHoldings-" + wsAsset.getIdentity() + "-" + periodName);
        }
      }

      // Transaction holdings link the current and the previous period holdings
      if (period.needsTransactionVariables()  ) {

        // The estimated-return group is optional. A blank name means no growth is applied, but a
        // non-blank name that is not in the workspace raises IllegalArgumentException.
        String estRetsName = period.getEstimatedReturnGroupRef();
        Group estRets = null;
        if (StringUtils.isNotBlank(estRetsName)) {
          estRets = ws_.getGroup(estRetsName);
          if (estRets == null) {
            throw new IllegalArgumentException("Group name " + estRetsName + " not found in the workspace");

          }
        }

        // The portfolio injection is optional too. When present, each injected asset's quantity
        // times price becomes that asset's right-hand side, and an account name missing from the
        // workspace raises IllegalArgumentException.
        String pInjName = period.getPortfolioInjectionAccountRef();
        Map<com.bravivex.portfolioprecision.Asset, Double> portfolioInjectionMap = new HashMap<>();
        if (StringUtils.isNotBlank(pInjName)) {
          Account portfolioInjection = ws_.getAccount(pInjName);
          if (portfolioInjection == null) {
            throw new IllegalArgumentException("Account name " + pInjName + " not found in the workspace");
          }

          portfolioInjectionMap = getPortfolioInjectionGroup(portfolioInjection, prices);
        }


        // Adds one equation for each transaction asset of the period.
        AssetSet.Iterator iterator = transactionAssets_.get(period).iterator();
        while (((Iterator) iterator).hasNext()) {
          Asset wtrans = (Asset) ((Iterator) iterator).next();
          com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(wtrans);

          // The current copy uses the period key. The previous copy uses prevPeriodName, which is
          // empty for period 1, so it reaches the period-0 asset.
          Asset wCur = qRepository_.getApiAsset(wsAsset, periodName);
          Asset
              wPrev = qRepository_.getApiAsset(wsAsset, prevPeriodName);
          // With the coefficients below, the equation reads: trade equals current minus growth
          // times previous plus injection.
          AssetGroup ag = new AssetGroup();
          ag.addTo(wtrans, 1.0);
          ag.addTo(wCur, -1.0);

          // When the asset has no previous copy, the trade equals the current holding plus the
          // injection. Growth is 1 plus the asset's estimated return, or 1 without returns.
          // Example: previous 100, return 0.05, current 120 and no injection give trade = 120 -
          // 105 = 15; an injection of 10 for the asset makes it 25.
          if (wPrev != null ) {
            ag.addTo(wPrev, (estRets != null ? 1 + estRets.getComposition(wsAsset) : 1));

          }

          // Assets that are absent from the injection account get a zero right-hand side.
          Double rhs = portfolioInjectionMap.get(wsAsset);
          if (rhs == null) {
            rhs = 0d;
          }
          SimpleConstraint con = new SimpleConstraint(folio_, ag, RelOp.Eq, rhs, Units.Absolute);
          con.setName("TransactionHoldings-" + wsAsset.getIdentity() + "-" + periodName);
        }
      }

      // Reference size evolves from the previous period by returns and injections
      if (needRefVariables && period.getPeriodNumber() != 0) {
        // The reference size evolves as z_t = z_{t-1} + the sum of previous holdings times their
        // returns + the cash injection + the portfolio injection value. A missing cash injection
        // counts as 0.
        Double cashInjection = period.getCashInjection();
        if (cashInjection == null) {
          cashInjection = 0d;
        }

        // add the current reference size to Initial holdings cash
        if (prevPeriod.getPeriodNumber() == 0) {
          // The first future period has no reference variable before it, so the account's
          // reference size is added to the constant instead of a z_{t-1} term.
          cashInjection += rb_.getAccount().getReferenceSize();
        }

        // Looked up again here because this block also runs for periods without transaction
        // variables.
        String estRetsName = period.getEstimatedReturnGroupRef();
        Group estRets = null;
        if (StringUtils.isNotBlank(estRetsName)) {
          estRets = ws_.getGroup(estRetsName);
          if (estRets == null) {
            throw new IllegalArgumentException("Group name " + estRetsName + " not found in the workspace");
          }
        }

        // The coefficient is +1 for this period's reference asset and -1 for the previous
        // period's, unless the previous period is period 0.
        AssetGroup ag = new AssetGroup();
        ag.addTo(refAssets_.get(period), 1d);
        if (prevPeriod.getPeriodNumber() != 0) {
          ag.addTo(refAssets_.get(prevPeriod), -1d);
        }

        // Each previous-period holding enters with minus its estimated return, which moves the
        // gain earned during the period into the new size. Example: z_{t-1} = 1,000,000, returns
        // worth 20,000 and a cash injection of 5,000 give z_t = 1,025,000.
        if (estRets != null) {
          AssetSet.Iterator iterator = periodAssets_.get(prevPeriod).iterator();
          while (((Iterator) iterator).hasNext()) {
            Asset w = (Asset) ((Iterator) iterator).next();
            com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(w);
            ag.addTo(w, -estRets.getComposition(wsAsset));
          }
        }

        // The injected portfolio value is the sum of quantity times price over the injection
        // account's holdings, added to the cash injection. Example: 200 units priced 50 and 100
        // units priced 10 add 11,000.
        String pInjName = period.getPortfolioInjectionAccountRef();
        if (StringUtils.isNotBlank(pInjName)) {
          Account portfolioInjection = ws_.getAccount(pInjName);
          if (portfolioInjection == null) {
            throw new IllegalArgumentException("Account name " + pInjName + " not found in the workspace");
          }
          double injectPortfolioValue =
              portfolioInjection.getHoldings().stream()
                  .map(av -> av.getValue() * prices.getComposition(av.getAsset()))
                  .reduce(0.0, Double::sum);
          cashInjection += injectPortfolioValue;
        }

        // Named per period; as with the other linking equalities, no reference is kept here.
        SimpleConstraint con = new SimpleConstraint(folio_, ag, RelOp.Eq, cashInjection, Units.Absolute);
        con.setName("ReferenceSizeEvolution-" + periodName);

      }
    }

  }

  /**
   * Maps each holding's asset to quantity times price. If the same asset appears twice, the later
   * holding replaces the earlier entry rather than adding to it. Example: 200 units at a price of
   * 50 map to 10,000.
   */
  public Map<com.bravivex.portfolioprecision.Asset, Double> getPortfolioInjectionGroup(Holdings pf, Group prices) {
    Map<com.bravivex.portfolioprecision.Asset, Double> assetValues = new HashMap<>();
    for (AssetValue av : pf.getHoldings()) {
      com.bravivex.portfolioprecision.Asset a = av.getAsset();
      double value = av.getValue() * prices.getComposition(a);
      assetValues.put(a, value);
    }
    return assetValues;
  }

  // Add the local universe assets and the portfolio assets not in the local universe as variables
  @SuppressFBWarnings
  private void addLocalUniverse(Set<com.bravivex.portfolioprecision.Asset> folioSet) {
    LocalUniverse lu = strategy_.getLocalUniverse();
    // The local universe is resolved against this rebalancing once and reused for every period.
    SortedSet<com.bravivex.portfolioprecision.Asset> luSet = lu.getAssets(rb_);

    // Both sets are rebuilt here and collect symbols across all periods, so they hold every
    // qualified copy, not only period 0's.
    luAssetSet_ = new AssetSymbolSet();
    cashAssetSet_ = new AssetSymbolSet();

    // Collects every symbol that robust objectives and constraints may cover. It is filled from
    // luAssetSet_ after the loop, and also by grandfathered assets in addNotInLUConstraint.
    robustMasterSet_ = new AssetSymbolSet();
    addToRelease(robustMasterSet_);
    // Runs once per period. Period 0 uses the empty qualification, later periods their key.
    for (Map.Entry<String, Period> e : periods.entrySet()) {
      String periodName = e.getKey();
      Period period = e.getValue();

      if (period.getPeriodNumber() == 0) {
        periodName = "";
      }

      // Existing asset symbols by ID
      Map<String, AssetSymbol> assetNames =
          Lists.newArrayList(env.getAssetSymbols()).stream()
              .collect(Collectors.toMap(a -> a.getID(), a -> a));

      // Future periods get one reference-size asset when reference variables are needed. It has
      // price 1, is kept at or above zero, and is added to the universe set so set-based lookups
      // see it.
      if (needRefVariables && period.getPeriodNumber() != 0) {
        String id = qRepository_.getRefQualification(periodName);
        // Reuses a symbol with the reference ID if the environment already has one. The snapshot
        // is rebuilt per period with Collectors.toMap, which throws IllegalStateException if two
        // symbols share an ID.
        AssetSymbol as = assetNames.get(id);
        if (as == null) {
          as = new AssetSymbol(env, id);
        }

        Asset a = new Asset(folio_, as, 0, 0, 0, 0);
        a.setPrice(1.0);
        luAssetSet_.add(a.getAssetSymbol());

        // Stored per period for the budget, linking and relative-bound builders.
        refAssets_.put(period, a);

        new SimpleConstraint(folio_, a, RelOp.Geq, 0, Units.Absolute);

      }

      // Each universe asset gets its qualified holding copy, created if missing, so every universe
      // asset has a variable in every period, and cash assets of every period also go into the
      // cash set.
      for (com.bravivex.portfolioprecision.Asset la : luSet) {
        // Add the asset to the local universe set
        Asset h = getApiAsset(la, periodName, true);
        luAssetSet_.add(h.getAssetSymbol());

        periodAssets_.get(period).add(h);

        // Add the cash asset to the cash set
        if (la.isCash()) {
          if (h != null && h.getAssetSymbol() != null) {
            cashAssetSet_.add(h.getAssetSymbol());
          }
        }
        // Transaction and active copies are made only for periods whose flags ask for them, and
        // they are added to the universe set as well.
        if (period.needsTransactionVariables()) {
          Asset t = getApiAsset(la, qRepository_.getTransactionQualification(periodName), true);
          luAssetSet_.add(t.getAssetSymbol());
          transactionAssets_.get(period).add(t);
        }
        if (period.needsActiveVariables()) {
          Asset a = getApiAsset(la, qRepository_.getActiveQualification(periodName), true);
          luAssetSet_.add(a.getAssetSymbol());
          activeAssets_.get(period).add(a);
        }
      }

      // Add any portfolio assets that are not in the local universe
      if (strategy_.isAllowGrandfathering() && !Strings.isNullOrEmpty(periodName)
          || Strings.isNullOrEmpty(periodName)) {
        // The guarding condition reads (grandfathering allowed and future period) or period 0.
        // Period 0 always handles portfolio assets outside the universe, while future periods do
        // so only when grandfathering is allowed.
        for (com.bravivex.portfolioprecision.Asset fa : folioSet) {
          if (!luSet.contains(fa)) {
            // Period 0 uses the superclass rule for assets outside the universe. Future periods
            // use the overload below, which also registers the asset in the per-period sets.
            if (Strings.isNullOrEmpty(periodName)) {
              super.addNotInLUConstraint(getApiAsset(fa, periodName, true));
            } else {
              addNotInLUConstraint(fa, periodName);
            }
          }
        }
      }
    }
    // Copies the whole universe set, including every period's reference, transaction and active
    // symbols, into the robust master set.
    robustMasterSet_.addAll(luAssetSet_);
    // Registers the universe set under the empty qualification. getAssetSymbolSet later fetches it
    // from there and qualifies it for the requested period.
    qRepository_.putPrefDefAssetSet(ws_.getLocalUniverseSet(), "", luAssetSet_);

  }


	/**
	 * Handles a portfolio asset outside the local universe in a future period. With grandfathering
	 * allowed and a nonzero starting position, the future holding is bounded between zero and that
	 * position, and the asset is added to the period's sets so the linking and budget constraints
	 * include it. Otherwise the holding is pinned to zero.
	 */
	protected void addNotInLUConstraint(com.bravivex.portfolioprecision.Asset fa, String periodName)
	{
		Asset a = getApiAsset(fa, periodName, true);
		String grandfatherbasename = "GRANDFATHER_BOUNDS_";
		String lubasename = "LOCAL_UNIVERSE_";
        // The initial holdings are always taken from the unqualified local universe. The transaction
        // asset is used for sell and buy objectives.
		
		Asset unqualAPIAsset = qRepository_.getApiAsset(qRepository_.getWsAsset(a), "");
		// Grandfathering needs both the strategy switch and a nonzero starting holding. A zero
		// start always falls through to the zero pin.
		double initHoldings = unqualAPIAsset.getInitialHoldings();
		if (strategy_.isAllowGrandfathering() && initHoldings != 0.0)
		{
			robustMasterSet_.add(a.getAssetSymbol());
			SimpleConstraint sc1 = null;
			SimpleConstraint sc2 = null;
			// The interval always runs between the starting holding and zero. Example: a start of
			// -500 gives -500 <= a <= 0, and a start of 800 gives 0 <= a <= 800.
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
    		// Both bounds share one name built from the asset ID.
    		sc1.setName(grandfatherbasename + a.getID());
    		sc2.setName(grandfatherbasename + a.getID());
			// periodName here is the period key, so the lookup finds the period.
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
			// The transaction copy is added even when the period has no transaction variables.
			// addReferencedConstraints walks this set only for periods that need them.
			transactionAssets_.get(period).add(trans);
		}
		else {
    		// Without grandfathering, the future holding must be zero, which keeps the asset out
    		// of the period.
    		SimpleConstraint sc = new SimpleConstraint(folio_, a, RelOp.Eq, 0.0, Units.Absolute, VariableType.Holding);
    		implicitLocalUnivConstraints_.add(sc);
    		sc.setName(lubasename + a.getID());
		}
	}
	
	/**
	 * Adds the account holdings unqualified, as period 0, and then rejects taxable accounts with
	 * IllegalArgumentException. The check comes after the holdings have been added.
	 */
	private void addHoldings()
	{
		Account acc = rb_.getAccount();
		addNonTaxableHoldings(acc, "", false, true);
		if (acc.isTaxable()) throw new IllegalArgumentException("Taxable Account not supported for MultiPeriod Rebalancings");
	}

	/**
	 * Marks as non-taxable every asset that is not an unqualified period 0 asset, plus the period
	 * 0 assets listed in the rebalancing's non-taxable set. as2 starts as all period 0 assets,
	 * drops the listed ones, and is then removed from the full asset set. Example: with period 0
	 * assets A and B and only B listed, A stays taxable, while B and all future, transaction,
	 * active and reference copies become non-taxable. With no list, every period 0 asset stays
	 * taxable.
	 */
	private void setNonTaxableAssets()
	{
		AssetSet as = folio_.getAssets();
		AssetSet as2 = new AssetSet();
		for (Asset a : qRepository_.getAssets("")) as2.add(a);
		com.bravivex.portfolioprecision.AssetSet wsASet = ((MultiPeriodRebalancing)rb_).getNonTaxableAssets();
		if (wsASet != null)
		{
			AssetSymbolSet asyset = getAssetSymbolSet(wsASet, "");
			AssetSet nontaxset = new AssetSet(folio_, asyset);
			as2.removeAll(nontaxset);
			// The temporary API set is released once its members have been removed from as2.
			nontaxset.release();
		}
		as.removeAll(as2);
		folio_.setNonTaxableAssets(as);
		as2.release();
		// The resulting set is handed to the portfolio and registered for release with the rest.
		addToRelease(as);
	}
	
	/**
	 * Sets prices, alphas and piecewise-linear transaction costs on the copies that already exist
	 * in each period.
	 */
	private void addDefaultGroups()
	{
		for (Map.Entry<String, Period> e : periods.entrySet())
		{
			String periodName = e.getKey();
			Period period = e.getValue();
	        // Period 0's assets carry the empty qualification, so the empty name is used for its
	        // lookups.
	        if (period.getPeriodNumber() == 0) periodName = "";
	        // Prices are required. Without them, IllegalArgumentException is raised on the first
	        // period.
	        if (rb_.getPriceGroup() == null)
	        	throw new IllegalArgumentException("Set prices in rebalancing");
	        for (AssetValue av : rb_.getPriceGroup())
	        {
	            // add is false, so only copies that already exist in this period receive a price;
	            // price entries for other assets are skipped.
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
				// Currency slopes are used as given, since the divisor is 1; other slopes are
				// divided by the asset's price.
				boolean incurrency = tcm.getUnit() == Unit.CURRENCY;
				
		        for (CostStructure costStructrue : tcm.getCostStructures())
				{
					Map<Double, Double> bsMap = costStructrue.getBuySlopes();
					Map<Double, Double> ssMap = costStructrue.getSellSlopes();
	 
					// A cost structure with neither buy nor sell slopes sets nothing.
					boolean havebs = (bsMap != null && bsMap.size() != 0) ? true : false;
					boolean havess = (ssMap != null && ssMap.size() != 0) ? true : false;
					if (havebs || havess)
					{
		                for (com.bravivex.portfolioprecision.Asset ma : costStructrue.getAssets())
		                {
							// set transaction cost for this structure for the default group
		                	// transaction costs should be interpreted wrt the weight set of transaction costs
							String qual = periodName;
							// In future periods costs go on the transaction copy, since trades are
							// separate variables there; in period 0 they go on the holding asset.
							if (period.getPeriodNumber() != 0)
								qual = qRepository_.getTransactionQualification(periodName);
							// Assets without a copy in this qualification are skipped.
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
								// The map is read as breakpoint to slope. n entries give n slopes
								// and n-1 breaks, the first key is dropped, and the breaks follow
								// the map's iteration order. Example: {0: 0.01, 1000: 0.02, 5000:
								// 0.03} at price 50 gives slopes 0.0002, 0.0004 and 0.0006 and
								// breaks 1000 and 5000.
								buySlopes = new double[bsMap.size()];
								buyBreaks = new double[bsMap.size() - 1];
			                    int count = 0;
			                    for (Map.Entry<Double, Double> entry : bsMap.entrySet())
			                    {
			                        if (count > 0)
			                        	buyBreaks[count - 1] = entry.getKey();
			                    	buySlopes[count] = entry.getValue() / price;
			                    	count++;
			                    }
							}
							if (havess)
							{
								// The sell side is converted the same way, with its own count.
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
	
    /**
     * Risk objective for a future period. With a benchmark, the group is built on the active
     * copies, so risk is measured on holdings minus benchmark; without one, it is built on the
     * plain copies of the term's period. The risk model is looked up under the same qualification,
     * and the uncertainty model is derived from the term's setting and that risk model.
     */
    protected com.bravivex.portfolioprecision2.Objective modelFutureRiskTerm(ObjectiveTerm obj, double weight, boolean multi) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		RiskTerm ro = (RiskTerm)obj;
		ReferencedElement s = ro.getGroup();
		// have for Group and AssetSet
        Group b = ro.getBenchmark();
        String periodName = obj.getPeriod();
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
    
    /**
     * Market impact per asset on transaction copies: each asset of the impact group becomes a
     * one-asset set with its group weight. Five-thirds and three-halves types map directly, and
     * any other value becomes quadratic. A PortfolioException from the API is rethrown as
     * IllegalArgumentException.
     */
    protected com.bravivex.portfolioprecision2.Objective modelFutureGenericMarketImpactTerm(ObjectiveTerm obj, double weight){
    	com.bravivex.portfolioprecision2.Objective apiObj = null;
    	GenericMarketImpactTerm gmio = (GenericMarketImpactTerm) obj;
    	
		MarketImpactType miType;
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
    	// The array is sized to the group, one pair per entry, filled in iteration order.
    	GenericMarketImpactObjective.AssetSetWeightPair[] gTradeInfo = new GenericMarketImpactObjective.AssetSetWeightPair[ag.size()];
    	int AssetCount = 0;
    	for (AssetGroup.Entry entry: ag) {
    		AssetSet assetSet = new AssetSet();
    		addToRelease(assetSet);
    		assetSet.add(entry.asset);
    		GenericMarketImpactObjective.AssetSetWeightPair pair = new GenericMarketImpactObjective.AssetSetWeightPair(assetSet, entry.weight);
    		gTradeInfo[AssetCount] = pair;
    		AssetCount ++;
    	}    	
		try {
			apiObj = new GenericMarketImpactObjective(folio_, gTradeInfo, gmio.getLambdaBuy(), gmio.getLambdaSell(), weight, miType);
		} catch (PortfolioException pe) {
			throw new IllegalArgumentException(pe);
		}
    	
    	return apiObj;
    }
		
	/**
	 * Linear objective on the plain holdings of the term's period. Groups and asset sets are both
	 * accepted; asset sets get weight 1 per member.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureLinearTerm(ObjectiveTerm obj, double weight) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		LinearTerm lo = (LinearTerm)obj;
    	ReferencedElement g = lo.getGroup();
    	String periodName = obj.getPeriod();
    	apiObj = g instanceof Group ?
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)g, periodName)), weight) :
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)g, periodName)), weight);    	
    	return apiObj;
	}

	/**
	 * Same as the linear term, but applied to the long side of each holding.
	 */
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
	
	/**
	 * Same as the linear term, but applied to the short side.
	 */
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
	
	/**
	 * Builds a buy objective and a sell objective on the period's transaction copies; either side
	 * is null when its group is absent. In future periods a trade is a holding variable of its
	 * own, so the Holding variable type with a Buy or Sell side prices the trade.
	 */
	protected Pair<com.bravivex.portfolioprecision2.Objective, com.bravivex.portfolioprecision2.Objective> modelFutureLinearTransactionCostTerm(ObjectiveTerm obj, double weight) {
		LinearObjective objective = null;
		LinearObjective objective1 = null;
		Pair<com.bravivex.portfolioprecision2.Objective, com.bravivex.portfolioprecision2.Objective> p;
		LinearTransactionCostTerm ltct = (LinearTransactionCostTerm)obj;
		ReferencedElement buyGroup = ltct.getBuyGroup();
		ReferencedElement sellGroup = ltct.getSellGroup();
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
		// Left is the buy objective and right the sell one. addObjective records both, but puts
		// only the left one into the objective hierarchy.
		p = Pair.of(objective, objective1);		
		return p;
	}

	/**
	 * Buy-side linear objective on the transaction copies of the term's period.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureLinearBuyTerm(ObjectiveTerm obj, double weight) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		LinearBuyTerm lo = (LinearBuyTerm)obj;
		ReferencedElement g = lo.getGroup();
		String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
    	apiObj = g instanceof Group ?
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)g, periodName)), Side.Buy, VariableType.Holding, weight) : 
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)g, periodName)), Side.Buy, VariableType.Holding, weight);    	
    	return apiObj;
	}	

	/**
	 * Sell-side linear objective on the transaction copies.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureLinearSellTerm(ObjectiveTerm obj, double weight) {
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		LinearSellTerm lo = (LinearSellTerm)obj;
		ReferencedElement g = lo.getGroup();
		String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
		apiObj = g instanceof Group ?
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group)g, periodName)), Side.Sell, VariableType.Holding, weight) : 
    			new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet)g, periodName)), Side.Sell, VariableType.Holding, weight);    	
    	return apiObj;
	}		

	/**
	 * Resolves a key to its Period, or fails with IllegalArgumentException listing the valid keys.
	 * An empty string fails too, unless a period is keyed that way.
	 */
	Period getPeriod(String periodName)
	{
		Period period = periods.get(periodName);
		if (period == null)
			throw new IllegalArgumentException("Period with name " + periodName + " not found in the workspace, eligible names are " + periodNamesList);
		return period;
	}
	
	/**
	 * Robust objective for a future period. The alpha group falls back to the rebalancing's alpha,
	 * the base set is cut down to robustMasterSet_, and the benchmark, if any, is the copy stored
	 * for this period. The alpha risk model is built from the uncertainty model and qualified for
	 * the period; when the uncertainty model names no risk model, the generated one is recorded in
	 * aumRiskModels_.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureRobustTerm(ObjectiveTerm obj, double weight)
	{
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		RobustTerm ro = (RobustTerm)obj;
		Group g = ro.getAlphaGroup();
		String periodName = ro.getPeriod();
		if (g == null) g = rb_.getAlphaGroup();
	    AssetSet baseSet = toAssetSet(getAssetSymbolSet(ro.getBaseAssetSet(), periodName));
	    baseSet.restrictTo(robustMasterSet_);	    	    
	    AssetSymbolGroup symAlpha = getAssetSymbolGroup(g, periodName);
	    AssetGroup alpha = toAssetGroup(symAlpha);   
	    AlphaUncertaintyModel aum = ro.getAlphaUncertaintyModel();
	    Group gp = ro.getBenchmark();
	    Benchmark bm = null;
	    if (gp != null)
	    	bm = getBenchmark(gp.getIdentity(), periodName);
	    RiskModel rm = RebalancingBase.getRiskModel(rb_, aum, symAlpha);
	    rm = qRepository_.getRiskModel(rm, periodName);
	    if (aum.getRiskModel() == null) 
	    	aumRiskModels_.add(rm);
	    apiObj = (bm != null) ?
	    	new RobustObjective(folio_, baseSet, alpha, rm, ro.getKappa(), weight, bm) :
	    	new RobustObjective(folio_, baseSet, alpha, rm, ro.getKappa(), weight);
		return apiObj;
	}


	/**
	 * Transaction cost objective over the transaction copies of the base set.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureTransactionCostTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;

	  TransactionCostTerm tco = (TransactionCostTerm) obj;
	  String periodName = tco.getPeriod();
	  // Fails here for an unknown period. The period-0 branch keeps the empty qualification, and
	  // future periods switch to the transaction qualification.
	  Period period = getPeriod(periodName);
	  if (period.getPeriodNumber() == 0) {
	    periodName = "";
	  } else {
	    periodName = qRepository_.getTransactionQualification(periodName);
	  }
	  AssetSet baseSet = toAssetSet(getAssetSymbolSet(tco.getBaseAssetSet(), periodName));
	  apiObj = new TransactionCostObjective(folio_, baseSet, weight);
	  return apiObj;
	}

	/**
	 * Variance objective, built on active copies when a benchmark is set. The account's reference
	 * size is passed as the last argument.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureVarianceTerm(ObjectiveTerm obj, double weight, boolean multi) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;        
	  VarianceTerm vo = (VarianceTerm) obj;
	  
	  AssetGroup g = null;
	  ReferencedElement s =  vo.getGroup();
	  Group b = vo.getBenchmark();
	  String periodName = vo.getPeriod();
	  if (b != null) {
	    periodName = qRepository_.getActiveQualification(periodName);
	  }
	  if ( s instanceof com.bravivex.portfolioprecision.Group ) {
	    g = toAssetGroup(getAssetSymbolGroup( (Group) s, periodName));
	  } else {
	    g = toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet) s, periodName));
	  }

	  // The risk model is looked up under the same qualification as the group, so active groups
	  // get the active model.
	  RiskModel rm =  getRiskModel(vo, vo.getRiskModel(), periodName, true);
	  RiskUncertaintyModel rum = getRiskUncertaintyModel2(vo.getRiskUncertaintyModel(), rm);    
	  apiObj = new VarianceObjective(folio_, g, rm,
	      weight , vo.getFactorWeight(), vo.getSpecificWeight(), rum, rb_.getAccount().getReferenceSize());
	  return apiObj;
	}

	/**
	 * Shortfall objective on transaction copies; the shortfall model is looked up under the same
	 * transaction qualification.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureGoldmanSachsShortfallTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  GoldmanSachsShortfallTerm gstco = (GoldmanSachsShortfallTerm) obj;
	  String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
	  AssetSet baseSet = toAssetSet(getAssetSymbolSet(gstco.getBaseAssetSet(), periodName));
	  GSShortfallModel gssm =  getGSShortfallModel(gstco.getGoldmanSachsShortfallModel(), periodName, true);       
	  apiObj = new  GSShortfallObjective(folio_, baseSet, gssm, weight);
	  return apiObj;
	}

	/**
	 * Fixed-charge cost on the transaction copies of the group. The result is cast through Object
	 * to the objective type.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureFixedChargeTransactionCostTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  FixedChargeTransactionCostTerm lo = (FixedChargeTransactionCostTerm) obj;
	  String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
	  ReferencedElement g = lo.getGroup();
	  com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective o;
	  if ( g instanceof com.bravivex.portfolioprecision.Group)
	    o =  new com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, periodName)), weight);
	  else
	    o =  new com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet) g, periodName)), weight);
	  apiObj = (com.bravivex.portfolioprecision2.Objective) (Object) o;
	  return apiObj;
	}

	/**
	 * Fixed charge applied to buys only.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureFixedChargeBuyCostTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  FixedChargeBuyCostTerm lo = (FixedChargeBuyCostTerm) obj;
	  String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
	  ReferencedElement g = lo.getGroup();
	  com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective o;
	  if ( g instanceof com.bravivex.portfolioprecision.Group)
	    o =  new com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, periodName)), com.bravivex.portfolioprecision2.Side.Buy, weight);
	  else
	    o =  new com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet) g, periodName)), com.bravivex.portfolioprecision2.Side.Buy, weight);
	  apiObj = (com.bravivex.portfolioprecision2.Objective) (Object) o;
	  return apiObj;
	}

	/**
	 * Fixed charge applied to sells only.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureFixedChargeSellCostTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  FixedChargeSellCostTerm lo = (FixedChargeSellCostTerm) obj;
	  String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
	  ReferencedElement g = lo.getGroup();
	  com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective o;
	  if ( g instanceof com.bravivex.portfolioprecision.Group)
	    o =  new com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, periodName)), com.bravivex.portfolioprecision2.Side.Sell, weight);
	  else
	    o =  new com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet) g, periodName)), com.bravivex.portfolioprecision2.Side.Sell, weight);
	  apiObj = (com.bravivex.portfolioprecision2.Objective) (Object) o;
	  return apiObj;
	}

	/**
	 * Market impact on transaction copies. The type mapping matches the generic market impact
	 * term.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureMarketImpactTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  MarketImpactTerm mio = (MarketImpactTerm) obj;
	  com.bravivex.portfolioprecision2.MarketImpactType miType;
	  if (mio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.FIVE_THIRDS_POWER) {
	    miType = com.bravivex.portfolioprecision2.MarketImpactType.FiveThirdsPower;
	  } else if (mio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.THREE_HALVES_POWER) {
	    miType = com.bravivex.portfolioprecision2.MarketImpactType.ThreeHalvesPower;
	  } else {
	    miType = com.bravivex.portfolioprecision2.MarketImpactType.Quadratic;
	  }
	  
	  Group b = mio.getBuyImpactGroup();
	  Group s = mio.getSellImpactGroup();
	  String periodName = qRepository_.getTransactionQualification(mio.getPeriod());
	  com.bravivex.portfolioprecision2.MarketImpactObjective o;
	  // When the buy and sell groups are the same object, one group is used; otherwise
	  // getAssetGroup2 combines the two.
	  if (b == s) {
	    o = new com.bravivex.portfolioprecision2.MarketImpactObjective(folio_, toAssetGroup(getAssetSymbolGroup(b, periodName)), weight, miType);
	  } else {
	    o = new com.bravivex.portfolioprecision2.MarketImpactObjective(folio_, getAssetGroup2(b, s, periodName), weight, miType);
	  }
	  apiObj = (com.bravivex.portfolioprecision2.Objective) (Object) o;
	  return apiObj;
	}

	/**
	 * Expected return for a future period, on the term's period assets.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureExpectedReturnTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  ExpectedReturnTerm ero = (ExpectedReturnTerm) obj;
	  Group alpha = ero.getAlphaGroup();
	  String periodName = ero.getPeriod();
	  Object o;
	  // With no alpha group, the objective covers every asset held under the term's period
	  // qualification; with one, it is a plain linear objective on the alpha group.
	  if (alpha == null) {
	      AssetSet portSet = null;
	      portSet = new AssetSet();
	      addToRelease(portSet);
	      for (Asset as  : qRepository_.getAssets(periodName)) {
	        portSet.add(as);
	      }
	    o = new com.bravivex.portfolioprecision2.ExpectedReturnObjective(folio_, portSet, weight);
	  } else {
	    o = new com.bravivex.portfolioprecision2.LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup(alpha, periodName)), weight);
	  }
	  apiObj = (com.bravivex.portfolioprecision2.Objective) o;
	  return apiObj;
	}

	/**
	 * Translates each weighted objective term into one or two API objectives, routing period 0 to
	 * the superclass and future periods to the modelFuture methods. The results are recorded in
	 * solution_ and, when listed, in the objective hierarchy, and finally the objective sense is
	 * set from the target.
	 */
	protected void addObjective() {
		Objective actObj = strategy_.getActiveObjective();
		if (actObj == null) return;

		boolean bDebug = LOG.isDebugEnabled();

		for ( ObjectiveTerm obj : actObj.getObjectiveTerms() ) {
			if ( obj != null ) {
				// The hierarchy fields are shared state. They are reset for each term, set only
				// when the strategy's objective hierarchy contains the term, and read after the
				// term is modelled.
				addObj_ = false;
			  	if ( strategy_.getObjectiveHierarchy().hasObjectiveTerm( obj ) ) {
			  		ohLevel_ = strategy_.getObjectiveHierarchy().getPriority( obj );
			  		ohTol_ = strategy_.getObjectiveHierarchy().getTolerance( obj );
			  		ohUnit_ = strategy_.getObjectiveHierarchy().getUnit( obj );
			  		addObj_ = true;
			  	}
			}

			com.bravivex.portfolioprecision2.Objective apiObj = null, apiObj2 = null;
		
			double weight =  actObj.getObjectiveTermWeight(obj);
			// Zero-weight terms are skipped entirely: no API objective, no ObjectiveTermValue and
			// no name.
			if ( weight != 0 ) {
		    	String periodName = obj.getPeriod();
		    	// Every term needs a period name. Null raises IllegalArgumentException, and an
		    	// unknown name fails in getPeriod.
		    	Preconditions.checkArgument(periodName != null, "Period name cannot be null in objective " + obj.getIdentity());
		    	Period period = getPeriod(periodName);
		  		// Each branch below follows one pattern: period 0 uses the superclass builder,
		  		// later periods the future builder for the same term type.
		  		if ( obj instanceof RiskTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelRiskTerm(obj, weight, false);
		  			} else {
		  				apiObj = modelFutureRiskTerm(obj, weight, true);
		  			}
		  			if (bDebug) LOG.debug( "Added Risk Objective "+obj.getIdentity() );
		  		} else if ( obj instanceof MarketImpactTerm ) {
		  			
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelMarketImpactTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureMarketImpactTerm(obj, weight);
		  			}
		  			if (bDebug) LOG.debug( "Added Market Impact Objective "+obj.getIdentity() );		  
		  		} else if ( obj instanceof GenericMarketImpactTerm ) {
			    	if(period.getPeriodNumber() == 0) {
			    		apiObj = super.modelGenericMarketImpactTerm( obj, weight, false);
			    	} else {
			    		apiObj = modelFutureGenericMarketImpactTerm(obj, weight);
			    	}
			    	if (bDebug) LOG.debug( "Added Generic Market Impact Objective "+obj.getIdentity() );		  
				} else if ( obj instanceof ExpectedReturnTerm ) {
			    	if(period.getPeriodNumber() == 0) {
			    		apiObj = super.modelExpectedReturnTerm( obj, weight, false);
			    	} else {
			    		apiObj = modelFutureExpectedReturnTerm(obj, weight);
			    	}
			    	if (bDebug) LOG.debug( "Added Expected return Objective "+obj.getIdentity() );		  
		  		} else if ( obj instanceof LinearTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelLinearTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureLinearTerm(obj, weight);
		  			}
		  			if (bDebug) LOG.debug( "Added Linear Objective "+obj.getIdentity() );
		  			
		  		} else if ( obj instanceof LinearLongTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelLinearLongTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureLinearLongTerm(obj, weight);
		  			}					
		  			if (bDebug) LOG.debug( "Added Linear Long Objective "+obj.getIdentity() );
		  		} else if ( obj instanceof LinearShortTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelLinearShortTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureLinearShortTerm(obj, weight);
		  			}
		  			if (bDebug) LOG.debug( "Added Linear Short Objective "+obj.getIdentity() );
				} else if ( obj instanceof LinearTransactionCostTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				// The superclass returns the buy and sell objectives as a two-element
		  				// list, in the same order as the pair used for future periods.
		  				List<com.bravivex.portfolioprecision2.Objective> pair = super.modelLinearTransactionCostTerm( obj, weight);
		  				apiObj = pair.get(0);
			  			apiObj2 = pair.get(1);
		  			} else {
		  					Pair<com.bravivex.portfolioprecision2.Objective, com.bravivex.portfolioprecision2.Objective> pair = modelFutureLinearTransactionCostTerm(obj, weight);
			  			apiObj = pair.getLeft();
			  			apiObj2 = pair.getRight();
		  			}
		  			if (bDebug) LOG.debug( "Added Linear Transaction Cost Objective "+obj.getIdentity() );
		  		} else if ( obj instanceof LinearBuyTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelLinearBuyTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureLinearBuyTerm(obj, weight);
		  			}					
		  			if (bDebug) LOG.debug( "Added Linear Buy Objective "+obj.getIdentity() );
		  		} else if ( obj instanceof LinearSellTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelLinearSellTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureLinearSellTerm(obj, weight);
		  			}					
		  			if (bDebug) LOG.debug( "Added Linear Sell Objective "+obj.getIdentity() );
				} else if ( obj instanceof LinearShortSellTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelLinearShortSellTerm( obj, weight);
		  			} else {
		  				// Short-sell linear terms are supported only for period 0.
		  				throw new IllegalArgumentException("LinearShortSellTerm not supported in multiperiod APIs");
		  			}
		  			if (bDebug) LOG.debug( "Added Linear Short Sell Objective "+obj.getIdentity() );
		  		} else if ( obj instanceof TransactionCostTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelTransactionCostTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureTransactionCostTerm(obj, weight);
		  			}					
		  			if (bDebug) LOG.debug( "Added Transaction Cost Objective "+obj.getIdentity() );		  			
				} else if ( obj instanceof GoldmanSachsShortfallTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelGoldmanSachsShortfallTerm( obj, weight, false);
		  			} else {
		  				apiObj = modelFutureGoldmanSachsShortfallTerm(obj, weight);
		  			}
		  			if (bDebug) LOG.debug( "Added Goldman Sachs Shortfall Objective "+obj.getIdentity() );		  			
		  		} else if ( obj instanceof VarianceTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelVarianceTerm( obj, weight, false);
		  			} else {
		  				apiObj = modelFutureVarianceTerm( obj, weight, false);
		  			}
		  			if (bDebug) LOG.debug( "Added Variance Objective "+obj.getIdentity() );
		  		} else if ( obj instanceof RobustTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelRobustTerm( obj, weight, false);
		  			} else {
		  				apiObj = modelFutureRobustTerm(obj, weight);
		  			}
		  			if (bDebug) LOG.debug( "Added Robust Objective "+obj.getIdentity() );
				} else if ( obj instanceof FixedChargeTransactionCostTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelFixedChargeTransactionCostTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureFixedChargeTransactionCostTerm(obj, weight);
		  			}
		  			if (bDebug) LOG.debug( "Added fixed charge tx cost Objective "+obj.getIdentity() );
		  		} else if ( obj instanceof FixedChargeBuyCostTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelFixedChargeBuyCostTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureFixedChargeBuyCostTerm(obj, weight);
		  			}					
		  			if (bDebug) LOG.debug( "Added fixed charge buy tx costObjective "+obj.getIdentity() );
		  		} else if ( obj instanceof FixedChargeSellCostTerm ) {
		  			if(period.getPeriodNumber() == 0) {
		  				apiObj = super.modelFixedChargeSellCostTerm( obj, weight);
		  			} else {
		  				apiObj = modelFutureFixedChargeSellCostTerm(obj, weight);
		  			}
		  			if (bDebug) LOG.debug( "Added Linear Short Objective " + obj.getIdentity() );
				} else {
		    		// An unknown term type is logged and leaves both objectives null, so nothing
		    		// is recorded for it.
		    		LOG.fatal( "Unknown Objective "+obj.getIdentity() );
		  		}  		
				
				// Both objectives share the term's weight in one ObjectiveTermValue. Only the
				// first is added to the objective hierarchy.
				if ( apiObj != null || apiObj2 != null ) {
					ObjectiveTermValue otv = new ObjectiveTermValue();
					otv.setWeight(weight);
					
          if ( apiObj != null ) {
							otv.addObjective(apiObj);
							if ( addObj_ ) objectiveHierarchy_.add(ohLevel_, apiObj, ohTol_, ohUnit_);
					}
					if ( apiObj2 != null ) {
							otv.addObjective(apiObj2);
					}
					solution_.setObjectiveTermValue(obj, otv);
				}
		
		    // Names both objectives after the term; either may be null.
		    setObjectiveName(apiObj, obj);
		    setObjectiveName(apiObj2, obj);

			}
		}
		
		// Any target other than MAXIMIZE minimizes.
		if (actObj.getTarget() == Objective.Target.MAXIMIZE) {
			folio_.setObjectiveSense( Portfolio.ObjectiveSense.Maximize );
			if (bDebug) LOG.debug( "Maximize Objective Sense " );
		} else {
			folio_.setObjectiveSense( Portfolio.ObjectiveSense.Minimize );
			if (bDebug) LOG.debug( "Minimize Objective Sense " );
		}
	}

    /*
     * Turns constraints tied to named periods into API constraints, covering logical-or
     * groups, budget constraints for future periods, and selection constraints over assets,
     * groups, asset sets and metagroups.
     */

    private LogicalOrConstraint addLogicalOrConstraint(com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint loc) {
        // Builds the disjunction: one inner list per constraint set, each holding that set's API
        // constraints. Nested logical-or constraints recurse and become one entry of the inner
        // list.
        ArrayList<ArrayList<com.bravivex.portfolioprecision2.Constraint>> djList = new ArrayList<ArrayList<com.bravivex.portfolioprecision2.Constraint>>();
        for (ConstraintSet cset : loc.getConstraintSets()) {
            ArrayList<com.bravivex.portfolioprecision2.Constraint> termList = new ArrayList<com.bravivex.portfolioprecision2.Constraint>();
            for (Constraint c : cset.getConstraints()) {
                if (c instanceof com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint) {
                    termList.add(addLogicalOrConstraint((com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint)c));
                } else {
                    // constraintCollection_ is swapped for a fresh list around addBasicConstraint,
                    // so whatever the builders collect during that call lands in this term.
                    // Setting it back to null keeps later top-level constraints out of it.
                    constraintCollection_ = new ArrayList<com.bravivex.portfolioprecision2.Constraint>();
                    addBasicConstraint(c);
                    termList.addAll(constraintCollection_);
                    constraintCollection_ = null;
                }
            }
            djList.add(termList);
        }
        // The API constraint is built over all inner lists at once.
        LogicalOrConstraint apic = new LogicalOrConstraint(folio_, djList);
        return apic;
    }

    /**
     * Future budget: the sum of the period's holdings equals the period's reference asset when
     * reference variables are used, or the constant refsize otherwise. Example: refsize 1,000,000
     * makes the holdings sum to exactly 1,000,000. Only the apicMin key is filled, so apicMax and
     * apicMaxSup read as null.
     */
    private Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureBudgetConstraint(Period period) {
        Map<String, com.bravivex.portfolioprecision2.Constraint> apic = new HashMap<String, com.bravivex.portfolioprecision2.Constraint> ();
        AssetGroup ag = new AssetGroup();
        for (AssetSet.Iterator iterator =  periodAssets_.get(period).iterator(); iterator.hasNext(); ) {
            Asset w = iterator.next();
            ag.addTo(w, 1.0);
        }

        com.bravivex.portfolioprecision2.Constraint apicMin = null;
        if (needRefVariables && period.getPeriodNumber() != 0) {
            // The reference asset enters with -1, so the right-hand side becomes 0.
            ag.addTo(refAssets_.get(period), -1.0);
            apicMin = new SimpleConstraint(folio_, ag, RelOp.Eq, 0.0, Units.Absolute);
        } else {
            apicMin = new SimpleConstraint(folio_, ag, RelOp.Eq, refsize, Units.Absolute);
        }
        apic.put("apicMin", apicMin);

        return apic;
    }

    /**
     * Builds one strategy constraint that is not a logical-or. A period name is required whenever
     * the constraint type supports the property. Generic and issuer constraints are supported only
     * for period 0, selection constraints take their own path, and of the rest only budget
     * constraints are modelled here.
     */
    private void addBasicConstraint(Constraint c) {
        Period period = null;
        String periodName = (String) c.getProperties().getProperty(ConstraintProperties.Property.PERIOD);
        if (Constraint.getSupportedProperties(c).contains(ConstraintProperties.Property.PERIOD) && periodName == null)
            throw new IllegalArgumentException("Period name cannot be null in constraint " + c.getIdentity());

        if (periodName != null)
            period = getPeriod(periodName);

        // A fresh list per constraint. The builders append ConstraintValue entries to it, and it
        // is stored in solution_ at the end.
        constraintValues_ = new ArrayList<ConstraintValue>();
        if (c instanceof GenericConstraint) {
            if (period != null && period.getPeriodNumber() == 0) {
                super.addGenericConstraint((GenericConstraint)c, "");
                solution_.setConstraintValue(c, constraintValues_);
                return;
            } else {
                throw new IllegalArgumentException("Generic Constraint is not yet supported in Multiperiod APIs");
            }
        } else if (c instanceof LimitIssuerConstraint) {
            if (period != null && period.getPeriodNumber() == 0) {
                super.addLimitIssuerConstraint(c, null);
                solution_.setConstraintValue(c, constraintValues_);
                return;
            } else {
                throw new IllegalArgumentException("LimitIssuerConstraint is not yet supported in future periods");
            }
        } else if (c instanceof SelectionConstraint) {
            addSelectionConstraint((SelectionConstraint)c);
            solution_.setConstraintValue(c, constraintValues_);
            return;

        }
        ConstraintProperties cp = c.getProperties();

        // Min and max are read from the constraint's properties.
        MinMaxHolder holder = getMinMaxHolder(null, cp);
        com.bravivex.portfolioprecision2.Constraint apicMin = null;
        com.bravivex.portfolioprecision2.Constraint apicMax = null;
        com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;

        if (c instanceof BudgetConstraint) {
            Map<String, com.bravivex.portfolioprecision2.Constraint> apic = null;
            // Period 0 uses the superclass budget model, future periods the equality above.
            if (period.getPeriodNumber() == 0) { // Present
                apic = super.modelBudgetConstraint(cp, holder, "");
            } else {
                apic = modelFutureBudgetConstraint(period);
            }

            // Absent keys read as null, which is how a future budget reports having no max.
            apicMin = apic.get("apicMin");
            apicMax = apic.get("apicMax");
            apicMaxSup = apic.get("apicMaxSup");
        }

        // Any other type reaching this point builds nothing. It is logged, but still gets a
        // ConstraintValue with null constraints.
        if (apicMin == null && apicMax == null) {
            LOG.fatal("Didn't apply Constraint" + c);
        }

        ConstraintValue cv = newConstraintValue(c, 1.0, cp);
        constraintValues_.add(cv);
        // The range or equality stored in apicMaxSup stands in for the max side when no separate
        // max exists.
        cv.setApiConstraints(apicMin, apicMax == null ? apicMaxSup : apicMax);

        collectConstraint(apicMin);
        collectConstraint(apicMax);
        addToHierarchy(apicMin, c);
        addToHierarchy(apicMax, c);
        setConstraintName(apicMin, c, periodName);
        setConstraintName(apicMax, c, periodName);
        solution_.setConstraintValue(c, constraintValues_);

    }

    /**
     * Set-style constraints become one call per set holder, and group-style constraints one call
     * per group holder. Holders with neither bound are dropped, except for issuer-trade
     * constraints, which need no bound.
     */
    protected void addSelectionConstraint(SelectionConstraint c) {
        if (isSetConstraint(c))
            for (MinMaxHolder hl: getSetHolders(c)) {
                if (hl.hasMax || hl.hasMin || c instanceof LimitIssuerTradesConstraint) {
                    addSetConstraint(c, hl);
                }
            }
        else
            for (MinMaxHolder hl: getGroupHolders(c))
                if (hl.hasMax || hl.hasMin){
                    addGroupConstraint(c, hl);
                }
    }

    /**
     * Expands a group-style selection constraint into holders, one per selected asset, group,
     * asset set or metagroup, each carrying its own period qualification, and then scales the
     * bounds by unit. At portfolio scope (level 0), all holders are merged into the default
     * holder, which must then refer to a single period.
     */
    protected MinMaxHolder[] getGroupHolders(SelectionConstraint c) {
        ConstraintProperties cp = c.getProperties();
        MinMaxHolder defHolder = getMinMaxHolder(null, cp);
        defHolder.setGroup((AssetSymbolGroup)null);
        // Scope level 0 turns the whole selection into one constraint; higher levels keep the
        // holders separate.
        int scope = getScope(cp).intLevel();
        boolean doRiskTerm = supportsRiskTerms(c);
        ArrayList<MinMaxHolder> allHolders = new ArrayList<MinMaxHolder>();
        int count = c.getAssetSelectionCount();
        for (int idx = 0; idx < count; ++idx) {
            com.bravivex.portfolioprecision.Asset ma = c.getAssetSelection(idx);
            ConstraintProperties gcp = c.getAssetSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            // Each selection names its own period, so the qualification is chosen per holder.
            setPeriodName(gcp, mh, c);
            AssetSymbolGroup agrp = new AssetSymbolGroup();
            addToRelease(agrp);
            double weight = getWeight(gcp);
            // A single asset enters with the weight from its selection properties, and is kept
            // even when that weight is 0.
            agrp.addTo(getApiAssetSymbol(ma, mh.qual), weight);
            mh.cvalue = newConstraintValue(ma, weight, gcp);
            mh.setGroup(agrp);
            allHolders.add(mh);
        }
        int count1 = c.getGroupSelectionCount();
        for (int idx = 0; idx < count1; ++idx) {
            ConstraintProperties gcp = c.getGroupSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            double weight = getWeight(gcp);
            // Groups, asset sets and metagroups with zero weight are skipped.
            if (weight != 0) {
                // Internal groups such as the rebalancing benchmark are swapped for their
                // per-period version before resolving.
                Group g = translateGroup(c.getGroupSelection(idx), mh.qual);
                mh.cvalue = newConstraintValue(g, weight, gcp);
                allHolders.addAll(resolveSelectionGroup(g, mh, scope, weight, true, doRiskTerm));
            }
        }
        int count2 = c.getAssetSetSelectionCount();
        for (int idx = 0; idx < count2; ++idx) {
            com.bravivex.portfolioprecision.AssetSet s = translateSet(c.getAssetSetSelection(idx));
            ConstraintProperties gcp = c.getAssetSetSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            double weight = getWeight(gcp);
            if (weight != 0) {
                mh.cvalue = newConstraintValue(s, weight, gcp);
                allHolders.addAll(resolveSelectionSet(s, gcp, mh, scope, weight, true));
            }
        }
        int count3 = c.getMetagroupSelectionCount();
        for (int idx = 0; idx < count3; ++idx) {
            Metagroup m = translateMetagroup(c.getMetagroupSelection(idx));
            ConstraintProperties gcp = c.getMetagroupSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            double weight = getWeight(gcp);
            if (weight != 0) {
                mh.cvalue = newConstraintValue(m, weight, gcp);
                allHolders.addAll(resolveSelectionMetagroup(m, gcp, mh, scope, weight, doRiskTerm));
            }
        }

        // Percent bounds become fractions, and maxV scales by refSize/100. Example: a max of 5
        // percent becomes 0.05, and maxV 2 with a relative unit and refsize 1,000,000 becomes
        // 20,000. Number units scale maxV by refSize, except for weighted-average constraints.
        Unit unit = getUnit(cp);
        double refSize = 1.0;
        if (isUnitRelative(cp, c)) refSize = refsize;
        for (MinMaxHolder mh: allHolders) {
            if (unit == Unit.PERCENT) {
                mh.min /= 100.0;
                mh.max /= 100.0;
                mh.maxV *= refSize/100.0;
            } else if (unit == Unit.NUMBER && !(c instanceof LimitWeightedAvgConstraint)) {
                mh.maxV *= refSize;
            }
            // At portfolio scope, each holder is folded into the default holder. Selections from
            // different periods cannot share one constraint and raise IllegalArgumentException.
            if (scope == 0) {
                addGroupHolder(defHolder, mh);
                if (defHolder.qual != null && !StringUtils.equals(defHolder.qual, mh.qual))
                    throw new IllegalArgumentException("Cannot handle multiple periods in selection constraint: " + c.getIdentity());

                defHolder.qual = mh.qual;
                defHolder.periodNumber = mh.periodNumber;
            }
            // Set for every scope, so after the loop the default holder carries the last holder's
            // period.
            defHolder.qual = mh.qual;
            defHolder.periodNumber = mh.periodNumber;

        }
        // The merged holder replaces all others. It gets its own ConstraintValue, is adjusted by
        // correctHolder, and has scaleQual cleared to the empty qualification.
        if (scope == 0) {
            defHolder.cvalue = newConstraintValue(c, 1.0, cp);
            correctHolder(cp, defHolder, null, c);
            defHolder.scaleQual = "";
            allHolders.clear();
            allHolders.add(defHolder);
        }
        return allHolders.toArray(new MinMaxHolder[0]);
    }


    // Each individual selection gets a weight-1 constraint value; at portfolio
    //  scope all selections are merged into one constraint over the whole set.
    protected MinMaxHolder[] getSetHolders(SelectionConstraint c) {
        // Unlike group holders, weights here are always 1 and zero-weight selections are kept,
        // since set constraints count members rather than amounts.
        ConstraintProperties cp = c.getProperties();
        MinMaxHolder defHolder = getMinMaxHolder(null, cp);
        defHolder.setGroup((AssetSymbolSet)null);
        int scope = getScope(cp).intLevel();
        ArrayList<MinMaxHolder> allHolders = new ArrayList<MinMaxHolder>();

        int count = c.getAssetSelectionCount();
        for (int idx = 0; idx < count; ++idx) {
            com.bravivex.portfolioprecision.Asset ma = c.getAssetSelection(idx);
            ConstraintProperties gcp = c.getAssetSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            AssetSymbolSet aset = new AssetSymbolSet();
            addToRelease(aset);
            aset.add(getApiAssetSymbol(ma, mh.qual));
            mh.cvalue = newConstraintValue(ma, 1.0, gcp);
            mh.setGroup(aset);
            allHolders.add(mh);
        }
        int count1 = c.getGroupSelectionCount();
        for (int idx = 0; idx < count1; ++idx) {
            ConstraintProperties gcp = c.getGroupSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            Group g = translateGroup(c.getGroupSelection(idx), mh.qual);
            mh.cvalue = newConstraintValue(g, 1.0, gcp);
            allHolders.addAll(resolveSelectionGroup(g, mh, scope, 1.0, false, false));
        }
        int count2 = c.getAssetSetSelectionCount();
        for (int idx = 0; idx < count2; ++idx) {
            com.bravivex.portfolioprecision.AssetSet s = translateSet(c.getAssetSetSelection(idx));
            ConstraintProperties gcp = c.getAssetSetSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            mh.cvalue = newConstraintValue(s, 1.0, gcp);
            allHolders.addAll(resolveSelectionSet(s, gcp, mh, scope, 1.0, false));
        }
        int count3 = c.getMetagroupSelectionCount();
        for (int idx = 0; idx < count3; ++idx) {
            Metagroup m = translateMetagroup(c.getMetagroupSelection(idx));
            ConstraintProperties gcp = c.getMetagroupSelectionProperties(idx);
            MinMaxHolder mh = getMinMaxHolder(defHolder, gcp, cp);
            setPeriodName(gcp, mh, c);
            mh.cvalue = newConstraintValue(m, 1.0, gcp);
            // Metagroups resolve to weighted symbol groups. Each is turned into a plain symbol set
            // with weight 1, so only membership is kept.
            ArrayList<MinMaxHolder> mgHolders = resolveSelectionMetagroup(m, null, mh, scope, 1.0, false);
            for (MinMaxHolder mhE: mgHolders) {
                mhE.cvalue.setWeight(1.0);
                AssetSymbolSet ass = new AssetSymbolSet((AssetSymbolGroup)mhE.getGroup());
                addToRelease(ass);
                mhE.setGroup(ass);
                allHolders.add(mhE);
            }
        }

        // Same unit scaling as for groups, except that number units scale maxV for every set
        // constraint.
        Unit unit = getUnit(cp);
        double refSize = 1.0;
        if (isUnitRelative(cp, c)) refSize = refsize;
        AssetSymbolSet all = new AssetSymbolSet();
        addToRelease(all);

        for (MinMaxHolder mh: allHolders) {

            if (scope == 0) {
                if (defHolder.qual != null && !StringUtils.equals(defHolder.qual, mh.qual))
                    throw new IllegalArgumentException("Cannot handle multiple periods in selection constraint: " + c.getIdentity());
                defHolder.qual = mh.qual;
                defHolder.periodNumber = mh.periodNumber;
            }
            defHolder.qual = mh.qual;
            defHolder.periodNumber = mh.periodNumber;
            if (unit == Unit.PERCENT) {
                mh.min /= 100.0;
                mh.max /= 100.0;
                mh.maxV *= refSize/100.0;
            } else if (unit == Unit.NUMBER)
                mh.maxV *= refSize;
            // At portfolio scope, the members of every holder are gathered into one set, which
            // becomes the merged holder's set below.
            if (scope == 0)
                for (AssetSymbolSet.Iterator iterator = ((AssetSymbolSet)mh.getGroup()).iterator(); iterator.hasNext(); ) {
                    AssetSymbol asym = iterator.next();
                    all.add(asym);
                }
        }
        if (scope == 0) {
            defHolder.cvalue = newConstraintValue(c, 1.0, cp);
            defHolder.setGroup(all);
            correctHolder(cp, defHolder, null, c);
            allHolders.clear();
            allHolders.add(defHolder);
        }
        return allHolders.toArray(new MinMaxHolder[0]);
    }

    /**
     * Reads the selection's period. Null raises IllegalArgumentException and unknown keys fail in
     * getPeriod. Period 0 becomes the empty qualification; other periods keep their key.
     */
    private void setPeriodName(ConstraintProperties gcp, MinMaxHolder mh, Constraint c) {
        String periodName = (String) gcp.getProperty(ConstraintProperties.Property.PERIOD);
        Preconditions.checkArgument(periodName != null,
                "Period name cannot be null in constraint " + c.getIdentity());
        mh.periodNumber = getPeriod(periodName).getPeriodNumber();
        if (mh.periodNumber == 0) {periodName = "";}
        mh.qual = periodName;
    }

    /**
     * Converts relative bounds to currency in place and always returns Absolute. Example: min 0.01
     * and max 0.05 with refsize 1,000,000 become 10,000 and 50,000. The holder is changed, so each
     * holder must pass through here at most once.
     */
    protected Units getUnits(ConstraintProperties cp, MinMaxHolder h, Constraint c) {
        if (isUnitRelative(cp, c))
        {
            h.min *= refsize;
            h.max *= refsize;
        }

        return Units.Absolute;
    }

    /*
     *  Translates a model into a portfolioPrecision
     *  optimization model for multi period problems.
     */

    protected void addSetConstraint(SelectionConstraint con, MinMaxHolder holder) {
       // The holder's ConstraintValue is recorded first, so it is listed even when the method
       // returns early without a constraint.
       constraintValues_.add(holder.cvalue);

       ConstraintProperties props = con.getProperties();
       com.bravivex.portfolioprecision2.Constraint minCon = null;
       com.bravivex.portfolioprecision2.Constraint maxCon = null;

       AssetSymbolSet symbolSet = (AssetSymbolSet) holder.getGroup();
       AssetSet assetSet = toAssetSet(symbolSet);
       // Threshold passed to the minimum-cardinality constraints. A percent setting becomes a
       // fraction with Relative units.
       double povalue = rb_.getNameCountCriterionValue();
       boolean doGrandFatherBnds = hasGrandFatherBnds(props);
       Units pounit = Units.Absolute;
       if (rb_.getNameCountCriterionUnit() == Unit.PERCENT) {
           povalue /= 100;
           pounit = Units.Relative;
       }
       // Share bounds on a single asset are turned into currency using the unqualified asset's
       // price. Example: 100 shares at 25 become 2,500. A zero price raises
       // IllegalArgumentException.
       if(getUnit(props) == Unit.SHARES && getScope(props) == Constraint.Scope.ASSET && symbolSet.size() == 1) {
           AssetSymbol symbol = symbolSet.iterator().next();
           AssetSymbolGroup prices = RebalancingBase.getAssetSymbolGroup(rb_, rb_.getPriceGroup());
           symbol = qRepository_.getUnqualifiedAssetSymbol(symbol);
           double price = prices.get(symbol);
           Preconditions.checkArgument(price != 0, "missing price of " + symbol.getID());
           holder.min *= price;
           holder.max *= price;
           holder.maxV *= price;
       }
       // Bounds are cast to int, which truncates: a max of 10.7 names allows 10.
       if (con instanceof LimitNamesConstraint) {
           if (holder.hasMax) {
               maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                       VariableType.Holding, Side.All);
           }

           if (holder.hasMin) {
               minCon = new MinCardinalityConstraint(folio_, assetSet, (int) holder.min, povalue,
                       pounit, VariableType.Holding, Side.All);
           }
       } else if (con instanceof LimitLongNamesConstraint) {
           if (holder.hasMax) {
               maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                       VariableType.Holding, Side.Long);
           }

           if (holder.hasMin) {
               minCon = new MinCardinalityConstraint(folio_, assetSet, (int) holder.min, povalue,
                       pounit, VariableType.Holding, Side.Long);
           }
       } else if (con instanceof LimitShortNamesConstraint) {
           if (holder.hasMax) {
               maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                       VariableType.Holding, Side.Short);
           }

           if (holder.hasMin) {
               minCon = new MinCardinalityConstraint(folio_, assetSet, (int) holder.min, povalue,
                       pounit, VariableType.Holding, Side.Short);
           }
       } else if (con instanceof LimitNumTradesConstraint) {
           // Period 0 counts trades through the Transaction variable type. Future periods count
           // nonzero holdings of the transaction copies, since trades are variables of their own
           // there.
           if (holder.hasMax) {
               if (holder.periodNumber == 0) {
                  maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                         VariableType.Transaction, Side.All);
               } else {
                  maxCon = new CardinalityConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual), (int) holder.max,
                         VariableType.Holding, Side.All);
               }
           }
       } else if (con instanceof LimitNumBuyTradesConstraint) {
           if (holder.hasMax) {
               if (holder.periodNumber == 0) {
                   maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                           VariableType.Transaction, Side.Buy);
               } else {
                   maxCon = new CardinalityConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual), (int) holder.max,
                         VariableType.Holding, Side.Buy);
               }
           }
       } else if (con instanceof LimitNumSellTradesConstraint) {
           if (holder.hasMax) {
               if (holder.periodNumber == 0) {
                   maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                           VariableType.Transaction, Side.Sell);
               } else {
                   maxCon = new CardinalityConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual), (int) holder.max,
                         VariableType.Holding, Side.Sell);
               }
           }
       } else if (con instanceof ThresholdTradeConstraint) {
           // Period 0 thresholds may be relative and are scaled by getUnits. An empty set builds
           // nothing, and more than one asset is rejected.
           if (holder.periodNumber == 0) {
               if (holder.hasMin) {
                   if (assetSet.size() == 0) return;
                   Preconditions.checkArgument(assetSet.size() == 1,
                         "More than one asset for " + con.getClass().getSimpleName());
                   Units unit = getUnits(props, holder, con);
                   if (con instanceof ThresholdBuyTradeConstraint)
                      minCon = new MinThresholdTransactionConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit, Side.Buy);
                   else if (con instanceof ThresholdSellTradeConstraint)
                      minCon = new MinThresholdTransactionConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit, Side.Sell);
                   else
                      minCon = new MinThresholdTransactionConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit);
               }
           } else {
               // Future trade thresholds accept only currency bounds and apply a holding threshold
               // to the single asset's transaction copy.
               if (getUnit(props) != Unit.CURRENCY) {
                   throw new IllegalArgumentException(con.getClass().getSimpleName() +
                         " is not yet supported in future periods for Percent as unit or number");
               }
               if (holder.hasMin) {
                   if (assetSet.size() == 0) return;
                   Preconditions.checkArgument(assetSet.size() == 1,
                         "More than one asset for " + con.getClass().getSimpleName());
                   if (con instanceof ThresholdBuyTradeConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual).iterator().next(),
                         holder.min, Units.Absolute, Side.Buy);
                   else if (con instanceof ThresholdSellTradeConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual).iterator().next(),
                         holder.min, Units.Absolute, Side.Sell);
                   else
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual).iterator().next(),
                         holder.min, Units.Absolute);
               }
           }
       } else if (con instanceof ThresholdHoldingConstraint) {
           // An empty set builds nothing for either kind of period.
           if (assetSet.size() == 0) return;
           if (holder.periodNumber == 0) {
              if (holder.hasMin) {
                  Preconditions.checkArgument(assetSet.size() == 1,
                        "More than one asset for " + con.getClass().getSimpleName());
                  Units unit = getUnits(props, holder, con);
                   if (con instanceof ThresholdLongHoldingConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit, Side.Long);
                   else if (con instanceof ThresholdShortHoldingConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit, Side.Short);
                   else
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit);
              }
           } else {
               // Future holding thresholds also require currency, and apply to the plain period
               // copy.
               if (getUnit(props) != Unit.CURRENCY) {
                   throw new IllegalArgumentException(con.getClass().getSimpleName() +
                         " is not yet supported in future periods for Percent as unit or number");
               }
               if (holder.hasMin) {
                   Preconditions.checkArgument(assetSet.size() == 1,
                         "More than one asset for " + con.getClass().getSimpleName());
                   if (con instanceof ThresholdLongHoldingConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, Units.Absolute, Side.Long);
                   else if (con instanceof ThresholdShortHoldingConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, Units.Absolute, Side.Short);
                   else
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, Units.Absolute);
               }
           }
       } else if (con instanceof LimitTransactionCostConstraint) {
           maxCon = modelLimitTransactionCostConstraint(holder, props, assetSet, con);
       } else if (con instanceof LimitGSShortfallConstraint) {
           maxCon = modelLimitGSShortfallConstraint(holder, props, assetSet, con);
       } else if (con instanceof LimitIssuerTradesConstraint) {
          // Issuer trade restrictions are supported only for period 0.
          if (holder.periodNumber != 0) {
               throw new IllegalArgumentException("LimitIssuerTradesConstraint is not yet supported " +
                       "in future periods");
          } else {
               maxCon = new IssuerAssetRestrictionConstraint(folio_, assetSet, VariableType.Transaction);
          }
       } else {
           LOG.fatal("Unknown Constraint " + con);
       }

       if (minCon == null && maxCon == null) {
          LOG.fatal("Didn't apply Constraint" + con);
       }

       // Grandfather bounds are supported only for period 0. They loosen each bound so the
       // starting portfolio still satisfies it.
       if (doGrandFatherBnds) {
          Preconditions.checkArgument(holder.periodNumber == 0,
                  "Grand Fathering is not yet supported in MultiPeriod APIs");
           // A min threshold is lowered to the absolute starting value when that value is nonzero
           // and lies strictly inside (-rhs, rhs). Example: rhs 1,000 and a starting value of -400
           // give a new rhs of 400.
           if (minCon instanceof MinThresholdHoldingsConstraint) {
              MinThresholdHoldingsConstraint scmin = (MinThresholdHoldingsConstraint) minCon;
              double lhsValue = scmin.evaluateLhs(initialHoldings_);
              double rhs = scmin.getRhs();
   
              if (lhsValue != 0 && (lhsValue < rhs) && (lhsValue > -rhs))
                 scmin.setRhs(Math.abs(lhsValue));
           }

           // A max name count is raised to the number of names held at the start if that is
           // higher; a min name count is lowered in the same way.
           if (maxCon instanceof CardinalityConstraint) {
              CardinalityConstraint scmax = (CardinalityConstraint) maxCon;
              double lhsValue = scmax.evaluateLhs(initialHoldings_);
              double rhs = scmax.getRhs();

              if (lhsValue > rhs)
                 scmax.setRhs(lhsValue);
           }

           if (minCon instanceof MinCardinalityConstraint) {
              MinCardinalityConstraint scmin = (MinCardinalityConstraint) minCon;
              double lhsValue = scmin.evaluateLhs(initialHoldings_);
              double rhs = scmin.getRhs();

              if (lhsValue < rhs)
                 scmin.setRhs(lhsValue);
           }
       }
       // Soft settings apply only when there are no grandfather bounds.
       if (!doGrandFatherBnds && maxCon instanceof SoftConstraint) {
         setSoftConstraint((SoftConstraint) maxCon, holder);
       }
       // Records the built constraints on the holder's value, collects them, adds them to the
       // hierarchy and names them; either constraint may be null.
       holder.cvalue.setApiConstraints(minCon, maxCon);
       collectConstraint(minCon);
       collectConstraint(maxCon);
       addToHierarchy(minCon, con);
       addToHierarchy(maxCon, con);
       setConstraintName(minCon, holder, con);
       setConstraintName(maxCon, holder, con);
    }

    /**
     * Reads the strategy's priority for the constraint into the shared hierarchyLevel_ field. A
     * level of -1 or a null constraint adds nothing.
     */
    private void addToHierarchy(com.bravivex.portfolioprecision2.Constraint poptCon, Constraint javaCon) {
       hierarchyLevel_ = strategy_.getConstraintHierarchy().getPriority(javaCon);
       if (poptCon != null && hierarchyLevel_ > -1) {
           hierarchy_.add(hierarchyLevel_, poptCon);
       }
    }

    /**
     * Max transaction cost over the set. Period 0 uses the API constraint with units from
     * getUnits. Future periods apply it to transaction copies: relative limits follow the period's
     * reference asset or the constant refsize, and non-relative limits must be in currency,
     * otherwise IllegalArgumentException is raised.
     */
    private com.bravivex.portfolioprecision2.Constraint modelLimitTransactionCostConstraint(MinMaxHolder holder,
         ConstraintProperties props, AssetSet assetSet, Constraint con) {
       com.bravivex.portfolioprecision2.Constraint result = null;
       if (holder.hasMax) {
           if (holder.periodNumber == 0) {
              Units unit = getUnits(props, holder, con);
              result = new TransactionCostConstraint(folio_, assetSet, holder.max, unit);
           } else {
              AssetSet transSet = getTransactionAssetSet(assetSet, holder.qual);
              Period period = getPeriod(holder.qual);
              if (isUnitRelative(props, con)) {
                 // With reference variables, cost minus max times the reference asset is kept at
                 // or below 0. The relative limit then follows the reference asset's value in that
                 // period.
                 if (needRefVariables) {
                     // Example: a max of 0.002 with a reference asset worth 1,000,000 allows costs
                     // up to 2,000.
                     com.bravivex.portfolioprecision2.TransactionCostTerm costTerm =
                        new com.bravivex.portfolioprecision2.TransactionCostTerm(folio_, transSet);
                     AssetGroup assetGroup = new AssetGroup();
                     addToRelease(assetGroup);
                     assetGroup.addTo(refAssets_.get(period), holder.max);
                     AssetTerm refTerm = new AssetTerm(folio_, assetGroup);
                     TermEntry[] entries = new TermEntry[2];
                     entries[0] = new TermEntry(costTerm, 1);
                     entries[1] = new TermEntry(refTerm, -1);
                     result = new com.bravivex.portfolioprecision2.GenericConstraint(
                           folio_, entries, RelOp.Leq, 0.0, Units.Absolute);
                 } else  {
                     // Without reference variables, the same example gives a fixed cap of 0.002
                     // times refsize.
                     result = new TransactionCostConstraint(folio_, transSet,
                      holder.max * refsize, Units.Absolute);
                 }
              } else {
                 if (getUnit(props) != Unit.CURRENCY) {
                    throw new IllegalArgumentException("Unit can only be CURRENCY or PERCENT or NUMBER");
                 } else {
                    result = new TransactionCostConstraint(folio_, transSet, holder.max, Units.Absolute);
                 }
              }
           }
          // Applied to every max built here. Without a max, null is returned and no soft setting
          // is made.
          setSoftConstraint((SoftConstraint) result, holder);
        }
        return result;
    }

    /**
     * Max shortfall cost, structured like the transaction-cost limit. Period 0 uses the API
     * constraint with getUnits scaling. Future periods use transaction copies with a
     * reference-asset term, refsize scaling, or an absolute cap.
     */
    private com.bravivex.portfolioprecision2.Constraint modelLimitGSShortfallConstraint( MinMaxHolder holder,  ConstraintProperties props,  AssetSet assetSet,  Constraint con) {
         com.bravivex.portfolioprecision2.Constraint result = null;
         if (holder.hasMax) {

            if (holder.periodNumber == 0) {
               Units unit = getUnits(props, holder, con);
               result = new GSShortfallConstraint(folio_, assetSet,
                     getGoldmanSachsShortfallModel(props, holder.qual),
                     holder.max, unit);
            } else {
               AssetSet transSet = getTransactionAssetSet(assetSet, holder.qual);
               if (isUnitRelative(props, con)) {
                  Period period = getPeriod(holder.qual);
                  if (needRefVariables) {
                      // In this branch the shortfall model is looked up under the transaction
                      // qualification of the period, while the other branches use holder.qual.
                      GSShortfallTerm shortfallTerm = new GSShortfallTerm(folio_, transSet,
                            getGoldmanSachsShortfallModel(props,
                                  qRepository_.getTransactionQualification(holder.qual)));
                      AssetGroup assetGroup = new AssetGroup();
                      addToRelease(assetGroup);
                      assetGroup.addTo(refAssets_.get(period), holder.max);
                      AssetTerm refTerm = new AssetTerm(folio_, assetGroup);
                      TermEntry[] entries = new TermEntry[2];
                      entries[0] = new TermEntry(shortfallTerm, 1);
                      entries[1] = new TermEntry(refTerm, -1);
                      result = new com.bravivex.portfolioprecision2.GenericConstraint(
                            folio_, entries, RelOp.Leq, 0.0, Units.Absolute);
                  } else {
                      result = new GSShortfallConstraint(folio_, transSet,
                         getGoldmanSachsShortfallModel(props, holder.qual),
                         holder.max  * refsize, Units.Absolute);
                  }
               } else {
                  result = new GSShortfallConstraint(folio_, transSet,
                      getGoldmanSachsShortfallModel(props, holder.qual),
                      holder.max, Units.Absolute);
               }
            }
            setSoftConstraint((SoftConstraint) result, holder);
         }
         return result;
    }

    /**
     * Maps a set of period assets to their transaction copies. When the base set has as many
     * members as the period's transaction set, the stored set itself is returned without comparing
     * members, and callers must not release it. Otherwise each asset goes back to its workspace
     * asset and forward to its transaction copy, and the new set is registered for release.
     */
    private AssetSet getTransactionAssetSet(AssetSet base, String periodName) {
        AssetSet allTransactionAssets = transactionAssets_.get(getPeriod(periodName));
        AssetSet retAs = new AssetSet();
        // The temporary set is released before the stored set is returned.
        if (base.size() == allTransactionAssets.size()) {
           retAs.release();
           return allTransactionAssets;
        } else {
           for (AssetSet.Iterator iterator = base.iterator(); iterator.hasNext();) {
              Asset apiAsset = (Asset) iterator.next();
              com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(apiAsset);
              Asset wTrans = qRepository_.getApiAsset(wsAsset,
                    qRepository_.getTransactionQualification(periodName));
              retAs.add(wTrans);
           }
        }
        addToRelease(retAs);
        return retAs;
    }

    /**
     * Keeps only entries that are holdings of the period and have a workspace asset. Each is
     * re-pointed to the active copy when a benchmark is given, or to the plain copy otherwise,
     * keeping its weight.
     */
    private AssetGroup getPeriodAssetGroup(AssetGroup base, String periodName, Benchmark bmark) {
        AssetSet periodAssets = periodAssets_.get(getPeriod(periodName));
        AssetGroup retAg = new AssetGroup();
        for (AssetGroup.Iterator iterator = base.iterator(); iterator.hasNext();) {
            AssetGroup.Entry entry = (AssetGroup.Entry) iterator.next();
            Asset apiAsset = entry.asset;
            // Entries outside the period's holding set, such as copies from another period, are
            // dropped.
            if (!periodAssets.contains(apiAsset)) {
                continue;
            }
            com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(apiAsset);
            if (wsAsset == null) {
               continue;
            }
            Asset wActive = null;
            if (bmark != null) {
               wActive = qRepository_.getApiAsset(wsAsset,
                  qRepository_.getActiveQualification(periodName));
            } else {
               wActive = qRepository_.getApiAsset(wsAsset, periodName);
            }
            retAg.addTo(wActive, entry.weight);
        }
        addToRelease(retAg);
        return retAg;
    }

	/**
	 * Same filtering, but each entry is re-pointed to its transaction copy, so trade limits apply
	 * to trades.
	 */
	private AssetGroup getPeriodTransactionAssetGroup(	AssetGroup base, String periodName) {
		AssetSet periodAssets = periodAssets_.get( getPeriod( periodName ) );
		AssetGroup retAg = new AssetGroup();
		for (Iterator<AssetGroup.Entry> iterator = base.iterator(); iterator.hasNext();) {
			AssetGroup.Entry entry = iterator.next();
			Asset apiAsset = entry.asset;
			if( ! periodAssets.contains(apiAsset) )
				continue;
			//
			// Skip assets that have no WS asset
			//
			com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(apiAsset);
			if (wsAsset == null)
				continue;
			Asset	wTrans = qRepository_.getApiAsset( wsAsset, qRepository_.getTransactionQualification(periodName) );
			retAg.addTo(wTrans, entry.weight);
		}
		addToRelease(retAg);
		return retAg;
	}
	
	/**
	 * A copy lets a reference term be added for the max side and for the min side without one
	 * changing the group the other uses.
	 */
	private AssetGroup makeCopy( AssetGroup ag1 ){
		AssetGroup ag2 = new AssetGroup();
		addToRelease(ag2);
		for (Iterator<AssetGroup.Entry> iterator = ag1.iterator(); iterator.hasNext();) {
			AssetGroup.Entry entry = iterator.next();
			ag2.addTo(entry.asset, entry.weight);
		}
		return ag2;
	}
	
	/**
	 * Exposure limit for a future period. With composites, contributions are first pooled per
	 * composite symbol. Relative bounds use the reference asset (group minus bound times reference
	 * compared with 0) or refsize. Absolute bounds use a range, an equality when min equals max
	 * without grandfathering, or single-sided constraints.
	 */
	private Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureLimitExposureConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
			 Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, ConstraintProperties cp, boolean doGrandFatherBnds, Constraint c) {
		com.bravivex.portfolioprecision2.Constraint apicMin = null;
		com.bravivex.portfolioprecision2.Constraint apicMax = null;
		com.bravivex.portfolioprecision2.Constraint	apicMaxSup = null;
		Units unit = Units.Absolute;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();

		AssetGroup exposureGroup = null;
		if( compositeSet_.size() == 0 ){
			exposureGroup = assetGroup;
		} else {
			//set up the asset group needed for exposure. Combine contributions of
			//each single-stock composite into its own symbol

			exposureGroup = updateComposites(f_e_entries, symbolGroup);
		}
		// Re-points the pooled group to the period's active or plain copies.
		AssetGroup ag = getPeriodAssetGroup( exposureGroup, h.qual, bmark );
		
		// Relative bounds never form a range here; min and max are built separately.
		if( isUnitRelative(cp, c)) {
			Period period = getPeriod( h.qual );
			//if we don't need to add reference variables to constraint, still must adjust relative
			//constraints for the reference portfolio's size
			
			if( needRefVariables ){
				// Example: a max of 0.1 with a reference asset worth 2,000,000 keeps the exposure
				// at or below 200,000.
				Asset refSize = refAssets_.get( period );
				if( h.hasMax ){
					AssetGroup ag2= makeCopy(ag);
					ag2.addTo(refSize, -h.max);
					apicMax = new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Leq, 0.0, unit );
				}
				if( h.hasMin ){
					AssetGroup ag2= makeCopy(ag);
					ag2.addTo(refSize, -h.min);
					apicMin= new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Geq, 0.0, unit );
				}								
			} else {
				if( h.hasMax ){
					apicMax = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Leq, h.max * refsize, unit );
				}
				if( h.hasMin ) {
					apicMin= new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Geq, h.min * refsize, unit );
				}				
			}
		} else {
			if( h.hasMax && h.hasMin ) {
				if( Double.compare( h.min, h.max ) != 0 || doGrandFatherBnds ){
					// Equal bounds become an equality unless grandfather bounds are on; the result
					// is stored as both apicMin and apicMaxSup.
					apicMaxSup = apicMin = new SimpleRangeConstraint( folio_, ag, f_e_entries, h.min, h.max, unit );
				} else{
					apicMaxSup = apicMin = new SimpleConstraint(folio_, ag, f_e_entries, com.bravivex.portfolioprecision2.RelOp.Eq, h.max, unit );
				}
			} else {
				if( h.hasMax){
					apicMax = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Leq, h.max, unit );
				}
				if( h.hasMin ){
					apicMin= new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Geq, h.min, unit );
				}
			}			
		}		
		retVal.put( "apicMin", apicMin );
		retVal.put( "apicMax", apicMax );
		retVal.put( "apicMaxSup", apicMaxSup );
		return retVal;
	}
	
	
	/**
	 * Convenience function for making a simple generic constraint that uses reference variables
	 */
	private com.bravivex.portfolioprecision2.Constraint buildGenericConstraint( Period period, Side side, boolean abs, RelOp rel, AssetGroup ag, double minMax ){
		// Builds term(ag, side, abs) minus minMax times the reference asset, compared with 0 by
		// rel. Example: Side.Long, Leq and minMax 0.6 with a reference of 1,000,000 keep long
		// holdings at or below 600,000.
		Asset refSize = refAssets_.get( period );
		AssetTerm term = new AssetTerm(folio_, ag, VariableType.Holding, side, abs );
		AssetGroup rhs = new AssetGroup();
		addToRelease(rhs);
		rhs.addTo(refSize, minMax);
		AssetTerm lt = new AssetTerm(folio_, rhs);
		TermEntry[] entries= new TermEntry[2];
		entries[0] = new TermEntry(term, 1.0 );
		entries[1] = new TermEntry( lt, -1.0 ); //sign isn't deterministic for constant terms, so use -1.0 for rhs instead. could result in silent error!
		return new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, rel , 0.0, Units.Absolute );
	}
	
	
	/**
	 * Convenience function for building TermEntries for a generic constraint
	 * that uses reference variables.
	 */
	protected TermEntry[] getGenericConstraintTermEntries( AssetSymbolGroup symbolGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark, Side side, boolean addRHSTerm, Period period, double minMax ) {
		// One absolute-value asset term per symbol of the group, each built from that symbol alone
		// after composite pooling, mapped to the period's copies and weighted by the symbol's
		// group weight. With addRHSTerm, the last slot holds -minMax times the reference asset, so
		// the array has size+1 entries; without it, minMax is not used.
		TermEntry[] entries = null;
		if( addRHSTerm ){
			entries= new TermEntry[symbolGroup.size() + 1]; //allocate space for the reference size term too
		} else {
			entries= new TermEntry[symbolGroup.size()];
		}
		
		int ctr = 0;
		for (Iterator<AssetSymbolGroup.Entry> iterator = symbolGroup.iterator(); iterator.hasNext();) {
			AssetSymbolGroup.Entry ae = iterator.next();
			AssetSymbolGroup asg = new AssetSymbolGroup();
			addToRelease(asg);
			asg.addTo(ae.symbol, 1.0);
			
			AssetGroup ag = getPeriodAssetGroup( updateComposites(f_e_entries, asg ), period.getIdentity(), bmark );
			
			AbsoluteAssetTerm ast = null;
			ast = new AbsoluteAssetTerm( folio_, ag, side );
			
			TermEntry te = new TermEntry( ast, ae.weight );
			entries[ctr] = te;
			ctr++;
		}
		if( addRHSTerm ){
			Asset refSize = refAssets_.get( period );
			AssetGroup rhs = new AssetGroup();
			addToRelease(rhs);
			rhs.addTo(refSize, minMax);
			AssetTerm lt = new AssetTerm(folio_, rhs);
			entries[symbolGroup.size()] = new TermEntry(lt, -1.0 ); //sign isn't deterministic for constant terms, so use -1.0 for rhs instead. could result in silent error!
		}
		return entries;
	}
	
	/**
	 * This builds a long exposure constraint that works for constraints where the sides
	 * for each asset is fixed.
	 */

	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureLimitLongExposureConstraint( AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
			 Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, ConstraintProperties cp, Constraint c) {
		// Long-exposure limit for a future period. Without composites, simple or reference-based
		// constraints apply to the long side of the group. With composites, each symbol becomes
		// its own term through getGenericConstraintTermEntries, and the bound goes either into a
		// reference term or onto the right-hand side.
		com.bravivex.portfolioprecision2.Constraint apicMin = null;
		com.bravivex.portfolioprecision2.Constraint apicMax = null;
		com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
		Units unit = Units.Absolute;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		// Without composites, a single constraint covers the long side of the whole group.
		if( compositeSet_.size() == 0 ) {//nothing to pool
			AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark );
			if( isUnitRelative( cp, c ) ){
				Period period = getPeriod( h.qual );
				if( needRefVariables ){
					if( h.hasMax ){
						apicMax = buildGenericConstraint( period, Side.Long, false, RelOp.Leq, ag, h.max );
					}
					if( h.hasMin ){
						apicMin = buildGenericConstraint( period, Side.Long, false, RelOp.Geq, ag, h.min );
					}	
				} else {
					if( h.hasMax ){ 
						apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max * refsize, unit, VariableType.Holding, Side.Long, false );
					}
					if( h.hasMin ){
						apicMin = new SimpleConstraint( folio_, ag, RelOp.Geq, h.min * refsize, unit, VariableType.Holding, Side.Long, false );
					}
				}
			} else {
				if( h.hasMax ){
					apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max, unit, VariableType.Holding, Side.Long, false );
				}
				if( h.hasMin ){
					apicMin = new SimpleConstraint( folio_, ag, RelOp.Geq, h.min, unit, VariableType.Holding, Side.Long, false );
				}
			}			
		} else {
			//generic constraints needed			
			Period period = getPeriod( h.qual );
			if( isUnitRelative( cp, c ) ){
				if( needRefVariables ){
					if( h.hasMax ){
						// The reference term sits inside the entries, so the right-hand side is 0.
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Long, true, period, h.max);
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , 0.0, unit );
					}
					if( h.hasMin ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Long, true, period, h.min);
						apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Geq , 0.0, unit );
					}					
				} else {
					if( h.hasMax ){
						// The bound scaled by refsize goes on the right-hand side; the minMax
						// argument has no effect because no reference term is added.
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Long, false, period, h.max);
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , h.max * refsize, unit );
					}
					if( h.hasMin ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Long, false, period, h.min);
						apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Geq , h.min * refsize, unit );
					}
				}
			} else {
				// Absolute bounds are used directly as the right-hand side.
				if( h.hasMax ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.Long, false, period, h.max * refsize);
					apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Leq , h.max, unit );
				}
				if( h.hasMin ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.Long, false, period, h.min * refsize);
					apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Geq , h.min, unit );
				}
			}
		}
		retVal.put( "apicMin", apicMin );
		retVal.put( "apicMax", apicMax );
		retVal.put( "apicMaxSup", apicMaxSup );
		return retVal;
	}

	/**
	 * Short-side counterpart of the long-exposure limit, with the same branches.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureLimitShortExposureConstraint( AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
			 Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, ConstraintProperties cp, Constraint c ) {		
		com.bravivex.portfolioprecision2.Constraint apicMin = null;
		com.bravivex.portfolioprecision2.Constraint apicMax = null;
		com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
		Units unit = Units.Absolute;
		
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		if( compositeSet_.size() == 0 ) {//nothing to pool
			AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark );
			if( isUnitRelative( cp, c ) ){
				Period period = getPeriod( h.qual );
				if( needRefVariables ){
					if( h.hasMax ){
						apicMax = buildGenericConstraint( period, Side.Short, false, RelOp.Leq, ag, h.max );
					}
					if( h.hasMin ){
						apicMin = buildGenericConstraint( period, Side.Short, false, RelOp.Geq, ag, h.min );
					}	
				}
				else {
					if( h.hasMax ){ 
						apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max * refsize, unit, VariableType.Holding, Side.Short, false );
					}
					if( h.hasMin ){
						apicMin = new SimpleConstraint( folio_, ag, RelOp.Geq, h.min * refsize, unit, VariableType.Holding, Side.Short, false );
					}
				}
			} else {
				if( h.hasMax ){
					apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max, unit, VariableType.Holding, Side.Short, false );
				}
				if( h.hasMin ){
					apicMin = new SimpleConstraint( folio_, ag, RelOp.Geq, h.min, unit, VariableType.Holding, Side.Short, false );
				}
			}					

		} else {
			//generic constraints needed
			Period period = getPeriod( h.qual );
			if( isUnitRelative( cp, c ) ){
				if( needRefVariables ){
					if( h.hasMax ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Short, true, period, h.max);
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , 0.0, unit );
					}
					if( h.hasMin ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Short, true, period, h.min);
						apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Geq , 0.0, unit );
					}					
				} else {
					if( h.hasMax ){
						//non-grouped relative
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Short, false, period, h.max );
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , h.max * refsize, unit );
					}
					if( h.hasMin ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Short, false, period, h.min);
						apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Geq , h.min * refsize, unit );
					}
				}
			} else {
				if( h.hasMax ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.Short, false, period, h.max * refsize );
					apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Leq , h.max, unit );
				}
				if( h.hasMin ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.Short, false, period, h.min * refsize );
					apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Geq , h.min, unit );
				}
			}
		}
		retVal.put( "apicMin", apicMin );
		retVal.put( "apicMax", apicMax );
		retVal.put( "apicMaxSup", apicMaxSup );
		return retVal;
	}

	/**
	 * Absolute-exposure counterpart with the abs flag set. Only a max is built, so apicMin is
	 * always null.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureLimitAbsoluteExposureConstraint( AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
			 Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, ConstraintProperties cp, Constraint c) {
		com.bravivex.portfolioprecision2.Constraint apicMin = null;
		com.bravivex.portfolioprecision2.Constraint apicMax = null;
		com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
		Units unit = Units.Absolute;

		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		if( compositeSet_.size() == 0 ){
			AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark );
			if( isUnitRelative( cp, c ) ){
				Period period = getPeriod( h.qual );
				if( needRefVariables ){
					if( h.hasMax ){
						apicMax = buildGenericConstraint( period, Side.All, true, RelOp.Leq, ag, h.max );
					}	
				}
				else {
					if( h.hasMax ){ 
						apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max * refsize, unit, VariableType.Holding, Side.All, true );		
					}
				}
			} else {
				if( h.hasMax ){
					apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max, unit, VariableType.Holding, Side.All, true );
				}
			}
			//note: absolute exposures should never have min values
		} else {
			//generic constraints needed
			Period period = getPeriod( h.qual );
			if( isUnitRelative( cp, c ) ){
				if( needRefVariables ){
					if( h.hasMax ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.All, true, period, h.max);
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , 0.0, unit );
					}					
				} else {
					if( h.hasMax ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.All, false, period, h.max );
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , h.max * refsize, unit );
					}
				}
			} else {
				if( h.hasMax ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.All, false, period, h.max  * refsize);
					apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Leq , h.max, unit );
				}
			}
		}
		retVal.put( "apicMin", apicMin );
		retVal.put( "apicMax", apicMax );
		retVal.put( "apicMaxSup", apicMaxSup );
		return retVal;
	}


   /**
    * Holding limit for a future period on the plain or active copies. Relative bounds go through
    * the reference asset or refsize; absolute bounds become a range, an equality or single-sided
    * constraints.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureLimitHoldingConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark,
         final MinMaxHolder h, final ConstraintProperties cp, boolean doGrandFatherBnds, Constraint c) {
      Units u = Units.Absolute;
      com.bravivex.portfolioprecision2.Constraint apicMin = null;
      com.bravivex.portfolioprecision2.Constraint apicMax = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark);
      if (isUnitRelative(cp, c)) {
         Period period = getPeriod(h.qual);
         if (needRefVariables) {
            Asset refSize = refAssets_.get(period);
            // Example: a max of 0.05 with a reference asset worth 1,000,000 gives holdings -
            // 50,000 <= 0.
            if (h.hasMax) {
               AssetGroup ag2 = makeCopy(ag);
               ag2.addTo(refSize, -h.max);
               apicMax = new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Leq, 0.0, u);
            }
            if (h.hasMin) {
               AssetGroup ag2 = makeCopy(ag);
               ag2.addTo(refSize, -h.min);
               apicMin = new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Geq, 0.0, u);
            }
         } else {
            if (h.hasMax) {
               apicMax = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Leq, h.max * refsize, u);
            }
            if (h.hasMin) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Geq, h.min * refsize, u);
            }
         }
      } else {
         if (h.hasMax && h.hasMin) {
            if (Double.compare(h.min, h.max) == 0 && !doGrandFatherBnds) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Eq, h.max, u);
               apicMaxSup = apicMin;
            } else {
               apicMin = new SimpleRangeConstraint(folio_, ag, f_e_entries, h.min, h.max, u);
               apicMaxSup = apicMin;
            }
         } else {
            if (h.hasMax) {
               apicMax = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Leq, h.max, u);
            }
            if (h.hasMin) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Geq, h.min, u);
            }
         }
      }
      retVal.put("apicMin", apicMin);
      retVal.put("apicMax", apicMax);
      retVal.put("apicMaxSup", apicMaxSup);
      return retVal;
   }

   /**
    * Long or short holding limit for a future period, with the side passed in. Relative bounds use
    * buildGenericConstraint or refsize; absolute bounds become a range, an equality or single
    * sides.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureLimitLSHoldingConstraint(AssetGroup assetGroup, Benchmark bmark, final MinMaxHolder h,
         final ConstraintProperties cp, boolean doGrandFatherBnds, Side side, Constraint c) {
      boolean abs = false;
      Units u = Units.Absolute;
      com.bravivex.portfolioprecision2.Constraint apicMin = null;
      com.bravivex.portfolioprecision2.Constraint apicMax = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark);
      if (isUnitRelative(cp, c)) {
         Period period = getPeriod(h.qual);
         if (needRefVariables) {
            if (h.hasMax)
               apicMax = buildGenericConstraint(period, side, false, RelOp.Leq, ag, h.max);
            if (h.hasMin)
               apicMin = buildGenericConstraint(period, side, false, RelOp.Geq, ag, h.min);
         } else {
            if (h.hasMax)
               apicMax = new SimpleConstraint(folio_, ag, RelOp.Leq, h.max * refsize, u, VariableType.Holding, side, abs);
            if (h.hasMin)
               apicMin = new SimpleConstraint(folio_, ag, RelOp.Geq, h.min * refsize, u, VariableType.Holding, side, abs);
         }
      } else {
         if (h.hasMax && h.hasMin) {
            if (Double.compare(h.min, h.max) == 0 && !doGrandFatherBnds) {
               apicMin = new SimpleConstraint(folio_, ag, RelOp.Eq, h.max, u, VariableType.Holding, side, abs);
               apicMaxSup = apicMin;
            } else {
               apicMin = new SimpleRangeConstraint(folio_, ag, h.min, h.max, u);
               apicMaxSup = apicMin;
            }
         } else {
            if (h.hasMax) {
               apicMax = new SimpleConstraint(folio_, ag, RelOp.Leq, h.max, u, VariableType.Holding, side, abs);
            }
            if (h.hasMin) {
               apicMin = new SimpleConstraint(folio_, ag, RelOp.Geq, h.min, u, VariableType.Holding, side, abs);
            }
         }
      }
      retVal.put("apicMin", apicMin);
      retVal.put("apicMax", apicMax);
      retVal.put("apicMaxSup", apicMaxSup);
      return retVal;
   }

   /**
    * Absolute holding limit for a future period. Only a max is built, over absolute values on all
    * sides.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureLimitAbsHoldingConstraint(AssetGroup assetGroup, Benchmark bmark, final MinMaxHolder h,
         final ConstraintProperties cp, Constraint c) {
      Units u = Units.Absolute;
      com.bravivex.portfolioprecision2.Constraint apicMin = null;
      com.bravivex.portfolioprecision2.Constraint apicMax = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark);
      if (isUnitRelative(cp, c)) {
         Period period = getPeriod(h.qual);
         if (needRefVariables) {
            if (h.hasMax)
               apicMax = buildGenericConstraint(period, Side.All, true, RelOp.Leq, ag, h.max);
         } else {
            if (h.hasMax)
               apicMax = new SimpleConstraint(folio_, ag, RelOp.Leq, h.max * refsize, u, VariableType.Holding, Side.All, true);
         }
      } else {
         if (h.hasMax)
            apicMax = new SimpleConstraint(folio_, ag, RelOp.Leq, h.max, u, VariableType.Holding, Side.All, true);
      }

      retVal.put("apicMin", apicMin);
      retVal.put("apicMax", apicMax);
      retVal.put("apicMaxSup", apicMaxSup);
      return retVal;
   }

   /**
    * Trade limit for a future period on transaction copies. Relative bounds use the reference
    * asset or refsize. Absolute bounds with both sides become an equality when equal (there is no
    * grandfather check here) or a range, also stored as apicMaxSup. A lone min is built only when
    * there is no max.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureLimitTradeConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
         final MinMaxHolder h, final ConstraintProperties cp, Constraint c) {
      Units u = Units.Absolute;
      com.bravivex.portfolioprecision2.Constraint apicMin = null;
      com.bravivex.portfolioprecision2.Constraint apicMax = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      AssetGroup ag = getPeriodTransactionAssetGroup(assetGroup, h.qual);
      if (isUnitRelative(cp, c)) {
         Period period = getPeriod(h.qual);
         if (needRefVariables) {
            Asset refSize = refAssets_.get(period);
            if (h.hasMax) {
               AssetGroup ag2 = makeCopy(ag);
               ag2.addTo(refSize, -h.max);
               apicMax = new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Leq, 0.0, u);
            }
            if (h.hasMin) {
               AssetGroup ag2 = makeCopy(ag);
               ag2.addTo(refSize, -h.min);
               apicMin = new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Geq, 0.0, u);
            }
         } else {
            if (h.hasMax) {
               apicMax = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Leq, h.max * refsize, u);
            }
            if (h.hasMin) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Geq, h.min * refsize, u);
            }
         }
      } else {
         if (h.hasMax && h.hasMin) {
            if (Double.compare(h.min, h.max) == 0) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Eq, h.max, u);
            } else {
               apicMin = new SimpleRangeConstraint(folio_, ag, f_e_entries, h.min, h.max, u);
            }
            apicMaxSup = apicMin;
         } else {
            if (h.hasMax) {
               apicMax = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Leq, h.max, u);
            } else {
               if (h.hasMin) {
                  apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Geq, h.min, u);
               }
            }
         }
      }
      retVal.put("apicMin", apicMin);
      retVal.put("apicMax", apicMax);
      retVal.put("apicMaxSup", apicMaxSup);
      return retVal;
   }


   /**
    * Turnover limit for a future period: the sum of absolute trades on transaction copies stays at
    * or below max, relative through the reference asset or refsize. The caller only calls it when
    * a max exists.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureTurnoverConstraint(AssetGroup assetGroup, final MinMaxHolder h, final ConstraintProperties cp,
         Constraint c) {
      Units u = Units.Absolute;
      com.bravivex.portfolioprecision2.Constraint apicMin = null;
      com.bravivex.portfolioprecision2.Constraint apicMax = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      AssetGroup ag = getPeriodTransactionAssetGroup(assetGroup, h.qual);
      if (isUnitRelative(cp, c)) {
         Period period = getPeriod(h.qual);
         if (needRefVariables) {
            apicMax = buildGenericConstraint(period, Side.All, true, RelOp.Leq, ag, h.max);
         } else {
            apicMax = new SimpleConstraint(folio_, ag, RelOp.Leq, h.max * refsize, u, VariableType.Holding, Side.All, true);
         }
      } else {
         apicMax = new SimpleConstraint(folio_, ag, RelOp.Leq, h.max, u, VariableType.Holding, Side.All, true);
      }
      retVal.put("apicMin", apicMin);
      retVal.put("apicMax", apicMax);
      retVal.put("apicMaxSup", apicMaxSup);
      return retVal;
   }

   /**
    * Buy or sell limit for a future period on transaction copies, with the side passed in; only a
    * max is built.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureLimitBuySellConstraint(AssetGroup assetGroup, final MinMaxHolder h, final ConstraintProperties cp,
         Side side, Constraint c) {
      Units u = Units.Absolute;
      com.bravivex.portfolioprecision2.Constraint apicMin = null;
      com.bravivex.portfolioprecision2.Constraint apicMax = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      AssetGroup ag = getPeriodTransactionAssetGroup(assetGroup, h.qual);
      if (isUnitRelative(cp, c)) {
         Period period = getPeriod(h.qual);
         if (needRefVariables) {
            apicMax = buildGenericConstraint(period, side, false, RelOp.Leq, ag, h.max);
         } else {
            apicMax = new SimpleConstraint(folio_, ag, RelOp.Leq, h.max * refsize, u, VariableType.Holding, side, false);
         }
      } else {
         apicMax = new SimpleConstraint(folio_, ag, RelOp.Leq, h.max, u, VariableType.Holding, side, false);
      }
      retVal.put("apicMin", apicMin);
      retVal.put("apicMax", apicMax);
      retVal.put("apicMaxSup", apicMaxSup);
      return retVal;
   }

   /**
    * Total-risk limit for a future period. Factor and specific weights default to 1.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureLimitTotalRiskConstraint(AssetGroup assetGroup, Benchmark bmark, final MinMaxHolder h,
         final ConstraintProperties cp, SelectionConstraint c) {
      com.bravivex.portfolioprecision2.Constraint apicMin = null;
      com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      String periodName = h.qual;
      Period period = getPeriod(periodName);
      // Risk uses the active qualification whenever the period has active variables, whether or
      // not a benchmark is passed.
      if (period.needsActiveVariables()) {
         periodName = qRepository_.getActiveQualification(periodName);
      }
      // The risk model is looked up under the same qualification chosen above.
      RiskModel rm = getRiskModel(c, cp, periodName);
      double factorWeight = 1.0;
      double specificWeight = 1.0;
      if (cp.getProperty(ConstraintProperties.Property.FACTOR_WEIGHT) != null)
         factorWeight = (Double) cp.getProperty(ConstraintProperties.Property.FACTOR_WEIGHT);
      if (cp.getProperty(ConstraintProperties.Property.SPECIFIC_WEIGHT) != null)
         specificWeight = (Double) cp.getProperty(ConstraintProperties.Property.SPECIFIC_WEIGHT);
      RiskUncertaintyModel rum = getRiskUncertaintyModel(cp, rm);
      AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark);
      if (isUnitRelative(cp, c)) {
         if (needRefVariables) {
            // risk(ag) - h.max * refSize <= 0
            GenericRiskTerm grTerm = new GenericRiskTerm(folio_, ag, rm, new Benchmark(folio_), factorWeight, specificWeight, rum);
            // With reference variables the limit reads risk - max times reference <= 0; otherwise
            // it is max times refsize, or the absolute max.
            Asset refSize = refAssets_.get(period);
            AssetGroup rhs = new AssetGroup();
            addToRelease(rhs);
            rhs.addTo(refSize, h.max);
            AssetTerm lt = new AssetTerm(folio_, rhs);
            TermEntry[] entries = new TermEntry[2];
            entries[0] = new TermEntry(grTerm, 1.0);
            entries[1] = new TermEntry(lt, -1.0);
            maxConstraint = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Leq, 0.0, Units.Absolute);
         } else {
            maxConstraint = new RiskConstraint(folio_, ag, h.max * refsize, Units.Absolute, rm, factorWeight, specificWeight, rum);
         }
      } else {
         if (h.hasMax)
            maxConstraint = new RiskConstraint(folio_, ag, h.max, Units.Absolute, rm, factorWeight, specificWeight, rum);
      }
      retVal.put("apicMin", apicMin);
      retVal.put("apicMax", maxConstraint);
      retVal.put("apicMaxSup", apicMaxSup);
      return retVal;
   }

   /**
    * Robust limit for a future period. One constraint is built, on the max side if present and on
    * the min side otherwise. The base set comes from the BASE_SET property and is cut to
    * robustMasterSet_, and a benchmark switches it to active holdings.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureRobustConstraint(AssetGroup assetGroup, Benchmark bmark, AssetSymbolGroup symbolGroup,
         final MinMaxHolder h,
         final ConstraintProperties cp, SelectionConstraint c) {
      RobustConstraint apicMin = null;
      RobustConstraint maxConstraint = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      String periodName = h.qual;
      Period period = getPeriod(periodName);
      // Only one side is modelled even when both bounds are set.
      double rhs = h.hasMax ? h.max : h.min;
      if (needRefVariables && isUnitRelative(cp, c)) {
         Asset refSize = refAssets_.get(period);
         // With relative units and reference variables, -bound times the reference is added to the
         // group passed in, which changes the caller's group, and the right-hand side becomes 0.
         assetGroup.addTo(refSize, -rhs);
         rhs = 0.0;
      }
      String id = (String) cp.getProperty(ConstraintProperties.Property.BASE_SET);
      AssetSet baseSet = toAssetSet(getAssetSymbolSet(ws_.getAssetSet(id), periodName));
      baseSet.restrictTo(robustMasterSet_);
      // KAPPA must be present; it is read as any Number.
      double kappa = ((Number) cp.getProperty(ConstraintProperties.Property.KAPPA)).doubleValue();
      RelOp op = h.hasMax ? RelOp.Leq : RelOp.Geq;
      AlphaUncertaintyModel am = ((com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint) c).getAlphaUncertaintyModel();
      // The alpha risk model is built from the constraint's uncertainty model and qualified for
      // the period; generated models are recorded in aumRiskModels_.
      RiskModel aumRM = RebalancingBase.getRiskModel(rb_, am, symbolGroup);
      if (h.qual != null)
         aumRM = qRepository_.getRiskModel(aumRM, periodName);
      if (am.getRiskModel() == null)
         aumRiskModels_.add(aumRM);
      RobustConstraint rlc;
      if (bmark != null)
         rlc = new RobustConstraint(folio_, baseSet, assetGroup, op, rhs, Units.Absolute, aumRM, kappa, bmark, VariableType.ActiveHolding);
      else
         rlc = new RobustConstraint(folio_, baseSet, assetGroup, op, rhs, Units.Absolute, aumRM, kappa);
      if (h.hasMax)
         maxConstraint = rlc;
      else
         apicMin = rlc;
      retVal.put("apicMin", apicMin);
      retVal.put("apicMax", maxConstraint);
      retVal.put("apicMaxSup", apicMaxSup);
      return retVal;
   }


  /*
   * Add constraints in a particular Group
   */
  protected void addGroupConstraint(SelectionConstraint c,
                                    MinMaxHolder h) {


    // Records the holder's value first, then dispatches on constraint type: period 0 goes to the
    // single-period builders and future periods to the modelFuture builders. Finally the bounds
    // are loosened for grandfathering, soft settings are applied, and the results are registered.
    constraintValues_.add(h.cvalue);

    ConstraintProperties cp = c.getProperties();

    AssetSymbolGroup symbolGroup = (AssetSymbolGroup) h.getGroup();

    AssetGroup aGroup = toAssetGroup(symbolGroup);
    Units units = null;

    // getUnits scales relative bounds by refsize in place, so it runs only for period 0. The
    // future builders do their own scaling and would double it otherwise.
    if (h.periodNumber == 0) {
      units = getUnits(cp, h, c);
    }

    // Resolve the benchmark once for all constraint kinds.
    String bmId = (String) cp.getProperty(ConstraintProperties.Property.BENCHMARK);
    // The benchmark copy stored for this holder's qualification, or null when none is named.
    Benchmark bm = bmId == null ? null : getBenchmark(bmId, h.qual);

    Object minCon = null;
    Object maxCon = null;

    com.bravivex.portfolioprecision2.Constraint apicMaxSup = null; // API only

    //
    // Grandfather Bounds
    //

    boolean doGrandFatherBnds = hasGrandFatherBnds(cp);

    // Share bounds on a single asset become currency. Example: 100 shares at 25 become 2,500. A
    // price at or below zero raises IllegalArgumentException, and other share bounds are left
    // unchanged.
    if (getUnit(cp) == Unit.SHARES) {
      // need to convert share constraints into dollar values...

      if ((getScope(cp) == Constraint.Scope.ASSET) && (symbolGroup.size() == 1)) {
        AssetSymbolGroup.Entry ae = symbolGroup.iterator().next();

        AssetSymbolGroup prices = RebalancingBase.getAssetSymbolGroup(rb_, rb_.getPriceGroup());
        AssetSymbol as = ae.symbol;
        as = qRepository_.getUnqualifiedAssetSymbol(ae.symbol);

        double price = prices.get(as);
        if (price <= 0) {
          throw new IllegalArgumentException("Can't find price of Asset " + ae.symbol.getID());
        }

        h.min *= price;
        h.max *= price;
        h.maxV *= price;
      }
    }

    // Defaults to an empty array if F_E_Entries were not loaded
    FactorExposureEntry[] F_E_Entries = h.F_E_Entries == null ? new FactorExposureEntry[0] :
        h.F_E_Entries;

    // build the new API constraints here
    //
    if (c instanceof LimitExposureConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      // Each branch below takes apicMin, apicMax and apicMaxSup from the map its builder returns.
      if (h.periodNumber == 0) {
        retVal =
            modelLimitExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, units, doGrandFatherBnds);
      } else {
        retVal =
            modelFutureLimitExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, cp, doGrandFatherBnds,
                c);

      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");


    } else if (c instanceof LimitLongExposureConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      if (h.periodNumber == 0) {
        retVal =
            modelLimitLongExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, units);
      } else {
        retVal =
            modelFutureLimitLongExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, cp, c);

      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    }

    else if (c instanceof LimitShortExposureConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      if (h.periodNumber == 0) {
        retVal =
            modelLimitShortExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, units);
      } else {
        retVal =
            modelFutureLimitShortExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, cp,
                c);
      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    }

    else if (c instanceof LimitAbsoluteExposureConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      if (h.periodNumber == 0) {
        retVal =
            modelLimitAbsoluteExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, units);
      } else {
        retVal =
            modelFutureLimitAbsoluteExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, cp,
                c);
      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    } else if (c instanceof LimitHoldingConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      if (h.periodNumber == 0) {
        retVal = modelLimitHoldingConstraint(aGroup, F_E_Entries, bm, h, units, doGrandFatherBnds);
      } else {
        retVal =
            modelFutureLimitHoldingConstraint(aGroup, F_E_Entries, bm, h, cp, doGrandFatherBnds, c);
      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    } else if (c instanceof LimitLongHoldingConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      if (h.periodNumber == 0) {
        retVal = modelLimitLongHoldingConstraint(aGroup, F_E_Entries, bm, h, units,
            doGrandFatherBnds);
      } else {
        retVal = modelFutureLimitLSHoldingConstraint(aGroup, bm, h, cp, doGrandFatherBnds,
            Side.Long, c);

      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    } else if (c instanceof LimitShortHoldingConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      if (h.periodNumber == 0) {
        retVal = modelLimitShortHoldingConstraint(aGroup, F_E_Entries, bm, h, units,
            doGrandFatherBnds);
      } else {
        retVal = modelFutureLimitLSHoldingConstraint(aGroup, bm, h, cp, doGrandFatherBnds,
            Side.Short, c);
      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    } else if (c instanceof LimitAbsoluteHoldingConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      if (h.periodNumber == 0) {
        retVal = modelLimitAbsoluteHoldingConstraint(aGroup, F_E_Entries, bm,
            h, units, doGrandFatherBnds);
      } else {
        retVal = modelFutureLimitAbsHoldingConstraint(aGroup, bm, h, cp, c);
      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    } else if (c instanceof LimitRelativeMarginalContributionToRiskConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
      if (h.periodNumber != 0) {
        throw new IllegalArgumentException(
            "LimitRelativeMarginalContributionToRiskConstraint is not yet supported in MultiPeriod APIs");
      }

      retVal = modelLimitRelativeMarginalContributionToRiskConstraint(aGroup, bm, h, units, cp,
          h.qual, c);

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    } else if (c instanceof LimitTradeConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;

      if (h.periodNumber == 0) {
        retVal = super.modelLimitTradeConstraint(aGroup, F_E_Entries, h, units);
      } else {
        retVal = modelFutureLimitTradeConstraint(aGroup, F_E_Entries, h, cp, c);
      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");
    } else if (c instanceof LimitTurnoverConstraint) {
      // Turnover is built only when a max exists; period 0 uses the units from getUnits.
      if (h.hasMax) {
        if (h.periodNumber == 0) {
          maxCon = new MaxTurnoverConstraint(folio_, aGroup, h.max, units);
        } else {
          Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;
          retVal = modelFutureTurnoverConstraint(aGroup, h, cp, c);

          minCon = retVal.get("apicMin");
          maxCon = retVal.get("apicMax");
          apicMaxSup = retVal.get("apicMaxSup");
        }
      }
    } else if (c instanceof LimitModelDeviationConstraint) {
      if (h.hasMax) {

        // Model-deviation, short-sell, long-short-ratio, weighted-average and relative marginal
        // risk contribution limits are supported only for period 0, and raise
        // IllegalArgumentException otherwise.
        if (h.periodNumber != 0) {
          throw new IllegalArgumentException("LimitModelDeviationConstraint is not yet supported " +
              "in MultiPeriod APIs");
        }

        maxCon = new BenchmarkDeviationConstraint(folio_, aGroup, h.max, units, bm);
      }

    } else if (c instanceof LimitBuyConstraint) {
      if (h.hasMax) {
        if (h.periodNumber == 0) {
          maxCon = new MaxBuyConstraint(folio_, aGroup, h.max, units);
        } else {
          // Only the max entry of the returned map is used.
          maxCon = modelFutureLimitBuySellConstraint(aGroup, h, cp, Side.Buy, c).get("apicMax");
        }
      }

    } else if (c instanceof LimitSellConstraint) {
      if (h.hasMax) {
        if (h.periodNumber == 0) {
          maxCon = new MaxSellConstraint(folio_, aGroup, h.max, units);
        } else {
          maxCon = modelFutureLimitBuySellConstraint(aGroup, h, cp, Side.Sell, c).get("apicMax");
        }
      }

    } else if (c instanceof LimitShortSellConstraint) {
      if (h.hasMax) {
        if (h.periodNumber != 0) {
          throw new IllegalArgumentException("LimitShortSellConstraint is not yet supported" +
              " in MultiPeriod APIs");
        }
        maxCon = new ShortSellConstraint(folio_, aGroup, h.max, units);

      }
    } else if (c instanceof LimitTotalRiskConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;

      if (h.periodNumber == 0) {
        retVal = super.modelLimitTotalRiskConstraint(aGroup, bm, h, units, cp, h.qual, c);
      } else {
        retVal = modelFutureLimitTotalRiskConstraint(aGroup, bm, h, cp, c);
      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");
    } else if (c instanceof LimitWeightedAvgConstraint) {

      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;

      if (h.periodNumber != 0) {
        throw new IllegalArgumentException("LimitWeightedAvgConstraint is not yet supported in " +
            "MultiPeriod APIs");
      }

      retVal = modelLimitWeightedAvgConstraint(aGroup, bm, h, units, cp, h.qual);

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");


    } else if (c instanceof com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint) {
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = null;

      if (h.periodNumber == 0) {
        retVal = super.modelRobustConstraint(aGroup, bm, symbolGroup, h, units, cp, h.qual, c);
      } else {
        retVal =
            modelFutureRobustConstraint(aGroup, bm, symbolGroup, h, cp, c);
      }

      minCon = retVal.get("apicMin");
      maxCon = retVal.get("apicMax");
      apicMaxSup = retVal.get("apicMaxSup");

    } else if (c instanceof LimitLongShortRatioConstraint) {

      if (h.periodNumber != 0) {
        throw new IllegalArgumentException("LimitLongShortRatioConstraint is not yet " +
            "supported in MultiPeriod APIs");
      }

      if (h.hasMax) {
        maxCon = new LongShortRatioConstraint(folio_, aGroup, RelOp.Leq, h.max);
      }
      if (h.hasMin) {
        minCon = new LongShortRatioConstraint(folio_, aGroup, RelOp.Geq, h.min);
      }
    } else {
      LOG.fatal("Unknown Constraint " + c);
    }

    // post-process grandfather bounds...
    //
    if (doGrandFatherBnds) {
      // Grandfathering is supported only for period 0. Each bound is moved so that the left-hand
      // side at the initial holdings satisfies it. Example: a max of 50,000 with 60,000 held at
      // the start becomes 60,000, and a min of 10,000 with 4,000 held becomes 4,000.
      Preconditions.checkArgument(h.periodNumber == 0, "Grand Fathering is not yet supported " +
          "in MultiPeriod APIs");

      if (maxCon instanceof SimpleConstraint) {
        SimpleConstraint scmax = (SimpleConstraint) maxCon;
        double ch = scmax.evaluateLhs(initialHoldings_);
        double rhs = scmax.getRhs();

        if (ch > rhs) {
          scmax.setRhs(ch);
        }
      }

      if (minCon instanceof SimpleConstraint) {
        SimpleConstraint scmin = (SimpleConstraint) minCon;
        double ch = scmin.evaluateLhs(initialHoldings_);
        double rhs = scmin.getRhs();

        if (ch < rhs) {
          scmin.setRhs(ch);
        }
      }

      // A range can be widened on both sides.
      if (minCon instanceof SimpleRangeConstraint) {
        SimpleRangeConstraint srcmin = (SimpleRangeConstraint) minCon;
        double ch = srcmin.evaluateLhs(initialHoldings_);
        double maxrhs = srcmin.getMaxRhs();
        double minrhs = srcmin.getMinRhs();
        if (ch > maxrhs) {
          srcmin.setMaxRhs(ch);
        }

        if (ch < minrhs) {
          srcmin.setMinRhs(ch);
        }
      }

      if (minCon instanceof com.bravivex.portfolioprecision2.GenericConstraint) {
        com.bravivex.portfolioprecision2.GenericConstraint scmin =
            (com.bravivex.portfolioprecision2.GenericConstraint) minCon;
        double ch = scmin.evaluateLhs(initialHoldings_);
        double rhs = scmin.getRhs();

        if (ch < rhs) {
          scmin.setRhs(ch);
        }
      }

      if (maxCon instanceof BenchmarkDeviationConstraint) {
        BenchmarkDeviationConstraint scmax = (BenchmarkDeviationConstraint) maxCon;
        double ch = scmax.evaluateLhs(initialHoldings_);
        double rhs = scmax.getRhs();

        if (ch > rhs) {
          scmax.setRhs(ch);
        }
      }

      if (maxCon instanceof ActiveRiskConstraint) {
        ActiveRiskConstraint scmax = (ActiveRiskConstraint) maxCon;
        double ch = scmax.evaluateLhs(initialHoldings_);
        double rhs = scmax.getRhs();

        if (ch > rhs) {
          scmax.setRhs(ch);
        }
      }

      if (maxCon instanceof RMCARConstraint) {
        RMCARConstraint scmax = (RMCARConstraint) maxCon;
        double ch = scmax.evaluateLhs(initialHoldings_);
        double rhs = scmax.getRhs();

        if (ch > rhs) {
          scmax.setRhs(ch);
        }
      }

      if (maxCon instanceof com.bravivex.portfolioprecision2.GenericConstraint) {
        com.bravivex.portfolioprecision2.GenericConstraint scmax =
            (com.bravivex.portfolioprecision2.GenericConstraint) maxCon;
        double ch = scmax.evaluateLhs(initialHoldings_);
        double rhs = scmax.getRhs();

        if (ch > rhs) {
          scmax.setRhs(ch);
        }
      }

    }


    // Soft settings apply only when there are no grandfather bounds.
    if ((!doGrandFatherBnds) && (minCon instanceof SoftConstraint)) {
      setSoftConstraint((SoftConstraint) minCon, h);
    }

    if ((!doGrandFatherBnds) && (maxCon instanceof SoftConstraint)) {
      setSoftConstraint((SoftConstraint) maxCon, h);
    }

    // When nothing is built, this is logged, but the holder still records null constraints.
    if ((minCon == null) && (maxCon == null)) {
      LOG.fatal("Didn't apply Constraint" + c);
    }

    // Falls back to the range or equality when there is no separate max.
    h.cvalue.setApiConstraints((com.bravivex.portfolioprecision2.Constraint) minCon, maxCon ==
        null ?
        apicMaxSup : (com.bravivex.portfolioprecision2.Constraint) maxCon);

    collectConstraint((com.bravivex.portfolioprecision2.Constraint) minCon);
    collectConstraint((com.bravivex.portfolioprecision2.Constraint) maxCon);

    addToHierarchy((com.bravivex.portfolioprecision2.Constraint) minCon, c);
    addToHierarchy((com.bravivex.portfolioprecision2.Constraint) maxCon, c);


    setConstraintName((com.bravivex.portfolioprecision2.Constraint) minCon, h, c);
    setConstraintName((com.bravivex.portfolioprecision2.Constraint) maxCon, h, c);


  }

    /**
     * Returns the repository's copy of the asset for this qualification. When add is true, a
     * missing copy is created with zero numeric arguments and registered; when add is false, a
     * missing copy yields null.
     */
    @Override
    protected com.bravivex.portfolioprecision2.Asset getApiAsset(com.bravivex.portfolioprecision.Asset asset,
            String qual, boolean add) {
        com.bravivex.portfolioprecision2.Asset as = qRepository_.getApiAsset(asset, qual);
        if (as == null) {
            if (add) {
                as = new com.bravivex.portfolioprecision2.Asset(folio_, getApiAssetSymbol(asset, qual), 0.0, 0.0, 0.0,
                        0.0, asset.isHeldShortAndTaxedAsLong());
                qRepository_.putPrefDefAsset(asset, qual, as);
                LOG.debug("Created Asset " + as.getID());
            }
        }
        return as;
    }

    @Override
    protected AssetSymbol getApiAssetSymbol(com.bravivex.portfolioprecision.Asset asset, String qual) {
        // Qualifies the asset's base symbol for the given qualification.
        return qRepository_.getAssetSymbol(RebalancingBase.getAssetSymbol(rb_, asset), qual);
    }

    /**
     * Each member of the set gets weight 1.
     */
    @Override
    protected AssetSymbolGroup getAssetSymbolGroup(com.bravivex.portfolioprecision.AssetSet g, String qual) {
        AssetSymbolSet asg = getAssetSymbolSet(g, qual);
        AssetSymbolGroup ag = new AssetSymbolGroup();
        for (AssetSymbolSet.Iterator iterator = asg.iterator(); iterator.hasNext();) {
            AssetSymbol asym = iterator.next();
            ag.put(asym, 1.0);
        }
        return ag;
    }

    /**
     * Internal groups are swapped for their per-period version, converted to symbols, then
     * qualified.
     */
    @Override
    protected AssetSymbolGroup getAssetSymbolGroup(Group g, String period) {
        g = translateGroup(g, period);
        AssetSymbolGroup ag = RebalancingBase.getAssetSymbolGroup(rb_, g);
        AssetSymbolGroup asg = qRepository_.getAssetSymbolGroup(ag, period);
        return asg;
    }

    /**
     * Predefined sets are recognized by identity and taken from the repository per period. The
     * local universe is stored once under the empty qualification and qualified here; other sets
     * are converted and then qualified.
     */
    @Override
    protected AssetSymbolSet getAssetSymbolSet(com.bravivex.portfolioprecision.AssetSet g, String period) {
        AssetSymbolSet asg = null;
        if (g == ws_.getAccountSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountSet(), period);
        } else if (g == ws_.getLocalUniverseSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getLocalUniverseSet(), "");
            asg = qRepository_.getQualifiedLocalUniverseSet(asg, period);
        } else if (g == ws_.getAccountLongSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountLongSet(), period);
        } else if (g == ws_.getAccountShortSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountShortSet(), period);
        } else {
            asg = RebalancingBase.getAssetSymbolSet(rb_, g);
            asg = qRepository_.getAssetSymbolSet(asg, period);
        }
        return asg;
    }

    @Override
    protected double getBudgetSize() {
        // The budget size comes from the account, not from refsize.
        return rb_.getAccount().getBudgetSize();
    }

    /**
     * Returns the period's holdings in shares, leaving out tiny values. For non-blank periods with
     * transaction or active variables it also prices those copies and stores their currency values
     * (shares times price) in the two tables. A blank period name returns only the base holdings.
     */
    protected Holdings getOptimizedHoldings(String period) {
        ArrayList<AssetValue> assetvalues = new ArrayList<AssetValue>();

        // Fill out Base Holdings
        for (com.bravivex.portfolioprecision2.Asset asset : qRepository_.getAssets(period)) {
            // Base holdings stay in shares, while the tables below store currency.
            if (Unit.isTinyHolding(asset.getOptimizedShares()) == false) {
                com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(asset);
                assetvalues.add(new AssetValue(as, asset.getOptimizedShares()));
            }
        }

        // Setting the price on each transaction copy is a side effect that persists after this
        // call.
        if (StringUtils.isNotBlank(period) && getPeriod(period).needsTransactionVariables()) {
            // Fill out Trans Holdings (Optional)
            for (com.bravivex.portfolioprecision2.Asset transAsset : qRepository_
                    .getAssets(qRepository_.getTransactionQualification(period))) {
                com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(transAsset);
                double price = prices.getComposition(as);
                transAsset.setPrice(price);
                if (!Unit.isTinyHolding(transAsset.getOptimizedShares())) {
                    optimizedTransHoldings.put(period, as, transAsset.getOptimizedShares() * price);
                }
            }
        }
        if (StringUtils.isNotBlank(period) && getPeriod(period).needsActiveVariables()) {
            // Fill out Active Holdings (Optional)
            for (com.bravivex.portfolioprecision2.Asset activeAsset : qRepository_
                    .getAssets(qRepository_.getActiveQualification(period))) {
                com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(activeAsset);
                double price = prices.getComposition(as);
                activeAsset.setPrice(price);
                if (!Unit.isTinyHolding(activeAsset.getOptimizedShares())) {
                    optimizedActiveHoldings.put(period, as, activeAsset.getOptimizedShares() * price);
                }
            }
        }

        return new NontaxableHoldings(assetvalues);
    }

    /**
     * Internal references are replaced by the rebalancing's per-period group (benchmark, alpha or
     * beta) or by the shared price and round-lot groups. Any other internal reference raises
     * IllegalArgumentException, and ordinary groups pass through.
     */
    private Group translateGroup(Group g, String periodName) {
        if (g instanceof InternalRef) {
            if (g == ws_.getRebalancingBenchmark()) {
                return mprb_.getBenchmark(periodName);
            } else if (g == ws_.getRebalancingAlphaGroup()) {
                return mprb_.getAlphaGroup(periodName);
            } else if (g == ws_.getRebalancingBetaGroup()) {
                return mprb_.getBetaGroup(periodName);
            } else if (g == ws_.getRebalancingPriceGroup()) {
                return mprb_.getPriceGroup();
            } else if (g == ws_.getRebalancingRoundLotGroup()) {
                return mprb_.getRoundLotGroup();
            } else {
                throw new IllegalArgumentException("Unsupported Internal Group " + g.getIdentity());
            }
        } else {
            return g;
        }
    }

    /**
     * Top-level pass over the strategy's constraints. Disabled constraints and constraints inside
     * a container are skipped; logical-or containers build their members in
     * addLogicalOrConstraint.
     */
    private void addConstraints(SubElementSet<Constraint> constraints) {
        for (Constraint c : constraints.getSubElements()) {
            if (!c.isEnabled()) {
                continue;
            }
            if (Constraint.getContainer(c) != null) {
                continue;
            }
            if (c instanceof com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint) {
                addLogicalOrConstraint((com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint) c);
            } else {
                addBasicConstraint(c);
            }
        }
    }

    com.bravivex.portfolioprecision.Asset getWorkspaceAsset(com.bravivex.portfolioprecision2.Asset asset) {
        return qRepository_.getWsAsset(asset);
    }

    /**
     * Benchmarks are stored per id and qualification by generateBenchmarks.
     */
    @Override
    protected Benchmark getBenchmark(String bmId, String period) {
        return qRepository_.getPrefDefbenchmark(bmId, period);
    }

    protected Set<com.bravivex.portfolioprecision2.Asset> getPeriodAssetSet(String periodName) {
        return qRepository_.getAssets(periodName);
    }

    /**
     * Translates the group for the period, but reads the share unit from the group passed in.
     */
    protected Benchmark getBenchmark(Group g, String period) {
        Group g2 = translateGroup(g, period);
        // The unit is taken from the group as passed in, not the translated one
        boolean isShare = g.getUnit() == Unit.SHARES;
        Benchmark bmark = buildBenchmark(g2, isShare, 1.0);

        // For a non-empty scalable group, the benchmark weight becomes the rebalancing's benchmark
        // size.
        if (g2 instanceof ScalableGroup) {
            if (g2.getAssetCount() != 0) {
                bmark.setBenchmarkWeight(rb_.getBenchmarkSize());
            }
        }
        return bmark;
    }

    /**
     * Builds one benchmark per group and stores a per-period copy for every period under the
     * group's identity, keyed by the empty string for period 0. Asset sets in the map are not
     * turned into benchmarks.
     */
    protected void generateBenchmarks(Map<ReferencedElement, String> bgroups) {
        for (Map.Entry<ReferencedElement, String> e : bgroups.entrySet()) {
            ReferencedElement g = e.getKey();
            String periodName = e.getValue();
            if (g instanceof Group) {
                Benchmark benchmark = getBenchmark((Group) g, periodName);
                for (Map.Entry<String, Period> periodEntry : periods.entrySet()) {
                    Period p = periodEntry.getValue();
                    String periodKey = periodEntry.getKey();
                    if (p.getPeriodNumber() == 0) {
                        periodKey = "";
                    }
                    Benchmark nb = getPeriodBenchmark(benchmark, periodKey);
                    qRepository_.putPrefDefBenchmark(g.getIdentity(), periodKey, nb);
                }
                // The source benchmark is released once every period has its own copy.
                benchmark.release();
            }
        }
    }

    /**
     * Maps each benchmark member to its copy in the period.
     */
    protected Benchmark getPeriodBenchmark(Benchmark bg, String periodName) {
        Benchmark bmark = new Benchmark(folio_);
        String lubasename = "LOCAL_UNIVERSE_";
        for (AssetGroup.Iterator iterator = bg.iterator(); iterator.hasNext();) {
            AssetGroup.Entry av = iterator.next();
            AssetSymbol as = av.asset.getAssetSymbol();
            com.bravivex.portfolioprecision.Asset ma = RebalancingBase.findAsset(rb_, as);
            com.bravivex.portfolioprecision2.Asset a = getApiAsset(ma, periodName, false);
            // Missing copies are created with price 1.
            if (a == null) {
                a = getApiAsset(ma, periodName, true);
                a.setPrice(1.0);
                // Without grandfathering, such copies are pinned to zero, so they add no holdings.
                if (!strategy_.isAllowGrandfathering()) {
                    SimpleConstraint sc = new SimpleConstraint(folio_, a, RelOp.Eq, 0.0, Units.Absolute,
                            VariableType.Holding);
                    sc.setName(lubasename + a.getID());
                }
            }
            bmark.addTo(a, av.weight);
        }
        return bmark;
    }

    /**
     * The set-based overloads raise IllegalAccessError; this class builds benchmarks only through
     * the map-based version.
     */
    @Override
    protected void generateBenchmarks(Set<Group> bgroups) {
        throw new IllegalAccessError("This method should not have been called");
    }

    @Override
    protected void generateBenchmarksFromAccountAssetSets(Set<com.bravivex.portfolioprecision.AssetSet> bgroups) {
        throw new IllegalAccessError("This method should not have been called");
    }
}
