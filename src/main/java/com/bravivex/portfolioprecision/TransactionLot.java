package com.bravivex.portfolioprecision;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 
 * Each position consists of a set of one or more transaction lots. Each
 * transaction lot represents a greater or equal minimal number of units
 * of an asset were bought at a particular date at a fixed closing price
 * and sold at a particular date at a fixed closing price.
 * </p>
 *  An asset can have multiple transaction lots that reflect buys in different dates. 
 */
public class TransactionLot
{
	private Asset asset;
	/** Date to contain time zero 0:00:000*/
	private Date dateBuy;
	/** Date to contain time zero 0:00:000*/
	private Date dateSell;
	private double shares;
	private double priceBuy;
	private double priceSell;
	private String identity;
	
	public TransactionLot(Asset a, double sh, Date bd, double bp, Date sd, double sp)
	{
		this(null, a, sh, bd, bp, sd, sp);
	}
	
	public TransactionLot(String identity, Asset a, double sh, Date bd, double bp, Date sd, double sp)
	{
		// The asset must be non-null and valid, and both dates non-null. A buy price of 0 is
		// accepted, but a sell price must exceed 1e-6. Shares are not checked, and the identity
		// may be null.
		if (a==null)
			throw new IllegalArgumentException("Asset can't be null");
		if (bd==null)
			throw new IllegalArgumentException("Buy date can't be null");
		if (sd==null)
			throw new IllegalArgumentException("Sell date can't be null");
		if (!a.isValid())
			throw new IllegalArgumentException("asset must be valid");
		if (bp<0)
			throw new IllegalArgumentException("Buy price must be positive");
		if (Unit.isTinyHolding(sp)||sp<0)
			throw new IllegalArgumentException("Sell price must be positive");
		this.asset = a;
		this.shares = sh;
		// Times are truncated to midnight, so equals and hashCode compare lots by day only.
		this.dateBuy = getSimpleDate(bd);
		this.priceBuy = bp;
		this.dateSell = getSimpleDate(sd);
		this.priceSell = sp;
		this.identity = identity;
	}
	
	public Asset getAsset()
	{
		return asset;
	}
	
	/** @return shares */
	public double getShares()
	{
		return shares;
	}

	/** @return time zero 0:00:000 is guaranteed*/
	public Date getBuyDate()
	{
		// Returns a copy, because Date is mutable and the stored value must stay truncated.
		return (Date) dateBuy.clone();
	}

	/** @return buy price */
	public double getBuyPrice()
	{
		return priceBuy;
	}
	/** @return time zero 0:00:000 is guaranteed*/
	public Date getSellDate()
	{
		return (Date) dateSell.clone();
	}
	/** @return sell price */
	public double getSellPrice()
	{
		return priceSell;
	}

	/** @return lot identity/reference */
	public String getIdentity()
	{
		return identity;
	}

	/**
	 * Two TransationLot are the same if asset, buy and sell dates, buy and sell prices, shares and identity are the same 
	 */
	public boolean equals(Object o)
	{
		if(o instanceof TransactionLot)
		{
			TransactionLot tl=(TransactionLot)o;
			
			// Blank identities are treated as null, so null, "" and "  " all match.
			String lotId = StringUtils.isBlank(getIdentity())? null : getIdentity();
			String olotId = StringUtils.isBlank(tl.getIdentity())? null : tl.getIdentity();
			
			EqualsBuilder ebld = new EqualsBuilder()
			.append(tl.getAsset(), getAsset())
			.append(tl.getBuyDate(), getBuyDate())
			.append(tl.getSellDate(), getSellDate())
			.append(olotId, lotId);
			
			// Prices and shares match within TINY_HOLDING (1e-6) rather than exactly.
			return (ebld.isEquals() 
					&& Unit.isTinyHolding(tl.getBuyPrice()-getBuyPrice())
					&& Unit.isTinyHolding(tl.getSellPrice()-getSellPrice())
					&& Unit.isTinyHolding(tl.getShares()-getShares())
					);
		}
		else
			return false;
	}
	
	public int hashCode()
	{
      String lotId = StringUtils.isBlank(getIdentity())? null : getIdentity();
		
      // Prices and shares are left out, because equals matches them only within TINY_HOLDING.
      return new HashCodeBuilder(17, 31) // two randomly chosen prime numbers
		.append(getAsset().hashCode())
		.append(getBuyDate().hashCode())
		.append(getSellDate().hashCode())
		.append(lotId)
		.toHashCode();
	}

	/** zero out time component of the date */
	private static Date getSimpleDate(Date date)
	{
		// Truncation uses the default time zone.
		return DateUtils.truncate(date, Calendar.DATE);
	}

}
