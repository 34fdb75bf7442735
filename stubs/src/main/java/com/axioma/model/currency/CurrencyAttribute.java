/* Stand-in for the data platform's library: a value per currency on a date, e.g. the "Exchange Rate" attribute (value of one unit of the currency in a common unit). */
package com.axioma.model.currency;

import com.axioma.model.AbstractIdentity;
import java.util.HashMap;
import java.util.Map;

public class CurrencyAttribute extends AbstractIdentity {
    private final Map<Currency, Double> values = new HashMap<>();

    public CurrencyAttribute(String name) {
        super(name, name);
    }

    public Double get(Currency currency) {
        return values.get(currency);
    }

    public void put(Currency currency, double value) {
        values.put(currency, value);
    }
}
