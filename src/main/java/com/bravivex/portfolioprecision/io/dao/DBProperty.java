package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.AnyString;

/**
 * This is the kind of string value you get for drivers, tables, jdbc urls and the like.
 */

class DBProperty extends AnyString {
   // nothing here, as it is basically an AnyString
}
