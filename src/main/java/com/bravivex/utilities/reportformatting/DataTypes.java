package com.bravivex.utilities.reportformatting;

/**
 * The data types of report cells, which decide how a value is shown.
 */
public final class DataTypes {

    /** Text, shown as it is. */
    public static final String TEXT = "Text";
    /** A number with four decimals. */
    public static final String NUMBER = "Number";
    /** A whole number with grouping. */
    public static final String INTEGER = "Integer";
    /** A fraction shown as a percentage: 0.05 shows as 5.00%. */
    public static final String PERCENT = "Percent";
    /** A money amount with grouping and two decimals. */
    public static final String CURRENCY = "Currency";
    /** A share count with grouping and two decimals. */
    public static final String SHARES = "Shares";

    private DataTypes() {
    }
}
