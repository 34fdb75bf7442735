/*
 * Defines the issuer-trade limit as a selection constraint. Its allowed properties,
 * per-selection-type properties, scopes and sanity checks are all fixed in the static block and
 * shared by every instance. Each constructor hands both property tables to
 * ReferencingSelectionConstraint, and instances carry only inherited state. The static getters
 * expose these tables so callers can see which selection types and properties are allowed.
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

/**
 * A selection constraint for limiting trades in issuers over the selected
 * assets, groups, sets or metagroups.
 * 
 */
public class LimitIssuerTradesConstraint extends ReferencingSelectionConstraint {

    private static final List<SanityCheck> sanityChecks;

    private static final Set<ConstraintProperties.Property> supportedProperties;

    /**
     * Maps each allowed selection type to the properties it accepts. The four ordinary types share
     * one set, and FILL_FROM_FILE has its own file-related set.
     */
    private static final Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;

    private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;

    static {
        // One scratch set is filled, copied into a new unmodifiable set, then cleared and reused.
        // Copying before each clear keeps the earlier results intact.
        Set<ConstraintProperties.Property> supported = new HashSet<ConstraintProperties.Property>();
        supported.add(ConstraintProperties.Property.QUALIFICATION);
        supported.add(ConstraintProperties.Property.PERIOD);
        Set<ConstraintProperties.Property> selectionProps = Collections
                .unmodifiableSet(new HashSet<ConstraintProperties.Property>(supported));

        supported.clear();
        supported.add(ConstraintProperties.Property.FILE_NAME);
        supported.add(ConstraintProperties.Property.FILE_DELIMITER);
        supported.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
        Set<ConstraintProperties.Property> fileSelectionProps = Collections
                .unmodifiableSet(new HashSet<ConstraintProperties.Property>(supported));

        supported.clear();
        // SCOPE is the only constraint-level property, so no MAX, UNIT or penalty keys are
        // accepted.
        supported.add(ConstraintProperties.Property.SCOPE);
        supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(
                supported));

        Map<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>> supportedSelections = new HashMap<SelectionConstraint.SelectionType, Set<ConstraintProperties.Property>>();
        supportedSelections.put(SelectionConstraint.SelectionType.ASSET, selectionProps);
        supportedSelections.put(SelectionConstraint.SelectionType.GROUP, selectionProps);
        supportedSelections.put(SelectionConstraint.SelectionType.SET, selectionProps);
        supportedSelections.put(SelectionConstraint.SelectionType.METAGROUP, selectionProps);
        supportedSelections.put(SelectionConstraint.SelectionType.FILL_FROM_FILE,
                fileSelectionProps);
        supportedSelectionProperties = Collections
                .unmodifiableMap(supportedSelections);

        scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();
        ArrayList<Unit> units = new ArrayList<Unit>();
        // All three scopes point to one shared, empty unit list, so no unit is listed for any
        // scope.
        scopesAndUnits_.put(Scope.AGGREGATE, units);
        scopesAndUnits_.put(Scope.MEMBER, units);
        scopesAndUnits_.put(Scope.SELECTION, units);

        // Starts from the default selection checks and appends the trade-specific ones before the
        // list is frozen.
        List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
        checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
        checks.add(SanityCheck.getEnforceSelectionNotEmptyCheck());
        checks.add(SanityCheck.getEnforceSelectionNoMaxOrMin());
        checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
        checks.add(SanityCheck.getEnforceProperQualPeriodCheck());

        sanityChecks = Collections.unmodifiableList(checks);
    }

    public LimitIssuerTradesConstraint(Strategy strategy, String id,
            String desc) {
        // Passes true, the constraint-level properties and the per-selection-type table to the
        // base class; the three constructors differ only in the parent.
        super(strategy, id, desc, true, supportedProperties,
                supportedSelectionProperties);
    }
    
    public LimitIssuerTradesConstraint(ComplianceAccount account, String id,
            String desc) {
        super(account, id, desc, true, supportedProperties,
                supportedSelectionProperties);
    }

    public LimitIssuerTradesConstraint(ComplianceAccountGroup accountGroup, String id,
            String desc) {
        super(accountGroup, id, desc, true, supportedProperties,
                supportedSelectionProperties);
    }

    /**
     * Returns the inherited benchmark_ field after validityCheck; nothing in this class assigns
     * it.
     */
    public ReferencedElement getBenchmark() {
        validityCheck();
        return benchmark_;
    }

    @Override
    public String toString() {
        validityCheck();
        return getParent().toString() + ":Constraint:LimitIssuerTrades:"
                + getIdentity();
    }

    @Override
    public ConstraintProperties getProperties() {
        validityCheck();
        // Adds nothing to the base properties; the override only makes validityCheck run first.
        ConstraintProperties properties = super.getProperties();
        return properties;
    }

    @Override
    public Constraint makeCopy(Strategy strategy, String identity) {
        // As in the other issuer constraints, the copy is parented by the given strategy and
        // receives the remaining settings through copySettingsTo.
        LimitIssuerTradesConstraint copy = new LimitIssuerTradesConstraint(
                strategy, identity, getDescription());
        copySettingsTo(copy);
        return copy;
    }

    public static Set<ConstraintProperties.Property> getSupportedProperties() {
        return supportedProperties;
    }

    public static Set<SelectionConstraint.SelectionType> getSupportedSelectionTypes() {
        // Returns the key set of an unmodifiable map, so callers cannot change it; it holds the
        // five types registered above.
        return supportedSelectionProperties.keySet();
    }

    public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(
            SelectionConstraint.SelectionType type) {
        // Returns null for any selection type that is not one of the five registered above.
        return supportedSelectionProperties.get(type);
    }

    /**
     * Get a map of scopes supported by this type of constraint, and along with
     * the units that are acceptable.
     * 
     * @return the map
     */
    public static Map<Scope, List<Unit>> getScopesAndUnits() {
        // Copies the map and each unit list so callers cannot alter the shared static table. After
        // copying, each scope has its own list, and every list is empty.
        Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
        for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
        }
        return copy;
    }

    @Override
    protected List<SanityCheck> getSanityChecks() {
        // Every instance returns the same frozen list.
        return sanityChecks;
    }

}
