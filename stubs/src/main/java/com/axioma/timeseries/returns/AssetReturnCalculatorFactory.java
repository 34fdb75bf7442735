/* Stand-in for the data platform's library: makes return calculators. */
package com.axioma.timeseries.returns;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.CurrencyValue;

public final class AssetReturnCalculatorFactory {
    private AssetReturnCalculatorFactory() {
    }

    public static AssetReturnCalculator getAssetReturnCalculator(AssetReturnStrategy strategy, String priceName, IDataController dc,
            int lookBack) {
        return new AssetReturnCalculator(strategy, priceName, dc, lookBack, null);
    }

    /** A calculator whose base-currency returns are the given ones. */
    public static AssetReturnCalculator getCustomAssetReturnCalculator(String priceName, IDataController dc,
            Attribute<CurrencyValue> returns, int lookBack) {
        return new AssetReturnCalculator(AssetReturnStrategy.GROSS_RETURN, priceName, dc, lookBack, returns);
    }
}
