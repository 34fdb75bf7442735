/* Stand-in for the data platform's library: strategy properties are kept as plain lists per key so that strategies store as JSON. */
package com.axioma.model.strategy;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Props {
    private Props() {
    }

    static Map<String, List<String>> of(Multimap<String, String> m) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (m != null) {
            m.asMap().forEach((k, v) -> map.put(k, new ArrayList<>(v)));
        }
        return map;
    }

    static Multimap<String, String> of(Map<String, List<String>> map) {
        Multimap<String, String> m = ArrayListMultimap.create();
        map.forEach(m::putAll);
        return m;
    }
}
