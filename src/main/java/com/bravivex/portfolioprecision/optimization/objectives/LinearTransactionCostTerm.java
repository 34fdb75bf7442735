package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.AssetSet;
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

/**
 * Represents linear transaction costs or a combo of assets buys and sells
 */
public class LinearTransactionCostTerm extends ObjectiveTerm {

  private ReferencedElement buyAssetGroup_;
  private ReferencedElement sellAssetGroup_;
  /**
   * One list shared by every LinearTransactionCostTerm and filled once when the class loads.
   * "weight" is the only frontier property it holds.
   */
  private static ArrayList<String> frontierSupportedProperties_ = new ArrayList<String> ();

  static {
      frontierSupportedProperties_.add("weight");
  }

  /**
   * Makes a term with the given description.
   * The weight is set to 1.
   * @param      s   the strategy containing this term
   * @param id   the term id
   * @param      desc   the description
   */
  public LinearTransactionCostTerm (Strategy s, String id, String desc) {
    super(s, id, desc);
    // Every new term starts at weight 1 until other settings are applied or copied over.
    setDefaultWeight(1.);
  }

    /**
     * Generates a copy of this term with appropriate values set from this
     *
     * @param strat    the strategy that will hold this new term
     * @param identity the id of the new term
     * @return generated term
     */
    @Override
    public ObjectiveTerm makeCopy(Strategy strat, String identity) {
        LinearTransactionCostTerm term = new LinearTransactionCostTerm(strat, identity, this.getDescription());
        copySettingsTo(term);
        // Each group is copied through its own setter, and either group may be null. The copy
        // takes its own reference to each group that is set.
        term.setBuyAssetGroup(buyAssetGroup_);
        term.setSellAssetGroup(sellAssetGroup_);
        term.setAccountQual(qualification_);
        term.setPeriod(period_);
        return term;
    }

    /**
     * Tests whether at least one asset group/set is present and every present one is valid.
     *
     * @throws SanityCheckException if the term is not valid
     */
    @Override
    public void sanityCheck() throws SanityCheckException {
        validityCheck();
        // The check passes when at least one group is set and every group that is set is valid.
        // It fails when neither is set, or when any set group is invalid.
        boolean sane = (buyAssetGroup_ != null || sellAssetGroup_ != null) // have asset group/set
                && (buyAssetGroup_ == null || buyAssetGroup_.isValid())
                && (sellAssetGroup_ == null || sellAssetGroup_.isValid()); // group/set valid
        if (!sane)
            throw new SanityCheckException("missing or invalid buy/sell group/set");
    }

    /**
     * Checks references, releases the buy and sell group references and destroys this term.
     */
    @Override
    public void destroy () {
        referenceCheck();
    // Both references are released before super.destroy(), while the term is still live. Either
    // group may be null on its own.
    if( buyAssetGroup_ != null )
      super.removeReference(buyAssetGroup_);
    if( sellAssetGroup_ != null )
      super.removeReference(sellAssetGroup_);
    super.destroy();
  }

  private void setBuyAssetGroup (ReferencedElement assets) {
    referenceCheck();
    // A null argument clears the buy group: the old reference is released and no new one is added.
    if( assets != null ) {
      validityCheck(assets);
      // The new reference is added before the old one is removed, so re-setting the current buy
      // group never drops it in between.
      super.addReference(assets);
    }
    if( buyAssetGroup_ != null )
      super.removeReference(buyAssetGroup_);
    buyAssetGroup_ = assets;
  }

  private void setSellAssetGroup (ReferencedElement assets) {
    referenceCheck();
    // A null argument clears the sell group: the old reference is released and no new one is
    // added.
    if( assets != null ) {
      validityCheck(assets);
      // The new reference is added before the old one is removed, so re-setting the current sell
      // group never drops it in between.
      super.addReference(assets);
    }
    if( sellAssetGroup_ != null )
      super.removeReference(sellAssetGroup_);
    sellAssetGroup_ = assets;
  }


  /**
   * Sets the Buy AssetGroup (AssetSet) associated with this term.
   *
   * @param assets the AssetSet to use as source asset group
   */
  public void setBuyGroup(AssetSet assets) {
    setBuyAssetGroup(assets);
  }

    /**
     * Sets the Sell AssetGroup (AssetSet) associated with this term.
     *
     * @param assets the AssetSet to use as source asset group
     */
    public void setSellGroup(AssetSet assets) {
        setSellAssetGroup(assets);
    }

    /**
     * Sets the Buy AssetGroup (Group) associated with this term.
     *
     * @param group the Group to use as source asset group
     */
    public void setBuyGroup(Group group) {
        // Text unit groups are rejected before any reference changes, so the current buy group is
        // kept.
        if ((Group.isTextUnitGroup(group)))
            throw new IllegalStateException(ErrorMessageHandler.getAssetCannotBeTextGroupError(group));
        setBuyAssetGroup(group);
    }

    /**
     * Sets the Sell AssetGroup (Group) associated with this term.
     *
     * @param group the Group to use as source asset group
     */
    public void setSellGroup(Group group) {
        // Text unit groups are rejected before any reference changes, so the current sell group is
        // kept.
        if ((Group.isTextUnitGroup(group)))
            throw new IllegalStateException(ErrorMessageHandler.getAssetCannotBeTextGroupError(group));
        setSellAssetGroup(group);
    }

  /**
   * Returns reference to the source Buy asset group for this term.
   * @return     the AssetSet or Group used as source asset group, null if none
   */
  public ReferencedElement getBuyGroup () {
    // The term's own validity is checked before the buy group is handed out.
    validityCheck();
    return buyAssetGroup_;
  }

  /**
   * Returns reference to the source Sell asset group for this term.
   * @return     the AssetSet or Group used as source asset group, null if none
   */
  public ReferencedElement getSellGroup () {
    // The term's own validity is checked before the sell group is handed out.
    validityCheck();
    return sellAssetGroup_;
  }

  /**
   * Lists supported frontier properties.
   * @return list of frontier property names
   */
  public static List<String> getFrontierSupportedProperties () {
      // The returned view is read-only, so the shared list cannot be changed by callers.
      return Collections.unmodifiableList(frontierSupportedProperties_);
    }
    /**
     * Provides references contained in this.
     *
     * @return references contained in this as an ordered set
     */
    @Override
    public LinkedHashSet<ReferencedElement> getReferencedElements(){
      // The buy group comes before the sell group. If both fields point to the same element, the
      // returned set, being a LinkedHashSet, holds it only once.
      return CollectionUtils.sanitizedLinkedHashSetOf(new ReferencedElement[]{buyAssetGroup_, sellAssetGroup_});
    }
}
