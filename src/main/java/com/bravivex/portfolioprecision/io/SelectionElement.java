/*
 * Pairs a workspace item with its constraint property values and a save-by-reference flag. It also
 * keeps a snapshot of earlier properties so holdReference can tell whether the values have changed
 * since. Ordering delegates to the item, and clone builds a fresh property set.
 */
package com.bravivex.portfolioprecision.io;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;

public class SelectionElement implements Cloneable, Comparable<SelectionElement> {

    private ConstraintProperties properties_;
    private IdentifiableObject element_;

    private boolean savebyref_ = false; //refers to active saveByReference option
    /**
     * Snapshot taken by setProperties or setPreviousProperties and compared in holdReference.
     */
    private ConstraintProperties oldproperties_;

    public SelectionElement() {
        this.properties_ = new ConstraintProperties();
    }

    public IdentifiableObject getElement() {
        return element_;
    }

    public void setElement(IdentifiableObject element) {
        this.element_ = element;
    }

    public ConstraintProperties getProperties() {
        return properties_;
    }

    public void setPreviousProperties() {
        // Keeps a copy rather than the same object, so later edits to properties_ do not show in the
        // snapshot.
        this.oldproperties_ = new ConstraintProperties(properties_);
    }

    public boolean getSaveByRef() {
        return savebyref_;
    }

    /**
     * Keeps the given object as the live properties and a copy as the snapshot, so edits made
     * through getProperties show up as changes in holdReference.
     */
    public void setProperties(ConstraintProperties properties) {
        this.oldproperties_ = new ConstraintProperties(properties);
        this.properties_ = properties;
    }

    public void setSaveByRef(boolean savebyref) {
        this.savebyref_ = savebyref;
    }

    /**
     * True unless saving by reference with a snapshot and the values differ. Values are compared
     * with != (by identity), so an equal but distinct value object counts as a change. A different
     * key count also counts as a change.
     */
    public boolean holdReference() {
        if (this.savebyref_ && this.oldproperties_ != null) {
            if (oldproperties_.getPropertyKeys().size() != properties_.getPropertyKeys().size()) {
                return false;
            }
            Set<Property> props = oldproperties_.getPropertyKeys();
            for (Property prop : props) {
                Object oldval = oldproperties_.getProperty(prop);
                Object newval = properties_.getProperty(prop);
                if (oldval != newval) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    @SuppressFBWarnings
    public int compareTo(SelectionElement another) {
        // Throws NullPointerException if either element has no item set.
        return element_.compareTo(another.element_);
    }

    @Override
    @SuppressFBWarnings
    public Object clone() {
        SelectionElement clone = new SelectionElement();
        clone.element_ = element_;
        clone.properties_ = new ConstraintProperties();
        clone.savebyref_ = this.savebyref_;
        clone.oldproperties_ = this.oldproperties_;
        for (Property property : properties_.getPropertyKeys()) {
            clone.properties_.setProperty(property, properties_.getProperty(property));
        }
        return clone;
    }

}
