/* Stand-in for the data platform's library: the "Exchange Rate" attribute of a date, or of the latest earlier date within the look-back. */
package com.axioma.timeseries.returns;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.currency.CurrencyAttribute;
import org.joda.time.LocalDate;

public class ExchangeRateProvider {
    private final IDataController dc;
    private final int lookBack;

    public ExchangeRateProvider(IDataController dc, Integer lookBack) {
        this.dc = dc;
        this.lookBack = lookBack == null ? 0 : lookBack;
    }

    public CurrencyAttribute getExchangeRates(LocalDate date) {
        return lookBack(dc, "Exchange Rate", date, lookBack);
    }

    /** The named currency attribute on the date or the latest of the 'days' days before, or null. */
    public static CurrencyAttribute lookBack(IDataController dc, String name, LocalDate date, int days) {
        for (int i = 0; i <= days; i++) {
            CurrencyAttribute a = dc.getCurrencyAttribute(name, date.minusDays(i));
            if (a != null) {
                return a;
            }
        }
        return null;
    }
}
