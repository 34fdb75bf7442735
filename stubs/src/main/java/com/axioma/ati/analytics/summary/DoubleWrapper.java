/* Stand-in for the data platform's library: a constant number as an analytic. */
package com.axioma.ati.analytics.summary;

import com.axioma.ati.EvaluationContext;
import com.axioma.ati.analytics.Analytic;

public class DoubleWrapper implements Analytic<Double> {
    private final double value;

    public DoubleWrapper(double value) {
        this.value = value;
    }

    @Override
    public Double evaluate(EvaluationContext context) {
        return value;
    }
}
