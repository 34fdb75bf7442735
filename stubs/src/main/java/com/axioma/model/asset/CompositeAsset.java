/* Stand-in for the data platform's library: an asset made of others (e.g. an ETF); its constituents are the attribute it names. */
package com.axioma.model.asset;

public class CompositeAsset extends Asset {
    private final String compositionAttributeName;

    public CompositeAsset(String symbol, String compositionAttributeName) {
        super(symbol);
        this.compositionAttributeName = compositionAttributeName;
    }

    public String getCompositionAttributeName() {
        return compositionAttributeName;
    }
}
