package com.bravivex.utilities.reportformatting;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

/**
 * Settings of the default locale used in reports.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * @return the ISO 4217 code of the default locale's currency, or "USD" when the locale has none
     */
    public static String getCurrencyName() {
        try {
            Currency currency = Currency.getInstance(Locale.getDefault());
            return currency == null ? "USD" : currency.getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return "USD";
        }
    }

    /**
     * The list separator that spreadsheet programs expect in CSV files: ";" where the default
     * locale writes decimals with a comma, "," elsewhere.
     *
     * @return the separator
     */
    public static String getSystemListSeparator() {
        return DecimalFormatSymbols.getInstance().getDecimalSeparator() == ',' ? ";" : ",";
    }
}
