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
 * Limits buy trades across the whole constraint or per selection. The two levels accept different
 * properties: PENALTY_TYPE only on the constraint, QUALIFICATION and PERIOD only on selections.
 */
public class LimitNumBuyTradesConstraint extends ReferencingSelectionConstraint{
	private static final List<SanityCheck> sanityChecks;
	private static final Set<ConstraintProperties.Property> supportedProperties;
	private static final Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;
	private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;
	
	static {
		Set<ConstraintProperties.Property> propertySet = new HashSet<>();
		propertySet.add(ConstraintProperties.Property.MAX);
		propertySet.add(ConstraintProperties.Property.QUALIFICATION);
		propertySet.add(ConstraintProperties.Property.PERIOD);
		propertySet.add(ConstraintProperties.Property.PENALTY);
		propertySet.add(ConstraintProperties.Property.MAX_VIOLATION);
		// Wrapped around a copy because propertySet is cleared and refilled below. A plain view
		// would end up showing the last group added.
		Set<ConstraintProperties.Property> selectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(propertySet));
		
		propertySet.clear();
		propertySet.add(ConstraintProperties.Property.FILE_NAME);
		propertySet.add(ConstraintProperties.Property.FILE_DELIMITER);
		propertySet.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
		// Copied for the same reason. FILL_FROM_FILE selections accept only these three file
		// properties.
		Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(propertySet));
		
		
		propertySet.clear();
		propertySet.add(ConstraintProperties.Property.MAX);
		propertySet.add(ConstraintProperties.Property.SCOPE);
		propertySet.add(ConstraintProperties.Property.PENALTY);
		propertySet.add(ConstraintProperties.Property.PENALTY_TYPE);
		propertySet.add(ConstraintProperties.Property.MAX_VIOLATION);
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(propertySet));
		
		Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> selectionProperties = new HashMap<>();
		// Asset, group, set and metagroup selections share this one set instance.
		selectionProperties.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
		selectionProperties.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
		selectionProperties.put(SelectionConstraint.SelectionType.SET, selectionProps);
		selectionProperties.put(SelectionConstraint.SelectionType.METAGROUP, selectionProps);
		selectionProperties.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, fileSelectionProps);
		supportedSelectionProperties = Collections.unmodifiableMap(selectionProperties);

		scopesAndUnits_ = new LinkedHashMap<>();
		// One empty list serves all three scopes, so no unit is offered at any scope. No asset
		// scope is listed, in line with the scope-not-asset check below.
		ArrayList<Unit> units = new ArrayList<>();
		scopesAndUnits_.put(Scope.AGGREGATE, units);
		scopesAndUnits_.put(Scope.MEMBER, units);
		scopesAndUnits_.put(Scope.SELECTION, units);
		
		// Checks are added to the list returned by getDefaultSelectionChecks, so that list has to
		// accept add().
		List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
		checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
		checks.add(SanityCheck.getEnforceSelectionMaxNotSoftNoNegativesCheck());
		checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
		checks.add(SanityCheck.getSoftSelectionNoNegativesCheck());
		checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
		sanityChecks = Collections.unmodifiableList(checks);
	}
	
	/**
	 * Constructs a LimitNumBuyTradesConstraint within a {@link Strategy}.
	 * <p>
	 * @param strategy - the {@link Strategy} the {@link Constraint} is associated to
	 * @param id - unique ID set to the Constraint
	 * @param desc - the description of the Constraint
	 */
	public LimitNumBuyTradesConstraint(Strategy strategy, String id, String desc) {
		super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Constructs a LimitNumBuyTradesConstraint within a {@link ComplianceAccount}.
	 * <p>
	 * @param account - the {@link ComplianceAccount} the {@link Constraint} is associated to
	 * @param id - the unique ID set to the Constraint
	 * @param desc - the description of the Constraint
	 */
	public LimitNumBuyTradesConstraint(ComplianceAccount account, String id, String desc) {
		super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Constructs a LimitNumBuyTradesConstraint within a {@link ComplianceAccountGroup}.
	 * <p>
	 * @param group - the {@link ComplianceAccountGroup} the {@link Constraint} is associated to
	 * @param id - the unique ID set to the Constraint
	 * @param desc - the description of the Constraint
	 */
	public LimitNumBuyTradesConstraint(ComplianceAccountGroup group, String id, String desc) {
		super(group, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Returns the {@link Constraint}'s printed name.
	 * <p>
	 * @return the printed name of the {@link Constraint}
	 */
	@Override
	public String toString() {
		validityCheck();
		return getParent().toString() + ":Constraint:LimitNumBuyTrades:" + getIdentity();
	}
	
	/**
	 * Destroys this constraint after checking it is valid and unreferenced.
	 */
	@Override
	public void destroy() {
		validityCheck();
		referenceCheck();
		super.destroy();
	}
	
	@Override
	public Constraint makeCopy(Strategy strategy, String identity) {
		// The copy always sits under a Strategy, whatever parent this one has. Settings are copied
		// after it is built.
		LimitNumBuyTradesConstraint con = new LimitNumBuyTradesConstraint(strategy, identity, getDescription());
		copySettingsTo(con);
		return con;
	}
	
	public static Set<ConstraintProperties.Property> getSupportedProperties() {
		return supportedProperties;
	}
	
	public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
		// Key set of an unmodifiable map, so callers cannot change it.
		return supportedSelectionProperties.keySet();
	}
	
	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionConstraint.SelectionType type) {
		// Returns null for a type with no entry.
		return supportedSelectionProperties.get(type);
	}
	
	public static Map<Scope, List<Unit>> getScopesAndUnits(){
		// A new map each call, with copies of the unit lists.
		Map<Scope, List<Unit>> copy = new LinkedHashMap<>();
		for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		return copy;
	}

	@Override
	protected List<SanityCheck> getSanityChecks() {
		return sanityChecks;
	}
}
