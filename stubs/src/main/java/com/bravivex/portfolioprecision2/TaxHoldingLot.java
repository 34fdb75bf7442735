/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): one tax lot held. */
package com.bravivex.portfolioprecision2;

import java.util.GregorianCalendar;

/**
 * One tax lot held by an Asset.
 */
public class TaxHoldingLot {

    private final String id_;
    private final double shares_;
    private final GregorianCalendar date_;
    private final double price_;
    private double optimizedShares_;

    TaxHoldingLot(String id, double shares, GregorianCalendar date, double price) {
        id_ = id;
        shares_ = shares;
        date_ = (GregorianCalendar) date.clone();
        price_ = price;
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
     * @return the shares left in the lot after the solve (the initial shares before lot assignment)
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

    double getShares() {
        return shares_;
    }

    void setOptimizedShares(double shares) {
        optimizedShares_ = shares;
    }
}
