package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdSellTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;
import com.bravivex.portfolioprecision2.ALTGConstraint;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.CardinalityConstraint;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.GSShortfallConstraint;
import com.bravivex.portfolioprecision2.IssuerAssetRestrictionConstraint;
import com.bravivex.portfolioprecision2.MLHPConstraint;
import com.bravivex.portfolioprecision2.MaxLongHoldingsConstraint;
import com.bravivex.portfolioprecision2.MaxShortHoldingsConstraint;
import com.bravivex.portfolioprecision2.MinCardinalityConstraint;
import com.bravivex.portfolioprecision2.MinThresholdHoldingsConstraint;
import com.bravivex.portfolioprecision2.MinThresholdTransactionConstraint;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.TransactionCostConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;

abstract class AbstractPortfolioModeler {
  protected final static Logger LOG = Logger.getLogger(AbstractPortfolioModeler.class);

  protected RebalancingBase rb_;
  protected Portfolio folio_;
  protected AssetGroup initialHoldings_;
  protected QualificationRepository qRepository_;
  protected com.bravivex.portfolioprecision2.AssetSet compositeSet_;
  protected ArrayList<ConstraintValue> constraintValues_;

  /**
   * Builds the API min and/or max constraint for one set-based selection constraint, then relaxes,
   * softens, registers and names them. The bounds in h are rescaled in place, so h must not be
   * passed twice.
   */
  protected void addSetConstraint(SelectionConstraint c, MinMaxHolder h, String qual) {
    // Recorded before any early return, so an entry can stay in constraintValues_ without API
    // constraints attached.
    constraintValues_.add(h.cvalue);

    ConstraintProperties cp = c.getProperties();
    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;

    AssetSymbolSet symbolSet = (AssetSymbolSet) h.getGroup();

    com.bravivex.portfolioprecision2.AssetSet assetSet = toAssetSet(symbolSet);

    // Percent name-count criteria become a fraction. With a qualifier, that fraction is scaled to
    // an absolute count by the reference size; for example 5 percent of 200 gives 10. Without one,
    // the fraction is passed on as Relative.
    double povalue = rb_.getNameCountCriterionValue();
    boolean doGrandFatherBnds = false;

    Units pounit = Units.Absolute;

    if (rb_.getNameCountCriterionUnit() == Unit.PERCENT) {
      povalue = povalue / 100.0;

      if (qual != null) {
        povalue *= qRepository_.getReferenceSize(getScaleQual(h, qual));
      }
      else
        pounit = Units.Relative;
    }

    Units unit = getUnits(cp, h, qual, c);

    // Share bounds on a single-asset, asset-scoped constraint are turned into value by multiplying
    // by price; for example min 100 shares at 25 gives 2500. This changes h.min, h.max and h.maxV
    // for every later use of h.
    if (getUnit(cp) == Unit.SHARES && getScope(cp) == Constraint.Scope.ASSET && symbolSet.size() == 1) {

      AssetSymbol ae = symbolSet.iterator().next();
      AssetSymbolGroup prices = RebalancingBase.getAssetSymbolGroup(rb_, rb_.getPriceGroup());

      // Prices are looked up under the unqualified symbol when a qualifier is in play.
      if (qual != null) {
        ae = qRepository_.getUnqualifiedAssetSymbol(ae);
      }

      double price = prices.get(ae);

      // A zero price is treated as missing, since scaling by it would collapse the bounds to zero.
      if (price == 0.0) {
        throw new IllegalArgumentException("missing price of " + ae.getID());
      }

      h.min *= price;
      h.max *= price;
      h.maxV *= price;
    }

    if (c instanceof LimitNamesConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      if (h.hasMax) {
        // The bound is truncated, not rounded, so a max of 3.7 names becomes 3.
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Holding, Side.All);
      }

      if (h.hasMin) {
        minC = new MinCardinalityConstraint(folio_, assetSet, (int) h.min, povalue, pounit, VariableType.Holding, Side.All);
      }
    }
    else if (c instanceof LimitLongNamesConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Holding, Side.Long);
      }

      if (h.hasMin) {
        minC = new MinCardinalityConstraint(folio_, assetSet, (int) h.min, povalue, pounit, VariableType.Holding, Side.Long);
      }
    }
    else if (c instanceof LimitShortNamesConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Holding, Side.Short);
      }

      if (h.hasMin) {
        minC = new MinCardinalityConstraint(folio_, assetSet, (int) h.min, povalue, pounit, VariableType.Holding, Side.Short);
      }
    }
    else if (c instanceof LimitNumTradesConstraint) {
      // Trade-count limits only support a maximum; a minimum in h is ignored.
      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Transaction, Side.All);
      }
    }
    else if (c instanceof LimitNumBuyTradesConstraint) {
      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Transaction, Side.Buy);
      }
    }
    else if (c instanceof LimitNumSellTradesConstraint) {
      if (h.hasMax) {
        maxC = new CardinalityConstraint(folio_, assetSet, (int) h.max, VariableType.Transaction, Side.Sell);
      }
    }
    else if (c instanceof ThresholdTradeConstraint) {
      if (h.hasMin) {
        // An empty set produces no constraint and skips the name and registration steps below.
        // More than one asset throws IllegalArgumentException.
        if (assetSet.size() == 0) {
          return;
        }
        Preconditions.checkArgument(assetSet.size() == 1, "More than one asset for " + c.getClass().getSimpleName());

        if (c instanceof ThresholdBuyTradeConstraint) {
          minC = new MinThresholdTransactionConstraint(folio_, assetSet.iterator().next(), h.min, unit, Side.Buy);
        }
        else if (c instanceof ThresholdSellTradeConstraint) {
          minC = new MinThresholdTransactionConstraint(folio_, assetSet.iterator().next(), h.min, unit, Side.Sell);
        }
        else {
          minC = new MinThresholdTransactionConstraint(folio_, assetSet.iterator().next(), h.min, unit);
        }
      }
    }
    else if (c instanceof ThresholdHoldingConstraint) {
      doGrandFatherBnds = hasGrandFatherBnds(cp);

      // Returns on an empty set even when there is no minimum.
      if (assetSet.size() == 0) {
        return;
      }

      if (h.hasMin) {
        Preconditions.checkArgument(assetSet.size() == 1, "More than one asset for " + c.getClass().getSimpleName());

        if (c instanceof ThresholdLongHoldingConstraint) {
          minC = new MinThresholdHoldingsConstraint(folio_, assetSet.iterator().next(), h.min, unit, Side.Long);
        }
        else if (c instanceof ThresholdShortHoldingConstraint) {
          minC = new MinThresholdHoldingsConstraint(folio_, assetSet.iterator().next(), h.min, unit, Side.Short);
        }
        else {
          minC = new MinThresholdHoldingsConstraint(folio_, assetSet.iterator().next(), h.min, unit);
        }
      }
    }
    else if (c instanceof LimitTransactionCostConstraint) {
      if (h.hasMax) {
        maxC = new TransactionCostConstraint(folio_, assetSet, h.max, unit);
      }
    }
    else if (c instanceof LimitGSShortfallConstraint) {
      if (h.hasMax) {
        maxC = new GSShortfallConstraint(folio_, assetSet, getGoldmanSachsShortfallModel(cp, h.qual), h.max, unit);
      }
    }
    else if (c instanceof LimitAlmostLongTermGainsConstraint) {
      // These three kinds ignore the bounds in h and always produce a max constraint. NUM_OF_DAYS
      // must hold an Integer; any other type fails the cast.
      maxC = new ALTGConstraint(folio_, assetSet, (Integer) cp.getProperty(ConstraintProperties.Property.NUM_OF_DAYS));
    }
    else if (c instanceof LimitMinimumHoldingPeriodConstraint) {
      maxC = new MLHPConstraint(folio_, assetSet, (Integer) cp.getProperty(ConstraintProperties.Property.NUM_OF_DAYS));
    }
    else if (c instanceof LimitIssuerTradesConstraint) {
      maxC = new IssuerAssetRestrictionConstraint(folio_, assetSet, VariableType.Transaction);
    }
    else {
      // Unknown kinds are only logged; both constraints stay null and the steps below still run
      // with them.
      LOG.fatal("Unknown Constraint " + c);
    }

    if (minC == null && maxC == null) {
      LOG.fatal("Didn't apply Constraint" + c);
    }

    // Grandfathering relaxes bounds that the initial holdings already break, so the starting
    // portfolio is not ruled out by them.
    if (doGrandFatherBnds) {

      if (minC instanceof MinThresholdHoldingsConstraint) {
        MinThresholdHoldingsConstraint scmin = (MinThresholdHoldingsConstraint) minC;
        double ch = scmin.evaluateLhs(initialHoldings_);

        double rhs = scmin.getRhs();

        // A nonzero starting holding whose size is under the threshold lowers the threshold to
        // that size. For example, rhs 1000 and holding -400 give rhs 400. A zero holding keeps the
        // threshold.
        if (ch != 0 && ch < rhs && ch > -rhs) {
          scmin.setRhs(Math.abs(ch));
        }
      }

      if (maxC instanceof CardinalityConstraint) {
        CardinalityConstraint scmax = (CardinalityConstraint) maxC;
        double ch = scmax.evaluateLhs(initialHoldings_);
        double rhs = scmax.getRhs();

        // Raises a max name count to the current count; for example max 10 with 12 names held
        // becomes 12.
        if (ch > rhs) {
          scmax.setRhs(ch);
        }
      }

      if (minC instanceof MinCardinalityConstraint) {
        MinCardinalityConstraint scmin = (MinCardinalityConstraint) minC;
        double ch = scmin.evaluateLhs(initialHoldings_);
        double rhs = scmin.getRhs();

        // Lowers a min name count to the current count; for example min 5 with 3 names held
        // becomes 3.
        if (ch < rhs) {
          scmin.setRhs(ch);
        }
      }
    }

    // Grandfathered bounds are kept hard; only otherwise is a soft max applied.
    if (!doGrandFatherBnds && maxC instanceof SoftConstraint) {
      setSoftConstraint((SoftConstraint) maxC, h);
    }

    h.cvalue.setApiConstraints(minC, maxC);

    collectConstraint(minC);
    collectConstraint(maxC);

    addToHierarchy(minC);
    addToHierarchy(maxC);

    setConstraintName(minC, h, c);
    setConstraintName(maxC, h, c);
  }

  /**
   * Returns the constraints under the keys "apicMin", "apicMax" and "apicMaxSup", and any of them
   * may be null. When both bounds are set, one constraint is stored under both apicMin and
   * apicMaxSup, and apicMax stays null.
   */
  protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitExposureConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {

    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;
    com.bravivex.portfolioprecision2.Constraint maxSupC = null;

    Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();

    // With composites present, the exposure group is rebuilt from the factor entries instead of
    // using assetGroup.
    AssetGroup exposureGroup = (compositeSet_.size() == 0) ? assetGroup : updateComposites(f_e_entries, symbolGroup);

    if (h.hasMax && h.hasMin) {
      // Double.compare needs exact equality; 0.0 and -0.0 count as different. Under
      // grandfathering, equal bounds still become a range constraint, not an equality.
      if (Double.compare(h.min, h.max) == 0 && !doGrandFatherBnds) {
        // With a benchmark, bounds apply to active holdings against it rather than to raw
        // holdings.
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Eq, h.max, unit);
        }
        else {
          minC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Eq, h.max, unit, VariableType.ActiveHolding, bmark);
        }

        maxSupC = minC;
      }
      else {
        if (bmark == null) {
          minC = new SimpleRangeConstraint(folio_, exposureGroup, f_e_entries, h.min, h.max, unit);
        }
        else {
          minC = new SimpleRangeConstraint(folio_, exposureGroup, f_e_entries, h.min, h.max, unit, VariableType.ActiveHolding, bmark);
        }

        maxSupC = minC;
      }
    }
    else {
      if (h.hasMax) {
        if (bmark == null) {
          maxC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Leq, h.max, unit);
        }
        else {
          maxC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Leq, h.max, unit, VariableType.ActiveHolding, bmark);
        }
      }
      if (h.hasMin) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Geq, h.min, unit);
        }
        else {
          minC = new SimpleConstraint(folio_, exposureGroup, f_e_entries, RelOp.Geq, h.min, unit, VariableType.ActiveHolding, bmark);
        }
      }
    }

    retVal.put("apicMin", minC);
    retVal.put("apicMax", maxC);
    retVal.put("apicMaxSup", maxSupC);

    return retVal;
  }

  /**
   * Same key contract as the exposure case, but apicMaxSup is always null and min and max are
   * always separate constraints.
   */
  protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitLongExposureConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, Units unit) {
    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;
    com.bravivex.portfolioprecision2.Constraint maxSupC = null;

    Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();

    // Without composites, the long side is constrained directly on assetGroup. With composites,
    // term entries are built for the long side of the symbol group and factor entries.
    if (compositeSet_.size() == 0) {
      if (h.hasMax) {
        if (bmark == null) {
          maxC = new MaxLongHoldingsConstraint(folio_, assetGroup, h.max, unit);
        }
        else {
          // With a benchmark, the max is an active-holding SimpleConstraint rather than
          // MaxLongHoldingsConstraint.
          maxC = new SimpleConstraint(folio_, assetGroup, RelOp.Leq, h.max, unit, VariableType.ActiveHolding, bmark, Side.Long, false);
        }
      }

      if (h.hasMin) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, assetGroup, RelOp.Geq, h.min, unit, VariableType.Holding, Side.Long, false);
        }
        else {
          minC = new SimpleConstraint(folio_, assetGroup, RelOp.Geq, h.min, unit, VariableType.ActiveHolding, bmark, Side.Long, false);
        }
      }
    }
    else {
      TermEntry[] entries = getTermEntries(symbolGroup, f_e_entries, bmark, Side.Long);

      if (h.hasMax) {
        maxC = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Leq, h.max, unit);
      }

      if (h.hasMin) {
        minC = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Geq, h.min, unit);
      }
    }

    retVal.put("apicMin", minC);
    retVal.put("apicMax", maxC);
    retVal.put("apicMaxSup", maxSupC);

    return retVal;
  }

  /**
   * Mirror of the long-exposure case for the short side, with the same key contract.
   */
  protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitShortExposureConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, Units unit) {
    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;
    com.bravivex.portfolioprecision2.Constraint maxSupC = null;

    Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();

    if (compositeSet_.size() == 0) {
      if (h.hasMax) {
        if (bmark == null) {
          maxC = new MaxShortHoldingsConstraint(folio_, assetGroup, h.max, unit);
        }
        else {
          // With a benchmark, the max is an active-holding SimpleConstraint rather than
          // MaxShortHoldingsConstraint.
          maxC = new SimpleConstraint(folio_, assetGroup, RelOp.Leq, h.max, unit, VariableType.ActiveHolding, bmark, Side.Short, false);
        }
      }

      if (h.hasMin) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, assetGroup, RelOp.Geq, h.min, unit, VariableType.Holding, Side.Short, false);
        }
        else {
          minC = new SimpleConstraint(folio_, assetGroup, RelOp.Geq, h.min, unit, VariableType.ActiveHolding, bmark, Side.Short, false);
        }
      }
    }
    else {
      TermEntry[] entries = getTermEntries(symbolGroup, f_e_entries, bmark, Side.Short);

      if (h.hasMax) {
        maxC = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Leq, h.max, unit);
      }

      if (h.hasMin) {
        minC = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, RelOp.Geq, h.min, unit);
      }
    }

    retVal.put("apicMin", minC);
    retVal.put("apicMax", maxC);
    retVal.put("apicMaxSup", maxSupC);

    return retVal;
  }

  /**
   * Same bound logic and key contract as the exposure case, but always on assetGroup with no
   * composite substitution.
   */
  protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitHoldingConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries, Benchmark bmark, MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {

    com.bravivex.portfolioprecision2.Constraint minC = null;
    com.bravivex.portfolioprecision2.Constraint maxC = null;
    com.bravivex.portfolioprecision2.Constraint maxSupC = null;

    Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();

    if (h.hasMax && h.hasMin) {
      // Equal bounds become one equality constraint unless grandfathering is on, in which case a
      // range constraint is used.
      if (Double.compare(h.min, h.max) == 0 && !doGrandFatherBnds) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Eq, h.max, unit);
        }
        else {
          minC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Eq, h.max, unit, VariableType.ActiveHolding, bmark);
        }

        maxSupC = minC;
      }
      else {
        if (bmark == null) {
          minC = new SimpleRangeConstraint(folio_, assetGroup, f_e_entries, h.min, h.max, unit);
        }
        else {
          minC = new SimpleRangeConstraint(folio_, assetGroup, f_e_entries, h.min, h.max, unit, VariableType.ActiveHolding, bmark);
        }

        maxSupC = minC;
      }
    }
    else {
      if (h.hasMax) {
        if (bmark == null) {
          maxC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Leq, h.max, unit);
        }
        else {
          maxC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Leq, h.max, unit, VariableType.ActiveHolding, bmark);
        }
      }
      if (h.hasMin) {
        if (bmark == null) {
          minC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Geq, h.min, unit);
        }
        else {
          minC = new SimpleConstraint(folio_, assetGroup, f_e_entries, RelOp.Geq, h.min, unit, VariableType.ActiveHolding, bmark);
        }
      }
    }

    retVal.put("apicMin", minC);
    retVal.put("apicMax", maxC);
    retVal.put("apicMaxSup", maxSupC);

    return retVal;
  }

}
