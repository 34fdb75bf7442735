/*
 * A record of one purchase lot of an asset. The constructors check the asset, buy date and price,
 * and store the date truncated to the start of its day. The getters return the fields, and the
 * date comes back as a copy. equals and hashCode work as a pair: both treat a blank identity as
 * null and both use asset, day and identity, while equals also requires price and shares to differ
 * by amounts Unit.isTinyHolding accepts.
 */
package com.bravivex.portfolioprecision;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.time.DateUtils;

public class HoldingLot
{

    private Asset asset;
    private Date buyDate;    
    private double shares;
    private double price;
    private String identity;

    /**
     * Create Holding lot
     * @param asset
     * @param buy
     * @param shares
     * @param price
     */
    public HoldingLot(Asset asset, Date buy, double shares, double price)
    {
        // No identity is given here, so equals and hashCode treat this lot like any other lot
        // whose identity is blank.
        this(null, asset, buy, shares, price);
    }

    /**
     * Create Holding lot
     * @param identity
     * @param asset
     * @param buy
     * @param shares
     * @param price
     */
    public HoldingLot(String identity, Asset asset, Date buy, double shares, double price)
    {
        // The checks run in this order, so a null asset fails before isValid is called on it.
        // Shares are not checked and may be zero or negative, and a price of exactly zero passes.
        if (asset == null) {
            throw new IllegalArgumentException("Asset can't be null");
        }
        if (buy == null) {
            throw new IllegalArgumentException("Date can't be null");
        }
        if (asset.isValid() == false) { 
            throw new IllegalArgumentException("asset must be valid");
        }
        if (price < 0) {
            throw new IllegalArgumentException("Price must be positive");
        }

        this.asset = asset;
        // The date is kept truncated to the day, so two buys on the same day at different times
        // get equal buy dates and hash alike.
        this.buyDate = getSimpleDate(buy);
        this.shares = shares;
        this.price = price;
        this.identity = identity;
    }

    /**
     * @return the asset
     */
    public Asset getAsset()
    {
        return this.asset;
    }

    /**
     * @return the buyDate
     */
    public Date getBuyDate()
    {
        // Returns a copy, so a caller that changes it can't alter this lot's date or its hash
        // code.
        return (Date)buyDate.clone();
    }

    /**
     * @return the number of shares
     */
    public double getShares()
    {
        return this.shares;
    }

    /**
     * @return the price
     */
    public double getPrice()
    {
        return this.price;
    }

    /**
     * @return the identity
     */
    public String getIdentity()
    {
        return this.identity;
    }

    @Override
    public boolean equals(Object o)
    {        
        if (o instanceof HoldingLot) {            
            HoldingLot hl = (HoldingLot)o;            
            // Null, empty and whitespace-only identities all map to null here, so such lots
            // compare equal to each other when every other field matches.
            String lotId = StringUtils.isBlank(getIdentity()) ? null : getIdentity();
            String olotId = StringUtils.isBlank(hl.getIdentity()) ? null : hl.getIdentity();
            return new EqualsBuilder()
            .append(hl.getAsset(), getAsset())
            .append(hl.getBuyDate(), getBuyDate())
            .append(olotId, lotId)
            .isEquals() &&
            Unit.isTinyHolding(hl.getPrice() - getPrice()) &&
            Unit.isTinyHolding(hl.getShares() - getShares());
        }
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        String lotId = StringUtils.isBlank(getIdentity()) ? null : getIdentity();
        
        // Price and shares are left out of the hash, because equals matches them only within
        // a tolerance.
        return new HashCodeBuilder(17,31)
        .append(getAsset().hashCode()) 
        .append(getBuyDate().hashCode())
        .append(lotId)
        .toHashCode();
    }

    
    /**
     * Clears hours, minutes, seconds and milliseconds in the default time zone; for example,
     * 14:35:10 on a given day becomes 00:00:00.000 on that same day.
     */
    private static Date getSimpleDate(Date date){
        return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
    }


}
