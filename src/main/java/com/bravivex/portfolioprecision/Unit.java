package com.bravivex.portfolioprecision;

import java.io.Serializable;
import java.util.Date;

/**
 * Abstraction for units of measure.  Most of the functions in this package and
 * in the entire PortfolioPrecision library assume that the usage of this class is
 * strict, in the sense that only one of the predefined units is used.  
 * <p>Sole exception are transaction cost structures where the analytics
 * in a cost structure differentiate between share-based and price/currency-based models.
 * The implementation still only allows one or the other.
 * 
 *
 */
public class Unit implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String valString_; 

	/**
	 * The only instances, since the constructor is private. Callers compare units with ==.
	 */
	public static final Unit SHARES = new Unit("SHARES");
	public static final Unit PRICE = new Unit("PRICE");
	public static final Unit CURRENCY = new Unit("CURRENCY");
	public static final Unit NUMBER = new Unit("NUMBER");
    public static final Unit PERCENT = new Unit("PERCENT");
    public static final Unit TEXT = new Unit("TEXT");

    private Unit( String val ) {
        valString_ = val;
    }

    private Object readResolve( ) {
        return valueOf( valString_ );
    }

    @Override
    public String toString( ) {
        return valString_;
    }
        
    /**
     * @param string as produced by toString
     * @return null if string is null; exception if not a recognizable string
     */
    public static Unit valueOf(String string) {
    	// Matching ignores case, so "price" gives PRICE. Null gives null, and any other unknown
    	// string throws.
    	Unit u = null;
    	if ( string!=null) {
	        if( string.equalsIgnoreCase( SHARES.toString() ) ) {
	            u = SHARES;
	        } else if( string.equalsIgnoreCase( PRICE.toString() ) ) {
	            u = PRICE;
	        } else if( string.equalsIgnoreCase( CURRENCY.toString() ) ) {
	            u = CURRENCY;
	        } else if( string.equalsIgnoreCase( NUMBER.toString() ) ) {
	        	u = NUMBER;
	        } else if( string.equalsIgnoreCase( PERCENT.toString() ) ) {
	            u = PERCENT;
	        } else if( string.equalsIgnoreCase( TEXT.toString() ) ) {
	        	u = TEXT;
	        } else {
	            throw new IllegalArgumentException( "invalid Unit: "+string );
	        }
    	} //else U is null which signifies a "blank" Unit with a "" value (not "[NONE]" or "NONE")
         
        return u;
    }
    
	public static final Double ZERO = new Double(0.0);
	
	/** To be use in "you might be dust" situations, 1e-12 is too small. */
	public static final double TINY_HOLDING = 1E-6;
	
	/**
	 * EPSILON serves isZero, isNotZero and getAccuracy, while TINY_HOLDING serves holding and
	 * price tolerances.
	 */
	public static final double EPSILON = 1e-12;

	/** 
	 * The lowest accuracy of which PP algorithms (solvers, etc.) are certain or can be used for.
	 * @return 1e-12
	 */
	public static double getAccuracy() {
		return EPSILON;
	}

	/**
	 * @return true if the number is "very small"
	 */
	public static boolean isTinyHolding(double shares) {
		// The bound is inclusive, so exactly 1e-6 counts as tiny.
		return (Math.abs(shares)<=TINY_HOLDING);
	}
	
	/**
	 * @param d double
	 * @return true if abs(d) is at most 1e-12, false otherwise
	 */
	public static boolean isZero(double d ) {
		// isZero and isNotZero are exact complements, and exactly 1e-12 counts as zero.
		return (Math.abs(d) <= EPSILON);
	}

	/**
	 * @param d double
	 * @return true if abs(d) is higher than 1e-12, false otherwise
	 */
	public static boolean isNotZero(double d ) {
		return (Math.abs(d) > EPSILON);
	}


	private static final long MILISEC_IN_DAY = 86400000L;
	public static final long numberOfDaysBetween(Date d1, Date d2)
	{
		// The result is positive when d1 is later. Integer division truncates toward zero, so 36
		// hours gives 1 and -36 hours gives -1. Every day counts as 86,400,000 ms, so a 23-hour
		// span gives 0.
		long diff = d1.getTime()-d2.getTime();
		return diff/MILISEC_IN_DAY;
	}
}
