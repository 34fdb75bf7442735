/*
 * Declares the configuration rules for an absolute-exposure limit. These are the constraint-level
 * properties it accepts, the properties each selection type accepts, the units valid for each
 * scope, and the sanity checks to run. All these tables are built once in the static block and
 * shared by every instance through static getters and the constructors. The constructors only
 * forward the tables to ReferencingSelectionConstraint together with a strategy, compliance
 * account or account group as parent. Only an upper bound is offered: MIN is absent from every
 * property set here.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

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
 * Implementation of a constraint that limits the absolute exposure of a portfolio or a sub-portfolio.
 */
public class LimitAbsoluteExposureConstraint extends ReferencingSelectionConstraint {
    /**
     * Constraint-level properties: a maximum with violation and penalty settings, plus scope, unit
     * and grandfather bounds.
     */
    private final static Set<ConstraintProperties.Property> supportedProperties;
    private final static List<SanityCheck> sanityChecks;
    /**
     * Maps each selection type to the properties a selection of that type may set. ASSET and GROUP
     * share one set.
     */
    private final static Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;
    /**
     * The unit lists inside are mutable, so getScopesAndUnits hands out copies instead of this
     * map.
     */
    private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;
    static {
        final Set<ConstraintProperties.Property> sp = new HashSet<>();

        sp.add(ConstraintProperties.Property.MAX);
        sp.add(ConstraintProperties.Property.MAX_VIOLATION);
        sp.add(ConstraintProperties.Property.PENALTY);
        sp.add(ConstraintProperties.Property.PENALTY_TYPE);
        sp.add(ConstraintProperties.Property.SCOPE);
        sp.add(ConstraintProperties.Property.UNIT);
        sp.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);
        // sp is reused for the next sets, so it is copied before wrapping. Otherwise the clear on
        // the following line would empty the stored set.
        supportedProperties = Collections.unmodifiableSet(new HashSet<>(sp));

