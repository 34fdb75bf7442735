package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * This is a tax objective term that penalizes tax liabilities.
 * 
 */
public class TaxLiabilityTerm extends ObjectiveTerm implements TaxObjectiveTerm {

	/**
	 * Properties inherently supported in Efficient Frontier canvases for this objective term type.
	 */
	private static ArrayList<String> frontierSupportedProperties_;
	static {
		frontierSupportedProperties_ = new ArrayList<String>();
		frontierSupportedProperties_.add("weight");
	}
	
	/**
	 * The term has no state beyond the base settings, so the default weight is its only setup.
	 */
	public TaxLiabilityTerm(Strategy s, String id, String desc) {
		super(s, id, desc);
		setDefaultWeight(1);
	}

	@Override
	public ObjectiveTerm makeCopy(Strategy strat, String identity) {
		// copySettingsTo carries everything this term has. Qualification and period are not
		// copied.
		TaxLiabilityTerm term = new TaxLiabilityTerm(strat, identity, getDescription());
		copySettingsTo(term);
		return term;
	}
	
	/**
	 * TaxLiabilityTerm does not support qualification.
	 * Throws an UnsupportedOperationException when called.
	 * @param qualification Excluded.
	 */
	protected void setAccountQual(ReferencedElement qualification) {
		// Throws so that qualification stays off this term. The getter and both public setters
		// below do the same.
		throw new UnsupportedOperationException("Tax liability term does not support qualification");
	}

	/**
	 * Gets the qualification of this objective term. TaxLiabilityTerm does not support qualification.
	 * Throws an UnsupportedOperationException when called.
	 *
	 * @return Excluded.
	 */
	public ReferencedElement getQualification(){
		throw new UnsupportedOperationException("Tax liability term does not support qualification");
	}
	
	/**
	 * TaxLiabilityTerm does not support qualification.
	 * Throws an UnsupportedOperationException when called.
	 * 
	 * @param account
	 *            Excluded.
	 */
	public void setQualification(Account account) {
		throw new UnsupportedOperationException("Tax liability term does not support qualification");
	}

	/**
	 * TaxLiabilityTerm does not support qualification.
	 * Throws an UnsupportedOperationException when called.
	 * 
	 * @param accountgroup
	 *            Excluded.
	 */
	public void setQualification(AccountGroup accountgroup) {
		throw new UnsupportedOperationException("Tax liability term does not support qualification");
	}
	
	/**
	 * Get Properties supported in Efficient Frontier canvases inherently 
	 * for this objective term type.
	 */
	public static List<String> getFrontierSupportedProperties() {
		return Collections.unmodifiableList(frontierSupportedProperties_);
	}

	/**
	 * Nothing is referenced, so only the term itself is checked.
	 */
	@Override
	public void sanityCheck() throws SanityCheckException {
		validityCheck();
	}

	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
		// A new empty set is returned on each call, since the term references nothing.
		return Sets.newLinkedHashSet();
	}
}
