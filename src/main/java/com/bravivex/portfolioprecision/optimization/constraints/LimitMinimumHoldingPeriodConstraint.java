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
 * Constrains assets to be held for at least a minimum number of days.
 */
public class LimitMinimumHoldingPeriodConstraint extends ReferencingSelectionConstraint implements TaxConstraint {
	
	/********************
	 * Static Variables *
	 ********************/
	
	private static final Set<ConstraintProperties.Property> supportedProperties;
	private static final Map<SelectionType,Set<ConstraintProperties.Property>> supportedSelectionProperties;
	private static final List<SanityCheck> sanityChecks;
	/**
	 * Not final, but assigned only in the static block. AGGREGATE, ASSET and SELECTION all share
	 * one empty Unit list.
	 */
	private static LinkedHashMap<Scope,List<Unit>> scopesAndUnits_;
	
	
	/****************
	 * Constructors *
	 ****************/
	
	/**
	 * Creates a new LimitMinimumHoldingPeriodConstraint in a given Strategy.
	 * @param strategy The Strategy that the new LimitMinimumHoldingPeriodConstraint will be contained within.
	 * @param id The identity of the new LimitMinimumHoldingPeriodConstraint.
	 * @param desc The description of the new LimitMinimumHoldingPeriodConstraint.
	 */
	public LimitMinimumHoldingPeriodConstraint(Strategy strategy, String id, String desc) {
		// The static sets are filled during class initialization, before any constructor can run.
		super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	
	/**
	 * Creates a new LimitMinimumHoldingPeriodConstraint in a given ComplianceAccount.
	 * @param account The ComplianceAccount that the new LimitMinimumHoldingPeriodConstraint will be contained within.
	 * @param id The identity of the new LimitMinimumHoldingPeriodConstraint.
	 * @param desc The description of the new LimitMinimumHoldingPeriodConstraint.
	 */
	public LimitMinimumHoldingPeriodConstraint(ComplianceAccount account, String id, String desc) {
		super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	
	/**
	 * Creates a new LimitMinimumHoldingPeriodConstraint in a given ComplianceAccountGroup.
	 * @param group The ComplianceAccountGroup that the new LimitMinimumHoldingPeriodConstraint will be contained within.
	 * @param id The identity of the new LimitMinimumHoldingPeriodConstraint.
	 * @param desc The description of the new LimitMinimumHoldingPeriodConstraint.
	 */
	public LimitMinimumHoldingPeriodConstraint(ComplianceAccountGroup group, String id, String desc) {
		super(group, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	
	/******************
	 * Public Methods *
	 ******************/
	
	@Override
	public String toString() {
		// Runs before getParent() is used. For a parent "P" and identity "c1", the result is
		// "P:Constraint:LimitMinimumHoldingPeriodConstraint:c1".
		validityCheck();
		return this.getParent().toString() + ":Constraint:LimitMinimumHoldingPeriodConstraint:" + this.getIdentity();
	}
	
	
	/**
	 * Provides the benchmark of this Constraint.
	 * @return The benchmark as a ReferencedElement.
	 */
	public ReferencedElement getBenchmark() {
		// Reads the inherited benchmark_ field, and only after the validity check has passed.
		validityCheck();
		return benchmark_;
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
		// The copy always lands in a Strategy, whatever this constraint's own parent is. Settings
		// are copied after construction.
		LimitMinimumHoldingPeriodConstraint con = new LimitMinimumHoldingPeriodConstraint(strat, identity, this.getDescription());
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
	public static Map<Constraint.Scope, List<Unit>> getScopesAndUnits() {
		// The map and the Unit list inside it are copied.
		Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
		for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
		}
		return copy;
	}
	

	
	/************
	 * Overides *
	 ************/
	
	@Override
	protected List<SanityCheck> getSanityChecks() {
		return sanityChecks;
	}
	
	
	/**********************
	 * Static Initializer *
	 **********************/
	
	static {
		Set<ConstraintProperties.Property> props = new HashSet<ConstraintProperties.Property>();
		
		// The top-level set has no MAX or MIN. The limit comes from NUM_OF_DAYS, which is paired
		// with the positive-days check below.
		props.add(ConstraintProperties.Property.MAX_VIOLATION);
		props.add(ConstraintProperties.Property.PENALTY);
		props.add(ConstraintProperties.Property.PENALTY_TYPE);
		props.add(ConstraintProperties.Property.SCOPE);
		props.add(ConstraintProperties.Property.NUM_OF_DAYS);
		// The set is copied before wrapping because props is cleared and refilled afterwards.
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		props.clear();

		props.add(ConstraintProperties.Property.MAX_VIOLATION);
		props.add(ConstraintProperties.Property.PENALTY);
		props.add(ConstraintProperties.Property.QUALIFICATION);
		props.add(ConstraintProperties.Property.PERIOD);
		Set<ConstraintProperties.Property> selectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		props.clear();
		
		props.add(ConstraintProperties.Property.FILE_NAME);
		props.add(ConstraintProperties.Property.FILE_DELIMITER);
		props.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
		Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		// From here on props is no longer used. The file set above is an independent copy.
		props = null;

		Map<SelectionType,Set<ConstraintProperties.Property>> selectionTypeProps = new HashMap<SelectionType,Set<ConstraintProperties.Property>>();
		selectionTypeProps.put(SelectionType.ASSET, selectionProps);
		selectionTypeProps.put(SelectionType.GROUP, selectionProps);
		selectionTypeProps.put(SelectionType.SET, selectionProps);
		selectionTypeProps.put(SelectionType.METAGROUP, selectionProps);
		// LimitMinimumHoldingPeriod supports FILL_FROM_FILE so it should be available
		selectionTypeProps.put(SelectionType.FILL_FROM_FILE, fileSelectionProps);
		// FILL_FROM_FILE gets only the file properties, so no PENALTY or MAX_VIOLATION is set per
		// file selection.
		supportedSelectionProperties = Collections.unmodifiableMap(selectionTypeProps);
		
		scopesAndUnits_ = new LinkedHashMap<Scope,List<Unit>>();
		List<Unit> units = new ArrayList<Unit>();
		scopesAndUnits_.put(Scope.AGGREGATE, units);
		// ASSET is a valid scope here, and no scope-not-asset check is added below.
		scopesAndUnits_.put(Scope.ASSET, units);
		scopesAndUnits_.put(Scope.SELECTION, units);
		
		// The default list is added to before wrapping, so the call must return a list this class
		// may modify.
		List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
		checks.add(SanityCheck.getEnforceSoftValidCheck());
		checks.add(SanityCheck.getEnforcePositiveNumOfDays());
		checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
		checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
		sanityChecks = Collections.unmodifiableList(checks);
	}
}
