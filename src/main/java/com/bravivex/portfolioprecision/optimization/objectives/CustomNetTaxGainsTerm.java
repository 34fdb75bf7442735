/*
 * Defines an optimizer objective term that carries four tax rates, for short-term and long-term
 * gains and losses, each starting at zero and read or written through plain accessors. Unlike the
 * group-based terms, it holds no references to other elements, its referenced-element set is
 * always empty, and every qualification method throws UnsupportedOperationException. Copies
 * reproduce the base settings and the four rates. The sanity check only runs the inherited
 * validity check, and weight is the only property listed for frontier use.
 */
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

public class CustomNetTaxGainsTerm extends ObjectiveTerm implements TaxObjectiveTerm {
    /**
     * Filled once by the static block below, so "weight" is its only entry. Callers only reach it
     * through the read-only view from getFrontierSupportedProperties.
     */
    private static ArrayList<String> frontierSupportedProperties_ = new ArrayList<String>();
    static {
        frontierSupportedProperties_.add("weight");
    }

    /**
     * Rates are stored exactly as given. No setter rejects negative values or values above one,
     * and sanityCheck does not inspect them.
     */
    private double shortTermGainTaxRate = 0.0;
    private double shortTermLossTaxRate = 0.0;
    private double longTermGainTaxRate = 0.0;
    private double longTermLossTaxRate = 0.0;

    public CustomNetTaxGainsTerm(final Strategy s, final String id, final String desc) {
        super(s, id, desc);
        setDefaultWeight(1d);
    }

    @Override
    public ObjectiveTerm makeCopy(final Strategy strat, final String identity) {
        CustomNetTaxGainsTerm term = new CustomNetTaxGainsTerm(strat, identity, getDescription());
        // The base settings go across first, then the four rates are written straight into the
        // copy's fields. Qualification and period are not copied here, unlike in the group-based
        // terms.
        copySettingsTo(term);
        term.shortTermGainTaxRate = shortTermGainTaxRate;
        term.shortTermLossTaxRate = shortTermLossTaxRate;
        term.longTermGainTaxRate = longTermGainTaxRate;
        term.longTermLossTaxRate = longTermLossTaxRate;

        return term;
    }

    //
    // qualification is not supported by this term
    //
    @Override protected void setAccountQual(ReferencedElement qualification) {
        // The protected hook throws as well as the public setters, so code that qualifies terms
        // generically must not pass this one an account or account group.
        throw new UnsupportedOperationException("Custom Net Tax gains term does not support qualification");
    }

    @Override public ReferencedElement getQualification() {
        throw new UnsupportedOperationException("Custom Net Tax gains term does not support qualification");
    }

    @Override public void setQualification(Account account) {
        throw new UnsupportedOperationException("Custom Net Tax gains term does not support qualification");
    }

    @Override public void setQualification(AccountGroup accountgroup) {
        throw new UnsupportedOperationException("Custom Net Tax gains term does not support qualification");
    }

    //
    // table of supported properties
    //
    public static List<String> getFrontierSupportedProperties() {
        return Collections.unmodifiableList(frontierSupportedProperties_);
    }

    @Override
    public void sanityCheck() throws SanityCheckException {
        validityCheck();
    }

    //
    // determine what other objects are referenced by this object
    //
    @Override
    public LinkedHashSet<ReferencedElement> getReferencedElements() {
        // Returns a new, empty Guava set on each call because the term depends on no other
        // element. Adding to it does not change the term.
        return Sets.newLinkedHashSet();
    }

    public double getShortTermGainTaxRate() {
        return shortTermGainTaxRate;
    }

    public void setShortTermGainTaxRate(double shortTermGainTaxRate) {
        this.shortTermGainTaxRate = shortTermGainTaxRate;
    }

    public double getShortTermLossTaxRate() {
        return shortTermLossTaxRate;
    }

    public void setShortTermLossTaxRate(double shortTermLossTaxRate) {
        this.shortTermLossTaxRate = shortTermLossTaxRate;
    }

    public double getLongTermGainTaxRate() {
        return longTermGainTaxRate;
    }

    public void setLongTermGainTaxRate(double longTermGainTaxRate) {
        this.longTermGainTaxRate = longTermGainTaxRate;
    }

    public double getLongTermLossTaxRate() {
        return longTermLossTaxRate;
    }

    public void setLongTermLossTaxRate(double longTermLossTaxRate) {
        this.longTermLossTaxRate = longTermLossTaxRate;
    }
}
