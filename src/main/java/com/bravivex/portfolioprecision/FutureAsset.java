package com.bravivex.portfolioprecision;

/**
 * Represents a composite asset that is also a future asset
 */
public final class FutureAsset extends CompositeAsset {
	private String bmId_;
	private String compAssetId_;

	public FutureAsset(Workspace ws, String id, String desc, String benchmarkId, String compAssetId, FutureGroup compGp) {
		super(ws, id, desc, compGp);

		bmId_ = benchmarkId;
		compAssetId_ = compAssetId;
	}

	@Override
	public String toString() {
		// A non-null benchmark id takes precedence. Example: "Future Asset: F1, Composition of
		// assets is from 'Benchmark': B1".
		String compositionType = bmId_ != null ? "Benchmark" : "Composite Asset";
		String compositionFrom = bmId_ != null ? bmId_ : compAssetId_;
		String futureAssetInfo = "Future Asset: " + getIdentity() + ", Composition of assets is from '" + compositionType + "': " + compositionFrom;
		return futureAssetInfo;
	}

	/**
	 * Returns the benchmark identity if one is used as a composition source.
	 *
	 * @return null if not using a benchmark
	 */
	public String getBenchmarkContainingComposition() {
		return bmId_;
	}

	/**
	 * Returns the composite asset identity if one is used as a composition source.
	 *
	 * @return null if not using a composite
	 */
	public String getCompositeAssetContainingComposition() {
		return compAssetId_;
	}
}
