/*
 * Account that also owns a set of portfolio constraints keyed by identifier. Every constructor
 * forwards to the matching Account constructor and then creates the constraint set with this
 * account as its owner. sanityCheck walks a copy of the constraints, rejecting tax constraints
 * unless the caller allows them, and destroy tears the constraints down before the account itself.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SubElementSet;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.TaxConstraint;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class implements Account with composite objects that describe (and implement) a set of
 * portfolio constraints.
 *
 */
public class ComplianceAccount extends Account
{
    /**
     * Null until initialize runs, so every constructor has to end by calling it or the constraint
     * accessors fail.
     */
    private SubElementSet<Constraint> constraints;

    public ComplianceAccount(Workspace ws, String id, String desc, Date d,
                             Collection<AssetValue> h)
    {
        super(ws, id, desc, d, h);
        initialize();
    }

    public ComplianceAccount(Workspace ws, String id, String desc, Date d, Holdings h)
    {
        super(ws, id, desc, d, h);
        initialize();
    }

    public ComplianceAccount(Workspace ws, String id, String desc, Date d, Holdings h,
                             boolean tax)
    {
        super(ws, id, desc, d, h, tax);
        initialize();
    }

    public ComplianceAccount(Workspace ws, String id, String desc, Date d, 
                             Collection<HoldingLot> hlots, Collection<TransactionLot> tlots)
    {
        super(ws, id, desc, d, hlots, tlots);
        initialize();
    }

    private void initialize()
    {
        constraints = new SubElementSet<Constraint>(this);
    }

    public boolean isUniqueConstraintIdentifier(String id)
    {
        return constraints.isUniqueIdentifier(id);
    }

    public Constraint getConstraint(String id)
    {
        return constraints.getSubElement(id);
    }

    public Set<Constraint> getConstraints()
    {
        return constraints.getSubElements();
    }

    /**
     * Package-private: gives same-package code the owning set itself rather than a copy.
     */
    SubElementSet<Constraint> getConstraintSubElementSet()
    {
        return constraints;
    }

    /**
     * Returns a new LinkedHashSet, so changes to the returned set do not affect the stored
     * constraints, and the source's iteration order is kept.
     */
    public Set<Constraint> getCompliance()
    {
        return new LinkedHashSet<Constraint>(constraints.getSubElements());
    }

    @Override
    protected void addReference(ReferencedElement re)
    {
        super.addReference(re);
    }

    @Override
    protected void removeReference(ReferencedElement re)
    {
        super.removeReference(re);
    }

    /**
     * Stops at the first problem: a tax constraint throws when allowTaxCon is false, and any
     * exception from con.sanityCheck also ends the loop, leaving later constraints unchecked.
     */
    void sanityCheck(boolean allowTaxCon) throws SanityCheckException
    {
        for (Constraint con : getCompliance())
        {
            if (! allowTaxCon &&
                con instanceof TaxConstraint)
            {
                throw new SanityCheckException("Tax constraint not allowed in compliance: " + con.getIdentity());
            }

            con.sanityCheck();
        }
    }

    @Override
    public void destroy()
    {
        // destroyCheck runs first so that a refusal leaves the constraints intact; constraints are
        // destroyed before the account they belong to.
        super.destroyCheck();

        constraints.destroy();

        super.destroy();
    }
}
