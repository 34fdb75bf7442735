/*
 * Fixes an AxiomaMapType to six identifier column names, passing "AXIOMA ID" again as the second
 * constructor argument.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.AxiomaMapType;

class AxiomaMasterIdColumnType extends AxiomaMapType {
    public AxiomaMasterIdColumnType() {
        super(new String[] {"AXIOMA ID", "CUSIP", "8 Digit CUSIP", "ISIN", "SEDOL(7)", "TICKER"},
                "AXIOMA ID");
    }
}
