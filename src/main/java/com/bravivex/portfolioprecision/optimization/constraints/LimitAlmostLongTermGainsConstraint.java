/*
 * Declares the fixed, class-wide rules for a tax constraint. Its aggregate properties include a
 * day count but no bound or unit. The static initializer builds four tables once: the properties
 * allowed at aggregate level, the property set for each selection type, the unit lists per scope,
 * and the sanity checks. The three constructors pass the two property tables to
 * ReferencingSelectionConstraint, and getSanityChecks gives the superclass the check list.
 * Instance methods call validityCheck before reading state, and makeCopy rebuilds the constraint
 * under a Strategy before copying its settings across.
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

public class LimitAlmostLongTermGainsConstraint extends ReferencingSelectionConstraint implements TaxConstraint {

    /**
     * Aggregate-level properties; unmodifiable and returned as-is by getSupportedProperties.
     */
    private final static Set<ConstraintProperties.Property> supportedProperties;
    /**
     * Maps each of the five selection types to its allowed properties; a type missing from the map
     * yields null from getSupportedSelectionProperties.
     */
    private final static Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>>
            supportedSelectionProperties;
    private final static List<SanityCheck> sanityChecks;
    /**
     * Mutable and not final, so getScopesAndUnits hands out copies rather than this map.
     */
    private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;

    static {
        // One scratch set is refilled for each property group, and every published set wraps a new
        // HashSet copy. That matters because sp is cleared afterwards, and wrapping sp itself
        // would let that clear empty the published set.
        Set<ConstraintProperties.Property> sp = new HashSet<>();

        // aggregate-level constraint has the following properties
        {
            sp.add(ConstraintProperties.Property.MAX_VIOLATION);
            sp.add(ConstraintProperties.Property.PENALTY);
            sp.add(ConstraintProperties.Property.PENALTY_TYPE);
            sp.add(ConstraintProperties.Property.SCOPE);
            sp.add(ConstraintProperties.Property.NUM_OF_DAYS);
            supportedProperties = Collections.unmodifiableSet(new HashSet<>(sp));
        }
        // Now, the asset-level selection constraint.
        // This set is common for selection types from ASSET to METAGROUP
        {
            sp.clear();
            sp.add(ConstraintProperties.Property.MAX_VIOLATION);
            sp.add(ConstraintProperties.Property.PENALTY);
            sp.add(ConstraintProperties.Property.QUALIFICATION);
            sp.add(ConstraintProperties.Property.PERIOD);

            // ASSET, GROUP, SET and METAGROUP all receive this same set object, so they accept
            // identical properties: MAX_VIOLATION, PENALTY, QUALIFICATION and PERIOD.
            Set<ConstraintProperties.Property> selectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));

            // Properties for selection from file
            sp.clear();
            sp.add(ConstraintProperties.Property.FILE_NAME);
            sp.add(ConstraintProperties.Property.FILE_DELIMITER);
            sp.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);

            // FILL_FROM_FILE takes only the file name, delimiter and asset-map id, none of the
            // limit or penalty properties.
            Set<ConstraintProperties.Property> fileSelectionProps =
                    Collections.unmodifiableSet(new HashSet<>(sp));
            sp = null;

            Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> ssp = new HashMap<>();

            ssp.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
            ssp.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
            ssp.put(SelectionConstraint.SelectionType.SET, selectionProps);
            ssp.put(SelectionConstraint.SelectionType.METAGROUP, selectionProps);
            ssp.put(SelectionConstraint.SelectionType.FILL_FROM_FILE, fileSelectionProps);
            supportedSelectionProperties = Collections.unmodifiableMap(ssp);

            scopesAndUnits_ = new LinkedHashMap<>();

            // Stays empty and is shared by all three scopes, so each scope maps to the same empty
            // list; getScopesAndUnits still returns three separate empty lists.
            List<Unit> units1 = new ArrayList<>();

            scopesAndUnits_.put(Constraint.Scope.AGGREGATE, units1);
            scopesAndUnits_.put(Constraint.Scope.ASSET, units1);
            scopesAndUnits_.put(Constraint.Scope.SELECTION, units1);

            // The default selection checks are extended in place, so the returned list has to
            // accept add; the four extra checks follow the defaults in list order.
            List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();

            checks.add(SanityCheck.getEnforceSoftValidCheck());

            checks.add(SanityCheck.getEnforcePositiveNumOfDays());

            checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
            checks.add(SanityCheck.getEnforceProperQualPeriodCheck());

            // Frozen here; getSanityChecks returns this same unmodifiable list to every caller.
            sanityChecks = Collections.unmodifiableList(checks);
        }
    }


    /**
     * Each constructor attaches the constraint to a different kind of parent but passes the same
     * static property tables, so the parent kind does not change which properties are accepted.
     */
    public LimitAlmostLongTermGainsConstraint(Strategy strategy, String id, String desc) {
        super(strategy, id, desc, true, supportedProperties, supportedSelectionProperties);
    }
    public LimitAlmostLongTermGainsConstraint(ComplianceAccount account, String id, String desc) {
        super(account, id, desc, true, supportedProperties, supportedSelectionProperties);
    }
    public LimitAlmostLongTermGainsConstraint(ComplianceAccountGroup group, String id, String desc) {
        super(group, id, desc, true, supportedProperties, supportedSelectionProperties);
    }

    public String toString() {
        validityCheck();
        return getParent().toString() + ":Constraint:" + "LimitAlmostLongTermGainsConstraint" + ":" + getIdentity();
    }
    /**
     * Reads the inherited benchmark_ field only after validityCheck has run.
     */
    public ReferencedElement getBenchmark() {
        validityCheck();
        return benchmark_;
    }
    /**
     * Both checks run before super.destroy is reached, in this order.
     */
    public void destroy() {
        validityCheck();
        referenceCheck();
        super.destroy();
    }
    /**
     * Always parents the copy on the given Strategy, whatever the current parent is, keeps this
     * description, and relies on copySettingsTo for the remaining settings.
     */
    public Constraint makeCopy(Strategy strat, String identity) {
        LimitAlmostLongTermGainsConstraint con = new LimitAlmostLongTermGainsConstraint(strat, identity,
                getDescription());
        copySettingsTo(con);
        return con;
    }

    public static Set<ConstraintProperties.Property> getSupportedProperties() { return supportedProperties; }
    /**
     * Key set of an unmodifiable map, so callers cannot add or remove selection types through it.
     */
    public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
        return supportedSelectionProperties.keySet();
    }
    public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionConstraint.SelectionType type) {
        return supportedSelectionProperties.get(type);
    }

    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }

    /**
     * Copy: callers may drop or add entries, and the unit lists are copies too.
     */
    public static Map<Constraint.Scope, List<Unit>> getScopesAndUnits() {
        // Insertion order is kept (AGGREGATE, ASSET, SELECTION) because both maps are
        // LinkedHashMaps; each value list is copied so edits never reach the shared static list.
        Map<Constraint.Scope, List<Unit>> copy = new LinkedHashMap<>();
        for (Map.Entry<Constraint.Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }
}
