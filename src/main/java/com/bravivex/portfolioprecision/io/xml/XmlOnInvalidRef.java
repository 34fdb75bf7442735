/*
 * Builds a string enumeration from the string forms of the invalid-reference options ERROR, IGNORE
 * and WARN, and passes WARN again as a separate second argument.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

class XmlOnInvalidRef extends StringEnumeration {
   XmlOnInvalidRef() {
      super(new String[]{BaseHandler.OnInvalidReference.ERROR.toString(), BaseHandler.OnInvalidReference.IGNORE.toString(), BaseHandler.OnInvalidReference.WARN.toString()}, BaseHandler.OnInvalidReference.WARN.toString());
   }
}
