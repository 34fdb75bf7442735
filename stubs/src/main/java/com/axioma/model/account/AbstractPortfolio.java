/* Stand-in for the data platform's library: a stored portfolio on a date; its holdings are an attribute of the portfolio's name. */
package com.axioma.model.account;

import com.axioma.model.AbstractIdentity;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.compute.DefaultErrorHandler;
import com.axioma.model.currency.Converter;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import org.joda.time.LocalDate;

public abstract class AbstractPortfolio extends AbstractIdentity {
    private final LocalDate date;
    private final Attribute<?> holdings;
    private ReferenceValueType referenceValueType;
    private CurrencyValue specificReferenceValue;

    protected AbstractPortfolio(String name, String description, LocalDate date, Attribute<?> holdings) {
        super(name, description);
        this.date = date;
        this.holdings = holdings;
    }

    /** A portfolio of the kind that fits the holdings' unit: SHARES, NUMBER (weights) or CURRENCY (amounts). */
    @SuppressWarnings("unchecked")
    public static AbstractPortfolio of(String name, String description, LocalDate date, Attribute<?> holdings) {
        switch (holdings.getUnitType()) {
            case SHARES:
                return new ShareBasedPortfolio(name, description, date, (Attribute<Double>) holdings);
            case NUMBER:
                return new WeightBasedPortfolio(name, description, date, (Attribute<Double>) holdings);
            case CURRENCY:
                return new CurrencyBasedPortfolio(name, description, date, (Attribute<CurrencyValue>) holdings);
            default:
                throw new IllegalArgumentException("No portfolio holds " + holdings.getUnitType() + " values");
        }
    }

    public LocalDate getDate() {
        return date;
    }

    public Attribute<?> getHoldings() {
        return holdings;
    }

    public SortedSet<Asset> getAssets() {
        return holdings.getAssets();
    }

    public Set<Tag> getTags() {
        return holdings.getTags();
    }

    public void addTag(Tag tag) {
        holdings.addTag(tag);
    }

    public ReferenceValueType getReferenceValueType() {
        return referenceValueType;
    }

    public void setReferenceValueType(ReferenceValueType type) {
        referenceValueType = type;
    }

    public CurrencyValue getSpecificReferenceValue() {
        return specificReferenceValue;
    }

    public void setSpecificReferenceValue(CurrencyValue value) {
        specificReferenceValue = value;
    }

    /** The set type, else SPECIFIC_VALUE when a specific value is set, else NET_VALUE. */
    public ReferenceValueType getEffectiveReferenceValueType() {
        if (referenceValueType != null) {
            return referenceValueType;
        }
        return specificReferenceValue != null ? ReferenceValueType.SPECIFIC_VALUE : ReferenceValueType.NET_VALUE;
    }

    public CurrencyValue computeReferenceValue(Attribute<CurrencyValue> prices, Currency currency, CurrencyAttribute rates,
            DefaultErrorHandler handler) {
        return computeReferenceValue(prices, currency, rates, getEffectiveReferenceValueType(), handler);
    }

    /** The specific value in 'currency', or for NET_VALUE the sum of the holdings' values in 'currency'. */
    public CurrencyValue computeReferenceValue(Attribute<CurrencyValue> prices, Currency currency, CurrencyAttribute rates,
            ReferenceValueType type, DefaultErrorHandler handler) {
        if (type != ReferenceValueType.NET_VALUE && specificReferenceValue != null) {
            return Converter.convert(specificReferenceValue, currency, rates);
        }
        double sum = 0;
        for (Map.Entry<Asset, ?> e : holdings.entrySet()) {
            try {
                Double v = value(e.getKey(), e.getValue(), prices, currency, rates);
                if (v == null) {
                    handler.error("No price for asset " + e.getKey() + " in portfolio " + getName());
                } else {
                    sum += v;
                }
            } catch (IllegalArgumentException ex) {
                handler.error(ex.getMessage() + " (asset " + e.getKey() + " in portfolio " + getName() + ")");
            }
        }
        return new CurrencyValue(currency, sum);
    }

    /** Value of one holding in 'currency', or null when a needed price is missing. */
    protected abstract Double value(Asset asset, Object holding, Attribute<CurrencyValue> prices, Currency currency,
            CurrencyAttribute rates);
}
