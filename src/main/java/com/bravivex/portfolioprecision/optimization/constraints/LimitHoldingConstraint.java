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
 * The LimitHolding constraint is used to control the holding of one or more assets,
 * groups, or asset sets comprising a strategy or the members of a group or asset set;
 * some combination of them is called the selection.
 * 
 * The constraint can also be benchmarked by specifying a benchmark, and supports
 * grandfather bounds.
 */
public class LimitHoldingConstraint extends ReferencingSelectionConstraint
{
	/**
	 * Properties supported by LimitHolding.
	 */
	private static final Set<ConstraintProperties.Property> supportedProperties;
		
	/**
	 * The allowable types of selection for this constraint and the properties that are valid for each referencing type.
	 */
	private static final Map<SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;

	// Sanity checks
	private static final List<SanityCheck> sanityChecks;
	
	// Allowable scopes and their units list
	private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;

	static
	{
		// Construct the properties supported by this constraint.
		Set<ConstraintProperties.Property> sp = new HashSet<ConstraintProperties.Property>();
		
		sp.add(ConstraintProperties.Property.MAX);
		sp.add(ConstraintProperties.Property.MAX_VIOLATION);
		sp.add(ConstraintProperties.Property.MIN);
		sp.add(ConstraintProperties.Property.PENALTY);
		sp.add(ConstraintProperties.Property.PENALTY_TYPE);
		sp.add(ConstraintProperties.Property.BENCHMARK);
		sp.add(ConstraintProperties.Property.SCOPE);
		sp.add(ConstraintProperties.Property.UNIT);
		sp.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);
		
