package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Constraint that controls the amount of tax liability. 
 */
public class LimitTaxLiabilityConstraint extends Constraint implements TaxConstraint
{
	/**
	 * Creates a new constraint and attaches it to the identified strategy.
	 * 
	 * @param strategy the parent strategy of this constraint (may not be {@code null})
	 * @param id the unique identifier of this constraint
	 * @param desc the description of this constraint
	 */
	public LimitTaxLiabilityConstraint(Strategy strategy, String id, 
			String desc)
	{
		// This constraint extends Constraint directly, so no selection properties are passed.
		super(strategy, id, desc, true, supportedProperties);
	}

	/**
	 * Creates a new constraint and attaches it to the identified compliance account.
	 * 
	 * @param account the parent compliance account of this constraint 
	 * (may not be {@code null})
	 * @param id the unique identifier of this constraint
	 * @param desc the description of this constraint
	 */
	public LimitTaxLiabilityConstraint(ComplianceAccount account, String id, 
			String desc)
	{
		super(account, id, desc, true, supportedProperties);
	}

	/**
	 * Creates a new constraint and attaches it to the identified compliance account group.
	 * 
	 * @param accountGroup the parent compliance account group of this constraint 
	 * (may not be {@code null})
	 * @param id the unique identifier of this constraint
	 * @param desc the description of this constraint
	 */
	public LimitTaxLiabilityConstraint(ComplianceAccountGroup accountGroup, String id, 
			String desc)
	{
		super(accountGroup, id, desc, true, supportedProperties);
	}
	
	/**
	 * Returns a string representation of this constraint, containing identity and
	 * parent information.
	 * 
	 * @return {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		validityCheck();
		// Calls validityCheck() first, so a destroyed constraint fails here instead of formatting
		// a stale parent.
		return getParent().toString() + ":Constraint:LimitTaxLiability:" + 
				getIdentity();
	}

	/**
	 * Destroys this constraint.
	 */
	@Override
	public void destroy()
	{
		validityCheck();
		// Both checks run before super.destroy(), while the constraint is still intact.
		referenceCheck();

		super.destroy();
	}
	
	/**
	 * Returns a copy of this constraint with the new strategy and identity. 
	 * 
	 * @param strat the parent strategy of the new constraint
	 * @param identity the identity of the new constraint
	 * @return {@inheritDoc}
	 */
	@Override
	public Constraint makeCopy(Strategy strat, String identity)
	{
		// The copy is always attached to a strategy, whatever kind of parent this constraint has.
		LimitTaxLiabilityConstraint con = new LimitTaxLiabilityConstraint(strat, identity, 
				getDescription());
		
		copySettingsTo(con);
		return con;
	}
	
	/**
	 * Returns a set of this constraint's supported properties.
	 * 
	 * @return {@inheritDoc}
	 */
	public static Set<Property> getSupportedProperties()
	{
		return supportedProperties;
	}
	
	/**
	 * Returns a map of scopes and units. 
	 * 
	 * @return {@inheritDoc}
	 */
	public static Map<Scope, List<Unit>> getScopesAndUnits()
	{
		// The map and the single unit list inside are copied.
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

	///////////////////////////////////////////////////////////////////////////////
	// Private section.
	private static final Set<Property> supportedProperties;

	private static final List<SanityCheck> sanityChecks;
	
	private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_ =
			new LinkedHashMap<Scope, List<Unit>>();
	
	static
	{
		Set<Property> sp = new HashSet<Property>();

		sp.add(Property.MAX);
		sp.add(Property.MAX_VIOLATION);
		sp.add(Property.PENALTY);		
		sp.add(Property.PENALTY_TYPE);
		sp.add(Property.UNIT);
		
		// sub-type constraint properties
		sp.add(Property.EXCLUDE_CAP_GAINS);
		
		// sp is wrapped without a copy. That works only because sp is never touched after this
		// line.
		supportedProperties = Collections.unmodifiableSet(sp);
		
		List<Unit> units = new ArrayList<Unit>();
		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		
		// The key is null because this constraint has no scope: SCOPE is not among its supported
		// properties. LinkedHashMap accepts a null key, so getScopesAndUnits() returns one entry
		// keyed by null.
		scopesAndUnits_.put(null, units);
		
		List<SanityCheck> checks = new ArrayList<SanityCheck>();
		// Only CURRENCY and PERCENT are allowed, matching the unit list above.
		checks.add(SanityCheck.getEnforceUnitCheck(Unit.CURRENCY, Unit.PERCENT));
		// There are no default selection checks here because this constraint takes no selections.
		checks.add(SanityCheck.getEnforceNoSelectionSoftValidPositiveBoundCheck());
		sanityChecks = Collections.unmodifiableList(checks);
	}
}
