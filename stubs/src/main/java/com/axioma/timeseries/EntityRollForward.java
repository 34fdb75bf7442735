/* Stand-in for the data platform's library: finds the latest stored portfolio, benchmark or prices within a look-back and rolls them to the date with asset returns. */
package com.axioma.timeseries;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyValue;
import com.axioma.timeseries.returns.AssetReturnCalculator;
import com.axioma.timeseries.returns.AssetReturnCalculatorFactory;
import com.axioma.timeseries.returns.AssetReturnStrategy;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import org.joda.time.LocalDate;

public final class EntityRollForward {
    private EntityRollForward() {
    }

    private static LocalDate last(SortedSet<LocalDate> dates) {
        return dates == null || dates.isEmpty() ? null : dates.last();
    }

    public static RollForwardElement<AbstractPortfolio> getPortfolio(IDataController dc, String name, LocalDate date, int days,
            AssetReturnCalculator calc, Currency numeraire) {
        LocalDate d0 = last(dc.getPortfolioDates(name, date.minusDays(days), date));
        AbstractPortfolio p = d0 == null ? null : dc.getPortfolio(name, d0);
        if (p == null || d0.equals(date)) {
            return new RollForwardElement<>(p);
        }
        AbstractPortfolio rolled = AbstractPortfolio.of(name, p.getDescription(), date, roll(p.getHoldings(), d0, date, calc, numeraire));
        rolled.setSpecificReferenceValue(p.getSpecificReferenceValue());
        rolled.setReferenceValueType(p.getReferenceValueType());
        return new RollForwardElement<>(rolled);
    }

    public static RollForwardElement<Attribute<Object>> getBenchmark(IDataController dc, String name, LocalDate date, int days,
            AssetReturnCalculator calc, Currency numeraire) {
        LocalDate d0 = last(dc.getAttributeDates(name, date.minusDays(days), date));
        Attribute<?> a = d0 == null ? null : dc.getAttribute(name, d0);
        return new RollForwardElement<>(a == null ? null : roll(a, d0, date, calc, numeraire));
    }

    /**
     * The price attribute on the date for the assets (all when null); assets without a price take their latest price
     * of the look-back days, grown by their cumulative return where the gross strategy has one.
     */
    public static RollForwardElement<Attribute<?>> getPriceAttribute(IDataController dc, String name, AssetReturnStrategy strategy,
            SortedSet<Asset> assets, LocalDate date, Integer days) {
        Attribute<?> now = dc.getAttribute(name, date, assets);
        Attribute<Object> result = now == null ? null : roll(now, date, date, null, null);
        Set<Asset> missing = assets == null ? null : new TreeSet<>(assets);
        if (missing != null && now != null) {
            missing.removeAll(now.keySet());
        }
        for (int i = 1; i <= (days == null ? 0 : days) && (missing == null ? result == null : !missing.isEmpty()); i++) {
            LocalDate d0 = date.minusDays(i);
            Attribute<?> old = dc.getAttribute(name, d0, missing);
            if (old == null) {
                continue;
            }
            if (result == null) {
                result = new Attribute<>(name, old.getDescription(), date, old.getUnitType());
            }
            Map<Asset, CurrencyValue> growth = AssetReturnCalculatorFactory.getAssetReturnCalculator(strategy, name, dc, 0)
                    .getGrowth(old.keySet(), d0, date, strategy != AssetReturnStrategy.GROSS_RETURN);
            for (Map.Entry<Asset, ?> e : old.entrySet()) {
                result.put(e.getKey(), grow(e.getValue(), growth.get(e.getKey())));
            }
            if (missing != null) {
                missing.removeAll(old.keySet());
            }
        }
        return new RollForwardElement<>(result);
    }

    private static Object grow(Object value, CurrencyValue growth) {
        if (growth == null || !(value instanceof CurrencyValue) || !growth.getCurrency().equals(((CurrencyValue) value).getCurrency())) {
            return value;
        }
        return new CurrencyValue(growth.getCurrency(), ((CurrencyValue) value).getValue() * growth.getValue());
    }

    /**
     * Holdings of d0 moved to d1: weights grow with base-currency returns (keeping their sum), amounts and prices with
     * local growth, share counts with total over price growth (reinvested income and splits).
     */
    @SuppressWarnings("unchecked")
    private static Attribute<Object> roll(Attribute<?> a, LocalDate d0, LocalDate d1, AssetReturnCalculator calc, Currency numeraire) {
        Attribute<Object> r = new Attribute<>(a.getName(), a.getDescription(), d1, a.getUnitType());
        a.getTags().forEach(r::addTag);
        ((Attribute<Object>) a).entrySet().forEach(e -> r.put(e.getKey(), e.getValue()));
        if (calc == null || d0.equals(d1)) {
            return r;
        }
        switch (a.getUnitType()) {
            case NUMBER:
                Attribute<CurrencyValue> returns = calc.calculateAssetPeriodBaseCurrencyReturns(a.keySet(), d0, d1, numeraire);
                double before = 0;
                double after = 0;
                for (Map.Entry<Asset, Object> e : r.entrySet()) {
                    CurrencyValue ret = returns.get(e.getKey());
                    double w = (Double) e.getValue();
                    before += w;
                    e.setValue(w * (1 + (ret == null ? 0 : ret.getValue())));
                    after += (Double) e.getValue();
                }
                double scale = after == 0 ? 1 : before / after;
                r.entrySet().forEach(e -> e.setValue((Double) e.getValue() * scale));
                break;
            case SHARES:
                Map<Asset, CurrencyValue> total = calc.getGrowth(a.keySet(), d0, d1, false);
                Map<Asset, CurrencyValue> price = calc.getGrowth(a.keySet(), d0, d1, true);
                for (Map.Entry<Asset, Object> e : r.entrySet()) {
                    if (total.containsKey(e.getKey()) && price.containsKey(e.getKey())) {
                        e.setValue((Double) e.getValue() * total.get(e.getKey()).getValue() / price.get(e.getKey()).getValue());
                    }
                }
                break;
            case CURRENCY:
            case PRICE:
                Map<Asset, CurrencyValue> growth = calc.getGrowth(a.keySet(), d0, d1, false);
                r.entrySet().forEach(e -> e.setValue(grow(e.getValue(), growth.get(e.getKey()))));
                break;
            default:
                break;
        }
        return r;
    }
}
