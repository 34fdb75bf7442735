/*
 * Builds workspace groups that hold the flattened constituent weights of a composite asset or
 * future, or returns one already built. getFutureConstituents first looks for a benchmark group
 * registered in the workspace's futures map, loading it through a DbIndexProviderDAO if needed,
 * and otherwise falls back to getCompositeGroup. getCompositeGroup reads constituent rows from the
 * master database depth first into a table keyed by parent and constituent ID.
 * getExpandedCompositionAttribute and expandCompAttribute then recursively fold nested composites
 * and futures into the root's row, adding cash legs for a future whose legs all share one currency
 * that differs from its own. Connections and prepared statements are cached in caller-owned maps
 * keyed by connection string, and release must be the last call.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.CompositeGroup;
import com.bravivex.portfolioprecision.FutureGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.collections.CustomTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every lookup of asset info, groups and currencies goes through the workspace, provider and
 * master-file helper given at construction, until release clears them.
 */
class CompositeAssetConstituentCreator {
    private Workspace ws_;
    private DbProviderDAO provider_;
    private MasterFileHelper masterHelper_;
    private static Logger log_ = Logger.getLogger(CompositeAssetConstituentCreator.class);
    
    CompositeAssetConstituentCreator(Workspace ws, DbProviderDAO pvdr, MasterFileHelper masterHelper) {
        this.ws_ = ws;
        this.provider_ = pvdr;
        this.masterHelper_ = masterHelper;
    }
    
    /**
     * Returns the benchmark group when indexName resolves to one, otherwise the future composition
     * of compAssetId, or null when neither applies. The group ID is looked up in the workspace's
     * futures map; if it is absent, the benchmark is loaded and the map is checked again. Any
     * exception from loading is only logged as a warning, so control falls through to the
     * composite path.
     */
    Group getFutureConstituents(String indexName, String compAssetId, Properties props, Properties params, 
            Map<String, Connection> dbMasterConnections, Map<String, PreparedStatement> dbMasterStatements, String futId) 
            throws DAOProcessingException {
        Group constituentsGroup = null;
        String constituentGroupId = "";
        //check for benchmark
        if (indexName != null) {
            constituentGroupId = getConstituentGroupId(indexName);
            if (constituentGroupId != null) {
                return ws_.getGroup(constituentGroupId);
            } else {
                try {
                    loadBenchmarkGroup(indexName, props, params, futId);
                    if (checkIfConstituentGroupExists(indexName, true)) {
                        return ws_.getGroup(this.getConstituentGroupId(indexName));
                    }
                } catch (Exception e) {
                    log_.warn(e.getMessage());
                }
            }
        }
        //if not benchmark, get composition
        if (compAssetId != null) {
            AssetInfo compositeAssetInfo = masterHelper_.getAssetInfo(compAssetId);
            if (compositeAssetInfo != null) {
                constituentsGroup = getCompositeGroup(compositeAssetInfo, dbMasterConnections, dbMasterStatements, true, futId);
            }
        }
        return constituentsGroup;
    }
    
    /**
     * For futures only the registration in the futures map is checked, keyed by parent ID; other
     * composites are found by the group name "Composition of " plus the ID, the same name
     * getCompositeGroup gives them.
     */
    private boolean checkIfConstituentGroupExists(String parentId, boolean isFuture) {
        if (isFuture) {
            return ws_.getFutures_Composites_CompositionMapId().get(parentId) != null;
        }
        return ws_.getGroup("Composition of " + parentId) != null;
    }
    
    private String getConstituentGroupId(String parentId) {
        return ws_.getFutures_Composites_CompositionMapId().get(parentId);
    }
    
