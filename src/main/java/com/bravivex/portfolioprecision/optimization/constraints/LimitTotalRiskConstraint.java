package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.HoldingsDecompositionBase;
import com.bravivex.portfolioprecision.optimization.SelectedFactors;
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
 * Constraint that limits the risk of a portfolio. 
 *
 */
public class LimitTotalRiskConstraint extends ReferencingSelectionConstraint implements 
		HoldingsDecompositionBase, SelectedFactors
{
	/**
	 * Creates a new constraint and attaches it to the identified strategy.
	 * 
	 * @param strategy the parent strategy of this constraint (may not be {@code null})
	 * @param id the unique identifier of this constraint
	 * @param desc the description of this constraint
	 */
	public LimitTotalRiskConstraint(Strategy strategy, String id, String desc)
	{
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
	public LimitTotalRiskConstraint(ComplianceAccount account, String id, 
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
	public LimitTotalRiskConstraint(ComplianceAccountGroup accountGroup, String id, 
			String desc)
	{
		super(accountGroup, id, desc, true, supportedProperties, 
				supportedSelectionProperties);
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
		return getParent().toString() + ":Constraint:LimitTotalRisk:" + 
				getIdentity();
	}

	/**
	 * Returns the benchmark of this constraint.
	 * 
	 * @return benchmark
	 */
	public ReferencedElement getBenchmark()
	{
		validityCheck();
		return benchmark_;
	}

	/**
	 * Returns the risk model of this constraint.
	 * 
	 * @return risk model
	 */
	public RiskModel getRiskModel()
	{
		validityCheck();
		return riskModel_;
	}
	
	/**
	 * Returns the risk uncertainty model of this constraint.
	 * 
	 * @return risk uncertainty model
	 */
	public RiskUncertaintyModel getRiskUncertaintyModel()
	{
		validityCheck();
		return riskUncertaintyModel_;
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
		LimitTotalRiskConstraint con = new LimitTotalRiskConstraint(strat, identity, 
				getDescription());
		
		// The copy gets its own factor list, so the copy and this constraint do not share one
		// list instance.
		con.setSelectedFactors(getSelectedFactors() == null ? null : new ArrayList<String>(getSelectedFactors()));
		
		copySettingsTo(con);
		// Selected factors are set explicitly before copySettingsTo(con).
		return con;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy()
	{
		validityCheck();
		referenceCheck();

		// The checks run before super.destroy(), while the constraint is still intact.
		super.destroy();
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
	
	
	@Override
	public void setSelectedFactors(List<String> factors)
	{
		// Stores the list as given, with no copy and no null check. Later changes to the caller's
		// list are visible here.
		selectedFactors_ = factors;
	}
	
	@Override
	public List<String> getSelectedFactors()
	{
		// Returns null until setSelectedFactors has been called.
		return selectedFactors_;
	}
	
	/**
	 * Returns a map of scopes and units. 
	 * 
	 * @return {@inheritDoc}
	 */
	public static Map<Scope, List<Unit>> getScopesAndUnits()
	{
		// The map and the unit lists are copied, so AGGREGATE and SELECTION get their own lists.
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
	private static final Map<SelectionType, Set<Property>> supportedSelectionProperties;
	
	private static final List<SanityCheck> sanityChecks;
	
	private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_ =
			new LinkedHashMap<Scope, List<Unit>>();
	
	private List<String> selectedFactors_;

	static
	{
		Set<Property> sp = new HashSet<Property>();

		sp.add(Property.FACTOR_WEIGHT);
		sp.add(Property.MAX);
		sp.add(Property.MAX_VIOLATION);
		sp.add(Property.PENALTY);		
		sp.add(Property.PENALTY_TYPE);
		sp.add(Property.BENCHMARK);
		sp.add(Property.RISKMODEL);
		sp.add(Property.SCOPE);
		sp.add(Property.SPECIFIC_WEIGHT);
		sp.add(Property.UNIT);
		sp.add(Property.RISK_UNCERTAINTY_MODEL);
		sp.add(Property.GRANDFATHER_BOUNDS);
		// Copied because sp is cleared and reused below.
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
		
        sp.clear();
		
		sp.add(Property.FILE_NAME);
		sp.add(Property.FILE_DELIMITER);
		sp.add(Property.FILE_ASSETMAP_ID);
		
		Set<Property> fileSelectionProps =
		        Collections.unmodifiableSet(new HashSet<Property>(sp));

		Map<SelectionType, Set<Property>> ssp =
				new HashMap<SelectionType, Set<Property>>();

		ssp.put(SelectionType.ASSET, selectionProps);
		ssp.put(SelectionType.GROUP, selectionProps);
		// Unlike the short-sell constraint, SET and METAGROUP get no MAX_VALUES_GROUP or
		// MAX_VALUES_METAGROUP property. They share the asset set instance.
		ssp.put(SelectionType.SET, selectionProps);
		ssp.put(SelectionType.METAGROUP, selectionProps);
        ssp.put(SelectionType.FILL_FROM_FILE, fileSelectionProps);
		
		supportedSelectionProperties = 
				Collections.unmodifiableMap(ssp);
		
		List<Unit> units = new ArrayList<Unit>();
		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		
		scopesAndUnits_.put(Scope.AGGREGATE, units);
		
		// There is no ASSET scope entry, which matches the not-asset scope check. SHARES is absent
		// because risk is limited only in currency or percent.
		scopesAndUnits_.put(Scope.SELECTION, units);
		
		// The returned list is modified in place below, so it must be modifiable.
		List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
		// Dropped because SHARES is never a valid unit here, which makes the
		// shares-implies-asset-scope rule moot. If the list does not contain the check, remove
		// leaves it unchanged.
		checks.remove(SanityCheck.getEnforceScopeAssetIfUnitSharesCheck());
		checks.add(SanityCheck.getSoftSelectionNoNegativesCheck());
		// A risk model is required. RISKMODEL is the only property here with a not-null check.
		checks.add(SanityCheck.getEnforcePropertyNotNullCheck(Property.RISKMODEL));
		checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
		checks.add(SanityCheck.getEnforceUnitCheck(Unit.CURRENCY, Unit.PERCENT));	
		checks.add(SanityCheck.getEnforceBenchmarkCheck());
		checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
        checks.add(SanityCheck.getEnforceFactorSpecificWeightCheck());				
		checks.add(SanityCheck.getEnforceSingleQualAggScopeCheck());
        checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
        checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
		// The list is wrapped without a copy. That works only because checks is not used after
		// this line.
		sanityChecks = Collections.unmodifiableList(checks);
	}
}
