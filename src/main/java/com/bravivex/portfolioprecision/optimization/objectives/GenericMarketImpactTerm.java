/*
 * Defines a market impact objective term built from one impact group, separate buy and sell
 * coefficients that default to 1 and must not be negative, and an impact type that only accepts
 * QUADRATIC. The group setter refuses text-unit groups, validates the new group, swaps the
 * registered reference, and treats null as clearing the group. The sanity check requires a valid
 * group and non-negative coefficients. Copies carry the settings, group, both coefficients, type,
 * qualification and period. destroy releases the group before the base teardown.
 */
package com.bravivex.portfolioprecision.optimization.objectives;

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

public class GenericMarketImpactTerm extends ObjectiveTerm {
	
	/* -------------------------------------------------------------------------------------------------------------------
	   Properties and property accessors
	------------------------------------------------------------------------------------------------------------------- */
	
    private Group ImpactGroup_;
	/**
	 * Each coefficient defaults to 1. Zero is accepted by both the setters and sanityCheck; only
	 * negative values are refused.
	 */
	private double lambdaBuy_ = 1d;
	private double lambdaSell_ = 1d;
	/**
	 * The type starts as QUADRATIC, which is the only value setType will store.
	 */
	private MarketImpactType miType_ = MarketImpactType.QUADRATIC;
	
	/* -------------------------------------------------------------------------------------------------------------------
	   Constructor
	------------------------------------------------------------------------------------------------------------------- */

	public GenericMarketImpactTerm(final Strategy s, final String id, final String desc) {
		super(s, id, desc);
		setDefaultWeight(1d);
	}
	
	@Override
	public void destroy() {
        referenceCheck();

        // The group's reference is released before the base teardown runs.
        if (ImpactGroup_ != null) super.removeReference(ImpactGroup_);
        super.destroy();
	}

    public Group getImpactGroup() {
        validityCheck();
        return ImpactGroup_;
    }

	public MarketImpactType getType(){
		validityCheck();
		return miType_;
	}
	
	@Override
	public ObjectiveTerm makeCopy(final Strategy strat, final String identity) {
		GenericMarketImpactTerm term = new GenericMarketImpactTerm(strat, identity, getDescription());

        copySettingsTo(term);
		term.setImpactGroup(ImpactGroup_);
		term.setLambdaBuy(lambdaBuy_);
		term.setLambdaSell(lambdaSell_);
		// The type is written straight into the field instead of through setType, so that setter's
		// referenceCheck is not run on the copy.
		term.miType_ = miType_;
        term.setAccountQual(qualification_);
        term.setPeriod(period_);
		
		return term;
	}
	
	@Override
	public void sanityCheck() throws SanityCheckException {
        validityCheck();

        // A missing group fails here as well as an invalid one, even though the setter allows
        // null.
        boolean sanity = ImpactGroup_ != null && ImpactGroup_.isValid();

        if (!sanity) {
            throw new SanityCheckException("Missing or Invalid Impact Group");
        }
        // A NaN coefficient gets past its setter, because NaN < 0.0 is false, but it fails here,
        // because NaN >= 0.0 is also false.
        sanity = lambdaSell_ >= 0.0 && lambdaBuy_ >= 0.0;
        if (!sanity) {
        	throw new SanityCheckException("Unsupported values of lambdaBuy or lambdaSell");
        }
	}

    public void setImpactGroup(final Group impactGroup) {
    	// The text-unit test runs before referenceCheck and before the null branch, so it also
    	// sees a null argument.
    	if (Group.isTextUnitGroup(impactGroup))
    		throw new IllegalStateException(ErrorMessageHandler.getImpactCannotBeTextGroupError(impactGroup));
        referenceCheck();

        if (impactGroup != null) {
            validityCheck(impactGroup);

            // The new group is registered before the old one is released, and the field is updated
            // last, so a failed validity check leaves the old group in place.
            super.addReference(impactGroup);
        }

        if (ImpactGroup_ != null) super.removeReference(ImpactGroup_);

        ImpactGroup_ = impactGroup;
    }
    public void setType(final MarketImpactType miType) {
        referenceCheck();
        // Any type other than QUADRATIC is refused, and so is null, because enum values are
        // compared by identity.
        if (miType != MarketImpactType.QUADRATIC) {
        	throw new IllegalStateException("MarketImpactType must be QUADRATIC");
        }
        miType_ = miType;
	}
	/**
	 * Unlike getType and getImpactGroup, the coefficient getters read their fields without calling
	 * validityCheck.
	 */
	public double getLambdaBuy(){
		return lambdaBuy_;
	}
	public void setLambdaBuy(final double lambdaBuy){
		// The test uses strict less-than: -0.5 throws, while 0.0 is stored.
		if(lambdaBuy < 0.0)
			 throw new IllegalStateException("lambdaBuy must be Positive");
		lambdaBuy_ = lambdaBuy;
	}
	public double getLambdaSell(){
		return lambdaSell_;
	}
	public void setLambdaSell(final double lambdaSell){
		if(lambdaSell < 0.0)
			 throw new IllegalStateException("lambdaSell must be Positive");
		lambdaSell_ = lambdaSell;
	}

    //
    // table of supported properties
    //
    public static List<String> getFrontierSupportedProperties() {
        return Collections.unmodifiableList(frontierSupportedProperties_);
    }
    /**
     * The list is filled by the static block at class load and returned only as an unmodifiable
     * view.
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
        return CollectionUtils.sanitizedLinkedHashSetOf(ImpactGroup_);
    }
}
