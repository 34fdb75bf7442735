/* Stand-in for the data platform's library: evaluates analytics in an AnalyticsContext. */
package com.axioma.ati;

import com.axioma.ati.analytics.Analytic;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Converter;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import com.axioma.timeseries.returns.ExchangeRateProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EvaluationContext {
    private final AnalyticsContext context;

    public EvaluationContext(AnalyticsContext context) {
        this.context = context;
    }

    public AnalyticsContext getAnalyticsContext() {
        return context;
    }

    /** The analytic's value; a per-asset result is restricted to 'assets' unless that is null. */
    public Object evaluate(Analytic<?> analytic, Set<Asset> assets) {
        Object result = analytic.evaluate(this);
        if (assets != null && result instanceof Map) {
            ((Map<?, ?>) result).keySet().retainAll(assets);
        }
        return result;
    }

    public Currency getBaseCurrency() {
        Currency c = context.getDataController().getCurrency(context.getBaseCurrency());
        return c != null ? c : new Currency(context.getBaseCurrency(), null);
    }

    /** Numbers as they are, amounts in the base currency (assets without an exchange rate are left out). */
    public Map<Asset, Double> inBaseCurrency(Attribute<?> attribute) {
        Map<Asset, Double> result = new HashMap<>();
        if (attribute == null) {
            return result;
        }
        Currency base = getBaseCurrency();
        CurrencyAttribute rates = ExchangeRateProvider.lookBack(context.getDataController(), context.getExchangeRateAttribute(),
                context.getDate(), context.getLookBackDays());
        for (Map.Entry<Asset, ?> e : attribute.entrySet()) {
            try {
                Object v = e.getValue();
                result.put(e.getKey(), v instanceof CurrencyValue ? Converter.convert((CurrencyValue) v, base, rates).getValue() : (Double) v);
            } catch (IllegalArgumentException ex) {
                continue;
            }
        }
        return result;
    }
}
