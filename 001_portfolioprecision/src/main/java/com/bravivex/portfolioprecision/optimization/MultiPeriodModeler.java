package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.utilities.collections.CustomTable;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds one holdings, transaction, active and reference-size variable set per period and links
 * them with equality constraints in period order.
 */
class MultiPeriodModeler extends AbstractPortfolioModeler {

  private LinkedHashMap<String, Period> periods;


  private MultiPeriodRebalancingSolution solution_;

  private Map<Period, AssetSet> activeAssets_;
  private Map<Period, AssetSet> transactionAssets_;
  private Map<Period, AssetSet> periodAssets_;

  private Map<Period, Asset> refAssets_;
  private Map<String, com.bravivex.portfolioprecision.Asset> newAssets;

  private MultiPeriodRebalancing mprb_;
  private double refsize ;
  private boolean needRefVariables = false;

  private String periodNamesList = "";

  private Group prices = null;

  CustomTable<String, com.bravivex.portfolioprecision.Asset, Double> optimizedTransHoldings = new CustomTable<>();
  CustomTable<String, com.bravivex.portfolioprecision.Asset, Double> optimizedActiveHoldings = new CustomTable<>();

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
    // Every period gets its own empty set up front, so later get(period) lookups never return
    // null.
    for (Period period : periods.values()) {
      activeAssets_.put(period, new AssetSet());
      transactionAssets_.put(period, new AssetSet());
      periodAssets_.put(period, new AssetSet());
    }

    refsize = rb_.getReferenceSize();

    addToRelease(newAssets);
    addToRelease(refAssets_);

    addToRelease(activeAssets_);
    addToRelease(transactionAssets_);
    addToRelease(periodAssets_);

    // Must run before the loop, because the reference-size flag applies to all periods at once.
    detectRefSizeVariables();

