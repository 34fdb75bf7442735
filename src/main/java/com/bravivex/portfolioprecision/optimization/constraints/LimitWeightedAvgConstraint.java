package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.ReferencedElement;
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
 * Represents a limit on the weighted average attributes of the
 * holdings of the selected portfolio.  The selection allows
 * for weighted comparisons to an attribute which can be
 * specified in a variety of ways such as benchmark-relative,
 * sector weights, etc.   Scoped weighted average is supported and
 * dual constraints on the max and min weighted average are
 * supported.
 */
public class LimitWeightedAvgConstraint extends ReferencingSelectionConstraint {

    private static final Set<ConstraintProperties.Property> supportedProperties;
    private static final Map<SelectionType, Set<Property>> supportedSelectionProperties;
    private static final List<SanityCheck> sanityChecks;
    /**
     * Every scope maps to the same NUMBER, PERCENT list instance. getScopesAndUnits copies the map
     * but hands out that same list.
     */
    private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_ = null;

    /**
     * The WEIGHTED AVERAGE constraint supports the following constraint
     * {@link Property Property constraint properties}.
     * <ul>
     * <li>{@link Property#BASE_SET}</li>
     * <li>{@link Property#BENCHMARK}</li>
     * <li>{@link Property#MAX}</li>
     * <li>{@link Property#MIN}</li>
     * <li>{@link Property#SCOPE}</li>
     * <li>{@link Property#UNIT}</li>
     * </ul>
     */
    static {
        Set<Property> props = new HashSet<>();
        props.add(Property.MAX);
        props.add(Property.MIN);
        props.add(Property.BENCHMARK);
        props.add(Property.SCOPE);
        props.add(Property.UNIT);
        props.add(Property.BASE_SET);
        // Copied because props is cleared and refilled below. An unmodifiable view of props itself
        // would lose these six entries.
        supportedProperties = Collections.unmodifiableSet(new HashSet<>(props));

        // One set instance serves the ASSET, SET, GROUP and METAGROUP selection types, so a change
        // here applies to all four.
        Set<Property> selectionProps = new HashSet<>();
        selectionProps.add(Property.MAX);
        selectionProps.add(Property.MIN);
        selectionProps.add(Property.WEIGHT);
        selectionProps.add(Property.QUALIFICATION);
        selectionProps.add(Property.PERIOD);

        props.clear();
        props.add(Property.FILE_NAME);
        props.add(Property.FILE_DELIMITER);
        props.add(Property.FILE_ASSETMAP_ID);
        // FILL_FROM_FILE selections take only file settings, with no MAX, MIN or WEIGHT of their
        // own.
        Set<ConstraintProperties.Property> fileSelectionProps = Collections.unmodifiableSet(
                new HashSet<>(props));

        Map<SelectionType, Set<Property>> selectionPropsByType = new HashMap<>();
        selectionPropsByType.put(SelectionType.ASSET, selectionProps);
        selectionPropsByType.put(SelectionType.SET, selectionProps);
        selectionPropsByType.put(SelectionType.GROUP, selectionProps);
        selectionPropsByType.put(SelectionType.METAGROUP, selectionProps);
        selectionPropsByType.put(SelectionType.FILL_FROM_FILE, fileSelectionProps);
        supportedSelectionProperties = Collections.unmodifiableMap(selectionPropsByType);

        // getScopesAndUnits keeps this insertion order: AGGREGATE, MEMBER, SELECTION. ASSET scope
        // is absent, which matches the scope check added below.
        scopesAndUnits_ = new LinkedHashMap<>();
        List<Unit> units = new ArrayList<>();
        units.add(Unit.NUMBER);
        units.add(Unit.PERCENT);
        scopesAndUnits_.put(Scope.AGGREGATE, units);
        scopesAndUnits_.put(Scope.MEMBER, units);
        scopesAndUnits_.put(Scope.SELECTION, units);
        // The default list is edited in place, so it must be modifiable.
        List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
        // remove matches by equals, so this drops the default entry only if the getter returns an
        // equal check object.
        checks.remove(SanityCheck.getEnforceScopeAssetIfUnitSharesCheck());
        // Only NUMBER and PERCENT are accepted. PERCENT also needs a benchmark, which is checked
        // next.
        checks.add(SanityCheck.getEnforceUnitCheck(new Unit[] {Unit.NUMBER,Unit.PERCENT}));
        checks.add(new EnforceBenchmarkPresentIfPercentUnitCheck());
        checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
        checks.add(SanityCheck.getEnforceSelectionMaxOrMinNotSoftNegativesAllowedCheck());
        // A base set is required, so getBaseAssetSet is non-null on a constraint that passes these
        // checks.
        checks.add(SanityCheck.getEnforcePropertyNotNullCheck(Property.BASE_SET));
        checks.add(SanityCheck.getEnforceBenchmarkCheck());
        checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
        checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
        sanityChecks = Collections.unmodifiableList(checks);
    }

