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
 * Represents a constraint limiting turnover, the movement away from the holdings, either in
 * aggregate or for a selection of assets. Supported properties are max, max violation,
 * penalty, penalty type, scope and unit.
 * 
 * @see LimitTurnoverTerm
 */
public class LimitTurnoverConstraint extends ReferencingSelectionConstraint
{

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Package Public
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Represents turn over limit.
     * @param str The {@code Strategy} parent
     * @param id The {@code String} name of the {@link LimitTurnoverConstraint}
     * @param desc The {@code String} description of the {@link LimitTurnoverConstraint}
     */
    public LimitTurnoverConstraint(Strategy str, String id, String desc)
    {
        // Static initialisation finishes before any instance is built, so the property tables
        // passed here are already filled in.
        super(str, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    /**
     * Instantiates a {@link LimitTurnoverConstraint}.
     * @param ca The {@link ComplianceAccount} parent
     * @param id The {@code String} name of the {@link LimitTurnoverConstraint}
     * @param desc The {@code String} description of the {@link LimitTurnoverConstraint}
     */
    public LimitTurnoverConstraint(ComplianceAccount ca, String id, String desc)
    {
        super(ca, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    /**
     * Instantiates a {@code LimitTurnoverConstraint}.
     * @param ca The parent {@link ComplianceAccountGroup}
     * @param id The name of the {@link LimitTurnoverConstraint}
     * @param desc The description of the {@link LimitTurnoverConstraint}
     */
    public LimitTurnoverConstraint(ComplianceAccountGroup ca, String id, String desc)
    {
        super(ca, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    @Override
    public String toString()
    {
        validityCheck();
        return getParent().toString() + ":Constraint:LimitTurnover:" + getIdentity();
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
        final LimitTurnoverConstraint con = new LimitTurnoverConstraint(strat, identity, getDescription());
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
        // There is no MIN here: turnover can only be capped.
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
        sp.add(Property.WEIGHT);
        sp.add(Property.QUALIFICATION);
        sp.add(Property.PERIOD);
        final Set<Property> selectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // Only the max side of the group pair is added, giving SET seven properties.
        sp.add(Property.MAX_VALUES_GROUP);
        final Set<Property> setSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // This must be removed before the metagroup property is added, or METAGROUP would also
        // accept the group maximum.
        sp.remove(ConstraintProperties.Property.MAX_VALUES_GROUP);
        sp.add(Property.MAX_VALUES_METAGROUP);
        final Set<Property> mgSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // File-filled selections take only file properties and carry no limit values of their own.
        sp.clear();
        sp.add(Property.FILE_NAME);
        sp.add(Property.FILE_DELIMITER);
        sp.add(Property.FILE_ASSETMAP_ID);
        final Set<Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        final Map<SelectionType, Set<Property>> ssp = new HashMap<>();
        ssp.put(SelectionType.ASSET, selectionProps);
        // ASSET and GROUP share one set instance.
        ssp.put(SelectionType.GROUP, selectionProps);
        ssp.put(SelectionType.SET, setSelectionProps);
        ssp.put(SelectionType.METAGROUP, mgSelectionProps);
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
