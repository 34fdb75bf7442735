/*
 * Holds the shared setup for the issuer-limit constraints. The static block builds a fixed set of
 * accepted properties, one scope entry with its units and the sanity checks, and every instance
 * shares them. Each instance adds two referenced workspace objects to the base Constraint state:
 * an issuer metagroup and a single issue set. setProperty resolves names into those objects and
 * keeps their references in step, getProperties writes their identities back out, and
 * clearProperties releases them.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Metagroup;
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

/**
 * An abstract constraint for limiting issuer exposures or holdings to a specified
 * amount over an issuer metagroup and/or a single issue set.
 * 
 */
public abstract class LimitIssuerConstraint extends Constraint {

    /**
     * Built once in the static block and wrapped unmodifiable, so every instance and subclass
     * returns the same list from getSanityChecks.
     */
    private static final List<SanityCheck> sanityChecks;
    
    private static final Set<ConstraintProperties.Property> supportedProperties;

    /**
     * Has exactly one entry, keyed by null, because these constraints accept no SCOPE property;
     * LinkedHashMap allows a null key.
     */
    private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;

    /**
     * Set only through setProperty, from a name resolved in the parent's workspace. While non-null
     * it is registered with addReference, and each change or clear first removes that reference.
     */
    private Metagroup issuerMetagroup_;

    private AssetSet singleIssueSet_;

    static {
        Set<ConstraintProperties.Property> sp = new HashSet<ConstraintProperties.Property>();
        sp.add(ConstraintProperties.Property.UNIT);
        sp.add(ConstraintProperties.Property.MAX);
        sp.add(ConstraintProperties.Property.MAX_VIOLATION);
        sp.add(ConstraintProperties.Property.PENALTY);
        sp.add(ConstraintProperties.Property.PENALTY_TYPE);

        sp.add(ConstraintProperties.Property.ISSUER_THRESHOLD);
        sp.add(ConstraintProperties.Property.ISSUER_TOTAL_MAX);
        sp.add(ConstraintProperties.Property.ISSUER_METAGROUP);
        sp.add(ConstraintProperties.Property.SINGLE_ISSUE_SET);
        sp.add(ConstraintProperties.Property.QUALIFICATION); 
        sp.add(ConstraintProperties.Property.PERIOD); 

        supportedProperties = Collections.unmodifiableSet(sp);

        scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();
        ArrayList<Unit> units = new ArrayList<Unit>();
        units.add(Unit.CURRENCY);
        units.add(Unit.PERCENT);
        units.add(Unit.NUMBER);
        // The three units advertised here are the same three the enforce-unit check below accepts,
        // so the listed units and the validated units agree.
        scopesAndUnits_.put(null, units);

        List<SanityCheck> checks = new ArrayList<SanityCheck>();
        checks.add(SanityCheck.getEnforceUnitCheck(new Unit[] { Unit.CURRENCY, Unit.PERCENT,
                Unit.NUMBER }));
        checks.add(SanityCheck.getEnforceSoftValidCheck());
        checks.add(SanityCheck.getLimitIssuerCheck());
        checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
        checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
        sanityChecks = Collections.unmodifiableList(checks);
    }

    /**
     * Each constructor passes true and the shared supportedProperties to the base class; the three
     * differ only in which kind of parent owns the constraint.
     */
    protected LimitIssuerConstraint(Strategy strategy, String id,
            String desc) {
        super(strategy, id, desc, true, supportedProperties);
    }

    protected LimitIssuerConstraint(ComplianceAccount account, String id,
            String desc) {
        super(account, id, desc, true, supportedProperties);
    }

    protected LimitIssuerConstraint(ComplianceAccountGroup accountGroup, String id,
            String desc) {
        super(accountGroup, id, desc, true, supportedProperties);
    }

    public static Set<ConstraintProperties.Property> getSupportedProperties() {
        return supportedProperties;
    }

