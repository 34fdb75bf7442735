/*
 * Supplies price data for one workspace and date, loading it lazily from the data controller and
 * caching it. getPrices reloads whenever the cached value is not an Attribute named after the
 * workspace's current default price group. When nothing is found it returns an empty collection,
 * so callers never receive null.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.AbstractIdentity;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.AssetCollection;
import com.axioma.model.attribute.Attribute;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public class PriceAttributeProvider {
    private AssetCollection prices_;
    private final Workspace ws_;
    private final IDataController dctx_;
    private final LocalDate jdate_;

    PriceAttributeProvider(Workspace ws, IDataController dctx,
            LocalDate jdate) {
        ws_ = ws;
        dctx_ = dctx;
        jdate_ = jdate;
    }

    AssetCollection getPrices() {
        AssetCollection prices = prices_;
        // The check fails whenever there is no default price group, or when the cache holds the
        // market.Price fallback under another name; in those cases every call queries the data
        // controller again.
        if (!isPriceAttrValid()) {
            prices_ = getPriceAttribute();
            prices = prices_;
        }
        if (prices == null) {
            // Created anew on each call and never stored, so the next call retries the lookup.
            prices = new DummyAssetCollection();
        }
        return prices;
    }

    private boolean isPriceAttrValid() {
        boolean isPriceAttrValid = false;
        Group priceGroup = ws_.getDefaultPriceGroup();
        if (priceGroup != null && (prices_ instanceof Attribute<?>)) {
            isPriceAttrValid = priceGroup.getIdentity().equals(
                    ((AbstractIdentity) prices_).getName());
        }
        return isPriceAttrValid;
    }

    private AssetCollection getPriceAttribute() {
        Attribute<?> price = null;
        if (ws_.getDefaultPriceGroup() != null) {
            String defaultPriceGrpId = ws_.getDefaultPriceGroup()
                    .getIdentity();
            boolean grpExists = dctx_.attributeExists(defaultPriceGrpId);
            boolean canReadGrp = dctx_
                    .userCanReadAttribute(defaultPriceGrpId);
            // The default group is used only if it exists and the user may read it; otherwise
            // market.Price is requested with null as the third argument.
            if (grpExists && canReadGrp) {
                price = dctx_.getAttribute(defaultPriceGrpId, jdate_);
            }
        }
        if (price == null) {
            price = dctx_.getAttribute("market.Price", jdate_,
                    null);
        }
        return price;
    }

    /**
     * Reports no assets: containsAssets is false even for an empty set.
     */
    private class DummyAssetCollection implements AssetCollection {
        public SortedSet<Asset> getAssets() {
            return ImmutableSortedSet.of();
        }

        public int getAssetCount() {
            return 0;
        }

        public boolean containsAssets(Set<Asset> assets) {
            return false;
        }

        @Override
        public boolean containsAsset(Asset asset) {
            return false;
        }
    }
}
