package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.utilities.date.DateUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;

/**
 * A collection of rules for computing taxes.
 * <ul>
 * <li>Long-term capital gains are subject to long-term tax rate</li>
 * <li>Long-term capital losses offset long-term capital gains, non-deductible</li>
 * <li>Short-term capital gains are subject to short-term tax rate</li>
 * <li>Short-term capital losses offset short-term capital gains, non-deductible</li>
 * <li>If short-term losses exceed short-term gains, and long-term gains are
 * positive, then short-term losses are allowed to offset long-term gains.</li>
 * <li>Unused capital losses can be carried over to future periods.</li>
 * <li>Losses can be deducted from income if the losses exceed gains, by maximum
 * amount of $3000 per year.</li>
 * <li>Tax is computed in the same period as the gains or loss. This means tax
 * lots must be mapped to the current period.</li>
 * </ul>
 * This class computes estimated gains and losses, and provides some support for
 * mapping tax lots to periods. However, it has limitations:
 * <ul>
 * <li>The tax period is fully contained in each trading period. This is fairly
 * reasonable on a daily or monthly basis, but not quarterly. The 1040 pages
 * refer to gains and losses for the calendar year, not for each quarter.</li>
 * <li>Income is not factored in properly.</li>
 * <li>Carryover losses are not computed.</li>
 * <li>Long term and short holding periods are not computed correctly. Stocks
 * acquired in the first days of the year are deemed short-term. Worse, what is
 * the correct status of a transaction on a stock that originally appeared two
 * periods ago and yearly back, if the stock is held in a rebalancing period.</li>
 * </ul>
 */
public class TaxCode {

	/**
	 * Container class for gains and losses of various types.
	 *
	 */
	public final static class TaxGainLossInfo {
		
		@SerializedName("longTermGains")
		private double longTermGains_ = 0.0;
		
		@SerializedName("longTermLosses")
		private double longTermLosses_ = 0.0;
		
		@SerializedName("shortTermGains")
		private double shortTermGains_ = 0.0;
		
		@SerializedName("shortTermLosses")
		private double shortTermLosses_ = 0.0;

		/**
		 * All-zero constructor.
		 */
		public TaxGainLossInfo() {
		}

		/**
		 * Construct with values for all fields.
		 * 
		 * @param longTermGains gains subject to long-term tax rate
		 * @param longTermLosses losses offsetting long-term gains
		 * @param shortTermGains gains subject to short-term tax rate
		 * @param shortTermLosses losses offsetting short-term gains.
		 */
		public TaxGainLossInfo(double longTermGains, double longTermLosses, double shortTermGains, double shortTermLosses) {
			// Every amount, losses included, is stored as a non-negative magnitude.
			if (longTermGains < 0.0 || longTermLosses < 0.0 || shortTermGains < 0.0 || shortTermLosses < 0.0)
				throw new IllegalArgumentException("Gains and losses cannot be negative");
			this.shortTermGains_ = shortTermGains;
			this.shortTermLosses_ = shortTermLosses;
			this.longTermGains_ = longTermGains;
			this.longTermLosses_ = longTermLosses;
		}

		/**
		 * Returns gains subject to long-term tax rate 
		 *
		 * @return long-term gains
		 */
		public double getTaxLongTermGains() {
			return longTermGains_;
		}
		
		/**
		 * Returns losses offsetting long-term gains 
		 *
		 * @return long-term losses
		 */
		public double getTaxLongTermLosses() {
			return longTermLosses_;
		}
		
		/**
		 * Returns gains subject to short-term tax rate
		 *
		 * @return short-term gains
		 */
		public double getTaxShortTermGains() {
			return shortTermGains_;
		}
		
