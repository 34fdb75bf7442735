/* Stand-in for the data platform's library: a value per factor on a date, e.g. cumulative factor returns. */
package com.axioma.model.riskmodel;

import com.axioma.model.AbstractIdentity;
import com.axioma.model.Tag;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FactorAttribute extends AbstractIdentity {
    private final Set<Tag> tags;
    private final Map<String, Double> values = new LinkedHashMap<>();

    public FactorAttribute(String name, String description, Set<Tag> tags) {
        super(name, description);
        this.tags = tags;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public Double get(String factor) {
        return values.get(factor);
    }

    public void put(String factor, double value) {
        values.put(factor, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
