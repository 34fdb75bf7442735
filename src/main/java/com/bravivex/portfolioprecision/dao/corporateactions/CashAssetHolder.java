/*
 * Asset holder marking a cash asset; it adds nothing beyond the symbol check.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

public class CashAssetHolder extends AssetHolder {

    public CashAssetHolder(String symbol) {
        super(symbol);
    }

}
