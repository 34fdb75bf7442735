package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.Portfolio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The solution for a {@link com.bravivex.portfolioprecision.optimization.MultiRebalancing MultiRebalancing}
* object.  The solution holds the final holdings for one or more {@link com.bravivex.portfolioprecision.ReferencedElement
* ReferencedElement} objects.
* 
* @see RebalancingSolution
 */

public class MultiRebalancingSolution extends RebalancingSolution
{
//  ************************************************************
//  data members
//  ************************************************************

  private LinkedHashMap<ReferencedElement, Holdings> finalHoldingsMap_;
  private MultiRebalancing multiRebalancing_;
  /**
   * Has the same keys as finalHoldingsMap_. When raw and final holdings were passed as one
   * instance, the value is the very same object as in finalHoldingsMap_, and evaluate relies on
   * that identity.
   */
  private LinkedHashMap<ReferencedElement, Holdings> rawFinalHoldingsMap_;
  /**
   * Set only by the two-argument setFinalHoldings, and true only when both the overall raw and
   * final holdings are non-null. Setting holdings for an account or account group never changes
   * it.
   */
  private boolean solved_;
  
//  ************************************************************
//  constructors
//  ************************************************************

  /** Create a new instance of MultiRebalancingSolution.
   * 
   * @param rb the MultiRebalancing instance that this solution is for.
   */
  MultiRebalancingSolution(MultiRebalancing rb)
  {
    super(rb);
    
    multiRebalancing_ = rb;
    finalHoldingsMap_ = new LinkedHashMap<>();
    rawFinalHoldingsMap_ = new LinkedHashMap<>();
    
    // Runs after the fields are assigned because it reads multiRebalancing_. Initial holdings come
    // from the accounts as they are at construction.
    updateInitialHoldings();
  }

//  ************************************************************
//  implementation
//  ************************************************************

  /** Copies this solution into another solution
   *
   * @param copySol the solution to copy into
   */
  void copyTo(MultiRebalancingSolution copySol)
  {
    super.copyTo(copySol);
    
    // Clearing first means the target keeps no qualification of its own. The holdings objects are
    // then shared between both solutions, not duplicated.
    copySol.finalHoldingsMap_.clear();
    copySol.rawFinalHoldingsMap_.clear();
    copySol.finalHoldingsMap_.putAll(finalHoldingsMap_);
    copySol.rawFinalHoldingsMap_.putAll(rawFinalHoldingsMap_);
  }

  /** Destroys this MultiRebalancingSolution and severs all references.
   */
  @Override
  public void destroy()
  {
    validityCheck();
    super.destroy();
    rawFinalHoldingsMap_ = null;
    finalHoldingsMap_ = null;
  }

  @Override
  public void evaluate()
  {
    evaluate(multiRebalancing_.getStrategy());
  }
  

