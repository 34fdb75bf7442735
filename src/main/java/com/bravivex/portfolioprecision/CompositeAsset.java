package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A CompositeAsset defines a constant weighting for a group of Assets, effectively defining a pro-forma or blended
 * asset.  In its canonical form, a the weights of a CompositeAsset are based on a Group.CompositeAsset must always be
 * based on a Group.  If that Group has values defined in currency, scaling or summing adjustments may be applied to
 * that set of weights.  Alternatively, if that Group has values defined in shares, a second Group of prices based on
 * Units of Price must be provided in order to allow the creation of the CompositeAsset.  In this case, both scaling
 * or summing adjustments may be applied to the CompositeAsset.
 */

public class CompositeAsset extends Asset {

    /**
     * Type-safe constant for continuous adjustment type methodology
     */
    public static class AdjustmentType {

        /**
         * The value of the AdjustmentType as a String
         */
        private final String valString_;

        /**
         * Indicates that the CompositeAsset's asset weight values are scaled by some constant value
         */
        public static final AdjustmentType SCALE_BY = new
            AdjustmentType("SCALE_BY");

        /**
         * Indicates that the CompositeAsset's asset weight values should add up to some constant value
         */
        public static final AdjustmentType SUM_TO = new
            AdjustmentType("SUM_TO");

        /**
         * Private constructor
         * @param val AdjustmentType value
         */
        private AdjustmentType(String val) {
            valString_ = val;
        }

        @Override
        public String toString() {
            return valString_;
        }

        /**
         * Returns the AdjustmentType matching the indicated String value
         * @param string the String to attempt to convert
         * @return the AdjusmentType indicated by the provided String
         */
        public static AdjustmentType valueOf(String string) {
            // A null string yields null rather than an exception. Matching ignores case, so
            // "sum_to" gives SUM_TO, and any other text throws IllegalArgumentException.
            AdjustmentType at = null;
            if (string != null) {
                if (string.equalsIgnoreCase(SCALE_BY.toString())) {
                    at = SCALE_BY;
                } else if (string.equalsIgnoreCase(SUM_TO.toString())) {
                    at = SUM_TO;
                } else {
                    throw new IllegalArgumentException("invalid " +
                        "Adjustment Type: " + string);
                }
            }
            return at;
        }
    }

    /**
     * Both values start at -1. Only the field matching the adjustment type in use gets assigned,
     * so the other keeps -1 or its last value. getSumTo returns sumTo whatever the current type
     * is.
     */
    private double scaleBy = -1;
    private double sumTo = -1;
    protected AdjustmentType adjustmentType_;

    private AssetSymbolGroup compositionGroup_;
    /**
     * origSum_ is the unadjusted total of the composition group and expoSum_ is the total after
     * adjustment. getScaleBy divides one by the other under SUM_TO.
     */
    private double origSum_;
    private double expoSum_;
    public static final String SCALE_VALUE_CANNOT_EQUAL_ZERO = "The Scale " +
        "Value cannot be zero for Asset: ";

    // instance fields (for change management):
    private Group group;

    private Account compositionAccount;
    private Group priceGroup;
    /**
     * When true, the next accessor rebuilds the composition from group, priceGroup and the current
     * adjustment values before returning.
     */
    private boolean modified_;

