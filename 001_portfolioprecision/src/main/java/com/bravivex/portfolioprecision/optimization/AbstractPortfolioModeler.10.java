package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.DenseRiskModel;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.CustomNetTaxGainsTerm;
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
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxLiabilityTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetGroup2;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.FactorRiskModel;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskTerm;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.TaxObjective;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Base for the portfolio modelers: turns strategy objectives and constraint properties into
 * portfolio2 objects bound to folio_, and records objective values in solution_.
 */
abstract class AbstractPortfolioModeler {
	
	protected static final Logger LOG = Logger.getLogger(AbstractPortfolioModeler.class);
		
	protected RebalancingBase rb_;
	protected Strategy strategy_;
	protected Workspace ws_;
	protected Portfolio folio_;
	
	protected QualificationRepository qRepository_;

	protected com.bravivex.portfolioprecision2.ObjectiveHierarchy objectiveHierarchy_;
	private HashSet<RiskModel> selectedFactorRiskModels_;

	private RebalancingSolution solution_;

	/**
	 * ohLevel_, ohTol_, ohUnit_ and addObj_ carry one term's hierarchy settings from the top of
	 * the addObjective loop to where the built objective is added.
	 */
	protected int ohLevel_; 
	protected double ohTol_;
	protected int ohUnit_;
	protected boolean addObj_;

	protected ArrayList<com.bravivex.portfolioprecision2.Constraint> constraintCollection_;

