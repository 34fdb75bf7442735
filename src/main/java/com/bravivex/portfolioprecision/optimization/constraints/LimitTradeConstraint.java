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
 * Represents policy which supports limiting the value of trades, optionally over a period
 * of time, either in aggregate or for a selection of assets.
 */
public class LimitTradeConstraint extends ReferencingSelectionConstraint
{

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Package Public
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Represents limit trade.
     * @param str The {@code Strategy} parent
     * @param id The {@code String} identity for the {@code LimitTradeConstraint}
     * @param desc The {@code String} description for the {@code LimitTradeConstraint}
     */
    public LimitTradeConstraint(Strategy str, String id, String desc)
    {
        // Static initialisation finishes before any instance is built, so the property tables
        // passed here are already filled in.
        super(str, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    /**
     * Represents a limit trade constraint.
     * @param ca The {@code ComplianceAccount} parent
     * @param id The {@code String} identity for the {@link LimitTradeConstraint}
     * @param desc The {@code String} description for the {@link LimitTradeConstraint}
     */
    public LimitTradeConstraint(ComplianceAccount ca, String id, String desc)
    {
        super(ca, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    /**
     * Represents a limit trade constraint.
     * @param ca The {@code ComplianceAccountGroup} parent
     * @param id The {@code String} identity for the {@link LimitTradeConstraint}
     * @param desc The {@code String} description for the {@link LimitTradeConstraint}
     */
    public LimitTradeConstraint(ComplianceAccountGroup ca, String id, String desc)
    {
        super(ca, id, desc, true,
                supportedProperties,
                supportedSelectionProperties);
    }

    @Override
    public String toString()
    {
        // The validity check runs before the parent and identity are read into the text.
        validityCheck();
        return getParent().toString() + ":Constraint:LimitTrade:" + getIdentity();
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
        // The copy is always parented to the given Strategy, even when this constraint hangs off a
        // ComplianceAccount or ComplianceAccountGroup. Settings are applied after construction.
        final LimitTradeConstraint con = new LimitTradeConstraint(strat, identity, getDescription());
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
        // Returns null for any SelectionType not registered below; only ASSET, GROUP, SET,
        // METAGROUP and FILL_FROM_FILE have entries.
        return supportedSelectionProperties.get(type);
    }

    /**
     * @return Valid scopes and units for {@code this}
     */
    public static Map<Scope, List<Unit>> getScopesAndUnits()
    {
        // A fresh map is returned, so callers cannot change which scopes are valid. Scope order
        // stays AGGREGATE, ASSET, MEMBER, SELECTION. The unit lists inside are copied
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
        // The same unmodifiable list is shared by every instance.
        return sanityChecks;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static final List<SanityCheck> sanityChecks;
    static final Set<Property> supportedProperties;
    static final Map<SelectionType, Set<Property>> supportedSelectionProperties;
    /**
     * Read only through getScopesAndUnits, which hands out a copy.
     */
    private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;

    static {
        // One scratch set is reused for every table below. Each table is snapshotted with new
        // HashSet before it is wrapped, so later edits to sp do not leak into tables already
        // built.
        Set<Property> sp = new HashSet<>();
        sp.add(Property.MAX);
        sp.add(Property.MAX_VIOLATION);
        sp.add(Property.MIN);
        sp.add(Property.PENALTY);
        sp.add(Property.PENALTY_TYPE);
        sp.add(Property.SCOPE);
        sp.add(Property.UNIT);
        supportedProperties = Collections.unmodifiableSet(new HashSet<>(sp));

        sp.clear();
        sp.add(Property.MAX);
        sp.add(Property.MAX_VIOLATION);
        sp.add(Property.MIN);
        sp.add(Property.PENALTY);
        sp.add(Property.WEIGHT);
        sp.add(Property.QUALIFICATION);
        sp.add(Property.PERIOD);
        final Set<Property> selectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // SET selections get the seven base properties plus the group min/max pair, nine in all.
        sp.add(Property.MIN_VALUES_GROUP);
        sp.add(Property.MAX_VALUES_GROUP);
        final Set<Property> setSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // The group pair is removed first, so METAGROUP gets the base seven plus only the
        // metagroup pair.
        sp.remove(Property.MIN_VALUES_GROUP);
        sp.remove(Property.MAX_VALUES_GROUP);
        sp.add(Property.MIN_VALUES_METAGROUP);
        sp.add(Property.MAX_VALUES_METAGROUP);
        final Set<Property> mgSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        // File-filled selections take only file properties and carry no limit values of their own.
        sp.clear();
        sp.add(Property.FILE_NAME);
        sp.add(Property.FILE_DELIMITER);
        sp.add(Property.FILE_ASSETMAP_ID);
        final Set<Property> fileSelectionProps = Collections.unmodifiableSet(new HashSet<>(sp));

        final Map<SelectionType, Set<Property>> ssp = new HashMap<>();
        // ASSET and GROUP share one set instance.
        ssp.put(SelectionType.ASSET, selectionProps);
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
        sanity.add(SanityCheck.getEnforceUnitsPercentCurrencyShareCheck());
        // Negative selection values are allowed here, unlike the turnover and transaction cost
        // constraints, which forbid them.
        sanity.add(SanityCheck.getSoftSelectionNegativesAllowedCheck());
        sanity.add(SanityCheck.getEnforceProperQualComplianceCheck());
        sanity.add(SanityCheck.getEnforceProperQualPeriodCheck());
        sanityChecks = Collections.unmodifiableList(sanity);
    }
}
