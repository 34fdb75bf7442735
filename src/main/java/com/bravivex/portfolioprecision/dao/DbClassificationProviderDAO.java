/*
 * Loads classification hierarchies from one or more per-family classification databases into a
 * workspace as groups and metagroups, then fills in asset weights in those groups as assets are
 * added. process checks the properties and registers the provider with the workspace, and
 * initialize scans the data directory for matching database files. That scan sizes parallel
 * per-family arrays, where one index names one family, its connection string, connection, prepared
 * lookup and id-to-name map. createDataElements reads each database's classification table into
 * workspace elements and then links parents to children from the hierarchy table. assetsAdded
 * reuses the id-to-name maps and prepared lookups to set asset compositions, and unloadProvider
 * clears this shared state.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class DbClassificationProviderDAO extends DbProviderDAO {

    /**
     * Key of the required property holding the classification database path prefix; the directory
     * part of its value is where database files are searched.
     */
    public static final String DB_CLASSIFICATION = "dbclassification";

    /**
     * The prefix property is typed as a data path and "period-date" as a date; only the prefix is
     * required, while the result and optional maps stay empty.
     */
    private static final Map<String, DAOPropertyType> propTypes;
    private static final Map<String, String> propsReq;
    private static final Map<String, String> propsOpt;
    private static final Map<String, String> propsRes;

    static {
        propTypes = new HashMap<>();
        propTypes.put(DB_CLASSIFICATION, DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put("period-date", DAOPropertyType.DefaultTypes.DATE);

        propsRes = new LinkedHashMap<>();

        propsReq = new LinkedHashMap<>();
        propsReq.put(DB_CLASSIFICATION, "Classification database");

        propsOpt = new LinkedHashMap<>();
    }

    /**
     * Derives classification attributes from top-level metagroups; createDataElements gives it the
     * workspace if it was built without one.
     */
    private final ClassificationAttributeHelper caHelper;

    /**
     * Parallel arrays sized together in findSubscribedClassificationFamilies and indexed by
     * database position; they stay null when no family is found, which makes the loading methods
     * return early.
     */
    private String[] classificationFamilies_;
    private String[] dbClassifications_;
    private Connection[] dbClassificationConns_;
    private PreparedStatement[] dbClassificationStmts_;
    /**
     * Per database, maps classification id to element name; filled by createGroupsAndMetagroups
     * and read when linking the hierarchy and when assigning assets.
     */
    private Map<Integer, String>[] classificationIDNameMap_;

    /**
     * Leaf groups mapped to the family they came from; only leaf rows are recorded here.
     */
    private Map<Group, String> groupClassificationFamilyMap_;


    /**
     * Hands the static property maps to the base class; connections are opened later, not here.
     */
    public DbClassificationProviderDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
        dbClassificationConns_ = null;
        dbClassificationStmts_ = null;
        groupClassificationFamilyMap_ = new HashMap<>();
        caHelper = new ClassificationAttributeHelper(ws_);
    }

    @Override
    public void process(final Properties props, final Workspace ws, final ProcessingInfo pi) throws DAOProcessingException {
        super.resetErrorWarningCount();
        super.validateProperties(props);
        props_ = props;
        if (pi != null) {
            setTargetLogger(pi.getLogger());
        }
        ws.addDataProvider(this);
    }

    @Override
    protected void initialize() {
        // initialize declares no checked exceptions, so a DAOProcessingException from the scan is
        // rethrown unchecked with the same message.
        try {
            findSubscribedClassificationFamilies();
        } catch (final DAOProcessingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @SuppressFBWarnings
    private void findSubscribedClassificationFamilies() throws DAOProcessingException {

        final String dbClassificationPrefix = props_.getProperty(DB_CLASSIFICATION);
        // A missing or empty prefix is reported as an invalid value and leaves the arrays null.
        if (dbClassificationPrefix == null || dbClassificationPrefix.length() == 0) {
            handleInvalidPropertyValue(DB_CLASSIFICATION, dbClassificationPrefix);
            return;
        }
        // The directory is everything before the last separator; for "data/dbclass" the index is 4
        // and dataDir is "data".
        int index = dbClassificationPrefix.lastIndexOf(File.separatorChar);
        if (index == -1) {
            // Falls back to the other slash style, so a prefix written with either '/' or '\\'
            // still yields a directory.
            index = dbClassificationPrefix
                    .lastIndexOf(File.separatorChar == '\\' ? '/' : '\\');
        }
        // A prefix with no separator at all gives no directory to scan.
        if (index == -1) {
            handleInvalidPropertyValue(DB_CLASSIFICATION, dbClassificationPrefix);
            return;
        }
        final String dataDir = dbClassificationPrefix.substring(0, index);
        final File file = new File(dataDir);
        // File.list returns null when dataDir is not a readable directory, which is handled like
        // an empty listing below.
        final String[] classificationFiles = file.list(new DbClassificationFilter());
        if (classificationFiles == null || classificationFiles != null
                && classificationFiles.length == 0) {
            // Reported as info, not an error; the arrays stay null and later loading is skipped.
            handleInfo("Not subscribed to any of the classification families");
            return;
        }
        classificationFamilies_ = new String[classificationFiles.length];
        dbClassifications_ = new String[classificationFiles.length];
        dbClassificationConns_ = new Connection[classificationFiles.length];
        dbClassificationStmts_ = new PreparedStatement[classificationFiles.length];
        // Generic array creation is not allowed, so a raw HashMap array is made and each slot
        // filled in the loop.
        classificationIDNameMap_ = new HashMap[classificationFiles.length];

        for (int i = 0; i < classificationFiles.length; i++) {
            // the family is the second dash-separated token of the file name
            final StringTokenizer tokenizer = new StringTokenizer(classificationFiles[i], "-");
            // Skips the leading token; for "DbClassification-Sector-<date>.jar" the family is
            // "Sector". A name with no dash would make nextToken throw.
            tokenizer.nextToken();
            final String classificationFamily = tokenizer.nextToken();
            classificationFamilies_[i] = classificationFamily;
            // The connection string is rebuilt from the configured prefix plus "-" family "-"
            // dateStr_ ".jar", not taken from the listed file name.
            dbClassifications_[i] = getConnectionString(
                    props_.getProperty(DB_CLASSIFICATION) + "-" + classificationFamily + "-"
                            + dateStr_ + ".jar", "DbClassification-" + classificationFamily);
            // Connections and statements start empty and are opened on demand by
            // connectToClassificationDatabases.
            dbClassificationConns_[i] = null;
            dbClassificationStmts_[i] = null;
            classificationIDNameMap_[i] = new HashMap<>();
        }
    }

    @Override
    public Collection<WorkspaceElement> createDataElements() {

        // A fresh list on each call; with no subscribed family it is returned empty.
        createdElements_ = new java.util.ArrayList<>();
        if (dbClassificationConns_ == null) {
            return createdElements_;
        }
        // inUse is raised while loading and lowered both at the end and on failure.
        inUse.compareAndSet(false, true);
        connectToDatabases();

        for (int i = 0; i < dbClassificationConns_.length; i++) {

            // Groups are created before the hierarchy is read, because setMetagroupComposition
            // resolves ids through the map that createGroupsAndMetagroups fills.
            try (final Statement s = dbClassificationConns_[i].createStatement()) {
                createGroupsAndMetagroups(s, i);
                setMetagroupComposition(s, i);
            } catch (final Exception ex) {
                rollBack();
                inUse.compareAndSet(true, false);
                try {
                    handleFatalError(ex.getMessage());
                } catch (final DAOProcessingException ex2) {
                    throw new RuntimeException(ex2.getMessage(), ex);
                }
            }
        }

        // The helper may have been built before the workspace field was set, so it is supplied
        // here.
        if (caHelper.getWorkspace() == null) {
            caHelper.setWorkspace(ws_);
        }
        // Attributes are derived once, after every family's metagroups exist.
        caHelper.createClassificationAttributesFromTopLevelMetagroups();

        inUse.compareAndSet(true, false);
        return createdElements_;
    }

    private void createGroupsAndMetagroups(final Statement s, final int dbCtr) throws SQLException {

        final String query = "SELECT * FROM CLASSIFICATION";
        try (final ResultSet rs = s.executeQuery(query)) {
            final int col_name = rs.findColumn("name");
            final int col_isLeaf = rs.findColumn("isLeaf");
            final int col_desc = rs.findColumn("description");
            final int col_id = rs.findColumn("id");
            while (rs.next()) {
                updateConnectionManager();
                final String name = rs.getString(col_name);
                // Rows with isLeaf false become metagroups; leaf rows become SimpleGroups counted
                // in Unit.NUMBER.
                if (!rs.getBoolean(col_isLeaf)) {
                    final Metagroup mg = new Metagroup(ws_, name, rs.getString(col_desc), date_);
                    createdElements_.add(mg);
                } else {
                    final Group group = new SimpleGroup(ws_, name, rs.getString(col_desc), date_,
                            Unit.NUMBER);
                    createdElements_.add(group);
                    groupClassificationFamilyMap_.put(group, classificationFamilies_[dbCtr]);
                }
                // Every row, leaf or not, is recorded by id; a repeated id keeps the last name
                // read.
                classificationIDNameMap_[dbCtr].put(rs.getInt(col_id), name);
            }
        }
    }

    private void setMetagroupComposition(final Statement s, final int dbCtr) throws SQLException {

        // Reference counting is switched off while linking and restored in finally, even when a
        // bad row throws.
        final boolean origRefCount = ws_.isReferenceCountOn();
        ws_.setReferenceCountOn(false);

        try {
            final String query = "SELECT * FROM CLASSIFICATION_HIERARCHY";
            final ResultSet rs = s.executeQuery(query);
            final int col_parent_class_id = rs.findColumn("parent_classification_id");
            final int col_child_class_id = rs.findColumn("child_classification_id");
            final int col_weight = rs.findColumn("weight");
            while (rs.next()) {
                updateConnectionManager();
                final int parentClassificationID = rs.getInt(col_parent_class_id);
                final String mgName = classificationIDNameMap_[dbCtr].get(parentClassificationID);

                final Metagroup mg = ws_.getMetagroup(mgName);
                // The parent id must name an existing metagroup; otherwise the RuntimeException
                // aborts this database and is caught in createDataElements.
                if (mg == null) {
                    throw new RuntimeException(
                            "Invalid parent classification id in classification hierarchy table");
                }
                final int childClassificaitonID = rs.getInt(col_child_class_id);
                final String name = classificationIDNameMap_[dbCtr].get(childClassificaitonID);
                String topLevelName;
                // The element with id 1 is taken as the family's top level, and its name is set as
                // the level name on every linked child.
                topLevelName = classificationIDNameMap_[dbCtr].get(1);
                // A child name is tried first as a metagroup, then as a group, and is added to the
                // parent with the row's weight.
                if (ws_.getMetagroup(name) != null) {
                    final Metagroup mgChild = ws_.getMetagroup(name);
                    mg.addMetagroup(mgChild, rs.getDouble(col_weight));
                    setClassificationLevelName(topLevelName, mgChild);
                } else if (ws_.getGroup(name) != null) {
                    final Group gChild = ws_.getGroup(name);
                    mg.addGroup(gChild, rs.getDouble(col_weight));
                    setClassificationLevelName(topLevelName, gChild);
                } else {
                    throw new RuntimeException(
                            "Invalid child classification id in classification hierarchy table");
                }
            }
            rs.close();
        } finally {
            ws_.setReferenceCountOn(origRefCount);
        }
    }

    /**
     * Starts the connection manager before opening connections; any failure goes through
     * handleFatalError.
     */
    private void connectToDatabases() {
        try {
            startConnectionManager();
            connectToClassificationDatabases();
        } catch (final Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            } catch (final DAOProcessingException ex2) {
                throw new RuntimeException(ex2.getMessage(), ex);
            }
        }
    }

    private synchronized void connectToClassificationDatabases() throws SQLException {

        for (int i = 0; i < dbClassificationConns_.length; i++) {

            // Only empty or invalid slots are reopened, so repeated calls from assetsAdded reuse
            // live connections; each new one is read-only with a prepared single-id lookup.
            if (dbClassificationConns_[i] == null || !validConnection(dbClassificationConns_[i])) {
                dbClassificationConns_[i] = getConnection(dbClassifications_[i]);
                dbClassificationConns_[i].setReadOnly(true);
                final String query = "SELECT * FROM ASSET_CLASSIFICATION WHERE axioma_id = ?";
                dbClassificationStmts_[i] = dbClassificationConns_[i].prepareStatement(query);
            }
        }
        updateConnectionManager();
    }

    @Override
    protected synchronized void closeDBConnections() {

        // Nothing was opened when no family was found.
        if (dbClassificationConns_ == null) {
            return;
        }

        for (int i = 0; i < dbClassificationConns_.length; i++) {

            try {
                // The statement is closed only on a valid connection, but the connection is always
                // returned, its database closed and both slots cleared so the next connect reopens
                // them.
                if (validConnection(dbClassificationConns_[i])) {
                    dbClassificationStmts_[i].close();
                }
            } catch (final SQLException ex) {
                handleWarning("Error closing prepared statements: " + ex.getMessage());
            }

            try {
                returnConnection(dbClassificationConns_[i]);
            } catch (final SQLException ex) {
                handleWarning("Error closing classification database connection: " + ex.getMessage());
            }
            closeDatabase(dbClassifications_[i]);

            dbClassificationConns_[i] = null;
            dbClassificationStmts_[i] = null;
        }
    }

    @Override
    public Collection<Asset> assetsAdded(final Collection<Asset> assets) {

        // Starts with every asset; any asset that some database classifies is removed, so the
        // result holds the assets no database covered.
        final Set<Asset> unloadedAssets = new HashSet<>(assets);
        if (dbClassificationConns_ == null) {
            return unloadedAssets;
        }
        final boolean origRefCount = ws_.isReferenceCountOn();
        // Reference counting is off and editable_ is true for the update; finally restores both
        // and lowers inUse.
        ws_.setReferenceCountOn(false);
        try {
            inUse.compareAndSet(false, true);
            connectToClassificationDatabases();
            editable_ = true;
            for (int i = 0; i < dbClassificationStmts_.length; i++) {
                // small sets are looked up one by one, larger ones by an id range query
                if (assets.size() < 100) {
                    for (final Asset asset : assets) {
                        final String id = asset.getIdentity();
                        final Collection<Asset> updatedAssets = updateClassificationData(
                                Collections.singleton(asset), dbClassificationStmts_[i], i, id, id);
                        unloadedAssets.removeAll(updatedAssets);
                    }
                } else {
                    // Range bounds are the identities of the smallest and largest asset by the
                    // assets' natural ordering.
                    final String minId = ((IdentifiableObject) Collections.min(assets))
                            .getIdentity();
                    final String maxId = ((IdentifiableObject) Collections.max(assets))
                            .getIdentity();
                    final Collection<Asset> updatedAssets = updateClassificationData(assets,
                            dbClassificationStmts_[i], i, minId, maxId);
                    unloadedAssets.removeAll(updatedAssets);
                }
            } // for
            // Attributes are refreshed once after all databases have been applied.
            caHelper.updateClassificationAttributes();

            return unloadedAssets;
        } catch (final Exception ex) {
            // If handleFatalError returns instead of throwing, the set as reduced so far is
            // returned after the finally block.
            try {
                handleFatalError(ex.getMessage());
            } catch (final DAOProcessingException ex2) {
                throw new RuntimeException(ex2.getMessage(), ex);
            }
        } finally {
            editable_ = false;
            ws_.setReferenceCountOn(origRefCount);
            inUse.compareAndSet(true, false);
        }
        return unloadedAssets;

    }

    @SuppressFBWarnings
    private Set<Asset> updateClassificationData(final Collection<Asset> assets,
            final PreparedStatement ps,
            final int dbCtr, final String minId, final String maxId) throws SQLException {
        final HashSet<Asset> updatedAssets = new HashSet<>();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // A single asset reuses the prepared lookup; anything else gets a new range statement
            // on the same connection, closed in finally.
            if (assets.size() == 1) {
                final Asset a = assets.iterator().next();
                ps.setString(1, a.getIdentity());
                rs = ps.executeQuery();
            } else {
                final String query = "SELECT * FROM ASSET_CLASSIFICATION where axioma_id between ? and ?";
                st = ps.getConnection().prepareStatement(query);
                st.setString(1, minId);
                st.setString(2, maxId);
                rs = st.executeQuery();
            }

            final int col_axioma_id = rs.findColumn("axioma_id");
            final int col_class_id = rs.findColumn("classification_id");
            final int col_weight = rs.findColumn("weight");

            while (rs.next()) {
                updateConnectionManager();
                final String axiomaid = rs.getString(col_axioma_id);
                final Asset asset = ws_.getAsset(axiomaid);
                // Rows whose id is not in the workspace or not among the given assets are ignored.
                if (asset != null && assets.contains(asset)) {
                    final int classificationID = rs.getInt(col_class_id);
                    final String name = classificationIDNameMap_[dbCtr].get(classificationID);
                    final Group group = ws_.getGroup(name);
                    // The classification id must resolve to a group, since only leaves hold
                    // assets; otherwise the load fails.
                    if (group == null) {
                        throw new RuntimeException(
                                "Invalid classification id in asset classification table");
                    }
                    // Sets the asset's weight in that group; an asset with several rows gets each
                    // of those groups.
                    group.setComposition(asset, rs.getDouble(col_weight));
                    updatedAssets.add(asset);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }

        }
        return updatedAssets;
    }

    public Map<Group, String> getGroupClassificationFamilyMap() {
        // Returns a copy, so callers cannot change the provider's map.
        return new HashMap<>(groupClassificationFamilyMap_);
    }

    @Override
    public void unloadProvider() {

        // After the base class unloads, the arrays are nulled so later createDataElements and
        // assetsAdded calls take their early return.
        super.unloadProvider();
        classificationFamilies_ = null;
        dbClassifications_ = null;
        dbClassificationConns_ = null;
        dbClassificationStmts_ = null;
        classificationIDNameMap_ = null;
        groupClassificationFamilyMap_ = null;
    }

    //////////////////////
    // Inner Classes    //
    //////////////////////
    class DbClassificationFilter implements FilenameFilter {

        private String endStr_;

        private DbClassificationFilter() {
            // The suffix is fixed when the filter is built, so dateStr_ must already hold the
            // period date.
            endStr_ = dateStr_ + ".jar";
        }

        @Override
        public boolean accept(final File file, final String fileName) {
            // For example "DbClassification-Sector-<date>.jar" is accepted when <date> equals
            // dateStr_; files for other dates are skipped.
            return (fileName.startsWith("DbClassification") && fileName.endsWith(endStr_));
        }
    }

}
