/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): one past sale of a tax lot. */
package com.bravivex.portfolioprecision2;

import java.util.GregorianCalendar;

/**
 * One past sale of a tax lot (wash-sale data) of an Asset.
 */
public class TaxTransactionLot extends TaxHoldingLot {

    private final GregorianCalendar transactionDate_;
    private final double transactionPrice_;

    TaxTransactionLot(String id, double shares, GregorianCalendar date, double price,
            GregorianCalendar transactionDate, double transactionPrice) {
        super(id, shares, date, price);
        transactionDate_ = (GregorianCalendar) transactionDate.clone();
        transactionPrice_ = transactionPrice;
    }

    /**
     * @return the sale date
     */
    public GregorianCalendar getTransactionDate() {
        return (GregorianCalendar) transactionDate_.clone();
    }

    /**
     * @return the sale price
     */
    public double getTransactionPrice() {
        return transactionPrice_;
    }
}