		/**
		 * Returns losses offsetting short-term gains 
		 *
		 * @return short-term losses
		 */
		public double getTaxShortTermLosses() {
			return shortTermLosses_;
		}
		
		
		/**
		 * Fields are written directly. Sums of non-negative amounts stay non-negative, so the
		 * constructor check is not needed. Both arguments must be non-null.
		 */
		public static TaxGainLossInfo sumGainLossInfo(TaxGainLossInfo t1,TaxGainLossInfo t2) {
			
			TaxGainLossInfo tg = new TaxGainLossInfo();

			tg.longTermGains_    = t1.longTermGains_    + t2.longTermGains_;
			tg.longTermLosses_   = t1.longTermLosses_   + t2.longTermLosses_;
			tg.shortTermGains_   = t1.shortTermGains_   + t2.shortTermGains_;
			tg.shortTermLosses_  = t1.shortTermLosses_  + t2.shortTermLosses_;
			
			return tg;
			
		}
		
	}



	/**
	 * These defaults apply to the no-argument constructor and to any field missing from serialized
	 * input.
	 */
	@SerializedName("taxRateLongTerm")
	private double taxRateLongTerm_ = Account.Defaults.TAX_RATE_LONG_TERM;
	
	@SerializedName("taxRateShortTerm")
	private double taxRateShortTerm_ = Account.Defaults.TAX_RATE_SHORT_TERM;

	@SerializedName("shortTermDays")
	private int    shortTermDays_    = Account.Defaults.SHORT_TERM_DAYS;
	
	@SerializedName("washDays")
	private int washDays_ = Account.Defaults.WASH_DAYS;
		
	/**
	 * transient keeps the calendar out of Gson output. Gson builds instances through the
	 * no-argument constructor, so this initializer still runs.
	 */
	private transient Calendar cal_ = Calendar.getInstance();
	
	public TaxCode(){}
	
	/**
	 * Explicitly Construct a TaxCode.
	 *
	 * @param rateLongTerm rate on long-term gains, must be between zero and 1
	 * @param rateShortTerm rate on short-term gains, must be between zero and 1
	 * @param shortTermDays number of days defining short-term, must be at least one
	 * @param washDays number of days to consider holding lots as wash sales, must not be negative
	 */
	public TaxCode(double rateLongTerm, double rateShortTerm, int shortTermDays, int washDays) {
		// Bounds are inclusive, so zero and one are accepted.
		if (rateLongTerm < 0.0 || rateLongTerm > 1.0
				|| rateShortTerm < 0.0 || rateShortTerm > 1.0)
			throw new IllegalArgumentException("Tax rates must be between zero and one");
		taxRateLongTerm_ = rateLongTerm;
		taxRateShortTerm_ = rateShortTerm;
		// A zero-day short-term period is rejected, while zero wash days is allowed.
		if (shortTermDays < 1)
			throw new IllegalArgumentException("Short term period must be at least one day");
		shortTermDays_ = shortTermDays;
		if (washDays < 0)
			throw new IllegalArgumentException("Wash period cannot have negative length");
		washDays_ = washDays;
	}
	

	/**
	 * Compares the rates, short-term days and wash days of two tax codes.
	 * 
	 * @param taxCode1
	 * @param taxCode2
	 * @return true if all settings are equal
	 */
	public static boolean equals(TaxCode taxCode1, TaxCode taxCode2) {
		// Rates are compared as exact doubles, and cal_ is not compared. Neither argument may be
		// null.
		return taxCode1.shortTermDays_ == taxCode2.shortTermDays_ && 
				taxCode1.taxRateShortTerm_ == taxCode2.taxRateShortTerm_ && 
				taxCode1.taxRateLongTerm_ == taxCode2.taxRateLongTerm_ && 
				taxCode1.washDays_ == taxCode2.washDays_; 
	}
	