    for (Map.Entry<String, Period> e : periods.entrySet()) {
      Period period = e.getValue();
      Pair<String, Boolean> pair = detectActiveVariables(period);

      period.setNeedsActiveVariables(pair.getRight());

      // A benchmark already set on the period is kept; a detected one only fills a null name.
      if (!Strings.isNullOrEmpty(pair.getLeft()) && period.getBenchmarkName() == null) {
        period.setBenchmarkName(pair.getLeft());
      }
      // Each name gets a leading comma, e.g. periods "P0" and "P1" give ",P0,P1".
      periodNamesList += "," + e.getKey();
    }
  }

  /**
   * Sets one flag for the whole run: any period with a non-null estimated-return reference, cash
   * injection or injection account makes every non-zero period get a reference-size variable.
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
    // Period 0 holds the initial portfolio and never gets active variables.
    if (period.getPeriodNumber() == 0) {
      return Pair.of("", false);
    }

    Strategy stg = rb_.getStrategy();

    //If the period contains an active objective use its benchmark
    for (ObjectiveTerm ot : stg.getActiveObjective().getObjectiveTerms()) {
      // The first matching term with a benchmark wins, and objective terms take precedence over
      // selection constraints.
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
      if (!c.isEnabled()) {
        continue;
      }

      if (c instanceof SelectionConstraint) {
        if (((SelectionConstraint) c).hasPeriod(period.getIdentity())) {
          ConstraintProperties cp = c.getProperties();
          String bname = (String) cp.getProperty(ConstraintProperties.Property.BENCHMARK);
          if (bname != null) {
            return Pair.of(bname, true);
          }
        }
      }
    }

    return Pair.of("", false);
  }

  @SuppressWarnings("CPD-START")
  @Override
  protected void setupFolio(Environment env) {


    // Create the new environment and folio
    this.env = env;

    // The portfolio is sized by the fixed reference size; later periods can replace it with
    // per-period reference variables.
    folio_ = new Portfolio(env, "LibraMultiPeriodPortfolio", refsize);

    MultiPeriodRebalancing mprb = (MultiPeriodRebalancing) rb_;
    // Set the Date
    Date rebDate = rb_.getDate();
    // Date falls back from the rebalancing, to the workspace, to the current time.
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

    qRepository_ = new QualificationRepository (this.env);

    addHoldings();
    initialHoldings_ = folio_.getInitialHoldings();

    addToRelease(initialHoldings_);


    // Must precede addReferencedConstraints, which reads the per-period and reference assets this
    // fills.
    addLocalUniverse(mprb.getAssets());
    buildBenchmarks();



    setNonTaxableAssets();
    createMasterSets(false);

    // this goes before any constraints
    addDefaultGroups();

    addOptions(true);


    objectiveHierarchy_ = new com.bravivex.portfolioprecision2.ObjectiveHierarchy(folio_);

    addObjective();

    addReferencedConstraints();

    hierarchy_ = new com.bravivex.portfolioprecision2.ConstraintHierarchy(folio_, rb_.isUseMemento());
    addConstraints(strategy_.getConstraintSubElementSet());

    // Build Cash AssetSymbols for each unique qualification
    Set<String> quals = Sets.newLinkedHashSet();
    // Period 0 uses the empty qualification, matching the name addLocalUniverse gives it; the
    // linked set keeps period order and drops repeats.
    periods.values().stream().forEach(p -> {
      if (p.getPeriodNumber() == 0) {
        quals.add("");
      } else {
        quals.add(p.getIdentity());
      }
    });
    addCashAssets(quals);

  }

  protected void addReferencedElement(Map<ReferencedElement, String> bgroups, String id) {

    // A group takes precedence over an asset set with the same id; an id matching neither is
    // ignored.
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
    // Keyed by benchmark, so a benchmark used by several terms keeps the period of the last one;
    // an empty period means not period-specific.
    Map<ReferencedElement, String> bgroups = Maps.newLinkedHashMap();
    Objective obj = strategy_.getActiveObjective();
    if (obj != null) {
      // Add the benchmarks to the benchmark group
      for (ObjectiveTerm ot : obj.getObjectiveTerms()) {
        if (ot instanceof RiskTerm) {
          RiskTerm rot = (RiskTerm) ot;
          if (rot.getBenchmark() != null) {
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

    if (!strategy_.isIgnoreCompliance()) {
      LOG.info("Compliance Account not yet supported in Multi Period APIs");
    }

    // Add the referenced groups to the benchmark groups
    for (Constraint c : strategy_.getConstraintSubElementSet().getSubElements()) {
      if (c.isEnabled() && c instanceof SelectionConstraint) {
        ConstraintProperties cp = c.getProperties();
        String bname = (String) cp.getProperty(ConstraintProperties.Property.BENCHMARK);
        if (bname != null) {
          addReferencedElement(bgroups, bname);
        }
      }
    }

    if (rb_.getBenchmark() != null) {
      bgroups.put(ws_.getRebalancingBenchmark(), "");
    }

    generateBenchmarks(bgroups);
  }


  private void addReferencedConstraints() {

    // Assumes periods iterate in ascending period number with period 0 first.
    String prevPeriodName = "";
    String periodName = "";
    Period prevPeriod = null;
    Period period = null;

    for (Map.Entry<String, Period> e : periods.entrySet()) {

      // Left unchanged for period 1, so its previous name stays "", the qualification of period 0.
      if (e.getValue().getPeriodNumber() > 1) {
          prevPeriodName = periodName;
      }

      // prevPeriod stays null for period 0, which the reference-size step skips.
      if (e.getValue().getPeriodNumber() > 0) {
        prevPeriod = period;
      }

      periodName = e.getKey();
      period = e.getValue();

      // Active holdings: holdings less the benchmark weight scaled by the reference size
      if (period.needsActiveVariables()) {

        Group bm = ws_.getGroup(period.getBenchmarkName());
        Group g2 = translateGroup(bm, periodName) ;
        AssetSymbolGroup bmWeights = g2.getPercentGroup(g2, prices);


        AssetSet.Iterator iterator = activeAssets_.get(period).iterator();
        while (((Iterator) iterator).hasNext()) {
          Asset wb = (Asset) ((Iterator) iterator).next();
          SimpleConstraint con = null;
          com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(wb);
          Asset  w = qRepository_.getApiAsset(wsAsset, periodName);
          AssetGroup ag = new AssetGroup();
          // Active = holding - benchmark weight × reference size; e.g. weight 0.05, size 1,000,000
          // and holding 80,000 give 30,000.
          ag.addTo(wb, 1.0);
          ag.addTo(w, -1.0);

          double weight = bmWeights.get(wsAsset.getIdentity());

          // scale the benchmark weight by the reference size (variable or fixed)
          if (needRefVariables && period.getPeriodNumber() != 0) {
            Asset z = refAssets_.get(period);
            ag.addTo(z, weight);
            con = new SimpleConstraint(folio_, ag, RelOp.Eq, 0, Units.Absolute);
          } else {
            con = new SimpleConstraint(folio_, ag, RelOp.Eq, -weight * refsize, Units.Absolute);
          }

          con.setName("ActiveHoldings-" + wsAsset.getIdentity() + "-" + periodName);
        }
      }

      // Transaction holdings link the current and the previous period holdings
      if (period.needsTransactionVariables()  ) {

        String estRetsName = period.getEstimatedReturnGroupRef();
        Group estRets = null;
        if (StringUtils.isNotBlank(estRetsName)) {
          estRets = ws_.getGroup(estRetsName);
          if (estRets == null) {
            throw new IllegalArgumentException("Group name " + estRetsName + " not found in the workspace");

          }
        }

        String pInjName = period.getPortfolioInjectionAccountRef();
        Map<com.bravivex.portfolioprecision.Asset, Double> portfolioInjectionMap = new HashMap<>();
        if (StringUtils.isNotBlank(pInjName)) {
          Account portfolioInjection = ws_.getAccount(pInjName);
          if (portfolioInjection == null) {
            throw new IllegalArgumentException("Account name " + pInjName + " not found in the workspace");
          }

          portfolioInjectionMap = getPortfolioInjectionGroup(portfolioInjection, prices);
        }


        AssetSet.Iterator iterator = transactionAssets_.get(period).iterator();
        while (((Iterator) iterator).hasNext()) {
          Asset wtrans = (Asset) ((Iterator) iterator).next();
          com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(wtrans);

          Asset wCur = qRepository_.getApiAsset(wsAsset, periodName);
          Asset
              wPrev = qRepository_.getApiAsset(wsAsset, prevPeriodName);
          // Trade = current - (1 + return) × previous + injection; e.g. previous 100, return 0.02,
          // current 110, no injection give 8.
          AssetGroup ag = new AssetGroup();
          ag.addTo(wtrans, 1.0);
          ag.addTo(wCur, -1.0);

          // An asset absent from the previous period is taken to start from zero.
          if (wPrev != null ) {
            ag.addTo(wPrev, (estRets != null ? 1 + estRets.getComposition(wsAsset) : 1));

          }

          Double rhs = portfolioInjectionMap.get(wsAsset);
          // Assets missing from the injection account get no injection.
          if (rhs == null) {
            rhs = 0d;
          }
          SimpleConstraint con = new SimpleConstraint(folio_, ag, RelOp.Eq, rhs, Units.Absolute);
          con.setName("TransactionHoldings-" + wsAsset.getIdentity() + "-" + periodName);
        }
      }

      // Reference size evolves from the previous period by returns and injections
      if (needRefVariables && period.getPeriodNumber() != 0) {
        Double cashInjection = period.getCashInjection();
        if (cashInjection == null) {
          cashInjection = 0d;
        }

        // add the current reference size to Initial holdings cash
        if (prevPeriod.getPeriodNumber() == 0) {
          cashInjection += rb_.getAccount().getReferenceSize();
        }

        String estRetsName = period.getEstimatedReturnGroupRef();
        Group estRets = null;
        if (StringUtils.isNotBlank(estRetsName)) {
          estRets = ws_.getGroup(estRetsName);
          if (estRets == null) {
            throw new IllegalArgumentException("Group name " + estRetsName + " not found in the workspace");
          }
        }

        // z(t) - z(t-1) - Σ return × previous holding = injections; e.g. 1,000,000 prior size,
        // 20,000 return contribution and 50,000 cash give 1,070,000.
        AssetGroup ag = new AssetGroup();
        ag.addTo(refAssets_.get(period), 1d);
        if (prevPeriod.getPeriodNumber() != 0) {
          ag.addTo(refAssets_.get(prevPeriod), -1d);
        }

        if (estRets != null) {
          AssetSet.Iterator iterator = periodAssets_.get(prevPeriod).iterator();
          while (((Iterator) iterator).hasNext()) {
            Asset w = (Asset) ((Iterator) iterator).next();
            com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(w);
            ag.addTo(w, -estRets.getComposition(wsAsset));
          }
        }

        String pInjName = period.getPortfolioInjectionAccountRef();
        if (StringUtils.isNotBlank(pInjName)) {
          Account portfolioInjection = ws_.getAccount(pInjName);
          if (portfolioInjection == null) {
            throw new IllegalArgumentException("Account name " + pInjName + " not found in the workspace");
          }
          // Injected portfolio value is Σ quantity × price over the account holdings.
          double injectPortfolioValue =
              portfolioInjection.getHoldings().stream()
                  .map(av -> av.getValue() * prices.getComposition(av.getAsset()))
                  .reduce(0.0, Double::sum);
          cashInjection += injectPortfolioValue;
        }

        SimpleConstraint con = new SimpleConstraint(folio_, ag, RelOp.Eq, cashInjection, Units.Absolute);
        con.setName("ReferenceSizeEvolution-" + periodName);

      }
    }

  }

  /**
   * Maps each holding to its value, quantity × price; a repeated asset keeps only its last value.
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
    SortedSet<com.bravivex.portfolioprecision.Asset> luSet = lu.getAssets(rb_);

    luAssetSet_ = new AssetSymbolSet();
    cashAssetSet_ = new AssetSymbolSet();

    robustMasterSet_ = new AssetSymbolSet();
    addToRelease(robustMasterSet_);
    for (Map.Entry<String, Period> e : periods.entrySet()) {
      String periodName = e.getKey();
      Period period = e.getValue();

      // Period 0 variables carry the empty qualification, so they are the plain holdings.
      if (period.getPeriodNumber() == 0) {
        periodName = "";
      }

      // Existing asset symbols by ID
      Map<String, AssetSymbol> assetNames =
          Lists.newArrayList(env.getAssetSymbols()).stream()
              .collect(Collectors.toMap(a -> a.getID(), a -> a));

      if (needRefVariables && period.getPeriodNumber() != 0) {
        String id = qRepository_.getRefQualification(periodName);
        AssetSymbol as = assetNames.get(id);
        if (as == null) {
          as = new AssetSymbol(env, id);
        }

        // Price 1.0 makes the reference variable's value equal its quantity, and the Geq 0
        // constraint below keeps it nonnegative.
        Asset a = new Asset(folio_, as, 0, 0, 0, 0);
        a.setPrice(1.0);
        luAssetSet_.add(a.getAssetSymbol());

        refAssets_.put(period, a);

        new SimpleConstraint(folio_, a, RelOp.Geq, 0, Units.Absolute);

      }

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
        for (com.bravivex.portfolioprecision.Asset fa : folioSet) {
          if (!luSet.contains(fa)) {
            if (Strings.isNullOrEmpty(periodName)) {
              // Period 0 uses the base constraint on its unqualified asset; later periods use the
              // period-qualified overload.
              super.addNotInLUConstraint(getApiAsset(fa, periodName, true));
            } else {
              addNotInLUConstraint(fa, periodName);
            }
          }
        }
      }
    }
    // Done after the loop so the robust set includes every period's holdings, transaction, active
    // and reference symbols.
    robustMasterSet_.addAll(luAssetSet_);
    qRepository_.putPrefDefAssetSet(ws_.getLocalUniverseSet(), "", luAssetSet_);

  }


}