  @Override
  protected void evaluate(Strategy strat)
  {
    // Fresh maps on every call, so results from an earlier strategy or an unsolved state never
    // linger.
    evaluationConMap_ = new ConMap();
    evaluationTermMap_ = new HashMap<>();
    
    AssetGroup iHoldings = null;
    AssetGroup holdings = new AssetGroup();
    AssetGroup rawholdings = new AssetGroup();
    // Created before the try so the finally block always destroys it, including on the early
    // return for an unsolved solution.
    MultiPortfolioModeler modeler = new MultiPortfolioModeler(multiRebalancing_, strat, this);
    try
    {
      if (!isSolved())
      {
        return;
      }
      Portfolio folio = modeler.getPortfolio();
      Group prices = multiRebalancing_.getPriceGroup();
      // Every holding is turned into money before evaluation. A value of 100 at price 25.0 puts
      // 2500.0 into the group.
      for (Map.Entry<ReferencedElement, Holdings> me : finalHoldingsMap_.entrySet())
      {
        String qual;
        // setFinalHoldings only accepts Account or AccountGroup keys, so the cast below holds. The
        // identity qualifies the asset for the modeler.
        if (me.getKey() instanceof Account)
        {
          qual = ((Account)me.getKey()).getIdentity();
        }
        else
        {
          qual = ((AccountGroup)me.getKey()).getIdentity();
        }
        
        Holdings qh = me.getValue();
        Holdings qrh = rawFinalHoldingsMap_.get(me.getKey());
        for (AssetValue av : qh.getHoldings())
        {
          Asset a = modeler.getApiAsset(av.getAsset(), qual, true);
          double price = prices.getComposition(av.getAsset());
          holdings.put(a, av.getValue() * price);
        }
        // Raw entries are added only when they differ from the final ones. Without sell-to-cover,
        // setFinalHoldings stores one shared object for both.
        if (qrh != qh)
        {
          for (AssetValue av : qrh.getHoldings())
          {
            Asset a = modeler.getApiAsset(av.getAsset(), qual, true);
            double price = prices.getComposition(av.getAsset());
            rawholdings.put(a, av.getValue() * price);
          }
        }
      }
      // The overall holdings from the base class go into the same two groups as the
      // per-qualification holdings.
      Holdings qh = getFinalHoldings();
      Holdings qrh = getRawFinalHoldings();
      for (AssetValue av : qh.getHoldings())
      {
        Asset a = modeler.getApiAsset(av.getAsset(), "", true);
        double price = prices.getComposition(av.getAsset());
        holdings.put(a, av.getValue() * price);
      }
      if (qrh != qh)
      {
        for (AssetValue av : qrh.getHoldings())
        {
          Asset a = modeler.getApiAsset(av.getAsset(), "", true);
          double price = prices.getComposition(av.getAsset());
          rawholdings.put(a, av.getValue() * price);
        }
      }
      iHoldings = folio.getInitialHoldings();
      evaluate(iHoldings, rawholdings, holdings);
    }
    finally
    {
      // Groups are released even when evaluation throws. iHoldings stays null if the portfolio
      // never returned it.
      if (holdings != null)
      {
        holdings.release();
      }
      if (rawholdings != null)
      {
        rawholdings.release();
      }
      if (iHoldings != null)
      {
        iHoldings.release();
      }
      // Destroyed last, after every group it handed out has been released.
      modeler.destroy(true);
    }
  }

  /** Gets the final holdings in this solution for the given <code>Account</code>.
   *
   * @param account the account for
   *        which to return the final holdings.
   * @return the final holdings for the given account
   * or null if holdings do not exist.
   */
  public Holdings getFinalHoldings(Account account)
  {
    validityCheck();
    // Null for a qualification that was never set, and for every qualification after reset.
    return finalHoldingsMap_.get(account);
  }

  public Holdings getFinalHoldings(AccountGroup accountgroup)
  {
    validityCheck();
    return finalHoldingsMap_.get(accountgroup);
  }


  /** Gets the MultiRebalancing for which this solution was created.
   *
   * @return the multiRebalancing
   */
  public MultiRebalancing getMultiRebalancing()
  {
    return multiRebalancing_;
  }

  /** Returns the set containing the qualifications for which final holdings exist in this solution.
   * 
   * @return the qualifications for which final holdings exist.
   */
  public Set<ReferencedElement> getQualifications()
  {
    validityCheck();
    // A live read-only view in insertion order, so it follows later sets and resets.
    return Collections.unmodifiableSet(finalHoldingsMap_.keySet());
  }

  /** Gets the raw final holdings in this solution for the given <code>Account</code>.
   *
   * @param qualification the account for
   *        which to return the raw final holdings.
   * @return the raw final holdings for the given qualification
   * or null if holdings do not exist.
   */
  public Holdings getRawFinalHoldings(Account qualification)
  {
    validityCheck();
    return rawFinalHoldingsMap_.get(qualification);
  }

  public Holdings getRawFinalHoldings(AccountGroup qualification)
  {
    validityCheck();
    return rawFinalHoldingsMap_.get(qualification);
  }

  /**
   * Edits are refused once the overall holdings are set, so reset must come first. When taxCheck
   * is true, both holdings must share the rebalancing's taxable flag.
   */
  private void holdingsCheck(Holdings raw, Holdings h, boolean taxCheck)
  {
    if (isSolved())
    {
      throw new UnsupportedOperationException("rebalancing is solved, reset rebalancing first");
    }

    if (taxCheck)
    {
      if (multiRebalancing_.isTaxable() != h.isTaxable() ||
        multiRebalancing_.isTaxable() != raw.isTaxable())
      {
        throw new IllegalArgumentException("final holdings must have same taxable property as initial holdings");
      }
    }
  }

