package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * An account group is a set of weighted accounts. The holdings in an account
 * group are the weighted sum of the holdings of its constituent accounts. All
 * of the accounts in an account group must be either taxable or non-taxable.
 * If an account group contains taxable accounts, they must all have equivalent
 * tax codes.
 */
public class AccountGroup extends ReferencedElement implements Holdings {
    public AccountGroup(Workspace ws) {
        // Uses a workspace-generated unique name, with no description and no creation date.
        this(ws, ws.getUniqueElementName(Workspace.ElementType.ACCOUNTGROUP), null, null);
    }

    public AccountGroup(Workspace ws, String n, String d, Date cd) {
        super(ws, n, d, cd);
        accounts_ = new LinkedHashMap<Account, Double>();
        // accounts_ already exists when the group registers itself with the workspace.
        ws.addWorkspaceElement(this);
    }

    /**
     * Add an account with weight 1.0 to the account group. An account that is
     * already contained in the account group is ignored.
     *
     * <p>
     * The accounts added to an AccountGroup must satisfy all of the following
     * criteria :
     *
     * <pre>
     * - The account must be in the same workspace as the AccountGroup.
     * - The tax status of the account must be the same as that of the accounts
     *   already in the AccountGroup. If taxable accounts are added, they must
     *   all have equivalent tax codes.
     * </pre>
     *
     * @param account
     *            The account to add to the account group. The arguement must
     *            not be <code>null</code>.
     * @throws IllegalArgumentException
     *             if the account does not satisfy the criteria above.
     */
    public void addAccount(Account account) {
        this.addAccount(account, 1.0);
    }

    /**
     * Adds an account with the given weight. An account that is already a member is ignored, and
     * its weight is left unchanged; use setAccountWeight to change it. The checks run before any
     * state changes, so a rejected account leaves the group as it was.
     */
    public void addAccount(Account account, double accountWeight) {
        Preconditions.checkNotNull(account, "Account to add to AccountGroup cannot be null.");
        referenceCheck();
        account.validityCheck();

        if (account.getWorkspace() != getWorkspace())
            throw new IllegalArgumentException("accounts must be in same workspace");

        if (!accounts_.containsKey(account)) {

            // The first account decides whether the group is taxable. This check also runs after
            // every account has been removed, so an emptied group takes its tax status from the
            // next account added.
            if (accounts_.isEmpty())
                taxable_ = account.isTaxable();

            if (taxable_ != account.isTaxable()) {
                throw new IllegalArgumentException("Account must be a " + (taxable_ ? "Taxable" : "Notaxable")
                        + " account group");
            } else if (taxable_) {
                // The tax code is compared only against accounts already present. The first
                // taxable account sets taxCode_, and non-taxable groups keep the default TaxCode.
                if (!accounts_.isEmpty() && (!TaxCode.equals(taxCode_, account.getTaxCode()))) {
                    throw new IllegalArgumentException("Accounts must have equivalent tax codes ");
                } else {
                    taxCode_ = account.getTaxCode();
                }
            }

            // This registration is undone by removeDependent in removeAccount and destroy.
            account.addDependent(this);
            accounts_.put(account, accountWeight);
            // Clearing the cache makes the next read rebuild holdings with the new account
            // included.
            holdings_ = null;
            // Every change to the group's configuration in this class ends with
            // setProviderActive(false).
            setProviderActive(false);
        }
    }

    /**
     * Test whether an account is contained in the AccountGroup.
     *
     * @param account
     *            the account to test for inclusion into the AccountGroup.
     * @return if the account is contained in the AccountGroup, <code>true</code>
     *         . Else <code>false</code>.
     */
    public boolean containsAccount(Account account) {
        // Checks only the account map, so the holdings cache is not rebuilt.
        validityCheck();
        return accounts_.containsKey(account);
    }

    @Override
    public boolean containsAsset(Asset a) {
        validityCheck();
        updateHoldings();
        return holdings_.containsAsset(a);
    }

    @Override
    public boolean containsAssets(Set<Asset> c) {
        validityCheck();
        updateHoldings();
        return holdings_.containsAssets(c);
    }

    @Override
    public boolean containsCompositeAssets() {
        validityCheck();
        updateHoldings();
        return holdings_.containsCompositeAssets();
    }

    @Override
    public void destroy() {
        // Releases the dependent registrations on the round lot, alpha, beta, benchmark, risk model
        // and cost model references and on every member account before the superclass tears the
        // element down. The
        // holdings cache is cleared last.
        destroyCheck();
        if (getWorkspace().getLogger().isInfoEnabled())
            getWorkspace().getLogger().info("destroying Account " + toString());
        if (roundLots != null) {
            roundLots.removeDependent(this);
            roundLots = null;
        }
        if (alphas != null) {
            alphas.removeDependent(this);
            alphas = null;
        }
        if (betas_ != null) {
            betas_.removeDependent(this);
            betas_ = null;
        }
        if (benchmark_ != null) {
            benchmark_.removeDependent(this);
            benchmark_ = null;
        }
        if (riskModel_ != null) {
            riskModel_.removeDependent(this);
            riskModel_ = null;
        }
        if (transactionCostModel != null) {
            transactionCostModel.removeDependent(this);
            transactionCostModel = null;
        }
        for (Account account : accounts_.keySet()) {
            account.removeDependent(this);
        }
        super.destroy();
        holdings_ = null;
    }

