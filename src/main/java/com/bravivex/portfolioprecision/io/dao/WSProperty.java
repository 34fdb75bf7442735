/*
 * AnyString subtype with no members of its own; DefaultTypes holds it as WS_PROPERTY.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.AnyString;

class WSProperty extends AnyString {
   // basically an AnyString
}
