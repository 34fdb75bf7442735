package com.bravivex.portfolioprecision.providers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Class to maintain a relationship between a provider and elements in the workspace.
 *
 */
public abstract class ExternalReference {
    /**
     * Null until setReferencedElementIds first runs; getReferencedElementIds returns an empty set
     * in that state, so callers never see null.
     */
    private HashSet<String> elements_;
    private boolean referenceActive_;

    public final Set<String> getReferencedElementIds() {
        // TODO - Consider generating an unmodifiable Set if performance is not an issue
        return elements_ == null ? Collections.<String>emptySet() : elements_;
    }

    public abstract String getReferenceId();
    public abstract Properties getReferenceProperties();

    public final boolean isReferenceActive() {
        return referenceActive_;
    }

    /**
     * Defaults to false; subclasses override it to opt in.
     */
    public boolean isSaveReference() {
        return false;
    }

    public final void setReferenceActive(boolean value) {
        referenceActive_ = value;
    }

    /**
     * Replaces rather than merges: earlier ids are cleared first. Duplicate ids collapse into one,
     * and a null collection throws NullPointerException from addAll after the clear.
     */
    protected final void setReferencedElementIds(Collection<String> elementIds) {
        if (elements_ == null) {
            elements_ = new HashSet<String>();
        } else {
            elements_.clear();
        }
        elements_.addAll(elementIds);
    }
}