    /**
     * Create a new LIMIT WEIGHTED AVERAGE constraint for the given Strategy.
     *
     * @param str   strategy that will own the constraint
     * @param id    string identity for the new constraint, must be unique
     * @param desc  description of the constraint
     */
    public LimitWeightedAvgConstraint(Strategy str, String id, String desc) {
        // Created enabled, with the shared static property maps.
        super(str, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    /**
     * Create a new LIMIT WEIGHTED AVERAGE constraint for the given
     * ComplianceAccount.
     *
     * @param ca  compliance account that will own the constraint
     * @param id   string identity for the new constraint, must be unique
     * @param desc description of the constraint
     */
    public LimitWeightedAvgConstraint(ComplianceAccount ca, String id, String desc) {
        super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    /**
     * Create a new LIMIT WEIGHTED AVERAGE constraint for the given
     * ComplianceAccount Group.
     *
     * @param ca  compliance account that will own the constraint
     * @param id   string identity for the new constraint, must be unique
     * @param desc description of the constraint
     */
    public LimitWeightedAvgConstraint(ComplianceAccountGroup ca, String id, String desc) {
        super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    @Override
    public String toString() {
        validityCheck();
        return getParent().toString() + ":Constraint:LimitWeightedAvg:" + getIdentity();
    }
    
    /**
     * Destroy the constraint and remove it from its Strategy.
     */
    @Override
    public void destroy() {
       validityCheck();
       // Both checks run before super.destroy, so a failing check leaves the constraint and its
       // references in place.
       referenceCheck();
       super.destroy();
    }

     /**
      * Null until BASE_SET is set, and null again after it is set to null.
      */
     public AssetSet getBaseAssetSet() {
         validityCheck();
         return baseSet_;
     }

     /**
      * Null until BENCHMARK is set. It holds either a group or an asset set, depending on how the
      * benchmark name resolved.
      */
     public ReferencedElement getBenchmark(){
         validityCheck();
         return benchmark_;
     }
    
    @Override
    public Constraint makeCopy(Strategy strat, String identity) {
        LimitWeightedAvgConstraint con;
        // The copy is always owned by strat, even when this constraint belongs to a compliance
        // account or group.
        con = new LimitWeightedAvgConstraint(strat, identity, getDescription());
        copySettingsTo(con);
        return con;
    }

    /**
     * Returns the full set of effective supported properties.  For example
     * <pre>
     * for (Property p : getSupportedProperties() ) {
     *      System.out.println( " LimitWeightedAvg supports " + p.asString() );
     * }
     * </pre>
     * @return an unmodifiable set of property keys
     */
    public static Set<Property> getSupportedProperties() {
        return supportedProperties;
    }

    public static Set<SelectionType> getSupportedSelectionTypes() {
        return supportedSelectionProperties.keySet();
    }

    public static Set<Property> getSupportedSelectionProperties(SelectionType type) {
        // Returns null for a selection type that is not in the static map.
        return supportedSelectionProperties.get(type);
    }

    public static Map<Constraint.Scope, List<Unit>> getScopesAndUnits() {
        Map<Constraint.Scope, List<Unit>> copy = new LinkedHashMap<Constraint.Scope, List<Unit>>();
        for (Map.Entry<Constraint.Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
        }
        return copy;
    }

    @Override
    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }
}
