/*
 * Converts settings between a model-keyed string multimap and a web-keyed plain map, translating
 * each key through Key in the matching direction.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MultimapUtils {

    private MultimapUtils() {}

    // Converts between the model's string multimap and a plain map keyed by web keys.
    // Keys are translated through Key; entries with several values are represented
    // as lists in the plain map.
    public static Multimap<String, String> convertToMultimap(Map<String, Object> map) {
        Multimap<String, String> multiMap = ArrayListMultimap.create();

        if (map == null) {
            return multiMap;
        }

        // Each value is stored by its toString; an empty collection adds nothing, so its key is
        // absent from the result, and two web keys that translate to the same model key, such as
        // "Kappa" and "kappa", have their values merged under it.
        for (String key : map.keySet() ) {
            Object val = map.get(key);
            if (val instanceof Collection) {
                List<String> listValues = new ArrayList<>();
                @SuppressWarnings("unchecked")
                Collection<Object> objValues = (Collection<Object>) val;
                for (Object obj: objValues) {
                    listValues.add(obj.toString());
                }
                multiMap.putAll(Key.getModelKeyFromWebKey(key),listValues);
            } else {
                multiMap.put(Key.getModelKeyFromWebKey(key), val.toString());
            }
        }
        return multiMap;
    }

    public static Map<String, Object> convertToMap(Multimap<String, String> multiMap) {
        // LinkedHashMap keeps the multimap's key order in the output.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (multiMap == null) {
            return map;
        }

        // A multimap's keySet only holds keys with at least one value, so get(0) below always
        // finds an element; one value becomes a plain String and several become a copied List, so
        // a one-element collection given to convertToMultimap comes back as a String.
        for (String key : multiMap.keySet()) {
            List<String> value = new ArrayList<>(multiMap.get(key));
            if (value.size() > 1) {
                map.put(Key.getWebKeyFromModelKey(key), value);
            } else {
                String valStr = value.get(0);
                map.put(Key.getWebKeyFromModelKey(key), valStr);
            }
        }
        return map;
    }

}