    /**
     * Retrieve all the accounts contained in this AccountGroup.
     *
     * @return the contained accounts.
     */
    public Collection<Account> getAccounts() {
        validityCheck();
        return Collections.unmodifiableCollection(accounts_.keySet());
    }

    /**
     * Returns the account's share of the summed total values of all member accounts. Stored
     * weights are not used, and the account does not have to be a member. For example, member
     * values of 300 and 100 give 0.75 for the first account. If the values sum to zero, double
     * division gives Infinity or NaN instead of throwing.
     */
    public Double getAccountWeightBasedOnPortfolioValue(Account account, Group prices) {
        Preconditions.checkNotNull(account, "AccountGroup account cannot be null for getAccountWeight method.");
        Preconditions.checkNotNull(prices, "AccountGroup prices cannot be null for getAccountWeight method.");
        validityCheck();
        updateHoldings();
        double totalValue = 0;
        for (Account accountInstance : this.getAccounts()) {
            totalValue += accountInstance.getTotalValue(prices);
        }
        return account.getTotalValue(prices) / totalValue;
    }

    /**
     * Returns null for a null account and 0.0 for an account that is not a member. No validity
     * check is made here.
     */
    public Double getAccountWeight(Account account) {
        if (account == null) {
            return null;
        }
        return accounts_.containsKey(account) ? accounts_.get(account) : Double.valueOf(0.0);
    }

    /**
     * Returns the active Alpha Group for the AccountGroup.
     *
     * @return The active alpha Group. If no alpha Group has been applied to this
     *         AccountGroup then the default Workspace alpha Group is returned.
     * @see #setAlphaGroup
     * @see #hasSpecificAlphas
     * @see Workspace#setDefaultAlphaGroup
     */
    public Group getAlphaGroup() {
        validityCheck();
        // Falls back to the workspace default whenever no specific alpha group is set, including
        // after it is set to null.
        return (hasSpecificAlphas() ? alphas : getWorkspace().getDefaultAlphaGroup());
    }

    /**
     * Returns the active Beta Group for the AccountGroup.
     *
     * @return The active beta Group. If no beta Group has been applied to this
     *         AccountGroup then the default Workspace Beta Group is returned.
     * @see #setBetaGroup
     * @see #hasSpecificBetas
     * @see Workspace#setDefaultBetaGroup
     */
    public Group getBetaGroup() {
        validityCheck();
        return (hasSpecificBetas() ? betas_ : getWorkspace().getDefaultBetaGroup());
    }

    /**
     * Get the number of assets in the combined holdings of the accounts.
     *
     * @return the number of assets in the portfolio.
     */
    @Override
    public int getAssetCount() {
        validityCheck();
        updateHoldings();
        return holdings_.getAssetCount();
    }

    /**
     * Get the assets in the combined holdings of the accounts.
     *
     * @return the assets in the portfolio.
     */
    @Override
    public SortedSet<Asset> getAssets() {
        validityCheck();
        updateHoldings();
        return holdings_.getAssets();
    }

    /**
     * Returns the active Benchmark for the AccountGroup
     *
     * @return The active benchmark. If no benchmark has been applied to this
     *         AccountGroup then the default Workspace benchmark is returned.
     * @see #setBenchmark
     * @see #hasSpecificBenchmark
     * @see Workspace#setDefaultBenchmark
     */
    public Group getBenchmark() {
        validityCheck();
        // Falls back to the workspace default whenever no specific benchmark is set, including
        // after it is set to null.
        return (hasSpecificBenchmark() ? benchmark_ : getWorkspace().getDefaultBenchmark());
    }

    /**
     * Returns the active trading budget in the portfolio's numeraire for the
     * AccountGroup.
     *
     * @return The active budget size. If no budget size has been applied to
     *         this AccountGroup then the sum of the budget sizes of the
     *         AccountGroup's accounts is returned. If the AccountGroup has no
     *         accounts then <code>-1</code> is returned.
     * @see #setBudgetSize
     * @see #resetBudgetSize
     * @see #hasSpecificBudgetSize
     */
    public double getBudgetSize() {
        // An explicitly set budget wins, even for an empty group; otherwise -1 marks an empty
        // group. The per-account budgets are summed without weights. For example, budgets of 1000
        // and 500 give 1500 even if one weight is 0.5.
        validityCheck();
        double bs = -1.0;
        if (hasSpecificBudgetSize()) {
            bs = budgetSize;
        } else if (!accounts_.isEmpty()) {
            bs = 0.0;
            for (Account account : accounts_.keySet()) {
                bs += account.getBudgetSize();
            }
        }
        return bs;
    }

    /**
     * Get all holdings lots in the AccountGroup, scaled by the account weights.
     *
     * @return all the holding lots in the AccountGroup.
     */
    @Override
    public Collection<HoldingLot> getHoldingLots() {
        validityCheck();
        updateHoldings();
        return holdings_.getHoldingLots();
    }

    /**
     * Get all holdings lots in the AccountGroup for an asset, scaled by the
     * account weights.
     *
     * @param a
     *            the asset whose holding lots are to be looked up.
     * @return the asset's holding lots in the AccountGroup.
     */
    @Override
    public Collection<HoldingLot> getHoldingLots(Asset a) {
        validityCheck();
        updateHoldings();
        return holdings_.getHoldingLots(a);
    }

