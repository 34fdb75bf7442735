/*
 * Loads per-asset market data (prices, dollar volumes, returns, roll-over flags and, through a
 * helper, fundamentals) from per-region and optional composite asset databases into workspace
 * groups and asset sets. process validates the properties and registers the provider,
 * createDataElements opens the connections and creates the empty groups and sets, and assetsAdded
 * later fills them for newly added assets. Parallel arrays indexed by database position hold
 * connection strings, connections and prepared statements, while subscribedRegions_ records which
 * connection strings currently have a working connection and gates both querying and closing. The
 * fundamental-data helper shares the same connection string array and subscribed list.
 */
package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.FutureAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.providers.AssetProvider;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps connection, statement and column-index state in plain fields that several methods change
 * without locking.
 */
@NotThreadSafe
public class DbAssetProviderDAO extends DbProviderWithSelectedRiskModelsDAO {

	/**
	 * Property key whose value is the base path of the per-region asset database files.
	 */
	public static final String DB_ASSET = "dbasset";
	public static final String PRICES = "Price";
	/**
	 * Built with the same property maps and with this provider, to which it reports.
	 */
	private DbFundamentalFileHelper dbFundHelper;

	private static final String COLUMN_NAME_20_DAY_MDV = "MDV_20D";
	private static final String COLUMN_NAME_60_DAY_MDV = "MDV_60D";
	/**
	 * Column index of the 20-day median dollar volume in the ASSET table, or -1 while no connected
	 * database has shown that column.
	 */
	private int column_20day_mdv = -1;
	private int column_60day_mdv = -1;
	/**
	 * Connection strings, one per database position; regionNames_, dbAssetConns_ and both
	 * statement arrays use the same positions, region databases first and composite families after
	 * them.
	 */
	private String[] dbAssets_;
	protected String[] regionNames_;
	private Connection[] dbAssetConns_ = null;
	private PreparedStatement[] dbSingleAssetStmts_ = null;
	private PreparedStatement[] dbMultiAssetStmts_ = null;
	/**
	 * Holds entries of dbAssets_ (connection strings, not region names) for the databases that
	 * connected successfully.
	 */
	private List<String> subscribedRegions_ = new ArrayList<String>();
	