    /**
     * This delegates to the seven-argument constructor with a generated unique id and a null name,
     * which already validates both groups and builds the composition.
     */
    public CompositeAsset(Workspace workspace, Group compositionGroup,
                          Group priceGroup,
        double scaleValue, AdjustmentType adjustmentType ) {
        this(workspace, workspace.getUniqueElementName
            (Workspace.ElementType.ASSET), null, compositionGroup, priceGroup,
            scaleValue, adjustmentType);
        this.compositionAccount=null;
        if(Group.isTextUnitGroup(compositionGroup) &&
          Group.isTextUnitGroup(priceGroup)){
          throw new IllegalStateException(ErrorMessageHandler.getCompositionCannotBeTextGroupError(compositionGroup) + " AND " +
          ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGroup));
        }
        if (Group.isTextUnitGroup(compositionGroup)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getCompositionCannotBeTextGroupError(compositionGroup));
        }
        if (Group.isTextUnitGroup(priceGroup)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGroup));
        }
        if (priceGroup != null && !priceGroup.isValuesEditable())
        {
          throw new IllegalStateException("Unable to add assets to the price group " + priceGroup.getIdentity() +
              ".  The price group is not editable.");
        }

    }

    /**
     * This delegates through the six-argument constructor to the seven-argument one with no price
     * group, so only percent or currency groups can pass buildComposition.
     */
    public CompositeAsset(Workspace workspace, Group compositionGroup,
        double scaleValue, AdjustmentType adjustmentType) {
        this(workspace, workspace.getUniqueElementName
            (Workspace.ElementType.ASSET), null, compositionGroup,
            scaleValue, adjustmentType);
        if (Group.isTextUnitGroup(compositionGroup)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getCompositionCannotBeTextGroupError(compositionGroup));
        }
    }

    public CompositeAsset(Workspace w, String id, String name, Group g,
                          Group priceGr, double scaleValue, AdjustmentType adjustmentType) {
        super(w, id, name);
        if (Group.isTextUnitGroup(g) &&
            Group.isTextUnitGroup(priceGr)) {
            throw new IllegalStateException(
                ErrorMessageHandler.getCompositionCannotBeTextGroupError(g) + " AND " +
                ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGr));
        }
        if (Group.isTextUnitGroup(g)) {
            throw new IllegalStateException(
                ErrorMessageHandler.getCompositionCannotBeTextGroupError(g));
        }
        if (Group.isTextUnitGroup(priceGr)) {
            throw new IllegalStateException(
                ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGr));
        }
        if (priceGr != null && !priceGr.isValuesEditable())
        {
            throw new IllegalStateException("Unable to add assets to the " +
                "price group " + priceGr.getIdentity() +".  The price group " +
                "is not editable.");
        }
        init(w, id, null,g, priceGr, scaleValue, adjustmentType);
    }

    /**
     * The Account's holdings are turned into an internal SHARES group, so a price group is
     * required whenever the composition is built. Only the price group is checked for a text unit
     * here.
     */
    public CompositeAsset(Workspace w, String id, String name, Account acc,
                          Group priceGr, double scaleValue, AdjustmentType adjustmentType) {
        super(w, id, name);
        if (Group.isTextUnitGroup(priceGr)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGr));
        }
        if (priceGr != null && !priceGr.isValuesEditable())
        {
            throw new IllegalStateException("Unable to add assets to the " +
                "price group " + priceGr.getIdentity() +".  The price group " +
                "is not editable.");
        }
        init(w, id, acc, null, priceGr, scaleValue, adjustmentType);
    }

    public CompositeAsset(Workspace w, String id, String name, Group g,
                          double scaleValue, AdjustmentType adjustmentType) {
        this( w,id, name, g, (Group) null, scaleValue, adjustmentType);
        if (Group.isTextUnitGroup(g)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getCompositionCannotBeTextGroupError(g));
        }
    }

    /**
     * This must be set before init runs, because a zero-sum SUM_TO during the first build reads
     * it.
     */
    private boolean doNotAllowAdjustmentChange_ = false;

    public CompositeAsset(Workspace w, String id, String name, Group g,
                          Group priceGr, double scaleValue, AdjustmentType adjustmentType,
                          boolean doNotAllowAdjustmentChange) {
        super(w, id, name);
        if (Group.isTextUnitGroup(g) && Group.isTextUnitGroup(priceGr)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getCompositionCannotBeTextGroupError(g) + " AND " +
              ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGr));
        }
        if (Group.isTextUnitGroup(g)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getCompositionCannotBeTextGroupError(g));
        }
        if (Group.isTextUnitGroup(priceGr)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGr));
        }
        if (priceGr != null && !priceGr.isValuesEditable())
        {
            throw new IllegalStateException("Unable to add assets to the " +
                "price group " + priceGr.getIdentity() +".  The price group " +
                "is not editable.");
        }
        // This is assigned before init so that the initial build already honours the flag.
        doNotAllowAdjustmentChange_ = doNotAllowAdjustmentChange;
        init(w, id, null, g, priceGr, scaleValue, adjustmentType);
    }

    public CompositeAsset(Workspace w, String id, String name, Group g,
                          double scaleValue, AdjustmentType adjustmentType,
                          boolean doNotAllowAdjustmentChange) {
        this( w, id, name, g, (Group) null, scaleValue, adjustmentType,
            doNotAllowAdjustmentChange);
        if (Group.isTextUnitGroup(g)) {
          throw new IllegalStateException(
              ErrorMessageHandler.getCompositionCannotBeTextGroupError(g));
        }
    }

    /**
     * The default is no adjustment: SCALE_BY with a factor of 1.0 and no price group.
     */
    public CompositeAsset(Workspace workspace, String id, String name, Group g) {
      this( workspace,id, name,g, (Group) null, 1.0, AdjustmentType.SCALE_BY);
      if (Group.isTextUnitGroup(g)) {
        throw new IllegalStateException(
            ErrorMessageHandler.getCompositionCannotBeTextGroupError(g));
      }
    }

    /**
     * Protected constructor for package access
     * @param w workspace
     * @param id assetID
     * @param n asset name
     */
    protected CompositeAsset(Workspace w, String id, String n) {
      // This gives a bare composite with an empty symbol composition and no source group, and
      // adjustmentType_ stays null. modified_ is false, so accessors never rebuild it.
      super(w, id, n);
      super.setAssetSymbol(new
          AssetSymbol(w.getEnvironment(), super.getIdentity(), new
          AssetSymbolGroup())
      );
      w.addWorkspaceElement(this);
      this.compositionGroup_ = new AssetSymbolGroup();
    }

    private void init(Workspace w, String id, Account acc, Group g,
                      Group priceGr, double scaleValue, AdjustmentType adjustmentType) {
        // The composition is built before the element is registered with the workspace, so an
        // argument rejected here throws before addWorkspaceElement runs.
        AssetSymbolGroup asg = null;
        this.adjustmentType_ = adjustmentType;
        if (acc == null) {
            asg = buildComposition(g, priceGr, scaleValue, adjustmentType);
        } else {
            asg = buildComposition(acc, priceGr, scaleValue, adjustmentType);
        }
        AssetSymbol as = new AssetSymbol(w.getEnvironment(), super.getIdentity()
            , new AssetSymbolGroup());
        boolean bDebug = w.getLogger().isDebugEnabled();
        if (bDebug) {
            w.getLogger().debug("Created Composite Asset " + id);
        }
        super.setAssetSymbol(as);
        if (bDebug) {
            w.getLogger().debug("Set Composition of Asset " + id);
        }
        w.addWorkspaceElement(this);
        if (acc == null) {
            setComposition(g, priceGr, asg);
        } else {
            setComposition(acc, priceGr, asg);
        }
    }

    /**
     * Builds an AssetSymbolGroup to represent the CompositeAsset.  If an
     * Asset's weight in the composition group is specified in currency or
     * percent, then the Asset to be composed and its composition group are
     * used, along with the scale factor, to construct the
     * AssetSymbolGroup.  If an Asset's weight in the composition group is
     * specified in shares, then a price group must also be provided,
     * containing the latest prices of all the Assets to be composed.
     * @param g the group that composes the composite (weights),
     * can not be null also if unit is SHARE.
     * @param priceGr the group providing any prices used for composition,
     * required if unit shares.
     * @param scaleValue the factor used to adjust values of the
     * composition relative to the composition group or price adjustment
     * @param pAdjustmentType an adjustment type related to the scale value
     * @return the asset composition smart value (AssetSymbolGroup)
     */
    protected AssetSymbolGroup buildComposition(Group g, Group priceGr,
        double scaleValue,  AdjustmentType pAdjustmentType)  {
        // A zero factor would zero every exposure, and a zero SUM_TO target cannot be reached by
        // scaling, so both are rejected.
        if (scaleValue==0.0)
        {

            throw new IllegalArgumentException(SCALE_VALUE_CANNOT_EQUAL_ZERO + "\"" + this.getAssetSymbol().getID() + "\"");
        }

        // The value is stored under the matching type so that a later rebuild from
        // buildComposition() can reuse it.
        if (pAdjustmentType == null) {
            throw new IllegalArgumentException("invalid adjustment constant");
        } else if (pAdjustmentType == AdjustmentType.SUM_TO) {
            this.sumTo = scaleValue;
        } else if (pAdjustmentType == AdjustmentType.SCALE_BY) {
            this.scaleBy = scaleValue;
        }
        AssetSymbolGroup composition = null;
        if (g == null) {
            throw new IllegalArgumentException("CompositeAsset must be based on a non-null Group");
        } else if (!g.isValid()) {
            throw new IllegalArgumentException("CompositeAsset must be based on a valid Group");
        } else if (g.containsCompositeAssets()) {
            String message ="CompositeAsset can not be based on a Group " +
            "that contains CompositeAssets";
            this.getWorkspace().getLogger().warn(message);
            throw new IllegalArgumentException(message);
        }
        Set<Asset> assets = g.getAssets();
        Unit unit = g.getUnit();
        // Shares are turned into currency by multiplying by the price group, so the price group
        // must have PRICE unit and cover every composed asset. Other units are weighted directly.
        if (unit == Unit.SHARES) {
            if (priceGr == null) {
                throw new IllegalArgumentException("price group required if " +
                    "composition group unit is shares");
            } else if (!priceGr.isValid()) {
                throw new IllegalArgumentException("valid price group " +
                    "required if " +
                    "composition group unit is shares");
            } else if (priceGr.getUnit() != Unit.PRICE) {
                throw new IllegalArgumentException("price group must have " +
                    "unit price");
            } else if (!priceGr.containsAssets(assets)) {
                throw new IllegalArgumentException("price group must contain " +
                    "all assets in composition group");
            }
            composition = adjustGroup(g, priceGr, scaleValue, pAdjustmentType);
        } else if (unit == Unit.PERCENT) {
            composition = adjustGroup(g, scaleValue, pAdjustmentType);
        } else if (unit == Unit.CURRENCY) {
            composition = adjustGroup(g, scaleValue, pAdjustmentType);
        } else {
            throw new IllegalArgumentException("invalid group unit for asset " +
                "composition: " + unit.toString());
        }
        return composition;
    }

    /**
     * Rebuilds the composition if it has been modified
     */
    private void buildComposition() {
        // This lazy rebuild runs only after updateElement. It passes the stored value that matches
        // the current adjustment type.
        AssetSymbolGroup asg;
        if (modified_) {
            if (this.adjustmentType_ == AdjustmentType.SUM_TO) {
                // For an Account-based composite, group already holds the internal shares group
                // created from the holdings, so this branch rebuilds from that group.
                if(group==null)
                    asg = buildComposition(compositionAccount, priceGroup, sumTo, AdjustmentType.SUM_TO);
                else
                    asg = buildComposition(group, priceGroup, sumTo, AdjustmentType.SUM_TO);
            }
            else {
                if(group==null)
                    asg =buildComposition(compositionAccount, priceGroup, scaleBy, AdjustmentType.SCALE_BY);
                else
                    asg = buildComposition(group, priceGroup, scaleBy,
                        AdjustmentType.SCALE_BY);

            }
            // The new composition is installed on the symbol before the old group is released, and
            // the old group is released only once.
            super.getAssetSymbol().setComposition(asg);
            // make sure to release previous composition group
            if (compositionGroup_ != null) {
                this.compositionGroup_.release();
            }
            this.compositionGroup_ = asg;
            modified_ = false;
        }
    }

    /**
     * This method creates an internal group with unit SHARES which stores the
     * AssetHoldings of the Account to build a CompositeAsset from.
     * The composition group will then be based on the internal group
     * instead of the Account itself.
     *
     * @param acc - Account
     * @param priceGr - Price Group.
     * @param scaleValue - Scale Value of Holdings.
     * @param pAdjustmentType - Adjustment Type.
     * @return the asset composition smart value (AssetSymbolGroup)
     * @throws IllegalArgumentException - if there was an exception building
     * the composition group from the AssetHoldings of the Account.
     */
    protected AssetSymbolGroup buildComposition(Account acc, Group priceGr,
        double scaleValue,  AdjustmentType pAdjustmentType) {
        // A new internal group with a unique workspace name is created on every call and replaces
        // this.group.
        this.group = new InternalCompositeGroup(this.getWorkspace(),
            this.getWorkspace().getUniqueElementName
            (Workspace.ElementType.GROUP), Unit.SHARES,
            acc.getHoldings());
        return buildComposition(group, priceGr, scaleValue, pAdjustmentType);
    }

    /**
     * Builds an AssetSymbolGroup to represent the Composite Asset.
     * The Unit of the composition group needs to be either CURRENCY
     * or PERCENT
     * If the Unit is PERCENT then the scaleValue will divide the PERCENT
     * by 100.  The scaleValue will still be used for its value in the
     * SUM_TO adjustment type.
     * If the Unit is CURRENCY, the scaleValue will act as a simple scaling
     * factor.
     * @param compositeGroup - Composition Group.
     * @param scaleValue - scaling factor variable.
     * @param pAdjustmentType - the adjustment type
     * @return AssetSymbolGroup representing the composition
     */
    private AssetSymbolGroup adjustGroup(Group compositeGroup, double scaleValue,
                                         AdjustmentType pAdjustmentType) {
        AssetSymbolGroup asg = new AssetSymbolGroup();
        this.adjustmentType_ = pAdjustmentType;
        this.origSum_ = compositeGroup.getCompositionSum();
        // SUM_TO divides the target by the group total: a sum of 200 with a target of 100 gives a
        // factor of 0.5 and an expoSum_ of 100. Percent weights are not divided by 100 on this
        // path.
        if (pAdjustmentType == AdjustmentType.SUM_TO) {
            if (this.origSum_ == 0.0) {
                // A zero total cannot be rescaled. It throws if switching is forbidden or no
                // listener exists. Otherwise the listener is told about the switch, with the
                // requested value.
                if(doNotAllowAdjustmentChange_ || this.getWorkspace().getModificationListener() == null)
                    {
                        throw new IllegalArgumentException("The sum of Composite Asset \"" +
                                                           compositeGroup.getIdentity() + "\" has a total attribute weight of zero.  \"Sum to Scale Value\" scaling " +
                                                           "cannot be used.");

                    }
                else
                {
                    this.getWorkspace().getModificationListener().switchToScaleBy(compositeGroup.getIdentity(),scaleValue);
                    // After the switch, the factor is 1, or 0.01 for percent, so weights pass
                    // through unchanged.
                    this.adjustmentType_ = CompositeAsset.AdjustmentType.SCALE_BY;
                    scaleValue = 1.0;
                    this.scaleBy = scaleValue;
                    scaleValue = (compositeGroup.getUnit() == Unit.PERCENT ?
                                  scaleValue / 100.0 : scaleValue);
                }
            } else if (this.origSum_ != 0.0) {
                scaleValue /= origSum_;
            }
        } else {
            // Under SCALE_BY, percent weights are converted to fractions: a 40 weight with a scale
            // of 1 becomes 0.4.
            scaleValue = (compositeGroup.getUnit() == Unit.PERCENT ?
                scaleValue / 100.0 : scaleValue);
        }
        this.expoSum_ = this.origSum_ * scaleValue;
        asg.addTo(compositeGroup.getAssetSymbolGroup(), scaleValue);
        return asg;
    }

    /**
     * Build a composition from the intersection of two Groups.
     * @param compositeGroup - Composition Group/Parent Group.
     * @param priceGroup - Group containing prices.  If the compositionGroup is
     * shares.
     * @param adjustValue - Depends on the Adjustment Type.  Either scale or
     * exposure.
     * @param pAdjustmentType - The adjustment type.
     * @return AssetSymbolGroup of the composition.
     */
    private AssetSymbolGroup adjustGroup(Group compositeGroup, Group priceGroup,
        double adjustValue, AdjustmentType pAdjustmentType) {
        Set<Asset> allAssets = compositeGroup.getAssets();
        // The value is stored here as well as in the caller, because the shares path can change it
        // on a zero-sum switch.
        if (pAdjustmentType == AdjustmentType.SUM_TO) {
            this.sumTo = adjustValue;
        } else {
            this.scaleBy = adjustValue;
        }
        double sum = 0.0;
        // For shares, the total is the market value Σ(shares × price). For example, 10 shares at 5
        // plus 20 at 2.5 gives 100, and a target of 1 gives a factor of 0.01.
        if (pAdjustmentType == AdjustmentType.SUM_TO) {
            for (Asset a : allAssets) {
                double assetWeight = compositeGroup.getComposition(a);
                double assetPrice = priceGroup.getComposition(a);
                sum += (assetWeight * assetPrice);
            }
            if (sum == 0.0) {
                if(doNotAllowAdjustmentChange_ || this.getWorkspace().getModificationListener() == null)
                    {
                        throw new IllegalArgumentException("The sum of Composite Asset \"" +
                                                           compositeGroup.getIdentity() + "\" has a total attribute weight of zero.  \"Sum to Scale Value\" scaling " +
                                                           "cannot be used.");

                    }
                else
                {
                    this.getWorkspace().getModificationListener().switchToScaleBy(compositeGroup.getIdentity(),adjustValue);
                    // On a zero market value, the composite falls back to SCALE_BY 1, so each
                    // exposure equals shares × price.
                    this.adjustmentType_ = CompositeAsset.AdjustmentType.SCALE_BY;
                    adjustValue = 1.0;
                    this.scaleBy = adjustValue;
                }
            } else if (sum != 0.0) {
                adjustValue /= sum;
            }
        }
        this.expoSum_ = 0.0;
        this.origSum_ = 0.0;
        AssetSymbolGroup asg = new AssetSymbolGroup();
        // Each exposure is factor × shares × price. origSum_ gets the unadjusted market value and
        // expoSum_ the adjusted total.
        for (Asset a : allAssets) {
            double assetWeight = compositeGroup.getComposition(a);
            double assetPrice = priceGroup.getComposition(a);
            double value = assetWeight * assetPrice;
            double adjustedValue = adjustValue * value;
            asg.put(a.getAssetSymbol(), adjustedValue);
            expoSum_ += (adjustValue * value);
            origSum_ += value;
        }
        return asg;
    }

    /**
     * Set this ReferencedElement's composition.
     *
     * @param g the Group or Account indicating the contents and weighting of the
     * new composition.
     * @param priceGroup the price group, may be null
     * @param asg underlying AssetSymbolGroup composition
     * @note should only be called from creator
     */
    protected void setComposition(ReferencedElement g,
                                  Group priceGroup, AssetSymbolGroup asg) {
        // The composite registers as a dependent of its source and price group, and only the
        // matching source field is assigned.
        if (g instanceof Account) {
            g.addDependent(this);
            this.compositionAccount = (Account) g;
        } else {
            g.addDependent(this);
            this.group = (Group) g;
        }
        if (priceGroup != null) {
            priceGroup.addDependent(this);
            this.priceGroup = priceGroup;
        }
        // The new composition is installed before the previous one is released. Any earlier group
        // is released exactly once.
        super.getAssetSymbol().setComposition(asg);
        if (this.compositionGroup_ != null) {
            this.compositionGroup_.release();
        }
        this.compositionGroup_ = asg;
    }

    public Group getAssetCompositionGroup() {
        this.validityCheck();
        this.buildComposition();
        return this.group;
    }

    /**
     * Returns the Asset Composition Account for the CompositeAsset.
     * If this CompositeAsset was built on an Account, then that Account
     * will be returned.  If this was built on a Group, the default
     * value of null will be returned.
     * @return - Account Composition for the CompositeAsset.
     */
    public Account getAssetCompositionAccount() {
        this.validityCheck();
        this.buildComposition();
        return this.compositionAccount;
    }


    /**
     * Returns the asset exposures for a given asset according to the asset
     * composition and affected by any scaling that may have been applied.
     * @param a the given asset
     * @return the given asset's exposure in the composition
     */
    public double getAssetExposure(Asset a) {
        this.validityCheck();
        this.buildComposition();
        return this.compositionGroup_.get((a).getAssetSymbol());
    }

    public double getExposureSum() {
        this.validityCheck();
        this.buildComposition();
        return expoSum_;
    }

    public Group getPriceGroup() {
        this.validityCheck();
        this.buildComposition();
        return priceGroup;
    }

    /**
     * Returns true if the given set of assets contains at least one instance
     * of CompositeAsset.  Note that only top-level CompositeAssets are tested,
     * not any sub-composite groups contained in an individual CompositeAsset.
     * The method is provided as a utility for determining whether or not
     * a given set is fully primitive or not.
     * @param s the set of assets to test
     * @return true if the given set contains at least one instance of
     * CompositeAsset
     */
    public static boolean containsComposites(Set<Asset> s) {
        for (Iterator<Asset> it = s.iterator(); it.hasNext(); ) {
            Asset a = it.next();
            if (a instanceof CompositeAsset) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of composites in the given set of assets.  Note
     * that only top-level CompositeAssets are tested, not any sub-composite
     * groups contained in an individual CompositeAsset.  The method is
     * provided as a utility for determining whether or not a given set is
     * fully primitive or not.
     * @param s the set of assets to test
     * @return the number of composites in the given set of assets.
     */
    public static int countComposites(Set<Asset> s) {
        int contained = 0;
        for (Iterator<Asset> it = s.iterator(); it.hasNext(); ) {
            Asset a = it.next();
            if (a instanceof CompositeAsset) {
                contained++;
            }
        }
        return contained;
    }

    /**
     * Returns the adjustment type for this asset.
     * @return the adjustment type for this asset.
     */
    public CompositeAsset.AdjustmentType getAdjustmentType() {
        this.buildComposition();
        return this.adjustmentType_;
    }

    /**
     * Returns the value this asset's composition will be scaled by.
     * @return the value this asset's composition will be scaled by.
     */
    public double getScaleBy() {
        this.validityCheck();
        this.buildComposition();
        // Under SUM_TO, the effective factor is derived from the totals: a target of 100 over a
        // sum of 200 reports 0.5.
        return (this.adjustmentType_ == AdjustmentType.SCALE_BY ?
            this.scaleBy : this.expoSum_ / this.origSum_);
    }

    /**
     * Returns the value this asset's composition will sum to.
     * @return the value this asset's composition will sum to.
     */
    public double getSumTo() {
        this.validityCheck();
        this.buildComposition();
        return this.sumTo;
    }

    /**
     * Sets the scale value for this composite asset and switches its
     * adjustment type to SCALE_BY.
     * @param d the new scale value.
     */
 public void setScaleBy( double d){

        // Zero is rejected before the validity and editability checks.
        if (d==0.0)
        {

            throw new IllegalArgumentException(SCALE_VALUE_CANNOT_EQUAL_ZERO + "\"" + this.getAssetSymbol().getID() + "\"");
        }
        this.validityCheck();
        this.editableCheck();
            // The type and value are set before updateElement marks the composite modified, so the
            // immediate rebuild uses them.
            this.adjustmentType_ = AdjustmentType.SCALE_BY;
            this.scaleBy = d;
            this.updateElement();
        this.buildComposition();
    }

    /**
     * Sets the sum-to value for this composite asset and switches its
     * adjustment type to SUM_TO.
     * @param d the new sum-to value.
     */
   public void setSumTo( double d){
        if (d==0.0)
        {
            throw new IllegalArgumentException(SCALE_VALUE_CANNOT_EQUAL_ZERO + "\"" + this.getAssetSymbol().getID() + "\"");
        }
        this.validityCheck();
        this.editableCheck();
            // The type and value are set before updateElement, so the rebuild divides this new
            // target by the current group total.
            this.adjustmentType_ = AdjustmentType.SUM_TO;
            this.sumTo = d;
            this.updateElement();
        this.buildComposition();
    }

    /**
     * Package access.  Retrieves the pre-built composition.
     * @return the pre-built composition.
     */
    AssetSymbolGroup getComposition() {
        this.buildComposition();
        return this.getAssetSymbol().getComposition();
    }

    /**
     * Marks the composition for rebuilding before updating the element.
     */
    @Override
    protected void updateElement() {
        // The flag is set before the superclass update, so the composition is rebuilt on the next
        // access, not here.
        this.modified_ = true;
        super.updateElement();
    }

    protected void assetDestroy() {
        // A reference is only given back to groups that are still valid.
        if (group != null && group.isValid()) {
            this.group.removeReference();
        }
        if (priceGroup != null && priceGroup.isValid()) {
            this.priceGroup.removeReference();
        }
        if (this.compositionGroup_ != null) {
            this.compositionGroup_.release();
            this.compositionGroup_ = null;
        }
        // Only maps with a provider are touched. The external reference is turned off during
        // removal and its previous state is restored in finally, even if removal throws.
        for (AssetMap map : this.getWorkspace().getAssetMaps()) {
            if (map.getProvider() != null) {
                boolean refActive = map.getProvider().getExternalReference().isReferenceActive();
                try{
                    map.getProvider().getExternalReference().setReferenceActive(false);
                    map.removeAsset(this, true);
                }
                finally {
                    map.getProvider().getExternalReference().setReferenceActive(refActive);
                }
            }
        }
        super.assetDestroy();
    }

    /**
     * Set to true to prevent the CompositeAsset from automatically switching
     * the adjustment type to Scale By if Sum To scaling was applied to a Group
     * whose attribute weights sum to zero.
     * @param pDoNotAllowAdjustmentChange - True to prevent adjustment type change, False to allow
     */
    public void setDoNotAllowAdjustmentChange(boolean pDoNotAllowAdjustmentChange)
    {
        this.doNotAllowAdjustmentChange_ = pDoNotAllowAdjustmentChange;
    }

    /**
     * Add this composite asset to all of the asset maps in the workspace
     * that do not contain it yet.  A previously unknown mapping for this
     * asset's identity is reused if present; otherwise the asset is mapped
     * to "CompAsset-" followed by its identity.
     */
    public void addToAllMaps(){
        Workspace workSpace = this.getWorkspace();

        Collection<AssetMap> allMaps = workSpace.getAssetMaps();
        for(AssetMap currentAssetMap : allMaps){
            // Maps that already hold this asset are skipped, so a repeated call adds nothing.
            if(!currentAssetMap.containsAsset(this)){
                if(currentAssetMap.getProvider() != null){
                    boolean refActive = currentAssetMap.getProvider().getExternalReference().isReferenceActive();
                    try{
                        currentAssetMap.getProvider().getExternalReference().setReferenceActive(false);
                        // A mapping recorded earlier as unknown for this identity is reused.
                        // Otherwise the name is "CompAsset-" followed by the identity.
                        if(currentAssetMap.getUnknownMapping() != null &&
                            currentAssetMap.getUnknownMapping().keySet().contains(this.getIdentity())){
                            currentAssetMap.addAssetMapping(this,currentAssetMap.getUnknownMapping().get(this.getIdentity()));
                        }
                        else{
                            currentAssetMap.addAssetMapping(this,"CompAsset-"+this.getIdentity());
                        }
                    }
                    catch(IllegalStateException ie){
                        workSpace.getLogger().warn(ie.getMessage(), ie);
                    }finally{
                        currentAssetMap.getProvider().getExternalReference().setReferenceActive(refActive);
                    }
                }
                else{
                    if(currentAssetMap.getUnknownMapping() != null &&
                        currentAssetMap.getUnknownMapping().keySet().contains(this.getIdentity())){
                        currentAssetMap.addAssetMapping(this,currentAssetMap.getUnknownMapping().get(this.getIdentity()));
                    }
                    else{
                        currentAssetMap.addAssetMapping(this,"CompAsset-"+this.getIdentity());
                    }
                }
            }
        }
    }
}
