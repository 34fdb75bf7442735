/* Stand-in for the data platform's library: a future; its underlying is a benchmark or the composition of a composite asset. */
package com.axioma.model.asset;

public class FutureAsset extends CompositeAsset {
    private final String benchmark;
    private final String composite;

    public FutureAsset(String symbol, String benchmark, String composite, String underlyingComposition) {
        super(symbol, underlyingComposition);
        this.benchmark = benchmark;
        this.composite = composite;
    }

    public String getBenchmarkContainingComposition() {
        return benchmark;
    }

    public String getCompositeAssetContainingComposition() {
        return composite;
    }

    public String getCompositeAssetCompositionAttributeName() {
        return getCompositionAttributeName();
    }
}
