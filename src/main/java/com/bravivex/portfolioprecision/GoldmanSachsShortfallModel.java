package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.PortfolioException;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This element type manages shortfall information for assets. Each asset
 * in the shortfall model can have encrypted shortfall information associated
 * with it, together with a checksum.
 *
 * The model also holds an exchange rate and an asset set with the assets
 * that have shortfall information.
 */
public class GoldmanSachsShortfallModel extends ReferencedElement implements UniqueAssetCollection {

    private GSShortfallModel gssm_;
    private SortedSet<Asset> assets_;
    private int compositeAssetCount_ = 0;
    private GoldmanSachsShortfallAssetSet gssAssetSet_;
    private double exchangeRate_;

    public GoldmanSachsShortfallModel(Workspace ws) {
        this(ws, ws.getUniqueElementName(Workspace.ElementType.GSSHORTFALLMODEL), null, null, 1.0);
    }

    public GoldmanSachsShortfallModel(Workspace ws, String id, String desc, Date d, double exchangeRate) {
        super(ws, id, desc, d);
        exchangeRate_ = exchangeRate;
        gssm_ = new GSShortfallModel(ws.getEnvironment(), id, exchangeRate_);
        assets_ = new TreeSet<Asset>();
        ws.addWorkspaceElement(this);

        // The asset set is created after the model is registered with the workspace and is given
        // the same assets_ set. setShortfallInfo also adds each new asset to it explicitly.
        gssAssetSet_ = new GoldmanSachsShortfallAssetSet(this, id + ".ASSETS", "Assets of goldman sachs shortfall model - " + getIdentity(), assets_);
    }

    /**
     * Associates an encrypted shortfall string and its checksum with the specified asset.
     * @param as the asset
     * @param encryptedData encrypted shortfall data
     * @param checkSum the checksum for validity
     */
    public void setShortfallInfo(Asset as, String encryptedData, long checkSum) {
        validityCheck();
        if (as.getWorkspace() != getWorkspace()) {
            throw new IllegalArgumentException("asset not in same workspace " + as.getIdentity());
        }
        try {
            // The engine insert comes first. If it throws, assets_, the asset set and the
            // composite count are all unchanged, so they stay in step with gssm_.
            gssm_.insert(as.getAssetSymbol(), encryptedData, checkSum);
            // add returns false when the asset already has info. Setting it again therefore
            // updates the data without adding the asset twice or counting a composite asset twice.
            if (assets_.add(as)) {
                gssAssetSet_.addAsset(as);
                if (as instanceof CompositeAsset) {
                    compositeAssetCount_++;
                }
            }
            // When diff updates aren't supported, the provider is switched off after each change.
            if (!isDiffSupported()) {
                setProviderActive(false);
            }
            fireUpdated();
        }
        catch (PortfolioException ex) {
            getWorkspace().getLogger().error(ex);
            // The PortfolioException is logged as an error and rethrown unchecked, keeping only
            // its message.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Returns the shortfall info associated with the specified asset.
     * @param as the asset
     * @return the associated shortfall info
     */
    public ShortfallInfo getShortfallInfo(Asset as) {
        validityCheck();
        ShortfallInfo gssInfo = new ShortfallInfo();
        try {
            // Lookup is by asset symbol only, with no workspace check. A PortfolioException from
            // the lookup is logged as a warning and rethrown as IllegalArgumentException.
            GSShortfallModel.AssetInfo assetInfo = gssm_.getEncryptedAssetInfo(as.getAssetSymbol());
            gssInfo.encryptedData_ = assetInfo.encryptedData;
            gssInfo.checkSum_ = assetInfo.checksum;
            return gssInfo;
        }
        catch (PortfolioException ex) {
            getWorkspace().getLogger().warn(ex);
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Provide package visible access to the raw portfolio precision shortfall model structure
     * @return the portfolio precision GSShortfallModel
     */
    GSShortfallModel getGSShortfallModel() {
        return gssm_;
    }

    /**
     * The exchange rate of this shortfall model
     * @return the exchange rate
     */
    public double getExchangeRate() {
        return exchangeRate_;
    }

    /**
     * Get the asset set corresponding to this shortfall model. The assets that have
     * shortfall info in this model are added to the asset set.
     *
     * @return the asset set
     */
    public GoldmanSachsShortfallAssetSet getShortfallAssetSet() {
        return gssAssetSet_;
    }

    @Override
    public SortedSet<Asset> getAssets() {
        validityCheck();
        return Collections.unmodifiableSortedSet(assets_);
    }

    @Override
    public boolean containsAsset(Asset a) {
        validityCheck();
        return assets_.contains(a);
    }

    @Override
    public boolean containsAssets(Set<Asset> set) {
        validityCheck();
        return assets_.containsAll(set);
    }

    @Override
    public int getAssetCount() {
        validityCheck();
        return assets_.size();
    }

    @Override
    public boolean containsCompositeAssets() {
        validityCheck();
        // Nothing in this class removes assets, so the count only grows until destroy resets it.
        return compositeAssetCount_ > 0;
    }

    @Override
    public String toString() {
        validityCheck();
        return getWorkspace().toString() + ":GoldmanSachsShortfallModel:" + getIdentity();
    }

    @Override
    public void destroy() {
        // The base element is destroyed first. Then the asset set is torn down and the engine
        // model released.
        super.destroy();
        compositeAssetCount_ = 0;
        assets_.clear();
        assets_ = null;
        if(gssAssetSet_ != null) {
            gssAssetSet_.destroyAssetSet();
        }
        gssAssetSet_ = null;
        gssm_.release();
        gssm_ = null;
    }

    /**
     * The shortfall info class is used to return shortfall info associated with an asset.
     */
    public static class ShortfallInfo {
        
        /**
         * Filled in directly by getShortfallInfo; callers can only read them.
         */
        private String encryptedData_; // encrypted shortfall data
        private long checkSum_; // checksum for data

        public String getEncryptedData() {
            return encryptedData_;
        }

        public long getCheckSum() {
            return checkSum_;
        }
    }
}
