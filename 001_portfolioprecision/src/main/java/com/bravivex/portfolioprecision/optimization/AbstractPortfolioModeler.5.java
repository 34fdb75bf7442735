package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.ActiveRiskConstraint;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.MaxAbsoluteHoldingsConstraint;
import com.bravivex.portfolioprecision2.MaxLongHoldingsConstraint;
import com.bravivex.portfolioprecision2.MaxShortHoldingsConstraint;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RMCARConstraint;
import com.bravivex.portfolioprecision2.RMCRConstraint;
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
import com.bravivex.portfolioprecision2.WeightedAverageConstraint;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Turns the bounds in a MinMaxHolder into solver constraints. Each method returns a map that
 * always holds the three keys "apicMin", "apicMax" and "apicMaxSup", with null for any constraint
 * it did not build. When both bounds are set, one two-sided constraint is stored under both
 * "apicMin" and "apicMaxSup", and "apicMax" stays null. When only one bound is set, it goes under
 * "apicMax" or "apicMin" alone.
 */
abstract class AbstractPortfolioModeler {
		
	protected RebalancingBase rb_;
    protected Workspace ws_;
    protected Portfolio folio_;
	protected AssetSymbolGroup accAssetGroup_;
	protected AssetSymbolSet luAssetSet_;
	protected AssetSymbolSet robustMasterSet_;
	protected QualificationRepository qRepository_;
	protected HashSet<RiskModel> aumRiskModels_;
	protected com.bravivex.portfolioprecision2.AssetSet compositeSet_;
	
