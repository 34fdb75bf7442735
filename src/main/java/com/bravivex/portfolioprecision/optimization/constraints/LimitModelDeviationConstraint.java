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
 * Limits how far an allocation deviates from a model, which is specified as a Benchmark.
 */
public class LimitModelDeviationConstraint extends ReferencingSelectionConstraint {
	
	/********************
	 * Static Variables *
	 ********************/
	
	private static final List<SanityCheck> sanityChecks;
	private static final Set<ConstraintProperties.Property> supportedProperties;
	private static final Map<SelectionType,Set<ConstraintProperties.Property>> supportedSelectionProperties;
	/**
	 * Not final, but assigned only in the static block. AGGREGATE and SELECTION share one list
	 * holding CURRENCY and PERCENT.
	 */
	private static LinkedHashMap<Scope,List<Unit>> scopesAndUnits_;
	
	
	/********************
	 * Public Fuctions *
	 ********************/
	
	/**
	 * Creates a new LimitModelDeviationConstraint in a given Strategy.
	 * @param strategy The Strategy that the new LimitModelDeviationConstraint will be contained within.
	 * @param id The identity of the new LimitModelDeviationConstraint.
	 * @param desc The description of the new LimitModelDeviationConstraint.
	 */
	public LimitModelDeviationConstraint(Strategy strategy, String id, String desc) {
		// The static sets are filled during class initialization, before any constructor runs.
		super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Creates a new LimitModelDeviationConstraint in a given ComplianceAccount.
	 * @param account The ComplianceAccount that the new LimitModelDeviationConstraint will be contained within.
	 * @param id The identity of the new LimitModelDeviationConstraint.
	 * @param desc The description of the new LimitModelDeviationConstraint.
	 */
	public LimitModelDeviationConstraint(ComplianceAccount account, String id, String desc) {
		super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Creates a new LimitModelDeviationConstraint in a given ComplianceAccountGroup.
	 * @param group The ComplianceAccountGroup that the new LimitModelDeviationConstraint will be contained within.
	 * @param id The identity of the new LimitModelDeviationConstraint.
	 * @param desc The description of the new LimitModelDeviationConstraint.
	 */
	public LimitModelDeviationConstraint(ComplianceAccountGroup group, String id, String desc) {
		super(group, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**********
	 * Public *
	 **********/
	
	@Override
	public String toString(){
		// Runs before getParent() is used. For a parent "P" and identity "c1", the result is
		// "P:Constraint:LimitModelDeviation:c1".
		validityCheck();
		return getParent().toString() + ":Constraint:LimitModelDeviation:" + getIdentity();
	}
	
	@Override
	public Constraint makeCopy(Strategy strat, String identity) {
		// The copy is always created in a Strategy, even if this constraint sits in an account or
		// group. Settings follow construction.
		LimitModelDeviationConstraint con = new LimitModelDeviationConstraint(strat, identity, getDescription());
		this.copySettingsTo(con);
		return con;
	}
		
	@Override
	public void destroy() {
		// If either check throws, super.destroy is skipped.
		validityCheck();
		referenceCheck();
		super.destroy();
	}
		
	
	/**
	 * Provides the benchmark of this Constraint.
	 * @return The benchmark as a ReferencedElement.
	 */
	public ReferencedElement getBenchmark() {
		// The benchmark check registered below applies to this value. Reading happens only after
		// the validity check.
		validityCheck();
		return benchmark_;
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
		// This is the key set of an unmodifiable map, so it is read-only.
		return supportedSelectionProperties.keySet();
	}
	
	/**
	 * Provides the properties that are legal with a given SelectionType for this type of Constraint.
	 * 
	 * @param type The SelectionType that one wants to know the supported properties for.
	 * @return An unmodifiable set of the supported properties, or null if the SelectionType is not supported.
	 */
	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionType type) {
		// Returns null for a SelectionType with no entry.
		return supportedSelectionProperties.get(type);
	}
	
	/**
	 * Provides a map of all valid Units mapped to Scopes in which they are valid for this type of Constraint. The possible Units available are Currency and Percent.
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
	
	
	/*************
	 * Static Blocks
	 *************/
	
	static{
		Set<ConstraintProperties.Property> props = new HashSet<ConstraintProperties.Property>();
		
		props.add(ConstraintProperties.Property.MAX);
		props.add(ConstraintProperties.Property.MAX_VIOLATION);
		props.add(ConstraintProperties.Property.PENALTY);
		props.add(ConstraintProperties.Property.PENALTY_TYPE);
		// BENCHMARK must be supported here because the benchmark-present check below requires one.
		props.add(ConstraintProperties.Property.BENCHMARK);
		props.add(ConstraintProperties.Property.SCOPE);
		props.add(ConstraintProperties.Property.UNIT);
		props.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);
		
		// The set is copied before wrapping because props is cleared and reused next.
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		props.clear();

		props.add(ConstraintProperties.Property.MAX);
		props.add(ConstraintProperties.Property.MAX_VIOLATION);
		props.add(ConstraintProperties.Property.PENALTY);
		// WEIGHT is accepted per selection, and the nonnegative-weights check below limits its
		// values.
		props.add(ConstraintProperties.Property.WEIGHT);
		props.add(ConstraintProperties.Property.QUALIFICATION);
		props.add(ConstraintProperties.Property.PERIOD);
		Set<ConstraintProperties.Property> selectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		props.clear();
		
		props.add(ConstraintProperties.Property.FILE_NAME);
		props.add(ConstraintProperties.Property.FILE_DELIMITER);
		props.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
		Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(props));
		
		Map<SelectionType,Set<ConstraintProperties.Property>> selectionTypeProps = new HashMap<SelectionType,Set<ConstraintProperties.Property>>();
		selectionTypeProps.put(SelectionType.ASSET, selectionProps);
		selectionTypeProps.put(SelectionType.GROUP, selectionProps);
		selectionTypeProps.put(SelectionType.SET, selectionProps);
		selectionTypeProps.put(SelectionType.METAGROUP, selectionProps);
		// FILL_FROM_FILE selections take only the file properties, so MAX, PENALTY and WEIGHT do
		// not apply to them.
		selectionTypeProps.put(SelectionType.FILL_FROM_FILE, fileSelectionProps);
		
		supportedSelectionProperties = Collections.unmodifiableMap(selectionTypeProps);
		
		scopesAndUnits_ = new LinkedHashMap<Scope,List<Unit>>();
		
		List<Unit> units = new ArrayList<Unit>();
		
		// Keep these units the same as the array passed to the unit check below. A unit listed in
		// only one place would be offered but rejected, or the reverse.
		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		
		// Neither ASSET nor MEMBER is a scope here. ASSET is also refused by the scope-not-asset
		// check.
		scopesAndUnits_.put(Scope.AGGREGATE, units);
		scopesAndUnits_.put(Scope.SELECTION, units);
		
		List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
		// List.remove matches by equals. If the default list holds no equal check, nothing is
		// removed and no error is raised.
		checks.remove(SanityCheck.getEnforceScopeAssetIfUnitSharesCheck());
		checks.add(SanityCheck.getSoftSelectionNoNegativesCheck());
		checks.add(SanityCheck.getEnforceSelectionNonnegativeWeights());
		checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
		checks.add(SanityCheck.getEnforceUnitCheck(new Unit[]{Unit.CURRENCY, Unit.PERCENT}));
		checks.add(SanityCheck.getEnforceBenchmarkPresentCheck());
		// Pairs with GRANDFATHER_BOUNDS in supportedProperties.
		checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
		checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
		checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
		sanityChecks = Collections.unmodifiableList(checks);
	}
}
