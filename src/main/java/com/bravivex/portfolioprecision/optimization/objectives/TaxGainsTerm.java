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
 * This is a tax objective term that penalizes tax-gain realization.
 *
 */
public class TaxGainsTerm extends ObjectiveTerm implements TaxObjectiveTerm {
	/**
	 * If this tax gain is weighted or not
	 */
	private boolean weighted_;
	
	/**
	 * Properties inherently supported in Efficient Frontier canvases for this objective term type.
	 */
	private static ArrayList<String> frontierSupportedProperties_;
	static {
		frontierSupportedProperties_ = new ArrayList<String>();
		frontierSupportedProperties_.add("weight");
	}
	
	/**
	 * The term references no elements, so destroy is not overridden. It starts unweighted with a
	 * default weight of 1.0.
	 */
	public TaxGainsTerm(Strategy s, String id, String desc) {
		super(s, id, desc);
		setDefaultWeight(1.0);
		weighted_ = false; // By default, TaxGainsTerm should not be weighted.
	}

	/**
	 * This specifies whether this TaxGainsTerm is optimized against unweighted tax gains or weighted tax gains
	 */
	public boolean isWeighted() {
		validityCheck();
		return weighted_;
	}

	@Override
	public ObjectiveTerm makeCopy(Strategy strat, String identity) {
		TaxGainsTerm term = new TaxGainsTerm(strat, identity, getDescription());
		copySettingsTo(term);
		// Assigned directly because the copy is the same class. Beyond copySettingsTo, only this
		// flag is carried over. Qualification and period are never copied.
		term.weighted_ = weighted_;
		return term;
	}

	/**
	 * This specifies whether this TaxGainsTerm is optimized against unweighted tax gains or weighted tax gains
	 * 
	 * @param weighted
	 *            indicates which tax gains are used
	 */
	public void setWeighted(boolean weighted) {
		validityCheck();
		weighted_ = weighted;
	}
	
	/**
	 * TaxGainsTerm does not support qualification.
	 * Throws an UnsupportedOperationException when called.
	 * @param qualification Excluded.
	 */
	protected void setAccountQual(ReferencedElement qualification) {
		// Throws so that no qualification can be attached, including from code that calls
		// setAccountQual generically on any term.
		throw new UnsupportedOperationException("Tax gains term does not support qualification");
	}

	/**
	 * Gets the qualification of this objective term. TaxGainsTerm does not support qualification.
	 * Throws an UnsupportedOperationException when called.
	 *
	 * @return Excluded.
	 */
	public ReferencedElement getQualification(){
		// This always throws. Generic code that reads qualification from every term must handle
		// this type separately.
		throw new UnsupportedOperationException("Tax gains term does not support qualification");
	}

	/**
	 * TaxGainsTerm does not support qualification.
	 * Throws an UnsupportedOperationException when called.
	 * 
	 * @param account
	 *            Excluded.
	 */
	public void setQualification(Account account) {
		throw new UnsupportedOperationException("Tax gains term does not support qualification");
	}

	/**
	 * TaxGainsTerm does not support qualification.
	 * Throws an UnsupportedOperationException when called.
	 * 
	 * @param accountgroup
	 *            Excluded.
	 */
	public void setQualification(AccountGroup accountgroup) {
		throw new UnsupportedOperationException("Tax gains term does not support qualification");
	}
	
	/**
	 * Get Properties supported in Efficient Frontier canvases inherently 
	 * for this objective term type.
	 */
	public static List<String> getFrontierSupportedProperties() {
		return Collections.unmodifiableList(frontierSupportedProperties_);
	}

	/**
	 * The term holds no referenced elements, so only its own validity is checked.
	 */
	@Override
	public void sanityCheck() throws SanityCheckException {
		validityCheck();
	}

	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
		// A new empty set is returned on each call, matching the fact that nothing is referenced.
		return Sets.newLinkedHashSet();
	}
}
