/* Stand-in for the data platform's library: an attribute (e.g. prices) per asset, amounts converted to the base currency. */
package com.axioma.ati.analytics.asset;

import com.axioma.ati.AnalyticsContext;
import com.axioma.ati.EvaluationContext;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.timeseries.EntityRollForward;
import java.util.Map;

public class AttributeLookupAsBaseCurrencyAssetDouble extends AssetDoubleAnalytic {
    private final String attributeName;

    public AttributeLookupAsBaseCurrencyAssetDouble(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context) {
        AnalyticsContext c = context.getAnalyticsContext();
        Attribute<?> a = EntityRollForward.getPriceAttribute(c.getDataController(), attributeName, c.getReturnStrategy(), null, c.getDate(),
                c.getLookBackDays()).getRollForwardObject();
        return context.inBaseCurrency(a);
    }
}
