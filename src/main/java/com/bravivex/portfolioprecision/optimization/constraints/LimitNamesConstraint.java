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
 * Constrains the number of assets within a group or set.
 */
public class LimitNamesConstraint extends ReferencingSelectionConstraint {
	
	/********************
	 * Static Variables *
	 ********************/
	
	private static final List<SanityCheck> sanityChecks;
	private static final Set<ConstraintProperties.Property> supportedProperties;
	private static final Map<SelectionType,Set<ConstraintProperties.Property>> supportedSelectionProperties;
	/**
	 * Not final, but assigned only in the static block. AGGREGATE, MEMBER and SELECTION all share
	 * one empty Unit list.
	 */
	private static LinkedHashMap<Scope,ArrayList<Unit>> scopesAndUnits_;
	
	
	/********************
	 * Public Functions *
	 ********************/
	
	/**
	 * Creates a new LimitNamesConstraint in a given Strategy.
	 * @param strategy The Strategy that the new LimitNamesConstraint will be contained within.
	 * @param id The identity of the new LimitNamesConstraint.
	 * @param desc The description of the new LimitNamesConstraint.
	 */
	public LimitNamesConstraint(Strategy strategy, String id, String desc) {
		// The static sets are filled during class initialization, before any constructor runs.
		super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Creates a new LimitNamesConstraint in a given ComplianceAccount.
	 * @param account The ComplianceAccount that the new LimitNamesConstraint will be contained within.
	 * @param id The identity of the new LimitNamesConstraint.
	 * @param desc The description of the new LimitNamesConstraint.
	 */
	public LimitNamesConstraint(ComplianceAccount account, String id, String desc) {
		super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Creates a new LimitNamesConstraint in a given ComplianceAccountGroup.
	 * @param group The ComplianceAccountGroup that the new LimitNamesConstraint will be contained within.
	 * @param id The identity of the new LimitNamesConstraint.
	 * @param desc The description of the new LimitNamesConstraint.
	 */
	public LimitNamesConstraint(ComplianceAccountGroup group, String id, String desc) {
		super(group, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/*******************
	 * Public Overides *
	 *******************/
	@Override
	public String toString(){
		// Runs before getParent() is used. For a parent "P" and identity "c1", the result is
		// "P:Constraint:LimitNames:c1".
		validityCheck();
		return getParent().toString() + ":Constraint:LimitNames:" + getIdentity();
	}
	
	@Override
	public void destroy() {
		// If either check throws, super.destroy is not reached.
		validityCheck();
		referenceCheck();
		super.destroy();
	}
	

	@Override
	public Constraint makeCopy(Strategy strat, String identity) {
		// The copy is always placed in a Strategy, whatever this constraint's parent is. Settings
		// are copied after construction.
		LimitNamesConstraint con = new LimitNamesConstraint(strat, identity, getDescription());
		this.copySettingsTo(con);
		return con;
	}

	
	/******************
	 * Static Getters *
	 ******************/
	
	/**
	 * Provides the properties supported by this type of Constraint.
	 * @return An unmodifiable set of the supported properties.
	 */
	public static Set<ConstraintProperties.Property> getSupportedProperties() {
		return supportedProperties;
	}
	
	/**
	 * Provides the SelectionTypes supported by this type of Constraint.
	 * @return The supported SelectionTypes.
	 */
	public static Set<SelectionType> getSupportedSelectionTypes() {
		// This is the key set of an unmodifiable map, so it cannot be edited.
		return supportedSelectionProperties.keySet();
	}
	
	/**
	 * Provides the properties that are legal with a given SelectionType for this type of Constraint.
	 * 
	 * @param type The SelectionType that one wants to know the supported properties for.
	 * @return An unmodifiable set of the supported properties, or null if the SelectionType is not supported.
	 */
	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionType type) {
		// Returns null for any SelectionType not registered below.
		return supportedSelectionProperties.get(type);
	}
	
	/**
	 * Provides a map of all valid Units mapped to Scopes in which they are valid for this type of Constraint. No Units are listed for any Scope.
	 * @return A copy of the above Map for all valid combinations for this Constraint Type.
	 */
	public static Map<Constraint.Scope, ArrayList<Unit>> getScopesAndUnits() {
		// The map and the Unit list inside are copied.
		Map<Scope, ArrayList<Unit>> copy = new LinkedHashMap<Scope, ArrayList<Unit>>();
		for (Map.Entry<Scope, ArrayList<Unit>> e : scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
		}
		return copy;
	}
	
	
	/***************
	 * Overrides *
	 ***************/
	@Override
	protected List<SanityCheck> getSanityChecks() {
		return sanityChecks;
	}
	
	
	/*************
	 * Static Blocks
	 *************/
	
	static{
		Set<ConstraintProperties.Property> props = new HashSet<ConstraintProperties.Property>();
		
		props.add(ConstraintProperties.Property.MAX);
		props.add(ConstraintProperties.Property.MIN);
		// Selections may carry PENALTY and MAX_VIOLATION but not WEIGHT.
		props.add(ConstraintProperties.Property.PENALTY);
		props.add(ConstraintProperties.Property.MAX_VIOLATION);
		props.add(ConstraintProperties.Property.QUALIFICATION);
		props.add(ConstraintProperties.Property.PERIOD);
		// The set is copied before wrapping because props is cleared and refilled.
		Set<ConstraintProperties.Property> selectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		props.clear();
		
		props.add(ConstraintProperties.Property.FILE_NAME);
		props.add(ConstraintProperties.Property.FILE_DELIMITER);
		props.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
		Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		props.clear();
		
		props.add(ConstraintProperties.Property.MAX);
		props.add(ConstraintProperties.Property.MIN);
		props.add(ConstraintProperties.Property.SCOPE);
		props.add(ConstraintProperties.Property.PENALTY);
		props.add(ConstraintProperties.Property.PENALTY_TYPE);
		props.add(ConstraintProperties.Property.MAX_VIOLATION);
		// Pairs with the grandfather-bounds check added below.
		props.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);
		
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		
		Map<SelectionType,Set<ConstraintProperties.Property>> selectionTypeProps = new HashMap<SelectionType,Set<ConstraintProperties.Property>>();
		selectionTypeProps.put(SelectionType.ASSET, selectionProps);
		selectionTypeProps.put(SelectionType.GROUP, selectionProps);
		selectionTypeProps.put(SelectionType.SET, selectionProps);
		selectionTypeProps.put(SelectionType.METAGROUP, selectionProps);
		//LimitNames supports FILL_FROM_FILE, so it should be available
		selectionTypeProps.put(SelectionType.FILL_FROM_FILE, fileSelectionProps);
		
		props.add(ConstraintProperties.Property.QUALIFICATION);
		props.add(ConstraintProperties.Property.PERIOD);
		
		supportedSelectionProperties = Collections.unmodifiableMap(selectionTypeProps);
		
		scopesAndUnits_ = new LinkedHashMap<Scope,ArrayList<Unit>>();
		ArrayList<Unit> units = new ArrayList<Unit>();
		// Insertion order is kept as AGGREGATE, MEMBER, SELECTION. ASSET is absent, in step with
		// the scope-not-asset check.
		scopesAndUnits_.put(Scope.AGGREGATE, units);
		scopesAndUnits_.put(Scope.MEMBER, units);
		scopesAndUnits_.put(Scope.SELECTION, units);
		
		// The default list is added to before wrapping, so this call must return a list this class
		// may modify.
		List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
		checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
		checks.add(SanityCheck.getEnforceSelectionMaxOrMinNotSoftNoNegativesCheck());
		checks.add(SanityCheck.getSoftSelectionNoNegativesCheck());
		checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
		checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
		checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
		sanityChecks = Collections.unmodifiableList(checks);
	}
}
