/* Stand-in for the data platform's library: unit of attribute values (NUMBER/SHARES: Double, CURRENCY/PRICE: CurrencyValue, TEXT: String). */
package com.axioma.model;

import java.util.EnumSet;
import java.util.Set;

public enum UnitType {
    NUMBER, CURRENCY, PRICE, SHARES, TEXT;

    public static final Set<UnitType> CURRENCY_VALUE_UNITS = EnumSet.of(CURRENCY, PRICE);
    public static final Set<UnitType> DOUBLE_UNITS = EnumSet.of(NUMBER, SHARES);
    public static final Set<UnitType> STRING_UNITS = EnumSet.of(TEXT);

    public String getName() {
        return name();
    }
}
