/*
 * Loads futures contract data from flat files and writes it into a workspace. The constructor
 * builds a contracts/series file pair for each family name and hands the pairs to
 * FuturesFileParser. It keeps the parser's map from asset id to field map, plus two version-4
 * flags. createAssetInfo passes each asset's identifiers to MasterFileHelper.
 * createFutureDataElements creates the groups. updateGroups, which runs per asset and dereferences
 * contractSizeGp_, needs createFutureDataElements to have run first. release empties the shared
 * map, after which no other method can be used.
 */
package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.futures.FuturesFileParser;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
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

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * This class manages all the Futures related data
 */
class FuturesFileHelper {
	
	/**
	 * Replaces "DbMaster" in the dbmaster path; together with the suffix and delimiter it forms
	 * names such as <parent>Composite-ES-CONTRACTS.<date>.att.
	 */
	private static final String FUTURES_FAMILYNAME_PREFIX = "Composite-";
	private static final String FUTURES_FAMILYNAME_SUFFIX = "att";
    private static final String FILENAME_DELIMITER = ".";
 	private static final String CONTRACTS = "-CONTRACTS";
 	private static final String SERIES = "-SERIES";
	/**
	 * Both keys must be present and numeric in every field map, because updateGroups parses them
	 * with Double.valueOf, which throws on null or non-numeric text.
	 */
	protected static final String FUTURES_CONTRACT_SIZE = "contract_size";
	protected static final String FUTURES_CONTRACT_PRICE = "price";

	/**
	 * Package-visible so other DAO code can find these two groups by name.
	 */
	static final String CONTRACT_PRICE_GROUP_NAME = "Local Contract Price";
	static final String CONTRACT_SIZE_GROUP_NAME = "Contract Size";
	
	private static final String CONTRACT_PRICE_GROUP_DESC = "Price of Future Assets";
	private static final String CONTRACT_SIZE_GROUP_DESC = "Contract size of Future Assets";
	
	/**
	 * Keys into each asset's field map produced by the parser.
	 */
	private static final String FUTURES_ASSET_CLASS = "asset_class";
	private static final String FUTURES_ASSET_SUBCLASS = "asset_sub_class";
	private static final String FUTURES_ASSET_TYPE = "asset_type";
	protected static final String FUTURES_1DAY_RETURN = "return";
	private static final String FUTURES_CURRENCY_QUOTATION = "trading_country";
	protected static final String FUTURES_ROLL_ASSETS = "price_roll_over_flag";
	private static final String FUTURES_FAMILY = "future_family_id";
	private static final String STOCK_EXCHANGE = "stock_exchange";
	private static final String EXP_PERIOD = "expiration_periodicity";
	private static final String FIVE_DAY_ADV = "five_day_adv";
	private static final String TWENTY_DAY_ADV = "twenty_day_adv";
	private static final String FIVE_DAY_OPENINT = "five_day_aoi";
	private static final String TWENTY_DAY_OPENINT = "twenty_day_aoi";
	private static final String LAST_TRADINGDATE = "last_trading_date";
	
	//New fields added in V4
	private static final String BLOOMBERG_TICKER = "Bloomberg Ticker";
	/**
	 * Field-map key whose value "*" puts the asset into the Closest To Expiration set; the V4
	 * constants below double as field-map keys and group names.
	 */
	private static final String CLOSET_TO_EXPIRATION = "Closest To Expiration Flag";
	private static final String BLOOMBERG_TICKER_PREFIX = "Bloomberg Ticker Prefix";
	private static final String INDEX_TYPE = "Index Type";
	private static final String INDEX_CURRENCY = "Index Currency";
		
	/**
	 * Replaced wholesale by the parser's set in parseFuturesFiles, so the empty set made in the
	 * constructor is only a placeholder.
	 */
	private Set<String> futureAssetClassNames_;
	/**
	 * Names of the attribute groups created by createFutureDataElements; a set, so a repeated call
	 * adds no duplicate names.
	 */
	private Set<String> futures_fundamental_grps;

