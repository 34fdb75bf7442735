/*
 * Defines an objective term that needs two references: a base asset set and a shortfall model.
 * Each setter validates a non-null argument, registers it, releases the previous element and then
 * stores the new one; null clears that reference. The sanity check fails if either reference is
 * missing or invalid, and it checks the asset set first. destroy releases the model and then the
 * asset set before the base teardown. Copies re-run both setters, and the referenced-element set
 * lists the asset set before the model.
 */
package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class GoldmanSachsShortfallTerm extends ObjectiveTerm {

    /* -------------------------------------------------------------------------------------------------------------------
       Properties and property accessors
    ------------------------------------------------------------------------------------------------------------------- */

    private AssetSet assets_;
    /**
     * Null until setGoldmanSachsShortfallModel is called, and null again if that setter receives
     * null.
     */
    private GoldmanSachsShortfallModel gssModel_;

    /* -------------------------------------------------------------------------------------------------------------------
       Constructor
    ------------------------------------------------------------------------------------------------------------------- */

    public GoldmanSachsShortfallTerm(final Strategy s, final String id, final String desc) {
        super(s, id, desc);
        setDefaultWeight(1d);
    }

    public void setGoldmanSachsShortfallModel(final GoldmanSachsShortfallModel gssModel) {
        // The reference check runs before anything changes, including when the argument is null.
        referenceCheck();

        if (gssModel != null) {
            validityCheck(gssModel);

            // The new model is added before the previous one is released, and the field is written
            // last, so a failed validity check leaves the old model in place.
            super.addReference(gssModel);
        }

        if (gssModel_ != null) super.removeReference(gssModel_);

        gssModel_ = gssModel;
    }

    public void setBaseAssetSet(final AssetSet assets) {
        referenceCheck();

        if (assets != null) {
            validityCheck(assets);

            // This follows the same order as the model setter: register the new set, release the
            // old one, then store.
            super.addReference(assets);
        }

        if (assets_ != null) super.removeReference(assets_);

        assets_ = assets;
    }

    public GoldmanSachsShortfallModel getGoldmanSachsShortfallModel(){
        validityCheck();
        return gssModel_;
    }

    public AssetSet getBaseAssetSet() {
        // Like the model getter, this runs validityCheck before returning, and it may return null.
        validityCheck();
        return assets_;
    }

    @Override
    public ObjectiveTerm makeCopy(final Strategy strat, final String identity) {
        final GoldmanSachsShortfallTerm term = new GoldmanSachsShortfallTerm(strat, identity, getDescription());

        copySettingsTo(term);
        // The setters register the copy's own references. Settings, the two references, the
        // qualification and the period are copied.
        term.setBaseAssetSet(assets_);
        term.setGoldmanSachsShortfallModel(gssModel_);
        term.setAccountQual(qualification_);
        term.setPeriod(period_);

        return term;
    }

    @Override
    public void sanityCheck() throws SanityCheckException {
        validityCheck();

        // The two checks run in order, so if both references are missing the error names the base
        // set.
        boolean insane = assets_ == null || !assets_.isValid();

        if (insane) {
            throw new SanityCheckException("missing or invalid base set");
        }

        // The model is checked only once the base set has passed, and it must be non-null and
        // valid.
        insane = gssModel_ == null || !gssModel_.isValid();

        if (insane) {
            throw new SanityCheckException("missing or invalid goldman sachs shortfall model");
        }
    }

    @Override
    public void destroy() {
        referenceCheck();

        // Each reference is released only if it was set, so destroying a term with neither
        // reference set releases nothing before the base teardown.
        if (gssModel_ != null) super.removeReference(gssModel_);
        if (assets_ != null) super.removeReference(assets_);
        super.destroy();
    }

    /* -------------------------------------------------------------------------------------------------------------------
       referenced element management
    ------------------------------------------------------------------------------------------------------------------- */

    //
    // table of supported properties
    //
    public static List<String> getFrontierSupportedProperties() {
        return Collections.unmodifiableList(frontierSupportedProperties_);
    }
    /**
     * The static block fills the list at class load; callers only get the unmodifiable view.
     */
    private static ArrayList<String> frontierSupportedProperties_ = new ArrayList<String>();
    static {
        frontierSupportedProperties_.add("weight");
    }

    @Override
    public LinkedHashSet<ReferencedElement> getReferencedElements() {
        // Both fields are handed to the helper in this order, either of which may be null, and
        // that order sets the order of the returned set.
        return CollectionUtils.sanitizedLinkedHashSetOf(assets_, gssModel_);
    }
}
