/*
 * Sets up the static rules for LimitBuyConstraint: which properties may be set at aggregate level,
 * which per selection type, which units each scope allows, and which sanity checks apply.
 * Everything is built once in the static initializer. Constructors pass the property tables to
 * ReferencingSelectionConstraint, and getSanityChecks supplies the check list. toString and
 * destroy call validityCheck first, and makeCopy rebuilds the constraint under a Strategy before
 * copying its settings.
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

public class LimitBuyConstraint extends ReferencingSelectionConstraint {

    /**
     * Package-private, so other classes in this package can read these three tables directly, not
     * only through the static getters.
     */
    final static List<SanityCheck> sanityChecks;

    final static Set<ConstraintProperties.Property> supportedProperties;
    final static Map<SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;

    /**
     * Mutable map that is never handed out; getScopesAndUnits returns copies of it.
     */
    private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;


    static {
        // sp is reused as a scratch set for every group; each published set is a new HashSet copy,
        // so later clear, add and remove calls on sp leave it unchanged.
        Set<ConstraintProperties.Property> sp;

        sp = new HashSet<>();
        // aggregate-level constraint has the following properties
        {
            sp.add(ConstraintProperties.Property.MAX);
            sp.add(ConstraintProperties.Property.MAX_VIOLATION);
            sp.add(ConstraintProperties.Property.PENALTY);
            sp.add(ConstraintProperties.Property.PENALTY_TYPE);
            sp.add(ConstraintProperties.Property.SCOPE);
            sp.add(ConstraintProperties.Property.UNIT);

            supportedProperties = Collections.unmodifiableSet(new HashSet<>(sp));
        }

        // Now, the asset-level selection constraint.

        // Common set of properties
        {

            // Base selection properties are MAX, MAX_VIOLATION, PENALTY, WEIGHT, QUALIFICATION and
            // PERIOD; there is no MIN, PENALTY_TYPE, SCOPE or UNIT at selection level.
            sp.clear();
            sp.add(ConstraintProperties.Property.MAX);
            sp.add(ConstraintProperties.Property.MAX_VIOLATION);
            sp.add(ConstraintProperties.Property.PENALTY);
            sp.add(ConstraintProperties.Property.WEIGHT);
            sp.add(ConstraintProperties.Property.QUALIFICATION);
            sp.add(ConstraintProperties.Property.PERIOD);

            // This is the set that is used for Asset and Group selection types
            Set<ConstraintProperties.Property> selectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));

            // Mix in some properties for Set selection type
            sp.add(ConstraintProperties.Property.MAX_VALUES_GROUP);
            // SET gets the six base properties plus MAX_VALUES_GROUP, seven in all.
            Set<ConstraintProperties.Property> setSelectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));

            // Removing MAX_VALUES_GROUP first keeps METAGROUP from inheriting it, so METAGROUP
            // ends with the six base properties plus MAX_VALUES_METAGROUP.
            sp.remove(ConstraintProperties.Property.MAX_VALUES_GROUP);

            sp.add(ConstraintProperties.Property.MAX_VALUES_METAGROUP);

            Set<ConstraintProperties.Property> mgSelectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));

            sp.clear();

            sp.add(ConstraintProperties.Property.FILE_NAME);
            sp.add(ConstraintProperties.Property.FILE_DELIMITER);
            sp.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);

            // FILL_FROM_FILE accepts only the three file properties, none of the limit properties.
            Set<ConstraintProperties.Property> fileSelectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));

            Map<SelectionType, Set<ConstraintProperties.Property>> ssp = new HashMap<>();

            ssp.put(SelectionType.ASSET, selectionProps);
            ssp.put(SelectionType.GROUP, selectionProps);
            ssp.put(SelectionType.SET, setSelectionProps);
            ssp.put(SelectionType.METAGROUP, mgSelectionProps);
            ssp.put(SelectionType.FILL_FROM_FILE, fileSelectionProps);

            supportedSelectionProperties = Collections.unmodifiableMap(ssp);

        }

        // Four scopes, kept in insertion order: AGGREGATE, ASSET, MEMBER, SELECTION.
        scopesAndUnits_ = new LinkedHashMap<>();

        // CURRENCY and PERCENT; this one list object backs AGGREGATE, MEMBER and SELECTION.
        List<Unit> units1 = new ArrayList<>();
        units1.add(Unit.CURRENCY);
        units1.add(Unit.PERCENT);

        scopesAndUnits_.put(Constraint.Scope.AGGREGATE, units1);

        // Only the ASSET scope may also be expressed in SHARES.
        ArrayList<Unit> units2 = new ArrayList<>();
        units2.add(Unit.CURRENCY);
        units2.add(Unit.PERCENT);
        units2.add(Unit.SHARES);

        scopesAndUnits_.put(Constraint.Scope.ASSET, units2);
        scopesAndUnits_.put(Constraint.Scope.MEMBER, units1);
        scopesAndUnits_.put(Constraint.Scope.SELECTION, units1);

        // The defaults are extended in place, so the returned list must accept add; five checks
        // are appended after them in this order.
        List<SanityCheck> sanity = SanityCheck.getDefaultSelectionChecks();
        sanity.add(SanityCheck.getEnforceScopeAnyCheck());
        sanity.add(SanityCheck.getSoftSelectionNegativesAllowedCheck());
        sanity.add(SanityCheck.getEnforceUnitsPercentCurrencyShareCheck());
        sanity.add(SanityCheck.getEnforceProperQualComplianceCheck());
        sanity.add(SanityCheck.getEnforceProperQualPeriodCheck());
        sanityChecks = Collections.unmodifiableList(sanity);
    }

    /**
     * All three constructors pass the same static tables, so the parent kind never changes which
     * properties are accepted.
     */
    public LimitBuyConstraint(Strategy strategy, String id, String desc) {
        super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    public LimitBuyConstraint(ComplianceAccount account, String id, String desc) {
        super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    public LimitBuyConstraint(ComplianceAccountGroup group, String id, String desc) {
        super(group, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    public String toString() {
        this.validityCheck();
        return this.getParent().toString() + ":" + "Constraint" + ":" + "LimitBuy" + ":" + this.getIdentity();
    }

    public void destroy() {
        this.validityCheck();
        this.referenceCheck();
        super.destroy();
    }

    /**
     * The copy is always parented on the given Strategy, keeps this description, and takes the
     * rest of its settings through copySettingsTo.
     */
    public Constraint makeCopy( Strategy strat, String identity ) {
        LimitBuyConstraint con = new LimitBuyConstraint( strat, identity, this.getDescription() );
        copySettingsTo( con );
        return con;
    }

    public static Set<ConstraintProperties.Property> getSupportedProperties() { return supportedProperties; }
    /**
     * Unmodifiable key set holding the five selection types.
     */
    public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
        return supportedSelectionProperties.keySet();
    }
    /**
     * Returns null for a type that is not one of the five keys.
     */
    public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionConstraint.SelectionType type) {
        return supportedSelectionProperties.get(type);
    }
    /**
     * Copy; the unit lists are copies too.
     */
    public static Map<Constraint.Scope, List<Unit>> getScopesAndUnits() {
        // Copies both the map and each unit list, so changing the result never touches
        // scopesAndUnits_; order stays AGGREGATE, ASSET, MEMBER, SELECTION.
        Map<Constraint.Scope, List<Unit>> copy = new LinkedHashMap<>();
        for (Map.Entry<Constraint.Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }
    /**
     * Returns the shared unmodifiable list, so callers cannot add checks through it.
     */
    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }
}
