/* Stand-in for the data platform's library: settings of an analytics evaluation (data, date, base currency, attribute names, look-back). */
package com.axioma.ati;

import com.axioma.idatacontroller.IDataController;
import com.axioma.timeseries.returns.AssetReturnStrategy;
import org.joda.time.LocalDate;

public class AnalyticsContext {
    private final IDataController dataController;
    private final LocalDate date;
    private final String baseCurrency;
    private final String priceAttribute;
    private final String exchangeRateAttribute;
    private final String descriptionAttribute;
    private final AssetReturnStrategy returnStrategy;
    private final int lookBackDays;

    public AnalyticsContext(IDataController dataController, LocalDate date, String baseCurrency, String priceAttribute,
            String exchangeRateAttribute, String descriptionAttribute, AssetReturnStrategy returnStrategy, int lookBackDays) {
        this.dataController = dataController;
        this.date = date;
        this.baseCurrency = baseCurrency;
        this.priceAttribute = priceAttribute;
        this.exchangeRateAttribute = exchangeRateAttribute;
        this.descriptionAttribute = descriptionAttribute;
        this.returnStrategy = returnStrategy;
        this.lookBackDays = lookBackDays;
    }

    public IDataController getDataController() {
        return dataController;
    }

    public LocalDate getDate() {
        return date;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    public String getPriceAttribute() {
        return priceAttribute;
    }

    public String getExchangeRateAttribute() {
        return exchangeRateAttribute;
    }

    public AssetReturnStrategy getReturnStrategy() {
        return returnStrategy;
    }

    public int getLookBackDays() {
        return lookBackDays;
    }
}
