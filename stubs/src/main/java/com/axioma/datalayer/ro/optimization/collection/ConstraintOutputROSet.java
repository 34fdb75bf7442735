/* Stand-in for the data platform's library: collection resource object of the optimization service. */
package com.axioma.datalayer.ro.optimization.collection;

import com.axioma.datalayer.ro.optimization.ConstraintOutputRO;
import java.util.LinkedHashSet;

public class ConstraintOutputROSet extends LinkedHashSet<ConstraintOutputRO> {
    private static final long serialVersionUID = 1L;
}