    /**
     * Get the holdings in an account group, summed over the accounts and
     * scaled by the account weights.
     *
     * @return all of the positions in the account group.
     */
    @Override
    public Set<AssetValue> getHoldings() {
        validityCheck();
        updateHoldings();
        return holdings_.getHoldings();
    }

    /**
     * @return short holdings view this group
     */
    @Override
    public Holdings getShortHoldings() {
        validityCheck();
        // The short view is derived from this group, which passes itself to NontaxableHoldings.
        return NontaxableHoldings.getShortHoldings(this);
    }

    /**
     * @return long holdings view this group
     */
    @Override
    public Holdings getLongHoldings() {
        validityCheck();
        return NontaxableHoldings.getLongHoldings(this);
    }

    /**
     * Get the initial realized gains and losses, summed over the accounts.
     *
     * @return the realized gains and losses.
     */
    public TaxCode.TaxGainLossInfo getInitialRealizedGainsLosses() {
        // The rebuild also fills gainsLosses_, so it must run first; before any rebuild the field
        // holds an empty TaxGainLossInfo.
        validityCheck();
        updateHoldings();
        return gainsLosses_;
    }

    /**
     * Get the number of long positions in the combined holdings.
     *
     * @return the number of long positions in the portfolio.
     */
    @Override
    public int getLongNameCount() {
        validityCheck();
        updateHoldings();
        return holdings_.getLongNameCount();
    }

    /**
     * Get the long value of an account group using a reference price group to
     * calculate the prices of currently held assets.
     *
     * @param prices
     *            the group of prices to use to calculate the long value.
     * @return the long value of the portfolio.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getLongValue(Group prices) {
        return getLongValue(prices, false);
    }

    /**
     * Get the long value of an account group using a reference price group to
     * calculate the prices of currently held assets.
     *
     * @param prices
     *            the group of prices to use to calculate the long value.
     * @param excludeFuturesExposure
     *            Exclude futures market exposure from the long value. If true,
     *            futures market exposure will not be included in the long value
     *            calculation.
     * @return the long value of the portfolio.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getLongValue(Group prices, boolean excludeFuturesExposure) {
        // The text-unit check runs before the validity check, so it fails the same way on an
        // invalid group.
        if (Group.isTextUnitGroup(prices)) {
            throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
        }
        validityCheck();
        updateHoldings();
        return holdings_.getLongValue(prices, excludeFuturesExposure);
    }

    /**
     * Get the futures market exposure of an portfolio using a reference price
     * group to calculate the prices of currently held assets.
     *
     * @param prices
     *            the group of prices to use to calculate the underlying asset's
     *            units exposure in the futures market.
     *
     * @return the exposure of the portfolio.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getFuturesExposure(Group prices) {
        if (Group.isTextUnitGroup(prices)) {
            throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
        }
        validityCheck();
        updateHoldings();
        return holdings_.getFuturesExposure(prices);
    }

    /**
     * Get the number of positions in the combined holdings.
     *
     * @return the number of positions in the portfolio.
     */
    @Override
    public int getNameCount() {
        validityCheck();
        updateHoldings();
        return holdings_.getNameCount();
    }

    /**
     * Get the reference budget size in the portfolio's numeraire for the
     * AccountGroup.
     *
     * @return The active reference budget size. If no reference budget size has
     *         been applied to this AccountGroup then the sum of the reference
     *         budget sizes of the AccountGroup's accounts is returned. If the
     *         AccountGroup has no accounts then <code>-1</code> is returned.
     * @see #setReferenceSize
     * @see #resetReferenceSize
     * @see #hasSpecificReferenceSize
     */
    public double getReferenceSize() {
        // Uses the same rules as getBudgetSize: an explicit value wins, an empty group gives -1,
        // and otherwise the unweighted per-account reference sizes are summed.
        validityCheck();
        double rs;
        if (hasSpecificReferenceSize()) {
            rs = referenceSize;
        } else if (accounts_.size() == 0) {
            rs = -1.0;
        } else {
            rs = 0.0;
            for (Account account : accounts_.keySet()) {
                rs += account.getReferenceSize();
            }
        }
        return rs;
    }

    /**
     * Get the active risk model for this AccountGroup.
     *
     * @return The active risk model. If no risk model been set for this
     *         AccountGroup then the Workspace's default risk model is returned.
     * @see #setRiskModel
     * @see #hasSpecificRiskModel
     * @see Workspace#setDefaultRiskModel
     */
    public RiskModel getRiskModel() {
        validityCheck();
        return (hasSpecificRiskModel() ? riskModel_ : getWorkspace().getDefaultRiskModel());
    }

    /**
     * Retrieve the active round lot Group for this AccountGroup.
     *
     * @return The active round lot Group. If no round lot Group has been applied
     *         to this AccountGroup then the default Workspace round lot Group
     *         is returned.
     * @see #setRoundLotGroup
     * @see #hasSpecificRoundLots
     * @see Workspace#setDefaultRoundLotGroup
     */
    public Group getRoundLotGroup() {
        validityCheck();
        return (hasSpecificRoundLots() ? roundLots : getWorkspace().getDefaultRoundLotGroup());
    }

    /**
     * Retrieve the active round lot size for this AccountGroup.
     *
     * @return The active round lot size. If no round lot size has been applied to
     *         this AccountGroup then the default Workspace round lot size is
     *         returned.
     * @see #setRoundLotSize
     * @see #resetRoundLotSize
     * @see #hasSpecificRoundLotSize
     * @see Workspace#setDefaultRoundLotSize
     */
    public int getRoundLotSize() {
        validityCheck();
        // lotSize_ is used only while a specific size is flagged. After resetRoundLotSize the
        // stored size is kept, but the workspace default is returned.
        return (isSpecificLotSize_ ? lotSize_ : getWorkspace().getDefaultRoundLotSize());
    }

