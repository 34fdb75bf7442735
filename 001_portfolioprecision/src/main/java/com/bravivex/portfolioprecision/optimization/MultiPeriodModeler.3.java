package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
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
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.GSShortfallObjective;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.TransactionCostObjective;
import com.bravivex.portfolioprecision2.VarianceObjective;
import com.google.common.base.Preconditions;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds the optimizer objective for a multi-period rebalancing. Terms in period 0 go through the
 * base class's single-period modelling; terms in later periods go through the modelFuture* methods
 * here, which resolve assets and models under a period-qualified name.
 */
class MultiPeriodModeler extends AbstractPortfolioModeler {

	/**
	 * Receives one ObjectiveTermValue per modelled term. It must be set before addObjective runs,
	 * or recording a term fails with a NullPointerException.
	 */
	private MultiPeriodRebalancingSolution solution_;


	/**
	 * Transaction cost for a term whose period is given by name. addObjective calls it only for
	 * nonzero periods, so from there the transaction-qualified name is always used.
	 */
	protected com.bravivex.portfolioprecision2.Objective modelFutureTransactionCostTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;

	  TransactionCostTerm tco = (TransactionCostTerm) obj;
	  String periodName = tco.getPeriod();
	  Period period = getPeriod(periodName);
	  if (period.getPeriodNumber() == 0) {
	    periodName = "";
	  } else {
	    periodName = qRepository_.getTransactionQualification(periodName);
	  }
	  // The base asset set is looked up under the same name chosen above: empty for period 0,
	  // qualified otherwise.
	  AssetSet baseSet = toAssetSet(getAssetSymbolSet(tco.getBaseAssetSet(), periodName));
	  apiObj = new TransactionCostObjective(folio_, baseSet, weight);
	  return apiObj;
	}

	protected com.bravivex.portfolioprecision2.Objective modelFutureVarianceTerm(ObjectiveTerm obj, double weight, boolean multi) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;        
	  VarianceTerm vo = (VarianceTerm) obj;
	  
	  AssetGroup g = null;
	  ReferencedElement s =  vo.getGroup();
	  Group b = vo.getBenchmark();
	  String periodName = vo.getPeriod();
	  // With a benchmark, groups and the risk model are resolved under the active qualification.
	  // Without one, the raw period name is used.
	  if (b != null) {
	    periodName = qRepository_.getActiveQualification(periodName);
	  }
	  // Any referenced element that is not a Group is cast to an AssetSet. Any other kind throws
	  // ClassCastException.
	  if ( s instanceof com.bravivex.portfolioprecision.Group ) {
	    g = toAssetGroup(getAssetSymbolGroup( (Group) s, periodName));
	  } else {
	    g = toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet) s, periodName));
	  }

	  // The risk model is resolved under the same period name as the group, so both refer to one
	  // period.
	  RiskModel rm =  getRiskModel(vo, vo.getRiskModel(), periodName, true);
	  RiskUncertaintyModel rum = getRiskUncertaintyModel2(vo.getRiskUncertaintyModel(), rm);    
	  apiObj = new VarianceObjective(folio_, g, rm,
	      weight , vo.getFactorWeight(), vo.getSpecificWeight(), rum, rb_.getAccount().getReferenceSize());
	  return apiObj;
	}

	/**
	 * Unlike the transaction cost term, this always uses the transaction qualification, with no
	 * period-0 special case.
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

	protected com.bravivex.portfolioprecision2.Objective modelFutureFixedChargeTransactionCostTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  FixedChargeTransactionCostTerm lo = (FixedChargeTransactionCostTerm) obj;
	  String periodName = qRepository_.getTransactionQualification(obj.getPeriod());
	  ReferencedElement g = lo.getGroup();
	  com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective o;
	  // As in the variance term, a non-Group element is taken to be an AssetSet.
	  if ( g instanceof com.bravivex.portfolioprecision.Group)
	    o =  new com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, periodName)), weight);
	  else
	    o =  new com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective(folio_, toAssetGroup(getAssetSymbolGroup((com.bravivex.portfolioprecision.AssetSet) g, periodName)), weight);
	  // The cast goes through Object, so it compiles whatever o's declared type is. At run time it
	  // still throws ClassCastException unless o is an Objective.
	  apiObj = (com.bravivex.portfolioprecision2.Objective) (Object) o;
	  return apiObj;
	}

	/**
	 * Same as the fixed-charge transaction cost term, but restricted to the buy side.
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
	 * Same as the fixed-charge transaction cost term, but restricted to the sell side.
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

	protected com.bravivex.portfolioprecision2.Objective modelFutureMarketImpactTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  MarketImpactTerm mio = (MarketImpactTerm) obj;
	  com.bravivex.portfolioprecision2.MarketImpactType miType;
	  // Only the two power types are mapped explicitly. Every other value, including null, becomes
	  // Quadratic.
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
	  // This is a reference comparison, not equals. Two distinct but equal group objects still
	  // take the combined buy/sell path.
	  if (b == s) {
	    o = new com.bravivex.portfolioprecision2.MarketImpactObjective(folio_, toAssetGroup(getAssetSymbolGroup(b, periodName)), weight, miType);
	  } else {
	    o = new com.bravivex.portfolioprecision2.MarketImpactObjective(folio_, getAssetGroup2(b, s, periodName), weight, miType);
	  }
	  apiObj = (com.bravivex.portfolioprecision2.Objective) (Object) o;
	  return apiObj;
	}

	protected com.bravivex.portfolioprecision2.Objective modelFutureExpectedReturnTerm(ObjectiveTerm obj, double weight) {
	  com.bravivex.portfolioprecision2.Objective apiObj = null;
	  ExpectedReturnTerm ero = (ExpectedReturnTerm) obj;
	  Group alpha = ero.getAlphaGroup();
	  // Here the period name is used unqualified, unlike the other future terms.
	  String periodName = ero.getPeriod();
	  Object o;
	  // Without an alpha group, the objective covers every asset the repository lists for the
	  // period.
	  if (alpha == null) {
	      AssetSet portSet = null;
	      addToRelease(portSet);
	      portSet = new AssetSet();
	      for (Asset as  : qRepository_.getAssets(periodName)) {
	        portSet.add(as);
	      }
	    o = new com.bravivex.portfolioprecision2.ExpectedReturnObjective(folio_, portSet, weight);
	  } else {
	    // With an alpha group, the term becomes a linear objective over that group instead of an
	    // expected-return objective.
	    o = new com.bravivex.portfolioprecision2.LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup(alpha, periodName)), weight);
	  }
	  apiObj = (com.bravivex.portfolioprecision2.Objective) o;
	  return apiObj;
	}

	/**
	 * Models every active term with a nonzero weight, records it in solution_ and the objective
	 * hierarchy, then sets the objective sense. With no active objective it returns at once,
	 * leaving both the objectives and the sense unset.
	 */
	protected void addObjective() {
		Objective actObj = strategy_.getActiveObjective();
		if (actObj == null) return;

		boolean bDebug = LOG.isDebugEnabled();

		for ( ObjectiveTerm obj : actObj.getObjectiveTerms() ) {
			if ( obj != null ) {
				// Reset for every term so hierarchy settings read for an earlier term are never
				// applied to a term outside the hierarchy. The ohLevel_, ohTol_ and ohUnit_ fields
				// keep stale values, but they are read only while addObj_ is true.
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
			// A zero-weight term is skipped entirely: no objective, no ObjectiveTermValue and no
			// name is set for it.
			if ( weight != 0 ) {
		    	String periodName = obj.getPeriod();
		    	// Every modelled term must name its period, because the period number picks the
		    	// modelling path below. A null name throws IllegalArgumentException.
		    	Preconditions.checkArgument(periodName != null, "Period name cannot be null in objective " + obj.getIdentity());
		    	Period period = getPeriod(periodName);
		  		// The first matching instanceof wins. A term type that extends another type tested
		  		// here must be checked before it.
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
		  				// The period-0 path returns two objectives as a list, read by index 0 and
		  				// 1. The future path returns them as a Pair. Both end up in apiObj and
		  				// apiObj2.
		  				List<com.bravivex.portfolioprecision2.Objective> pair = super.modelLinearTransactionCostTerm( obj, weight);
		  				apiObj = pair.get(0);
			  			apiObj2 = pair.get(1);
		  			} else {
		  					Pair<com.bravivex.portfolioprecision2.Objective, com.bravivex.portfolioprecision2.Objective> pair = modelFutureLinearTransactionCostTerm(obj, weight);
			  			apiObj = (com.bravivex.portfolioprecision2.Objective) pair.getLeft();
			  			apiObj2 = (com.bravivex.portfolioprecision2.Objective) pair.getRight();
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
		  				// Short-sell linear terms can be modelled only in period 0. Any later
		  				// period aborts the whole objective build.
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
		    		// An unrecognised term is logged but not rejected. Both objectives stay null,
		    		// so nothing is recorded for it and the loop goes on.
		    		LOG.fatal( "Unknown Objective "+obj.getIdentity() );
		  		}  		
				
				// A term value is recorded when at least one objective was created, even if only
				// the second one was.
				if ( apiObj != null || apiObj2 != null ) {
					ObjectiveTermValue otv = new ObjectiveTermValue();
					otv.setWeight(weight);
					
          if ( apiObj != null ) {
							otv.addObjective(apiObj);
							// Only the first objective joins the hierarchy. The second one, from a
							// linear transaction cost term, counts toward the term value only.
							if ( addObj_ ) objectiveHierarchy_.add(ohLevel_, apiObj, ohTol_, ohUnit_);
					}
					if ( apiObj2 != null ) {
							otv.addObjective(apiObj2);
					}
					solution_.setObjectiveTermValue(obj, otv);
				}
		
		    // Both objectives are passed even when null, so setObjectiveName has to accept null.
		    setObjectiveName(apiObj, obj);
		    setObjectiveName(apiObj2, obj);

			}
		}
		
		// Set once, after all terms. Any target other than MAXIMIZE, including null, gives
		// Minimize.
		if (actObj.getTarget() == Objective.Target.MAXIMIZE) {
			folio_.setObjectiveSense( Portfolio.ObjectiveSense.Maximize );
			if (bDebug) LOG.debug( "Maximize Objective Sense " );
		} else {
			folio_.setObjectiveSense( Portfolio.ObjectiveSense.Minimize );
			if (bDebug) LOG.debug( "Minimize Objective Sense " );
		}
	}
}
