/* Stand-in for the data platform's library: a portfolio of share counts. */
package com.axioma.model.account;

import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.compute.DefaultErrorHandler;
import com.axioma.model.currency.Converter;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import org.joda.time.LocalDate;

public class ShareBasedPortfolio extends AbstractPortfolio {
    public ShareBasedPortfolio(String name, String description, LocalDate date, Attribute<Double> holdings) {
        super(name, description, date, holdings != null ? holdings : new Attribute<Double>(name, description, date, UnitType.SHARES));
    }

    @SuppressWarnings("unchecked")
    public void addAsset(Asset asset, double shares) {
        ((Attribute<Double>) getHoldings()).put(asset, shares);
    }

    public CurrencyValue getReferenceValue(Attribute<CurrencyValue> prices, Currency currency, CurrencyAttribute rates,
            DefaultErrorHandler handler) {
        return computeReferenceValue(prices, currency, rates, handler);
    }

    @Override
    protected Double value(Asset asset, Object holding, Attribute<CurrencyValue> prices, Currency currency, CurrencyAttribute rates) {
        CurrencyValue price = prices == null ? null : prices.get(asset);
        return price == null ? null : (Double) holding * Converter.convert(price, currency, rates).getValue();
    }
}
