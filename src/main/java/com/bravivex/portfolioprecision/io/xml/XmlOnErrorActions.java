/*
 * Builds a string enumeration from the string forms of the on-error actions ABORT, NEXT, RECOVER
 * and RESUME, and passes RESUME again as a separate second argument.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

class XmlOnErrorActions extends StringEnumeration {
   XmlOnErrorActions() {
      super(new String[]{BaseHandler.OnErrorAction.ABORT.toString(), BaseHandler.OnErrorAction.NEXT.toString(), BaseHandler.OnErrorAction.RECOVER.toString(), BaseHandler.OnErrorAction.RESUME.toString()}, BaseHandler.OnErrorAction.RESUME.toString());
   }
}
