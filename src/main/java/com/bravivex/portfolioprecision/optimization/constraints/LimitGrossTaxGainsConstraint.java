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
 * Constraint used to report or bound gross tax gains in a strategy.
 */
public class LimitGrossTaxGainsConstraint extends Constraint implements TaxConstraint
{
	/**
	 * Properties supported by LimitGrossTaxGains.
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
		
		// sp is not reused after this point, so it is wrapped without a copy.
		supportedProperties = Collections.unmodifiableSet(sp);

		scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();
		List<Unit> units = new ArrayList<Unit>();
		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		// The single entry uses a null key because this constraint has no SCOPE property, and
		// LinkedHashMap accepts one null key. CURRENCY, listed first, is the default unit.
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
	public LimitGrossTaxGainsConstraint(Strategy strategy, String id, String desc)
	{
		// No selection property table is passed, because this constraint extends Constraint
		// directly and takes no selection.
		super(strategy, id, desc, true, supportedProperties);
	}

	/**
	 * Constructor
	 *
	 * @param ca       The compliance account this constraint is contained in
	 * @param id       The constraint identity (unique in compliance account)
	 * @param desc     A description of the constraint's function and use
	 */
	public LimitGrossTaxGainsConstraint(ComplianceAccount ca, String id, String desc)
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
	public LimitGrossTaxGainsConstraint(ComplianceAccountGroup ca, String id, String desc)
	{
		super(ca, id, desc, true, supportedProperties);
	}

	@Override
	public String toString()
	{
		validityCheck();
		// A parent with text "S" and identity "g1" gives "S:Constraint:LimitGrossTaxGains:g1".
		return getParent().toString() + ":Constraint:LimitGrossTaxGains:" + getIdentity();	
	}

	@Override
	public void destroy()
	{
		validityCheck();
		// These checks run before super.destroy(), so teardown is skipped if either one throws.
		referenceCheck();
		super.destroy();
	}
	
	@Override
	public Constraint makeCopy(Strategy strat, String identity)
	{
		// The copy is parented by the given strategy, whatever this constraint's own parent is.
		LimitGrossTaxGainsConstraint con = new LimitGrossTaxGainsConstraint(strat, identity, getDescription());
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
		// The copy keeps the null scope key, so callers must accept a null Scope. The unit list is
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