	private Workspace ws_;
	private Properties props_;
	private Properties params_;
	private String dateStr_;
	
	/**
	 * Asset id to that asset's field map; the sole data source for every other method here.
	 */
	private Map<String, Map<String, String>> contractId_ContractSeriesMap_;
	
	private MasterFileHelper masterFileHelper_;
	private Logger log = Logger.getLogger(FuturesFileHelper.class);
	private CompositeAssetConstituentCreator compAssetConstCreator_;
	
	//Groups used to create attribute/group info
	private Group contractPriceGp_;
	private Group contractSizeGp_;
	private Group futures_family_;
	private Group stock_exchange_;	
	private Group exp_period_;
	private Group five_day_adv_;
	private Group twenty_day_adv_;
	private Group five_day_openint_;
	private Group twenty_day_openint_;
	private Group last_trading_date_;
	private Group bloomberg_ticker;
	private Group bloomberg_ticker_prefix;
	private Group index_type;
	private Group index_currency;
	/**
	 * Asset set rather than group; exists only when the contracts file is version 4.
	 */
	private AssetSet closest_to_expiration;
	/**
	 * Both flags come from the parser and gate the optional elements in createFutureDataElements
	 * and the optional writes in updateGroups, so the two methods agree on what exists.
	 */
	boolean isSeriesV4 = false;
	boolean isContractV4 = false;
	
	/**
	 * Construction performs the file parse, so a helper is ready to use only after its files have
	 * been read.
	 */
	FuturesFileHelper (Workspace ws,MasterFileHelper masterFileHelper, List<String> futureFamilyNames, 
			Properties props, Properties params, String dateStr, CompositeAssetConstituentCreator compositeAssetConstituentCreator) {
		ws_ = ws;
		props_ = props;
		params_ = params;
		dateStr_ = dateStr;
		masterFileHelper_ = masterFileHelper;
		compAssetConstCreator_=compositeAssetConstituentCreator;
		futureAssetClassNames_ = new HashSet<String>();
		futures_fundamental_grps = new HashSet<String>();
		
		// Must stay after the assignments, since building file names reads props_ and dateStr_.
		parseFuturesFiles(futureFamilyNames);
	}	
	private void parseFuturesFiles(List<String> futureFamilyNames) {
		List<Pair<String, String>> futureFileNames = getFutureFileNames(futureFamilyNames);
		FuturesFileParser futuresFileParser = new FuturesFileParser();
		futuresFileParser.parseFuturesFiles(futureFileNames);
		contractId_ContractSeriesMap_ = futuresFileParser.getContractsSeriesMap();
		// Adopts the parser's own set instance rather than copying it.
		futureAssetClassNames_ = futuresFileParser.getFutureAssetClassNames();
		isContractV4 = futuresFileParser.isContractVersion4();
		isSeriesV4 = futuresFileParser.isSeriesVersion4();
		printFuturesInfo();
	}
	
	/**
	 * This method will iterate through the contractId_ContractSeriesMap_ and print the AssetIds and its tickers
	 * The map is coming from parsing of the Futures files
	 */
	void printFuturesInfo() {
		
		// Skips the loop and string building entirely unless debug logging is on.
		if (log.isDebugEnabled()) {
			// Get the assets
			for (Map.Entry<String, Map<String, String>> entry : contractId_ContractSeriesMap_.entrySet()) {
				Map<String, String> contractSeriesMap = entry.getValue();
				log.debug("AxiomaId = " + entry.getKey() + " | Ticker = " + contractSeriesMap.get("ticker") + " | Name = " + contractSeriesMap.get("name")
						+ " | LAST_TRADING_DATE = " + contractSeriesMap.get("last_trading_date") + " | Expiration periodicity = "
						+ contractSeriesMap.get("expiration_periodicity"));
			}
		}		
	}
	
