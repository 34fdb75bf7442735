package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.ReferencedElement;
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

/**
 * Constraint limiting long exposure, optionally measured against a benchmark.
 */
public class LimitLongExposureConstraint extends ReferencingSelectionConstraint {
	/**
	 * Shared by every instance and wrapped unmodifiable, so no instance can change the properties
	 * another one allows.
	 */
	private static final Set<ConstraintProperties.Property> supportAggregate;
	private static final List<SanityCheck> sanityChecks;
	private static final Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> selectionProperties;
	/**
	 * Keys keep insertion order, so getScopesAndUnits lists AGGREGATE, ASSET, MEMBER, SELECTION in
	 * that order.
	 */
	private static LinkedHashMap<Constraint.Scope, List<Unit>> _allowableUnitsPerScope;

	static {
		// One scratch set builds every table below. Each table copies it into a new HashSet before
		// wrapping, so later clear, add and remove calls leave earlier tables unchanged.
		HashSet<ConstraintProperties.Property> supportS = new HashSet<ConstraintProperties.Property>();

		supportS.add(ConstraintProperties.Property.MAX);
		supportS.add(ConstraintProperties.Property.MAX_VIOLATION);
		supportS.add(ConstraintProperties.Property.MIN);
		supportS.add(ConstraintProperties.Property.PENALTY);
		supportS.add(ConstraintProperties.Property.PENALTY_TYPE);
		supportS.add(ConstraintProperties.Property.BENCHMARK);
		supportS.add(ConstraintProperties.Property.SCOPE);
		supportS.add(ConstraintProperties.Property.UNIT);
		supportS.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);

		// Constraint-level properties, returned by getSupportedProperties and passed to every
		// constructor.
		supportAggregate = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		supportS.clear();

		supportS.add(ConstraintProperties.Property.MAX);
		supportS.add(ConstraintProperties.Property.MAX_VIOLATION);
		supportS.add(ConstraintProperties.Property.MIN);
		supportS.add(ConstraintProperties.Property.PENALTY);
		supportS.add(ConstraintProperties.Property.WEIGHT);
		supportS.add(ConstraintProperties.Property.QUALIFICATION);
		supportS.add(ConstraintProperties.Property.PERIOD);

		// ASSET and GROUP selections share this one set.
		Set<ConstraintProperties.Property> genericSelect = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		// SET selections get everything in genericSelect plus the group value bounds.
		supportS.add(ConstraintProperties.Property.MIN_VALUES_GROUP);
		supportS.add(ConstraintProperties.Property.MAX_VALUES_GROUP);

		Set<ConstraintProperties.Property> selectSet = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		// The group bounds are taken out again, so METAGROUP gets genericSelect plus only the
		// metagroup bounds, never both kinds.
		supportS.remove(ConstraintProperties.Property.MIN_VALUES_GROUP);
		supportS.remove(ConstraintProperties.Property.MAX_VALUES_GROUP);

		supportS.add(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
		supportS.add(ConstraintProperties.Property.MAX_VALUES_METAGROUP);

		Set<ConstraintProperties.Property> selectionMetaGroup = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		// Cleared so file selections get only the three file properties and none of the bound or
		// penalty properties.
		supportS.clear();

		supportS.add(ConstraintProperties.Property.FILE_NAME);
		supportS.add(ConstraintProperties.Property.FILE_DELIMITER);
		supportS.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);

		Set<ConstraintProperties.Property> selectionFile = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> tempS = new HashMap<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>>();