	/**
	 * Terms with zero weight are skipped entirely: nothing is built, recorded or named for them.
	 * If the strategy has no active objective, the portfolio's objective sense is left unchanged.
	 */
	protected void addObjective(boolean multi) {
		Objective actObj = strategy_.getActiveObjective();
		if (actObj == null) {
			return;
		}
		boolean bDebug = LOG.isDebugEnabled();
		ObjectiveTermValue otv;
		for (ObjectiveTerm obj : actObj.getObjectiveTerms()) {
			if (obj != null){
				// Reset for each term so a term outside the hierarchy is not added with the
				// previous term's priority, tolerance and unit.
				addObj_=false;
				if (strategy_.getObjectiveHierarchy().hasObjectiveTerm(obj)) {
					ohLevel_ = strategy_.getObjectiveHierarchy().getPriority(obj);
					ohTol_ = strategy_.getObjectiveHierarchy().getTolerance(obj);
					ohUnit_ = strategy_.getObjectiveHierarchy().getUnit(obj);
					addObj_=true;
				}
			}
			// Building an Objective
			com.bravivex.portfolioprecision2.Objective apiObj = null;
			com.bravivex.portfolioprecision2.Objective apiObj2 = null;
			double weight = actObj.getObjectiveTermWeight(obj);
			if (weight != 0) {
				// The first matching instanceof wins, so a term type that extends another listed
				// type has to be tested before it.
				if (obj instanceof com.bravivex.portfolioprecision.optimization.objectives.RiskTerm) {
					apiObj = modelRiskTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Risk Objective " + obj.getIdentity());
					}
				} else if (obj instanceof TaxGainsTerm) {
					apiObj = modelTaxGainTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Tax Gains Objective " + obj.getIdentity());
					}
				} else if (obj instanceof CustomNetTaxGainsTerm) {
					apiObj = modelCustomNetTaxGainTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Custom Net Tax Gains Objective " + obj.getIdentity());
					}
				} else if (obj instanceof TaxLiabilityTerm) {
					apiObj = new TaxObjective(folio_, weight);
					if (bDebug) {
						LOG.debug("Added Tax Liability Objective " + obj.getIdentity());
					}
				} else if (obj instanceof MarketImpactTerm) {
					apiObj = modelMarketImpactTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Market Impact Objective " + obj.getIdentity());
					}
				} else if (obj instanceof GenericMarketImpactTerm) {
					apiObj = modelGenericMarketImpactTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Generic Market Impact Objective " + obj.getIdentity());
					}
				} else if (obj instanceof ExpectedReturnTerm) {
					apiObj = modelExpectedReturnTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Expected return Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearTerm) {
					apiObj = modelLinearTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearLongTerm) {
					apiObj = modelLinearLongTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Long Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearShortTerm) {
					apiObj = modelLinearShortTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Short Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearTransactionCostTerm) {
					// This term yields two objectives. Both go into the same ObjectiveTermValue,
					// but only the first one is placed in the objective hierarchy.
					List<com.bravivex.portfolioprecision2.Objective> pair = modelLinearTransactionCostTerm(obj, weight);
					apiObj = pair.get(0);
					apiObj2 = pair.get(1);
					if (bDebug) {
						LOG.debug("Added Linear Transaction Cost Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearBuyTerm) {
					apiObj = modelLinearBuyTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Buy Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearSellTerm) {
					apiObj = modelLinearSellTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Sell Objective " + obj.getIdentity());
					}
				} else if (obj instanceof LinearShortSellTerm) {
					apiObj = modelLinearShortSellTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Short Sell Objective " + obj.getIdentity());
					}
				} else if (obj instanceof TransactionCostTerm) {
					apiObj = modelTransactionCostTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Transaction Cost Objective " + obj.getIdentity());
					}
				} else if (obj instanceof GoldmanSachsShortfallTerm) {
					apiObj = modelGoldmanSachsShortfallTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Goldman Sachs Shortfall Objective " + obj.getIdentity());
					}
				} else if (obj instanceof VarianceTerm) {
					apiObj = modelVarianceTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Variance Objective " + obj.getIdentity());
					}
				} else if (obj instanceof RobustTerm) {
					apiObj = modelRobustTerm(obj, weight, multi);
					if (bDebug) {
						LOG.debug("Added Robust Objective " + obj.getIdentity());
					}
				} else if (obj instanceof FixedChargeTransactionCostTerm) {
					apiObj = modelFixedChargeTransactionCostTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added fixed charge tx cost Objective " + obj.getIdentity());
					}
				} else if (obj instanceof FixedChargeBuyCostTerm) {
					apiObj = modelFixedChargeBuyCostTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added fixed charge buy tx costObjective " + obj.getIdentity());
					}
				} else if (obj instanceof FixedChargeSellCostTerm) {
					apiObj = modelFixedChargeSellCostTerm(obj, weight);
					if (bDebug) {
						LOG.debug("Added Linear Short Objective " + obj.getIdentity());
					}
				} else {
					LOG.fatal("Unknown Objective " + obj.getIdentity());
				}
				// A solution value is recorded only when at least one objective was built, so
				// unknown terms leave no entry.
				if ( (apiObj != null) || (apiObj2 != null) ) {
					otv = new ObjectiveTermValue();
					otv.setWeight(weight);
					if (apiObj != null) {
						otv.addObjective(apiObj);
						if (addObj_) objectiveHierarchy_.add(ohLevel_, apiObj, ohTol_, ohUnit_);
					}
					if (apiObj2 != null) {
						otv.addObjective(apiObj2);
					}
					solution_.setObjectiveTermValue(obj, otv);
				}
				setObjectiveName(apiObj, obj);
				setObjectiveName(apiObj2, obj);
			}
		} // for
		// Any target other than MAXIMIZE makes the portfolio minimize.
		if (actObj.getTarget() == Objective.Target.MAXIMIZE) {
			folio_.setObjectiveSense(Portfolio.ObjectiveSense.Maximize);
			if (bDebug) {
				LOG.debug("Maximize Objective Sense ");
			}
		} else {
			folio_.setObjectiveSense(Portfolio.ObjectiveSense.Minimize);
			if (bDebug) {
				LOG.debug("Minimize Objective Sense ");
			}
		}
	}

	/**
	 * Returns null for risk model types other than dense and factor models. In multi mode with a
	 * qualifier, the result is replaced by its qualified copy.
	 */
	protected RiskModel getRiskModel(SubElement subelem, com.bravivex.portfolioprecision.RiskModel model, String qual,
			boolean multi) {
		// handle workspace risk model places in a Rebalancing as if it were attached to the Rebalancing
		if (model == ws_.getRebalancingRiskModel()) {
			if (rb_ instanceof MultiPeriodRebalancing) {
				model = ((MultiPeriodRebalancing) rb_).getRiskModel(qRepository_.getPeriodName(qual));
			} else {
				model = rb_.getRiskModel();
			}
		}
		RiskModel rmodel = null;
		if (model instanceof DenseRiskModel) {
			rmodel = RebalancingBase.getDenseRiskModel(rb_, (DenseRiskModel) model);
		} else if (model instanceof com.bravivex.portfolioprecision.FactorRiskModel) {
			List<String> selectedfactors = null;
			if (subelem instanceof SelectedFactors) {
				selectedfactors = ((SelectedFactors) subelem).getSelectedFactors();
			}
			// A non-empty factor selection builds a separate model keyed by the subelement's
			// identity and tracks it in selectedFactorRiskModels_. A null or empty list uses the
			// full model.
			if ((selectedfactors != null) && (selectedfactors.size() > 0)) {
				rmodel = selectedFactorRiskModel(model, selectedfactors, subelem.getIdentity());
				selectedFactorRiskModels_.add(rmodel);
			} else {
				rmodel = RebalancingBase.getFactorRiskModel(rb_, (com.bravivex.portfolioprecision.FactorRiskModel) model);
			}
		}
		if (multi && (qual != null) && (rmodel != null)) {
			rmodel = qRepository_.getRiskModel(rmodel, qual);
		}
		return rmodel;
	}

	/**
	 * Constraints that do not set a scope apply per asset.
	 */
	protected Constraint.Scope getScope(ConstraintProperties cp) {
		Constraint.Scope scope = (Constraint.Scope) cp.getProperty(ConstraintProperties.Property.SCOPE);
		if (scope == null) {
			scope = Constraint.Scope.ASSET;
			LOG.debug("Using default Asset scope");
		}
		return scope;
	}


	/**
	 * The shortfall model is qualified only in multi mode and only when a qualifier is given.
	 */
	protected GSShortfallModel getGSShortfallModel(GoldmanSachsShortfallModel model, String qual, boolean multi) {
		GSShortfallModel gsmodel = RebalancingBase.getGSShortfallModel(rb_, model);
		if (multi && (qual != null) && (gsmodel != null)) {
			gsmodel = qRepository_.getGSShortfallModel(gsmodel, qual);
		}
		return gsmodel;
	}

	/**
	 * The group is registered for release, so callers must not release it themselves.
	 */
	protected AssetGroup toAssetGroup(AssetSymbolGroup asg) {
		// Create an AssetGroup
		AssetGroup ag = new AssetGroup(folio_, asg);
		addToRelease(ag);
		return ag;
	}

	/**
	 * Only factor risk models take an uncertainty model. A missing id means none was asked for,
	 * while an id the workspace does not know is logged and also yields null.
	 */
	protected RiskUncertaintyModel getRiskUncertaintyModel(ConstraintProperties cp, RiskModel rm) {
		if (!(rm instanceof FactorRiskModel)) {
			return null;
		}
		String rumId = (String) cp.getProperty(ConstraintProperties.Property.RISK_UNCERTAINTY_MODEL);
		if (rumId == null) {
			// not applicable
			return null;
		}
		com.bravivex.portfolioprecision.RiskUncertaintyModel rum = ws_.getRiskUncertaintyModel(rumId);
		if (rum == null) {
			LOG.error("RiskUncertaintyModel " + rumId + " not found.");
			return null;
		}
		return RebalancingBase.getRiskUncertaintyModel(rum);
	}

	protected RiskUncertaintyModel getRiskUncertaintyModel2(com.bravivex.portfolioprecision.RiskUncertaintyModel rum, RiskModel rm) {
		if (!(rm instanceof FactorRiskModel)) {
			return null;
		}
		if (rum == null) {
			// not applicable
			return null;
		}
		return RebalancingBase.getRiskUncertaintyModel(rum);
	}

	/**
	 * A null collection means constraints are not being collected, and null constraints are never
	 * stored.
	 */
	protected void collectConstraint(com.bravivex.portfolioprecision2.Constraint c) {
		if ((constraintCollection_ != null) && (c != null)) {
			constraintCollection_.add(c);
		}
	}

	/**
	 * Converts unit-relative bounds in place. PERCENT turns min and max into fractions and maxV
	 * into an amount of the reference size: with maxV 5 and refSize 2,000,000, min 10 becomes 0.1
	 * and maxV becomes 100,000. NUMBER scales only maxV. Any other unit leaves the holder
	 * unchanged.
	 */
	protected void correctHolder(ConstraintProperties cp, MinMaxHolder holder, String defaultQual, Constraint c) {
		if (isUnitRelative(cp, c)) {
			double refSize;
			// With a qualifier, the reference size comes from the qualification repository rather
			// than the rebalancing.
			if (defaultQual != null) {
				refSize = qRepository_.getReferenceSize(getScaleQual(holder, defaultQual));
			} else {
				refSize = rb_.getReferenceSize();
			}
			if (getUnit(cp) == Unit.PERCENT) {
				holder.min = holder.min / 100.0;
				holder.max = holder.max / 100.0;
				holder.maxV = holder.maxV * (refSize / 100.0);
			} else if (getUnit(cp) == Unit.NUMBER) {
				holder.maxV = holder.maxV * refSize;
			}
		}
	}

	protected void addGroupXweight(AssetSymbolGroup dest, AssetSymbolGroup src, double multiplier) {
		// A zero multiplier adds nothing, so the group is left untouched.
		if (multiplier == 0) {
			return;
		}
		dest.addTo(src, multiplier);
	}

	protected Unit getUnit(ConstraintProperties cp) {
		return (Unit) cp.getProperty(ConstraintProperties.Property.UNIT);
	}

	/**
	 * A constraint without a weight counts with weight 1.0.
	 */
	protected double getWeight(ConstraintProperties cp) {
		Number weight = (Number) cp.getProperty(ConstraintProperties.Property.WEIGHT);
		return weight == null ? 1.0 : weight.doubleValue();
	}

	/**
	 * Grandfathered bounds are off unless the property is explicitly true.
	 */
	protected boolean hasGrandFatherBnds(ConstraintProperties cp) {
		Boolean b = (Boolean) cp.getProperty(ConstraintProperties.Property.GRANDFATHER_BOUNDS);
		return (b != null) && b;
	}

	/**
	 * These checks test only whether the property is present, not its value.
	 */
	protected boolean hasMax(ConstraintProperties cp) {
		return cp.getProperty(ConstraintProperties.Property.MAX) != null;
	}

	protected boolean hasMaxV(ConstraintProperties cp) {
		return cp.getProperty(ConstraintProperties.Property.MAX_VIOLATION) != null;
	}

	protected boolean hasMin(ConstraintProperties cp) {
		return cp.getProperty(ConstraintProperties.Property.MIN) != null;
	}

	protected boolean hasPenalty(ConstraintProperties cp) {
		return cp.getProperty(ConstraintProperties.Property.PENALTY) != null;
	}

	protected boolean isSetConstraint(SelectionConstraint c) {
		return (c instanceof LimitNamesConstraint)
				|| (c instanceof LimitLongNamesConstraint)
				|| (c instanceof LimitShortNamesConstraint)
				|| (c instanceof LimitNumTradesConstraint)
				|| (c instanceof LimitNumBuyTradesConstraint)
				|| (c instanceof LimitNumSellTradesConstraint)
				|| (c instanceof ThresholdTradeConstraint)
				|| (c instanceof ThresholdHoldingConstraint)
				|| (c instanceof LimitTransactionCostConstraint)
				|| (c instanceof LimitGSShortfallConstraint)
				|| (c instanceof LimitAlmostLongTermGainsConstraint)
				|| (c instanceof LimitMinimumHoldingPeriodConstraint)
				|| (c instanceof LimitIssuerTradesConstraint);

	}

	/**
	 * A metagroup with no direct groups counts as depth 1 and one with groups as depth 3, and each
	 * nesting level adds 1. For example, a child with groups has depth 3, so a parent holding only
	 * that child has depth 4.
	 */
	private int maxMetagroupDepth(Metagroup mg) {
		int depth = mg.getGroupCount() == 0 ? 1 : 3;
		if (mg.getMetagroupCount() != 0) {
			for (Metagroup m : mg.getMetagroups()) {
				// Nested metagroups are translated before they are measured, matching
				// metagroupHasDepth.
				m = translateMetagroup(m);
				depth = Math.max(depth, maxMetagroupDepth(m) + 1);
			}
		}
		return depth;
	}

	/**
	 * True when some metagroup with direct groups sits exactly depth - 3 levels below mg. For
	 * example, depth 3 checks mg itself and depth 4 checks its direct children.
	 */
	private boolean metagroupHasDepth(Metagroup mg, int depth) {
		if ((mg.getGroupCount() != 0) && (depth == 3)) {
			return true;
		}
		for (Metagroup m : mg.getMetagroups()) {
			m = translateMetagroup(m);
			if (metagroupHasDepth(m, depth - 1)) {
				return true;
			}
		}
		return false;
	}

	protected ConstraintValue newConstraintValue(IdentifiableObject element, double weight, ConstraintProperties cp) {
		ConstraintValue cv = new ConstraintValue();
		cv.setEntry(element);
		cv.setWeight(weight);
		cv.setConstraintProperties(cp);
		return cv;
	}

	/**
	 * Without a penalty the constraint stays hard. maxV is passed only when one was given.
	 */
	protected void setSoftConstraint(SoftConstraint softc, MinMaxHolder h) {
		if (h.hasPenalty) {
			if (h.hasMaxV) {
				softc.setSoftConstraint(h.ptype, h.penalty, h.maxV);
			} else {
				softc.setSoftConstraint(h.ptype, h.penalty);
			}
		}
	}

	protected boolean supportsRiskTerms(SelectionConstraint c) {
		return (c instanceof LimitHoldingConstraint) || (c instanceof LimitTradeConstraint) || (c instanceof LimitExposureConstraint);
	}

	/**
	 * Types not listed here are ignored. Failures are logged and swallowed, so one bad release
	 * does not stop the rest.
	 */
	private void release(Object o) {
		try {
			if (o instanceof AssetGroup) {
				((AssetGroup) o).release();
			} else if (o instanceof com.bravivex.portfolioprecision2.AssetSet) {
				((com.bravivex.portfolioprecision2.AssetSet) o).release();
			} else if (o instanceof AssetSymbolSet) {
				((AssetSymbolSet) o).release();
			} else if (o instanceof AssetSymbolGroup) {
				((AssetSymbolGroup) o).release();
			} else if (o instanceof AssetGroup2) {
				((AssetGroup2) o).release();
			}
		} catch (Exception ex) {
			LOG.warn(ex.getMessage(), ex);
		}
	}

}
