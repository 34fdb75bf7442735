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
 * Represents a term that only records weight decreases and ignores increases.
 */
public class LinearSellTerm extends ObjectiveTerm {

  private ReferencedElement assetGroup_;
  /**
   * One list shared by every LinearSellTerm and filled once when the class loads. "weight" is the
   * only frontier property it holds.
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
  public LinearSellTerm (Strategy s, String id, String desc) {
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
        LinearSellTerm term = new LinearSellTerm(strat, identity, this.getDescription());
        // The settings are copied first and the group second. setAssetGroup gives the copy its own
        // reference to the same group.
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


    /**
     * Checks references, releases the asset group reference and destroys this term.
     */
    @Override
    public void destroy() {
        referenceCheck();
    // The group reference is released before super.destroy(), while the term is still live.
    if( assetGroup_ != null )
      super.removeReference(assetGroup_);
    super.destroy();
  }


  private void setAssetGroup (ReferencedElement assets) {
    referenceCheck();
    validityCheck(assets);
    // The new reference is added before the old one is removed. Re-setting the current group
    // therefore never leaves it without this term's reference in between.
    super.addReference(assets);
    if( assetGroup_ != null )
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
   * Returns reference to the source asset group for this term.
   * @return     the AssetSet or Group used as source asset group, null if none
   */
  public ReferencedElement getGroup () {
    // The term's own validity is checked before the group is handed out.
    validityCheck();
    return assetGroup_;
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
      // The array holds the single group field, which stays null until a group is set.
      return CollectionUtils.sanitizedLinkedHashSetOf(new ReferencedElement[]{assetGroup_});
    }
}
