/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): one past sale of a tax lot. */
package com.bravivex.portfolioprecision2;

import java.util.GregorianCalendar;

/**
 * One past sale of a tax lot (wash-sale data) of an Asset.
 */
public class TaxTransactionLot {

    private final String id_;
    private final double shares_;
    private final GregorianCalendar date_;
    private final double price_;
    private final GregorianCalendar transactionDate_;
    private final double transactionPrice_;
    private double optimizedShares_;

    TaxTransactionLot(String id, double shares, GregorianCalendar date, double price,
            GregorianCalendar transactionDate, double transactionPrice) {
        id_ = id;
        shares_ = shares;
        date_ = (GregorianCalendar) date.clone();
        price_ = price;
        transactionDate_ = (GregorianCalendar) transactionDate.clone();
        transactionPrice_ = transactionPrice;
        optimizedShares_ = shares;
    }

    /**
     * @return the purchase date
     */
    public GregorianCalendar getDate() {
        return (GregorianCalendar) date_.clone();
    }

    /**
     * @return the lot ID
     */
    public String getID() {
        return id_;
    }

    /**
     * @return the lot's shares after the solve (the given shares unless the solver changed them)
     */
    public double getOptimizedShares() {
        return optimizedShares_;
    }

    /**
     * @return the purchase price
     */
    public double getPrice() {
        return price_;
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

    double getShares() {
        return shares_;
    }

    void setOptimizedShares(double shares) {
        optimizedShares_ = shares;
    }
}
