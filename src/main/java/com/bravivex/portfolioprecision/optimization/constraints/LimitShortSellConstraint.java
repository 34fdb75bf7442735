package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A constraint which prohibits short sales and/or limits the amount of short sales. 
 */
public class LimitShortSellConstraint extends ReferencingSelectionConstraint
{
	/**
	 * Creates a new constraint and attaches it to the identified strategy.
	 * 
	 * @param strategy the parent strategy of this constraint (may not be {@code null})
	 * @param id the unique identifier of this constraint
	 * @param desc the description of this constraint
	 */
	public LimitShortSellConstraint(Strategy strategy, String id, 
			String desc)
	{
		// The static block has already run by the time any constructor executes, so the property
		// sets passed here are fully built and read-only.
		super(strategy, id, desc, true, supportedProperties, 
				supportedSelectionProperties);
	}

	/**
	 * Creates a new constraint and attaches it to the identified compliance account.
	 * 
	 * @param account the parent compliance account of this constraint 
	 * (may not be {@code null})
	 * @param id the unique identifier of this constraint
	 * @param desc the description of this constraint
	 */
	public LimitShortSellConstraint(ComplianceAccount account, String id, 
			String desc)
	{
		super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
	}

	/**
	 * Creates a new constraint and attaches it to the identified compliance account group.
	 * 
	 * @param accountGroup the parent compliance account group of this constraint 
	 * (may not be {@code null})
	 * @param id the unique identifier of this constraint
	 * @param desc the description of this constraint
	 */
	public LimitShortSellConstraint(ComplianceAccountGroup accountGroup, String id, 
			String desc)
	{
		super(accountGroup, id, desc, true, supportedProperties, supportedSelectionProperties);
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
		return getParent().toString() + ":Constraint:LimitShortSell:" + 
				getIdentity();
	}

	/**
	 * Destroys this constraint.
	 */
	@Override
	public void destroy()
	{
		validityCheck();
		// Both checks run before super.destroy(). Moving them after it would check a constraint
		// that has already been torn down.
		referenceCheck();

		super.destroy();
	}