	/**
	 * Holdings bounds on all sides. With no benchmark they apply to holdings; with a benchmark
	 * they apply to active holdings against it.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitAbsoluteHoldingConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark,
			MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {

		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();

		if (h.hasMax && h.hasMin) {
			// Equal min and max become an equality constraint,
			// except for grandfathered bounds.
			if ((Double.compare(h.min, h.max) == 0) && (doGrandFatherBnds == false)) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.Holding, Side.All, true);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.All, true);
				}
				maxSupConstraint = constraint;
			} else {
				if (bmark == null) {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.Holding, Side.All);
				} else {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.All);
				}
				maxSupConstraint = constraint;
			}
		} else {
			if (h.hasMax) {
				if (bmark == null) {
					// With no benchmark, a lone upper bound uses the dedicated absolute-holdings
					// type rather than a SimpleConstraint.
					maxConstraint = new MaxAbsoluteHoldingsConstraint(folio_,
							assetGroup, h.max, unit);
				} else {
					maxConstraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Leq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.All, true);	
				}
			}
			if (h.hasMin) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.Holding,
							Side.All, true);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.ActiveHolding,
							bmark, Side.All, true);
				}
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Same rules as the absolute-holdings variant, restricted to the long side. Equality and range
	 * constraints pass no trailing flag, and one-sided SimpleConstraints pass false where the
	 * absolute variant passes true.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitLongHoldingConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark,
			MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {
		
		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		if (h.hasMax && h.hasMin) {
			// Equal min and max become an equality constraint,
			// except for grandfathered bounds.
			if ((Double.compare(h.min, h.max) == 0) && (doGrandFatherBnds == false)) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.Holding, Side.Long);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.Long);
				}
				maxSupConstraint = constraint;
			} else {
				if (bmark == null) {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.Holding, Side.Long);
				} else {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.Long);
				}
				maxSupConstraint = constraint;
			}
		} else {
			if (h.hasMax) {
				if (bmark == null) {
					maxConstraint = new MaxLongHoldingsConstraint(folio_,
							assetGroup, h.max, unit);
				} else {
					maxConstraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Leq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.Long, false);
				}
			}
			if (h.hasMin) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.Holding,
							Side.Long, false);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.ActiveHolding,
							bmark, Side.Long, false);
				}
			}			
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Same rules as the long variant, applied to the short side.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitShortHoldingConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark,
			MinMaxHolder h, Units unit, boolean doGrandFatherBnds) {

		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();

		if (h.hasMax && h.hasMin) {
			// Equal min and max become an equality constraint,
			// except for grandfathered bounds.
			if ((Double.compare(h.min, h.max) == 0) && (doGrandFatherBnds == false))  {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.Holding, Side.Short);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Eq, h.max, unit, VariableType.ActiveHolding, 
							bmark, Side.Short);
				}
				maxSupConstraint = constraint;
			} else {
				if (bmark == null) {
					constraint = new SimpleRangeConstraint(folio_, assetGroup,
							h.min, h.max, unit, VariableType.Holding, Side.Short);
				} else {
					constraint = new SimpleRangeConstraint(folio_, assetGroup, 
							h.min, h.max, unit, VariableType.ActiveHolding, 
							bmark, Side.Short);
				}
				maxSupConstraint = constraint;
			}
		} else {
			if (h.hasMax) {
				if (bmark == null) {
					maxConstraint = new MaxShortHoldingsConstraint(folio_,
							assetGroup, h.max, unit);
				} else {
					maxConstraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Leq, h.max, unit, VariableType.ActiveHolding,
							bmark, Side.Short, false);
				}
			}
			if (h.hasMin) {
				if (bmark == null) {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.Holding,
							Side.Short, false);
				} else {
					constraint = new SimpleConstraint(folio_, assetGroup,
							RelOp.Geq, h.min, unit, VariableType.ActiveHolding,
							bmark, Side.Short, false);
				}
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Only the upper bound produces a constraint here. "apicMin" and "apicMaxSup" are always null,
	 * whatever h.min holds.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitAbsoluteExposureConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark,
			AssetSymbolGroup symbolGroup, MinMaxHolder h,
			Units unit) {

		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		// With an empty composite set, the bound applies directly to holdings in the group.
		// Otherwise it is built from term entries over symbolGroup and the factor entries.
		if (compositeSet_.size() == 0) {
			if (h.hasMax && bmark == null) {
				maxConstraint = new MaxAbsoluteHoldingsConstraint(folio_,
						assetGroup, h.max, unit);
			}
			if (h.hasMax && bmark != null) {
				maxConstraint = new SimpleConstraint(folio_, assetGroup,
						RelOp.Leq, h.max, unit, VariableType.ActiveHolding,
						bmark, Side.All, true);
			}
		} else {
			TermEntry es[] = getTermEntries(symbolGroup, f_e_entries, bmark,
					Side.All);
			if (h.hasMax) {
				maxConstraint = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, es, RelOp.Leq,
						h.max, unit);
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);

		return retVal;
	}

	/**
	 * Only an upper risk bound is modeled. With a benchmark it becomes an active-risk constraint.
	 * The minimum is never used.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitTotalRiskConstraint(AssetGroup assetGroup,
			Benchmark bmark, MinMaxHolder h,
			Units unit, ConstraintProperties cp, String qual, SelectionConstraint c) {
		
		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		String myQual = getQual(h, qual);
		RiskModel rm = getRiskModel(c, cp, myQual);
		double factorWeight = 1.0;
		double specificWeight = 1.0;
		// Both weights default to 1.0. A stored value must be a Double, because the cast throws
		// for other Number types.
		if (cp.getProperty(ConstraintProperties.Property.FACTOR_WEIGHT) != null) {
			factorWeight = (Double) cp.getProperty(ConstraintProperties.Property.FACTOR_WEIGHT);
		}
		if (cp.getProperty(ConstraintProperties.Property.SPECIFIC_WEIGHT) != null) {
			specificWeight = (Double) cp.getProperty(ConstraintProperties.Property.SPECIFIC_WEIGHT);
		}
		RiskUncertaintyModel rum = getRiskUncertaintyModel(cp, rm);

		AssetGroup myGroup = assetGroup;
		AssetSymbolSet as = new AssetSymbolSet();
		// Scope of assets for the risk term. It combines the account assets, narrowed by the
		// qualifier when one is given, with luAssetSet_ and any benchmark members.
		addToRelease(as);
		if (qual != null) {
			as.addAll(getAssetSymbolGroup(ws_.getAccountSet(), myQual));
		} else {
			as.addAll(accAssetGroup_);
		}
		as.addAll(luAssetSet_);
		if (bmark != null) {
			AssetSymbolGroup asg = new AssetSymbolGroup(bmark);
			addToRelease(asg);
			as.addAll(asg);
		}
		// The group is cut down to that scope, so the assignment of assetGroup above has no
		// effect.
		myGroup = getIntersectionGroup(assetGroup, as);
		if (h.hasMax) {
			if (bmark == null) {
				maxConstraint = new RiskConstraint(folio_, myGroup, h.max,
						unit, rm, factorWeight, specificWeight, rum);
			} else {
				maxConstraint = new ActiveRiskConstraint(folio_, myGroup,
						h.max, unit, bmark, rm, factorWeight, specificWeight,
						rum);
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Takes no grandfather flag, so equal min and max always become an equality on transactions.
	 * In the one-sided branch at most one bound is set, so the else-if loses nothing.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitTradeConstraint(AssetGroup assetGroup,
			FactorExposureEntry[] f_e_entries, MinMaxHolder h,
			Units unit) {

		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();

		if (h.hasMax && h.hasMin) {
			if (Double.compare(h.min, h.max) == 0) {
				constraint = new SimpleConstraint(folio_, assetGroup,
						f_e_entries, RelOp.Eq, h.max, unit, 
						VariableType.Transaction);
			} else {
				constraint = new SimpleRangeConstraint(folio_, assetGroup,
						f_e_entries, h.min, h.max, unit, 
						VariableType.Transaction);
			}
			maxSupConstraint = constraint;
		} else {
			if (h.hasMax) {
				maxConstraint = new SimpleConstraint(folio_, assetGroup,
						f_e_entries, RelOp.Leq, h.max, unit,
						VariableType.Transaction);
			} else if (h.hasMin) {
				constraint = new SimpleConstraint(folio_, assetGroup,
						f_e_entries, RelOp.Geq, h.min, unit,
						VariableType.Transaction);
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * BASE_SET must hold a String id. The base set is resolved with the qualifier returned by
	 * getQual.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitWeightedAvgConstraint(AssetGroup assetGroup,
			Benchmark bmark, MinMaxHolder h,
			Units unit, ConstraintProperties cp, String qual) {
		
		WeightedAverageConstraint minConstraint = null;
		WeightedAverageConstraint maxConstraint = null;
		WeightedAverageConstraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		String myQual = getQual(h, qual);
		String id = (String) cp.getProperty(ConstraintProperties.Property.BASE_SET);
		com.bravivex.portfolioprecision2.AssetSet baseSet = toAssetSet(getAssetSymbolSet(ws_.getAssetSet(id), myQual));
		if (bmark != null) {
			if (h.hasMax && h.hasMin && Double.compare(h.min, h.max) == 0) {
				minConstraint = new WeightedAverageConstraint(folio_,
						baseSet, assetGroup, RelOp.Eq, h.max, bmark, unit);
				maxSupConstraint = minConstraint;
			} else {
				if (h.hasMax) {
					maxConstraint = new WeightedAverageConstraint(folio_,
							baseSet, assetGroup, RelOp.Leq, h.max, bmark,
							unit);
				}
				if (h.hasMin) {
					minConstraint = new WeightedAverageConstraint(folio_,
							baseSet, assetGroup, RelOp.Geq, h.min, bmark,
							unit);
				}
			}
		} else {
			// The arguments are in the reverse order from the benchmark branch. For an equality
			// test this gives the same result.
			if (h.hasMax && h.hasMin && Double.compare(h.max, h.min) == 0) {
				// Without a benchmark the constructors take no unit.
				minConstraint = new WeightedAverageConstraint(folio_,
						baseSet, assetGroup, RelOp.Eq, h.max);
				maxSupConstraint = minConstraint;
			} else {
				if (h.hasMax) {
					maxConstraint = new WeightedAverageConstraint(folio_,
							baseSet, assetGroup, RelOp.Leq, h.max);
				}
				if (h.hasMin) {
					minConstraint = new WeightedAverageConstraint(folio_,
							baseSet, assetGroup, RelOp.Geq, h.min);
				}
			}
		}		
		retVal.put("apicMin", minConstraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Relative marginal contribution to risk. Only the upper bound is used, and a benchmark
	 * switches to the active form.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelLimitRelativeMarginalContributionToRiskConstraint(AssetGroup assetGroup,
			Benchmark bmark, MinMaxHolder h,
			Units unit, ConstraintProperties cp, String qual, SelectionConstraint c) {
		
		com.bravivex.portfolioprecision2.Constraint constraint = null;
		com.bravivex.portfolioprecision2.Constraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		String id = (String) cp.getProperty(ConstraintProperties.Property.BASE_SET);
		String myQual = getQual(h, qual);
		com.bravivex.portfolioprecision2.AssetSet baseSet = toAssetSet(getAssetSymbolSet(ws_.getAssetSet(id), myQual));
		RiskModel rm = getRiskModel(c, cp, myQual);
		if (h.hasMax) {
			if (bmark == null) {
				maxConstraint = new RMCRConstraint(folio_, assetGroup, baseSet,
						h.max, rm);
			} else {
				maxConstraint = new RMCARConstraint(folio_, assetGroup,
						baseSet, h.max, bmark, rm);
			}
		}
		retVal.put("apicMin", constraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}

	/**
	 * Builds a single robust constraint. If a maximum is set it is used with Leq and any minimum
	 * is ignored. Otherwise h.min is used with Geq, so at least one bound is expected to be set.
	 */
	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelRobustConstraint(AssetGroup assetGroup,
			Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h,
			Units unit, ConstraintProperties cp, String qual, SelectionConstraint c) {
		
		RobustConstraint minConstraint = null;
		RobustConstraint maxConstraint = null;
		com.bravivex.portfolioprecision2.Constraint maxSupConstraint = null;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		
		String myQual = getQual(h, qual);
		String id = (String) cp.getProperty(ConstraintProperties.Property.BASE_SET);
		com.bravivex.portfolioprecision2.AssetSet baseSet = toAssetSet(getAssetSymbolSet(ws_.getAssetSet(id), myQual));
		// The base set is narrowed to robustMasterSet_ before use.
		baseSet.restrictTo(robustMasterSet_);
		// KAPPA must be present, since a null value throws on doubleValue(). Any Number type is
		// accepted here.
		double kappa = ((Number) cp.getProperty(ConstraintProperties.Property.KAPPA)).doubleValue();
		RelOp op = h.hasMax ? RelOp.Leq : RelOp.Geq;
		double rhs = h.hasMax ? h.max : h.min;
		// c must be the robust constraint type from the constraints package, or this cast throws
		// ClassCastException.
		AlphaUncertaintyModel am = ((com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint) c)
				.getAlphaUncertaintyModel();
		RiskModel aumRM = RebalancingBase.getRiskModel(rb_, am, symbolGroup);
		if (qual != null) {
			// With a qualifier, the risk model is replaced by its qualified counterpart from the
			// repository.
			aumRM = qRepository_.getRiskModel(aumRM, myQual);
		}
		// remember risk models built for alpha uncertainty models that have none of their own
		if (am.getRiskModel() == null) {
			// Because aumRiskModels_ is a HashSet, the same model added by several constraints is
			// kept once.
			aumRiskModels_.add(aumRM);
		}
		RobustConstraint rlc;
		if (bmark != null) {
			rlc = new RobustConstraint(folio_, baseSet, assetGroup, op, rhs,
					unit, aumRM, kappa, bmark, VariableType.ActiveHolding);
		} else {
			rlc = new RobustConstraint(folio_, baseSet, assetGroup, op, rhs,
					unit, aumRM, kappa);
		}
		// The one constraint lands under "apicMax" or "apicMin" to match the chosen operator,
		// never under both.
		if (h.hasMax) {
			maxConstraint = rlc;
		} else {
			minConstraint = rlc;
		}		
		retVal.put("apicMin", minConstraint);
		retVal.put("apicMax", maxConstraint);
		retVal.put("apicMaxSup", maxSupConstraint);
		return retVal;
	}
	
}
