/* Stand-in for the data platform's library: per-asset arithmetic of an asset analytic with an asset analytic or a number. */
package com.axioma.ati.analytics.asset;

import com.axioma.ati.EvaluationContext;
import com.axioma.ati.analytics.Analytic;
import com.axioma.ati.analytics.ArithmeticOperator;
import com.axioma.model.asset.Asset;
import java.util.HashMap;
import java.util.Map;

public class AssetArithmeticOperationAnalytic extends AssetDoubleAnalytic {
    private final AssetDoubleAnalytic left;
    private final Analytic<?> right;
    private final ArithmeticOperator operator;

    public AssetArithmeticOperationAnalytic(AssetDoubleAnalytic left, Analytic<?> right, ArithmeticOperator operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    /** Assets of the left side for which the right side has a value and the result is defined. */
    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context) {
        Object r = right.evaluate(context);
        Map<Asset, Double> result = new HashMap<>();
        left.evaluate(context).forEach((asset, v) -> {
            Object rv = r instanceof Map ? ((Map<?, ?>) r).get(asset) : r;
            Double x = rv == null ? null : operator.apply(v, (Double) rv);
            if (x != null) {
                result.put(asset, x);
            }
        });
        return result;
    }
}
