package com.bravivex.portfolioprecision.optimization.constraints;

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
 * Represents a constraint {@code LimitTransactionCostConstraint}, which limits the
 * transaction cost either in aggregate or for a selection of assets. Supported properties
 * are max, max violation, penalty, penalty type, scope and unit.
 */
public class LimitTransactionCostConstraint extends ReferencingSelectionConstraint
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Package Public
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Instantiates a {@code LimitTransactionCostConstraint}.
     *
     * @param str The parent {@link Strategy}.
     * @param id The {@code String} identity for the {@link LimitTransactionCostConstraint}.
     * @param desc The {@code String} description for the {@link LimitTransactionCostConstraint}.
     */
    public LimitTransactionCostConstraint(Strategy str, String id, String desc)
    {
        // Static initialisation finishes before any instance is built, so the property tables
        // passed here are already filled in.
        super(str, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    /**
     * Instantiates a {@code LimitTransactionCostConstraint}.
     *
     * @param ca The parent {@link ComplianceAccount}.
     * @param id The {@code String} identity for the {@link LimitTransactionCostConstraint}.
     * @param desc The {@code String} description for the {@link LimitTransactionCostConstraint}.
     */
    public LimitTransactionCostConstraint(ComplianceAccount ca, String id, String desc)
    {
        super(ca, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    /**
     * Instantiates a {@code LimitTransactionCostConstraint}.
     *
     * @param ca The parent {@link ComplianceAccountGroup}.
     * @param id The {@code String} identity for the {@link LimitTransactionCostConstraint}.
     * @param desc The {@code String} description for the {@link LimitTransactionCostConstraint}.
     */

    public LimitTransactionCostConstraint(ComplianceAccountGroup ca, String id, String desc)
    {
        super(ca, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    @Override
    public String toString()
    {
        validityCheck();
        return getParent().toString() + ":Constraint:LimitTransactionCost:" + getIdentity();
    }

    @Override
    public void destroy()
    {
        validityCheck();
        // Both checks run before the superclass teardown, so if either one throws, the constraint
        // is left as it was.
        referenceCheck();
        super.destroy();
    }

    @Override
    public Constraint makeCopy(Strategy strat, String identity)
    {
        // The copy is always parented to the given Strategy, whatever kind of parent this
        // constraint has. Settings are applied after construction.
        final LimitTransactionCostConstraint con
            = new LimitTransactionCostConstraint(strat, identity, getDescription());
        copySettingsTo(con);
        return con;
    }

    /**
     * @return The properties supported by {@code this}.
     */
    public static Set<Property> getSupportedProperties()
    {
        return supportedProperties;
    }

    /**
     * @return The SelectionTypes supported by {@code this}.
     */
    public static Set<SelectionType> getSupportedSelectionTypes()
    {
        // This is the key view of an unmodifiable map, so callers cannot add or remove selection
        // types through it.
        return supportedSelectionProperties.keySet();
    }

    /**
     * Get the Properties supported for a given selection type.
     * @param type The SelectionType whose Properties are being queried
     * @return The Properties supported by the SelectionType
     */
    public static Set<Property> getSupportedSelectionProperties(SelectionType type)
    {
        // Returns null for any SelectionType without an entry below.
        return supportedSelectionProperties.get(type);
    }

    /**
     * @return Valid scopes and units for {@code this}
     */
    public static Map<Scope, List<Unit>> getScopesAndUnits()
    {
        // A fresh map keeps the scope set fixed for callers. The unit lists inside are copied
        // too.
        Map<Scope, List<Unit>> copy = new LinkedHashMap<>();
        for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Protected
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected List<SanityCheck> getSanityChecks()
    {
        return sanityChecks;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static final List<SanityCheck> sanityChecks;
    static final Set<Property> supportedProperties;
    static final Map<SelectionType, Set<Property>> supportedSelectionProperties;
    private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;

    static {
        // There is no MIN here: transaction cost can only be capped.
        Set<Property> sp = new HashSet<>();
        sp.add(Property.MAX);
        sp.add(Property.MAX_VIOLATION);
        sp.add(Property.PENALTY);
        sp.add(Property.PENALTY_TYPE);
        sp.add(Property.SCOPE);
        sp.add(Property.UNIT);
        // Each table is snapshotted with new HashSet before sp is reused, so later edits do not
        // leak into it.
        supportedProperties = Collections.unmodifiableSet(new HashSet<>(sp));

        sp.clear();
        sp.add(Property.MAX);
        sp.add(Property.MAX_VIOLATION);
        sp.add(Property.PENALTY);
        // Unlike the trade and turnover selections, there is no MIN or WEIGHT per selection.
        sp.add(Property.QUALIFICATION);
        sp.add(Property.PERIOD);
        final Set<Property> selectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        sp.clear();
        sp.add(Property.FILE_NAME);
        sp.add(Property.FILE_DELIMITER);
        sp.add(Property.FILE_ASSETMAP_ID);
        final Set<Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        final Map<SelectionType, Set<Property>> ssp = new HashMap<>();
        ssp.put(SelectionType.ASSET, selectionProps);
        ssp.put(SelectionType.GROUP, selectionProps);
        // SET and METAGROUP reuse the base selection set and get no values-group properties.
        ssp.put(SelectionType.SET, selectionProps);
        ssp.put(SelectionType.METAGROUP, selectionProps);
        ssp.put(SelectionType.FILL_FROM_FILE, fileSelectionProps);
        supportedSelectionProperties = Collections.unmodifiableMap(ssp);

        scopesAndUnits_ = new LinkedHashMap<>();
        List<Unit> units = new ArrayList<>();
        units.add(Unit.CURRENCY);
        units.add(Unit.PERCENT);
        // AGGREGATE, MEMBER and SELECTION share this one list instance.
        scopesAndUnits_.put(Constraint.Scope.AGGREGATE, units);
        List<Unit> assetUnits = new ArrayList<>();
        assetUnits.add(Unit.CURRENCY);
        assetUnits.add(Unit.PERCENT);
        // SHARES is a valid unit only at ASSET scope.
        assetUnits.add(Unit.SHARES);
        scopesAndUnits_.put(Constraint.Scope.ASSET, assetUnits);
        scopesAndUnits_.put(Constraint.Scope.MEMBER, units);
        scopesAndUnits_.put(Constraint.Scope.SELECTION, units);

        List<SanityCheck> sanity = new ArrayList<>();
        sanity.addAll(SanityCheck.getDefaultSelectionChecks());
        sanity.add(SanityCheck.getEnforceScopeAnyCheck());
        // Negative selection values and weights are both rejected.
        sanity.add(SanityCheck.getSoftSelectionNoNegativesCheck());
        sanity.add(SanityCheck.getEnforceSelectionNonnegativeWeights());
        // The allowed units match the ASSET scope list: currency, percent and shares.
        sanity.add(SanityCheck.getEnforceUnitCheck(
            new Unit[] {Unit.CURRENCY, Unit.PERCENT, Unit.SHARES}));
        sanity.add(SanityCheck.getEnforceProperQualComplianceCheck());
        sanity.add(SanityCheck.getEnforceProperQualPeriodCheck());
        sanityChecks = Collections.unmodifiableList(sanity);
    }
}
