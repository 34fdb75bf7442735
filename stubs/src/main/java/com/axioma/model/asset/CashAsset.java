/* Stand-in for the data platform's library: a cash asset. */
package com.axioma.model.asset;

public class CashAsset extends Asset {
    public CashAsset(String symbol) {
        super(symbol);
    }
}
