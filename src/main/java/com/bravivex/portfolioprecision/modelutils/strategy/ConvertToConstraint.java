/*
 * Turns parsed strategy attributes into optimizer constraint objects. getConstraint picks a
 * constraint class from a ConstraintType and builds it for a strategy and id, and
 * getConstraintProperties turns a multimap of attribute strings into typed ConstraintProperties.
 * setSelectedFactors and setFillFromFileProperties then add factor selections or file-loaded
 * selection elements to an existing constraint. Both reach the workspace through the constraint's
 * strategy. They report bad input as readable warning strings in the returned list rather than
 * throwing. setSelectedFactors depends on the RISKMODEL property the constraint already holds, so
 * properties have to be in place before it is called.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.RISKMODEL;

import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.FillFromFile;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SelectedFactors;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.AfterTransactionCostBudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitCustomNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTaxLiabilityConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdSellTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Has no fields; every method is static and works only on its arguments and the objects reachable
 * from them.
 */
public class ConvertToConstraint {

	/**
	 * Matches the type against each ConstraintType in an equality chain and builds the matching
	 * class with the given strategy, the id and a null third argument. A type with no branch ends
	 * in an IllegalArgumentException naming it, and a null name throws NullPointerException at the
	 * first equals call. Example: LIMIT_TURNOVER with id "t1" yields a LimitTurnoverConstraint for
	 * that strategy.
	 */
	public static Constraint getConstraint(ConstraintType name, String id, Strategy strategy) {
		// Every branch either assigns this or throws, so the method never returns null.
		Constraint con = null;
		if (name.equals(ConstraintType.LIMIT_HOLDING)) {
			con = new LimitHoldingConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_EXPOSURE)) {
			con = new LimitExposureConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_LONG_EXPOSURE)) {
			con = new LimitLongExposureConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_SHORT_EXPOSURE)) {
			con = new LimitShortExposureConstraint(strategy, id, null);
		} else if (name. equals(ConstraintType.LIMIT_ABSOLUTE_EXPOSURE)) {
			con = new LimitAbsoluteExposureConstraint(strategy, id, null);
		} else if (name. equals(ConstraintType.LIMIT_LONG_HOLDING)) {
			con = new LimitLongHoldingConstraint(strategy, id, null);
		} else if (name. equals(ConstraintType.LIMIT_SHORT_HOLDING)) {
			con =new LimitShortHoldingConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_NAMES)) {
			con = new LimitNamesConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_LONG_NAMES)) {
			con = new LimitLongNamesConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_SHORT_NAMES)) {
			con = new LimitShortNamesConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_NUM_TRADES)) {
			con = new LimitNumTradesConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_NUM_BUY_TRADES)) {
			con = new LimitNumBuyTradesConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_NUM_SELL_TRADES)) {
			con = new LimitNumSellTradesConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_LONG_SHORT_RATIO)) {
			con = new LimitLongShortRatioConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_TRADE)) {
			con = new LimitTradeConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_TURNOVER)) {
			con = new LimitTurnoverConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.THRESHOLD_BUY_TRADE)) {
			con = new ThresholdBuyTradeConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.THRESHOLD_SELL_TRADE)) {
			con = new ThresholdSellTradeConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.THRESHOLD_TRADE)) {
			con = new ThresholdTradeConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.THRESHOLD_LONG_HOLDING)) {
			con = new ThresholdLongHoldingConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.THRESHOLD_SHORT_HOLDING)) {
			con =new ThresholdShortHoldingConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.THRESHOLD_HOLDING)) {
			con = new ThresholdHoldingConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_ABSOLUTE_HOLDING)) {
			con = new LimitAbsoluteHoldingConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_MODEL_DEVIATION)) {
			con = new LimitModelDeviationConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_WEIGHTED_AVG_HOLDING)) {
			con =new LimitWeightedAvgConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_TOTAL_RISK)) {
			con = new LimitTotalRiskConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK)) {
			con = new LimitRelativeMarginalContributionToRiskConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.LIMIT_TAX_LIABILITY)) {
			con = new LimitTaxLiabilityConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.LIMIT_NET_TAX_GAINS)) {
			con = new LimitNetTaxGainsConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.LIMIT_CUSTOM_NET_TAX_GAINS)) {
			con = new LimitCustomNetTaxGainsConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_NET_TAX_LOSSES)) {
			con = new LimitNetTaxLossesConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_GROSS_TAX_GAINS)){
			con = new LimitGrossTaxGainsConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.LIMIT_GROSS_TAX_LOSSES)) {
			con = new LimitGrossTaxLossesConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.LIMIT_BUY)) {
			con = new LimitBuyConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.LIMIT_SELL)) {
			con = new LimitSellConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.LIMIT_SHORTSELL)) {
			con = new LimitShortSellConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.BUDGET)) {
			con = new BudgetConstraint(strategy, id, null);
		} else if(name.equals(ConstraintType.AFTER_TRANSACTION_COST_BUDGET)) {
			con = new AfterTransactionCostBudgetConstraint(strategy, id, null);
		}
		else if(name.equals(ConstraintType.ROBUST)) {
			// Only the RobustConstraint constructor is wrapped in a try. Any exception it raises
			// is rethrown as IllegalArgumentException carrying just the original message, so
			// callers see the same exception type as for an unknown constraint type.
			try {
				con = new RobustConstraint(strategy, id, null);
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		} else if (name.equals(ConstraintType.LIMIT_TRANSACTION_COST)) {
			con = new LimitTransactionCostConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_GS_SHORTFALL)) {
			con = new LimitGSShortfallConstraint(strategy, id, null);	
		} else if (name.equals(ConstraintType.LIMIT_ISSUER_HOLDING)) {
			con = new LimitIssuerHoldingConstraint(strategy, id, null);		
		} else if (name.equals(ConstraintType.LIMIT_ISSUER_EXPOSURE)) {
			con = new LimitIssuerExposureConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_ISSUER_TRADES)) {
			con = new LimitIssuerTradesConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_ALMOST_LONG_TERM_GAINS)) {
			con = new LimitAlmostLongTermGainsConstraint(strategy, id, null);
		} else if (name.equals(ConstraintType.LIMIT_MINIMUM_HOLDING_PERIOD)){
			con = new LimitMinimumHoldingPeriodConstraint(strategy, id, null);
		} else {
			throw new IllegalArgumentException("invalid constraint type:" + name);
		}
		return con;
	}

	// returns operating warnings specific to constraint instance
	public static List<String> setSelectedFactors(Multimap<String, String> props, Constraint constraint) {
		// Warnings build up in the order the checks run. An unsupported constraint gives one
		// warning and a non-factor risk model gives one; otherwise there is one warning per
		// rejected group or metagroup name.
		List<String> warnings = Lists.newArrayList();
		Workspace ws = constraint.getStrategy().getWorkspace();
		// Unless at least one of the two factor keys is present, nothing is changed and an empty
		// list is returned.
		if (props.containsKey("riskmodel-metagroup-factor")|| props.containsKey("riskmodel-group-factor")) {
			// Only constraints implementing SelectedFactors can store a selection; any other
			// constraint gets a warning and is left unchanged.
			if (!(constraint instanceof SelectedFactors)) {
				warnings.add(constraint.getIdentity() + " cannot have selected factors for the factor risk model");
			} else {
				// The risk model is named by the constraint's own RISKMODEL property, and the cast
				// requires that property to be stored as a String.
				String riskModel = (String) constraint.getProperties().getProperty(RISKMODEL);
				RiskModel rm = ws.getRiskModel(riskModel);
				// Factor selection applies only to a FactorRiskModel. A model the workspace does
				// not return and any other kind of model both lead to the warning in the else
				// branch.
				if (rm != null && rm instanceof FactorRiskModel) {
					Set<RiskfactorGroup> riskfactorgps = ((FactorRiskModel) ws.getRiskModel(riskModel)).getRiskfactors();
					// Requested group names are checked against the identities of the model's risk
					// factor groups, gathered once into this list and scanned by contains for each
					// request.
					List<String> riskFactorNames = Lists.newArrayList();
					for (RiskfactorGroup rfg : riskfactorgps) {
						riskFactorNames.add(rfg.getIdentity());
					}
					// Groups are added before metagroups, each in the order the multimap yields
					// them. When only one of the two keys was supplied, the loop for the other
					// finds no values.
					List<String> selectedFactors = Lists.newArrayList();
					Collection<String> groups = props.get("riskmodel-group-factor");
					if (groups != null) {
						for (String group : groups) {
							// Example: with model groups Style and Industry, requesting Style and
							// Sector keeps Style and adds a warning naming Sector.
							if (riskFactorNames.contains(group)) {
								selectedFactors.add(group);
							} else {
								warnings.add(constraint.getIdentity() + " - constraint holds invalid factor name [" + group + "]");
							}
						}
					}
					// The list is handed to the constraint after both loops even when every name
					// was rejected, in which case the constraint receives an empty selection.
					Collection<String> metagroups = props.get("riskmodel-metagroup-factor");
					if (metagroups != null) {
						for (String metagroup : metagroups) {
							// Metagroups are checked against the workspace, not the risk model, so
							// any metagroup the workspace knows is accepted whichever model the
							// constraint names.
							Metagroup mg = ws.getMetagroup(metagroup);
							if (mg != null) {
								selectedFactors.add(metagroup);
							} else {
								warnings.add(constraint.getIdentity() + " - constraint holds invalid metagroup [" + metagroup + "]");
							}
						}
					}
					((SelectedFactors) constraint).setSelectedFactors(selectedFactors);
				} else {
					warnings.add(constraint.getIdentity() + " - cannot select factors for the non factor riskmodel '" + riskModel + "'");
				}
			}
		}
		return warnings;
	}

	// returns operating warnings specific to constraint instance
	public static List<String> setFillFromFileProperties(Multimap<String, String> props, SelectionConstraint selectionConstraint) {
		List<String> warnings = Lists.newArrayList(); 
		Workspace ws = selectionConstraint.getStrategy().getWorkspace();
		// When FILE_NAME is absent the whole import is skipped without a warning. The delimiter
		// and asset map id are read only inside this branch.
		if (props.containsKey(Property.FILE_NAME.toString())) {
			// Each attribute is reduced from the multimap's collection of values to a single
			// string by StrategyConstants.getValue.
			String reffile = StrategyConstants.getValue(props.get(Property.FILE_NAME.toString()));
			String delim = StrategyConstants.getValue(props.get(Property.FILE_DELIMITER.toString()));
			String assetmapid = StrategyConstants.getValue(props.get(Property.FILE_ASSETMAP_ID.toString()));
			FillFromFile fill = new FillFromFile(ws, new File(reffile), true);
			Map<SelectionType, Set<Property>> supportedTypesProperties = SelectionConstraint.getSupportedSelectionsProperties(selectionConstraint);
			// exclude the fill-from-file properties from the selection properties
			HashSet<Property> selectionProps = Sets.newHashSet();
			// The union of the property sets of every supported selection type except
			// FILL_FROM_FILE becomes the set passed to setSelectionProperties. Example: A→{p1,p2},
			// B→{p2,p3} and FILL_FROM_FILE→{f} give {p1,p2,p3}, while the full map, FILL_FROM_FILE
			// included, is still passed to setSupportedSelectionProperties.
			for (SelectionType seltype : supportedTypesProperties.keySet()) {
				if (!seltype.equals(SelectionType.FILL_FROM_FILE)) {
					selectionProps.addAll(supportedTypesProperties.get(seltype));
				}
			}
			fill.setSupportedSelectionProperties(supportedTypesProperties);
			fill.setSelectionProperties(new HashSet<>(selectionProps));
			fill.setAssetMapId(ws.getAssetMap(assetmapid));
			fill.setElementSaveRef(true);
			try {
				// importStream has to run before addElementsToConstraint, which adds what the
				// import read. A non-empty import log becomes one warning prefixed with the
				// constraint identity, and the elements are still added afterwards.
				StringBuffer log = fill.importStream(delim);
				if (log.toString().length() > 0) {
					warnings.add(selectionConstraint.getIdentity() + " - " + log.toString());
				}
				fill.addElementsToConstraint(selectionConstraint);
			} catch (IOException e) {
				warnings.add("Constraint "+selectionConstraint.getIdentity() +" - fill from file " + reffile + " not found");
			}
		}
		return warnings;
	}

	/**
	 * Construct ConstraintProperties from the constraint attributes; values that fail
	 * to parse are logged as warnings and skipped.
	 * 
	 * @param atts constraint attributes keyed by property name
	 * @return ConstraintProperties object with key:values based on the attributes
	 */
	public static ConstraintProperties getConstraintProperties(Multimap<String, String> atts) {
		// Starts empty; only keys that resolve to a Property and whose value parses end up set on
		// it.
		ConstraintProperties cp = new ConstraintProperties();
		for (String key : atts.keySet()) {
			// Keys are resolved by name through Property.valueOf, so attribute names must be
			// spelled as that lookup expects.
			Property prop = Property.valueOf(key);
			if (prop != null) {
				// A key may carry several values in the multimap, but only the single string
				// produced by getValue is parsed.
				String attvalue = StrategyConstants.getValue(atts.get(key));
				try {
					// parseValueObject turns the string into the typed object for that property,
					// and only a successful result is stored.
					cp.setProperty(prop, (prop.parseValueObject(attvalue)));
				} catch (ParseException ex) {
					Logger.getLogger(ConvertToConstraint.class).warn(ex.getMessage());
				}
			}
		}
		return cp;
	}
}
