/* Stand-in for the data platform's library: an amount in a currency. */
package com.axioma.model.currency;

public class CurrencyValue {
    private final Currency currency;
    private final double value;

    public CurrencyValue(Currency currency, double value) {
        this.currency = currency;
        this.value = value;
    }

    public Currency getCurrency() {
        return currency;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + " " + currency;
    }
}
