/* Stand-in for the data platform's library: default benchmarks, risk models and base currency of a portfolio, kept as key/value lists. */
package com.axioma.model.account;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.List;

public class PortfolioDefaults {
    private final Multimap<String, String> values;

    public PortfolioDefaults(PortfolioDefaultsBuilder builder) {
        values = ArrayListMultimap.create(builder.values);
    }

    private PortfolioDefaults(Multimap<String, String> values) {
        this.values = ArrayListMultimap.create(values);
    }

    public static PortfolioDefaults fromStringMultimap(Multimap<String, String> values) {
        return new PortfolioDefaults(values);
    }

    public Multimap<String, String> toStringMultimap() {
        return ArrayListMultimap.create(values);
    }

    public static class PortfolioDefaultsBuilder {
        private final Multimap<String, String> values = ArrayListMultimap.create();

        private PortfolioDefaultsBuilder set(String key, List<String> list) {
            values.replaceValues(key, list);
            return this;
        }

        public PortfolioDefaultsBuilder benchmarkIds(List<String> ids) {
            return set("benchmarkIds", ids);
        }

        public PortfolioDefaultsBuilder defaultBenchmarkId(String id) {
            return set("defaultBenchmarkId", List.of(id));
        }

        public PortfolioDefaultsBuilder riskModelIds(List<String> ids) {
            return set("riskModelIds", ids);
        }

        public PortfolioDefaultsBuilder defaultRiskModelId(String id) {
            return set("defaultRiskModelId", List.of(id));
        }

        public PortfolioDefaultsBuilder baseCurrency(String code) {
            return set("baseCurrency", List.of(code));
        }
    }
}