    /**
     * Get the shares of an asset.
     *
     * @param a
     *            the asset whose shares are to be looked up.
     *
     * @return the shares of asset {@code a}.
     */
    @Override
    public double getShares(Asset a) {
        validityCheck();
        updateHoldings();
        return holdings_.getShares(a);
    }

    /**
     * Get the number of short positions in the combined holdings.
     *
     * @return the number of short positions in the portfolio.
     */
    @Override
    public int getShortNameCount() {
        validityCheck();
        updateHoldings();
        return holdings_.getShortNameCount();
    }

    /**
     * Get the short value of an account group using a reference price group to
     * calculate the prices of held assets.
     *
     * @param prices
     *            the group of prices to use to calculate the short value.
     *
     * @return the short value of the portfolio.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getShortValue(Group prices) {
        return getShortValue(prices, false);
    }

    /**
     * Get the short value of an account group using a reference price group to
     * calculate the prices of held assets.
     *
     * @param prices
     *            the group of prices to use to calculate the short value.
     * @param excludeFuturesExposure
     *            Exclude futures market exposure from the short value. If true,
     *            futures market exposure will not be included in the short value
     *            calculation.
     *
     * @return the short value of the portfolio.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getShortValue(Group prices, boolean excludeFuturesExposure) {
        if (Group.isTextUnitGroup(prices))
            throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));

        validityCheck();
        updateHoldings();
        return holdings_.getShortValue(prices, excludeFuturesExposure);
    }

    /**
     * Number of cash positions in the combined holdings.
     *
     * @return the number of cash positions.
     */
    @Override
    public int getCashNameCount() {
        validityCheck();
        updateHoldings();
        return holdings_.getCashNameCount();
    }

    /**
     * Value of all cash in the combined holdings. Same as
     * {@link #getTotalCashValue}.
     *
     * @param prices
     *            the group of prices to use to calculate the cash value.
     * @return the value of all cash.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    public double getCashValue(Group prices) {
        return getTotalCashValue(prices);
    }

    /**
     * Value of all cash in the combined holdings.
     *
     * @param prices
     *            the group of prices to use to calculate the cash value.
     * @return the value of all cash.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getTotalCashValue(Group prices) {
        if (Group.isTextUnitGroup(prices)) {
            throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
        }
        validityCheck();
        updateHoldings();
        return holdings_.getTotalCashValue(prices);
    }

    /**
     * Value of all long cash in the combined holdings.
     *
     * @param prices
     *            the group of prices to use to calculate the cash value.
     *
     * @return the long cash value.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getLongCashValue(Group prices) {
        if (Group.isTextUnitGroup(prices)) {
            throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
        }
        validityCheck();
        updateHoldings();
        return holdings_.getLongCashValue(prices);
    }

    /**
     * Value of all short cash in the combined holdings.
     *
     * @param prices
     *            the group of prices to use to calculate the cash value.
     *
     * @return the short cash value.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getShortCashValue(Group prices) {
        if (Group.isTextUnitGroup(prices)) {
            throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
        }
        validityCheck();
        updateHoldings();
        return holdings_.getShortCashValue(prices);
    }

    /**
     * Get the tax code for this AccountGroup. If the AccountGroup contains
     * taxable accounts, all accounts have equivalent tax codes.
     *
     * @return The tax code of the taxable accounts that were added, else a
     *         default tax code.
     */
    public TaxCode getTaxCode() {
        // This is the default TaxCode for a non-taxable or never-filled group. Removing accounts
        // does not reset it.
        validityCheck();
        return this.taxCode_;
    }

    /**
     * Get the total value of an AccountGroup using a reference price group to
     * calculate the prices of currently held assets.
     *
     * @param prices
     *            the group of prices to use to calculate the total value.
     * @return the total value of the portfolio.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getTotalValue(Group prices) {
        return getTotalValue(prices, false);
    }

    /**
     * Get the total value of an AccountGroup using a reference price group to
     * calculate the prices of currently held assets.
     *
     * @param prices
     *            the group of prices to use to calculate the total value.
     * @param excludeFuturesExposure
     *            Exclude futures market exposure from the total value. If true,
     *            futures market exposure will not be included in the total value
     *            calculation.
     * @return the total value of the portfolio.
     * @throws IllegalStateException
     *             if {@code prices} is a text unit group.
     */
    @Override
    public double getTotalValue(Group prices, boolean excludeFuturesExposure) {
        if (Group.isTextUnitGroup(prices)) {
            throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
        }
        validityCheck();
        updateHoldings();
        return holdings_.getTotalValue(prices, excludeFuturesExposure);
    }

    /**
     * Returns the active transaction cost model in use for the AccountGroup.
     *
     * @return The active transaction cost model. If no transaction cost model
     *         has been applied to this AccountGroup then the default Workspace
     *         transaction cost model is returned.
     * @see #setTransactionCostModel
     * @see #hasSpecificTransactionCostModel
     * @see Workspace#setDefaultTransactionCostModel
     */
    public TransactionCostModel getTransactionCostModel() {
        validityCheck();
        return (hasSpecificTransactionCostModel() ? transactionCostModel : getWorkspace()
                .getDefaultTransactionCostModel());
    }

