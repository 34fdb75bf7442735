/*
 * Defines an objective term tied to an optional group of alpha values. It registers that group as
 * a reference with the base class and releases it whenever the group changes. setAlphaGroup
 * refuses text-unit groups and any group whose unit differs from the workspace's default alpha
 * unit, then swaps the reference; passing null clears it. The sanity check accepts a missing group
 * but fails on an invalid one. Copies carry the settings, group, qualification and period.
 */
package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class ExpectedReturnTerm extends ObjectiveTerm {
	
	/* -------------------------------------------------------------------------------------------------------------------
	   Properties and property accessors
	------------------------------------------------------------------------------------------------------------------- */
	
    private Group alphaGroup_;
	
	/* -------------------------------------------------------------------------------------------------------------------
	   Constructor
	------------------------------------------------------------------------------------------------------------------- */

	public ExpectedReturnTerm(final Strategy s, final String id, final String desc) {
		super(s, id, desc);
		setDefaultWeight(1d);
	}
	
	@Override
	public void destroy() {
        referenceCheck();

        // This term's hold on the group is released before the base teardown runs.
        if (alphaGroup_ != null) super.removeReference(alphaGroup_);
        super.destroy();
	}

    public Group getAlphaGroup() {
        validityCheck();
        return alphaGroup_;
    }

	@Override
	public ObjectiveTerm makeCopy(final Strategy strat, final String identity) {
		ExpectedReturnTerm term = new ExpectedReturnTerm(strat, identity, getDescription());

        copySettingsTo(term);
		// The copy goes through the setter, so it repeats the unit checks and registers its own
		// reference to the same group.
		term.setAlphaGroup(alphaGroup_);
        term.setAccountQual(qualification_);
        term.setPeriod(period_);

		return term;
	}
	
	@Override
	public void sanityCheck() throws SanityCheckException {
        validityCheck();

        // Null passes, so a term with no alpha group is accepted. A group that is set must still
        // be valid.
        final boolean sane = alphaGroup_ == null || alphaGroup_.isValid();

        if (!sane) {
            throw new SanityCheckException("invalid alpha group");
        }
	}

    public void setAlphaGroup(final Group g) {
    	// The text-unit test runs before referenceCheck and before the null branch, so it is
    	// applied even when the argument is null.
    	if (Group.isTextUnitGroup(g))
    		throw new IllegalStateException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(g));
        referenceCheck();

        if (g != null) {
        	final Unit requiredUnit = Workspace.DEFAULT_GROUP_UNITS.get(Workspace.DEFAULT_GROUP_ALPHAS);
        	// The group's unit is compared by identity with the unit mapped to the default alpha
        	// group key. A group in any other unit is refused even if it is otherwise valid.
        	if (g.getUnit() != requiredUnit)
        		throw new IllegalArgumentException("required unit is " + requiredUnit);

            validityCheck(g);

            // The new group is registered before the old one is released, and the field changes
            // last. A failed check above therefore leaves the previous group in place.
            super.addReference(g);
        }

        if (alphaGroup_ != null) super.removeReference(alphaGroup_);

        alphaGroup_ = g;
    }

    //
    // table of supported properties
    //
    public static List<String> getFrontierSupportedProperties() {
        return Collections.unmodifiableList(frontierSupportedProperties_);
    }
    /**
     * The field is declared after the method that reads it. This works because the static
     * initializer and the block below run at class load, before any call.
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
        return CollectionUtils.sanitizedLinkedHashSetOf(alphaGroup_);
    }
}
