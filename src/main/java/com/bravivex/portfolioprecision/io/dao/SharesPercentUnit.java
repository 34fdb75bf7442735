/*
 * Limits a unit property to the string forms of Unit.SHARES and Unit.PERCENT.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

class SharesPercentUnit extends StringEnumeration {
    
		SharesPercentUnit() { 
			// SHARES is the default, so the exact text comes from Unit's toString.
			super( 
				new String[] {
					Unit.SHARES.toString(), Unit.PERCENT.toString()
					}, 
				Unit.SHARES.toString());
			}
}
