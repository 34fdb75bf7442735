/* Stand-in for the data platform's library: a portfolio of weights; its net value is the sum of the weights. */
package com.axioma.model.account;

import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.compute.DefaultErrorHandler;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import org.joda.time.LocalDate;

public class WeightBasedPortfolio extends AbstractPortfolio {
    public WeightBasedPortfolio(String name, String description, LocalDate date, Attribute<Double> holdings) {
        super(name, description, date, holdings);
    }

    public CurrencyValue getReferenceValue(Currency currency, CurrencyAttribute rates) {
        return computeReferenceValue(null, currency, rates, DefaultErrorHandler.getStrictErrorHandler());
    }

    @Override
    protected Double value(Asset asset, Object holding, Attribute<CurrencyValue> prices, Currency currency, CurrencyAttribute rates) {
        return (Double) holding;
    }
}
