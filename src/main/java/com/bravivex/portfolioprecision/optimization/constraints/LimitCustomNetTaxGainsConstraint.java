/*
 * Defines a tax constraint that extends Constraint directly, so it has aggregate properties only
 * and no selection types. Its static initializer fixes the allowed properties: bounds, penalty
 * settings, a capital-gains exclusion flag and four gain and loss tax rates. It also sets a single
 * unscoped unit list and two sanity checks. The constructors pass the property set upward, and
 * makeCopy rebuilds the constraint under a Strategy and copies its settings.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LimitCustomNetTaxGainsConstraint extends Constraint implements TaxConstraint {

    private final static List<SanityCheck> sanityChecks;

    /**
     * Wraps sp itself rather than a copy; sp is not modified after the wrap, so the set stays as
     * built.
     */
    private final static Set<ConstraintProperties.Property> supportedProperties;

    private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;


    static {
        Set<ConstraintProperties.Property> sp = new HashSet<>();

        sp.add(ConstraintProperties.Property.MAX);
        sp.add(ConstraintProperties.Property.MAX_VIOLATION);
        sp.add(ConstraintProperties.Property.MIN);
        sp.add(ConstraintProperties.Property.PENALTY);
        sp.add(ConstraintProperties.Property.PENALTY_TYPE);
        sp.add(ConstraintProperties.Property.EXCLUDE_CAP_GAINS);
        sp.add(ConstraintProperties.Property.LONG_TERM_GAIN_TAXRATE);
        sp.add(ConstraintProperties.Property.LONG_TERM_LOSS_TAXRATE);
        sp.add(ConstraintProperties.Property.SHORT_TERM_GAIN_TAXRATE);
        sp.add(ConstraintProperties.Property.SHORT_TERM_LOSS_TAXRATE);

        sp.add(ConstraintProperties.Property.UNIT);

        supportedProperties = Collections.unmodifiableSet(sp);

        scopesAndUnits_ = new LinkedHashMap<>();

        List<Unit> units = new ArrayList<>();
        units.add(Unit.CURRENCY);
        units.add(Unit.PERCENT);

        // SCOPE is not among the supported properties, and the single entry uses a null key;
        // LinkedHashMap accepts a null key, and getScopesAndUnits carries it into every copy.
        scopesAndUnits_.put(null, units);

        // Starts from an empty list instead of the default selection checks; the unit check
        // accepts CURRENCY and PERCENT, the same two units listed above.
        List<SanityCheck> checks = new ArrayList<>();
        checks.add(SanityCheck.getEnforceUnitCheck(new Unit[] {Unit.CURRENCY, Unit.PERCENT}));

        // No soft selection for this constraint
        checks.add(SanityCheck.getEnforceNoSelectionSoftValidCheck());
        sanityChecks = Collections.unmodifiableList(checks);
    }



    /**
     * The constructors differ only in parent type; each passes the same property set.
     */
    public LimitCustomNetTaxGainsConstraint(Strategy strategy, String id, String desc) {
        super(strategy, id, desc, true, supportedProperties);
    }
    public LimitCustomNetTaxGainsConstraint(ComplianceAccount account, String id, String desc) {
        super(account, id, desc, true, supportedProperties);
    }
    public LimitCustomNetTaxGainsConstraint(ComplianceAccountGroup group, String id, String desc) {
        super(group, id, desc, true, supportedProperties);
    }

    public String toString() {
        validityCheck();
        return getParent().toString() + ":Constraint:" + "LimitCustomNetTaxGains" + ":" + getIdentity();
    }
    public void destroy() {
        validityCheck();
        referenceCheck();
        super.destroy();
    }
    /**
     * The copy is always parented on the given Strategy and gets the remaining settings through
     * copySettingsTo.
     */
    public Constraint makeCopy(Strategy strat, String identity) {
        LimitCustomNetTaxGainsConstraint con = new LimitCustomNetTaxGainsConstraint(strat, identity,
                getDescription());
        copySettingsTo(con);
        return con;
    }
    public static Set<ConstraintProperties.Property> getSupportedProperties() { return supportedProperties; }

    /**
     * Returns one entry, null mapped to a fresh list of CURRENCY and PERCENT; edits to it never
     * reach the static map.
     */
    public static Map<Constraint.Scope, List<Unit>> getScopesAndUnits() {
        Map<Constraint.Scope, List<Unit>> copy = new LinkedHashMap<>();
        for (Map.Entry<Constraint.Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }
    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }
}
