/*
 * Defines an objective term that applies to exactly one asset group or asset set, stored in one
 * ReferencedElement field. Both setGroup overloads lead to one private setter, which validates the
 * argument, adds the new reference, releases the old one and then stores it. Only the Group
 * overload refuses text-unit groups. A missing or invalid group fails the sanity check. destroy
 * releases the group before the base teardown, and copies carry the settings, group, qualification
 * and period.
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

public class FixedChargeSellCostTerm extends ObjectiveTerm {

	/* -------------------------------------------------------------------------------------------------------------------
	   Properties and property accessors
	------------------------------------------------------------------------------------------------------------------- */
	
    private ReferencedElement assetGroup_;
	
	/* -------------------------------------------------------------------------------------------------------------------
	   Constructor
	------------------------------------------------------------------------------------------------------------------- */

    public FixedChargeSellCostTerm(final Strategy s, final String id, final String desc) {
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
        FixedChargeSellCostTerm term = new FixedChargeSellCostTerm(strat, identity, getDescription());

        copySettingsTo(term);
        // Using the setter makes the copy register the group as its own reference.
        term.setAssetGroup(assetGroup_);
        term.setAccountQual(qualification_);
        term.setPeriod(period_);

		return term;
	}

	@Override
	public void sanityCheck() throws SanityCheckException {
        validityCheck();

        // Both conditions must hold, so an unset group fails here even though nothing else
        // requires it earlier.
        final boolean sane = assetGroup_ != null && assetGroup_.isValid();

        if (!sane) {
            throw new SanityCheckException("missing or invalid asset group/set");
        }
	}

    /**
     * There is no null branch; every argument goes through validityCheck and addReference.
     */
    private void setAssetGroup(final ReferencedElement assets) {
        referenceCheck();
        validityCheck(assets);

        super.addReference(assets);

        // The previous group is dropped only after the new one is registered, and the field
        // changes last.
        if (assetGroup_ != null) super.removeReference(assetGroup_);

        assetGroup_ = assets;
    }

    public void setGroup(final AssetSet assets) {
        // The AssetSet overload forwards directly, with no text-unit test.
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
     * The list is filled by the static block at class load and exposed only through an
     * unmodifiable view.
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
