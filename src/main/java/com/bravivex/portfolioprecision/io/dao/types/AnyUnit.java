/*
 * Enumeration property type whose allowed values are the text forms of six Unit constants,
 * defaulting to PRICE.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.Unit;

public class AnyUnit extends StringEnumeration {

	public AnyUnit(Unit unit) {
		// The chosen unit's text must be among these six, or StringEnumeration throws
		// IllegalArgumentException.
		super(new String[]{Unit.CURRENCY.toString(),Unit.NUMBER.toString(),Unit.PERCENT.toString(),Unit.PRICE.toString(),Unit.SHARES.toString(),Unit.TEXT.toString()},unit.toString());
	}
	
	public AnyUnit() {
		this(Unit.PRICE);
	}

}
