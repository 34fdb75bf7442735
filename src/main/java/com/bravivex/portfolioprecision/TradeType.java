/*
 * Defines a fixed set of trade kinds, each with a short code and a display label, and classifies a
 * trade from the share counts held before and after it.
 */
package com.bravivex.portfolioprecision;

/**
 * A trade type object describes to what extent a portfolio is 
 * modified by a trade. 
 * 
 *
 */
public class TradeType {

	public static final TradeType NONE = new TradeType("NONE", "none");
	public static final TradeType BUY_COVERMORE = new TradeType("BCM", "Buy Cover/More");
	public static final TradeType BUY_COVER = new TradeType("BCV", "Buy Cover");
	public static final TradeType BUY_MORE = new TradeType("BMR", "Buy More");
	public static final TradeType BUY_NEW = new TradeType("BNW", "Buy New");
	public static final TradeType SELL_ALL = new TradeType("SAL", "Sell All");
	public static final TradeType SELL_SOME = new TradeType("SSM", "Sell Some");
	public static final TradeType SELL_SHORT = new TradeType("SSH","Sell Short");
	public static final TradeType SELL_MORESHORT = new TradeType("SMS","Sell More Short");
	public static final TradeType SELL_ALLSHORT = new TradeType("SAS","Sell All Short");
	public static final TradeType BUY_MORESHORT = new TradeType("BMS","Buy More Short");

	private String briefDesc_;
	private String longDesc_;

	/**
	 * The constructor is private, so only these constants exist and results of getTradeType can be
	 * compared with ==.
	 */
	private TradeType(String briefDesc, String longDesc ) {
		this.briefDesc_ = briefDesc;
		this.longDesc_ = longDesc;
	}

	public String getBriefDescription() {
		return this.briefDesc_;
	}

	public String getLongDescription() {
		return this.longDesc_;
	}


	/**
	 * @param initialShares (positive for long, negative for short)
	 * @param finalShares (ditto)
	 * @return appropriate TradeType, or NONE if initial=final
	 */
	public static TradeType getTradeType(double initialShares, double finalShares )
	{
		double diff = finalShares-initialShares;
		TradeType type = TradeType.NONE;
		// A change smaller than TINY_HOLDING (1e-6) counts as no trade; a change of exactly 1e-6
		// still counts as a trade.
		if( Math.abs(diff) >= Unit.TINY_HOLDING )
		{
			if( diff > 0. )
			{
				// Example: initial -10 and final 5 give a difference of 15; neither holding is
				// tiny, initial is not positive and final is, so the result is BUY_COVERMORE.
				if( Math.abs(initialShares) < Unit.TINY_HOLDING )
					type = TradeType.BUY_NEW;
				else if( Math.abs(finalShares) < Unit.TINY_HOLDING )
					type = TradeType.BUY_COVER;
				else if( initialShares > 0. )
					type = TradeType.BUY_MORE;
				else if( finalShares > 0. )
					type = TradeType.BUY_COVERMORE;
				else
					type = TradeType.BUY_MORESHORT;
			}
			else
			{
				// Example: initial 10 and final -5 give a difference of -15; neither holding is
				// tiny, final is not positive and initial is, so the result is SELL_ALLSHORT.
				if( Math.abs(initialShares) < Unit.TINY_HOLDING ) 
					type = TradeType.SELL_SHORT;
				else if( Math.abs(finalShares) < Unit.TINY_HOLDING )
					type = TradeType.SELL_ALL;
				else if( finalShares > 0. )
					type = TradeType.SELL_SOME;
				else if( initialShares > 0. )
					type = TradeType.SELL_ALLSHORT;
				else
					type = TradeType.SELL_MORESHORT;
			}
		}
		return type;
	}
}