	/**
	 * Returns the live map, so callers see the effect of release clearing it.
	 */
	Map<String, Map<String, String>> getContractId_ContractSeriesMap() {
		return contractId_ContractSeriesMap_;
	}	
	
	/**
	 * Read-only view over the parser's set; changes to that set stay visible through it.
	 */
	public Set<String> getFutureAssetClassNames() {
		return Collections.unmodifiableSet(futureAssetClassNames_);
	}

	/**
	 * Registers one identifier map per asset with MasterFileHelper; keys whose source value is
	 * null are omitted rather than stored as null.
	 */
	void createAssetInfo() {
		
		for (Map.Entry<String, Map<String, String>> entry : contractId_ContractSeriesMap_.entrySet()) {
			Map<String, String> contractSeriesMap = entry.getValue();
			// LinkedHashMap keeps "Axioma ID" first and the rest in the order they are put.
			HashMap<String, String> assetMapIds = new LinkedHashMap<String, String>();
			assetMapIds.put("Axioma ID", entry.getKey());
			
			String ticker = contractSeriesMap.get("ticker");
			String currency = contractSeriesMap.get("currency");
			String desc = contractSeriesMap.get("name");
			String sedol = contractSeriesMap.get("sedol");
			String cusip = contractSeriesMap.get("cusip");
			String isin = contractSeriesMap.get("isin");
			String mic = contractSeriesMap.get("MIC");
			
			if(ticker != null)
				assetMapIds.put("Ticker Map", ticker);
			if(currency != null)
				assetMapIds.put("Currency", currency);
			if(desc != null)
				assetMapIds.put("ISSUER", desc);
			if(sedol != null)
				assetMapIds.put("SEDOL Map", sedol);				
			// CUSIP and SEDOL are each stored under two map names with the same value.
			if(cusip != null)	{
				assetMapIds.put("8 Digit Cusip Map", cusip);
				assetMapIds.put("Cusip Map", cusip);
			}			   
			if(sedol != null)
				assetMapIds.put("6 Digit SEDOL Map", sedol);
			if(isin != null)
				assetMapIds.put("Isin Map", isin);
			// MIC is taken only from version-4 series files, even when the field is present
			// otherwise.
			if(mic != null && isSeriesV4)
				assetMapIds.put("MIC", mic);
			
			masterFileHelper_.createAssetInfo(entry.getKey(), assetMapIds, false, true, null);
		}
	}

