package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.ReferencedElement;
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
 * Represents the Limit Number of Trades Constraint in a Strategy to control the number of assets traded.
 * Instances of this class can be constructed with a {@link Strategy}, or an {@link ComplianceAccount} 
 * or an {@link ComplianceAccountGroup}.
 * 
 * @see Constraint
 */
public class LimitNumTradesConstraint extends ReferencingSelectionConstraint
{
    /**
     * Convenience default constructor.<br>
     * Instances of this class can be constructed with a {@link Strategy}, or an {@link ComplianceAccount} 
     * or an {@link ComplianceAccountGroup}.
     * @param parent - The parent Strategy, ComplianceAccount, or ComplianceAccountGroup 
     * @param id The unique identification for the instance
     * @param desc The (optional) user description of the instance
     */
    public LimitNumTradesConstraint(Strategy parent, String id, String desc)
    {
        // All three constructors differ only by parent type. They pass the same static tables,
        // which the static block fills before any instance can be built.
        super(parent, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    /**
     * Convenience default constructor.<br>
     * Instances of this class can be constructed with a {@link Strategy}, or an {@link ComplianceAccount} 
     * or an {@link ComplianceAccountGroup}.
     * @param parent - The parent Strategy, ComplianceAccount, or ComplianceAccountGroup 
     * @param id The unique identification for the instance
     * @param desc The (optional) user description of the instance
     */
    public LimitNumTradesConstraint(ComplianceAccount parent, String id, String desc)
    {
        super(parent, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    /**
     * Convenience default constructor.<br>
     * Instances of this class can be constructed with a {@link Strategy}, or an {@link ComplianceAccount} 
     * or an {@link ComplianceAccountGroup}.
     * @param parent - The parent Strategy, ComplianceAccount, or ComplianceAccountGroup 
     * @param id The unique identification for the instance
     * @param desc The (optional) user description of the instance
     */
    public LimitNumTradesConstraint(ComplianceAccountGroup parent, String id, String desc)
    {
        super(parent, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    /**
     * Get the benchmark for this object.
     * @return The benchmark, if set, or null
     */
    public ReferencedElement getBenchmark()
    {
        // Returns null while no benchmark is set.
        validityCheck();
        return benchmark_;
    }

    @Override 
    public String toString()
    {
        validityCheck();
        return getParent().toString() + ":Constraint:LimitNumTrades:" + getIdentity();
    }
    
    /**
     * Get the properties of this constraint
     */
    @Override 
    public ConstraintProperties getProperties()
    {
        validityCheck();
        // Returns the inherited properties unchanged. This constraint adds none of its own.
        ConstraintProperties properties = super.getProperties();
        
        return properties;
    }

    @Override
    public Constraint makeCopy(Strategy parent, String id)
    {
        // The copy always gets a Strategy parent, whatever the parent of this instance is.
        // Settings are copied onto it after construction.
        LimitNumTradesConstraint copy = new LimitNumTradesConstraint(parent, id, getDescription());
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
     * @return the selection types supported by this object.
     */
    public static Set<SelectionType> getSupportedSelectionTypes() {
        // The key set of the unmodifiable map, so callers cannot add or remove selection types
        // through it.
        return supportedSelectionProperties.keySet();
    }

    /**
     * 
     * @param type - One of the {@link SelectionType} values
     * @return the properties supported by this object for the given {@link SelectionType}.
     */
    public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionType type) {
        // Returns null for a SelectionType that has no entry in the map.
        return supportedSelectionProperties.get(type);
    }

    /**
     * 
     * @return the list of the {@link Scope} and {@link Unit} supported by this object.
     */
    public static Map<Scope,List<Unit>> getScopesAndUnits() {
        // A new map on each call, so callers cannot change the scope entries. The unit lists
        // are copied too.
        Map<Scope,List<Unit>> copy = new LinkedHashMap<Scope,List<Unit>>();
        for (Map.Entry<Scope,List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
        }
        return copy;
    }

    private static final Set<Property> supportedProperties;
    private static final Map<SelectionType,Set<Property>> supportedSelectionProperties;
    private static LinkedHashMap<Scope,List<Unit>> scopesAndUnits_;
    private static final List<SanityCheck> sanityChecks;

    static
    {
        Set<Property> props = new HashSet<Property>();
        props.add(Property.MAX);
        props.add(Property.PENALTY);
        props.add(Property.MAX_VIOLATION);
        props.add(Property.QUALIFICATION);
        props.add(Property.PERIOD);
        // Copied into a new set before props is cleared and reused; wrapping props directly would
        // leave this view empty after the clear below.
        Set<Property> selSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));
        // From here props is reused for the next property set, so every earlier set must already
        // be a separate copy.
        props.clear();
        props.add(Property.FILE_NAME);
        props.add(Property.FILE_DELIMITER);
        props.add(Property.FILE_ASSETMAP_ID);
        Set<Property> fileSelSupportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));
        props.clear();

        props.add(Property.MAX);
        props.add(Property.SCOPE);
        props.add(Property.PENALTY);
        props.add(Property.PENALTY_TYPE);
        props.add(Property.MAX_VIOLATION);
        // Top-level properties. There is no UNIT property because a trade count has no units.
        supportedProperties = Collections.unmodifiableSet(new HashSet<Property>(props));

        // Every selection type except FILL_FROM_FILE shares the same property set. FILL_FROM_FILE
        // takes only the file settings.
        Map<SelectionType,Set<Property>> supportedSelProps = new HashMap<SelectionType,Set<Property>>();
        supportedSelProps.put(SelectionType.ASSET, selSupportedProperties);
        supportedSelProps.put(SelectionType.GROUP, selSupportedProperties);
        supportedSelProps.put(SelectionType.SET, selSupportedProperties);
        supportedSelProps.put(SelectionType.METAGROUP, selSupportedProperties);
        supportedSelProps.put(SelectionType.FILL_FROM_FILE, fileSelSupportedProperties);
        supportedSelectionProperties = Collections.unmodifiableMap(supportedSelProps);
        
        // no units specified for number of trades
        scopesAndUnits_ = new LinkedHashMap<Scope,List<Unit>>();
        // One empty list is shared by all three scopes. ASSET scope has no entry here.
        ArrayList<Unit> units = new ArrayList<Unit>();
        scopesAndUnits_.put(Scope.AGGREGATE, units);
        scopesAndUnits_.put(Scope.MEMBER, units);
        scopesAndUnits_.put(Scope.SELECTION, units);

        // Checks are appended straight onto the returned default list, so that list must be
        // modifiable.
        List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
        checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
        checks.add(SanityCheck.getEnforceSelectionMaxNotSoftNoNegativesCheck());
        checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
        checks.add(SanityCheck.getSoftSelectionNoNegativesCheck());
        checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
        // Wrapped so getSanityChecks hands out a list callers cannot change. The default checks
        // come first, in list order.
        sanityChecks = Collections.unmodifiableList(checks);
    }
}
