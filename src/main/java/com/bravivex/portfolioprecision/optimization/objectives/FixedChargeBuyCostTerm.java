/*
 * Defines an objective term bound to exactly one asset group or asset set. The target is held as a
 * ReferencedElement so either kind fits one field. Both public setGroup overloads lead to one
 * private setter, which validates the argument, registers the new reference and releases the old
 * one; only the Group overload refuses text-unit groups first. The sanity check fails when no
 * group is set. destroy releases the group before the base teardown, and copies carry the
 * settings, group, qualification and period.
 */
package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class FixedChargeBuyCostTerm extends ObjectiveTerm {

	/* -------------------------------------------------------------------------------------------------------------------
	   Properties and property accessors
	------------------------------------------------------------------------------------------------------------------- */
	
    private ReferencedElement assetGroup_;
	
	/* -------------------------------------------------------------------------------------------------------------------
	   Constructor
	------------------------------------------------------------------------------------------------------------------- */

	public FixedChargeBuyCostTerm(final Strategy s, final String id, final String desc) {
        super(s, id, desc);
		setDefaultWeight(1d);
	}
	
	@Override
	public void destroy() {
        referenceCheck();

        if (assetGroup_ != null) super.removeReference(assetGroup_);
        super.destroy();
	}

    public ReferencedElement getGroup() {
        validityCheck();
        return assetGroup_;
    }

	@Override
	public ObjectiveTerm makeCopy(final Strategy strat, final String identity) {
		FixedChargeBuyCostTerm term = new FixedChargeBuyCostTerm(strat, identity, getDescription());

        copySettingsTo(term);
		// The copy goes through the private setter, so it registers its own reference instead of
		// relying on this term's.
		term.setAssetGroup(assetGroup_);
        term.setAccountQual(qualification_);
        term.setPeriod(period_);

		return term;
	}

	@Override
	public void sanityCheck() throws SanityCheckException {
        validityCheck();

        // A missing group and an invalid one both fail, so a group must be set before the term
        // passes.
        final boolean sane = assetGroup_ != null && assetGroup_.isValid();

        if (!sane) {
            throw new SanityCheckException("missing or invalid asset group/set");
        }
	}

    /**
     * This setter has no null branch; the argument always goes to validityCheck and addReference.
     */
    private void setAssetGroup(final ReferencedElement assets) {
        referenceCheck();
        validityCheck(assets);

        super.addReference(assets);

        // The old reference is released only after the new one is added, and the field is updated
        // last.
        if (assetGroup_ != null) super.removeReference(assetGroup_);

        assetGroup_ = assets;
    }

    public void setGroup(final AssetSet assets) {
        // Asset sets skip the text-unit test that the Group overload applies.
        setAssetGroup(assets);
    }
    
    public void setGroup(final Group assets) {
    	if (Group.isTextUnitGroup(assets))
    		throw new IllegalStateException(ErrorMessageHandler.getAssetCannotBeTextGroupError(assets));
        setAssetGroup(assets);
    }

    //
    // table of supported properties
    //
    public static List<String> getFrontierSupportedProperties() {
        return Collections.unmodifiableList(frontierSupportedProperties_);
    }
    /**
     * The static initializer runs at class load, so the list is filled before
     * getFrontierSupportedProperties can be called.
     */
    private static ArrayList<String> frontierSupportedProperties_ = new ArrayList<String>();
    static {
        frontierSupportedProperties_.add("weight");
    }

    /* -------------------------------------------------------------------------------------------------------------------
       determine what other objects are referenced by this object
    ------------------------------------------------------------------------------------------------------------------- */
    @Override
    public LinkedHashSet<ReferencedElement> getReferencedElements() {
        return CollectionUtils.sanitizedLinkedHashSetOf(assetGroup_);
    }
}
