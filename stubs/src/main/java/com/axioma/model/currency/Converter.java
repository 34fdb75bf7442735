/* Stand-in for the data platform's library: currency conversion with an exchange-rate attribute. */
package com.axioma.model.currency;

import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import java.util.Map;

public final class Converter {
    private Converter() {
    }

    /** The rate that turns one unit of 'from' into 'to', or null when a rate is missing. */
    private static Double rate(Currency from, Currency to, CurrencyAttribute rates) {
        if (from.equals(to)) {
            return 1.0;
        }
        Double f = rates == null ? null : rates.get(from);
        Double t = rates == null ? null : rates.get(to);
        return f == null || t == null ? null : f / t;
    }

    public static CurrencyValue convert(CurrencyValue value, Currency to, CurrencyAttribute rates) {
        Double r = rate(value.getCurrency(), to, rates);
        if (r == null) {
            throw new IllegalArgumentException("No exchange rate from " + value.getCurrency() + " to " + to);
        }
        return new CurrencyValue(to, value.getValue() * r);
    }

    /** Values in 'to' as plain numbers; assets whose currency has no rate are left out. */
    public static Attribute<Double> convertToDouble(Attribute<CurrencyValue> attribute, Currency to, CurrencyAttribute rates) {
        Attribute<Double> result = new Attribute<>(attribute.getName(), attribute.getDescription(), attribute.getDate(), UnitType.NUMBER);
        attribute.getTags().forEach(result::addTag);
        for (Map.Entry<Asset, CurrencyValue> e : attribute.entrySet()) {
            Double r = rate(e.getValue().getCurrency(), to, rates);
            if (r != null) {
                result.put(e.getKey(), e.getValue().getValue() * r);
            }
        }
        return result;
    }
}