		// Copied because sp is cleared and reused for the per-selection sets below.
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));
		sp.clear();
		
		sp.add(ConstraintProperties.Property.MAX);
		sp.add(ConstraintProperties.Property.MAX_VIOLATION);
		sp.add(ConstraintProperties.Property.MIN);
		sp.add(ConstraintProperties.Property.PENALTY);
		sp.add(ConstraintProperties.Property.WEIGHT);
		sp.add(ConstraintProperties.Property.QUALIFICATION);
		sp.add(ConstraintProperties.Property.PERIOD);
		
		// Copied before the group bounds are added, so ASSET and GROUP selections get neither
		// MIN_VALUES_GROUP nor MAX_VALUES_GROUP.
		final Set<ConstraintProperties.Property> selectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));
		sp.add(ConstraintProperties.Property.MIN_VALUES_GROUP);
		sp.add(ConstraintProperties.Property.MAX_VALUES_GROUP);
		
		// SET selections get the base selection properties plus the two group-value bounds.
		final Set<ConstraintProperties.Property> setSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));
		// Swapping the group-value bounds for the metagroup ones gives METAGROUP the base set plus
		// only MIN_VALUES_METAGROUP and MAX_VALUES_METAGROUP.
		sp.remove(ConstraintProperties.Property.MIN_VALUES_GROUP);
		sp.remove(ConstraintProperties.Property.MAX_VALUES_GROUP);
		sp.add(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
		sp.add(ConstraintProperties.Property.MAX_VALUES_METAGROUP);
		
		final Set<ConstraintProperties.Property> mgSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));		
		sp.clear();
		
		sp.add(ConstraintProperties.Property.FILE_NAME);
		sp.add(ConstraintProperties.Property.FILE_DELIMITER);
		sp.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
		final Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));
		
		// sp is not used past this point.
		sp = null;
		Map<SelectionType, Set<ConstraintProperties.Property>> ssp = new HashMap<SelectionType, Set<ConstraintProperties.Property>>();
		ssp.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
		// GROUP takes the plain selection set, so the group-value bounds are offered only for SET.
		ssp.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
		ssp.put(SelectionConstraint.SelectionType.SET, setSelectionProps);
		ssp.put(SelectionConstraint.SelectionType.METAGROUP, mgSelectionProps);
		// File-filled selections accept only the file properties and none of the bounds.
		ssp.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, fileSelectionProps);
		supportedSelectionProperties = Collections.unmodifiableMap(ssp);

		// Specify the supported units and their scopes
		scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();
		List<Unit> units1 = new ArrayList<Unit>();
		units1.add(Unit.CURRENCY);
		units1.add(Unit.PERCENT);
		// NUMBER is allowed at every scope here, and CURRENCY stays first as the default unit.
		units1.add(Unit.NUMBER);
		
		scopesAndUnits_.put(Scope.AGGREGATE, units1);
		
		List<Unit> units2 = new ArrayList<Unit>();
		units2.add(Unit.CURRENCY);
		units2.add(Unit.PERCENT);
		units2.add(Unit.NUMBER);
		// SHARES is offered only at asset scope.
		units2.add(Unit.SHARES);
		
		scopesAndUnits_.put(Scope.ASSET, units2);
		// MEMBER and SELECTION reuse the AGGREGATE list instance, so these three scopes always
		// share the same units.
		scopesAndUnits_.put(Scope.MEMBER, units1);
		scopesAndUnits_.put(Scope.SELECTION, units1);
		
		// Checks are added straight to the returned list, so that list must be modifiable.
		List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
		
		checks.add(SanityCheck.getSoftSelectionNegativesAllowedCheck());
		checks.add(SanityCheck.getEnforceScopeAnyCheck());
		checks.add(SanityCheck.getEnforceUnitsPercentCurrencyShareNumberCheck());
		checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
		checks.add(SanityCheck.getEnforceBenchmarkCheck());
		checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
		checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
		
		sanityChecks = Collections.unmodifiableList(checks);
	}

	/**
	 * Constructor
	 *
	 * @param strategy The strategy the constraint belongs to
	 * @param id       The identity of the constraint. Unique with strategy.
	 * @param desc     A description of the constraint usage
	 */
	public LimitHoldingConstraint(Strategy strategy, String id, String desc)
	{
		super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
	}

	/**
	 * Constructor
	 *
	 * @param ca       The compliance account the constraint belongs to
	 * @param id       The identity of the constraint. Unique in compliance account.
	 * @param desc     A description of the constraint usage
	 */
	public LimitHoldingConstraint(ComplianceAccount ca, String id, String desc)
	{
		super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Constructor
	 *
	 * @param ca       The compliance account group the constraint belongs to
	 * @param id       The identity of the constraint. Unique in compliance account group.
	 * @param desc     A description of the constraint usage
	 */
	public LimitHoldingConstraint(ComplianceAccountGroup ca, String id, String desc)
	{
		super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
	}

	@Override
	public String toString()
	{
		validityCheck();
		// Parent text "S" and identity "h1" give "S:Constraint:LimitHolding:h1".
		return getParent().toString() + ":Constraint:LimitHolding:" + getIdentity();	
	}
	
	@Override
	public Constraint makeCopy(Strategy strat, String identity)
	{
		// The copy is always built under the given strategy, whatever parent this constraint has.
		LimitHoldingConstraint con = new LimitHoldingConstraint(strat, identity, getDescription());
		copySettingsTo(con);
		return con;
	}

	@Override
	public void destroy()
	{
		// Both checks precede super.destroy(), so a check that throws leaves the parent teardown
		// unrun.
		validityCheck();
		referenceCheck();
		super.destroy();
	}

	/**
	 * Constraint benchmark.
	 *
	 * @return The element with which the constraint is benchmarked.
	 */
	public ReferencedElement getBenchmark()
	{
		validityCheck();
		// The field is returned as held, after the validity check.
		return benchmark_;
	}

	/**
	 * Returns the properties supported by the Constraint.
	 *
	 * @return Unmodifiable set of supported properties.
	 * 
	 * @see Constraint
	 * 
	 */
	public static Set<ConstraintProperties.Property> getSupportedProperties()
	{
		return supportedProperties;
	}

	/**
	 * Returns the selection types supported by this constraint.
	 *
	 * @return Set of supported selection types.
	 * 
	 * @see SelectionConstraint
	 * 
	 */
	public static Set<SelectionType> getSupportedSelectionTypes()
	{
		return supportedSelectionProperties.keySet();
	}

	/**
	 * Returns the supported properties for the given selection type.
	 *
	 * @param type     The referencing type to query
	 *
	 * @return The valid properties for this selection type for the Constraint. Returns NULL for if the type doesn't exist.
	 * 
	 * @see SelectionConstraint
	 * 
	 */
	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionType type)
	{
		return supportedSelectionProperties.get(type);
	}

	/**
	 * Returns the Constraint scopes and their supported units supported by the Constraint.
	 *
	 * @return A copy of the map containing the valid scopes and the valid unit for each scope.
	 * The first unit returned in the list is the default unit used by the Constraint.
	 * 
	 * @see Scope
	 */
	public static  Map<Scope, List<Unit>> getScopesAndUnits()
	{
		// Scope order AGGREGATE, ASSET, MEMBER, SELECTION is kept in the copy. The unit lists are
		// copied too.
		Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
		for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
		}
		return copy;	
	}
	
	@Override
	protected List<SanityCheck> getSanityChecks()
	{
		return sanityChecks;
	}	
}
