/*
 * Builds the static rules for LimitExposureConstraint, whose limits can be set from both sides.
 * The rules cover aggregate properties (MIN and MAX plus benchmark and grandfather-bounds
 * settings), property sets per selection type, units per scope and a sanity-check list. The static
 * initializer runs once, and the tables are not changed afterwards. The constructors hand the
 * property tables to ReferencingSelectionConstraint, and getSanityChecks supplies the checks.
 * Instance methods call validityCheck first, getBenchmark exposes the inherited benchmark_ field,
 * and makeCopy rebuilds the constraint under a Strategy before copying its settings.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.ReferencedElement;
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

public class LimitExposureConstraint extends ReferencingSelectionConstraint {


    /**
     * Nine aggregate properties; unlike the selection sets, this one includes PENALTY_TYPE, SCOPE,
     * UNIT, BENCHMARK and GRANDFATHER_BOUNDS.
     */
    private final static Set<ConstraintProperties.Property> supportedProperties;
    private final static Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>>
        supportedSelectionProperties;
    private final static List<SanityCheck> sanityChecks;
    /**
     * Mutable map, so getScopesAndUnits returns copies instead of this object.
     */
    private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;

    static {
        // One scratch set is refilled for each group; every published set wraps a new HashSet
        // copy, so the later clear, add and remove calls on sp do not alter it.
        Set<ConstraintProperties.Property> sp = new HashSet<>();

        // aggregate-level constraint has the following properties
        {
            sp.add(ConstraintProperties.Property.MAX);
            sp.add(ConstraintProperties.Property.MAX_VIOLATION);
            sp.add(ConstraintProperties.Property.MIN);
            sp.add(ConstraintProperties.Property.PENALTY);
            sp.add(ConstraintProperties.Property.PENALTY_TYPE);
            sp.add(ConstraintProperties.Property.BENCHMARK);

            sp.add(ConstraintProperties.Property.SCOPE);
            sp.add(ConstraintProperties.Property.UNIT);
            sp.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);

            supportedProperties = Collections.unmodifiableSet(new HashSet<>(sp));
        }
        // Now, the asset-level selection constraint.
        // This set is used for the ASSET and GROUP selection types
        {
            // Base selection set of seven: both bounds, MAX_VIOLATION, PENALTY, WEIGHT,
            // QUALIFICATION and PERIOD; ASSET and GROUP share it.
            sp.clear();

            sp.add(ConstraintProperties.Property.MAX);
            sp.add(ConstraintProperties.Property.MAX_VIOLATION);
            sp.add(ConstraintProperties.Property.MIN);
            sp.add(ConstraintProperties.Property.PENALTY);
            sp.add(ConstraintProperties.Property.WEIGHT);
            sp.add(ConstraintProperties.Property.QUALIFICATION);
            sp.add(ConstraintProperties.Property.PERIOD);

            Set<ConstraintProperties.Property> selectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));

            // Set selection type also takes per-group value lists
            sp.add(ConstraintProperties.Property.MIN_VALUES_GROUP);
            sp.add(ConstraintProperties.Property.MAX_VALUES_GROUP);

            // SET gets the seven base properties plus the two per-group value lists, nine in all.
            Set<ConstraintProperties.Property> setSelectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));

            // Both group lists are removed before the metagroup pair is added, so METAGROUP also
            // ends with nine properties and none of the group ones.
            sp.remove(ConstraintProperties.Property.MIN_VALUES_GROUP);
            sp.remove(ConstraintProperties.Property.MAX_VALUES_GROUP);

            sp.add(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
            sp.add(ConstraintProperties.Property.MAX_VALUES_METAGROUP);

            Set<ConstraintProperties.Property> mgSelectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));

            // FILL_FROM_FILE gets only the file name, delimiter and asset-map id.
            sp.clear();

            sp.add(ConstraintProperties.Property.FILE_NAME);
            sp.add(ConstraintProperties.Property.FILE_DELIMITER);
            sp.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);

            Set<ConstraintProperties.Property> fileSelectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));
            // Drops the scratch set; the published sets hold their own copies.
            sp = null;

            Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> ssp = new HashMap<>();

            ssp.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
            ssp.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
            ssp.put(SelectionConstraint.SelectionType.SET, setSelectionProps);
            ssp.put(SelectionConstraint.SelectionType.METAGROUP, mgSelectionProps);
            ssp.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, fileSelectionProps);
            supportedSelectionProperties = Collections.unmodifiableMap(ssp);

            // Scopes are kept in insertion order: AGGREGATE, ASSET, MEMBER, SELECTION.
            scopesAndUnits_ = new LinkedHashMap<>();

            // CURRENCY, PERCENT and NUMBER; this one list object is shared by AGGREGATE, MEMBER
            // and SELECTION.
            List<Unit> units1 = new ArrayList<>();
            units1.add(Unit.CURRENCY);
            units1.add(Unit.PERCENT);
            units1.add(Unit.NUMBER);

            scopesAndUnits_.put(Constraint.Scope.AGGREGATE, units1);


            // ASSET alone adds SHARES, giving it four units.
            ArrayList<Unit> units2 = new ArrayList<>();
            units2.add(Unit.CURRENCY);
            units2.add(Unit.PERCENT);
            units2.add(Unit.NUMBER);
            units2.add(Unit.SHARES);

            scopesAndUnits_.put(Constraint.Scope.ASSET, units2);
            scopesAndUnits_.put(Constraint.Scope.MEMBER, units1);
            scopesAndUnits_.put(Constraint.Scope.SELECTION, units1);

            // The defaults are extended in place, so the returned list must accept add; seven
            // checks are appended after them in this order.
            List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();

            checks.add(SanityCheck.getSoftSelectionNegativesAllowedCheck());
            checks.add(SanityCheck.getEnforceScopeAnyCheck());
            checks.add(SanityCheck.getEnforceUnitsPercentCurrencyShareNumberCheck());
            checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
            checks.add(SanityCheck.getEnforceBenchmarkCheck());

            checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
            checks.add(SanityCheck.getEnforceProperQualPeriodCheck());

            sanityChecks = Collections.unmodifiableList(checks);
        }
    }


    /**
     * All three constructors pass the same static tables, so the parent kind does not change which
     * properties are accepted.
     */
    public LimitExposureConstraint(Strategy strategy, String id, String desc) {
        super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
    }
    public LimitExposureConstraint(ComplianceAccount account, String id, String desc) {
        super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
    }
    public LimitExposureConstraint(ComplianceAccountGroup group, String id, String desc) {
        super(group, id, desc, true, supportedProperties, supportedSelectionProperties);
    }
    public String toString() {
        this.validityCheck();
        return this.getParent().toString() + ":" + "Constraint" + ":" + "LimitExposure" + ":" + this.getIdentity();
    }
    /**
     * The copy is always parented on the given Strategy, keeps this description, and takes the
     * remaining settings through copySettingsTo.
     */
    public Constraint makeCopy(Strategy strat, String identity ) {
        LimitExposureConstraint con = new LimitExposureConstraint( strat, identity, this.getDescription() );
        copySettingsTo( con );
        return con;
    }
    /**
     * Both checks run before super.destroy is reached, in this order.
     */
    public void destroy() {
        this.validityCheck();
        this.referenceCheck();
        super.destroy();
    }
    /**
     * Reads the inherited benchmark_ field only after validityCheck has run.
     */
    public ReferencedElement getBenchmark() {
        this.validityCheck();
        return benchmark_;
    }

    public static Set<ConstraintProperties.Property> getSupportedProperties() { return supportedProperties; }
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
        // Copies the map and each unit list, keeping the order AGGREGATE, ASSET, MEMBER,
        // SELECTION; edits to the result never reach scopesAndUnits_.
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
