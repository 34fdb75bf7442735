/*
 * Orders identifiable objects by identity string: case is ignored first, and case-sensitive order
 * only breaks ties. For example, "ABC" sorts before "abc", and both sort before "abd".
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.IdentifiableObject;

import java.io.Serializable;
import java.util.Comparator;

public class IdentifiableObjectComparator implements Comparator<IdentifiableObject>, Serializable
{

    private static final long serialVersionUID = 1L;

    @Override
    public int compare (IdentifiableObject o1, IdentifiableObject o2)
    {
        String id1 = o1.getIdentity();
        String id2 = o2.getIdentity();
        // A null identity on either side throws NullPointerException.
        int value = id1.compareToIgnoreCase (id2);
        if (value == 0)
            value = id1.compareTo (id2);
        return value;
    }
}
