/* Stand-in for the data platform's library: asset returns between two dates, in local or base currency; a custom calculator serves given returns. */
package com.axioma.timeseries.returns;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Converter;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.joda.time.LocalDate;

public class AssetReturnCalculator {
    private final AssetReturnStrategy strategy;
    private final String priceName;
    private final IDataController dc;
    private final Attribute<CurrencyValue> customReturns;
    private final ExchangeRateProvider rates;

    AssetReturnCalculator(AssetReturnStrategy strategy, String priceName, IDataController dc, int lookBack,
            Attribute<CurrencyValue> customReturns) {
        this.strategy = strategy;
        this.priceName = priceName;
        this.dc = dc;
        this.customReturns = customReturns;
        this.rates = new ExchangeRateProvider(dc, lookBack);
    }

    public AssetReturnStrategy getAssetReturnStrategy() {
        return strategy;
    }

    public ExchangeRateProvider getExchangeRateProvider() {
        return rates;
    }

    /**
     * Local-currency growth (1 + return) per asset from 'from' to 'to', with the asset's currency: from the ratio of
     * "market.Cumulative Return" values (gross strategy, unless priceOnly) or else of prices.
     */
    public Map<Asset, CurrencyValue> getGrowth(Set<Asset> assets, LocalDate from, LocalDate to, boolean priceOnly) {
        Map<Asset, CurrencyValue> growth = new HashMap<>();
        if (strategy == AssetReturnStrategy.GROSS_RETURN && !priceOnly) {
            ratios(growth, "market.Cumulative Return", assets, from, to);
        }
        ratios(growth, priceName, assets, from, to);
        return growth;
    }

    private void ratios(Map<Asset, CurrencyValue> growth, String name, Set<Asset> assets, LocalDate from, LocalDate to) {
        Attribute<?> a0 = dc.getAttribute(name, from, assets);
        Attribute<?> a1 = dc.getAttribute(name, to, assets);
        if (a0 == null || a1 == null) {
            return;
        }
        for (Asset asset : a0.keySet()) {
            Object v0 = a0.get(asset);
            Object v1 = a1.get(asset);
            if (!growth.containsKey(asset) && v0 instanceof CurrencyValue && v1 instanceof CurrencyValue
                    && ((CurrencyValue) v0).getCurrency().equals(((CurrencyValue) v1).getCurrency())
                    && ((CurrencyValue) v0).getValue() != 0) {
                growth.put(asset, new CurrencyValue(((CurrencyValue) v0).getCurrency(),
                        ((CurrencyValue) v1).getValue() / ((CurrencyValue) v0).getValue()));
            }
        }
    }

    /** Returns in the numeraire (value = return as a fraction) of the assets that have them. */
    public Attribute<CurrencyValue> calculateAssetPeriodBaseCurrencyReturns(Set<Asset> assets, LocalDate from, LocalDate to,
            Currency numeraire) {
        Attribute<CurrencyValue> result = new Attribute<>("Period Return", "Period Return", to, UnitType.CURRENCY);
        if (customReturns != null) {
            assets.stream().filter(customReturns::containsAsset).forEach(a -> result.put(a, customReturns.get(a)));
            return result;
        }
        CurrencyAttribute fx0 = rates.getExchangeRates(from);
        CurrencyAttribute fx1 = rates.getExchangeRates(to);
        for (Map.Entry<Asset, CurrencyValue> e : getGrowth(assets, from, to, false).entrySet()) {
            CurrencyValue one = new CurrencyValue(e.getValue().getCurrency(), 1);
            try {
                double fx = Converter.convert(one, numeraire, fx1).getValue() / Converter.convert(one, numeraire, fx0).getValue();
                result.put(e.getKey(), new CurrencyValue(numeraire, e.getValue().getValue() * fx - 1));
            } catch (IllegalArgumentException ex) {
                continue;
            }
        }
        return result;
    }

    /** Values rolled between the two dates (earlier to later) with the base-currency returns, in the numeraire. */
    public Map<Asset, CurrencyValue> applyCorporateActions(Attribute<CurrencyValue> holdings, LocalDate date1, LocalDate date2,
            Currency numeraire) {
        LocalDate from = date1.isBefore(date2) ? date1 : date2;
        LocalDate to = date1.isBefore(date2) ? date2 : date1;
        Attribute<CurrencyValue> returns = calculateAssetPeriodBaseCurrencyReturns(holdings.keySet(), from, to, numeraire);
        CurrencyAttribute fx = rates.getExchangeRates(from);
        Map<Asset, CurrencyValue> rolled = new HashMap<>();
        for (Map.Entry<Asset, CurrencyValue> e : holdings.entrySet()) {
            CurrencyValue r = returns.get(e.getKey());
            double v = Converter.convert(e.getValue(), numeraire, fx).getValue();
            rolled.put(e.getKey(), new CurrencyValue(numeraire, v * (1 + (r == null ? 0 : r.getValue()))));
        }
        return rolled;
    }
}
