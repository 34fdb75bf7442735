/* Stand-in for the data platform's library: arithmetic of analytics. */
package com.axioma.ati.analytics;

public enum ArithmeticOperator {
    MULTIPLY, DIVIDE;

    /** The result, or null where it is undefined (division by zero). */
    public Double apply(double a, double b) {
        return this == MULTIPLY ? Double.valueOf(a * b) : b == 0 ? null : Double.valueOf(a / b);
    }
}
