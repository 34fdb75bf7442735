/*
 * Restricts a file filter property to "INCLUDE" or "EXCLUDE".
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

class FileFilterType extends StringEnumeration{
    public FileFilterType(){
        // "INCLUDE" is the default value.
        super(new String[]{"INCLUDE", "EXCLUDE"}, "INCLUDE");
    }

}
