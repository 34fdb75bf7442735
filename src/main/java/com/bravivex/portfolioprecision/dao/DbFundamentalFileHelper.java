/*
 * Loads fundamental figures from per-region fundamental databases into workspace groups as asset
 * compositions. setFundConnList must run first to size four parallel arrays indexed by slot.
 * connectToFundDatabases then fills each slot with a connection and the single- and multi-asset
 * prepared statements the reader builds for it. fundAssetsAdded walks the subscribed slots,
 * querying asset by asset or by an identity range, and hands results to updateFundmentaltData,
 * which maps each column to a group and writes values through the asset DAO.
 * closeFundDBConnections releases the subscribed slots.
 */
package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbfundamental.DbFundamentalFileReader;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.tuple.Pair;

@NotThreadSafe
public class DbFundamentalFileHelper
        extends DbProviderWithSelectedRiskModelsDAO {

    /**
     * Builds the prepared statements for each connection and runs them to produce per-asset values
     * and the returned column names.
     */
    DbFundamentalFileReader dbFundReader = new DbFundamentalFileReader();

    private static final int GROUP_COLUMN = 0;
    /**
     * Filled once by the static block and shared by all instances; the Integer in each pair is
     * compared with GROUP_COLUMN to decide whether the column feeds a group.
     */
    private static final Map<String, Pair<String, Integer>> commoncolumnGroupOrSetMap = new HashMap<String, Pair<String, Integer>>();

    /**
     * Index i in this array matches index i in the connection and both statement arrays.
     */
    private String[] dbFundamental_;
    private Connection[] dbFundConns_ = null;
    private PreparedStatement[] dbFundSingleAssetStmts_ = null;
    private PreparedStatement[] dbFundMultiAssetStmts_ = null;

    /**
     * A slot is queried or released only while its fundamental database name is listed here.
     */
    List<String> subscribedRegions_ = new ArrayList<String>();
    private DbAssetProviderDAO dbAsstDAO_;

    DbFundamentalFileHelper(Map<String, DAOPropertyType> propTypes,
            Map<String, String> reqProps, Map<String, String> resProps, Map<String, String> optProps,
            DbAssetProviderDAO dbAsstDAO) {
        super(propTypes, reqProps, resProps, optProps);
        dbAsstDAO_ = dbAsstDAO; 
    }

    /**
     * Resets all slot state, so any connections already held are dropped from the arrays rather
     * than returned.
     */
    protected synchronized void setFundConnList(String[] dbAssets_) throws SQLException {
        int size = dbAssets_.length;
        dbFundamental_ = new String[size];
        dbFundConns_ = new Connection[size];
        dbFundSingleAssetStmts_ = new PreparedStatement[size];
        dbFundMultiAssetStmts_ = new PreparedStatement[size];
        for (int i = 0; i < size; i++) {
            // Derives each fundamental database name from the asset one, e.g. "XDbAsset" becomes
            // "XDbFundamental".
            dbFundamental_[i] = dbAssets_[i].replace("DbAsset", "DbFundamental");
            dbFundConns_[i] = null;
            dbFundSingleAssetStmts_[i] = null;
            dbFundMultiAssetStmts_[i] = null;
        }
    }

    protected synchronized void connectToFundDatabases(List<String> subscribedRegions) {

        // Merges the given names in without creating duplicates.
        for (String sub : subscribedRegions) {
            if (!subscribedRegions_.contains(sub)) {
                subscribedRegions_.add(sub);
            }
        }

        for (int i = 0; i < dbFundConns_.length; i++) {
            try {
                // Only empty or no longer valid slots are reconnected, so repeated calls keep
                // working connections and their statements.
                if (dbFundConns_[i] == null
                        || !validConnection(dbFundConns_[i])) {
                    dbFundConns_[i] = getConnection(dbFundamental_[i]);
                    Map<String, PreparedStatement> stmtMap = dbFundReader.getPreparedStmts(dbFundConns_[i]);
                    dbFundSingleAssetStmts_[i] = stmtMap.get("Single");
                    dbFundMultiAssetStmts_[i] = stmtMap.get("Multi");

                    // Marks the slot as subscribed so fundAssetsAdded queries it and
                    // closeFundDBConnections releases it.
                    if (!subscribedRegions_.contains(dbFundamental_[i])) {
                        subscribedRegions_.add(dbFundamental_[i]);
                    }
                }
            } catch (SQLException ex) {
                // The connection may have been obtained before the statements failed, so it is
                // given back and the slot cleared; the loop continues with the next slot.
                if (dbFundConns_[i] != null) {
                    releaseFundSlot(i);
                }
                if (isDebugEnabled()) {
                    debug("Problem connecting to " + dbFundamental_[i]);
                }
            }
        }

        // Runs after every slot has been tried, including when some failed.
        updateConnectionManager();
    }

    protected synchronized void closeFundDBConnections() {

        for (int i = 0; i < dbFundConns_.length; i++) {
            if (subscribedRegions_.contains(dbFundamental_[i])) {
                releaseFundSlot(i);
            }
        }
    }

    /**
     * Statements are closed only while the connection is still valid, but the connection is
     * returned and the slot cleared in every case; failures become warnings, not exceptions.
     */
    private void releaseFundSlot(int i) {
        try {
            if (validConnection(dbFundConns_[i])) {
                if (dbFundSingleAssetStmts_[i] != null) {
                    dbFundSingleAssetStmts_[i].close();
                }
                if (dbFundMultiAssetStmts_[i] != null) {
                    dbFundMultiAssetStmts_[i].close();
                }
            }
        } catch (Exception ex) {
            handleWarning("Error closing prepared statements: "
                    + ex.getMessage());
        }

        try {
            returnConnection(dbFundConns_[i]);
        } catch (SQLException ex) {
            handleWarning("Error closing fundamental database connection: " + ex.getMessage());
        }
        dbFundConns_[i] = null;
        dbFundSingleAssetStmts_[i] = null;
        dbFundMultiAssetStmts_[i] = null;
    }

    // Maps fundamental column names to the workspace group they feed
    static {
        commoncolumnGroupOrSetMap.put("DEBT2EQUITY", Pair.of("Debt to Equity", GROUP_COLUMN));
        commoncolumnGroupOrSetMap.put("DIV_YIELD", Pair.of("Dividend Yield", GROUP_COLUMN));
        commoncolumnGroupOrSetMap.put("EBITDA", Pair.of("EBITDA", GROUP_COLUMN));
        commoncolumnGroupOrSetMap.put("GROWTH_EARN_1YR", Pair.of("1-Year Earnings Growth", GROUP_COLUMN));
        commoncolumnGroupOrSetMap.put("GROWTH_INCOME_1YR", Pair.of("1-Year Income Growth", GROUP_COLUMN));
        commoncolumnGroupOrSetMap.put("P2EARN", Pair.of("Price to Earnings", GROUP_COLUMN));
        commoncolumnGroupOrSetMap.put("P2BOOK", Pair.of("Price to Book", GROUP_COLUMN));
        commoncolumnGroupOrSetMap.put("P2SALES", Pair.of("Price to Sales", GROUP_COLUMN));
    }

    protected boolean fundAssetsAdded(Workspace ws_, Collection<Asset> assets) throws Exception {
        Set<Asset> allAssetsToLoad = new HashSet<Asset>(assets);
        boolean hasSingleAssetStatement = false;
        // True once any slot has a single-asset statement.
        for (PreparedStatement pst : dbFundSingleAssetStmts_) {
            hasSingleAssetStatement = hasSingleAssetStatement || (pst != null);
        }
        // With no single-asset statement anywhere, nothing is queried and the method returns true;
        // past this point it can only return false.
        if (!hasSingleAssetStatement) {
            return !hasSingleAssetStatement;
        }

        for (int i = 0; i < dbFundSingleAssetStmts_.length; i++) {
            if (subscribedRegions_.contains(dbFundamental_[i]) && dbFundSingleAssetStmts_[i] != null) {

                // Set as soon as any subscribed slot with a single-asset statement is processed.
                editable_ = true;

                SortedSet<Asset> assetSet = ws_.getAssets();
                // Union of the workspace's asset identities and the incoming ones, sorted and
                // without duplicates, passed to the reader for every query.
                SortedSet<String> assetIds = Sets.newTreeSet(Collections2.transform(assetSet,
                        TRANSFORM_NAMES_ONLY));
                assetIds.addAll(Collections2.transform(assets,
                        TRANSFORM_NAMES_ONLY));

                // The size is of the assets still unloaded, which shrinks as earlier slots load
                // some; e.g. 99 left means 99 single queries with min and max both set to that
                // asset's identity, while 100 or more means one range query.
                if (allAssetsToLoad.size() < 100) {
                    Collection<Asset> allUpdatedAssets = new ArrayList<Asset>();
                    for (Asset asset : allAssetsToLoad) {
                        String id = asset.getIdentity();
                        Collection<Asset> updatedAssets = updateFundmentaltData(ws_,
                                Collections.singleton(asset), dbFundSingleAssetStmts_[i], id,
                                id, assetIds);
                        allUpdatedAssets.addAll(updatedAssets);
                    }

                    // Assets loaded by this slot are not queried again in later slots.
                    allAssetsToLoad.removeAll(allUpdatedAssets);
                } else {
                    // Uses Asset's natural ordering to bound the range; the multi-asset statement
                    // is skipped for the slot if it is absent.
                    String minId = Collections.min(allAssetsToLoad).getIdentity();
                    String maxId = Collections.max(allAssetsToLoad).getIdentity();

                    if (minId != null && maxId != null && allAssetsToLoad != null
                            && dbFundMultiAssetStmts_[i] != null) {
                        Collection<Asset> updatedAssets = updateFundmentaltData(ws_,
                                allAssetsToLoad, dbFundMultiAssetStmts_[i], minId, maxId, assetIds);

                        allAssetsToLoad.removeAll(updatedAssets);
                    }
                }
            }
        }

        return !hasSingleAssetStatement;
    }

    protected Map<String, Pair<String, Integer>> getFundColumnMap() {
        return commoncolumnGroupOrSetMap;
    }

    /**
     * Turns assets into their identities for Collections2.transform.
     */
    private final Function<Asset, String> TRANSFORM_NAMES_ONLY =
        new Function<Asset, String>() {

            @Override
            public String apply(Asset input) {
                return input.getIdentity();
            }
        };

    /**
     * Returns the input assets that appeared in the query result, whether or not any of their
     * values matched a group.
     */
    private Set<Asset> updateFundmentaltData(Workspace ws_, Set<Asset> assets,
            PreparedStatement ps, String minId, String maxId, SortedSet<String> assetIds)
            throws SQLException, DAOProcessingException {

        Set<Asset> updatedAssets = new HashSet<Asset>();
        int size = assets.size();
        String identity = null;
        // An identity is passed to the reader only for a one-asset set; for larger sets it stays
        // null and the min and max bounds apply.
        if (assets.size() == 1) {
            Asset singleAsset = assets.iterator().next();
            identity = singleAsset.getIdentity();
        }

        // Parallel to columnNames: entry i is the group for column i, or null when the column is
        // unmapped or not a group column.
        ArrayList<Group> columnGroup = new ArrayList<Group>();
        DbMasterProviderDAO masterProvider = null;
        if (ws_.getAssetProvider() instanceof DbMasterProviderDAO) {
            masterProvider = (DbMasterProviderDAO) ws_.getAssetProvider();
        }
        updateConnectionManager();

        Map<String, Map<String, Double>> fundamentalData = dbFundReader.getFundmentalMap(ps, size, identity, minId, maxId, assetIds);
        List<String> columnNames = dbFundReader.getFundamentalColumns(ps, size, identity, minId, maxId);
        for (String columnName : columnNames) {
            Pair<String, Integer> columnInfo = commoncolumnGroupOrSetMap.get(columnName);
            Group group = null;
            if (columnInfo != null && columnInfo.getRight() == GROUP_COLUMN) {
                group = ws_.getGroup(columnInfo.getLeft());
            }
            columnGroup.add(group);

        }

        Set<Map.Entry<String, Map<String, Double>>> assetData = fundamentalData.entrySet();
        for (Map.Entry<String, Map<String, Double>> eachAssetEntry : assetData) {
            Asset asset = ws_.getAsset(eachAssetEntry.getKey());
            // Rows for identities unknown to the workspace or outside the requested set are
            // ignored.
            if (asset == null || !assets.contains(asset)) {
                continue;
            }
            for (int i = 0; i < columnNames.size(); i++) {
                Group group = columnGroup.get(i);
                if (group != null) {
                    Double value = eachAssetEntry.getValue().get(columnNames.get(i));

                    // Missing values leave the existing composition untouched.
                    if (value != null) {
                        dbAsstDAO_.setComposition(group, asset, value, masterProvider);
                    }
                }
            }
            updatedAssets.add(asset);
        }

        return updatedAssets;
    }

    /**
     * Does nothing; loading goes through fundAssetsAdded.
     */
    @Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {
    }

    @Override
    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        return null;
    }

    /**
     * Only the connection and single-asset statement arrays are cleared; the connect and close
     * methods read the connection array's length, so setFundConnList has to run again before
     * either is used.
     */
    @Override
    public void unloadProvider() {
        dbFundConns_ = null;
        dbFundSingleAssetStmts_ = null;

    }
}
