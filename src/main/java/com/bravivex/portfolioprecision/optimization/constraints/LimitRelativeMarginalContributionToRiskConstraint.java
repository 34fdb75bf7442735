package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Constraint.Scope;
import com.bravivex.portfolioprecision.optimization.SelectedFactors;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Represents the Limit Relative Marginal Contribution to Risk Constraint in a Strategy.<br>
 * Instances of this class can be constructed with a {@link Strategy}, or an {@link ComplianceAccount} 
 * or an {@link ComplianceAccountGroup}.
 * 
 * The base {@link AssetSet} and the {@link RiskModel} of this constraint must be set.
 * 
 * @see Constraint
 */
public class LimitRelativeMarginalContributionToRiskConstraint extends ReferencingSelectionConstraint
    implements SelectedFactors
{
    /**
     * Both checks run before super.destroy, so teardown is not reached if either one throws.
     */
    @Override
    public void destroy()
    {
        validityCheck();
        referenceCheck();
        super.destroy();
    }
    /**
     * Convenience default constructor.<br>
     * Instances of this class can be constructed with a {@link Strategy}, an {@link ComplianceAccount}, or an {@link ComplianceAccountGroup}.
     * @param parent - The parent Strategy, an ComplianceAccount, or an ComplianceAccountGroup 
     * @param id The unique identification for the instance
     * @param desc The (optional) user description of the instance
     */
    public LimitRelativeMarginalContributionToRiskConstraint(ComplianceAccount parent, String id, String desc)
    {
        super(parent, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    
    /**
     * Convenience default constructor.<br>
     * Instances of this class can be constructed with a {@link Strategy}, an {@link ComplianceAccount}, or an {@link ComplianceAccountGroup}.
     * @param parent - The parent Strategy, an ComplianceAccount, or an ComplianceAccountGroup 
     * @param id The unique identification for the instance
     * @param desc The (optional) user description of the instance
     */
    public LimitRelativeMarginalContributionToRiskConstraint(ComplianceAccountGroup parent, String id, String desc)
    {
        super(parent, id, desc, true, supportedProperties, supportedSelectionProperties);
    }
    
    
    /**
     * Convenience default constructor.<br>
     * Instances of this class can be constructed with a {@link Strategy}, an {@link ComplianceAccount}, or an {@link ComplianceAccountGroup}.
     * @param parent - The parent Strategy, an ComplianceAccount, or an ComplianceAccountGroup 
     * @param id The unique identification for the instance
     * @param desc The (optional) user description of the instance
     */
    public LimitRelativeMarginalContributionToRiskConstraint(Strategy parent, String id, String desc)
    {
        // Same static property tables as the other constructors; only the parent type differs.
        super(parent, id, desc, true, supportedProperties, supportedSelectionProperties);
    }
    
    /**
     * Get the base {@link AssetSet} for this object.
     * @return The base {@link AssetSet}, if set, or null
     */
    public AssetSet getBaseAssetSet()
    {
        // Null until a base set is assigned, although the sanity checks require one.
        validityCheck();
        return baseSet_;
    }

    /**
     * Get the benchmark for this object.
     * @return The benchmark, if set, or null
     */
    public ReferencedElement getBenchmark()
    {
        validityCheck();
        return benchmark_;
    }

    /**
     * Get the {@link RiskModel} for this object.
     * @return The {@link RiskModel}, if set, or null
     */
    public RiskModel getRiskModel()
    {
        validityCheck();
        return riskModel_;
    }

    @Override
    public Constraint makeCopy(Strategy parent, String id)
    {
        LimitRelativeMarginalContributionToRiskConstraint copy = new LimitRelativeMarginalContributionToRiskConstraint(parent, id, getDescription());
        // The factor list is set before copySettingsTo. The copy gets its own list object,
        // so the copy and this instance do not share one list.
        copy.setSelectedFactors(getSelectedFactors() == null ? null : new ArrayList<String>(getSelectedFactors()));
        copySettingsTo(copy);
        return copy;
    }

    @Override
    protected List<SanityCheck> getSanityChecks()
    {
        return sanityChecks;
    }

    /**
     * 
     * @return the properties supported by this object.
     */
    public static Set<Property> getSupportedProperties() {
        return supportedProperties;
    }

    /**
     * 
     * @param type - One of the {@link SelectionType} values
     * @return the properties supported by this object for the given {@link SelectionType}.
     */
    public static Set<Property> getSupportedSelectionProperties(SelectionType type) {
        return supportedSelectionProperties.get(type);
    }

    /**
     * 
     * @return the selection types supported by this object.
     */
    public static Set<SelectionType> getSupportedSelectionTypes() {
        return supportedSelectionProperties.keySet();
    }
    
    public static Map<Scope, List<Unit>> getScopesAndUnits() {
        Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
        for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
        }
        return copy;
    }

    @Override
    public void setSelectedFactors(List<String> factors)
    {
        // Keeps the caller's list as given, null included, with no copy and no validityCheck,
        // unlike the other accessors.
        selectedFactors_ = factors;
    }

    @Override
    public List<String> getSelectedFactors()
    {
        // Returns the held list itself, or null if none was set.
        return selectedFactors_;
    }

    @Override 
    public String toString()
    {
        validityCheck();
        // String concatenation prints a null parent as "null" and does not throw.
        return getParent() + ":Constraint:LimitRelativeMarginalContributionToRisk:" + getIdentity();
    }

    private static final Set<Property> supportedProperties;
    private static LinkedHashMap<Scope,List<Unit>> scopesAndUnits_;
    private static final Map<SelectionType,Set<Property>> supportedSelectionProperties;
    private static final List<SanityCheck> sanityChecks;

    static
    {
        Set<Property> props = new HashSet<Property>();
        props.add(Property.MAX);
        props.add(Property.BENCHMARK);
        props.add(Property.RISKMODEL);
        props.add(Property.BASE_SET);
        props.add(Property.SCOPE);
        props.add(Property.GRANDFATHER_BOUNDS);
        // Top-level properties. There is no UNIT or PENALTY entry, while BASE_SET, RISKMODEL and
        // BENCHMARK are accepted.
        supportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));
        props.clear();

        props.add(Property.MAX);
        props.add(Property.QUALIFICATION);
        props.add(Property.PERIOD);
        
        // constraint weight
        props.add(Property.WEIGHT);

        // Taken before MAX_VALUES_GROUP is added, so ASSET, GROUP and METAGROUP selections do not
        // get that property.
        Set<Property> selSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));

        props.add(Property.MAX_VALUES_GROUP);
        // Only SET selections get MAX_VALUES_GROUP, on top of MAX, QUALIFICATION, PERIOD and
        // WEIGHT.
        Set<Property> setSelSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));
        props.clear();
        props.add(Property.FILE_NAME);
        props.add(Property.FILE_DELIMITER);
        props.add(Property.FILE_ASSETMAP_ID);
        // FILL_FROM_FILE accepts only the file settings and none of the bound properties.
        Set<Property> fileSelSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));

        Map<SelectionType,Set<Property>> supportedSelProps = new HashMap<SelectionType,Set<Property>>();
        supportedSelProps.put(SelectionType.ASSET, selSupportedProperties);
        supportedSelProps.put(SelectionType.GROUP, selSupportedProperties);
        supportedSelProps.put(SelectionType.SET, setSelSupportedProperties);
        supportedSelProps.put(SelectionType.METAGROUP, selSupportedProperties);
        supportedSelProps.put(SelectionType.FILL_FROM_FILE, fileSelSupportedProperties);
        supportedSelectionProperties = Collections.unmodifiableMap(supportedSelProps);

        scopesAndUnits_ = new LinkedHashMap<Scope,List<Unit>>();
        // One empty unit list is shared by AGGREGATE, ASSET and SELECTION. MEMBER scope has no
        // entry.
        ArrayList<Unit> units = new ArrayList<Unit>();
        scopesAndUnits_.put(Scope.AGGREGATE, units);
        scopesAndUnits_.put(Scope.ASSET, units);
        scopesAndUnits_.put(Scope.SELECTION, units);
        
        // Checks are appended straight onto the returned default list, so that list must be
        // modifiable.
        List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
        checks.add(SanityCheck.getEnforceSelectionMaxNotSoftNegativesAllowedCheck());
        // The base set and risk model are checked for null here rather than in the constructors.
        checks.add(SanityCheck.getEnforcePropertyNotNullCheck(Property.BASE_SET));
        checks.add(SanityCheck.getEnforcePropertyNotNullCheck(Property.RISKMODEL));
        checks.add(SanityCheck.getEnforceScopeAnyCheck());
        checks.add(SanityCheck.getEnforceBenchmarkCheck());
        checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
        checks.add(SanityCheck.getEnforceSingleQualAggScopeCheck());
        checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
        checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
        sanityChecks = Collections.unmodifiableList(checks);
    }

    /**
     * Null until setSelectedFactors is called.
     */
    private List<String> selectedFactors_;
}
