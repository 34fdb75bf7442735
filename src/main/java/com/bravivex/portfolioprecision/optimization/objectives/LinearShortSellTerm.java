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
 * Represents a term that records only weight decreases that fall into negative weight assets.
 */
public class LinearShortSellTerm extends ObjectiveTerm {

  private ReferencedElement assetGroup_;
  /**
   * One list shared by every LinearShortSellTerm and filled once when the class loads. "weight" is
   * the only frontier property it holds.
   */
  private static ArrayList<String> frontierSupportedProperties_ = new ArrayList<> ();

  static {
    frontierSupportedProperties_.add("weight");
  }

  /**
   * Makes a term with the given description.
   * The weight is set to 1.
   *
   * @param s    the strategy containing this term
   * @param id   term id
   * @param desc the description
   */
  public LinearShortSellTerm(Strategy s, String id, String desc) {
    super(s, id, desc);
    // Every new term starts at weight 1 until other settings are applied or copied over.
    setDefaultWeight(1.);
  }


  /**
   * Checks references, releases the asset group reference and destroys this term.
   */
  @Override
  public void destroy() {
    referenceCheck();
    // The group reference is released before super.destroy(), while the term is still live.
    if (assetGroup_ != null)
      super.removeReference(assetGroup_);
    super.destroy();
  }

  /**
   * Returns reference to the source asset group for this term.
   *
   * @return the AssetSet or Group used as source asset group, null if none
   */
  public ReferencedElement getGroup() {
    validityCheck();
    return assetGroup_;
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
        LinearShortSellTerm term = new LinearShortSellTerm(strat, identity, this.getDescription());
        // The settings are copied first and the group second. If this term has no group, the copy
        // is left without one as well.
        copySettingsTo(term);
        term.setAssetGroup(assetGroup_);
        term.setAccountQual(qualification_);
        term.setPeriod(period_);
        return term;
    }

    /**
     * Tests whether asset group is valid.
     * Terms without a valid asset group are not valid.
     *
     * @throws SanityCheckException if the term is not valid
     */
    @Override
    public void sanityCheck() throws SanityCheckException {
        validityCheck();
        // A group that is set but no longer valid fails the same way as having no group at all.
        boolean sane = assetGroup_ != null // have asset group/set
                && assetGroup_.isValid(); // group/set valid
        if (!sane)
            throw new SanityCheckException("missing or invalid asset group/set");
    }

  private void setAssetGroup(ReferencedElement assets) {
    referenceCheck();
    // A null argument clears the group: the old reference is released and no new one is added.
    // sanityCheck then fails until a group is set again.
    if (assets != null) {
      validityCheck(assets);
      // The new reference is added before the old one is removed, so re-setting the current group
      // never drops it in between.
      super.addReference(assets);
    }
    if (assetGroup_ != null)
      super.removeReference(assetGroup_);
    assetGroup_ = assets;
  }

  /**
   * Sets the AssetGroup (AssetSet) associated with this term.
   *
   * @param assets the AssetSet to use as source asset group
   */
  public void setGroup(AssetSet assets) {
    setAssetGroup(assets);
  }

    /**
     * Sets the AssetGroup (Group) associated with this term.
     *
     * @param assets the Group to use as source asset group
     */
    public void setGroup(Group assets) {
        // Text unit groups are rejected before any reference changes, so the current group is
        // kept.
        if ((Group.isTextUnitGroup(assets))) throw new IllegalStateException(ErrorMessageHandler.getAssetCannotBeTextGroupError(assets));
        setAssetGroup(assets);
    }

  /**
   * Lists supported frontier properties.
   * @return list of frontier property names
   */
  public static List<String> getFrontierSupportedProperties() {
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
      // The array holds the single group field, which is null before a group is set or after it
      // has been cleared.
      return CollectionUtils.sanitizedLinkedHashSetOf(new ReferencedElement[]{assetGroup_});
    }
}
