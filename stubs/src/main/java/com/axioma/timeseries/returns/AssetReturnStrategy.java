/* Stand-in for the data platform's library: how asset returns are measured (gross: from "market.Cumulative Return" where stored, else prices; price: from prices). */
package com.axioma.timeseries.returns;

import java.util.LinkedHashSet;
import java.util.Set;

public enum AssetReturnStrategy {
    GROSS_RETURN("Gross Return"), PRICE_RETURN("Price Return");

    private final String description;

    AssetReturnStrategy(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    public static AssetReturnStrategy getAssetReturnStrategy(String description) {
        for (AssetReturnStrategy s : values()) {
            if (s.description.equalsIgnoreCase(description)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Cannot find [" + description + "]");
    }

    public static Set<String> getAssetReturnStrategiesDescriptions() {
        Set<String> set = new LinkedHashSet<>();
        for (AssetReturnStrategy s : values()) {
            set.add(s.description);
        }
        return set;
    }
}
