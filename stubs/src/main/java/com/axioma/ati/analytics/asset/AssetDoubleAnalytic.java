/* Stand-in for the data platform's library: an analytic giving a number per asset. */
package com.axioma.ati.analytics.asset;

import com.axioma.ati.analytics.Analytic;
import com.axioma.model.asset.Asset;
import java.util.Map;

public abstract class AssetDoubleAnalytic implements Analytic<Map<Asset, Double>> {
}
