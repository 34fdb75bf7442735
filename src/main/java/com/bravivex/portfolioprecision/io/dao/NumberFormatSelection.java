/*
 * Limits the number format property to four fixed choices, each shown by its plain and
 * digit-grouped form.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

/**
 * Property type representing the supported number formats.
 */
class NumberFormatSelection extends StringEnumeration {

   NumberFormatSelection() {
      // The choices differ in decimal mark and grouping separator; the dot-decimal, comma-grouped
      // form is the default.
      super(new String[] {
            "1234.56 or 1,234.56",
            "1234,56 or 1.234,56",
            "1234,56 or 1 234,56",
            "1234.56 or 1'234.56"
      }, "1234.56 or 1,234.56");
   }
}
