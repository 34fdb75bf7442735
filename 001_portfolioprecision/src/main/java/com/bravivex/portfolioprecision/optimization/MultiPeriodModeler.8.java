package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.ActiveRiskConstraint;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.BenchmarkDeviationConstraint;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.LongShortRatioConstraint;
import com.bravivex.portfolioprecision2.MaxBuyConstraint;
import com.bravivex.portfolioprecision2.MaxSellConstraint;
import com.bravivex.portfolioprecision2.MaxTurnoverConstraint;
import com.bravivex.portfolioprecision2.RMCARConstraint;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.ShortSellConstraint;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.google.common.base.Preconditions;
import java.util.Map;

/**
 * Multi-period modeler. Period zero uses the single-period builders, while later periods go
 * through the future-period builders or are rejected.
 */
class MultiPeriodModeler extends AbstractPortfolioModeler {

  private Group prices = null;

  /*
   * Add constraints in a particular Group
   */
  @Override
  protected void addGroupConstraint(SelectionConstraint c,
                                    MinMaxHolder h) {


    // The value is registered before any modelling. It stays in constraintValues_ even when the
    // constraint kind throws or produces no constraint.
    constraintValues_.add(h.cvalue);

    ConstraintProperties cp = c.getProperties();

    // The holder's group is expected to be an AssetSymbolGroup. Any other group type fails here
    // with a ClassCastException.
    AssetSymbolGroup symbolGroup = (AssetSymbolGroup) h.getGroup();

    AssetGroup aGroup = toAssetGroup(symbolGroup);
    Units units = null;

    // Units are resolved only for period zero. Future-period builders get the properties instead,
    // and units stays null for them.
    if (h.periodNumber == 0) {
      units = getUnits(cp, h, c);
    }

    // Resolve the benchmark once for all constraint kinds.
    String bmId = (String) cp.getProperty(ConstraintProperties.Property.BENCHMARK);
    // With no benchmark property, bm stays null and each builder receives null.
    Benchmark bm = bmId == null ? null : getBenchmark(bmId, h.qual);

    Object minCon = null;
    Object maxCon = null;

    com.bravivex.portfolioprecision2.Constraint apicMaxSup = null; // API only

    //
    // Grandfather Bounds
    //

    boolean doGrandFatherBnds = hasGrandFatherBnds(cp);

    // Share bounds are converted to dollars only for an asset-scoped group holding exactly one
    // asset. Other share-unit constraints pass through unscaled. The holder's min, max and maxV
    // are changed in place, so running this twice on the same holder would scale them twice.
    if (getUnit(cp) == Unit.SHARES) {
      // need to convert share constraints into dollar values...

      if ((getScope(cp) == Constraint.Scope.ASSET) && (symbolGroup.size() == 1)) {
        AssetSymbolGroup.Entry ae = symbolGroup.iterator().next();

        AssetSymbolGroup prices = RebalancingBase.getAssetSymbolGroup(rb_, rb_.getPriceGroup());
        AssetSymbol as = ae.symbol;
        as = qRepository_.getUnqualifiedAssetSymbol(ae.symbol);

        double price = prices.get(as);
        // A zero or negative price is treated as a missing price. This stops a bound from silently
        // collapsing to zero or flipping sign.
        if (price <= 0) {
          throw new IllegalArgumentException("Can't find price of Asset " + ae.symbol.getID());
        }

        // Example: a max of 100 shares at a price of 25 becomes a max of 2500.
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
      if (h.periodNumber == 0) {
        retVal =
            modelLimitExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, units, doGrandFatherBnds);
      } else {
        retVal =
            modelFutureLimitExposureConstraint(aGroup, F_E_Entries, bm, symbolGroup, h, cp, doGrandFatherBnds,
                c);

      }

      // The builders report their results under the keys apicMin, apicMax and apicMaxSup. A key a
      // builder leaves out reads as null.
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
      // Rejected before any modelling, so nothing is built for a future period.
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
      // Turnover, buy, sell and short-sell limits are built only from a max. A min on these kinds
      // is ignored.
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

        if (h.periodNumber != 0) {
          throw new IllegalArgumentException("LimitModelDeviationConstraint is not yet supported " +
              "in MultiPeriod APIs");
        }

        // The benchmark passed here may be null when the constraint names none.
        maxCon = new BenchmarkDeviationConstraint(folio_, aGroup, h.max, units, bm);
      }

    } else if (c instanceof LimitBuyConstraint) {
      if (h.hasMax) {
        if (h.periodNumber == 0) {
          maxCon = new MaxBuyConstraint(folio_, aGroup, h.max, units);
        } else {
          modelFutureLimitBuySellConstraint(aGroup, h, cp, Side.Buy, c);
        }
      }

    } else if (c instanceof LimitSellConstraint) {
      if (h.hasMax) {
        if (h.periodNumber == 0) {
          maxCon = new MaxSellConstraint(folio_, aGroup, h.max, units);
        } else {
          modelFutureLimitBuySellConstraint(aGroup, h, cp, Side.Sell, c);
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

      // Checked before either bound is built, so a future-period ratio constraint creates nothing.
      if (h.periodNumber != 0) {
        throw new IllegalArgumentException("LimitLongShortRatioConstraint is not yet " +
            "supported in MultiPeriod APIs");
      }

      if (h.hasMax) {
        // A max becomes a less-or-equal ratio constraint and a min a greater-or-equal one. Either
        // or both may be present.
        maxCon = new LongShortRatioConstraint(folio_, aGroup, RelOp.Leq, h.max);
      }
      if (h.hasMin) {
        minCon = new LongShortRatioConstraint(folio_, aGroup, RelOp.Geq, h.min);
      }
    } else {
      // An unrecognised constraint kind is only logged. It then also reaches the "Didn't apply"
      // log below, because both constraints stay null.
      LOG.fatal("Unknown Constraint " + c);
    }

    // post-process grandfather bounds...
    //
    if (doGrandFatherBnds) {
      // Grandfathering runs only for period zero. The check comes after the constraints are built,
      // so a future-period constraint is fully modelled before this throws
      // IllegalArgumentException.
      Preconditions.checkArgument(h.periodNumber == 0, "Grand Fathering is not yet supported " +
          "in MultiPeriod APIs");

      // Grandfathering widens each bound just enough that the initial holdings still satisfy it.
      // For a max of 0.05 where the initial holdings evaluate to 0.07, the right-hand side becomes
      // 0.07. A bound the holdings already meet is left unchanged.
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

      // Range constraints arrive through minCon, so both ends are widened here. The upper end is
      // raised if the holdings exceed it, and the lower end is lowered if they fall below it.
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

      // A generic constraint can be both min and max. Each side is widened only in its own
      // direction.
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


    // Soft-constraint settings are applied only when grandfathering is off. A grandfathered bound
    // stays as built.
    if ((!doGrandFatherBnds) && (minCon instanceof SoftConstraint)) {
      setSoftConstraint((SoftConstraint) minCon, h);
    }

    if ((!doGrandFatherBnds) && (maxCon instanceof SoftConstraint)) {
      setSoftConstraint((SoftConstraint) maxCon, h);
    }

    // Failing to build any constraint is only logged. The null constraints still flow into the
    // collection, hierarchy and naming calls below.
    if ((minCon == null) && (maxCon == null)) {
      LOG.fatal("Didn't apply Constraint" + c);
    }

    // When there is no max constraint, the supplementary constraint from the builder stands in for
    // it on the value holder.
    h.cvalue.setApiConstraints((com.bravivex.portfolioprecision2.Constraint) minCon, maxCon ==
        null ?
        apicMaxSup : (com.bravivex.portfolioprecision2.Constraint) maxCon);

    // Both sides are collected, named and placed in the hierarchy, whichever of them is null.
    collectConstraint((com.bravivex.portfolioprecision2.Constraint) minCon);
    collectConstraint((com.bravivex.portfolioprecision2.Constraint) maxCon);

    addToHierarchy((com.bravivex.portfolioprecision2.Constraint) minCon, c);
    addToHierarchy((com.bravivex.portfolioprecision2.Constraint) maxCon, c);


    setConstraintName((com.bravivex.portfolioprecision2.Constraint) minCon, h, c);
    setConstraintName((com.bravivex.portfolioprecision2.Constraint) maxCon, h, c);


  }

}
