/*
 * Asset holder for a plain asset; it adds nothing beyond the symbol check.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

public class SimpleAssetHolder extends AssetHolder {

    public SimpleAssetHolder(String symbol) {
        super(symbol);
    }

}
