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
 * Constraint limiting long holdings, optionally measured against a benchmark; its property and
 * unit tables match LimitLongExposureConstraint.
 */
public class LimitLongHoldingConstraint extends ReferencingSelectionConstraint {

	/**
	 * Shared by every instance and unmodifiable, so instances cannot alter each other's allowed
	 * properties.
	 */
	private static final Set<ConstraintProperties.Property> supportAggregate;
	private static final List<SanityCheck> sanityChecks;
	private static final Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> selectionProperties;
	private static LinkedHashMap<Constraint.Scope, List<Unit>> _allowableUnitsPerScope;

	static {
		// Reused scratch set. Each table below is snapshotted into its own HashSet, so clearing or
		// editing the scratch set afterwards does not reach it.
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

		// Constraint-level properties, as returned by getSupportedProperties.
		supportAggregate = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		supportS.clear();

		supportS.add(ConstraintProperties.Property.MAX);
		supportS.add(ConstraintProperties.Property.MAX_VIOLATION);
		supportS.add(ConstraintProperties.Property.MIN);
		supportS.add(ConstraintProperties.Property.PENALTY);
		supportS.add(ConstraintProperties.Property.WEIGHT);
		supportS.add(ConstraintProperties.Property.QUALIFICATION);
		supportS.add(ConstraintProperties.Property.PERIOD);

		// One set serves both ASSET and GROUP selections.
		Set<ConstraintProperties.Property> genericSelect = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		// SET adds the group value bounds on top of genericSelect.
		supportS.add(ConstraintProperties.Property.MIN_VALUES_GROUP);
		supportS.add(ConstraintProperties.Property.MAX_VALUES_GROUP);

		Set<ConstraintProperties.Property> selectSet = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		// Removed so METAGROUP carries only the metagroup bounds, not the group ones.
		supportS.remove(ConstraintProperties.Property.MIN_VALUES_GROUP);
		supportS.remove(ConstraintProperties.Property.MAX_VALUES_GROUP);

		supportS.add(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
		supportS.add(ConstraintProperties.Property.MAX_VALUES_METAGROUP);

		Set<ConstraintProperties.Property> selectionMetaGroup = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		// File selections take just the file properties, with no bounds or penalty.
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

		// Same list instance for AGGREGATE, MEMBER and SELECTION; editing it affects all three
		// scopes.
		List<Unit> units = new ArrayList<>();

		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		units.add(Unit.NUMBER);

		_allowableUnitsPerScope.put(Constraint.Scope.AGGREGATE, units);

		List<Unit> units2 = new ArrayList<>();

		units2.add(Unit.CURRENCY);
		units2.add(Unit.PERCENT);
		units2.add(Unit.NUMBER);
		// SHARES is offered only under ASSET scope.
		units2.add(Unit.SHARES);

		_allowableUnitsPerScope.put(Constraint.Scope.ASSET, units2);
		_allowableUnitsPerScope.put(Constraint.Scope.MEMBER, units);
		_allowableUnitsPerScope.put(Constraint.Scope.SELECTION, units);

		// Must return a mutable list, since checks are appended to it here.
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
	 * Instantiates a new limit long holding constraint to be associated with a Strategy parent
	 * 
	 * @param strategy
	 *            the Strategy that will be parent for the LimitLongHoldingConstraint
	 * @param id
	 *            the unique ID that the LimitLongHoldingConstraint will be associated via within the Strategy
	 * @param desc
	 *            a optional description that can be given to the LimitLongHoldingConstraint
	 */
	public LimitLongHoldingConstraint(final Strategy strategy, final String id, final String desc) {
		// Every instance receives the same shared property tables.
		super(strategy, id, desc, true, supportAggregate, selectionProperties);

	}

	/**
	 * Instantiates a new limit long holding constraint to be associated with a ComplianceAccount parent
	 * 
	 * @param account
	 *            the ComplianceAccount that will be parent for the LimitLongHoldingConstraint
	 * @param id
	 *            the unique ID that the LimitLongHoldingConstraint will be associated via within the ComplianceAccount
	 * @param desc
	 *            a optional description that can be given to the LimitLongHoldingConstraint
	 */
	public LimitLongHoldingConstraint(final ComplianceAccount account, final String id, final String desc) {
		super(account, id, desc, true, supportAggregate, selectionProperties);

	}

	/**
	 * Instantiates a new limit long holding constraint to be associated with a ComplianceAccountGroup parent
	 * 
	 * @param group
	 *            the ComplianceAccountGroup that will be parent for the LimitLongHoldingConstraint
	 * @param id
	 *            the unique ID that the LimitLongHoldingConstraint will be associated via within the
	 *            ComplianceAccountGroup
	 * @param desc
	 *            a optional description that can be given to the LimitLongHoldingConstraint
	 */
	public LimitLongHoldingConstraint(final ComplianceAccountGroup group, final String id, final String desc) {
		super(group, id, desc, true, supportAggregate, selectionProperties);

	}

	@Override
	public String toString() {
		// Validated before the parent is read.
		validityCheck();

		// Example: parent text "S" and identity "h1" give "S:Constraint:LimitLongHolding:h1".
		return this.getParent().toString() + ":Constraint:LimitLongHolding:" + this.getIdentity();
	}

	@Override
	public Constraint makeCopy(final Strategy strat, final String identity) {
		// The copy is parented to the given Strategy whatever this constraint's parent is.
		// Settings are copied after it is built.
		final LimitLongHoldingConstraint con = new LimitLongHoldingConstraint(strat, identity, this.getDescription());
		this.copySettingsTo(con);

		return con;
	}

	@Override
	public void destroy() {
		// Checks run before super.destroy() so they see the constraint before teardown.
		validityCheck();

		referenceCheck();
		super.destroy();

	}

	/**
	 * Gets the benchmark/comparison asset that will be used for referencing values
	 * 
	 * @return the benchmark of the LimitLongHoldingConstraint
	 */
	public ReferencedElement getBenchmark() {
		validityCheck();

		return this.benchmark_;
	}

	/**
	 * Gets the supported properties for the LimitLongHolding constraint type.
	 * 
	 * @return the unmodifiable set of supported properties
	 */
	public static Set<ConstraintProperties.Property> getSupportedProperties() {
		return LimitLongHoldingConstraint.supportAggregate;
	}

	/**
	 * Gets the supported selection types for the LimitLongHolding constraint type.
	 * 
	 * @return the supported selection types
	 */
	public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
		// Backed by an unmodifiable map, so this key set is read-only.
		return LimitLongHoldingConstraint.selectionProperties.keySet();
	}

	/**
	 * Gets the supported properties for the given selection type of the LimitLongHolding constraint type.
	 * 
	 * @param type
	 *            the type of selection we want properties for
	 * @return the unmodifiable set of supported properties for that selection type
	 */
	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(final SelectionConstraint.SelectionType type) {
		// Null when the type has no entry.
		return LimitLongHoldingConstraint.selectionProperties.get(type);
	}

	/**
	 * Gets the scopes and the units they support
	 * 
	 * @return a copy of the scopes and units supported
	 */
	public static Map<Constraint.Scope, List<Unit>> getScopesAndUnits() {

		// The map and the unit lists inside are copied.
		Map<Constraint.Scope, List<Unit>> copy = new LinkedHashMap<Constraint.Scope, List<Unit>>();
		for (Map.Entry<Constraint.Scope, List<Unit>> e : _allowableUnitsPerScope.entrySet()) {
			copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
		}
		return copy;
	}

	@Override
	protected List<SanityCheck> getSanityChecks() {
		return LimitLongHoldingConstraint.sanityChecks;
	}

}
