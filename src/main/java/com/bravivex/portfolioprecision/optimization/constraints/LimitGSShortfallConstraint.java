package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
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
 * Constraint used to limit the shortfall of a strategy based on the Goldman Sachs model.
 */
public class LimitGSShortfallConstraint extends ReferencingSelectionConstraint
{
	/**
	 * Properties supported by this constraint.
	 */
	static final Set<ConstraintProperties.Property> supportedProperties;
	
	static final List<SanityCheck> sanityChecks;
	
	/**
	 * The allowable types of selection for this constraint and the properties that are
	 * valid for each referencing type.
	 */
	static final Map<SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;

	/**
	 * Insertion order matters here: getScopesAndUnits copies this map in AGGREGATE, ASSET,
	 * SELECTION order, and the first unit in each list is the default.
	 */
	private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;
	
	static
	{
		// Construct the properties supported by this constraint
		Set<ConstraintProperties.Property> sp = new HashSet<ConstraintProperties.Property>();
		sp.add(ConstraintProperties.Property.MAX);
		sp.add(ConstraintProperties.Property.GS_SHORTFALL_MODEL);
		sp.add(ConstraintProperties.Property.MAX_VIOLATION);
		sp.add(ConstraintProperties.Property.PENALTY);
		sp.add(ConstraintProperties.Property.PENALTY_TYPE);
		sp.add(ConstraintProperties.Property.SCOPE);
		sp.add(ConstraintProperties.Property.UNIT);
		
		// Copied before wrapping because sp is cleared and refilled next. An unmodifiable view
		// over sp itself would end up holding the selection properties instead.
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));
		sp.clear();

		sp.add(ConstraintProperties.Property.MAX);
		sp.add(ConstraintProperties.Property.MAX_VIOLATION);
		sp.add(ConstraintProperties.Property.PENALTY);
		sp.add(ConstraintProperties.Property.QUALIFICATION);
		sp.add(ConstraintProperties.Property.PERIOD);
		
		// Copied for the same reason, since the file properties are added to sp after the clear
		// below.
		final Set<ConstraintProperties.Property> selectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));
		sp.clear();

		sp.add(ConstraintProperties.Property.FILE_NAME);
		sp.add(ConstraintProperties.Property.FILE_DELIMITER);
		sp.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
		
		final Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));
		Map<SelectionType, Set<ConstraintProperties.Property>> ssp = new HashMap<SelectionType, Set<ConstraintProperties.Property>>();
		ssp.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
		ssp.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
		ssp.put(SelectionConstraint.SelectionType.SET, selectionProps);
		ssp.put(SelectionConstraint.SelectionType.METAGROUP, selectionProps);		
		// File-filled selections accept only the file properties, not MAX, PENALTY or the other
		// bound properties.
		ssp.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, fileSelectionProps);
		supportedSelectionProperties = Collections.unmodifiableMap(ssp);
		
		scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();
		
		List<Unit> units1 = new ArrayList<Unit>();
		units1.add(Unit.CURRENCY);
		units1.add(Unit.PERCENT);
		scopesAndUnits_.put(Scope.AGGREGATE, units1);
		
		// Only asset scope offers SHARES. CURRENCY stays first, so it remains the default unit.
		ArrayList<Unit> units2 = new ArrayList<Unit>();
		units2.add(Unit.CURRENCY);
		units2.add(Unit.PERCENT);
		units2.add(Unit.SHARES);
		scopesAndUnits_.put(Scope.ASSET, units2);
		
		// SELECTION reuses the AGGREGATE list instance, so these two scopes always offer the same
		// units.
		scopesAndUnits_.put(Scope.SELECTION, units1);	
		
		//Sanity Checks		
		List<SanityCheck> sanity = new ArrayList<SanityCheck>();
		sanity.addAll(SanityCheck.getDefaultSelectionChecks());
		sanity.add(SanityCheck.getEnforceScopeAnyCheck());
		sanity.add(SanityCheck.getSoftSelectionNoNegativesCheck());
		sanity.add(SanityCheck.getEnforceSelectionNonnegativeWeights());
		// This lists the union of the units in scopesAndUnits_, so any one scope's list may be
		// narrower than this set.
		sanity.add(SanityCheck.getEnforceUnitCheck(new Unit[] { Unit.CURRENCY, Unit.PERCENT, Unit.SHARES }));
		// A shortfall model must be set; it cannot be left null the way the bound properties can.
		sanity.add(SanityCheck.getEnforcePropertyNotNullCheck(ConstraintProperties.Property.GS_SHORTFALL_MODEL));
		sanity.add(SanityCheck.getEnforceSingleQualAggScopeCheck());
		sanity.add(SanityCheck.getEnforceProperQualComplianceCheck());
		sanity.add(SanityCheck.getEnforceProperQualPeriodCheck());		
		sanityChecks = Collections.unmodifiableList(sanity);
	}
	
	/**
	 * Constructor
	 *
     * @param strategy  The strategy this constraint is contained in
     * @param id        The identity of the constraint (unique for a strategy)
     * @param desc      The description of the constraint
	 */
	public LimitGSShortfallConstraint(Strategy strategy, String id, String desc)
	{
		super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
	}

	/**
	 * Constructor
	 *
     * @param ca        The compliance account this constraint is contained in
     * @param id        The identity of the constraint (unique for a strategy)
     * @param desc      The description of the constraint
	 */
	public LimitGSShortfallConstraint(ComplianceAccount ca, String id, String desc)
	{
		super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
	}

	/**
	 * Constructor
	 *
     * @param ca        The compliance account group this constraint is contained in
     * @param id        The identity of the constraint (unique for a strategy)
     * @param desc      The description of the constraint
	 */
	public LimitGSShortfallConstraint(ComplianceAccountGroup ca, String id, String desc)
	{
		super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
	}
	
	/**
	 * Gets the Goldman Sachs shortfall model
	 *
	 * @return  The Goldman Sachs shortfall model of this constraint
	 */
	public GoldmanSachsShortfallModel getGoldmanSachsShortfallModel()
	{
		validityCheck();
		return gsShortfallModel_;		
	}	

	@Override
	public String toString()
	{
		validityCheck();
		// With parent text "S" and identity "c1", this gives
		// "S:Constraint:LimitGSShortfallConstraint:c1".
		return getParent().toString() + ":Constraint:LimitGSShortfallConstraint:" + getIdentity();	
	}

	@Override
	public void destroy()
	{
		// Both checks run before super.destroy(), so the parent teardown is reached only when they
		// return normally.
		validityCheck();
		referenceCheck();
		super.destroy();
	}

	@Override
	public Constraint makeCopy(Strategy strat, String identity)
	{
		// The copy is always parented by the given strategy, even when this constraint belongs to
		// a compliance account or group.
		LimitGSShortfallConstraint con = new LimitGSShortfallConstraint(strat, identity, getDescription());
		copySettingsTo(con);
		return con;
	}


	/**
	 * Returns the properties supported by the Constraint. 
	 *
	 * @return Unmodifiable set of Property of supported properties.
	 * 
	 * @see Constraint
	 * 
	 */
	public static Set<ConstraintProperties.Property> getSupportedProperties()
	{
		return supportedProperties;
	}

	/**
	 * Returns the selection types supported by the Constraint.
	 * 
	 * @return Set of valid SelectionTypes for this constraint.
	 * 
	 * @see SelectionConstraint
	 */
	public static Set<SelectionType> getSupportedSelectionTypes()
	{
		// This is the key set of an unmodifiable map, so callers cannot add or remove selection
		// types through it.
		return supportedSelectionProperties.keySet();
	}

	/**
	 * Returns the referencing properties supported by the Constraint given a selection
	 * type. Can return null if the type not in the selection types reported.
	 * 
	 * @param type The selection type to query
	 *
	 * @return Unmodifiable set of the properties an user can set for this type.
	 * 
	 * @see SelectionConstraint
	 */
	public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionType type)
	{
		return supportedSelectionProperties.get(type);
	}

	/**
	 * Returns the Constraint scopes and their supported units supported by the
	 * Constraint.
	 *
	 * @return A copy of the map containing the valid scopes and the valid unit for each
	 *         scope. The first unit returned in the list is the default unit used.
	 * 
	 * @see Scope
	 */
	public static  Map<Scope, List<Unit>> getScopesAndUnits()
	{
		// The map is copied so callers cannot change the static table's keys, and LinkedHashMap
		// keeps the scope order. The unit lists inside are copied too.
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