	/**
	 * Returns a copy of this constraint with the new strategy and identity.
	 * 
	 * @param strat the parent strategy of the new constraint;
	 * @param identity the identity of the new constraint;
	 * @return {@inheritDoc}
	 */
	@Override
	public Constraint makeCopy(Strategy strat, String identity)
	{
		// The copy always uses the strategy constructor, even when this constraint belongs to a
		// compliance account or account group.
		LimitShortSellConstraint con = new LimitShortSellConstraint(strat, identity, 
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
	 * Returns a set of this constraint's supported selection types.
	 * 
	 * @return {@inheritDoc}
	 */
	public static Set<SelectionType> getSupportedSelectionTypes()
	{
		// This is the key view of an unmodifiable map, so callers cannot add or remove selection
		// types through it.
		return supportedSelectionProperties.keySet();
	}
	
	/**
	 * Returns a set of the constraint's supported properties for a given selection type.
	 * 
	 * @param type the selection type
	 * @return {@inheritDoc}
	 */
	public static Set<Property> getSupportedSelectionProperties(SelectionType type)
	{
		// Returns null for a selection type that is not one of the five keys below.
		return supportedSelectionProperties.get(type);
	}
	
	/**
	 * Returns a map of scopes and units. 
	 * 
	 * @return {@inheritDoc}
	 */
	public static Map<Scope, List<Unit>> getScopesAndUnits()
	{
		// The map and the unit lists inside are copied. Iteration order follows insertion:
		// AGGREGATE, ASSET, MEMBER, SELECTION.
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
	final static Set<Property> supportedProperties;
	/**
	 * These fields are package-private rather than private, so other classes in this package can
	 * read them.
	 */
	final static Map<SelectionType, Set<Property>> supportedSelectionProperties;

	final static List<SanityCheck> sanityChecks;
	
	private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_ =
			new LinkedHashMap<Scope, List<Unit>>();

	static
	{
		Set<Property> sp = new HashSet<Property>();

		sp.add(Property.MAX);
		sp.add(Property.MAX_VIOLATION);
		sp.add(Property.PENALTY);
		sp.add(Property.PENALTY_TYPE);
		sp.add(Property.SCOPE);
		sp.add(Property.UNIT);
		// Copied because sp is cleared and reused below. Wrapping sp directly would let those
		// later edits show through.
		supportedProperties = Collections.unmodifiableSet(new HashSet<Property>(sp));

		sp.clear();
		
		sp.add(Property.MAX);
		sp.add(Property.MAX_VIOLATION);
		sp.add(Property.PENALTY);
		sp.add(Property.WEIGHT);
		sp.add(Property.QUALIFICATION);
		sp.add(Property.PERIOD);
		
		Set<Property> selectionProps =
				Collections.unmodifiableSet(new HashSet<Property>(sp));
		
		// SET gets the base selection properties plus MAX_VALUES_GROUP.
		sp.add(Property.MAX_VALUES_GROUP);
		
		Set<Property> setSelectionProps =
				Collections.unmodifiableSet(new HashSet<Property>(sp));
		
		// METAGROUP swaps MAX_VALUES_GROUP for MAX_VALUES_METAGROUP. Without the remove, metagroup
		// selections would accept both.
		sp.remove(Property.MAX_VALUES_GROUP);
		sp.add(Property.MAX_VALUES_METAGROUP);
		
		Set<Property> mgSelectionProps =
				Collections.unmodifiableSet(new HashSet<Property>(sp));
		
		
		sp.clear();
		
		sp.add(Property.FILE_NAME);
		sp.add(Property.FILE_DELIMITER);
		sp.add(Property.FILE_ASSETMAP_ID);
		
		Set<Property> fileSelectionProps =
		        Collections.unmodifiableSet(new HashSet<Property>(sp));
		
		Map<SelectionType, Set<Property>> ssp =
				new HashMap<SelectionType, Set<Property>>();

		ssp.put(SelectionType.ASSET, selectionProps);
		// ASSET and GROUP share one set instance.
		ssp.put(SelectionType.GROUP, selectionProps);
		ssp.put(SelectionType.SET, setSelectionProps);
		ssp.put(SelectionType.METAGROUP, mgSelectionProps);
		ssp.put(SelectionType.FILL_FROM_FILE, fileSelectionProps);
		
		supportedSelectionProperties = 
				Collections.unmodifiableMap(ssp);
		
		List<Unit> aggregateUnits = new ArrayList<Unit>();
		aggregateUnits.add(Unit.CURRENCY);
		aggregateUnits.add(Unit.PERCENT);
		
		scopesAndUnits_.put(Scope.AGGREGATE, aggregateUnits);
		
		List<Unit> assetUnits = new ArrayList<Unit>();
		assetUnits.add(Unit.CURRENCY);
		assetUnits.add(Unit.PERCENT);
		// SHARES is allowed only at ASSET scope.
		assetUnits.add(Unit.SHARES);
		
		scopesAndUnits_.put(Scope.ASSET, assetUnits);
		
		// MEMBER and SELECTION reuse the aggregate list instance, so neither allows SHARES.
		scopesAndUnits_.put(Scope.MEMBER, aggregateUnits);
		
		scopesAndUnits_.put(Scope.SELECTION, aggregateUnits);
		
		List<SanityCheck> sanity = new ArrayList<SanityCheck>();
		// The default selection checks come first, followed by the checks specific to this
		// constraint.
		sanity.addAll(SanityCheck.getDefaultSelectionChecks());
		sanity.add(SanityCheck.getEnforceScopeAnyCheck());
		sanity.add(SanityCheck.getSoftSelectionNegativesAllowedCheck());
		sanity.add(SanityCheck.getEnforceUnitsPercentCurrencyShareCheck());
		sanity.add(SanityCheck.getEnforceProperQualComplianceCheck());
		sanity.add(SanityCheck.getEnforceProperQualPeriodCheck());
		sanityChecks = Collections.unmodifiableList(sanity);	
	}
}
