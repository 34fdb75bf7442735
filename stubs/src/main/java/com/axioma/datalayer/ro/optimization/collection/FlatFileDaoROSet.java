/* Stand-in for the data platform's library: collection resource object of the optimization service. */
package com.axioma.datalayer.ro.optimization.collection;

import com.axioma.datalayer.ro.optimization.FlatFileDaoRO;
import java.util.LinkedHashSet;

public class FlatFileDaoROSet extends LinkedHashSet<FlatFileDaoRO> {
    private static final long serialVersionUID = 1L;
}