    /**
     * Loads a benchmark into the workspace through a new DbIndexProviderDAO configured with the
     * index path and benchmark ID, then has it create the constituent group that
     * getFutureConstituents looks up afterwards.
     */
    private void loadBenchmarkGroup(String bmName, Properties props, Properties params, String futId) throws Exception {
        Properties ipprops = new Properties();
        String masterProp = props.getProperty("dbmaster"), dbIndexPath;
        // The index path is the master path with each "DbMaster" replaced by "DbIndex", so
        // "/data/DbMaster" becomes "/data/DbIndex"; a missing dbmaster property ends here with an
        // exception, which getFutureConstituents logs.
        dbIndexPath = masterProp.replaceAll("DbMaster", "DbIndex");
        ipprops.setProperty("dbindex", dbIndexPath);
        ipprops.setProperty("benchmark-id", bmName);
        DbIndexProviderDAO ipDAO_ = new DbIndexProviderDAO();
        ipDAO_.setProperties(ipprops);
        ipDAO_.setParameterProperties(params);
        ipDAO_.loadProvider(ws_);
        ipDAO_.createBenchmarkConstituentGroup(bmName, futId, masterHelper_);
    }
    
    /**
     * One stack entry of the constituent walk in getCompositeGroup: the asset ID to query, its
     * weight in its parent, and its depth below the root, which starts at 0.
     */
    public final class ConstituentInfo {
        public final String assetID;
        public final double weight;
        public final int level;
        public ConstituentInfo(String assetID, double weight, int level) {
            this.assetID = assetID;
            this.weight = weight;
            this.level = level;
        }
    }
    