	/**
	 * Always builds ten groups; adds a Bloomberg Ticker group and an asset set for V4 contracts,
	 * and three more groups for V4 series. The HashSet result has no order, and each call replaces
	 * the group fields with new instances.
	 */
	Collection<WorkspaceElement> createFutureDataElements() {
		Collection<WorkspaceElement> futureElements = new HashSet<WorkspaceElement>();
		
		contractPriceGp_ = new SimpleGroup(ws_, CONTRACT_PRICE_GROUP_NAME, CONTRACT_PRICE_GROUP_DESC, Unit.NUMBER);
		// Recording each name lets getFutureAttributeGroups report exactly the groups built here.
		futures_fundamental_grps.add(CONTRACT_PRICE_GROUP_NAME);
		contractSizeGp_ = new SimpleGroup(ws_, CONTRACT_SIZE_GROUP_NAME, CONTRACT_SIZE_GROUP_DESC, Unit.NUMBER);
		futures_fundamental_grps.add(CONTRACT_SIZE_GROUP_NAME);
		
		//new fundamentals
		futures_family_ = new TextGroup(ws_, "Future Family", "Future Family Id", Unit.TEXT);
		futures_fundamental_grps.add("Future Family");
		stock_exchange_ = new TextGroup(ws_, "Stock Exchange", "Stock Exchange", Unit.TEXT);
		futures_fundamental_grps.add("Stock Exchange");
		exp_period_ = new TextGroup(ws_, "Expiration Period", "Expiration Period", Unit.TEXT);
		futures_fundamental_grps.add("Expiration Period");
		five_day_adv_ = new SimpleGroup(ws_, "5-Day Series ADV", "5-Day Series ADV", Unit.NUMBER);
		futures_fundamental_grps.add("5-Day Series ADV");
		twenty_day_adv_ = new SimpleGroup(ws_, "20-Day Series ADV", "20-Day Series ADV", Unit.NUMBER);
		futures_fundamental_grps.add("20-Day Series ADV");		
		five_day_openint_ = new SimpleGroup(ws_, "5-Day Series Open Interest", "5-Day Series Open Interest", Unit.NUMBER);
		futures_fundamental_grps.add("5-Day Series Open Interest");
		twenty_day_openint_ = new SimpleGroup(ws_, "20-Day Series Open Interest", "20-Day Series Open Interest", Unit.NUMBER);
		futures_fundamental_grps.add("20-Day Series Open Interest");
		last_trading_date_ = new TextGroup(ws_, "Last Trading Date", "Last Trading Date", Unit.TEXT);
		futures_fundamental_grps.add("Last Trading Date");
		
		futureElements.add(contractPriceGp_);
		futureElements.add(contractSizeGp_);
		
		futureElements.add(futures_family_);
		futureElements.add(stock_exchange_);		
		futureElements.add(exp_period_);
		futureElements.add(five_day_adv_);
		futureElements.add(twenty_day_adv_);
		futureElements.add(five_day_openint_);
		futureElements.add(twenty_day_openint_);				
		futureElements.add(last_trading_date_);
		// The optional V4 elements are created only when the parsed contracts file reports version
		// 4.
		if(isContractV4) {
			//Bloomberg Ticker group
			bloomberg_ticker = new TextGroup(ws_, BLOOMBERG_TICKER, BLOOMBERG_TICKER, Unit.TEXT);
			futures_fundamental_grps.add(BLOOMBERG_TICKER);
			
			//Closest to expiration set
			closest_to_expiration = new AssetSet(ws_, "Closest To Expiration", "Closest To Expiration", ws_.getDate());
			
			futureElements.add(bloomberg_ticker);
			// The asset set is returned as an element, but its name is not added to
			// futures_fundamental_grps.
			futureElements.add(closest_to_expiration);
		}
		
		// The series-file V4 groups are created only when the parsed series file reports version
		// 4.
		if(isSeriesV4) {
			//Bloomberg Ticker Prefix group
			bloomberg_ticker_prefix = new TextGroup(ws_, BLOOMBERG_TICKER_PREFIX, BLOOMBERG_TICKER_PREFIX, Unit.TEXT);
			futures_fundamental_grps.add(BLOOMBERG_TICKER_PREFIX);
			
			//Index Type group
			index_type = new TextGroup(ws_, INDEX_TYPE, INDEX_TYPE, Unit.TEXT);
			futures_fundamental_grps.add(INDEX_TYPE);
			
			//Index Currency group
			index_currency = new TextGroup(ws_, INDEX_CURRENCY, INDEX_CURRENCY, Unit.TEXT);
			futures_fundamental_grps.add(INDEX_CURRENCY);
			
			futureElements.add(bloomberg_ticker_prefix);
			futureElements.add(index_type);
			futureElements.add(index_currency);
		}
		return futureElements;
	}
	
