package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.job.JobItem;

import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * A Rebalancing applies a Strategy to an Account.
 * <p>
 * A Strategy is a set of constraints, objectives, etc. that tell the system what sort of portfolio we want in
 * the end. When the strategy is applied to an Account, it yields an Rebalancing.
 * <p>
 * Rebalancing can be solved to determine the trades required to rebalance the Account according to the
 * Strategy.
 */
public class Rebalancing extends RebalancingBase implements JobItem {

    /**
     * Initialised after the superclass constructor has run, and set to null by destroy.
     */
    private RebalancingSolution solution_ = new RebalancingSolution(this);

    /**
     * Construct a Rebalancing with a unique name from the Workspace and no description or date.
     * 
     * @param workspace The Workspace from which the Rebalancing is constructed.
     * @param account The Account to apply the Strategy to.
     */
    public Rebalancing(Workspace workspace, Account account) {
        this(workspace, account, workspace.getUniqueElementName(Workspace.ElementType.REBALANCING), null, null);
    }

    /**
     * Full constructor for specifying both WorkSpace and Job descriptors
     * 
     * @param workspace The Workspace from which the Rebalancing is constructed.
     * @param account The Account to apply the Strategy to.
     * @param identity The identity of the Rebalancing
     * @param description The description of the Rebalancing
     * @param theDate The date of the Rebalancing
     */
    public Rebalancing(Workspace workspace, Account account, String identity, String description, Date theDate) {
        super(workspace, account, identity, description, theDate);
    }

    /**
     * Create a Rebalancing object based on the specified strategy, account, and reference size (NAV, AUM,
     * etc.), in the Workspace of the strategy.
     * 
     * @param strategy Strategy associated with the Rebalancing
     * @param account The Account to apply the Strategy to.
     * @param referenceSize The reference size (NAV, AUM, etc.) the strategy is to be applied to.
     */
    public Rebalancing(Strategy strategy, Account account, double referenceSize) {
        // Strategy and reference size are set first, and reset clears the solution last.
        this(strategy.getWorkspace(), account);
        setStrategy(strategy);
        setReferenceSize(referenceSize);
        reset();
    }

    @Override
    public void destroy() {
        // Validity is checked before teardown. The solution is reset after super.destroy and then
        // dropped.
        validityCheck();
        super.destroy();
        solution_.resetAll();
        solution_ = null;
    }

    /**
     * Get the solution of this Rebalancing.
     */
    public RebalancingSolution getSolution() {
        validityCheck();
        return solution_;
    }

    /**
     * Resets the solution; the associated Strategy and Account are untouched.
     */
    @Override
    public void reset() {
        validityCheck();
        solution_.reset();
    }
    
    /**
     * Sets the Account and resets the solution with its initial holdings.
     */
    @Override
    public void setAccount(Account a) {
        super.setAccount(a);
        // solution_ is null when this runs inside the superclass constructor, before field
        // initialisers, or after destroy. In those cases only the account is set.
        if (solution_ != null) {
            solution_.setInitialHoldings(a);
            solution_.reset();
        }
    }

    /**
     * Solves the Rebalancing into its solution.
     */
    public Status solve() {
        return super.solve(solution_);
    }

    @Override
    public String toString() {
        validityCheck();
        return getWorkspace().toString() + ":Rebalancing:" + getIdentity();
    }

    /** The assets of the account, sorted **/
    @Override
    public SortedSet<Asset> getAssets() {
        validityCheck();
        // TreeSet sorts by Asset's natural ordering and keeps one of any assets that compare
        // equal. A new set is built on each call, so changes to it do not reach the Account.
        TreeSet<Asset> assets = new TreeSet<Asset>();
        Account ac = getAccount();
        assets.addAll(ac.getAssets());
        return assets;
    }
}