        sp.clear();
        sp.add(ConstraintProperties.Property.MAX);
        sp.add(ConstraintProperties.Property.MAX_VIOLATION);
        sp.add(ConstraintProperties.Property.PENALTY);
        sp.add(ConstraintProperties.Property.WEIGHT);
        sp.add(ConstraintProperties.Property.QUALIFICATION);
        sp.add(ConstraintProperties.Property.PERIOD);
        final Set<ConstraintProperties.Property> selectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // SET selections get the base selection properties plus MAX_VALUES_GROUP.
        sp.add(ConstraintProperties.Property.MAX_VALUES_GROUP);
        final Set<ConstraintProperties.Property> setSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // MAX_VALUES_GROUP is removed and MAX_VALUES_METAGROUP added, so METAGROUP gets the base
        // properties plus only the metagroup limit.
        sp.remove(ConstraintProperties.Property.MAX_VALUES_GROUP);
        sp.add(ConstraintProperties.Property.MAX_VALUES_METAGROUP);
        final Set<ConstraintProperties.Property> mgSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // FILL_FROM_FILE selections accept only file name, delimiter and asset-map id, and no
        // bounds.
        sp.clear();
        sp.add(ConstraintProperties.Property.FILE_NAME);
        sp.add(ConstraintProperties.Property.FILE_DELIMITER);
        sp.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
        final Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        final Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> ssp = new HashMap<>();
        ssp.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
        ssp.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
        ssp.put(SelectionConstraint.SelectionType.SET, setSelectionProps);
        ssp.put(SelectionConstraint.SelectionType.METAGROUP, mgSelectionProps);
        ssp.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, fileSelectionProps);
        // Types left out of this map have no entry, so getSupportedSelectionProperties returns
        // null for them.
        supportedSelectionProperties = Collections.unmodifiableMap(ssp);
        
        // Insertion order is kept, so callers see AGGREGATE, ASSET, MEMBER, SELECTION in that
        // order.
        scopesAndUnits_ = new LinkedHashMap<Scope,List<Unit>>();
        List<Unit> units1 = new ArrayList<Unit>();
        units1.add(Unit.CURRENCY);
        units1.add(Unit.PERCENT);
        units1.add(Unit.NUMBER);
        scopesAndUnits_.put(Scope.AGGREGATE, units1);
        ArrayList<Unit> units2 = new ArrayList<Unit>();
        units2.add(Unit.CURRENCY);
        units2.add(Unit.PERCENT);
        units2.add(Unit.NUMBER);
        // SHARES is valid only with ASSET scope. The other three scopes allow currency, percent
        // and number.
        units2.add(Unit.SHARES);
        scopesAndUnits_.put(Scope.ASSET, units2);
        // MEMBER and SELECTION reuse the very list object stored for AGGREGATE.
        scopesAndUnits_.put(Scope.MEMBER, units1);
        scopesAndUnits_.put(Scope.SELECTION, units1);
        
        // The returned list is extended in place with add, so it must be modifiable.
        final List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
        checks.add(SanityCheck.getEnforceScopeAnyCheck());
        checks.add(SanityCheck.getSoftSelectionNoNegativesCheck());
        checks.add(SanityCheck.getEnforceSelectionNonnegativeWeights());
        checks.add(SanityCheck.getEnforceUnitsPercentCurrencyShareNumberCheck());
        checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
        checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
        checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
        // The list is wrapped once and returned unchanged by getSanityChecks for every instance.
        sanityChecks = Collections.unmodifiableList(checks);
    }

    /** Constructs a constraint with the supplied identity and description. */
    public LimitAbsoluteExposureConstraint(final Strategy str, final String id, final String desc) {
        // All three constructors pass the same shared property tables; only the parent type
        // differs.
        super(str, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    /** Constructs a constraint with the supplied identity and description. */
    public LimitAbsoluteExposureConstraint(final ComplianceAccount ca, final String id, final String desc) {
        super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    /** Constructs a constraint with the supplied identity and description. */
    public LimitAbsoluteExposureConstraint(final ComplianceAccountGroup ca, final String id, final String desc) {
        super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    @Override
    public String toString() {
        validityCheck();
        // Produces text of the form parent:Constraint:LimitAbsoluteExposure:id.
        return getParent().toString()+":Constraint:LimitAbsoluteExposure:"+getIdentity(); 
    }
    
    @Override
    public void destroy() {
        // Both checks run before teardown; this class holds no extra state of its own to release.
        validityCheck();
        referenceCheck();
        super.destroy();
    }

    @Override
    public Constraint makeCopy(final Strategy strat, final String identity) {
        final LimitAbsoluteExposureConstraint con = new LimitAbsoluteExposureConstraint(strat, identity, getDescription());
        // The copy gets a new identity under the given strategy, then takes its settings from this
        // constraint.
        copySettingsTo(con);
        return con;
    }
    
    /**
     * See {@link Constraint#getSupportedProperties()}.
     */
    public static Set<ConstraintProperties.Property> getSupportedProperties() {
        return supportedProperties;
    }

    /**
     * See {@link Constraint#getSupportedProperties()}.
     */
    public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
    	// This is a read-only key view of the five configured selection types.
    	return supportedSelectionProperties.keySet();
    }
    
    /**
     * See {@link Constraint#getSupportedProperties()}.
     */
    public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(final SelectionConstraint.SelectionType type) {
    	// Returns an unmodifiable set, or null when the type was not configured.
    	return supportedSelectionProperties.get(type);
    }
    
    /**
     * Gets the valid combinations of scope and units for this constraint type.
     */
    public static Map<Scope,List<Unit>> getScopesAndUnits() {
    	// The map and the unit lists inside are copied.
    	Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
    	// Each entry gets its own ArrayList, so the list that AGGREGATE, MEMBER and SELECTION
    	// share becomes three independent lists. Changing the result never affects the static
    	// table.
    	for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
    		copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
    	}
    	return copy;
    }

    @Override
    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }
}