    /**
     * Get a map of scopes supported by this type of constraint, and along with
     * the units that are acceptable.
     * 
     * @return the map
     */
    public static Map<Scope, List<Unit>> getScopesAndUnits() {
        // The map and the unit lists inside are copied.
        Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
        for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
        }
        return copy;
    }

    @Override
    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }

    /**
     * Runs validityCheck before reading and returns null when no issuer metagroup has been set.
     */
    public Metagroup getIssuerMetagroup() {
        validityCheck();
        return issuerMetagroup_;
    }

    /**
     * Returns null when no single issue set has been set.
     */
    public AssetSet getSingleIssueSet() {
        validityCheck();
        return singleIssueSet_;
    }

    @Override
    protected void setProperty(ConstraintProperties.Property key, Object value) {
        // Only ISSUER_METAGROUP and SINGLE_ISSUE_SET are handled here; every other key falls
        // through to the base class at the end.
        if (key == ConstraintProperties.Property.ISSUER_METAGROUP) {
            if (value == null) {
                if (null != issuerMetagroup_)
                    super.removeReference(issuerMetagroup_);
                issuerMetagroup_ = null;
            } else if (value instanceof String) {

                String metagroupName = (String) value;
                // The name is resolved before the old reference is removed. An unknown name
                // therefore throws and leaves the current metagroup and its reference unchanged.
                Metagroup issuerMetagroup = getParent().getWorkspace()
                        .getMetagroup(metagroupName);
                if (issuerMetagroup == null)
                    throw new IllegalArgumentException(
                            "invalid issuer metagroup specified: "
                                    + metagroupName);

                // The old metagroup is released before the new one is added, so the references
                // this constraint holds stay in step with the field.
                if (null != issuerMetagroup_)
                    super.removeReference(issuerMetagroup_);
                super.addReference(issuerMetagroup);
                issuerMetagroup_ = issuerMetagroup;
            }
        } else if (key == ConstraintProperties.Property.SINGLE_ISSUE_SET) {
            if (value == null) {
                if (null != singleIssueSet_)
                    super.removeReference(singleIssueSet_);
                singleIssueSet_ = null;
            } else if (value instanceof String) {
                String issueSetName = (String) value;
                // Same order as for the metagroup: look the name up first, throw on an unknown
                // name, then swap the references.
                AssetSet issueSet = getParent().getWorkspace().getAssetSet(
                        issueSetName);
                if (issueSet == null)
                    throw new IllegalArgumentException(
                            "invalid single issue set specified: "
                                    + issueSetName);

                if (null != singleIssueSet_)
                    super.removeReference(singleIssueSet_);

                super.addReference(issueSet);
                singleIssueSet_ = issueSet;
            }
        } else {
            super.setProperty(key, value);
        }
    }

    @Override
    public ConstraintProperties getProperties() {
        validityCheck();
        ConstraintProperties properties = super.getProperties();
        // Writes identity strings rather than the objects themselves, and leaves out any field
        // that is unset.
        if (issuerMetagroup_ != null)
            properties.setProperty(ConstraintProperties.Property.ISSUER_METAGROUP, issuerMetagroup_
                    .getIdentity());
        if (singleIssueSet_ != null)
            properties.setProperty(ConstraintProperties.Property.SINGLE_ISSUE_SET, singleIssueSet_
                    .getIdentity());
        return properties;
    }

    @Override
    public void destroy() {
        // Both validityCheck and referenceCheck run before the base class destroy.
        validityCheck();
        referenceCheck();

        super.destroy();
    }

    @Override
    protected void clearProperties() {
        // The base properties are cleared first. Then both referenced objects are released and the
        // fields nulled, so a later setProperty starts with no references held.
        super.clearProperties();
        if (issuerMetagroup_ != null)
            super.removeReference(issuerMetagroup_);
        issuerMetagroup_ = null;
        if (singleIssueSet_ != null) {
            super.removeReference(singleIssueSet_);
        }
        singleIssueSet_ = null;

    }
}
