/* Stand-in for the data platform's library: resource object (JSON DTO) of an attribute: value per asset symbol. */
package com.axioma.datalayer.ro;

import java.util.Map;

public class AttributeRO {
    private final String name;
    private final String unit;
    private Map<String, Object> values;

    public AttributeRO(String name, String unit, Map<String, Object> values) {
        this.name = name;
        this.unit = unit;
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }
}
