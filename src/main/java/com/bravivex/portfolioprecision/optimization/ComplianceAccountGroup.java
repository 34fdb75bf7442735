/*
 * Account group that owns a set of portfolio constraints, created with this group as owner once
 * the AccountGroup constructor returns. Lookup, uniqueness and listing all delegate to that set.
 * sanityCheck always rejects tax constraints, and destroy removes the constraints before the
 * group.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SubElementSet;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.TaxConstraint;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class implements AccountGroup with composite objects that describe (and implement) a set of
 * portfolio constraints.
 *
 */
public class ComplianceAccountGroup extends AccountGroup
{
    private SubElementSet<Constraint> constraints;

    public ComplianceAccountGroup(Workspace ws)
    {
        // Identity, description and date are all passed as null to the full constructor.
        this(ws, null, null, null);
    }

    public ComplianceAccountGroup(Workspace ws, String id, String desc, Date d)
    {
        super(ws, id, desc, d);
        initialize();
    }

    @Override
    protected void addReference(ReferencedElement re)
    {
        super.addReference(re);
    }

    @Override
    public void destroy()
    {
        super.destroyCheck();

        constraints.destroy();

        super.destroy();
    }

    public Set<Constraint> getCompliance()
    {
        // Returns a copy, so callers can modify the result without changing the group's
        // constraints.
        return new LinkedHashSet<Constraint>(constraints.getSubElements());
    }

    public Constraint getConstraint(String id)
    {
        return constraints.getSubElement(id);
    }

    public Set<Constraint> getConstraints()
    {
        return constraints.getSubElements();
    }

    SubElementSet<Constraint> getConstraintSubElementSet()
    {
        return constraints;
    }

    private void initialize()
    {
        constraints = new SubElementSet<Constraint>(this);
    }

    public boolean isUniqueConstraintIdentifier(String id)
    {
        return constraints.isUniqueIdentifier(id);
    }

    @Override
    protected void removeReference(ReferencedElement re)
    {
        super.removeReference(re);
    }

    /**
     * Unlike the account version, this takes no flag: the first tax constraint found always
     * throws, and an exception from con.sanityCheck ends the loop too.
     */
    void sanityCheck() throws SanityCheckException
    {
        for (Constraint con : getCompliance())
        {
            if (con instanceof TaxConstraint)
                throw new SanityCheckException("Tax constraint not allowed in compliance account group: " +
                                               con.getIdentity());

            con.sanityCheck();
        }
    }
}
