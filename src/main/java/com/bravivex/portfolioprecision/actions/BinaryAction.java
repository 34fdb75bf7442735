/*
 * Extends a one-source action with a second source, which may be a referenced element, a nested
 * action or a constant. Each setter keeps three things in step: the parent link of a nested
 * action, dependency registration with referenced elements, and a notification to the owning
 * dynamic group. Registration in the setters happens only while the action is used by a group.
 * Validity, dependency bookkeeping, copying and reference collection each delegate to the parent
 * class for the first source, then cover the second.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Set;

/** The abstract action that implements the secondary source. */
public abstract class BinaryAction extends UnaryAction {

    // source is inherited from UnaryAction
    private Object secSource_;

    /**
     * The constructor installs empty nested actions as both placeholders. A subclass's overrides
     * of these setters run here, before that subclass's own fields are initialized.
     */
    public BinaryAction(DynamicGroup owner) { 
        super(owner);
        setSource(new EmptyAction(owner));
        setSecondarySource(new EmptyAction(owner));
    }

    @Override
    protected void addDependencies() {
        super.addDependencies();
        // A nested action contributes its own dependencies and a referenced element is registered
        // directly. A constant adds none.
        if (secSource_ instanceof EmptyAction)
            addDependencies((EmptyAction)secSource_);
        if (secSource_ instanceof ReferencedElement)
            addDependencyOn((ReferencedElement)secSource_);
    }

    public Object getSecondarySource() {
        return secSource_;
    }

    @Override
    public boolean isValid() {
        // A Double second source adds no condition, but a nested action or workspace element must
        // also be valid.
        boolean valid = super.isValid();
        if (valid && (secSource_ instanceof EmptyAction))
            valid = ((EmptyAction)secSource_).isValid();
        if (valid && (secSource_ instanceof WorkspaceElement))
            valid = ((WorkspaceElement)secSource_).isValid();
        return valid;
    }

    @Override
    protected void removeDependencies() {
        super.removeDependencies();
        if (secSource_ instanceof EmptyAction)
            removeDependencies((EmptyAction)secSource_);
        if (secSource_ instanceof ReferencedElement)
            removeDependencyOn((ReferencedElement)secSource_);
    }

    public void setSecondarySource(double d) {
        // The old source is detached first: its element dependency is dropped and an old nested
        // action loses this as its parent.
        referenceCheck();
        
        // Remove dependency on Group or Action
        if (isUsedByGroup() && secSource_ instanceof ReferencedElement)
            removeDependencyOn((ReferencedElement)secSource_);        
        if (secSource_ instanceof EmptyAction)
            setParent((EmptyAction)secSource_, null);
        
        // Modify secondary source
        secSource_ = new Double(d);
        notifyDynamicGroup();
    }

    public void setSecondarySource(EmptyAction source) {
        referenceCheck();
        if (source == null) throw new IllegalArgumentException("Action can't be null");
        // A nested action must belong to this action's dynamic group; one from another group is
        // refused.
        if (source.getDynamicGroup() != this.getDynamicGroup())
            throw new IllegalArgumentException("Action is not in same Dynamic Group");
        
        // Modify parent relationship
        setParent(source, this);
        
        // Remove dependency on Group or Action
        if (secSource_ instanceof EmptyAction)
            setParent((EmptyAction)secSource_, null);
        if (isUsedByGroup() && secSource_ instanceof ReferencedElement)
            removeDependencyOn((ReferencedElement)secSource_);

        // Modify secondary source
        secSource_ = source;
        notifyDynamicGroup();
    }

    public void setSecondarySource(ReferencedElement source) {
        referenceCheck();
        if (source == null) throw new IllegalArgumentException("Group can't be null");
        // Refuses a source that already depends on this action's group, which would make a cycle.
        // For example, if group G1 uses G2, G2's action cannot take G1 as a source.
        if (this.hasDependent(source)) throw new IllegalArgumentException("Circular dependency detected in " + getClass().getSimpleName() + ".  "
                + source.getIdentity() + " depends on " + getDynamicGroup().getIdentity() + ".");
        if (source.getWorkspace() != this.getDynamicGroup().getWorkspace())
            throw new IllegalArgumentException("Action is not in same Workspace");

        // Detach the previous EmptyAction
        if (secSource_ instanceof EmptyAction)
            setParent((EmptyAction)secSource_, null);
        
        // Modify dependencies
        if (isUsedByGroup()) {
            // Dependencies are swapped only while a group uses this action: the old element's or
            // nested action's registrations are removed and the new element is added.
            if (secSource_ instanceof ReferencedElement)
                removeDependencyOn((ReferencedElement)secSource_);
            if (secSource_ instanceof EmptyAction)
                removeDependencies((EmptyAction)secSource_);
            addDependencyOn(source);
        }
        
        // Modify secondary source
        secSource_ = source;
        notifyDynamicGroup();
    }

    /**
     * A referenced element is shared with the copy. A nested action is copied into the copy's
     * group with the copy as parent, and a constant is copied by value. A null source is left
     * unset, and any other type is an illegal state.
     */
    @Override
    protected void initCopy(EmptyAction copy, EmptyAction copyParent) {
        super.initCopy(copy, copyParent);
        BinaryAction baCopy = (BinaryAction) copy;
        Object source = getSecondarySource();
        if (source instanceof ReferencedElement)
            baCopy.setSecondarySource((ReferencedElement) source);
        else if (source instanceof EmptyAction) {
            EmptyAction eaSource = (EmptyAction) source;
            // The nested copy is created in the copy's group, not this action's, and is installed
            // through the setter, which relinks its parent and dependencies.
            DynamicGroup owner = baCopy.getDynamicGroup();
            baCopy.setSecondarySource(eaSource.makeCopy(owner, copy));
        } else if (source instanceof Double)
            baCopy.setSecondarySource(((Double)source).doubleValue());
        else if (source != null) throw new IllegalStateException("Secondary source must be of type ReferencedElement, EmptyAction, or Double");
    }
    
    @Override
    public LinkedHashSet<ReferencedElement> getReferencedElements() {
        // Guava's union lists the first source's references before the second's, and the result is
        // turned into an insertion-ordered set.
        Set<ReferencedElement> result = Sets.union(super.getReferencedElements(), getReferences(secSource_));
        return CollectionUtils.sanitizedLinkedHashSetOf(result);
    }

}
