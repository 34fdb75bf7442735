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

/**
 * Constraint limiting the number of long names; it has no asset scope and no units.
 */
public class LimitLongNamesConstraint extends ReferencingSelectionConstraint {

	/**
	 * Constraint limiting the number of long names. It has no ASSET scope, no benchmark property
	 * and no units.
	 */
	private static final List<SanityCheck> sanityChecks;
	private static final Set<ConstraintProperties.Property> supportedProperties;
	private static final Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;
	/**
	 * The value type is ArrayList rather than List, so getScopesAndUnits exposes ArrayList values.
	 */
	private static LinkedHashMap<Constraint.Scope, ArrayList<Unit>> scopesAndUnits_;

	static {
		// Scratch set reused for each table; every table takes its own copy before the set is
		// cleared.
		HashSet<ConstraintProperties.Property> supportS = new HashSet<ConstraintProperties.Property>();

		supportS.add(ConstraintProperties.Property.MAX);
		supportS.add(ConstraintProperties.Property.MIN);
		supportS.add(ConstraintProperties.Property.PENALTY);
		supportS.add(ConstraintProperties.Property.MAX_VIOLATION);
		supportS.add(ConstraintProperties.Property.QUALIFICATION);
		supportS.add(ConstraintProperties.Property.PERIOD);

		// Same set for ASSET, GROUP, SET and METAGROUP selections. It has no WEIGHT and no group
		// or metagroup value bounds.
		Set<ConstraintProperties.Property> selectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		supportS.clear();

		supportS.add(ConstraintProperties.Property.FILE_NAME);
		supportS.add(ConstraintProperties.Property.FILE_DELIMITER);
		supportS.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);

		// FILL_FROM_FILE selections accept only these file properties.
		Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		supportS.clear();

