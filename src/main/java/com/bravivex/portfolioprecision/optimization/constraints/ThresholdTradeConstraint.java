/*
 * Defines a threshold trade constraint on selected assets, built like the holding constraint. A
 * static block fixes once the allowed properties per selection type, the ASSET-only scope with
 * currency, percent and shares units, and the ordered sanity checks. Its constraint-level
 * properties are MIN, SCOPE and UNIT, without GRANDFATHER_BOUNDS. Constructors for a strategy,
 * account or account group pass the same shared tables to ReferencingSelectionConstraint. destroy
 * runs validityCheck and referenceCheck before the superclass, and makeCopy keeps the buy or sell
 * subclass while binding the copy to a strategy.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThresholdTradeConstraint extends ReferencingSelectionConstraint {

	/**
	 * Shared by every instance and handed out unchanged by getSanityChecks; wrapping prevents
	 * callers from editing it.
	 */
	private static final List<SanityCheck> sanityChecks;
	private static final Set<ConstraintProperties.Property> supportedProperties;
	private static final Map<SelectionConstraint.SelectionType,
		Set<ConstraintProperties.Property>> supportedSelectionProperties;
	/**
	 * Not final and not wrapped, so it is only exposed through the copying getter below.
	 */
	private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;

	static {
		// The scratch set is snapshotted into a new unmodifiable set before each further add or
		// clear, so the stages stay independent.
		Set<ConstraintProperties.Property> properties = new HashSet<ConstraintProperties.Property>();
		properties.add(ConstraintProperties.Property.MIN);
		properties.add(ConstraintProperties.Property.QUALIFICATION);
		properties.add(ConstraintProperties.Property.PERIOD);
		Set<ConstraintProperties.Property> selectionProps = Collections
			.unmodifiableSet(new HashSet<ConstraintProperties.Property>(properties));
		// Only SET selections gain MIN_VALUES_GROUP, so they end up with four properties and the
		// other selection types with three.
		properties.add(ConstraintProperties.Property.MIN_VALUES_GROUP);
		Set<ConstraintProperties.Property> setSelectionProps = Collections
			.unmodifiableSet(new HashSet<ConstraintProperties.Property>(properties));

		// Selections filled from a file are described only by the file name, delimiter and asset
		// map id.
		properties.clear();
		properties.add(ConstraintProperties.Property.FILE_NAME);
		properties.add(ConstraintProperties.Property.FILE_DELIMITER);
		properties.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);

		Set<ConstraintProperties.Property> fileSelectionProps = Collections
			.unmodifiableSet(new HashSet<ConstraintProperties.Property>(properties));

		properties.clear();

		// The trade constraint takes MIN, SCOPE and UNIT at constraint level and nothing else.
		properties.add(ConstraintProperties.Property.MIN);
		properties.add(ConstraintProperties.Property.SCOPE);
		properties.add(ConstraintProperties.Property.UNIT);

		supportedProperties = Collections
			.unmodifiableSet(new HashSet<ConstraintProperties.Property>(properties));

		// A selection type missing from this map yields null from getSupportedSelectionProperties.
		Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> selectionProperties = new HashMap<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>>();
		selectionProperties.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
		selectionProperties.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
		selectionProperties.put(SelectionConstraint.SelectionType.SET, setSelectionProps);
		selectionProperties.put(SelectionConstraint.SelectionType.METAGROUP, selectionProps);
		selectionProperties.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, fileSelectionProps);
		supportedSelectionProperties = Collections
			.unmodifiableMap(selectionProperties);

		// A single ASSET entry whose unit list keeps the order currency, percent, shares.
		scopesAndUnits_ = new LinkedHashMap<Constraint.Scope, List<Unit>>();
		List<Unit> units = new ArrayList<Unit>();
		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		units.add(Unit.SHARES);

		scopesAndUnits_.put(Constraint.Scope.ASSET, units);

		// The default checks come first; the threshold, scope, unit, qualification, weight and
		// period checks are appended after them in this order.
		List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();

		checks.add(SanityCheck.getEnforceSelectionMinThresholdCheck());

		checks.add(SanityCheck.getEnforceScopeAssetCheck());
		checks.add(SanityCheck.getEnforceUnitsPercentCurrencyShareCheck());
		checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
		checks.add(SanityCheck.getEnforceSelectionMinNonnegativeWeightsCheck());

		checks.add(SanityCheck.getEnforceProperQualPeriodCheck());

		sanityChecks = Collections.unmodifiableList(checks);
	}

	/**
	 * All three constructors pass the same flag and static tables and differ only in the owner.
	 */
	public ThresholdTradeConstraint(final Strategy strategy, final String id,
			final String desc) {
		super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
	}

	public ThresholdTradeConstraint(final ComplianceAccount account,
			final String id, final String desc) {
		super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
	}

	public ThresholdTradeConstraint(final ComplianceAccountGroup accountGroup,
			final String id, final String desc) {
		super(accountGroup, id, desc, true, supportedProperties, supportedSelectionProperties);
	}

	@Override
	public String toString() {
		validityCheck();
		return getParent().toString() + ":Constraint:"
			+ "ThresholdTrade:" + getIdentity();
	}

	@Override
	public void destroy() {
		validityCheck();
		// Both checks must return before the superclass teardown begins.
		referenceCheck();
		super.destroy();
	}

	@Override
	public Constraint makeCopy(final Strategy strategy, final String identity) {
		// The copy keeps the buy or sell variant of a subclass.
		final ThresholdTradeConstraint constraint = this instanceof ThresholdBuyTradeConstraint
			? new ThresholdBuyTradeConstraint(strategy, identity, getDescription())
			: this instanceof ThresholdSellTradeConstraint
			? new ThresholdSellTradeConstraint(strategy, identity, getDescription())
			: new ThresholdTradeConstraint(strategy, identity, getDescription());
		// The constructor sets up the shared tables first, then this object's settings are copied
		// over; the owner is always the given strategy.
		copySettingsTo(constraint);
		return constraint;
	}

	public static Set<ConstraintProperties.Property> getSupportedProperties() {
		return supportedProperties;
	}

	public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
		return supportedSelectionProperties.keySet();
	}

	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(
		final SelectionConstraint.SelectionType type) {
		// Null for an unlisted selection type, otherwise an unmodifiable set.
		return supportedSelectionProperties.get(type);
	}

	/**
	 * Each call returns a new map, so callers may change it. The unit lists inside are copied
	 * too.
	 */
	public static Map<Constraint.Scope, List<Unit>> getScopesAndUnits() {
		// Each list is copied as well, so a caller that empties the returned ASSET list leaves the
		// class table holding its three units.
		Map<Constraint.Scope, List<Unit>> copy = new LinkedHashMap<Constraint.Scope, List<Unit>>();
		for (Map.Entry<Constraint.Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
		}
		return copy;
	}

	@Override
	protected List<SanityCheck> getSanityChecks() {
		// One list serves all instances, and it is read-only to callers.
		return sanityChecks;
	}
}