		/**
		 * Writes one asset's values: size and price go to the held group fields; everything else
		 * goes to groups fetched from ws_ by name. The asset id must be a key of the map, or the
		 * lookup yields null and the first access throws. Text fields pass through even when null.
		 */
		void updateGroups(Asset asset, DbMasterProviderDAO masterProviderDAO)
			throws DAOProcessingException
	{

		Map<String, String> contractSeriesMap = contractId_ContractSeriesMap_
				.get(asset.getIdentity());
		// E.g. contract_size "50" becomes 50.0 and is set as this asset's Contract Size
		// composition.
		double contractSize = Double
				.valueOf(contractSeriesMap.get(FUTURES_CONTRACT_SIZE));
		double contractPrice = Double
				.valueOf(contractSeriesMap.get(FUTURES_CONTRACT_PRICE));

		// Contract Size
		contractSizeGp_.setComposition(asset, contractSize);
		// Local Contract Price
		contractPriceGp_.setComposition(asset, Double.valueOf(contractPrice));

		// Set asset class, subclass, type
		((TextGroup) ws_.getGroup("AssetClass")).setComposition(asset,
				contractSeriesMap.get(FUTURES_ASSET_CLASS));
		((TextGroup) ws_.getGroup("AssetSubclass")).setComposition(asset,
				contractSeriesMap.get(FUTURES_ASSET_SUBCLASS));
		((TextGroup) ws_.getGroup("AssetType")).setComposition(asset,
				contractSeriesMap.get(FUTURES_ASSET_TYPE));
		((TextGroup) ws_.getGroup("AssetType")).setComposition(asset,
				contractSeriesMap.get(FUTURES_ASSET_TYPE));

		((TextGroup) ws_.getGroup("CountryOfQuotation"))
				.setComposition(asset, contractSeriesMap.get(FUTURES_CURRENCY_QUOTATION));
		
		//set new attributes
		((TextGroup) ws_.getGroup("Future Family")).setComposition(asset,
				contractSeriesMap.get(FUTURES_FAMILY));
		((TextGroup) ws_.getGroup("Stock Exchange")).setComposition(asset,
				contractSeriesMap.get(STOCK_EXCHANGE));
		((TextGroup) ws_.getGroup("Expiration Period")).setComposition(asset,
				contractSeriesMap.get(EXP_PERIOD));
		// Same flag as in createFutureDataElements, so these named groups exist only when it was
		// true there.
		if(isContractV4) {

			((TextGroup) ws_.getGroup("Bloomberg Ticker")).setComposition(asset,
					contractSeriesMap.get(BLOOMBERG_TICKER));
			String closest = contractSeriesMap.get(CLOSET_TO_EXPIRATION);
			// Only the exact text "*" includes the asset; absence or any other value leaves the
			// set unchanged.
			if(closest != null && closest.equals("*"))
				ws_.getAssetSet("Closest To Expiration").includeAsset(asset);
		}
		if(isSeriesV4) {			
			((TextGroup) ws_.getGroup("Bloomberg Ticker Prefix")).setComposition(asset,
					contractSeriesMap.get(BLOOMBERG_TICKER_PREFIX));
			((TextGroup) ws_.getGroup("Index Type")).setComposition(asset,
					contractSeriesMap.get(INDEX_TYPE));
			((TextGroup) ws_.getGroup("Index Currency")).setComposition(asset,
					contractSeriesMap.get(INDEX_CURRENCY));
		}
		
		// The asset-class value doubles as a group name; if ws_ has a group by that name, the
		// asset gets weight 1.0 in it.
		String assetClass = contractSeriesMap.get(FUTURES_ASSET_CLASS);
		if (ws_.getGroup(assetClass) != null)
			ws_.getGroup(assetClass).setComposition(asset, 1d);
		
		// Numeric liquidity fields are written only when present; a present but non-numeric value
		// throws NumberFormatException.
		String five_day_adv = contractSeriesMap.get(FIVE_DAY_ADV);
		if(five_day_adv != null)
			ws_.getGroup("5-Day Series ADV").setComposition(asset, Double.valueOf(five_day_adv));
		
		String twenty_day_adv = contractSeriesMap.get(TWENTY_DAY_ADV);
		if(twenty_day_adv != null)
			ws_.getGroup("20-Day Series ADV").setComposition(asset, Double.valueOf(twenty_day_adv));
		
		String five_day_openint = contractSeriesMap.get(FIVE_DAY_OPENINT);
		if(five_day_openint != null)
			ws_.getGroup("5-Day Series Open Interest").setComposition(asset, Double.valueOf(five_day_openint));
		
		String twenty_day_openint = contractSeriesMap.get(TWENTY_DAY_OPENINT);
		if(twenty_day_openint != null)
			ws_.getGroup("20-Day Series Open Interest").setComposition(asset, Double.valueOf(twenty_day_openint));
		
		((TextGroup) ws_.getGroup("Last Trading Date")).setComposition(asset,
				contractSeriesMap.get(LAST_TRADINGDATE));
	}

