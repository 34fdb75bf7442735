package com.bravivex.portfolioprecision;

import java.util.LinkedHashSet;

/**
 * Implemented by elements that point at other elements. The LinkedHashSet holds each reference
 * once, in insertion order.
 */
public interface IReferencingElement
{

    /**
     * Get a list of {@link ReferencedElement}'s that represent those elements 
     * that are referenced by this object.
     * @return a set of elements referenced.
     */
    public LinkedHashSet<ReferencedElement> getReferencedElements();

}
