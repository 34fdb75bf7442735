/* Stand-in for the data platform's library: an expression evaluated in an EvaluationContext. */
package com.axioma.ati.analytics;

import com.axioma.ati.EvaluationContext;

public interface Analytic<T> {
    T evaluate(EvaluationContext context);
}
