package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetTerm;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.GenericRiskTerm;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.RiskConstraint;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.RobustConstraint;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds per-period optimizer constraints. Each modelFuture* method returns a map with the keys
 * "apicMin", "apicMax" and "apicMaxSup"; a key whose constraint was not built maps to null.
 */
class MultiPeriodModeler extends AbstractPortfolioModeler {

   /**
    * Per-period asset whose holding stands for the reference size when needRefVariables is true.
    */
   private Map<Period,Asset> refAssets_;
   /**
    * Fixed reference size used for relative bounds when needRefVariables is false; a bound of 0.05
    * with refsize 1,000,000 gives a right-hand side of 50,000.
    */
   private double refsize;
   /**
    * Chooses how relative bounds are built: against the per-period reference assets, or as
    * constant multiples of refsize.
    */
   private boolean needRefVariables = false;

   /**
    * Holding limit on a group for one period. With reference variables the bound moves to the left
    * side as ag - max * ref <= 0, because the reference size is then a variable rather than a
    * constant right-hand side.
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
            if (h.hasMax) {
               // Each bound works on its own copy, so the shared group ag and the other bound
               // never receive the reference term.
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
            // Double.compare treats 0.0 and -0.0 as different and NaN as equal to NaN. When
            // grandfathered bounds are requested, even equal bounds stay a range constraint.
            if (Double.compare(h.min, h.max) == 0 && !doGrandFatherBnds) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Eq, h.max, u);
               // The two-sided constraint is stored as the same object under apicMin and
               // apicMaxSup, and apicMax stays null.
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
    * Long/short variant of the holding limit: side picks which holdings count, and abs is always
    * false.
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
               apicMax = buildGenericConstraint(period, side, false, RelOp.Geq, ag, h.min);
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
    * Absolute-value holding limit over all sides. Only an upper bound is modeled; h.hasMin is
    * ignored and apicMin is always null.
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
    * Trade limit, built on the period's transaction group rather than its holding group.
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
               apicMin = new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Eq, h.max, u);
            }
            if (h.hasMin) {
               AssetGroup ag2 = makeCopy(ag);
               ag2.addTo(refSize, -h.min);
               apicMin = new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Eq, h.max, u);
            }
         } else {
            if (h.hasMax) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Eq, h.max * refsize, u);
            }
            if (h.hasMin) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Eq, h.max * refsize, u);
            }
         }
      } else {
         if (h.hasMax && h.hasMin) {
            // There is no grandfathering flag here, so equal bounds always become a single
            // equality.
            if (Double.compare(h.min, h.max) == 0) {
               apicMin = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Eq, h.max, u);
            } else {
               apicMin = new SimpleRangeConstraint(folio_, ag, f_e_entries, h.min, h.max, u);
            }
            apicMaxSup = apicMin;
         } else {
            // The else branch makes max and min exclusive here; the case with both bounds is
            // handled by the range above.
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
    * Turnover limit: only an upper bound, as an absolute-value sum over all sides. h.hasMax is not
    * checked, so callers must supply h.max.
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
    * Buy or sell limit selected by side, with abs false; only an upper bound is built.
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
    * Total-risk limit for one period. Only apicMax is ever set.
    */
   private Map<String,com.bravivex.portfolioprecision2.Constraint> modelFutureLimitTotalRiskConstraint(AssetGroup assetGroup, Benchmark bmark, final MinMaxHolder h,
         final ConstraintProperties cp, SelectionConstraint c) {
      com.bravivex.portfolioprecision2.Constraint apicMin = null;
      com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
      com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
      Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<String, com.bravivex.portfolioprecision2.Constraint>();
      String periodName = h.qual;
      Period period = getPeriod(periodName);
      // Periods that need active variables look up the risk model under their active
      // qualification, not the raw period name.
      if (period.needsActiveVariables()) {
         periodName = qRepository_.getActiveQualification(periodName);
      }
      RiskModel rm = getRiskModel(c, cp, periodName);
      double factorWeight = 1.0;
      double specificWeight = 1.0;
      // Weights default to 1.0 when the property is absent. A present value must be a Double, or
      // the cast throws ClassCastException.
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
            Asset refSize = refAssets_.get(period);
            AssetGroup rhs = new AssetGroup();
            addToRelease(rhs);
            rhs.addTo(refSize, h.max);
            AssetTerm lt = new AssetTerm(folio_, rhs);
            // Generic form of risk(ag) - h.max * refSize <= 0: the risk term has coefficient 1.0
            // and the scaled reference asset has -1.0.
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
    * Robust constraint holding a single bound. When both bounds are set, the max wins: Leq against
    * h.max, stored as apicMax. Otherwise it is Geq against h.min, stored as apicMin.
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
      double rhs = h.hasMax ? h.max : h.min;
      if (needRefVariables && isUnitRelative(cp, c)) {
         Asset refSize = refAssets_.get(period);
         // This changes the caller's assetGroup in place rather than a copy, so the reference term
         // remains in that group after the call.
         assetGroup.addTo(refSize, -h.max);
         rhs = 0.0;
      }
      String id = (String) cp.getProperty(ConstraintProperties.Property.BASE_SET);
      AssetSet baseSet = toAssetSet(getAssetSymbolSet(ws_.getAssetSet(id), periodName));
      // The base set is narrowed to robustMasterSet_ before it is used.
      baseSet.restrictTo(robustMasterSet_);
      // KAPPA may be any Number; it must be present, or the unboxing throws NullPointerException.
      double kappa = ((Number) cp.getProperty(ConstraintProperties.Property.KAPPA)).doubleValue();
      RelOp op = h.hasMax ? RelOp.Leq : RelOp.Geq;
      AlphaUncertaintyModel am = ((com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint) c).getAlphaUncertaintyModel();
      RiskModel aumRM = RebalancingBase.getRiskModel(rb_, am, symbolGroup);
      // The risk model is switched to the period-specific one only when a qualifier is present.
      if (h.qual != null)
         aumRM = qRepository_.getRiskModel(aumRM, periodName);
      // A risk model derived here, because the alpha model has none of its own, is recorded in
      // aumRiskModels_.
      if (am.getRiskModel() == null)
         aumRiskModels_.add(aumRM);
      RobustConstraint rlc;
      // With a benchmark the constraint is built on active holdings; without one it uses the
      // default form.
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

}
