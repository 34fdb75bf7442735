package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Constraint used to report or bound gross tax losses in a strategy.
 */
public class LimitGrossTaxLossesConstraint extends Constraint implements TaxConstraint
{
	/**
	 * Properties supported by LimitGrossTaxLosses.
	 */
	private static final Set<ConstraintProperties.Property> supportedProperties;

	private static final List<SanityCheck> sanityChecks;

	private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;

	static
	{
		// Construct the properties supported by this constraint
		Set<ConstraintProperties.Property> sp = new HashSet<ConstraintProperties.Property>();

		sp.add(ConstraintProperties.Property.MAX);
		sp.add(ConstraintProperties.Property.MAX_VIOLATION);
		sp.add(ConstraintProperties.Property.MIN);
		sp.add(ConstraintProperties.Property.PENALTY);
		sp.add(ConstraintProperties.Property.PENALTY_TYPE);
		sp.add(ConstraintProperties.Property.EXCLUDE_CAP_GAINS);
		sp.add(ConstraintProperties.Property.INCLUDE_SHORT_TERM);
		sp.add(ConstraintProperties.Property.INCLUDE_LONG_TERM);
		sp.add(ConstraintProperties.Property.WEIGHTED);
		sp.add(ConstraintProperties.Property.UNIT);
		
		// sp is not used after this point, so wrapping it directly is enough.
		supportedProperties = Collections.unmodifiableSet(sp);

		scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();
		List<Unit> units = new ArrayList<Unit>();
		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		// Keyed by null because SCOPE is not a supported property here, so there is a single
		// unscoped entry. The first unit, CURRENCY, is the default.
		scopesAndUnits_.put(null, units);
		
		List<SanityCheck> checks = new ArrayList<SanityCheck>();
		
		// Check to make sure unit is valid
		checks.add(SanityCheck.getEnforceUnitCheck(new Unit[] { Unit.CURRENCY, Unit.PERCENT }));
		// Check to see that it is not soft valid and there is no selection
		checks.add(SanityCheck.getEnforceNoSelectionSoftValidCheck());
		checks.add(SanityCheck.getEnforceShortTermLongTermCheck());
		
		sanityChecks = Collections.unmodifiableList(checks);
	}

	/**
	 * Constructor
	 *
	 * @param strategy The strategy this constraint is contained in
	 * @param id       The constraint identity (unique in strategy)
	 * @param desc     A description of the constraint's function and use
	 */
	public LimitGrossTaxLossesConstraint(Strategy strategy, String id, String desc)
	{
		// Only the plain property set is passed, since this constraint has no selection and no
		// per-selection properties.
		super(strategy, id, desc, true, supportedProperties);
	}

	/**
	 * Constructor
	 *
	 * @param ca       The compliance account this constraint is contained in
	 * @param id       The constraint identity (unique in compliance account)
	 * @param desc     A description of the constraint's function and use
	 */
	public LimitGrossTaxLossesConstraint(ComplianceAccount ca, String id, String desc)
	{
		super(ca, id, desc, true, supportedProperties);
	}

	/**
	 * Constructor
	 *
	 * @param ca       The compliance account group this constraint is contained in
	 * @param id       The constraint identity (unique in account group)
	 * @param desc     A description of the constraint's function and use
	 */
	public LimitGrossTaxLossesConstraint(ComplianceAccountGroup ca, String id, String desc)
	{
		super(ca, id, desc, true, supportedProperties);
	}

	@Override
	public String toString()
	{
		validityCheck();
		// For parent text "S" and identity "l1", the result is
		// "S:Constraint:LimitGrossTaxLosses:l1".
		return getParent().toString() + ":Constraint:LimitGrossTaxLosses:" + getIdentity();	
	}

	@Override
	public void destroy()
	{
		validityCheck();
		// Teardown in super.destroy() happens only after both checks return without throwing.
		referenceCheck();
		super.destroy();
	}
	
	@Override
	public Constraint makeCopy(Strategy strat, String identity)
	{
		// The copy always belongs to the given strategy, even if this one sits in a compliance
		// account or group.
		LimitGrossTaxLossesConstraint con = new LimitGrossTaxLossesConstraint(strat, identity, getDescription());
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
	 * Returns the Constraint scopes and their supported units supported by the Constraint.
	 *
	 * @return A copy of the map containing the valid scopes and the valid unit for each scope.
	 * The first unit returned in the list is the default unit used.
	 * 
	 * @see Scope
	 */
	public static  Map<Scope, List<Unit>> getScopesAndUnits()
	{
		// The caller gets a new map that still holds the null key and a copy of the unit list.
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