  /** Check if this MultiRebalancingSolution has been solved.
   * 
   * @return <code>true</code> if the overall final holdings have been set.
   */
  @Override
  public boolean isSolved()
  {
    validityCheck();
    return solved_;
  }

  /** Creates a copy of this RebalancingSolution into a new RebalancingSolution.
   * 
   * @return the new RebalancingSolution
   */
  @Override
  public RebalancingSolution makeCopy()
  {
    // The new copy first computes initial holdings from the current accounts. copyTo then brings
    // over this solution's state and its per-qualification maps.
    MultiRebalancingSolution copySol = new MultiRebalancingSolution(multiRebalancing_);
    copyTo(copySol);
    return copySol;
  }

  /** Resets this solution.  Solution will no longer be solved.
   */
  @Override
  public void reset()
  {
    // Clearing solved_ here is what lets setFinalHoldings succeed again.
    super.reset();
    finalHoldingsMap_.clear();
    rawFinalHoldingsMap_.clear();
    solved_ = false;
  }

  /** Resets all references in this object.
   */
  @Override
  void resetAll()
  {
    super.resetAll();
    multiRebalancing_ = null;
  }

  /** Sets the final holdings in this solution for the given <code>Account</code>.
   * 
   * @param h the final holdings to assign the given qualification
   * @param qualification the account for
   *        which to assign the final holdings.
   * @exception UnsupportedOperationException if the solution has already been
   *  solved or the rebalancing doesn't contain the account.
   */
  public void setFinalHoldings(Holdings h, Account qualification)
  {
    // Passing h twice makes the raw map share the final holdings object.
    setFinalHoldings(h, h, qualification);
  }

  public void setFinalHoldings(Holdings h, AccountGroup qualification)
  {
    setFinalHoldings(h, h, qualification);
  }


  /** Sets the final holdings (with sell to cover not applied).
  *
  * @param raw The final holdings. The same holdings as h should be used if not using sell to cover.
  * @param h The final holdings with sell to cover applied. The same holdings as final should be used if not using sell to cover.
  */
  @Override
  public void setFinalHoldings(Holdings raw, Holdings h)
    {
    super.setFinalHoldings(raw, h);
    // A null for either argument leaves the solution unsolved.
    solved_ = (raw != null) && (h != null);
    }

  /** Sets the raw and final holdings in this solution for the given <code>Account</code>.
   * 
   * @param raw the raw final holdings to assign to the given qualification.
   * @param h the final holdings (sell to cover holdings) to
   * assign to the given qualification.
   * @param qualification the account for
   *        which to assign the final holdings.
   * @exception UnsupportedOperationException if the solution has already been
   *  solved or the rebalancing doesn't contain the account.
   */
  public void setFinalHoldings(Holdings raw, Holdings h, Account qualification)
  {
    validityCheck();
    holdingsCheck(raw, h, false);
    // An account counts as contained if the rebalancing holds it directly or any of its account
    // groups does. The search stops at the first matching group.
    if (!multiRebalancing_.containsAccount(qualification))
    {
      boolean contains = false;
      for (AccountGroup ag : multiRebalancing_.getAccountGroups())
      {
        contains = ag.containsAccount(qualification);
        if (contains)
        {
          break;
        }
      }
      if (!contains)
      {
        throw new UnsupportedOperationException("rebalancing doesn't contain account");
      }
    }
    // Taxability comes from h alone, and raw is wrapped in the same kind of holdings as h.
    boolean tax = h.isTaxable();
    Holdings fHoldings = tax ? new TaxableHoldings(h) :
      new NontaxableHoldings(h);
    // Keeping one object when raw and h are the same instance is what lets evaluate's identity
    // check skip counting raw twice.
    Holdings rHoldings = (h == raw) ? fHoldings :
      tax ? new TaxableHoldings(raw) : new NontaxableHoldings(raw);
    // Replaces any earlier holdings for this qualification; the key keeps its original position in
    // the map.
    finalHoldingsMap_.put(qualification, fHoldings);
    rawFinalHoldingsMap_.put(qualification, rHoldings);
  }

