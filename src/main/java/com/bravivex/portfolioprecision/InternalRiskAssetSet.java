/*
 * Tags a RiskAssetSet as internal through InternalRef, passing constructor arguments straight
 * through.
 */
package com.bravivex.portfolioprecision;

import java.util.Set;

public final class InternalRiskAssetSet extends RiskAssetSet implements InternalRef {
	InternalRiskAssetSet(RiskModel rm, String id, String desc, Set<Asset> assets) {
		super(rm, id, desc, assets);
	}
}
