/*
 * A composite asset that registers itself in the workspace maps as soon as it is constructed.
 * setCompositionValues builds a composition from two groups, a number and an adjustment type,
 * stores that type, then applies the composition.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;

final class TemporaryCompositeAsset extends CompositeAsset {

    TemporaryCompositeAsset(Workspace ws, String id, String desc) {
        super(ws, id, desc);
        super.addToAllMaps();
    }

    void setCompositionValues(Group g, Group pg, double d, AdjustmentType at) {
        AssetSymbolGroup asg = buildComposition(g, pg, d, at);
        // Set before setComposition, so the type is already in place when the composition is
        // applied.
        adjustmentType_ = at;
        setComposition(g, pg, asg);
    }

    @Override
    public void addToAllMaps() {
        super.addToAllMaps();
    }

    @Override
    protected void assetDestroy() {
        super.assetDestroy();
    }
}
