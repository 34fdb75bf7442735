/* Stand-in for the data platform's library: portfolio to resource object. */
package com.axioma.datalayer.transform;

import com.axioma.datalayer.ro.AttributeRO;
import com.axioma.datalayer.ro.PortfolioRO;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.CurrencyValue;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.collections.Transformer;

public final class PortfolioTransformations {
    private PortfolioTransformations() {
    }

    /** AbstractPortfolio to PortfolioRO; currency amounts become numbers. */
    public static final Transformer PortfolioToROv1 = input -> {
        AbstractPortfolio p = (AbstractPortfolio) input;
        Attribute<?> h = p.getHoldings();
        Map<String, Object> values = new LinkedHashMap<>();
        h.entrySet().forEach(e -> values.put(e.getKey().getSymbol(),
                e.getValue() instanceof CurrencyValue ? ((CurrencyValue) e.getValue()).getValue() : e.getValue()));
        return new PortfolioRO(p.getName(), p.getDescription(), String.valueOf(p.getDate()),
                new AttributeRO(h.getName(), h.getUnitType().getName(), values));
    };
}