	private void checkPriceGroup(Group g) {
		// Rejects null and any group whose unit is not PRICE. The message includes the group's
		// string form.
		if (g == null || g.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("Invalid price group " + g);
	}

	/**
	 * Returns an estimate of taxes based on realized gains and losses, not taking into
	 * account carryover losses from previous periods.
	 *
	 * @param gli gains and losses for a given period
	 * @param weighted true if weighted by tax rates
	 * @return the taxable gain.
	 * @see #computeTaxGains(TaxGainLossInfo, boolean, boolean, boolean)
	 */
	public double computeTaxGains(TaxGainLossInfo gli, boolean weighted) {
		return computeTaxGains(gli, weighted, true, true);
	}

	/**
	 * Returns an estimate of taxes.
	 *
	 * @param gli gains and losses for a given period
	 * @param weighted true if weighted by tax rates
	 * @param includeShortTerm gains and losses are included
	 * @param includeLongTerm gains and losses are included
	 * 
	 * gains and losses <br>
	 * <b>Note:</b> does not take into account carryover losses from earlier
	 * years.
	 *
	 * @return the taxable gain
	 * @see #computeGrossTaxGains(TaxGainLossInfo, boolean)
	 */
	public double computeTaxGains(TaxGainLossInfo gli, boolean weighted, boolean includeShortTerm, boolean includeLongTerm) {
		double ltn = 0.0;
		double stn = 0.0;

		if(includeLongTerm)
			ltn = gli.getTaxLongTermGains() - gli.getTaxLongTermLosses();
		
		if(includeShortTerm)
			stn = gli.getTaxShortTermGains() - gli.getTaxShortTermLosses();
		
		// A net loss is not floored here, unlike in computeTaxLiability, so the result can be
		// negative. Excluded terms count as zero.
		return weighted ? taxRateLongTerm_ * ltn + taxRateShortTerm_ * stn
				: ltn + stn;
	}

	/**
	 * Returns the gross tax gains. Losses and gains do not offset.
	 *
	 * @param gli gains and losses for a given period
	 * @param weighted true if weighted by tax rates
	 * @return the gross tax gains
	 * @see #computeTaxGains(TaxGainLossInfo, boolean)
	 */
	public double computeGrossTaxGains(TaxGainLossInfo gli, boolean weighted) {
		return computeGrossTaxGains(gli, weighted, true, true);
	}
	
	/**
	 * Returns the gross tax gains. Losses and gains do not offset.
	 *
	 * @param gli gains and losses for a given period
	 * @param weighted true if weighted by tax rates
	 * @param includeShortTerm gains and losses are included
	 * @param includeLongTerm gains and losses are included
	 * @return the gross tax gains
	 * @see #computeTaxGains(TaxGainLossInfo, boolean)
	 */
	public double computeGrossTaxGains(TaxGainLossInfo gli, boolean weighted, boolean includeShortTerm, boolean includeLongTerm) {
		double ltg = 0.0;
		double stg = 0.0;
		
		if(includeLongTerm)
			ltg = gli.getTaxLongTermGains();
		
		if(includeShortTerm)
			stg = gli.getTaxShortTermGains();
		
		// Only gains are summed; losses are ignored.
		return weighted ? taxRateLongTerm_ * ltg + taxRateShortTerm_ * stg
				: ltg + stg;
	}
	
	/**
	 * Returns the gross tax losses. Losses and gains do not offset.
	 *
	 * @param gli gains and losses for a given period
	 * @param weighted true if weighted by tax rates
	 * @return the gross tax losses
	 * @see #computeTaxGains(TaxGainLossInfo, boolean)
	 */
	public double computeGrossTaxLosses(TaxGainLossInfo gli, boolean weighted) {
		return computeGrossTaxLosses(gli, weighted, true, true);
	}
	
	/**
	 * Returns the gross tax losses. Losses and gains do not offset.
	 *
	 * @param gli gains and losses for a given period
	 * @param weighted true if weighted by tax rates
	 * @param includeShortTerm gains and losses are included
	 * @param includeLongTerm gains and losses are included
	 * @return the gross tax losses
	 * @see #computeTaxGains(TaxGainLossInfo, boolean)
	 */
	public double computeGrossTaxLosses(TaxGainLossInfo gli, boolean weighted, boolean includeShortTerm, boolean includeLongTerm) {
		double ltl = 0.0;
		double stl = 0.0;
		
		if(includeLongTerm)
			ltl = gli.getTaxLongTermLosses();
		
		if(includeShortTerm)
			stl = gli.getTaxShortTermLosses();
		
		// Only losses are summed, each as a positive amount.
		return weighted ? taxRateLongTerm_ * ltl + taxRateShortTerm_ * stl
				: ltl + stl;
	}

	/**
	 * Returns the tax liability in the period, before considering carryover 
	 * losses.
	 * <ul>
	 * <li>Zero if overall losses in this period from long-term and short-term together</li>
	 * <li>Long gains less short losses, incur long rate due</li>
	 * <li>Long gains and short gains, each incur their own rate</li>
	 * <li>Otherwise short term rate is due on the net gain</li>
	 * </ul>
	 * @param gli gains and losses for a given period
	 * @return the tax liability.
	 */
	public double computeTaxLiability(TaxGainLossInfo gli) {
		double ltn = gli.getTaxLongTermGains() - gli.getTaxLongTermLosses();
		double stn = gli.getTaxShortTermGains() - gli.getTaxShortTermLosses();
		// If the combined net is zero or negative, no tax is due, whatever the split between the
		// two terms.
		if (ltn + stn <= 0.0) {
			// A net loss
			return 0.0;
		}
		// The combined net is positive here. With default rates, ltn 1000 and stn -400 give 0.238
		// * 600 = 142.8. ltn 1000 and stn 500 give 238 + 217 = 455.
		if (ltn > 0.0) {
			if (stn < 0.0) {
				// Loss on the short-term that can offset the long-term gains too
				return taxRateLongTerm_ * (ltn + stn);
			}
			else {
				// Gains on the long-term pay at the long-term rate
				// and gains on short term pay at short term rates
				return taxRateLongTerm_ * ltn + taxRateShortTerm_ * stn;
			}
		}
		else {
			// ltn is zero or negative here and the total is positive, so short-term gains remain
			// after absorbing long-term losses. They pay the short-term rate: ltn -200 and stn 500
			// give 0.434 * 300 = 130.2.
			return taxRateShortTerm_ * (ltn + stn);
		}
	}

	/**
	 * Returns the sum of realized gains and losses in a period, i.e. final
	 * realized minus original realized. This does not require the input of for
	 * each realized trade of AssetQuantity, a much more time-consuming exercise.
	 *
	 * @param account the holdings at initial time
	 * @param fHold the holdings at final time
	 * @param prices a group of prices, not text
	 * @param dt a day that is used to compute short term and long term
	 * @return gain and loss by type
	 * @throws IllegalStateException prices are a text group
	 */
	public TaxGainLossInfo getRealizedGainsLosses(Account account, TaxableHoldings fHold, Group prices, Date dt) {

		// The text check comes first, so a text group raises IllegalStateException rather than the
		// IllegalArgumentException from checkPriceGroup.
		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		checkPriceGroup(prices);
		
		// The account supplies both the amounts realized before and the initial lots. fHold
		// supplies the final lots.
		TaxGainLossInfo ri = account.getInitialRealizedGainsLosses();
		TaxGainLossInfo uri = getUnrealizedGainsLosses(account, prices, dt);
		TaxGainLossInfo urf = getUnrealizedGainsLosses(fHold, prices, dt);
		return createRealizedTaxGainLossInfo(ri, uri, urf);
	}

	/**
	 * Returns the realized gains and losses in a period for a single asset, i.e. final
	 * unrealized minus original unrealized. This does not require the input of for
	 * each realized trade of AssetQuantity, a much more time-consuming exercise.
	 *
	 * @param a the asset of interest
	 * @param iHold the initial holdings
	 * @param fHold the final holdings
	 * @param prices a group of prices, not text
	 * @param dt a day that is used to compute short term and long term
	 * @return gain and loss by type
	 * @throws IllegalStateException prices are a text group
	 */
	public TaxGainLossInfo getRealizedGainsLosses(Asset a, TaxableHoldings iHold, TaxableHoldings fHold, Group prices, Date dt) {

		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		checkPriceGroup(prices);
		
		TaxGainLossInfo uri = getUnrealizedGainsLosses(a, iHold, prices, dt);
		TaxGainLossInfo urf = getUnrealizedGainsLosses(a, fHold, prices, dt);
		// No earlier realized amounts are carried in the single-asset case.
		return createRealizedTaxGainLossInfo(null, uri, urf);
	}

	/**
	 * Returns the sum of realized gains and losses in a period, i.e. final
	 * realized minus initial realized. This does not require the input of for
	 * each realized trade of AssetQuantity, a much more time-consuming exercise.
	 *
	 * @param iHold the holdings at initial time
	 * @param fHold the holdings at final time
	 * @param prices a group of prices, not text
	 * @param dt a day that is used to compute short term
	 *		and long term
	 * @param initialRealized gains and losses that are realized, may be null
	 * @return gain and loss by type
	 * @throws IllegalStateException prices are a text group
	 */
	public TaxGainLossInfo getRealizedGainsLosses(TaxableHoldings iHold, TaxableHoldings fHold, 
					Group prices, Date dt, TaxGainLossInfo initialRealized) {
	
		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		checkPriceGroup(prices);

		TaxGainLossInfo uri = getUnrealizedGainsLosses(iHold, prices, dt);
		TaxGainLossInfo urf = getUnrealizedGainsLosses(fHold, prices, dt);
		
		return createRealizedTaxGainLossInfo(initialRealized, uri, urf);
				
	}
	
	/* Same as above, but uses null for initial realized */
	public TaxGainLossInfo getRealizedGainsLosses(TaxableHoldings iHold, TaxableHoldings fHold, Group prices, Date dt) {
		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		// Only the text check is made here. The unit check happens in the five-argument overload.
		return getRealizedGainsLosses(iHold, fHold, prices, dt, null);
	}
	
	/**
	 * Returns the gains and losses in a period.
	 *
	 * @param acc the account to use for holdings in this period
	 * @param prices the prices at this period, must not contain text values
	 * @param date the date for this period
	 * @return the gain and loss by type
	 * @throws IllegalStateException prices are a text group
	 * @see TaxableHoldings
	 */
	public TaxGainLossInfo getUnrealizedGainsLosses(Account acc, Group prices, Date date) {

		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		return getUnrealizedGainsLosses(acc.getHoldingLots(), prices, date);
	}
	
	/**
	 * Returns the gains and losses in a period.
	 *
	 * @param thold the holdings to use in this period
	 * @param prices the prices for this period, must not have text values
	 * @param date the date for this period
	 *
	 * @return the gain and loss by type
	 * @throws IllegalStateException prices are a text group
	 * @see TaxableHoldings
	 */
	public TaxGainLossInfo getUnrealizedGainsLosses(TaxableHoldings thold, Group prices, Date date) {

		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		return getUnrealizedGainsLosses(thold.getHoldingLots(), prices, date);
	}
		
	/**
	 * Returns the gains and losses in a period for a single asset
	 *
	 * @param a the asset of interest
	 * @param thold the holdings to use in this period
	 * @param prices the prices for this period, must not have text values
	 * @param date the date for this period
	 *
	 * @return the gain and loss by type
	 * @throws IllegalStateException prices are a text group
	 * @see TaxableHoldings
	 */
	public TaxGainLossInfo getUnrealizedGainsLosses(Asset a, TaxableHoldings thold, Group prices, Date date) {

		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		return getUnrealizedGainsLosses(a, thold.getHoldingLots(), prices, date);
	}

	public TaxGainLossInfo getUnrealizedGainsLosses(Asset a, Collection<HoldingLot> hlts, Group prices, Date date) {

		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		return getUnrealizedGainsLosses(filterHoldingLots(a, hlts), prices, date);
	}
	
	/**
	 * Assets are matched by reference, not by equals. The LinkedHashSet keeps the input order.
	 */
	private Collection<HoldingLot> filterHoldingLots(Asset a, Collection<HoldingLot> c) {

		Collection<HoldingLot> filteredHoldingLots = new LinkedHashSet<>();

		for (HoldingLot hl : c) 
			if (hl.getAsset() == a) 
				filteredHoldingLots.add(hl);

		return filteredHoldingLots;
	}
	
	
	/**
	 * Returns the gains and losses in a period.
	 *
	 * @param hlts the holding lots to use in computing unrealized gains and losses
	 * @param prices the prices for this period, must not have text
	 * @param date the date for this period
	 *
	 * @return the gain and loss by type
	 * @throws IllegalStateException prices are a text group
	 */
	public TaxGainLossInfo getUnrealizedGainsLosses(Collection<HoldingLot> hlts, Group prices, Date date) {

		if(Group.isTextUnitGroup(prices)) {
			throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
		}
		
		checkPriceGroup(prices);

		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// The day count comes from getShortTermDays(date), so a configured 365 or 366 is shifted
		// by one around leap days.
		cal.add(Calendar.DAY_OF_MONTH, -getShortTermDays(date));
		Date shortTerm = cal.getTime();

		double longTermGain = 0.0;
		double longTermLoss = 0.0;
		double shortTermGain = 0.0;
		double shortTermLoss = 0.0;

		for (HoldingLot hl : hlts) {
			// Market value less cost, times shares. 100 shares bought at 10 and priced at 12 give
			// 200. A short lot of -100 shares at the same prices gives -200, a loss.
			double value = (prices.getComposition(hl.getAsset()) - hl.getPrice()) * hl.getShares();
			// The cutoff keeps the time of day of date, because date is not truncated here.
			if (hl.getShares() < 0.0 || !hl.getBuyDate().before(shortTerm)) {
				// Short positions and recently bought lots count as short term
				if (value > 0.0) {
					shortTermGain += value;
				}
				else {
					// Losses are kept as positive amounts. A value of exactly zero lands here and
					// adds nothing.
					shortTermLoss -= value;
				}
			}
			else {
				if (value > 0.0) {
					longTermGain += value;
				}
				else {
					longTermLoss -= value;
				}
			}
		}

		// All four sums are non-negative, so the constructor check always passes.
		return new TaxGainLossInfo(longTermGain, longTermLoss, shortTermGain, shortTermLoss);
	}

	/**
	 * Returns the long-term tax rate.
	 *
	 * @return the long-term tax rate
	 */
	public double getTaxRateLongTerm() {
		return taxRateLongTerm_;
	}

	/**
	 * Returns the short-term tax rate.
	 *
	 * @return the short-term tax rate
	 */
	public double getTaxRateShortTerm() {
		return taxRateShortTerm_;
	}

	/**
	 * Returns the number of days to hold for a transaction to be considered
	 * long-term.
	 *
	 * @return number of days to hold for long-term treatment
	 * 
	 * @deprecated {@link #getShortTermDays(Date)} should be called instead.
	 */
	@Deprecated
	public int getShortTermDays() {
		return shortTermDays_;
	}
	
	/**
	 * Returns the number of days to hold for a transaction to be considered
	 * long-term, adjusted by one day between 365 and 366 depending on whether
	 * the previous 365 days include a leap day.
	 *
	 * @param now the reference date, or null for the configured value
	 * @return number of days to hold for long-term treatment
	 */
	public int getShortTermDays(Date now) {
		// A null date skips the leap-day adjustment.
		if(now == null)
			return shortTermDays_;
		
		// Only a configured 365 or 366 is adjusted; any other day count is returned unchanged.
		// With 365 configured and a leap day in the previous 365 days, 366 is returned.
		if(DateUtils.previous365DaysHasALeapYear(now) && shortTermDays_ == 365) {
			return shortTermDays_ + 1;
		}
		if(!DateUtils.previous365DaysHasALeapYear(now) && shortTermDays_ == 366) {
			return shortTermDays_ - 1;
		}
		
		return shortTermDays_;
	}

	/**
	 * Returns the wash sale period in days.
	 *
	 * @return wash sale period in days
	 */
	public int getWashDays() {
		return washDays_;
	}

	/**
	 * Returns whether this holding is subject to short-term taxes.
	 *
	 * @param hl a holding
	 * @param now the current date
	 * @return true if short-term, false otherwise
	 */
	public boolean isShortTerm(HoldingLot hl, Date now) {
		// If the holding is short, we're categorizing all the gains as short term
		if (hl.getShares() < 0.0)
			return true;
		
		// removeTime also writes cal_, but it returns before setTime runs, so the day offset is
		// applied to the midnight date. cal_ is state shared by every call on this object.
		cal_.setTime(removeTime(now));
		cal_.add(Calendar.DAY_OF_MONTH, -getShortTermDays(now));
		// A lot bought exactly on the cutoff day is still short term
		return !hl.getBuyDate().before(cal_.getTime());
	}

	/**
	 * Returns whether the transaction is subject to short-term taxes.
	 *
	 * @param tl a transaction lot
	 * @return true if short-term, false otherwise
	 */
	public boolean isShortTerm(TransactionLot tl) {
		// If we're buying rather than selling, we're categorizing all the gains
		// as short term
		if (tl.getShares() > 0.0)
			return true;
		
		// Same cutoff as for holding lots, counted back from midnight of the sell date.
		cal_.setTime(removeTime(tl.getSellDate()));
		cal_.add(Calendar.DAY_OF_MONTH, -getShortTermDays(tl.getSellDate()));
		
		// A lot bought exactly on the cutoff day is still short term
		return !tl.getBuyDate().before(cal_.getTime());
	}
	
	/**
	 * Truncates to midnight in the time zone of cal_ and leaves cal_ set to that instant.
	 */
	private Date removeTime(Date dt) {
		cal_.setTime(dt);
		int year = cal_.get(Calendar.YEAR);
		int month = cal_.get(Calendar.MONTH);
		int day = cal_.get(Calendar.DAY_OF_MONTH);
		// Removes time from date.
		cal_.set(year, month, day, 0, 0, 0);
		cal_.set(Calendar.MILLISECOND, 0);
		return cal_.getTime();
	}

	private TaxGainLossInfo createRealizedTaxGainLossInfo(TaxGainLossInfo ri, TaxGainLossInfo uri, TaxGainLossInfo urf) {
		
		// Realized amounts are taken as the drop in unrealized amounts between the initial and
		// final holdings. For example, unrealized long-term gains of 500 at the start and 200 at
		// the end give 300 of realized long-term gain, which is added to any amount realized
		// before.
		double changeLTG = uri.getTaxLongTermGains() - urf.getTaxLongTermGains();
		double changeLTL = uri.getTaxLongTermLosses() - urf.getTaxLongTermLosses();
		double changeSTG = uri.getTaxShortTermGains() - urf.getTaxShortTermGains();
		double changeSTL = uri.getTaxShortTermLosses() - urf.getTaxShortTermLosses();
		// A null ri means nothing was realized before the period.
		double initialLTG = ri != null ? ri.getTaxLongTermGains() : 0;
		double initialLTL = ri != null ? ri.getTaxLongTermLosses() : 0;
		double initialSTG = ri != null ? ri.getTaxShortTermGains() : 0;
		double initialSTL = ri != null ? ri.getTaxShortTermLosses() : 0;
		double finalLTG = initialLTG + changeLTG;
		double finalLTL = initialLTL + changeLTL;
		double finalSTG = initialSTG + changeSTG;
		double finalSTL = initialSTL + changeSTL;
		// An unrealized amount that grew gives a negative change. Clamping it to zero keeps every
		// field non-negative, as the constructor requires, instead of reporting a negative
		// realized amount.
		if (finalLTG < 0.0) finalLTG = 0.0;
		if (finalLTL < 0.0) finalLTL = 0.0;
		if (finalSTG < 0.0) finalSTG = 0.0;
		if (finalSTL < 0.0) finalSTL = 0.0;

		return new TaxGainLossInfo(finalLTG, finalLTL, finalSTG, finalSTL);
	}
}
