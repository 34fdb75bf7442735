/*
 * A constraint whose content is a caller-built set of ConstraintTerm objects, with a fixed set of
 * supported properties and no sanity checks. Adding a term registers each ReferencedElement of
 * that term as a reference of this constraint, and also increments the term's own reference count.
 * Removing a term and destroy undo both steps, so each add is balanced by exactly one release.
 * Mutators call validityCheck and referenceCheck first, and validityCheck here also validates
 * every held term. makeCopy re-adds the same term objects to the copy rather than cloning them.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of a generic constraint.
 */
public class GenericConstraint extends Constraint {
    /**
     * Shared by every instance and handed to the Constraint constructor. PERIOD and QUALIFICATION
     * are accepted alongside the usual bounds and penalty settings.
     */
    private final static Set<ConstraintProperties.Property> supportedProperties;
    private final static List<SanityCheck> sanityChecks;
    private Set<ConstraintTerm> terms_ = new HashSet<>();
    static {
        final Set<ConstraintProperties.Property> sp = new HashSet<>();
        
        sp.add(ConstraintProperties.Property.MAX);
        sp.add(ConstraintProperties.Property.MIN);
        sp.add(ConstraintProperties.Property.UNIT);
        sp.add(ConstraintProperties.Property.MAX_VIOLATION);
        sp.add(ConstraintProperties.Property.PENALTY);
        sp.add(ConstraintProperties.Property.PENALTY_TYPE);
        sp.add(ConstraintProperties.Property.QUALIFICATION);
        sp.add(ConstraintProperties.Property.PERIOD);
        
        // The set is copied before wrapping, so the stored set does not depend on the local
        // builder.
        supportedProperties = Collections.unmodifiableSet(new HashSet<>(sp));
        
        // An empty list means this type contributes no sanity checks of its own.
        sanityChecks = Collections.emptyList();
    }
    
    /** Constructs a generic constraint with the supplied identity and description. */
    public GenericConstraint(final Strategy str, final String id, final String desc) {
        super(str, id, desc, true, supportedProperties);
    }
    
    /** 
     * Adds a {@link ConstraintTerm} to this constraint. The workspace of this constraint 
     * must be the same as the workspace of the {@link ConstraintTerm}. Additionally, this 
     * constraint will add a reference to each {@link ReferencedElement} of the added 
     * {@link ConstraintTerm}.
     */
    public synchronized void addConstraintTerm(final ConstraintTerm term) {
        validityCheck();
        referenceCheck();
        // This compares references, not equals, so the term must belong to this very Workspace
        // object. On mismatch nothing has been registered yet.
        if(term.getWorkspace() != getWorkspace()) {
            throw new IllegalArgumentException("ConstraintTerm is not in "+getWorkspace());
        }
        // The referenced elements are registered before the term is stored. Both happen only after
        // all checks pass.
        updateReference(term, true);
        terms_.add(term);
        // The term records that this constraint holds it. removeConstraintTerm and destroy
        // decrement this count again.
        term.addReference();
    }
    
    @Override
    public Constraint makeCopy(final Strategy strat, final String identity) {
        final GenericConstraint con = new GenericConstraint(strat, identity, getDescription());
        // Settings are copied first. Each original term is then shared with the copy, gains a
        // second holder, and must pass the copy's workspace check.
        copySettingsTo(con);
        for(final ConstraintTerm term : terms_) {
            con.addConstraintTerm(term);
        }
        return con;
    }
    
    /** Removes a {@link ConstraintTerm} from this constraint. */
    public synchronized void removeConstraintTerm(final ConstraintTerm term) {
        validityCheck();
        referenceCheck();
        // Removing a term that was never added does nothing, so its references and count are left
        // untouched.
        if(terms_.contains(term)) {
            terms_.remove(term);
            updateReference(term, false);
            term.removeReference();
        }
    }
    
    private void updateReference(final ConstraintTerm term, final boolean add) {
        // The add flag picks registering or releasing each element the term refers to.
        for(final ReferencedElement re : term.getReferencedElement()) {
            if(add) {
                addReference(re);
            } else {
                removeReference(re);
            }
        }
    }

    /** 
     * Returns an unmodifiable set of {@link ConstraintTerm} associated with this constraint.
     */
    public Set<ConstraintTerm> getConstraintTerms() {
        validityCheck();
        // The returned view is read-only but live: it reflects later add and remove calls.
        return Collections.unmodifiableSet(terms_);
    }
    
    /**
     * Same as the Strategy constructor, but the parent is a compliance account or account group.
     */
    public GenericConstraint(final ComplianceAccount ca, final String id, final String desc) {
        super(ca, id, desc, true, supportedProperties);
    }

    public GenericConstraint(final ComplianceAccountGroup ca, final String id, final String desc) {
        super(ca, id, desc, true, supportedProperties);
    }

    @Override
    public String toString() {
        validityCheck();
        // Produces text of the form parent:Constraint:Generic:id.
        return getParent()+":Constraint:Generic:"+getIdentity(); 
    }
    
    @Override
    public void destroy() {
        validityCheck();
        referenceCheck();
        // Each term's element references and its own count are released before the set is cleared
        // and the parent tears down.
        for(final ConstraintTerm t : terms_){
            updateReference(t, false);
            t.removeReference();
        }
        terms_.clear();
        super.destroy();
    }

    /**
     * See {@link Constraint#getSupportedProperties()}.
     */
    public static Set<ConstraintProperties.Property> getSupportedProperties() {
        return supportedProperties;
    }

    @Override
    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }
    
    @Override
    public void validityCheck() {
        // The inherited check runs first; afterwards any invalid term makes this constraint fail
        // too.
        super.validityCheck();
        
        for (ConstraintTerm t: terms_) {
            t.validityCheck();
        }
    }
}
