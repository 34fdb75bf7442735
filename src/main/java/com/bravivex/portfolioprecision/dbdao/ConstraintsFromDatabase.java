/*
 * Turns stored strategy constraints into workspace optimization constraints, and in a separate
 * preview pass loads the global elements those constraints refer to. previewConstraint and
 * previewSelectionReferences pass benchmark, group, risk model, buy/sell attribute and selection
 * names to the StrategyFromDatabase helpers, which share the workspace, provider and loadElements
 * held in the fields. convertConstraintFrom7x builds the workspace constraint through
 * ConvertToConstraint, then applies the enabled flag and properties and, for selection
 * constraints, resolves every selection by name against the workspace. Any
 * IllegalArgumentException raised while applying properties or resolving references is reported in
 * the shared warnings list, and the half-built constraint is destroyed rather than left in the
 * strategy.
 */
package com.bravivex.portfolioprecision.dbdao;

import static com.bravivex.portfolioprecision.dbdao.StrategyFromDatabase.addMissingAttributes;
import static com.bravivex.portfolioprecision.dbdao.StrategyFromDatabase.addMissingClassifications;
import static com.bravivex.portfolioprecision.dbdao.StrategyFromDatabase.addMissingRiskModels;
import static com.bravivex.portfolioprecision.modelutils.strategy.StrategyConstants.getValue;
import static com.bravivex.portfolioprecision.modelutils.strategy.StrategyConstants.handleFatalInvalidReference;

import com.axioma.model.strategy.Constraint;
import com.axioma.model.strategy.ConstraintSelection;
import com.axioma.model.strategy.ConstraintType;
import com.axioma.model.strategy.ElementType;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.InternalAssetSetFromGroup;
import com.bravivex.portfolioprecision.InternalUnWeightedMetagroup;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.modelutils.strategy.ConvertToConstraint;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

class ConstraintsFromDatabase {

	/**
	 * Workspace that is searched for assets, groups, sets and metagroups, and that the preview
	 * helpers add missing elements to.
	 */
	private final Workspace ws;
	/**
	 * Caller-owned list that collects every warning; this class only appends to it and never reads
	 * or clears it.
	 */
	private final List<String> warnings;
	private final ADataMasterProviderDAO provider;
	/**
	 * Passed unchanged to every StrategyFromDatabase helper call, so all preview lookups share one
	 * multimap.
	 */
	private final Multimap<String, String> loadElements;

	public ConstraintsFromDatabase(Workspace ws, List<String> warnings, ADataMasterProviderDAO provider,
			Multimap<String, String> loadElements) {

		this.ws = ws;
		this.warnings = warnings;
		this.provider = provider;
		this.loadElements = loadElements;

	}

	/**
	 * Loads into the workspace any global elements referenced by one stored constraint, without
	 * building a constraint; it touches only the named properties and the selection set.
	 */
	protected void previewConstraint(Constraint con7x) {
		Multimap<String, String> props = con7x.getProperties();
		// for preview, Benchmark, Group, RiskModel, BuyAttribute and
		// SellAttribute are possible global references
		addMissingAttributes(getValue(props.get("benchmark-ref")), ws, provider, loadElements, true);
		// Only the benchmark reference passes true as the last flag; group and buy/sell attribute
		// references pass false.
		addMissingAttributes(getValue(props.get("group-ref")), ws, provider, loadElements, false);
		addMissingRiskModels(getValue(props.get("riskmodel-ref")), ws, provider, loadElements);
		addMissingAttributes(getValue(props.get(Property.BUY_ATTRIBUTE.toString())), ws, provider, loadElements, false);
		addMissingAttributes(getValue(props.get(Property.SELL_ATTRIBUTE.toString())), ws, provider, loadElements,
				false);

		// check for global references
		previewSelectionReferences(con7x.getSelection());

	}