  public void setFinalHoldings(Holdings raw, Holdings h, AccountGroup qualification)
  {
    validityCheck();
    holdingsCheck(raw, h, false);
    // Only groups held directly by the rebalancing are accepted.
    if (!multiRebalancing_.containsAccountGroup(qualification))
    {
      throw new UnsupportedOperationException("rebalancing doesn't contain account group");
    }

    boolean tax = h.isTaxable();
    Holdings fHoldings = tax ? new TaxableHoldings(h) :
      new NontaxableHoldings(h);
    Holdings rHoldings = (h == raw) ? fHoldings :
      tax ? new TaxableHoldings(raw) : new NontaxableHoldings(raw);
    finalHoldingsMap_.put(qualification, fHoldings);
    rawFinalHoldingsMap_.put(qualification, rHoldings);
  }


  /** Updates the initial holdings for this solution based on its
   * rebalancing's status.
   */
  void updateInitialHoldings()
  {
    // collect the holdings of all accounts in this rebalancing
    ArrayList<HoldingLot> hlots = new ArrayList<>();
    ArrayList<TransactionLot> tlots = new ArrayList<>();
    ArrayList<AssetValue> holds = new ArrayList<>();
    for (Account acc : multiRebalancing_.getAllAccounts())
    {
      if (multiRebalancing_.isTaxable())
      {
        hlots.addAll(acc.getHoldingLots());
        tlots.addAll(acc.getTransactionLots());
      }
      else
      {
        holds.addAll(acc.getHoldings());
      }
    }

    if (multiRebalancing_.isTaxable())
    {
      // Lots from all accounts are concatenated without merging.
      setInitialHoldings(new TaxableHoldings(hlots, tlots));
    }
    else
    {
      // the same asset may be held in several accounts, sum its values
      HashMap<com.bravivex.portfolioprecision.Asset, AssetValue> hMap = new HashMap<>();
      for (AssetValue av : holds)
      {
        // The same asset may appear in several accounts. 100 in one account and 50 in another
        // gives a single value of 150, and a first occurrence is stored unchanged.
        AssetValue origAV = hMap.get(av.getAsset());
        if (origAV != null)
        {
          hMap.put(av.getAsset(), new AssetValue(av.getAsset(),
            av.getValue() + origAV.getValue()));
        }
        else
        {
          hMap.put(av.getAsset(), av);
        }
      }
      // HashMap order, so the initial holdings come in no fixed asset order.
      setInitialHoldings(new NontaxableHoldings(hMap.values()));
    }
  }

  @Override
  protected void updateTaxInfo()
  {
    if (multiRebalancing_.isTaxable())
    {
      // Initial realized gains and losses are summed across all accounts, starting from an empty
      // info.
      taxCode_ = multiRebalancing_.getTaxCode();
      iTaxGL_ = new TaxCode.TaxGainLossInfo();
      for (Account acc : multiRebalancing_.getAllAccounts())
      {
        iTaxGL_ = TaxCode.TaxGainLossInfo.sumGainLossInfo(iTaxGL_,
          acc.getInitialRealizedGainsLosses());
      }

      // The casts hold for initial holdings because updateInitialHoldings builds TaxableHoldings
      // when the rebalancing is taxable.
      fTaxGL_ = taxCode_.getRealizedGainsLosses(
        (TaxableHoldings)getInitialHoldings(), (TaxableHoldings)getFinalHoldings(),
        multiRebalancing_.getPriceGroup(), multiRebalancing_.getDate());

      rfTaxGL_ = taxCode_.getRealizedGainsLosses(
        (TaxableHoldings)getInitialHoldings(), (TaxableHoldings)getRawFinalHoldings(),
        multiRebalancing_.getPriceGroup(), multiRebalancing_.getDate());
    }
    else
    {
      // taxCode_ keeps its previous value; only the gain and loss info is cleared.
      iTaxGL_ = null;
      fTaxGL_ = null;
      rfTaxGL_ = null;
    }
  }

}
