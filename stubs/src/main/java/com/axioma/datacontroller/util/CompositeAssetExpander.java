/* Stand-in for the data platform's library: expands a composite asset into the weights of its constituents, composites within it expanded in turn. */
package com.axioma.datacontroller.util;

import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.CompositeAsset;
import com.axioma.model.asset.FutureAsset;
import com.axioma.model.attribute.Attribute;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.joda.time.LocalDate;

public class CompositeAssetExpander {
    private final ICompositeExpandHelper helper;

    public CompositeAssetExpander(ICompositeExpandHelper helper) {
        this.helper = helper;
    }

    /**
     * Constituent weights of the composite (empty when it has no composition on the date); a failure to expand a
     * composite is reported in 'skipped' and that composite is kept as it is.
     */
    public Attribute<Double> getExpandedCompositionAttribute(CompositeAsset composite, LocalDate date,
            Map<CompositeAsset, RuntimeException> skipped) {
        Attribute<Double> result = new Attribute<>(composite.getCompositionAttributeName(), "Expanded composition of " + composite.getSymbol(),
                date, UnitType.NUMBER);
        expand(composite, 1.0, date, result, skipped, new HashSet<>());
        return result;
    }

    /** Adds the weighted constituents of the composite; false when it has no composition. */
    private boolean expand(CompositeAsset composite, double weight, LocalDate date, Attribute<Double> result,
            Map<CompositeAsset, RuntimeException> skipped, Set<Asset> path) {
        Attribute<Double> parts;
        try {
            parts = helper.getUnderlyingAttribute(composite.getCompositionAttributeName(), date, helper.getAssetCurrency(composite, date));
        } catch (RuntimeException e) {
            skipped.put(composite, e);
            return false;
        }
        if (parts == null) {
            return false;
        }
        path.add(composite);
        for (Map.Entry<Asset, Double> e : parts.entrySet()) {
            Asset a = e.getKey();
            double w = weight * e.getValue();
            if (!(a instanceof CompositeAsset) || a instanceof FutureAsset || path.contains(a)
                    || !expand((CompositeAsset) a, w, date, result, skipped, path)) {
                Double old = result.get(a);
                result.put(a, (old == null ? 0 : old) + w);
            }
        }
        path.remove(composite);
        return true;
    }
}
