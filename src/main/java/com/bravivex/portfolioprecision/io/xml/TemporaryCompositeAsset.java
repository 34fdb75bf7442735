package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;

/**
Specialized CompositeAsset usually only needed during the loading/unloading process.
A temporary asset is one that has a non-permanent or changeable composition, and
serves as a placeholder for data that will be filled out later.
*/
class TemporaryCompositeAsset extends CompositeAsset {

    /**
     * Registered in all maps at construction, so it can be found by id before its composition is
     * filled in.
     */
    TemporaryCompositeAsset(Workspace ws, String id, String desc) {
        super(ws, id, desc);
        super.addToAllMaps();
    }
    
    /**
     * Resupply the asset composition with new values. This is used when a CompositeAsset 
     * is composed of multiple items which cannot be resolved to linear equations 
     * until the entire workspace is loaded.
     * @param a : Account in which to convert MarketAsset items to Candidates
     * @param priceGroup : Price group providing any prices used for the composition
     * @param multiplier : value to apply against each result
     * @param at : AdjustmentType to apply to total
     */
    void setCompositionValues(Account a, Group priceGroup, double multiplier, AdjustmentType at) {
        // The composition is built first, the adjustment type is recorded next, and the built
        // composition is applied last.
        AssetSymbolGroup asg = buildComposition(a, priceGroup, multiplier, at);
        adjustmentType_ = at;
        setComposition(a, priceGroup, asg);
    }

    /**
     * Resupply the asset composition with new values. This is used when a CompositeAsset 
     * is composed of multiple items which cannot be resolved to linear equations 
     * until the entire workspace is loaded.
     * @param g : Group used to build the composition
     * @param priceGroup : Price group providing any prices used for the composition
     * @param multiplier : value to apply against each result
     * @param at : AdjustmentType to apply to total
     */
    void setCompositionValues(Group g, Group priceGroup, double multiplier, AdjustmentType at) {
        // Same order as the Account overload, with a group as the source of the composition.
        AssetSymbolGroup asg = buildComposition(g, priceGroup, multiplier, at);
        adjustmentType_ = at;
        setComposition(g, priceGroup, asg);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void assetDestroy() {
        // Only delegates to the parent cleanup.
        super.assetDestroy();
    }
}
