package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Constraint.Scope;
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
 * Represents the Limit Sell Constraint in a Strategy.<br>
 * Instances of this class can be constructed with a {@link Strategy}, an {@link ComplianceAccount}, or an {@link ComplianceAccountGroup}.
 * 
 * @see Constraint
 */
public class LimitSellConstraint extends ReferencingSelectionConstraint
{
    /**
     * Both checks run before super.destroy, so teardown is not reached if either one throws.
     */
    @Override public void destroy()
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
    public LimitSellConstraint(Strategy parent, String id, String desc)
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
    public LimitSellConstraint(ComplianceAccount parent, String id, String desc)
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
    public LimitSellConstraint(ComplianceAccountGroup parent, String id, String desc)
    {
        super(parent, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    @Override 
    public String toString()
    {
        validityCheck();
        return getParent().toString() + ":Constraint:LimitSell:" + getIdentity();
    }

    @Override
    public Constraint makeCopy(Strategy parent, String id)
    {
        // The copy always gets a Strategy parent. Settings are copied onto it after construction.
        LimitSellConstraint copy = new LimitSellConstraint(parent, id, getDescription());
        copySettingsTo(copy);
        return copy;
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
     * @return the selection types supported by this object.
     */
    public static Set<SelectionType> getSupportedSelectionTypes() {
        return supportedSelectionProperties.keySet();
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
     * @return the list of the {@link Scope} and {@link Unit} supported by this object.
     */
    public static Map<Scope,List<Unit>> getScopesAndUnits() {
        // A new map on each call, with copies of the unit lists.
        Map<Scope,List<Unit>> copy = new LinkedHashMap<Scope,List<Unit>>();
        for (Map.Entry<Scope,List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
        }
        return copy;
    }

    @Override
    protected List<SanityCheck> getSanityChecks()
    {
        return sanityChecks;
    }

    /**
     * Package-private, so other classes in this package can read these tables directly.
     */
    static final Set<Property> supportedProperties;
    static final Map<SelectionType,Set<Property>> supportedSelectionProperties;
    private static LinkedHashMap<Scope,List<Unit>> scopesAndUnits_;
    static final List<SanityCheck> sanityChecks;

    static
    {
        Set<Property> props = new HashSet<Property>();
        props.add(Property.MAX);
        props.add(Property.MAX_VIOLATION);
        props.add(Property.PENALTY);
        props.add(Property.PENALTY_TYPE);
        props.add(Property.SCOPE);
        props.add(Property.UNIT);
        // Top-level properties. Unlike the trade-count limit, this includes UNIT.
        supportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));
        props.clear();

        props.add(Property.MAX);
        props.add(Property.MAX_VIOLATION);
        props.add(Property.PENALTY);
        props.add(Property.WEIGHT);
        props.add(Property.QUALIFICATION);
        props.add(Property.PERIOD);
        // Taken before any max-values property is added, so ASSET and GROUP get neither
        // MAX_VALUES_GROUP nor MAX_VALUES_METAGROUP.
        Set<Property> selSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));

        // Only SET selections get MAX_VALUES_GROUP.
        props.add(Property.MAX_VALUES_GROUP);
        Set<Property> setSelSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));
        
        // Swaps the group property for the metagroup one. METAGROUP then has MAX_VALUES_METAGROUP
        // but not MAX_VALUES_GROUP.
        props.remove(Property.MAX_VALUES_GROUP);
        props.add(Property.MAX_VALUES_METAGROUP);
        Set<Property> mgSelSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));
        
        props.clear();
        props.add(Property.FILE_NAME);
        props.add(Property.FILE_DELIMITER);
        props.add(Property.FILE_ASSETMAP_ID);
        // FILL_FROM_FILE accepts only the file settings.
        Set<Property> fileSelSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));
        
        Map<SelectionType,Set<Property>> supportedSelProps = new HashMap<SelectionType,Set<Property>>();
        supportedSelProps.put(SelectionType.ASSET, selSupportedProperties);
        supportedSelProps.put(SelectionType.GROUP, selSupportedProperties);
        supportedSelProps.put(SelectionType.SET, setSelSupportedProperties);
        supportedSelProps.put(SelectionType.METAGROUP,  mgSelSupportedProperties);
        supportedSelProps.put(SelectionType.FILL_FROM_FILE, fileSelSupportedProperties);
        supportedSelectionProperties = Collections.unmodifiableMap(supportedSelProps);
    
        scopesAndUnits_ = new LinkedHashMap<Scope,List<Unit>>();
        // This one list is shared by AGGREGATE, MEMBER and SELECTION, so a change to it affects
        // all three scopes.
        List<Unit> currencyAndPercent = new ArrayList<Unit>();
        currencyAndPercent.add(Unit.CURRENCY);
        currencyAndPercent.add(Unit.PERCENT);        
        scopesAndUnits_.put(Scope.AGGREGATE, currencyAndPercent);
        // SHARES is allowed only at ASSET scope. For example, ASSET accepts CURRENCY, PERCENT and
        // SHARES, while AGGREGATE accepts only the first two.
        List<Unit> currencyPercentAndShares = new ArrayList<Unit>();
        currencyPercentAndShares.add(Unit.CURRENCY);
        currencyPercentAndShares.add(Unit.PERCENT);
        currencyPercentAndShares.add(Unit.SHARES);
        scopesAndUnits_.put(Scope.ASSET, currencyPercentAndShares);
        scopesAndUnits_.put(Scope.MEMBER, currencyAndPercent);
        scopesAndUnits_.put(Scope.SELECTION, currencyAndPercent);        
               
        // The defaults are copied into a new list before more checks are added, so the list
        // returned by getDefaultSelectionChecks is left unchanged here.
        List<SanityCheck> sanity = new ArrayList<SanityCheck>();
        sanity.addAll(SanityCheck.getDefaultSelectionChecks());
        sanity.add(SanityCheck.getEnforceScopeAnyCheck());
        sanity.add(SanityCheck.getSoftSelectionNegativesAllowedCheck());
        sanity.add(SanityCheck.getEnforceUnitsPercentCurrencyShareCheck());
        sanity.add(SanityCheck.getEnforceProperQualComplianceCheck());
        sanity.add(SanityCheck.getEnforceProperQualPeriodCheck());
        // Defaults run first, then the scope, soft-selection, unit and qualification checks, in
        // list order.
        sanityChecks = Collections.unmodifiableList(sanity);
    }
}
