/* Stand-in for the data platform's library: a portfolio of amounts in currencies. */
package com.axioma.model.account;

import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.compute.DefaultErrorHandler;
import com.axioma.model.currency.Converter;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import org.joda.time.LocalDate;

public class CurrencyBasedPortfolio extends AbstractPortfolio {
    public CurrencyBasedPortfolio(String name, String description, LocalDate date, Attribute<CurrencyValue> holdings) {
        super(name, description, date, holdings);
    }

    public CurrencyValue getReferenceValue(Currency currency, CurrencyAttribute rates) {
        return computeReferenceValue(null, currency, rates, DefaultErrorHandler.getStrictErrorHandler());
    }

    @Override
    protected Double value(Asset asset, Object holding, Attribute<CurrencyValue> prices, Currency currency, CurrencyAttribute rates) {
        return Converter.convert((CurrencyValue) holding, currency, rates).getValue();
    }
}