    /**
     * Get all transaction lots in an AccountGroup for all assets, scaled by the
     * account weights.
     *
     * @return all the transaction lots in the AccountGroup.
     */
    @Override
    public Collection<TransactionLot> getTransactionLots() {
        validityCheck();
        updateHoldings();
        return holdings_.getTransactionLots();
    }

    /**
     * Get all transaction lots in an AccountGroup for an asset, scaled by the
     * account weights.
     *
     * @param a
     *            the asset whose transaction lots are to be looked up.
     * @return the asset's transaction lots in the account group.
     */
    @Override
    public Collection<TransactionLot> getTransactionLots(Asset a) {
        validityCheck();
        updateHoldings();
        return holdings_.getTransactionLots(a);
    }

    /**
     * Test whether an AccountGroup has a specific alpha Group.
     *
     * @return <code>true</code> iff the AccountGroup has a specific alpha Group.
     * @see #setAlphaGroup
     * @see #getAlphaGroup
     * @see Workspace#setDefaultAlphaGroup
     */
    public boolean hasSpecificAlphas() {
        validityCheck();
        return alphas != null;
    }

    /**
     * Test whether an AccountGroup has a specific beta Group.
     *
     * @return <code>true</code> iff the AccountGroup has a specific beta Group.
     * @see #setBetaGroup
     * @see #getBetaGroup
     * @see Workspace#setDefaultBetaGroup
     */
    public boolean hasSpecificBetas() {
        validityCheck();
        return betas_ != null;
    }

    /**
     * Test whether an AccountGroup has a specific benchmark.
     *
     * @return <code>true</code> iff the AccountGroup has a specific benchmark.
     * @see #setBenchmark
     * @see #getBenchmark
     * @see Workspace#setDefaultBenchmark
     */
    public boolean hasSpecificBenchmark() {
        validityCheck();
        return benchmark_ != null;
    }

    /**
     * Test whether an AccountGroup has a specific budget size.
     *
     * @return <code>true</code> iff the AccountGroup has a specific budget size.
     * @see #setBudgetSize
     * @see #getBudgetSize
     */
    public boolean hasSpecificBudgetSize() {
        validityCheck();
        return isSpecificBudget;
    }

    /**
     * Test whether an AccountGroup has a specific reference size.
     *
     * @return <code>true</code> iff the AccountGroup has a specific reference size.
     * @see #setReferenceSize
     * @see #getReferenceSize
     */
    public boolean hasSpecificReferenceSize() {
        validityCheck();
        return isSpecificReference;
    }

    /**
     * Test whether an AccountGroup has a specific risk model.
     *
     * @return <code>true</code> iff the AccountGroup has a specific risk model.
     * @see #setRiskModel
     * @see Workspace#setDefaultRiskModel
     */
    public boolean hasSpecificRiskModel() {
        validityCheck();
        return riskModel_ != null;
    }

    /**
     * Test whether an AccountGroup has a specific round lot {@link Group}.
     *
     * @return <code>true</code> iff the AccountGroup has a specific round lot
     *         {@link Group}.
     * @see #setRoundLotGroup
     * @see #getRoundLotGroup
     * @see Workspace#setDefaultRoundLotGroup
     */
    public boolean hasSpecificRoundLots() {
        validityCheck();
        return roundLots != null;
    }

    /**
     * Test whether an AccountGroup has a specific round lot size.
     *
     * @return <code>true</code> iff the AccountGroup has a specific round lot size.
     * @see #setRoundLotSize
     * @see #getRoundLotSize
     * @see Workspace#setDefaultRoundLotSize
     */
    public boolean hasSpecificRoundLotSize() {
        validityCheck();
        return isSpecificLotSize_;
    }

    /**
     * Test whether an AccountGroup has a specific transaction cost model.
     *
     * @return <code>true</code> iff the AccountGroup has a specific transaction
     *         cost model.
     * @see #setTransactionCostModel
     * @see #getTransactionCostModel
     */
    public boolean hasSpecificTransactionCostModel() {
        validityCheck();
        return transactionCostModel != null;
    }

    /**
     * Is the portfolio short?
     *
     * @return <code>true</code> if the combined holdings are short.
     */
    @Override
    public boolean isShort() {
        validityCheck();
        updateHoldings();
        return this.holdings_.isShort();
    }

    /**
     * Is the AccountGroup taxable?
     *
     * @return <code>true</code> if accounts in AccountGroup are taxable.
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean isTaxable() {
        validityCheck();
        return this.taxable_;
    }

    /**
     * Remove an account from the Account Group.
     *
     * @param account
     *            The account to remove from the Account Group. If an account is
     *            not in the Group, it is silently ignored.
     */
    public void removeAccount(Account account) {
        // Only the reference check is made here. The dependent registration is removed whether or
        // not the account is a member, and a null account throws NullPointerException on that
        // call.
        referenceCheck();

        account.removeDependent(this);
        if (accounts_.containsKey(account)) {
            accounts_.remove(account);
            holdings_ = null;
            setProviderActive(false);
        }
    }