    /**
     * Returns the existing group if one is found. Otherwise it registers the future's group ID
     * first, so later lookups for this ID find it; if loading fails the registration and the group
     * are removed again.
     */
    @SuppressFBWarnings
    Group getCompositeGroup(AssetInfo assetInfo, Map<String, Connection> dbMasterConnections, Map<String, PreparedStatement> dbMasterStatements, 
            boolean isFuture, String futId) throws DAOProcessingException {
        String constituentGroupId = null;
        final String axiomaID = assetInfo.getID("Axioma ID");
        // An existing group is returned before anything is registered, so a second call for the
        // same ID reuses the first group.
        if (checkIfConstituentGroupExists(axiomaID, isFuture)) {
            return isFuture ? ws_.getGroup(getConstituentGroupId(axiomaID)) : ws_.getGroup("Composition of " + axiomaID);
        }
        if (isFuture) {
            // The extra "Future " keeps this group ID apart from the name a non-future composite
            // with the same ID would get.
            constituentGroupId = "Composition of Future " + axiomaID;
            ws_.getFutures_Composites_CompositionMapId().put(axiomaID, constituentGroupId);
        } else {
            constituentGroupId = "Composition of " + axiomaID;
        }
        final String conString = assetInfo.getDbConnectionString();
        SimpleGroup composition;
        if (isFuture) {
            composition = new FutureGroup(ws_, constituentGroupId, "Composition of Future " + assetInfo.getID("ISSUER"), 
                    ws_.getDate(), true);
        } else {
            composition = new CompositeGroup(ws_, constituentGroupId, "Composition of " + assetInfo.getID("ISSUER"), 
                    ws_.getDate(), Unit.PERCENT);
        }
        boolean built = false;
        try {
            // Every database provider in the workspace is flagged in use for the whole load and
            // cleared again in the finally block; compareAndSet leaves a flag that is already set
            // alone.
            for (DataProvider dp : ws_.getDataProviders()) {
                if (dp instanceof DbProviderDAO) {
                    ((DbProviderDAO) dp).inUse.compareAndSet(false, true);
                }
            }
            Connection con = dbMasterConnections.get(conString);
            // A cached connection is reused unless it is missing or no longer valid; a fresh one
            // replaces it, and the cached statement is dropped because it was prepared on the old
            // connection.
            if (con == null || !provider_.validConnection(con)) {
                con = DbProviderDAO.getConnection(conString);
                dbMasterConnections.put(conString, con);
                dbMasterStatements.remove(conString);
            }
            //table <composite ID, constituentID, weight>
            final CustomTable<String, String, Double> constituents = new CustomTable<String, String, Double>();
            final Map<String, ConstituentInfo> info = new LinkedHashMap<String, ConstituentInfo>(); //<ID, ConstituentInfo>
            
            // One prepared query per connection string, reused across calls with only the
            // composite ID parameter changed.
            PreparedStatement ps = dbMasterStatements.get(conString);
            if (ps == null) {
                ps = con.prepareStatement("SELECT constituent_axioma_id, value " + "FROM composite_constituents " + "WHERE composite_axioma_id = ?");
                dbMasterStatements.put(conString, ps);
            }

            // walk nested composites and futures, at most 20 levels deep
            Stack<ConstituentInfo> composites = new Stack<ConstituentInfo>();
            // Depth-first walk: each popped composite's rows go into the table under its ID, and
            // constituents that are themselves composites or futures are pushed one level deeper.
            composites.add(new ConstituentInfo(axiomaID, 1.0, 0));
            // Holds every ID ever pushed, so a composite reached through several parents or
            // through a cycle is queried only once and the walk always ends.
            final Set<String> queued = Sets.newHashSet(axiomaID);
            while (!composites.isEmpty()) {
                final ConstituentInfo compositeInfo = composites.pop();
                ps.setString(1, compositeInfo.assetID);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    final String compAxid = rs.getString(1);
                    AssetInfo constituentInfo = masterHelper_.getAssetInfo(compAxid);
                    final double weight = rs.getDouble(2);
                    constituents.put(compositeInfo.assetID, compAxid, weight);
                    info.put(compositeInfo.assetID, compositeInfo);
                    // queued.add is tested last, so only composite or future constituents are
                    // marked; a constituent unknown to the master helper stays in the table but is
                    // not walked.
                    if (constituentInfo != null && (constituentInfo.isComposite() || constituentInfo.isFuture()) && queued.add(compAxid)) {
                        // The check uses the parent's level: the root is level 0, composites down
                        // to level 20 are queried, and a composite child of a level-20 composite
                        // throws. That exception is not an SQLException, so it reaches the caller
                        // unchanged after the finally block runs.
                        if (compositeInfo.level >= 20)
                            throw new DAOProcessingException("Composites nested too deeply (more than 20 levels)");
                        composites.push(new ConstituentInfo(compAxid, weight, compositeInfo.level + 1));
                    }
                }
                rs.close();
            }

            // Seeded with the root so that a constituent pointing back to it is reported as
            // circular instead of recursing.
            Set<String> compositeAssetsUsed = Sets.newHashSet();
            compositeAssetsUsed.add(axiomaID);
            final Map<String, RuntimeException> skippedAssets = new LinkedHashMap<String, RuntimeException>();
            // Expansion failures are collected in skippedAssets rather than thrown, because the
            // map passed here is not null; they are only logged, and the group is built from
            // whatever did expand.
            final Map<String, Double> groupData = getExpandedCompositionAttribute(axiomaID, constituents, 
                    compositeAssetsUsed, skippedAssets, futId);
            for (Map.Entry<String, RuntimeException> entry : skippedAssets.entrySet()) {
                log_.error(entry.getValue().getMessage());
            }
            // Expanded weights are fractions and the group stores percent, so 0.6 becomes 60.0;
            // IDs with no asset in the workspace are left out. A null result, which happens when
            // the root has no rows, leaves the group empty.
            if (groupData != null) {
                for (Map.Entry<String, Double> entry : groupData.entrySet()) {
                    Asset a = ws_.findAsset(entry.getKey());
                    if(a != null){
                        composition.setComposition(a, entry.getValue() * 100.0);
                    }
                }
            }
            built = true;
        } catch (SQLException ex) {
            throw new DAOProcessingException(ex.getMessage());
        } finally {
            // When the try block does not finish, including a SQLException turned into
            // DAOProcessingException or the nesting error, the future's registration is removed
            // and its half-built group destroyed.
            if (isFuture && !built) {
                ws_.getFutures_Composites_CompositionMapId().remove(axiomaID);
                composition.destroy();
            }
            for (DataProvider dp : ws_.getDataProviders()) {
                if (dp instanceof DbProviderDAO) {
                    ((DbProviderDAO) dp).inUse.compareAndSet(true, false);
                }
            }
        }
        return composition;
    }

    /**
     * Returns the root's constituents flattened to leaf weights, or null when the table has no row
     * for compAssetId. For a future whose legs all share one currency that differs from the
     * future's own, the expansion runs on a copy with cash legs added; otherwise it runs on the
     * table as read.
     */
    private Map<String, Double> getExpandedCompositionAttribute(final String compAssetId, CustomTable<String, String, Double> data, final Set<String> compositeAssetsUsed, final Map<String, RuntimeException> skippedAssets, String futId) {
        // The currency comes from compAssetId's own info when it equals futId ignoring case, else
        // from futId's info; recursive calls pass the sub-asset as futId, so each nested asset
        // uses its own currency.
        AssetInfo assetInfo = StringUtils.equalsIgnoreCase(compAssetId, futId) ? masterHelper_.getAssetInfo(compAssetId) : masterHelper_.getAssetInfo(futId);
        String assetCurrency = assetInfo.getID("Currency");
        // An unread composite is recorded as skipped and contributes nothing; its parent then
        // drops it in expandCompAttribute.
        if (!data.containsRow(compAssetId)) {
            String message = String.format("Unable to get composition of composite asset " + compAssetId);
            addSkippedAssetOrThrowException(compAssetId, message, skippedAssets);
            return null;
        }
        String legSameCurrency = null;
        if (assetInfo.isFuture()) {
            // Cash adjustments go to a copy so that the table is only replaced once every leg is
            // known to share one currency.
            CustomTable<String, String, Double> currencyData = copy(data);
            // Leg weights are snapshotted before the loop, so cash columns added to the copy are
            // never treated as legs.
            ImmutableMap<String, Double> compAttribute = ImmutableMap.<String, Double>builder().putAll(data.rowMap().get(compAssetId)).build();
            for (String leg : compAttribute.keySet()) {
                AssetInfo legInfo = masterHelper_.getAssetInfo(leg);
                final String legCurrency = legInfo != null ? legInfo.getID("Currency") : null;
                // A leg without a known currency is recorded as skipped and left out of the
                // currency check.
                if (legCurrency == null) {
                    final String message = String.format("Cannot find the local currency of future %s's leg %s ", futId, leg);
                    addSkippedAssetOrThrowException(compAssetId, message, skippedAssets);
                    continue;
                }
                // The first leg's currency is remembered; any later leg in another currency clears
                // it and stops the loop, which discards the copy.
                if (legSameCurrency == null) {
                    legSameCurrency = legCurrency;
                } else if (!legSameCurrency.equals(legCurrency)) {
                    legSameCurrency = null;
                    break;
                }
                // Example: a USD future with EUR legs weighted 0.6 and 0.4 ends with CSH_EUR__ at
                // -1.0 and CSH_USD__ at 1.0 in the copy.
                if (!legCurrency.equals(assetCurrency)) {
                    final double legWeight = compAttribute.get(leg);
                    adjustCashWeight(legCurrency, legWeight, assetCurrency, compAssetId, currencyData);
                }
            }
            if (legSameCurrency != null)
                data = currencyData;
        }
        final Map<String, Double> compAttribute = expandCompAttribute(compAssetId, data, compositeAssetsUsed, skippedAssets);
        return compAttribute;
    }

    @SuppressFBWarnings
    private CustomTable<String, String, Double> copy(final CustomTable<String, String, Double> initial) {
        final CustomTable<String, String, Double> copy = new CustomTable<String, String, Double>();
        final Map<String, Map<String, Double>> rowMap = initial.rowMap();
        for (String row : rowMap.keySet()) {
            for (String column : rowMap.get(row).keySet()) {
                copy.put(row, column, initial.get(row, column));
            }
        }
        return copy;
    }

    /**
     * Replaces each composite or future constituent in compAssetId's row by its own expanded
     * constituents scaled by its weight, and returns that row, or null when there is none.
     * Example: root A 0.5 and C 0.5, with C holding A 0.2 and B 0.8, yields A 0.6 and B 0.4.
     */
    private Map<String, Double> expandCompAttribute(String compAssetId, CustomTable<String, String, Double> data, Set<String> compositeAssetsUsed, Map<String, RuntimeException> skippedAssets) {
        final Map<String, Double> constituentMap = data.rowMap().get(compAssetId);
        if (constituentMap == null)
            return null;
        // The keys are copied so the row can be changed while looping; allAssets starts with them
        // and grows by each sub-result, so the base set passed below covers every key of that
        // sub-result.
        final Set<String> assets = Sets.newLinkedHashSet(constituentMap.keySet());
        final Set<String> allAssets = new HashSet<String>();
        allAssets.addAll(assets);
        for (String asset : assets) {
            final AssetInfo assetInfo = masterHelper_.getAssetInfo(asset);
            if (assetInfo == null || (!assetInfo.isFuture() && !assetInfo.isComposite())) {
                continue;
            }
            // compositeAssetsUsed holds only the chain from the root down to this call, so a
            // composite nested inside itself is reported and dropped, while the same composite in
            // two sibling branches is expanded each time.
            if (compositeAssetsUsed.contains(asset)) {
                final String errMsg = "Detected circular dependency involving composite asset " + asset;
                addSkippedAssetOrThrowException(asset, errMsg, skippedAssets);
                continue;
            }
            compositeAssetsUsed.add(asset);
            // The sub-asset is passed as its own futId, so its currency and leg handling follow
            // its own info.
            final Map<String, Double> subCompAttribute = getExpandedCompositionAttribute(asset, data, compositeAssetsUsed, skippedAssets, asset);
            compositeAssetsUsed.remove(asset);
            if (subCompAttribute != null) {
                allAssets.addAll(subCompAttribute.keySet());
                computeScaledAdditionInPlace(constituentMap, subCompAttribute, constituentMap.get(asset), allAssets);
            }
            // Removed whether or not it expanded, so a composite that failed leaves no weight
            // behind.
            constituentMap.remove(asset);
        }
        return constituentMap;
    }
    
    /**
     * Throws the error when no map is given; otherwise records it under the asset, and a later
     * error for the same asset replaces an earlier one.
     */
    private void addSkippedAssetOrThrowException(String asset, String errMsg, Map<String, RuntimeException> skippedAssets) {
        final IllegalArgumentException ex = new IllegalArgumentException(errMsg);
        if (skippedAssets == null)
            throw ex;
        skippedAssets.put(asset, ex);
    }

    /**
     * Adds c times each value of b into a for keys present in baseSet, or for all of b when
     * baseSet is null; a key missing from a counts as 0. It loops over whichever of b and baseSet
     * is smaller and checks membership in the other, which gives the same sums either way.
     */
    public <T> void computeScaledAdditionInPlace(Map<T, Double> a, Map<T, Double> b, double c, Set<T> baseSet) {
        if (baseSet == null || b.size() < baseSet.size()) {
            for (Map.Entry<? extends T, Double> entry : b.entrySet()) {
                final T t = entry.getKey();
                if (baseSet != null && !baseSet.contains(t))
                    continue;
                final Double oldVal = a.get(t);
                if (oldVal == null) {
                    a.put(t, c * entry.getValue());
                } else {
                    a.put(t, oldVal + c * entry.getValue());
                }
            }
        } else {
            for (T t : baseSet) {
                final Double bVal = b.get(t);
                if (bVal == null)
                    continue;
                final Double oldVal = a.get(t);
                if (oldVal == null) {
                    a.put(t, c * bVal);
                } else {
                    a.put(t, oldVal + c * bVal);
                }
            }
        }
    }
    
    /**
     * Moves the leg's weight from the leg currency's cash asset to the future currency's cash
     * asset, each named CSH_ plus the code plus two underscores, adding to any weight already
     * there.
     */
    private void adjustCashWeight(String legCurrency, double legWeight, String futureCurrency, String compAssetId, CustomTable<String, String, Double> data) {
        legCurrency = "CSH_" + legCurrency + "__";
        data.put(compAssetId, legCurrency, -legWeight + this.getExistingCashWeight(legCurrency, data, compAssetId));
        futureCurrency = "CSH_" + futureCurrency + "__";
        data.put(compAssetId, futureCurrency, legWeight + this.getExistingCashWeight(futureCurrency, data, compAssetId));
    }
    
    /**
     * Gives 0 when the composite's row has no such cash asset yet.
     */
    private double getExistingCashWeight(String asset, CustomTable<String, String, Double> data, String compAssetId) {
        return data.get(compAssetId, asset) != null ? data.get(compAssetId, asset) : 0;
    }
    
    /**
     * Drops the references; no other method of this object should be called afterwards, since each
     * relies on them.
     */
    void release() {
        masterHelper_ = null;
        provider_ = null;
        ws_ = null;
    }
}
