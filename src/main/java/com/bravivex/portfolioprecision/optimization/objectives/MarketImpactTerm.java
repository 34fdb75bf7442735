/*
 * An objective term that holds a buy-impact group, a sell-impact group and a market impact type,
 * which starts as QUADRATIC. Each group is registered as a reference with the base term when it is
 * set, and the reference to the group it replaces is released. destroy releases both group
 * references before the base destroy runs. sanityCheck requires both groups to be present and
 * valid. makeCopy rebuilds the term in another strategy through the same setters, so the copy
 * registers its own references.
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

public class MarketImpactTerm extends ObjectiveTerm {
	
	private Group buyImpactGroup_;
	private Group sellImpactGroup_;
	private MarketImpactType miType_ = MarketImpactType.QUADRATIC;

	/**
	 * The only property exposed to the efficient frontier is the term weight; there is no type- or
	 * group-specific property.
	 */
	private static ArrayList<String> frontierSupportedProperties_ = new ArrayList<>();
	static {
		frontierSupportedProperties_.add("weight");
	}

	public MarketImpactTerm(Strategy s, String id, String desc) {
		super(s, id, desc);
		this.setDefaultWeight(1.0);
	}
	
	@Override
	public void destroy() {
		// Runs before any reference is released, so destroy does the same checks as the setters
		// that add references.
		referenceCheck();

		if (buyImpactGroup_ != null) {
			super.removeReference(buyImpactGroup_);
		}
		if (sellImpactGroup_ != null) {
			super.removeReference(sellImpactGroup_);
		}
		super.destroy();
	}

	public Group getBuyImpactGroup() {
		validityCheck();
		return buyImpactGroup_;
	}

	public Group getSellImpactGroup() {
		validityCheck();
		return sellImpactGroup_;
	}

	public MarketImpactType getType() {
		validityCheck();
		return miType_;
	}

	@Override
	public ObjectiveTerm makeCopy(Strategy strat, String identity) {
		
		// The groups go through the setters so the new term records its own references, while the
		// type is assigned directly, bypassing setType.
		MarketImpactTerm term = new MarketImpactTerm(strat, identity, getDescription());
		copySettingsTo(term);
		term.setBuyImpactGroup(buyImpactGroup_);
		term.setSellImpactGroup(sellImpactGroup_);
		term.miType_ = miType_;
		term.setAccountQual(qualification_);
		term.setPeriod(period_);
		
		return term;
	}

	@Override
	public void sanityCheck() throws SanityCheckException {
		validityCheck();
		// Unlike the type, both groups are mandatory here; a term whose groups were cleared with
		// null fails at this point.
		boolean sane = (buyImpactGroup_ != null) && buyImpactGroup_.isValid() &&
				(sellImpactGroup_ != null) && sellImpactGroup_.isValid();
		if (!sane) {
			throw new SanityCheckException("missing or invalid buy/sell impact group");
		}
	}

	public void setBuyImpactGroup(Group buyImpactGroup) {
		// Text-unit groups are rejected before referenceCheck, so the term is left unchanged when
		// this throws.
		if (Group.isTextUnitGroup(buyImpactGroup)) {
			throw new IllegalStateException(ErrorMessageHandler.getBuyImpactsCannotBeTextGroupError(buyImpactGroup));
		}
		referenceCheck();
		// Passing null clears the group: no reference is added, the old one is released, and the
		// field becomes null.
		if (buyImpactGroup != null) {
			validityCheck(buyImpactGroup);
			super.addReference(buyImpactGroup);
		}
		if (buyImpactGroup_ != null) {
			super.removeReference(buyImpactGroup_);
		}
		buyImpactGroup_ = buyImpactGroup;
	}

	public void setSellImpactGroup(Group sellImpactGroup) {
		if (Group.isTextUnitGroup(sellImpactGroup)) {
			throw new IllegalStateException(ErrorMessageHandler.getSellImpactsCannotBeTextGroupError(sellImpactGroup));
		}
		referenceCheck();
		// Same steps as setBuyImpactGroup: validate and reference the new group, then release the
		// old one.
		if (sellImpactGroup != null) {
			validityCheck(sellImpactGroup);
			super.addReference(sellImpactGroup);
		}
		if (sellImpactGroup_ != null) {
			super.removeReference(sellImpactGroup_);
		}
		sellImpactGroup_ = sellImpactGroup;
	}

	public void setType(MarketImpactType miType) {
		referenceCheck();
		// The type is stored as given with no null check, and sanityCheck does not look at it.
		miType_ = miType;
	}

    /**
     * returns a list of the properties of this class that are supported by the efficient frontier.
     * @return list of supported property strings
     */
    public static List<String> getFrontierSupportedProperties() {
        // Callers get a read-only view of the shared static list.
        return Collections.unmodifiableList(frontierSupportedProperties_);
    }
	
	/**
	 * @return a set of the non-null ReferencedElements that participate in
	 *         this relationship
	 */
	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
	    // Null groups are dropped, so the set holds zero, one or two elements, buy group first.
	    return CollectionUtils.sanitizedLinkedHashSetOf(new ReferencedElement[]{buyImpactGroup_, sellImpactGroup_});
	}
}