		tempS.put(SelectionConstraint.SelectionType.ASSET, genericSelect);
		tempS.put(SelectionConstraint.SelectionType.GROUP, genericSelect);
		tempS.put(SelectionConstraint.SelectionType.SET, selectSet);
		tempS.put(SelectionConstraint.SelectionType.METAGROUP, selectionMetaGroup);
		tempS.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, selectionFile);
		selectionProperties = Collections.unmodifiableMap(tempS);

		_allowableUnitsPerScope = new LinkedHashMap<Constraint.Scope, List<Unit>>();

		// This one list is shared by the AGGREGATE, MEMBER and SELECTION scopes, so a change to it
		// shows up in all three.
		List<Unit> units = new ArrayList<>();

		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		units.add(Unit.NUMBER);

		_allowableUnitsPerScope.put(Constraint.Scope.AGGREGATE, units);

		List<Unit> units2 = new ArrayList<>();

		units2.add(Unit.CURRENCY);
		units2.add(Unit.PERCENT);
		units2.add(Unit.NUMBER);
		// SHARES is allowed only for ASSET scope.
		units2.add(Unit.SHARES);

		_allowableUnitsPerScope.put(Constraint.Scope.ASSET, units2);
		_allowableUnitsPerScope.put(Constraint.Scope.MEMBER, units);
		_allowableUnitsPerScope.put(Constraint.Scope.SELECTION, units);

		// The returned list is appended to below, so it must be mutable.
		List<SanityCheck> sanCheck = SanityCheck.getDefaultSelectionChecks();

		sanCheck.add(SanityCheck.getSoftSelectionNegativesAllowedCheck());
		sanCheck.add(SanityCheck.getEnforceScopeAnyCheck());
		sanCheck.add(SanityCheck.getEnforceUnitsPercentCurrencyShareNumberCheck());
		sanCheck.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
		sanCheck.add(SanityCheck.getEnforceBenchmarkCheck());

		sanCheck.add(SanityCheck.getEnforceProperQualComplianceCheck());
		sanCheck.add(SanityCheck.getEnforceProperQualPeriodCheck());

		sanityChecks = Collections.unmodifiableList(sanCheck);

	}

	/**
	 * Instantiates a new limit long exposure constraint to be associated with a Strategy parent
	 * 
	 * @param strategy
	 *            the Strategy that will be parent for the LimitLongExposureConstraint
	 * @param id
	 *            the unique ID that the LimitLongExposureConstraint will be associated via within the Strategy
	 * @param desc
	 *            a optional description that can be given to the LimitLongExposureConstraint
	 */
	public LimitLongExposureConstraint(final Strategy strategy, final String id, final String desc) {
		// All three constructors pass the same shared tables, so every instance reports the same
		// supported properties.
		super(strategy, id, desc, true, supportAggregate, selectionProperties);

	}

	/**
	 * Instantiates a new limit long exposure constraint to be associated with a ComplianceAccount parent
	 * 
	 * @param account
	 *            the ComplianceAccount that will be parent for the LimitLongExposureConstraint
	 * @param id
	 *            the unique ID that the LimitLongExposureConstraint will be associated via within the ComplianceAccount
	 * @param desc
	 *            a optional description that can be given to the LimitLongExposureConstraint
	 */
	public LimitLongExposureConstraint(final ComplianceAccount account, final String id, final String desc) {
		super(account, id, desc, true, supportAggregate, selectionProperties);

	}

	/**
	 * Instantiates a new limit long exposure constraint to be associated with a ComplianceAccountGroup parent
	 * 
	 * @param group
	 *            the ComplianceAccountGroup that will be parent for the LimitLongExposureConstraint
	 * @param id
	 *            the unique ID that the LimitLongExposureConstraint will be associated via within the
	 *            ComplianceAccountGroup
	 * @param desc
	 *            a optional description that can be given to the LimitLongExposureConstraint
	 */
	public LimitLongExposureConstraint(final ComplianceAccountGroup group, final String id, final String desc) {
		super(group, id, desc, true, supportAggregate, selectionProperties);

	}

	@Override
	public String toString() {
		// Checked before getParent() is used to build the text.
		validityCheck();

		// Example: identity "c1" under a parent printing "S" gives
		// "S:Constraint:LimitLongExposure:c1".
		return this.getParent().toString() + ":Constraint:LimitLongExposure:" + this.getIdentity();
	}

	@Override
	public Constraint makeCopy(final Strategy strat, final String identity) {
		// The copy always has a Strategy parent, even when this constraint belongs to an account
		// or group. Settings are copied only after the copy exists.
		final LimitLongExposureConstraint con = new LimitLongExposureConstraint(strat, identity, this.getDescription());
		this.copySettingsTo(con);

		return con;
	}

	@Override
	public void destroy() {
		// Both checks run before super.destroy(), while the constraint is still whole.
		validityCheck();

		referenceCheck();
		super.destroy();

	}

	/**
	 * Gets the benchmark/comparison asset that will be used for referencing values
	 * 
	 * @return the benchmark of the LimitLongExposureConstraint
	 */
	public ReferencedElement getBenchmark() {
		validityCheck();

		return this.benchmark_;
	}

	/**
	 * Gets the supported properties for the LimitLongExposure constraint type.
	 * 
	 * @return the unmodifiable set of supported properties
	 */
	public static Set<ConstraintProperties.Property> getSupportedProperties() {
		return LimitLongExposureConstraint.supportAggregate;
	}

	/**
	 * Gets the supported selection types for the LimitLongExposure constraint type.
	 * 
	 * @return the supported selection types
	 */
	public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
		// A key view of an unmodifiable map, so it cannot be changed either.
		return LimitLongExposureConstraint.selectionProperties.keySet();
	}

	/**
	 * Gets the supported properties for the given selection type of the LimitLongExposure constraint type.
	 * 
	 * @param type
	 *            the type of selection we want properties for
	 * @return the unmodifiable set of supported properties for that selection type
	 */
	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(final SelectionConstraint.SelectionType type) {
		// Returns null for a type with no entry in the map.
		return LimitLongExposureConstraint.selectionProperties.get(type);
	}

	/**
	 * Gets the scopes and the units they support
	 * 
	 * @return a copy of the scopes and units supported
	 */
	public static Map<Constraint.Scope, List<Unit>> getScopesAndUnits() {

		// The map and the unit lists inside are copied.
		Map<Constraint.Scope,List<Unit>> copy = new LinkedHashMap<>();
		for (Map.Entry<Constraint.Scope,List<Unit>> e : _allowableUnitsPerScope.entrySet()) {
			copy.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		return copy;
	}

	@Override
	protected List<SanityCheck> getSanityChecks() {
		return LimitLongExposureConstraint.sanityChecks;
	}

}