    /**
     *
     * Change the weight of an account in the accounts map.
     *
     * @param account
     *            the account whose weight is changed.
     * @param newWeight
     *            the new weight.
     * @return true iff the account is contained in the AccountGroup.
     */
    public boolean setAccountWeight(Account account, Double newWeight) {
        // Only the weight of an existing member is replaced; a non-member is not added, and false
        // is returned. Unlike addAccount, the holdings are rebuilt at once instead of on the next
        // read.
        validityCheck();
        boolean valueWasChanged = accounts_.containsKey(account);
        if (accounts_.containsKey(account)) {
            accounts_.put(account, newWeight);
            holdings_ = null;
            updateHoldings();
            setProviderActive(false);
        }
        return valueWasChanged;
    }

    /**
     * Remove a specific budget size from the AccountGroup.
     *
     * @see #setBudgetSize
     * @see #hasSpecificBudgetSize
     * @see #getBudgetSize
     */
    public void resetBudgetSize() {
        validityCheck();
        referenceCheck();
        isSpecificBudget = false;
        setProviderActive(false);
    }

    /**
     * Remove a specific reference budget size from the AccountGroup.
     *
     * @see #setReferenceSize
     * @see #hasSpecificReferenceSize
     * @see #getReferenceSize
     */
    public void resetReferenceSize() {
        validityCheck();
        referenceCheck();
        isSpecificReference = false;
        setProviderActive(false);
    }

    /**
     * Remove a specific round lot size from the AccountGroup.
     *
     * @see #setRoundLotSize
     * @see #hasSpecificRoundLotSize
     * @see #getRoundLotSize
     */
    public void resetRoundLotSize() {
        validityCheck();
        referenceCheck();
        isSpecificLotSize_ = false;
        setProviderActive(false);
    }

    /**
     * Set an aspect-specific group of this AccountGroup.
     *
     * @param target
     *            1 for round lots, 2 for alphas, 3 for betas.
     * @param group
     *            the new group, or <code>null</code> to remove it.
     */
    private void setAccountGroup(int target, Group group) {
        // Shared setter for the round lot, alpha and beta groups. The target code 1, 2 or 3
        // selects both the field and the required unit. All checks run before any field changes,
        // so a rejected group leaves the previous one in place.
        validityCheck();
        referenceCheck();
        if (group != null) {
            if (group instanceof InternalGroup) {
                throw new IllegalArgumentException("can't use group " + group.getIdentity());
            } else if (group.getWorkspace() != getWorkspace()) {
                throw new IllegalArgumentException("group must be in same workspace");
            } else if (!group.isValid()) {
                throw new IllegalArgumentException("group is invalid");
            } else {
                // DEFAULT_GROUP_UNITS is looked up with the same target code, so the numbering
                // here must match the cases in the switch below. Units are compared by reference.
                Unit requiredUnit = Workspace.DEFAULT_GROUP_UNITS.get(target);
                if (group.getUnit() != requiredUnit) {
                    throw new IllegalArgumentException("required unit is " + requiredUnit.toString());
                }
            }
            group.addDependent(this);
        }

        // roundLots, alphas and betas_ are each replaced together with their dependent
        // registration, so at most one group per role is registered at a time.
        switch (target) {
        case Workspace.DEFAULT_GROUP_ROUNDLOTS:
            if (roundLots != null)
                roundLots.removeDependent(this);
            roundLots = group;
            break;
        case Workspace.DEFAULT_GROUP_ALPHAS:
            if (alphas != null)
                alphas.removeDependent(this);
            alphas = group;
            break;
        case Workspace.DEFAULT_GROUP_BETAS:
            if (betas_ != null)
                betas_.removeDependent(this);
            betas_ = group;
            break;
        }
        setProviderActive(false);
    }