	/**
	 * The stored type's enum name is mapped by string to the optimization ConstraintType, and the
	 * constraint is created against the given strategy before any of its settings are read.
	 */
	protected void convertConstraintFrom7x(Constraint con7x, Strategy strategy) {
		String id = con7x.getName();

		ConstraintType constraintType = con7x.getType();

		com.bravivex.portfolioprecision.optimization.Constraint constraint = ConvertToConstraint.getConstraint(
				com.bravivex.portfolioprecision.modelutils.strategy.ConstraintType
						.getConstraintType(constraintType.toString()), id, strategy);
		Multimap<String, String> props = con7x.getProperties();
		// The enabled flag is applied only when the property is present; otherwise the constraint
		// keeps the value it was created with.
		String enabledStr = getValue(props.get("enabled"));
		if (enabledStr != null)
			constraint.setEnabled(Boolean.parseBoolean(enabledStr));

		// logical-or and generic constraints are not supported
		if (constraint instanceof LogicalOrConstraint || constraint instanceof GenericConstraint) {
			// Unsupported kinds are still created but get no properties or selections, only a
			// warning.
			warnings.add("Constraint " + constraintType + " not supported in this release");
		} else {
			// Every step in this block can throw IllegalArgumentException, including the fatal
			// invalid-reference errors from setSelectionReferences, and each one leads to the
			// catch below.
			try {
				ConstraintProperties cp = ConvertToConstraint.getConstraintProperties(props);
				constraint.setProperties(cp);
				// disable constraints which have ranges by group
				if (cp.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP) != null
						|| cp.getProperty(ConstraintProperties.Property.MAX_VALUES_GROUP) != null) {

					// This runs after the stored enabled flag has been applied, so a constraint
					// saved as enabled is still turned off when it has min or max group ranges.
					constraint.setEnabled(false);
					warnings.add(constraint.getIdentity() + " constraint is disabled because it has unsupported properties");
				}
				// process SelectionConstraint references now.
				boolean isSelectionConstraint = constraint instanceof SelectionConstraint ? true : false;
				// Selected factors and fill-from-file properties are set before the selections, so
				// their warnings are recorded even if a selection reference later fails.
				if (isSelectionConstraint) {
					SelectionConstraint selectionConstraint = (SelectionConstraint) constraint;

					// set selected factors property if it is not null
					warnings.addAll(ConvertToConstraint.setSelectedFactors(props, constraint));
					warnings.addAll(ConvertToConstraint.setFillFromFileProperties(props, selectionConstraint));
					setSelectionReferences(con7x.getSelection(), selectionConstraint);
				}
			} catch (IllegalArgumentException e) {
				// The exception message goes in first, then a note naming the constraint that is
				// removed.
				warnings.add(e.getMessage());
				warnings.add("destroying constraint: " + constraint.getIdentity());
				constraint.destroy();
			}

		}
	}

	/**
	 * Asset selections are skipped here; only group, set and metagroup selections name elements
	 * that may need loading.
	 */
	private void previewSelectionReferences(Set<ConstraintSelection> selections) {
		for (ConstraintSelection selection : selections) {
			ElementType type = selection.getElementType();

			if (type.equals(ElementType.GROUP)) {
				// A group selection's own name is loaded as an attribute, while for sets only the
				// min and max names are loaded, not the set name.
				addMissingAttributes(selection.getElementName(), ws, provider, loadElements, false);

			} else if (type.equals(ElementType.SET)) {
				// add set max and min group references

				addMissingAttributes(selection.getMinElementName(), ws, provider, loadElements, false);
				addMissingAttributes(selection.getMaxElementName(), ws, provider, loadElements, false);

			} else if (type.equals(ElementType.METAGROUP)) {
				// add metagroup max and min references

				addMissingClassifications(selection.getElementName(), ws, provider, loadElements);
				// Metagroup min and max names are loaded as classifications, not attributes,
				// matching the METAGROUP branch of getSelectionProperties.
				addMissingClassifications(selection.getMinElementName(), ws, provider, loadElements);
				addMissingClassifications(selection.getMaxElementName(), ws, provider, loadElements);

			}

		}

	}

	/**
	 * Resolves each stored selection to a workspace object and adds it with its per-selection
	 * properties; an unresolved name throws IllegalArgumentException for the caller to handle.
	 */
	private void setSelectionReferences(Set<ConstraintSelection> selections, SelectionConstraint constraint) {
		if (selections == null || selections.isEmpty())
			warnings.add("constraint " + constraint.getIdentity() + " has no selection");
		// Null and empty both produce the warning, but only null returns early; an empty set
		// simply skips the loop.
		if (selections == null)
			return;

		for (ConstraintSelection selection : selections) {
			ElementType type = selection.getElementType();
			if (type.equals(ElementType.ASSET)) {
				// Assets are resolved with findAsset, while the other kinds use the get accessors.
				Asset a = ws.findAsset(selection.getElementName());
				if (a == null) {
					throw new IllegalArgumentException(handleFatalInvalidReference("Asset", selection.getElementName()));
				}
				constraint.addAssetSelection(a, getSelectionProperties(selection));
			} else if (type.equals(ElementType.GROUP)) {
				Group g = ws.getGroup(selection.getElementName());
				if (g == null) {
					throw new IllegalArgumentException(handleFatalInvalidReference("Group", selection.getElementName()));
				}
				constraint.addGroupSelection(g, getSelectionProperties(selection));
			} else if (type.equals(ElementType.SET)) {
				// The selection properties are built before the null check because the fallback
				// reads its min and max group names from them.
				AssetSet as = ws.getAssetSet(selection.getElementName());
				ConstraintProperties cp = getSelectionProperties(selection);
				if (as == null) {
					// Just create an InternalAssetSetFromGroup for the min or
					// max group equivalent
					String minGroup = (String) cp.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP);
					String maxGroup = (String) cp.getProperty(ConstraintProperties.Property.MAX_VALUES_GROUP);
					// The min group takes priority: with min "G1" and max "G2" the internal set is
					// built from G1, and with only a max it is built from that max group.
					if (minGroup != null || maxGroup != null) {
						try {
							Group minGp = ws.getGroup(minGroup);
							Group maxGp = ws.getGroup(maxGroup);

							as = InternalAssetSetFromGroup
									.getInternalAssetSetFromGroup(ws, minGroup != null ? minGp : maxGp);
							constraint.addAssetSetSelection(as, cp);
						} catch (IllegalArgumentException ex) {
							// The original exception is replaced by one naming the constraint,
							// which convertConstraintFrom7x then records as a warning.
							throw new IllegalArgumentException("Unable to create InternalAssetSet for contraint: "
									+ constraint.getIdentity());
						}
					}

					// Reached when the set is missing and neither a min nor a max group was given,
					// so no fallback set was built.
					if (as == null) {
						throw new IllegalArgumentException(
								handleFatalInvalidReference("AssetSet", selection.getElementName()));

					}

				} else {
					constraint.addAssetSetSelection(as, cp);

				}
			} else if (type.equals(ElementType.METAGROUP)) {
				// Same fallback pattern as sets, but using the min and max metagroup properties
				// and an unweighted internal metagroup.
				Metagroup mg = ws.getMetagroup(selection.getElementName());
				ConstraintProperties cp = getSelectionProperties(selection);
				if (mg == null) {
					// Just create an InternalUnWeightedMetagroup for the min or
					// max metagroup equivalent
					String minMetagroup = (String) cp.getProperty(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
					String maxMetagroup = (String) cp.getProperty(ConstraintProperties.Property.MAX_VALUES_METAGROUP);
					if (minMetagroup != null || maxMetagroup != null) {
						try {
							Metagroup minMetaGp = ws.getMetagroup(minMetagroup);
							Metagroup maxMetaGp = ws.getMetagroup(maxMetagroup);
							mg = InternalUnWeightedMetagroup.getInternalUnWeightedMetagroup(ws,
									minMetagroup != null ? minMetaGp : maxMetaGp);
							constraint.addMetagroupSelection(mg, cp);
						} catch (IllegalArgumentException ex) {
							throw new IllegalArgumentException("Unable to create InternalAssetSet for contraint: "
									+ constraint.getIdentity());
						}
					}

					// Reached when the metagroup is missing and neither a min nor a max metagroup
					// name was given.
					if (mg == null) {
						throw new IllegalArgumentException(
								handleFatalInvalidReference("Metagroup", selection.getElementName()));

					}
				} else
					constraint.addMetagroupSelection(mg, cp);

			}

		}

	}

	/**
	 * Convert from strategy selection to Constraint selection
	 * 
	 * @return the constraint properties derived from selection
	 */
	protected ConstraintProperties getSelectionProperties(ConstraintSelection selection) {
		// Only non-null values are copied, so the result lacks any key whose source was unset; for
		// example, a multiplier of 1.5 with no bounds yields a single WEIGHT entry.
		ConstraintProperties cp = new ConstraintProperties();
		Double weight = selection.getMultiplier();
		if (weight != null)
			cp.setProperty(ConstraintProperties.Property.WEIGHT, weight);
		Double max = selection.getMaximum();
		if (max != null)
			cp.setProperty(ConstraintProperties.Property.MAX, max);
		Double min = selection.getMinimum();
		if (min != null)
			cp.setProperty(ConstraintProperties.Property.MIN, min);
		Double violation = selection.getMaxViolation();
		if (violation != null)
			cp.setProperty(ConstraintProperties.Property.MAX_VIOLATION, violation);
		Double penalty = selection.getPenalty();
		if (penalty != null)
			cp.setProperty(ConstraintProperties.Property.PENALTY, penalty);
		ElementType minElementType = selection.getMinElementType();
		if (minElementType != null) {

			// A min or max element of any type other than GROUP or METAGROUP adds no property.
			if (minElementType.equals(ElementType.GROUP))
				cp.setProperty(ConstraintProperties.Property.MIN_VALUES_GROUP, selection.getMinElementName());
			else if (minElementType.equals(ElementType.METAGROUP))
				cp.setProperty(ConstraintProperties.Property.MIN_VALUES_METAGROUP, selection.getMinElementName());

		}
		ElementType maxElementType = selection.getMaxElementType();
		if (maxElementType != null) {
			if (maxElementType.equals(ElementType.GROUP))
				cp.setProperty(ConstraintProperties.Property.MAX_VALUES_GROUP, selection.getMaxElementName());
			else if (maxElementType.equals(ElementType.METAGROUP))
				cp.setProperty(ConstraintProperties.Property.MAX_VALUES_METAGROUP, selection.getMaxElementName());
		}
		// The returned object is fresh on every call and is not shared between selections.
		return cp;
	}

}
