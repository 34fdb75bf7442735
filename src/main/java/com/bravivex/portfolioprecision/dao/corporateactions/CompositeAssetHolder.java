/*
 * Asset holder for a composite asset that also carries the name of a composition attribute, which
 * the parser reads from the asset element or from action attributes.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings
public class CompositeAssetHolder extends AssetHolder {

    final String compositionAttributeName;

    public CompositeAssetHolder(String symbol, String compositionAttributeName) {
        super(symbol);
        // Runs after the symbol check in super, so a blank symbol fails first; a null attribute
        // name throws NullPointerException.
        Preconditions.checkNotNull(compositionAttributeName, "Composition attribute cannot be null for composite asset " +
                symbol);
        this.compositionAttributeName = compositionAttributeName;
    }

    public String getCompositionAttributeName() {
        return compositionAttributeName;
    }
}