	/**
	 * Property types, required, result and optional properties passed to the parent; only dbasset
	 * is required, and the result map stays empty.
	 */
	private static final Map<String, DAOPropertyType> propTypes;
	private static final Map<String, String> propsReq;
	private static final Map<String, String> propsRes;
	private static final Map<String, String> propsOpt;
	static {
		propTypes = new HashMap<String, DAOPropertyType>();
		propTypes.put("dbmeta", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
		propTypes.put(DB_ASSET, DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
		propTypes.put("dbcomposite", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
		propTypes.put("period-date", DAOPropertyType.DefaultTypes.DATE);
		propTypes.put("selected-riskmodels", DAOPropertyType.DefaultTypes.ANY_STRING);

		propsRes = new LinkedHashMap<String, String>();

		propsReq = new LinkedHashMap<String, String>();
		propsReq.put(DB_ASSET, "Asset info database");

		propsOpt = new LinkedHashMap<String, String>();
		propsOpt.put("dbcomposite", "Composite asset info database");
	}
	
	/**
	 * Second element of a columnGroupOrSetMap pair: whether the column fills a group with numbers
	 * or marks members of an asset set.
	 */
	private static final int GROUP_COLUMN = 0;
	private static final int SET_COLUMN = 1;

	/**
	 * Maps an ASSET column name to the workspace element it fills; columns missing here and from
	 * the helper's fundamental map are ignored when rows are read.
	 */
	private static final Map<String, Pair<String, Integer>> columnGroupOrSetMap = new HashMap<String, Pair<String, Integer>>();
	static {
		columnGroupOrSetMap.put("ADV_5D", 			Pair.of("5-Day ADV", GROUP_COLUMN));		
		columnGroupOrSetMap.put("PRICE_UCP", 		Pair.of("Price", GROUP_COLUMN));
		columnGroupOrSetMap.put("ADV_20D", 			Pair.of("20-Day ADV", GROUP_COLUMN));
		columnGroupOrSetMap.put("MARKET_CAP", 		Pair.of("Market Cap", GROUP_COLUMN));
		columnGroupOrSetMap.put("RETURN_1D", 		Pair.of("1-Day Return", GROUP_COLUMN));		
		columnGroupOrSetMap.put("RETURN_5D", 		Pair.of("5-Day Return", GROUP_COLUMN));
		columnGroupOrSetMap.put("RETURN_20D", 		Pair.of("20-Day Return", GROUP_COLUMN));
		columnGroupOrSetMap.put("RETURN_60D", 		Pair.of("60-Day Return", GROUP_COLUMN));
		columnGroupOrSetMap.put("ROLL_OVER_FLAG", 	Pair.of("ROLL FORWARD ASSETS", SET_COLUMN));
		columnGroupOrSetMap.put("MDV_20D", 			Pair.of("20-Day MDV", GROUP_COLUMN)); 
		columnGroupOrSetMap.put("MDV_60D", 			Pair.of("60-Day MDV", GROUP_COLUMN)); 
	}

	
	 /**
	  * Uses this class's static property maps, and gives the same maps to the fundamental helper.
	  */
	 public DbAssetProviderDAO() {
		 super(propTypes, propsReq, propsRes, propsOpt);
		 dbFundHelper = new DbFundamentalFileHelper(propTypes, propsReq, propsRes, propsOpt, this);
	 }

	 /**
	  * Lets a caller supply its own property maps, which go unchanged to both the parent and the
	  * helper.
	  */
	 public DbAssetProviderDAO(Map<String, DAOPropertyType> propTypes, Map<String, String> reqProps,
			Map<String, String> resProps, Map<String, String> optProps) {
		super(propTypes, reqProps, resProps, optProps);
		 dbFundHelper = new DbFundamentalFileHelper(propTypes, reqProps, resProps, optProps, this);
	}

	/**
	 * Only validates and stores properties and registers the provider; no database is opened here,
	 * as connections are made in createDataElements and assetsAdded.
	 */
	@Override
	public void process( Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {

		super.resetErrorWarningCount();
		super.validateProperties(props);
		 
		unsubstitutedprops_ = props;			
		props_ = props;			

		// Without processing info the logger is left as it was.
		if (pi != null)
			setTargetLogger(pi.getLogger());

		ws.addDataProvider(this);
	}

	/**
	 * Loads the selected risk models before connecting, since connectToMetaDatabase passes them to
	 * MetaHelper to choose the regions.
	 */
	@Override
	protected void initialize() {
		getSelectedRiskModels();		
	}
		

	/**
	 * Returns the created groups and sets; if no asset database connected, nothing is created and
	 * an empty list is returned.
	 */
	@Override
	public Collection<WorkspaceElement> createDataElements() {
		createdElements_ = new ArrayList<WorkspaceElement>();
		inUse.compareAndSet(false, true);

		connectToDatabases();

		if(subscribedRegions_.size() > 0) {	
			try {
				createWSElements();	
			}
		    catch (Exception ex) {
		    	rollBack();
		    	inUse.compareAndSet(true, false);
		    	try {
		    		handleFatalError(ex.getMessage());
		    	}
				catch (DAOProcessingException ex2) {
					throw new RuntimeException(ex2.getMessage(), ex);
				}
		    }	
		}

		inUse.compareAndSet(true, false);
		return createdElements_;
	}

	/**
	 * Element names must match the left values of columnGroupOrSetMap and the names later looked
	 * up with getGroup and getAssetSet, or column values would have no target.
	 */
	private void createWSElements() throws DAOProcessingException {
		
		Group adv_5d = new SimpleGroup(ws_, "5-Day ADV", "Average daily dollar volume over the last 5 trading days", date_, Unit.CURRENCY);
		createdElements_.add(adv_5d);
				
		Group adv_20d = new SimpleGroup(ws_, "20-Day ADV", "Average daily dollar volume over the last 20 trading days", date_, Unit.CURRENCY);
		createdElements_.add(adv_20d);

		AssetSet corp_action = new AssetSet(ws_, "Corporate Action", "Assets which has any kind of corporate action", date_);
		createdElements_.add(corp_action);
		
		Group debt2equity = new SimpleGroup(ws_, "Debt to Equity", "Debt in Current Equities plus Long Term Debt divided by Common Equity", date_, Unit.NUMBER);
		createdElements_.add(debt2equity);
		
		Group div_yield = new SimpleGroup(ws_, "Dividend Yield", "Dividends per Share divided by Closing Price", date_, Unit.PERCENT);
		createdElements_.add(div_yield);
		
		Group ebitda = new SimpleGroup(ws_, "EBITDA", "Earnings Before Interest, Taxes, Depreciation and Amortization", date_, Unit.NUMBER);
		createdElements_.add(ebitda);
				
		Group growth_earn_1yr = new SimpleGroup(ws_, "1-Year Earnings Growth", "Percentage Change in Earnings per Share in most recent year", date_, Unit.PERCENT);
		createdElements_.add(growth_earn_1yr);
		
		Group growth_income_1yr = new SimpleGroup(ws_, "1-Year Income Growth", "Percentage Change in Net Income in most recent year", date_, Unit.PERCENT);
		createdElements_.add(growth_income_1yr);
		
		Group marketCap = new SimpleGroup(ws_, "Market Cap", "Closing Price times Total Shares Outstanding", date_, Unit.CURRENCY);
		createdElements_.add(marketCap);
	
		Group p2earn = new SimpleGroup(ws_, "Price to Earnings", "Closing Price divided by 12 month earning per share", date_, Unit.NUMBER);
		createdElements_.add(p2earn);
		
		Group p2book = new SimpleGroup(ws_, "Price to Book", "Closing Price divided by Book Value", date_, Unit.NUMBER);
		createdElements_.add(p2book);
		
		Group p2sales = new SimpleGroup(ws_, "Price to Sales", "Closing Price divided by most recent Annual Sales", date_, Unit.NUMBER);
		createdElements_.add(p2sales);
	
		Group prices = new SimpleGroup(ws_, "Price", "Unadjusted Closing Price", date_, Unit.PRICE);
		createdElements_.add(prices);
		
		Group return_1d = new SimpleGroup(ws_, "1-Day Return", "Total return for the day", date_, Unit.PERCENT);
		createdElements_.add(return_1d);
		
		Group return_5d = new SimpleGroup(ws_, "5-Day Return", "Cumulative return over the last 5 trading days", date_, Unit.PERCENT);
		createdElements_.add(return_5d);
		
		Group return_20d = new SimpleGroup(ws_, "20-Day Return", "Cumulative return over the last 20 trading days", date_, Unit.PERCENT);
		createdElements_.add(return_20d);
		
		Group return_60d = new SimpleGroup(ws_, "60-Day Return", "Cumulative return over the last 60 trading days", date_, Unit.PERCENT);
		createdElements_.add(return_60d);
		
		AssetSet rollOverFlag = new AssetSet(ws_, "ROLL FORWARD ASSETS" , "Assets with characteristics rolled over from the previous period", date_);
		createdElements_.add(rollOverFlag);
		
		// MDV groups exist only if connectToAssetDatabases found the column in at least one
		// database.
		createMDVIfPresent(column_20day_mdv, "20");
		createMDVIfPresent(column_60day_mdv, "60");
		
		// Assign price=1 to all cash assets.
		Collection<Asset> allCashAssets = ws_.getCashAssets();
		for(Asset asset : allCashAssets) {
			final AssetProvider assetProvider = ws_.getAssetProvider();
			if(assetProvider instanceof DbMasterProviderDAO) {
				// Conversion required.
				DbMasterProviderDAO dbMasterProvider = (DbMasterProviderDAO) assetProvider;
				double priceValueAfterConversion = dbMasterProvider.getConvertedPrice(asset, 1.0);
				ws_.getGroup("Price").setComposition(asset, priceValueAfterConversion);
				continue;
			}
			
			ws_.getGroup("Price").setComposition(asset, 1.0);
		}
	}

	/**
	 * For days "20" this creates "20-Day MDV", the name that the MDV_20D column maps to; with
	 * column_mdv -1 nothing is created.
	 */
	private void createMDVIfPresent(int column_mdv, String days) {
		if (column_mdv != -1) {
			Group mdv = new SimpleGroup(ws_, days+ "-Day MDV", "Median daily dollar volume over the last "+ days + " trading days", date_, Unit.CURRENCY);
		    createdElements_.add(mdv);
		} 
	}


	/**
	 * Order matters: the meta step builds the position arrays, the asset step fills
	 * subscribedRegions_, and the fund helper then connects using that list before the connection
	 * manager starts.
	 */
	protected void connectToDatabases() {
		try {
			connectToMetaDatabase();		
			connectToAssetDatabases();
			
			dbFundHelper.connectToFundDatabases(subscribedRegions_);
			startConnectionManager();
		}
		catch(Exception ex) {
	    	try {
	    		handleFatalError(ex.getMessage());
	    	}
			catch (DAOProcessingException ex2) {
				throw new RuntimeException(ex2.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Runs its lookup once: after the arrays exist, later calls return at once.
	 */
	private synchronized void connectToMetaDatabase()
			throws SQLException, IOException {

		if (dbAssets_ != null) {
			return;
		}
		List<String> regionNames = MetaHelper.getRegionNames( ws_, dateStr_, selectedRiskModels_, props_.getProperty(DB_ASSET));
		int regions = regionNames.size();
		createDbAssetConnectionList(regionNames, regions);
	}

	/**
	 * Array length is the region count plus, if dbcomposite is set, the number of supported
	 * composite families; with 3 regions and 2 families, positions 0 to 2 are regions and 3 and 4
	 * composites.
	 */
	private void createDbAssetConnectionList(List<String> regionNames,
			int regions) throws SQLException {
		boolean useComposites = props_.containsKey("dbcomposite");
		List<String> compFamilies = null;
		if (useComposites) {
			AxiomaDbMetaData data = DbMetaFileManager.getMetaData(ws_);
			compFamilies = MetaHelper.getSupportedCompositeFamilyNames(data, new HashSet<String>(regionNames));
			regions += compFamilies.size();
		}
		regionNames_ = new String[regions];
		dbAssets_ = new String[regions];
		dbAssetConns_ = new Connection[regions];
		dbSingleAssetStmts_ = new PreparedStatement[regions];
		dbMultiAssetStmts_ = new PreparedStatement[regions];
		int count = 0;

		for (String regionname : regionNames) {
			regionNames_[count] = regionname;
			// For region R and date D the file name is the dbasset value followed by -R-D.jar.
			dbAssets_[count] = getConnectionString(props_.getProperty(DB_ASSET) + "-"
					+ regionNames_[count] + "-" + dateStr_ + ".jar",
					"DbAsset-" + regionNames_[count]);
			dbAssetConns_[count] = null;
			dbSingleAssetStmts_[count] = null;
			dbMultiAssetStmts_[count] = null;
			count++;
		}
		if (useComposites) {
			for (String compName : compFamilies) {
				regionNames_[count] = compName;
				dbAssets_[count] = getConnectionString(props_.getProperty("dbcomposite") + "-" + regionNames_[count] + "-" + dateStr_ + ".jar", "DbComposite-" + regionNames_[count]);
				dbAssetConns_[count] = null;
				dbSingleAssetStmts_[count] = null;
				dbMultiAssetStmts_[count] = null;
				count++;
			}
		}
		// The helper receives this same array, not a copy made here.
		dbFundHelper.setFundConnList(dbAssets_);
	}
	

	/**
	 * Only positions with no connection or an invalid one are reconnected, so open databases keep
	 * their statements; each new connection is read-only.
	 */
	private synchronized void connectToAssetDatabases() {

		for (int i = 0; i < dbAssetConns_.length; i++) {
			Connection conn = null;
			try {
				if (dbAssetConns_[i] == null || !validConnection(dbAssetConns_[i])) {
					conn = getConnection(dbAssets_[i]);
					dbAssetConns_[i] = conn;
					dbAssetConns_[i].setReadOnly(true);
					
					// The single-asset statement has one placeholder and the range statement two;
					// updateAssetData binds parameters by the set size, so each statement must
					// only be given matching sets.
					String query = "SELECT * FROM ASSET WHERE axioma_id = ?";
					dbSingleAssetStmts_[i] = dbAssetConns_[i].prepareStatement(query);

					query = "SELECT * FROM ASSET where axioma_id between ? and ?";
					dbMultiAssetStmts_[i] = dbAssetConns_[i].prepareStatement(query);

					 // The full ASSET table is queried only to find the MDV column positions from
					 // its result metadata.
					 String queryv4 = "SELECT * FROM ASSET";
					 Statement statement = dbAssetConns_[i].createStatement();
					 try {
						 ResultSet rs = null;
						 rs = statement.executeQuery(queryv4);

						 column_20day_mdv = extractMDVIfPresent(rs, column_20day_mdv, COLUMN_NAME_20_DAY_MDV);
						 column_60day_mdv = extractMDVIfPresent(rs, column_60day_mdv, COLUMN_NAME_60_DAY_MDV);
					 }
					 finally {
						statement.close();
					 }
					// The contains check keeps a database listed once when it is reconnected
					// later.
					if (!subscribedRegions_.contains(dbAssets_[i]))
						subscribedRegions_.add(dbAssets_[i]);
				}
			}
			catch (SQLException ex) {
				if (isDebugEnabled())
					debug("Problem connecting to " + dbAssets_[i]);
				// When the connection was obtained but a later step failed, the connection is
				// returned and the position is cleared and unsubscribed, so the failed database is
				// skipped by queries.
				if (conn != null) {
					try {
						returnConnection(conn);
					}
					catch (SQLException ex2) {
						handleWarning("Error closing asset database connection: " + ex2.getMessage());
					}
					dbAssetConns_[i] = null;
					dbSingleAssetStmts_[i] = null;
					dbMultiAssetStmts_[i] = null;
					subscribedRegions_.remove(dbAssets_[i]);
				}
			}
		}
		
		// Reports the current connections to the manager after every pass.
		updateConnectionManager();
	}

	/**
	 * Keeps the larger index, so a column found in one database stays recorded: existing -1 and
	 * found 12 gives 12; existing 12 and found -1 keeps 12.
	 */
	private int extractMDVIfPresent(ResultSet rs, int existingMDV,String columnName) {
		return Integer.max(existingMDV, DbModelProviderDAO.findColumn(rs, columnName, ws_));
	}

	/**
	 * Closes only subscribed positions; statements are closed only while the connection is still
	 * valid, but the connection is returned either way.
	 */
	@Override
	protected synchronized void closeDBConnections() {
		if (dbAssetConns_ == null)
			return;

		for (int i = 0; i < dbAssetConns_.length; i++) {
			if (subscribedRegions_.contains(dbAssets_[i])) {
				try {
					if (validConnection(dbAssetConns_[i])) {
						dbSingleAssetStmts_[i].close();
						dbMultiAssetStmts_[i].close();
					}
				}
				catch (Exception ex) {
					handleWarning("Error closing prepared statements: " + ex.getMessage());
				}
				try {
					returnConnection(dbAssetConns_[i]);
				}
				catch (SQLException ex) {
					handleWarning("Error closing asset database connection: " + ex.getMessage());
				}
				dbAssetConns_[i] = null;
				dbSingleAssetStmts_[i] = null;
				dbMultiAssetStmts_[i] = null;
			}
		}
		dbFundHelper.closeFundDBConnections();
	}
	
	/**
	 * Returns the assets that no asset database returned a row for; futures among them are still
	 * returned after being priced from contract data.
	 */
	@Override
	public Collection<Asset> assetsAdded(Collection<Asset> assets) {
		
		editable_ = true;
		// Assets are removed from this set as databases return them, so each later database is
		// asked only about the assets still missing.
		Set<Asset> allAssetsToLoad = new HashSet<Asset>(assets);// This is to track if assets are loaded in this run or not.
		
		try {
			inUse.compareAndSet(false, true);
			dbFundHelper.connectToFundDatabases(subscribedRegions_);
			
			// The helper's result decides whether updateAssetData also looks up column names in
			// the fundamental column map.
			boolean usedbAsset = dbFundHelper.fundAssetsAdded(ws_, assets);
			
			connectToAssetDatabases();
			
			for (int i = 0; i < dbSingleAssetStmts_.length; i++) {
				if (subscribedRegions_.contains(dbAssets_[i])) {
					// The threshold applies to the assets still missing: of 150 assets, if the
					// first database finds 120, the next one is queried one by one for the other
					// 30. An empty set also takes this branch, so Collections.min is never called
					// on it.
					if(allAssetsToLoad.size() < 100) {
						Collection<Asset> allUpdatedAssets = new ArrayList<Asset>();
						for (Asset asset : allAssetsToLoad){ // fewer than 100 assets: query them one by one.
								final String id = asset.getIdentity();
								// Pass only one Asset at a time.
								Collection<Asset> updatedAssets = updateAssetData(Collections.singleton(asset), dbSingleAssetStmts_[i], id, id, usedbAsset);
								allUpdatedAssets.addAll(updatedAssets);
						}
						allAssetsToLoad.removeAll(allUpdatedAssets);
					} else {
						// Range : Load all assets Between minId and maxId
						final String minId = Collections.min(allAssetsToLoad).getIdentity();
						final String maxId = Collections.max(allAssetsToLoad).getIdentity();
						if (minId != null && maxId != null && allAssetsToLoad != null && dbMultiAssetStmts_[i] != null){
							Collection<Asset> updatedAssets = updateAssetData(allAssetsToLoad, dbMultiAssetStmts_[i], minId, maxId, usedbAsset);
							allAssetsToLoad.removeAll(updatedAssets);
						}	
					}				
				}
			}

			// Currency conversion and futures data need a DbMasterProviderDAO asset provider; any
			// other provider leaves this null.
			final DbMasterProviderDAO masterProvider;
			if(ws_.getAssetProvider() instanceof DbMasterProviderDAO) {
				masterProvider = (DbMasterProviderDAO) ws_.getAssetProvider();
			} else {
				masterProvider = null;
			}

			for(Asset asset : allAssetsToLoad) { 
				// Price is contract size times the converted contract price: size 50 and a
				// converted price of 2.0 give 100.
				if(asset instanceof FutureAsset) { // futures not found in the asset databases.
					Map<String, String> contractSeriesMap = masterProvider.getContractId_ContractSeriesMap().get(asset.getIdentity());
					// Set Price( Futures Contract's "contract_size * price" )
					double contractSize = Double.valueOf(contractSeriesMap.get("contract_size"));
					double contractPrice = Double.valueOf(contractSeriesMap.get("price"));
					double convertedPrice = masterProvider.getConvertedPrice(asset, contractPrice);
					ws_.getGroup("Price").setComposition(asset, contractSize * convertedPrice);
	
					// Set 1-Day Return ( Futures contract's return )
					String oneDayReturn = contractSeriesMap.get("return");
					if (oneDayReturn != null && !oneDayReturn.equals("")) {
						double oneday_return = Double.valueOf(contractSeriesMap.get("return"));
						// The contract return is scaled by 100 to match the percent unit of the
						// group: 0.012 becomes 1.2.
						ws_.getGroup("1-Day Return").setComposition(asset, oneday_return * 100);
					}
	
					// Set Roll Forward Asset Set ( Futures contract's "price_roll_over_flag == *" )
					String roll = contractSeriesMap.get("price_roll_over_flag");
					if (roll != null && roll.equals("*")) {
						ws_.getAssetSet("ROLL FORWARD ASSETS").includeAsset(asset);
					}
				}
			}

			return allAssetsToLoad;
		}
		catch (Exception ex) {
		    	ws_.getLogger().error(ex);
		    	try {
		    		handleFatalError(ex.getMessage());
		    	}
		    	catch (DAOProcessingException ex2) {
		    		ws_.getLogger().error(ex2);
					throw new RuntimeException(ex2.getMessage(), ex);
				}
		}
		finally {
		    	// Editing is allowed only while assets are being loaded; the flags are reset on
		    	// every exit path.
		    	editable_ = false;
		    	inUse.compareAndSet(true, false);
		    
		}
		return allAssetsToLoad;
	}

	/**
	 * Fills the workspace from the rows the statement returns and gives back the assets in the set
	 * that had a row; an SQL error is passed to handleError and the assets filled so far are
	 * returned.
	 */
	private Set<Asset> updateAssetData(Set<Asset> assets, PreparedStatement ps, final String minId, final String maxId, boolean usedbAsset) throws SQLException, DAOProcessingException {
								
		Set<Asset> updatedAssets= new HashSet<Asset>();
	    ResultSet rs = null;	
	    
	    try	    {    	
	    	if(assets.size() == 1) {
				Asset a = assets.iterator().next(); // Single Element
				ps.setString(1, a.getIdentity());
				rs = ps.executeQuery();
	    	} else {
	    		ps.setString(1, minId);
				ps.setString(2, maxId);
				rs = ps.executeQuery();
	    	}

	    	
			ResultSetMetaData metaData = rs.getMetaData();
			
			ArrayList<Group> columnGroup = new ArrayList<Group>();
			ArrayList<AssetSet> columnSet = new ArrayList<AssetSet>();
			int numCols = metaData.getColumnCount();

			// Associate each column with its group or asset set.
			for(int i = 0; i < numCols; i++) {
				String columnName = metaData.getColumnName(i + 1);
				Pair<String, Integer> columnInfo = columnGroupOrSetMap.get(columnName);
				// Fundamental columns are consulted only when the static map has no entry and the
				// helper said fundamental data applies.
				if((columnInfo == null) && usedbAsset) {
					columnInfo = dbFundHelper.getFundColumnMap().get(columnName);
				}
				
				Group group = null;
				AssetSet set = null;
				if(columnInfo != null) {
					if(columnInfo.getRight() == GROUP_COLUMN) {
						group = ws_.getGroup(columnInfo.getLeft());
					} else {
						set = ws_.getAssetSet(columnInfo.getLeft());
					}
				}
				columnGroup.add(group);
				columnSet.add(set);
			}
			
			// A result without an axioma_id column throws here and ends in the SQL error handler.
			int naxioma_id = rs.findColumn("axioma_id");
			
			final DbMasterProviderDAO masterProvider;
			if(ws_.getAssetProvider() instanceof DbMasterProviderDAO) {
				masterProvider = (DbMasterProviderDAO) ws_.getAssetProvider();
			} else {
				masterProvider = null;
			}

			
			while (rs.next()) {
				String axiomaID = rs.getString(naxioma_id);
				final Asset asset = ws_.getAsset(axiomaID);
				// Skips rows for assets outside the workspace or outside the requested set, which
				// range queries can return.
				if(asset != null && assets.contains(asset)) {
					for(int i = 0; i < numCols; i++) {
						
						Group group = columnGroup.get(i);
						AssetSet set = columnSet.get(i);
						
						if(group != null) {
							double value = rs.getDouble(i + 1);
							// SQL NULL values leave the group unchanged rather than storing 0.
							if(!rs.wasNull()) {
								//Apply currency conversion on price and currency groups.
								setComposition(group, asset, value, masterProvider);
							}
						}
						else if	(set != null) {
								Integer value = rs.getInt(i+1);
								// Only a non-null value of exactly 1 puts the asset in the set;
								// other values leave membership unchanged.
								if (!(rs.wasNull()) && value == 1) 
									set.includeAsset(asset);
						}
					}
					updatedAssets.add(asset);
				}
			}
		}
		catch (SQLException ex) {
			handleError(ex.getMessage());
		}
		finally {
			if (rs != null)
			rs.close();
		}
	
		return updatedAssets;
	}

	/**
	 * Converts only values of price and currency groups and only with a master provider; price
	 * groups use getConvertedPrice, currency groups getConvertedValue, and every other value is
	 * stored unchanged.
	 */
	protected void setComposition(Group group, Asset asset, double value, final DbMasterProviderDAO masterProvider) throws DAOProcessingException {
		final boolean isPrice = group.getUnit() == Unit.PRICE;
		final boolean isCurrency = group.getUnit() == Unit.CURRENCY;
		// To do currency conversion we need DbMasterDAO.
		final boolean isConnectedToDerbyData = masterProvider != null;
		
		if ((isPrice || isCurrency) && isConnectedToDerbyData) {
			
			// Price and currency values require currency conversion.
			final double priceValueAfterConversion = isPrice ?
					masterProvider.getConvertedPrice(asset, value) :
						masterProvider.getConvertedValue(asset, value); 
			group.setComposition(asset, priceValueAfterConversion);
		} else {
			group.setComposition(asset, value);
		}
	}
		
	/**
	 * Clears the parent's state, then this class's database arrays and the helper's state; with
	 * dbAssets_ null, connectToMetaDatabase would build the lists again.
	 */
	@Override
	public void unloadProvider() {
		
		super.unloadProvider();
		dbAssets_ = null;
		regionNames_ = null;
		dbAssetConns_ = null;
		dbSingleAssetStmts_ = null;
		
		dbFundHelper.unloadProvider();
		
		subscribedRegions_ = null;
	}

	/**
	 * Returns how many databases are connected, not their names.
	 */
	public int getSubscribedRegions() {
		return subscribedRegions_.size();
	}
	
	/**
	 * Gives package code the array itself, so changes to it affect this provider.
	 */
	String[] getAssetString() {
		return dbAssets_;
	}
	
}