		supportS.add(ConstraintProperties.Property.MAX);
		supportS.add(ConstraintProperties.Property.MIN);
		supportS.add(ConstraintProperties.Property.SCOPE);
		supportS.add(ConstraintProperties.Property.PENALTY);
		supportS.add(ConstraintProperties.Property.PENALTY_TYPE);
		supportS.add(ConstraintProperties.Property.MAX_VIOLATION);
		supportS.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);

		// Constraint-level properties. BENCHMARK and UNIT are absent, unlike the exposure and
		// holding constraints.
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(supportS));

		Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> tempS = new HashMap<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>>();

		tempS.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
		tempS.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
		tempS.put(SelectionConstraint.SelectionType.SET, selectionProps);
		tempS.put(SelectionConstraint.SelectionType.METAGROUP, selectionProps);
		tempS.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, fileSelectionProps);
		supportedSelectionProperties = Collections.unmodifiableMap(tempS);

		scopesAndUnits_ = new LinkedHashMap<Constraint.Scope, ArrayList<Unit>>();

		// Empty and shared by all three scopes, so no scope accepts any unit.
		ArrayList<Unit> units = new ArrayList<>();

		// ASSET is not a key, which agrees with the ScopeNotAsset check below.
		scopesAndUnits_.put(Constraint.Scope.AGGREGATE, units);
		scopesAndUnits_.put(Constraint.Scope.MEMBER, units);
		scopesAndUnits_.put(Constraint.Scope.SELECTION, units);

		// Appended to below, so the returned list must be mutable.
		List<SanityCheck> sanCheck = SanityCheck.getDefaultSelectionChecks();

		sanCheck.add(SanityCheck.getEnforceScopeNotAssetCheck());
		sanCheck.add(SanityCheck.getEnforceSelectionMaxOrMinNotSoftNoNegativesCheck());
		sanCheck.add(SanityCheck.getEnforceProperQualComplianceCheck());
		sanCheck.add(SanityCheck.getSoftSelectionNoNegativesCheck());
		sanCheck.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
		sanCheck.add(SanityCheck.getEnforceProperQualPeriodCheck());

		sanityChecks = Collections.unmodifiableList(sanCheck);

	}

	/**
	 * Instantiates a new limit long name constraint to be associated with a Strategy parent
	 * 
	 * @param strategy
	 *            the Strategy that will be parent for the LimitLongNamesConstraint
	 * @param id
	 *            the unique ID that the LimitLongNamesConstraint will be associated via within the Strategy
	 * @param desc
	 *            a optional description that can be given to the LimitLongNamesConstraint
	 */
	public LimitLongNamesConstraint(final Strategy strategy, final String id, final String desc) {
		// All constructors share the same static tables.
		super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);

	}

	/**
	 * Instantiates a new limit long name constraint to be associated with a ComplianceAccount parent
	 * 
	 * @param account
	 *            the ComplianceAccount that will be parent for the LimitLongNamesConstraint
	 * @param id
	 *            the unique ID that the LimitLongNamesConstraint will be associated via within the ComplianceAccount
	 * @param desc
	 *            a optional description that can be given to the LimitLongNamesConstraint
	 */
	public LimitLongNamesConstraint(final ComplianceAccount account, final String id, final String desc) {
		super(account, id, desc, true, supportedProperties, supportedSelectionProperties);

	}

	/**
	 * Instantiates a new limit long name constraint to be associated with a ComplianceAccountGroup parent
	 * 
	 * @param group
	 *            the ComplianceAccountGroup that will be parent for the LimitLongNamesConstraint
	 * @param id
	 *            the unique ID that the LimitLongNamesConstraint will be associated via within the
	 *            ComplianceAccountGroup
	 * @param desc
	 *            a optional description that can be given to the LimitLongNamesConstraint
	 */
	public LimitLongNamesConstraint(final ComplianceAccountGroup group, final String id, final String desc) {
		super(group, id, desc, true, supportedProperties, supportedSelectionProperties);

	}

	@Override
	public String toString() {
		// Validated before the parent is read.
		validityCheck();

		// Example: parent text "S" and identity "n1" give "S:Constraint:LimitLongNames:n1".
		return this.getParent().toString() + ":Constraint:LimitLongNames:" + this.getIdentity();
	}

	@Override
	public void destroy() {
		validityCheck();

		// Both checks come before super.destroy().
		referenceCheck();
		super.destroy();

	}

	@Override
	public Constraint makeCopy(final Strategy strat, final String identity) {
		// The copy always gets a Strategy parent. Settings are copied after construction.
		final LimitLongNamesConstraint con = new LimitLongNamesConstraint(strat, identity, this.getDescription());
		this.copySettingsTo(con);

		return con;
	}

	/**
	 * Gets the supported properties for the LimitLongNames constraint type.
	 * 
	 * @return the unmodifiable set of supported properties
	 */
	public static Set<ConstraintProperties.Property> getSupportedProperties() {
		return LimitLongNamesConstraint.supportedProperties;
	}

	/**
	 * Gets the supported selection types for the LimitLongNames constraint type.
	 * 
	 * @return the supported selection types
	 */
	public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
		return LimitLongNamesConstraint.supportedSelectionProperties.keySet();
	}

	/**
	 * Gets the supported properties for the given selection type of the LimitLongNames constraint type.
	 * 
	 * @param type
	 *            the type of selection we want properties for
	 * @return the unmodifiable set of supported properties for that selection type
	 */
	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(final SelectionConstraint.SelectionType type) {
		// Returns null for a type with no entry.
		return LimitLongNamesConstraint.supportedSelectionProperties.get(type);
	}

	/**
	 * Gets the scopes and the units they support
	 * 
	 * @return a copy of the scopes and units supported
	 */
	public static Map<Constraint.Scope, ArrayList<Unit>> getScopesAndUnits() {
		// The map and the empty unit lists inside are copied.
		Map<Constraint.Scope, ArrayList<Unit>> copy = new LinkedHashMap<Constraint.Scope, ArrayList<Unit>>();
		for (Map.Entry<Constraint.Scope, ArrayList<Unit>> e : LimitLongNamesConstraint.scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
		}
		return copy;
	}

	@Override
	protected List<SanityCheck> getSanityChecks() {
		return LimitLongNamesConstraint.sanityChecks;
	}

}