    /**
     * Set the current alpha Group for the AccountGroup.
     *
     * @param g
     *            the new alpha Group. The group is permitted to be
     *            <code>null</code> to remove the existing alpha Group.
     * @see #getAlphaGroup
     * @see #hasSpecificAlphas
     * @see Workspace#setDefaultAlphaGroup
     */
    public void setAlphaGroup(Group g) {
        // Text-unit groups are rejected with IllegalStateException before the shared checks, which
        // report their rejections as IllegalArgumentException.
        boolean isTextGroup = Group.isTextUnitGroup(g);
        if (isTextGroup) {
            throw new IllegalStateException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(g));
        }
        setAccountGroup(Workspace.DEFAULT_GROUP_ALPHAS, g);
    }

    /**
     * Set the current beta Group for the AccountGroup.
     *
     * @param g
     *            the new beta Group. The group is permitted to be
     *            <code>null</code> to remove the existing beta Group.
     * @see #getBetaGroup
     * @see #hasSpecificBetas
     * @see Workspace#setDefaultBetaGroup
     */
    public void setBetaGroup(Group g) {
        boolean isTextGroup = Group.isTextUnitGroup(g);
        if (isTextGroup) {
            throw new IllegalStateException(ErrorMessageHandler.getBetaCannotBeTextGroupError(g));
        }
        setAccountGroup(Workspace.DEFAULT_GROUP_BETAS, g);
    }

    /**
     * Set the current benchmark for the AccountGroup.
     *
     * @param benchmark
     *            the new benchmark. The argument is permitted to be
     *            <code>null</code> to remove an existing benchmark.
     * @see #getBenchmark
     * @see #hasSpecificBenchmark
     * @see Workspace#setDefaultBenchmark
     */
    public void setBenchmark(Group benchmark) {
        boolean isTextGroup = Group.isTextUnitGroup(benchmark);
        if (isTextGroup) {
            throw new IllegalStateException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }
        validityCheck();
        referenceCheck();

        // A benchmark needs canBeBenchmark() instead of a unit check, unlike the round lot, alpha
        // and beta groups.
        if (benchmark != null) {
            if (benchmark instanceof InternalGroup) {
                throw new IllegalArgumentException("can't use group " + benchmark.getIdentity());
            } else if (!(benchmark.canBeBenchmark())) {
                throw new IllegalArgumentException("group can not be a benchmark");
            } else if (benchmark.getWorkspace() != getWorkspace()) {
                throw new IllegalArgumentException("group must be in same workspace");
            } else if (!benchmark.isValid()) {
                throw new IllegalArgumentException("group is invalid");
            }
            benchmark.addDependent(this);
        }
        // The new benchmark is validated and registered before the old one is released and
        // replaced.
        if (benchmark_ != null)
            benchmark_.removeDependent(this);
        benchmark_ = benchmark;
        setProviderActive(false);
    }

    /**
     * Set the trading budget in the portfolio's numeraire for the AccountGroup.
     *
     * @param d
     *            the budget size.
     * @see #resetBudgetSize
     * @see #getBudgetSize
     * @see #hasSpecificBudgetSize
     */
    public void setBudgetSize(double d) {
        validityCheck();
        referenceCheck();
        // Any value is accepted, including -1. Once set, that value is returned as is, so it
        // cannot be told apart from the empty-group result of getBudgetSize.
        budgetSize = d;
        isSpecificBudget = true;
        setProviderActive(false);
    }

    /**
     * Set the reference trading budget in the portfolio's numeraire for the
     * AccountGroup.
     *
     * @param d
     *            the reference size. It must not be less than 0.01.
     * @see #resetReferenceSize
     * @see #getReferenceSize
     * @see #hasSpecificReferenceSize
     */
    public void setReferenceSize(double d) {
        validityCheck();
        referenceCheck();
        // The boundary value 0.01 itself is accepted; anything smaller is rejected.
        if (d < .01) {
            throw new IllegalArgumentException("reference size must be > 0.01");
        }
        referenceSize = d;
        isSpecificReference = true;
        setProviderActive(false);
    }

    /**
     * Set the current risk model for the AccountGroup.
     *
     * @param riskmodel
     *            the new risk model.
     * @see #getRiskModel
     * @see #hasSpecificRiskModel
     * @see Workspace#setDefaultRiskModel
     */
    public void setRiskModel(RiskModel riskmodel) {
        validityCheck();
        referenceCheck();
        if (riskmodel != null) {
            if (riskmodel instanceof InternalRef) {
                throw new IllegalArgumentException("can't use riskmodel " + riskmodel.getIdentity());
            } else if (riskmodel.getWorkspace() != getWorkspace()) {
                throw new IllegalArgumentException("riskmodel must be in same workspace");
            } else if (!riskmodel.isValid()) {
                throw new IllegalArgumentException("riskmodel is invalid");
            }
            riskmodel.addDependent(this);
        }
        // The new risk model is validated and registered before the old one is released and
        // replaced.
        if (riskModel_ != null)
            riskModel_.removeDependent(this);
        riskModel_ = riskmodel;
        setProviderActive(false);
    }

    /**
     * Set the active round lot for the AccountGroup.
     *
     * @param g
     *            the new round lot Group. The Group is allowed to be
     *            <code>null</code> to remove the existing round lot Group.
     * @see #getRoundLotGroup
     * @see #hasSpecificRoundLots
     * @see Workspace#setDefaultRoundLotGroup
     */
    public void setRoundLotGroup(Group g) {
        boolean isTextGroup = Group.isTextUnitGroup(g);
        if (isTextGroup) {
            throw new IllegalStateException(ErrorMessageHandler.getRoundLotCannotBeTextGroupError(g));
        }
        setAccountGroup(Workspace.DEFAULT_GROUP_ROUNDLOTS, g);
    }

    /**
     * Set the active round lot size for this AccountGroup.
     *
     * @param size
     *            the new round lot size. The size must not be negative.
     * @see #resetRoundLotSize
     * @see #getRoundLotSize
     * @see #hasSpecificRoundLotSize
     * @see Workspace#setDefaultRoundLotSize
     */
    public void setRoundLotSize(int size) {
        validityCheck();
        referenceCheck();
        // Zero is accepted; only negative sizes are rejected.
        if (size < 0) {
            throw new IllegalArgumentException("size must be a positive number");
        }
        lotSize_ = size;
        isSpecificLotSize_ = true;
        setProviderActive(false);
    }

    /**
     * Set the transaction cost model for the AccountGroup.
     *
     * @param tcm
     *            the new cost model.
     * @see #getTransactionCostModel
     * @see #hasSpecificTransactionCostModel
     * @see Workspace#setDefaultTransactionCostModel
     */
    public void setTransactionCostModel(TransactionCostModel tcm) {
        validityCheck();
        referenceCheck();
        if (tcm != null) {
            if (tcm instanceof InternalRef) {
                throw new IllegalArgumentException("can't use cost model " + tcm.getIdentity());
            } else if (tcm.getWorkspace() != getWorkspace()) {
                throw new IllegalArgumentException("cost model must be in same workspace");
            } else if (!tcm.isValid()) {
                throw new IllegalArgumentException("cost model is invalid");
            }
            tcm.addDependent(this);
        }
        // The new cost model is validated and registered before the old one is released and
        // replaced.
        if (transactionCostModel != null)
            transactionCostModel.removeDependent(this);
        transactionCostModel = tcm;
        setProviderActive(false);
    }

    @Override
    public String toString() {
        validityCheck();
        return getWorkspace().toString() + ":" + "AccountGroup:" + getIdentity();
    }

    @Override
    protected void updateElement() {
        // The cache is cleared before the superclass update, so the next read rebuilds from
        // current account data.
        holdings_ = null;
        super.updateElement();
    }

    /**
     * Rebuilds the combined holdings lazily. A null holdings_ means the cache is stale, and every
     * reader calls this before it touches holdings_ or gainsLosses_. Taxable groups keep every
     * weighted lot from every account without merging. Non-taxable groups merge positions by
     * asset.
     */
    private void updateHoldings() {
        if (holdings_ == null) {
            // combine the weighted holdings of all accounts
            gainsLosses_ = new TaxCode.TaxGainLossInfo();

            ArrayList<HoldingLot> hlots;
            ArrayList<TransactionLot> tlots;
            ArrayList<AssetValue> holds;
            hlots = new ArrayList<HoldingLot>();
            tlots = new ArrayList<TransactionLot>();
            holds = new ArrayList<AssetValue>();

            for (Map.Entry<Account, Double> entry : accounts_.entrySet()) {
                Account account = entry.getKey();
                Double weight = entry.getValue();

                // taxable_ is the same for every account in the group, so every entry takes the
                // same branch.
                if (taxable_) {
                    hlots.addAll(getScaledHoldingLots(account, weight));
                    tlots.addAll(getScaledTransationLots(account, weight));
                } else {
                    holds.addAll(getScaledHoldings(account, weight));
                }
                // Realized gains and losses are summed as reported by each account; the account
                // weight is not applied to them.
                gainsLosses_ = TaxCode.TaxGainLossInfo.sumGainLossInfo(gainsLosses_, account.getInitialRealizedGainsLosses());
            }

            if (taxable_) {
                holdings_ = new TaxableHoldings(hlots, tlots);
            } else {
                // add together the values of the same asset held in several accounts
                HashMap<Asset, AssetValue> hMap = new LinkedHashMap<Asset, AssetValue>();
                for (AssetValue av : holds) {
                    AssetValue origAV = hMap.get(av.getAsset());
                    if (origAV != null) {
                        av = new AssetValue(av.getAsset(), av.getValue() + origAV.getValue());
                    }
                    hMap.put(av.getAsset(), av);
                }
                holdings_ = new NontaxableHoldings(hMap.values());
            }
        }
    }

    private Set<AssetValue> getScaledHoldings(Account account, Double weight) {
        Set<AssetValue> scaledHoldings = new LinkedHashSet<AssetValue>();
        for (AssetValue av : account.getHoldings()) {
            // The weight is unboxed here, so a null stored weight throws NullPointerException
            // during the rebuild.
            scaledHoldings.add(new AssetValue(av.getAsset(), av.getValue() * weight));
        }
        return scaledHoldings;
    }

    private Collection<HoldingLot> getScaledHoldingLots(Account account, Double weight) {
        Collection<HoldingLot> hLots = account.getHoldingLots();
        Collection<HoldingLot> scaledHLots = new LinkedList<HoldingLot>();
        for (HoldingLot hl : hLots) {
            // Only the share count is scaled; identity, buy date and price are kept. For example,
            // weight 0.5 turns a lot of 200 shares at 10 into 100 shares at 10.
            scaledHLots.add(new HoldingLot(hl.getIdentity(), hl.getAsset(), hl.getBuyDate(), weight * hl.getShares(), hl.getPrice()));
        }
        return scaledHLots;
    }

    private Collection<TransactionLot> getScaledTransationLots(Account account, Double weight) {
        Collection<TransactionLot> tLots = account.getTransactionLots();
        Collection<TransactionLot> scaledTLots = new ArrayList<TransactionLot>();
        for (TransactionLot tl : tLots) {
            // Scales shares in the same way as holding lots; buy and sell dates and prices are
            // kept unchanged.
            scaledTLots.add(new TransactionLot(tl.getIdentity(), tl.getAsset(), weight * tl.getShares(), tl.getBuyDate(), tl.getBuyPrice(), tl
                    .getSellDate(), tl.getSellPrice()));
        }
        return scaledTLots;
    }

    /**
     * This value is meaningful only while isSpecificBudget is true.
     */
    private double budgetSize = -1.0;

    /**
     * Replaced on every rebuild with the sum over the current accounts.
     */
    private TaxCode.TaxGainLossInfo gainsLosses_ = new TaxCode.TaxGainLossInfo();

    private Group roundLots, alphas, betas_, benchmark_;

    /**
     * A null value marks the combined holdings as stale; see updateHoldings.
     */
    private Holdings holdings_;

    private boolean isSpecificBudget;

    private boolean isSpecificLotSize_;

    private boolean isSpecificReference;

    private int lotSize_ = 0;

    /**
     * This value is meaningful only while isSpecificReference is true; once set, it is at least
     * 0.01.
     */
    private double referenceSize = -1.0;

    private RiskModel riskModel_;

    private TaxCode taxCode_ = new TaxCode();

    /**
     * Taken from the first account added; every member account has this same tax status.
     */
    private boolean taxable_;

    /**
     * Insertion order fixes the order in which accounts are combined, summed and listed.
     */
    private LinkedHashMap<Account, Double> accounts_;

    private TransactionCostModel transactionCostModel;
}
