/* Stand-in for the data platform's library: what CompositeAssetExpander needs from its caller. */
package com.axioma.datacontroller.util;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Currency;
import org.joda.time.LocalDate;

public interface ICompositeExpandHelper {
    Currency getAssetCurrency(Asset asset, LocalDate date);

    /** The constituent weights held in the named attribute, or null. */
    Attribute<Double> getUnderlyingAttribute(String attributeName, LocalDate date, Currency compositeCurrency);

    IDataController getDataController();

    int getNumRollForwardDays();
}