	/**
	 * Delegates to the composite creator, supplying this asset's distributed index name and
	 * composite id from its field map.
	 */
	Group getFutureConstituentGroup(String assetId, Map<String, Connection> dbMasterConnections, Map<String, PreparedStatement> dbMasterStatements) throws DAOProcessingException {
		return compAssetConstCreator_.getFutureConstituents(getFuturesDistributedIndexName(assetId), getFuturesCompositeAssetName(assetId), props_, params_, dbMasterConnections, dbMasterStatements, assetId);
	}

	/**
	 * Returns null when the field is absent; an asset id not in the map causes a
	 * NullPointerException.
	 */
	String getFuturesDistributedIndexName(String assetId) {
		Map<String, String> contractSeriesMap = contractId_ContractSeriesMap_.get(assetId);
		return contractSeriesMap.get("distributed_index_name");
	}
	
	String getFuturesCompositeAssetName(String assetId) {
		Map<String, String> contractSeriesMap = contractId_ContractSeriesMap_.get(assetId);
		return contractSeriesMap.get("composite_axioma_id");			
	}	
	
	/**
	 * Live read-only view, so groups added by a later createFutureDataElements call show up.
	 */
	Set<String> getFutureAttributeGroups() {
		return Collections.unmodifiableSet(futures_fundamental_grps);		
	}
	
	/**
	 * Builds one (contracts, series) path pair per family, in input order. E.g. dbmaster
	 * "/d/DbMaster" and family "ES" give "/d/Composite-ES-CONTRACTS.<date>.att" and
	 * "/d/Composite-ES-SERIES.<date>.att".
	 */
	private List<Pair<String, String>> getFutureFileNames(List<String> futureFamilyNames) {
		// The dbmaster property must be set; a null value makes the replace call below throw.
		String futureFamilyParentPath = props_.getProperty("dbmaster");		 
		List<Pair<String, String>> futureFiles = new ArrayList<Pair<String, String>>();
		// String.replace substitutes every occurrence of "DbMaster" in the path, not only the last
		// segment.
		futureFamilyParentPath = futureFamilyParentPath.replace("DbMaster", FUTURES_FAMILYNAME_PREFIX);
		for (String futureFamilyName : futureFamilyNames) {
			String futureFamilyContractFilePath = futureFamilyParentPath + futureFamilyName + CONTRACTS + FILENAME_DELIMITER + dateStr_ + FILENAME_DELIMITER + FUTURES_FAMILYNAME_SUFFIX;
			String futureFamilySeriesFilePath = futureFamilyParentPath + futureFamilyName + SERIES + FILENAME_DELIMITER + dateStr_ + FILENAME_DELIMITER + FUTURES_FAMILYNAME_SUFFIX;
			Pair<String, String> filename = Pair.of(futureFamilyContractFilePath, futureFamilySeriesFilePath);
			futureFiles.add(filename);
		}
		return futureFiles;
	}

	/**
	 * Drops references once processing ends; afterwards every method that reads ws_, props_, log
	 * or the map fails or sees no data.
	 */
	void release() {
		compAssetConstCreator_ = null;
		masterFileHelper_ = null;
		// Cleared in place rather than nulled, so maps already handed out by
		// getContractId_ContractSeriesMap become empty too.
		contractId_ContractSeriesMap_.clear();
		dateStr_ = null;
		log = null;
		params_ = null;
		props_ = null;
		ws_ = null;
	}	
}
