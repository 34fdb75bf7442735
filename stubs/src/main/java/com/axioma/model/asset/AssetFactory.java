/* Stand-in for the data platform's library: factories of the asset kinds. */
package com.axioma.model.asset;

public final class AssetFactory {
    private AssetFactory() {
    }

    public static Asset getSimpleAsset(String symbol) {
        return new Asset(symbol);
    }

    public static Asset getCashAsset(String symbol) {
        return new CashAsset(symbol);
    }

    public static Asset getCompositeAsset(String symbol, String compositionAttributeName) {
        return new CompositeAsset(symbol, compositionAttributeName);
    }

    public static Asset getFutureAsset(String symbol, String benchmark, String composite, String underlyingComposition) {
        return new FutureAsset(symbol, benchmark, composite, underlyingComposition);
    }
}
