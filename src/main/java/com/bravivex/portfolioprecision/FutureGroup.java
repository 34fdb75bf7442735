package com.bravivex.portfolioprecision;

import java.util.Date;

/**
 * FutureGroup represents asset composition of a future, taken either from a
 * composite asset (proxy) or from a benchmark. The source identity is derived
 * from the group identity.
 *
 */
public class FutureGroup extends SimpleGroup implements CompositeConstituents {
	private boolean isProxy = false;
	private String compAssetId_;
	private String bmId_;

	public FutureGroup(Workspace ws, String id, String desc, Date d, boolean isProxy) {
		super(ws, id, desc, d, Unit.PERCENT);
		this.isProxy = isProxy;
		// The source id is the group id with "Composition of Future " removed. For example,
		// "Composition of Future XYZ" gives "XYZ". Exactly one of the two ids is set.
		compAssetId_ = this.isProxy ? id.replace("Composition of Future ", "") : null;
		bmId_ = this.isProxy ? null : id.replace("Composition of Future ", "");
	}

	/**
	 * Return the name of the composite asset that this future replaces if this is a proxy FutureGroup for a CompositeAsset
	 */
	public String getCompositeAssetId() {
		return compAssetId_;
	}

	/**
	 * Return the name of the benchmark that this future replaces if this is not a proxy FutureGroup
	 */
	public String getBenchmarkId() {
		return bmId_;
	}
}
