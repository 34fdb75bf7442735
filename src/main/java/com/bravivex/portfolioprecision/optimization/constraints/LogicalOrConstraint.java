package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A constraint that represents the logical OR boolean operator
 * applied as a constraint.  This composite type has no formal properties
 * of it's own, but contains a list of Sub-constraints which define its
 * evaluation.
 *
 */
public class LogicalOrConstraint extends Constraint {

    /**
     * Create a new LOGICAL OR constraint for the given ComplianceAccount.
     *
     * @param ca   compliance account that will own the constraint
     * @param id   string identity for the new constraint, must be unique
     * @param desc description of the constraint
     */
    public LogicalOrConstraint(ComplianceAccount ca, String id, String desc) {
        super(ca, id, desc, true, null);
    }

    public LogicalOrConstraint(ComplianceAccountGroup ca, String id, String desc) {
        super(ca, id, desc, true, null);
    }

    public LogicalOrConstraint(Strategy str, String id, String desc) {
        super(str, id, desc, true, null);
    }

    /**
     * constraintSets_ holds the terms of the OR. allConstraints_ is the union of their members
     * and is used to keep any constraint from sitting in two terms.
     */
    Set<ConstraintSet> constraintSets_;
    Set<Constraint> allConstraints_;

    {
        constraintSets_ = new HashSet<>();
        allConstraints_ = new HashSet<>();
    }

    /**
     * Every member is checked before any state changes, so a rejected set is neither locked nor
     * added. An empty set passes and is added.
     */
    public synchronized void addConstraintSet(ConstraintSet conSet) {
        validityCheck();
        referenceCheck();
        conSet.validityCheck();

        for (Constraint c : conSet.getConstraints()) {
            checkConstraint(c);
        }
        // The set stays locked while it is a term, and removeConstraintSet unlocks it.
        conSet.setLocked(true);
        
        // association
        allConstraints_.addAll(conSet.getConstraints());
        constraintSets_.add(conSet);
        setContainer(conSet, this);
    }

    private void checkConstraint(Constraint con) {
        if (con == this) {
            throw new IllegalArgumentException(con + " can't add to self ");
        }
        if (getParent(con) != getParent()) {
            throw new IllegalArgumentException(con + " is not in " + getParent());
        }
        if (!con.isEnabled()) {
            throw new IllegalArgumentException(con + " is not enabled");
        }
        Map<ConstraintProperties.Property, Object> map = con.getPropertiesMap();
        if (map.containsKey(ConstraintProperties.Property.MAX_VIOLATION)
                || map.containsKey(ConstraintProperties.Property.PENALTY)) {
            throw new IllegalArgumentException(con + " can't have max-violation or penalty");
        }

        Constraint cont = getContainer(con);
        // A container of another type does not block the add. The case where the container is this
        // OR falls to the duplicate check below.
        if (cont != null && cont != this && cont instanceof LogicalOrConstraint) {
            throw new IllegalArgumentException(cont + " already contains " + con);
        }
        if (allConstraints_.contains(con)) {
            throw new IllegalArgumentException(this + " already contains " + con);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // iterate over a copy, removeConstraintSet modifies constraintSets_
        for (ConstraintSet cs : new HashSet<>(constraintSets_)) {
            removeConstraintSet(cs);
        }
    }
    
    public Set<ConstraintSet> getConstraintSets() {
        return Collections.unmodifiableSet(constraintSets_);
    }

    @Override
    public Constraint makeCopy(Strategy strat, String identity) {
        LogicalOrConstraint con;
        con = new LogicalOrConstraint(strat, identity, getDescription());
        copySettingsTo(con);
        // now copy the sub-conSets
        for (ConstraintSet cs : constraintSets_) {
            ConstraintSet newCS = new ConstraintSet();
            for (Constraint subCon : cs.getConstraints()) {
                // Members are matched by identity in strat, so they must already be copied there
                // before this constraint is copied.
                Constraint newSubCon = strat.getConstraint(subCon.getIdentity());
                if (newSubCon == null) {
                    throw new IllegalArgumentException("Constraint " + subCon.getIdentity()
                            + " is not present in copied strategy.");
                }
                newCS.addConstraint(newSubCon);
            }
            // The new set goes through every add check again, including same parent and enabled.
            con.addConstraintSet(newCS);
        }
        return con;
    }

    private static final List<SanityCheck> sanityChecks = Collections.emptyList();
    @Override
    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }
    
    public static Set<?> getSupportedProperties() {
        return Collections.emptySet();
    }

    public synchronized void removeConstraintSet(ConstraintSet conSet) {
        validityCheck();
        referenceCheck();

        // A set that is not a term is ignored.
        if (constraintSets_.contains(conSet)) {
            setContainer(conSet, null);
            constraintSets_.remove(conSet);
            // This relies on each constraint being in at most one term, which checkConstraint
            // enforces. Otherwise it would drop members that are still in other terms.
            allConstraints_.removeAll(conSet.getConstraints());
            conSet.setLocked(false);
        }
    }


    private void setContainer(ConstraintSet conSet, Constraint container) {
        for (Constraint c : conSet.getConstraints()) {
            setContainer(c, container);
        }
    }

    @Override
    public String toString() {
        validityCheck();
        return getParent().toString() + ":Constraint:LogicalOrConstraint:" + getIdentity();
    }

    /**
     * Also fails if any contained set is invalid, and that failure reaches toString and both add
     * and remove.
     */
    @Override
    public void validityCheck() {
        super.validityCheck();
        for (ConstraintSet cSet : constraintSets_) {
            cSet.validityCheck();
        }
    }

}
