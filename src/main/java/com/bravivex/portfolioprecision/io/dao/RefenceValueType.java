/*
 * Limits the reference value property to four named size choices.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

//various reference value sizes 
class RefenceValueType extends StringEnumeration {
    
    RefenceValueType() {
        
        // "Specific Reference Size" is the default; the trailing comma after "Absolute Value" is
        // legal Java and adds no fifth element.
        super(
                 new String[] {
                             "Specific Reference Size",
                             "Long Value",
                             "Short Value",
                             "Absolute Value",
                             },
                             "Specific Reference Size");
     }
        

}
