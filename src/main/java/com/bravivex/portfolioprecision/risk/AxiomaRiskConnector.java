/*
 * Builds a zip payload of CSV files that describes one portfolio's positions on one date, and
 * uploads it to an SFTP server. Three entry points collect the positions: from parsed position
 * files, from workspace holdings, or from workspace asset sets. The last two turn each asset into
 * a position through createRiskPositionForAsset, which resolves a client id and an instrument
 * lookup string; the two instance cache maps it reads are reset at the start of each such call.
 * createPayload writes the CSVs into an output directory, zips them and deletes the loose CSVs.
 * uploadPayload and testConnection open a password-authenticated SFTP channel with strict host key
 * checking and close both the channel and its session in a finally block.
 */
package com.bravivex.portfolioprecision.risk;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.AbstractDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.utilities.io.AxiomaFilePaths;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.opencsv.CSVWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AxiomaRiskConnector extends AbstractDAOProcessor implements IAxiomaRiskConnector {

	/** Default upload location */
	public static final String DEFAULT_UPLOAD_LOCATION = "/prod/upload";

	/** Known hosts file the SFTP server's host key is checked against */
	public static final String KNOWN_HOSTS_FILE = "~/.ssh/known_hosts";
	
	/**
	 * The zip and the main CSV share this prefix, so the two files differ only by their .zip and
	 * .csv extensions.
	 */
	private static final String PAYLOAD_ZIP_PREFIX = "Payload_";
	private static final String PAYLOAD_CSV_PREFIX = "Payload_";
	private static final String PORTFOLIOS_CSV_PREFIX = "PortfoliosToRunInBatch_";
	private static final String POSITIONS_CSV_PREFIX = "Positions_";
	private static final String POSITIONS_ATTRIBUTES_CSV_PREFIX = "PositionsAttributes_";

	/**
	 * Used both to parse the portfolio-date property and to print every date written into file
	 * names and CSV rows, so all of them share the yyyyMMdd shape.
	 */
	private final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");
	
	/**
	 * Cache from instrument lookup map id to the workspace AssetMap, which can be null when the
	 * workspace has no map of that id; it is rebuilt per payload call.
	 */
	private Map<String, AssetMap> mapIdToAssetMapMap;
	/**
	 * Cache from AssetMap to its translated lookup key (CUSIP, ISIN and so on), filled together
	 * with mapIdToAssetMapMap.
	 */
	private Map<AssetMap, String> assetMapToInstrumentLookupKeyMap;

	private static final Logger LOG = Logger.getLogger(AxiomaRiskConnector.class);

	/**
	 * Starts the DAO processor with empty property-type and property maps.
	 */
	public AxiomaRiskConnector() {
		this(new HashMap<String, DAOPropertyType>(), new HashMap<String, String>(),
				new HashMap<String, String>(), new HashMap<String, String>());
	}

	public AxiomaRiskConnector(Map<String, DAOPropertyType> propTypes, Map<String, String> reqProps,
			Map<String, String> resProps, Map<String, String> optProps) {
		super(propTypes, reqProps, resProps, optProps);
	}

	@Override
	public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {
		// This connector is driven only through the createPayload* and upload methods; the generic
		// DAO entry point always throws.
		throw new UnsupportedOperationException("process method not implemented in AxiomaRiskConnector");
	}

	@Override
	public File createPayloadFromFiles(List<File> positionsFiles, Properties props) {
		// Validate properties:
		String portfolioName = props.getProperty("portfolio-name");
		String positionDateStr = props.getProperty("portfolio-date");
		Date positionDate = null;
		// Here an absent date leaves positionDate null, which the required-field check below
		// rejects, while a malformed date throws at once.
		if (positionDateStr != null) {
			try {
				positionDate = DATE_FORMAT.parseDateTime(positionDateStr).toDate();
			} catch (IllegalArgumentException e) {
				LOG.error("Invalid date string format passed for key PROP_PORTFOLIO_DATE");
				throw new AxiomaRiskPayloadCreationException(
						"Invalid date string format passed for key PROP_PORTFOLIO_DATE");
			}
		}
		String batchGroup = props.getProperty("batch-group");
		String reportProcessor = props.getProperty("report-processor");
		String outputDir = props.getProperty("output-dir");
		
		// reportProcessor and outputDir are optional here: a blank report processor omits its
		// event line, and a blank output dir falls back to the default payload directory.
		if (StringUtils.isAnyBlank(portfolioName, batchGroup) || positionDate == null 
				|| positionsFiles == null || positionsFiles.isEmpty()) {
			throw new AxiomaRiskPayloadCreationException(
					String.format("One of the required fields for createPayloadFromFiles is empty: Portfolio Name: [%s],"
					+ " Position Date: [%s], Batch Group: [%s], Positions files: [%s]",
							portfolioName, positionDate, batchGroup, positionsFiles));
		}
		
		// The name becomes part of every file name in the payload, so only word characters, & and
		// - are accepted.
		validatePortfolioName(portfolioName);
		
		Set<AxiomaRiskPosition> mergedPositions = new HashSet<>();

		// Effectively final copy so the lambda below can capture the parsed date.
		Date positionDateFinal = positionDate;
		positionsFiles.forEach(file -> {
			// The date from the properties overwrites whatever date each parsed position carried.
			List<AxiomaRiskPosition> positionsFromFile = AxiomaRiskPositionParser.parsePositionsFile(file);
			// Assign the position date to every parsed position
			positionsFromFile
					.forEach(position -> position.setPositionDate(stringForDate(positionDateFinal)));
			// A HashSet keeps positions that are equal under AxiomaRiskPosition.equals only once
			// across all files, and the row order in the positions CSV then follows hash order,
			// not file order.
			mergedPositions.addAll(positionsFromFile);
		});
		
		return createPayload(portfolioName, positionDate, batchGroup, reportProcessor,
				mergedPositions, outputDir);
	}

	@Override
	public File createPayloadFromPortfolio(Holdings holdings, Workspace ws,
			List<String> instrumentLookupMaps, Collection<String> positionAttributes, Properties props) {
		
		// Validate properties
		String portfolioName = props.getProperty("portfolio-name");
		String positionDateStr = props.getProperty("portfolio-date");
		// The workspace date is the default; a portfolio-date property, if present, must parse or
		// the call fails.
		Date positionDate = ws.getDate();
		if (positionDateStr != null) {
			try {
				positionDate = DATE_FORMAT.parseDateTime(positionDateStr).toDate();
			} catch (IllegalArgumentException e) {
				LOG.error("Invalid date string format passed for key PROP_PORTFOLIO_DATE");
				throw new AxiomaRiskPayloadCreationException(
						"Invalid date string format passed for key PROP_PORTFOLIO_DATE");
			}
		}
		String clientIdMap = props.getProperty("client-id-map");
		String batchGroup = props.getProperty("batch-group");
		String reportProcessor = props.getProperty("report-processor");
		String outputDir = props.getProperty("output-dir");
		
		// Unlike the other two entry points, a blank batch group is allowed here; createPayloadCsv
		// then simply omits the #BatchName line.
		if (holdings == null || ws == null || StringUtils.isBlank(portfolioName)
				|| clientIdMap == null || instrumentLookupMaps == null || instrumentLookupMaps.isEmpty()) {
			throw new AxiomaRiskPayloadCreationException(
					String.format("One of the required fields for createPayloadFromPortfolio is empty: "
							+ "Portfolio Name: [%s], Workspace: [%s], Client ID Map: [%s], Instrument Lookup Maps: [%s]",
							portfolioName, ws, clientIdMap, instrumentLookupMaps));
		} else if (holdings.getHoldings().isEmpty()) {
			throw new AxiomaRiskPayloadCreationException("Holdings contain no assets");
		}

		validatePortfolioName(portfolioName);

		AssetMap clientIdAssetMap = ws.getAssetMap(clientIdMap);
		// The client id map may name the workspace primary identifier (compared
		// case-insensitively) instead of a real map; clientIdAssetMap then stays null and each
		// position's client id falls back to the asset identity.
		if (clientIdAssetMap == null && !clientIdMap.equalsIgnoreCase(ws.getPrimaryIdentifier())) {
			throw new AxiomaRiskPayloadCreationException("No asset map found for clientIdMap named: " + clientIdMap);
		}

		Set<AxiomaRiskPosition> positions = new LinkedHashSet<>();

		// Reset the lookup caches so maps resolved for a previous workspace are not reused.
		mapIdToAssetMapMap = new HashMap<>();
		assetMapToInstrumentLookupKeyMap = new HashMap<>();
		String wsPrimaryIdentifier = ws.getPrimaryIdentifier();

		for (AssetValue assetValue : holdings.getHoldings()) {
			Asset asset = assetValue.getAsset();
			double shares = assetValue.getValue();
			AxiomaRiskPosition arp = createRiskPositionForAsset(asset, ws, instrumentLookupMaps, portfolioName,
					positionDate, clientIdAssetMap, wsPrimaryIdentifier);
			if (arp != null) {
				// The holding value becomes the quantity as Double.toString output, e.g. 1500
				// shares gives "1500.0".
				arp.setQuantity(Double.toString(shares));
				// Keeping the identity lets createPositionAttributesCsv look the asset up again in
				// the workspace.
				arp.setIdentity(asset.getIdentity());
				positions.add(arp);
			}
		}

		return createPayload(portfolioName, positionDate, batchGroup, reportProcessor, positions, positionAttributes,
				holdings, ws, outputDir);
	}
	
	@Override
	public File createPayloadFromWorkspace(Workspace ws, Collection<AssetSet> assetSets,
			List<String> instrumentLookupMaps, Properties props) {
		
		// Validate properties:
		String portfolioName = props.getProperty("portfolio-name");
		String positionDateStr = props.getProperty("portfolio-date");
		Date positionDate = ws.getDate();
		if (positionDateStr != null) {
			try {
				positionDate = DATE_FORMAT.parseDateTime(positionDateStr).toDate();
			} catch (IllegalArgumentException e) {
				// Unlike the other two entry points, a malformed date is only logged here, and the
				// workspace date stays in use.
				LOG.debug("Invalid date string format passed for key PROP_PORTFOLIO_DATE, using workspace date instead");
			}
		}
		String batchGroup = props.getProperty("batch-group");
		String clientIdMap = props.getProperty("client-id-map");
		String reportProcessor = props.getProperty("report-processor");
		String outputDir = props.getProperty("output-dir");
		
		if (ws == null || assetSets == null || assetSets.isEmpty() || clientIdMap == null
				|| instrumentLookupMaps == null || instrumentLookupMaps.isEmpty()
				|| StringUtils.isAnyBlank(portfolioName, batchGroup)) {
			throw new AxiomaRiskPayloadCreationException(
					String.format("One of the required fields for createPayloadFromWorkspace is empty: "
							+ "Portfolio Name: [%s], Workspace: [%s], Batch Group: [%s],"
							+ " Asset Sets: [%s], Client ID Map: [%s], Instrument Lookup Maps: [%s]",
							portfolioName, ws, batchGroup, assetSets, clientIdMap, instrumentLookupMaps));
		}
		
		validatePortfolioName(portfolioName);
		
		AssetMap clientIdAssetMap = ws.getAssetMap(clientIdMap);
		if (clientIdAssetMap == null && !clientIdMap.equalsIgnoreCase(ws.getPrimaryIdentifier())) {
			throw new AxiomaRiskPayloadCreationException("No asset map found for Client ID Map named: " + clientIdMap);
		}

		// A LinkedHashSet keeps the first-seen order across asset sets and drops equal positions,
		// so an asset found in two sets is written once when its two positions are equal.
		Set<AxiomaRiskPosition> positions = new LinkedHashSet<>();

		mapIdToAssetMapMap = new HashMap<>();
		assetMapToInstrumentLookupKeyMap = new HashMap<>();
		String wsPrimaryIdentifier = ws.getPrimaryIdentifier();
		
		for (AssetSet assetSet : assetSets) {
			for (Asset asset : assetSet.getAssets()) {
				AxiomaRiskPosition arp = createRiskPositionForAsset(asset, ws, instrumentLookupMaps, portfolioName,
						positionDate, clientIdAssetMap, wsPrimaryIdentifier);
				if (arp != null) {
					positions.add(arp);
				}
			}
		}
		
		// No quantity is set on these positions and no attribute file is produced.
		return createPayload(portfolioName, positionDate, batchGroup, reportProcessor, positions, outputDir);
	}

	/**
	 * Create risk position from an asset
	 */
	private AxiomaRiskPosition createRiskPositionForAsset(Asset asset, Workspace ws,
			List<String> instrumentLookupMaps, String portfolioName,
			Date positionDate, AssetMap clientIdAssetMap, String wsPrimaryIdentifier) {

		// A null return means the asset is left out of the payload: either its client id is not
		// uniquely mapped or no instrument lookup could be built.
		AxiomaRiskPosition arp = new AxiomaRiskPosition();

		// client_id
		if (clientIdAssetMap != null && !isOTC(asset, ws)) {
			String[] clientIdMappings = clientIdAssetMap.getAssetMappings(asset);
			// Zero mappings and more than one mapping both drop the asset, because a client id
			// must identify exactly one row.
			if (clientIdMappings.length != 1) {
				LOG.debug("Asset " + asset + " was dropped since not found in clientIdAssetMap or was not unique");
				return null;
			} else {
				arp.setClientId(clientIdMappings[0]);
			}
		} else {
			// Assets in the CLIENT GIVEN set, or runs without a client id map, use the asset
			// identity as the client id.
			arp.setClientId(asset.getIdentity());
		}

		// portfolio
		arp.setPortfolio(portfolioName);

		// position_date
		arp.setPositionDate(stringForDate(positionDate));

		// instrument_lookup
		String lookupStr = getInstrumentLookupStr(asset, instrumentLookupMaps, ws, wsPrimaryIdentifier);
		// An empty lookup string means every configured lookup map failed for this asset.
		if (StringUtils.isEmpty(lookupStr)) {
			LOG.debug("Asset " + asset + " was dropped since not found in instrumentLookupMaps");
			return null;
		} else {
			arp.setInstrumentLookup(lookupStr);
		}

		// currency
		arp.setQuantityCurrency(ws.getBaseCurrencyCode());

		// strip all commas from the description
		arp.setDescription(asset.getDescription().replaceAll(",", ""));

		return arp;
	}

	private String getInstrumentLookupStr(Asset asset, List<String> instrumentLookupMaps, Workspace ws,
			String wsPrimaryIdentifier) {
		String result = "";
		// Cash is checked first, so a cash asset that is also in the CLIENT GIVEN set still gets a
		// currency lookup.
		if (asset.isCash()) {
			result = getInstrumentLookupStrForCashAsset(asset, instrumentLookupMaps, ws, wsPrimaryIdentifier);
		} else if (isOTC(asset, ws)) {
			// OTC assets skip the lookup maps and are identified by their own identity, e.g.
			// identity X7 gives "ClientGiven=X7".
			result = "ClientGiven=" + asset.getIdentity();
		} else {
			result = getInstrumentLookupStrForNonCashAsset(asset, instrumentLookupMaps, ws, wsPrimaryIdentifier);
		}
		return result;
	}

	private String getInstrumentLookupStrForCashAsset(Asset asset, List<String> instrumentLookupMaps, Workspace ws,
			String wsPrimaryIdentifier) {
		Group currencyGroup = ws.getGroup("Currency");
		String result = "";
		// The currency group must be a text group that contains the asset; otherwise the code
		// falls back to the identity pattern below.
		if (currencyGroup != null && Group.isTextUnitGroup(currencyGroup) && currencyGroup.containsAsset(asset)) {
			String currencyCode = ((TextGroup) currencyGroup).getTextComposition(asset);
			// Keeps the text after the last dot, e.g. "FX.USD" gives "USD"; text with no dot is
			// kept whole, since lastIndexOf returns -1.
			currencyCode = currencyCode.substring(currencyCode.lastIndexOf('.') + 1);
			result = "Currency=" + currencyCode;
		} else {
			// Cash that is neither in the currency group nor named with "CSH_" is looked up like
			// any other asset through the lookup maps.
			if (asset.getIdentity().contains("CSH_")) {
				result = "Currency=" + getCashAssetCurrencyCode(asset);
			} else {
				result = getInstrumentLookupStrForNonCashAsset(asset, instrumentLookupMaps, ws,
						wsPrimaryIdentifier);
			}
		}
		return result;
	}

	private String getInstrumentLookupStrForNonCashAsset(Asset asset, List<String> instrumentLookupMaps, Workspace ws,
			String wsPrimaryIdentifier) {
		List<String> validInstrumentLookupKVs = new ArrayList<>();
		// Each configured map adds at most one key=value pair, in list order; the map's AssetMap
		// and key are computed on first use and then read from the caches.
		for (String mapId : instrumentLookupMaps) {
			String key = null;
			AssetMap assetMap = mapIdToAssetMapMap.get(mapId);
			if (assetMap == null) {
				assetMap = ws.getAssetMap(mapId);
				mapIdToAssetMapMap.put(mapId, assetMap);
				key = getInstrumentLookupKeyForAssetMap(assetMap, wsPrimaryIdentifier);
				assetMapToInstrumentLookupKeyMap.put(assetMap, key);
			} else {
				key = assetMapToInstrumentLookupKeyMap.get(assetMap);
			}
			String value = getInstrumentLookupValueForAsset(asset, wsPrimaryIdentifier, key, assetMap);
			// A map that has no unique mapping for this asset adds no pair, so the others still
			// contribute.
			if (key != null && value != null) {
				String keyValuejoined = key + "=" + value;
				validInstrumentLookupKVs.add(keyValuejoined);
			}
		}
		// Pairs are joined with ";", e.g. CUSIP and ISIN maps giving values a and b produce
		// "CUSIP=a;ISIN=b"; if no map yields a value the result is "", and the asset is dropped.
		String result = String.join(";", validInstrumentLookupKVs);
		return result;
	}

	/**
	 * Translates a map's identity into a lookup key; a null map, such as an id the workspace does
	 * not know, uses the primary identifier name instead.
	 */
	protected String getInstrumentLookupKeyForAssetMap(AssetMap assetMap, String wsPrimaryIdentifier) {
		String key;
		if (assetMap != null) {
			key = assetMap.getIdentity();
			// Strips a leading "market." and a trailing " Map", e.g. "market.ISIN Map" becomes
			// "ISIN".
			if (key.startsWith("market.")) {
				key = key.substring(key.indexOf('.') + 1);
			}
			if (key.endsWith(" Map")) {
				key = key.substring(0, key.lastIndexOf(" Map"));
			}
		} else {// defaults to workspace primary identifier
			key = wsPrimaryIdentifier;
		}
		String axiomaLookupKey;
		// The first matching substring wins, ignoring case, so a name containing both CUSIP and
		// ISIN maps to CUSIP; a name that matches none becomes ClientGiven.
		if (StringUtils.containsIgnoreCase(key, "CUSIP")) {
			axiomaLookupKey = "CUSIP";
		} else if (StringUtils.containsIgnoreCase(key, "SEDOL")) {
			axiomaLookupKey = "SEDOL";
		} else if (StringUtils.containsIgnoreCase(key, "ISIN")) {
			axiomaLookupKey = "ISIN";
		} else if (StringUtils.containsIgnoreCase(key, "Ticker")) {
			axiomaLookupKey = "TICKER";
		} else if (StringUtils.containsIgnoreCase(key, "Currency")) {
			axiomaLookupKey = "CURRENCY";
		} else if (StringUtils.containsIgnoreCase(key, "AxiomaId") || StringUtils.containsIgnoreCase(key, "Axioma Id")) {
			axiomaLookupKey = "MODELDB_ID";
		} else {
			axiomaLookupKey = "ClientGiven";
		}
		return axiomaLookupKey;
	}

	private String getInstrumentLookupValueForAsset(Asset asset, String wsPrimaryIdentifier,
			String lookupKey, AssetMap assetMap) {
		String value = null;
		// The translated key is compared with the workspace primary identifier name; on a match,
		// or when there is no map, the asset identity itself is the value.
		if (assetMap != null && !lookupKey.equals(wsPrimaryIdentifier)) {
			String[] mappings = assetMap.getAssetMappings(asset);
			// As with client ids, only a single unambiguous mapping is used; zero or several leave
			// the value null.
			if (mappings.length == 1) {
				value = mappings[0];
			}
		} else {
			value = asset.getIdentity();
		}
		// Model ids get a D prefix; the char is concatenated onto the string, e.g. "123" becomes
		// "D123".
		if (lookupKey.equals("MODELDB_ID") && value != null) {
			value = 'D' + value;
		}
		return value;
	}

	private boolean isOTC(Asset asset, Workspace ws) {
		// An asset is OTC only when the workspace has an asset set named CLIENT GIVEN and that set
		// contains it.
		AssetSet clientGivenSet = ws.getAssetSet("CLIENT GIVEN");
		return clientGivenSet != null && clientGivenSet.containsAsset(asset);
	}

	private String getCashAssetCurrencyCode(Asset asset) {
		String cashAsset = asset.getIdentity();
		// Takes the text after "CSH_" up to the last two characters, e.g. identity "CSH_EUR__"
		// gives "EUR"; it relies on the identity ending in two trailing characters after the code.
		int startIndex = cashAsset.indexOf("CSH_") + "CSH_".length();
		int endIndex = cashAsset.length() - "__".length();
		String currencyCode = cashAsset.substring(startIndex, endIndex);
		return currencyCode;
	}

	/**
	 * Create the portfolio risk payload from dates and positions.
	 */
	protected File createPayload(String portfolioName, Date positionDate, String batchGroup, 
			String reportProcessor, Set<AxiomaRiskPosition> positions, String outputDir) {
		// Files-based and asset-set payloads carry no position attributes, so holdings and
		// workspace are passed as null.
		return createPayload(portfolioName, positionDate, batchGroup, reportProcessor,
				positions, null, null, null, outputDir);
	}
	
	/**
	 * Create the portfolio risk payload from dates and positions, plus position attributes.
	 */
	protected File createPayload(String portfolioName, Date positionDate, String batchGroup, 
			String reportProcessor, Set<AxiomaRiskPosition> positions, Collection<String> positionAttributes,
			Holdings holdings, Workspace ws, String outputDir) {
		// At least one position must survive the mapping; an empty set aborts before any file is
		// written.
		if (positions == null || positions.isEmpty()) {
			throw new AxiomaRiskPayloadCreationException("Cannot create payload with empty or invalid positions");
		}

		ZipOutputStream out = null;
		try {
			File fileOutputDir = null;
			// A blank output dir resolves to an Axioma-Risk-Payload folder under the Axioma
			// portfolio data directory.
			if (StringUtils.isBlank(outputDir)) {
				fileOutputDir = new File(AxiomaFilePaths.getAxiomaPortfolioDataDirStr(), "Axioma-Risk-Payload"); 
			} else {
				fileOutputDir = new File(outputDir); 
			}
			
			if (!fileOutputDir.exists()) {
				// Create directory
				fileOutputDir.mkdirs();
			}
			// The mkdirs result is not checked, so this test catches both a failed create and an
			// existing path that is a plain file.
			if (!fileOutputDir.isDirectory()) {
				throw new AxiomaRiskPayloadCreationException("Directory does not exist: " + outputDir);
			}
			
			boolean includePositionAttributes = positionAttributes != null && !positionAttributes.isEmpty();
			
			// The loose CSVs are written first and then copied into the zip; entry order is
			// payload, portfolios, positions, then attributes.
			File payloadCsv = createPayloadCsv(portfolioName, positionDate,
					batchGroup, reportProcessor, includePositionAttributes, fileOutputDir);
			File portfoliosCsv = createPortfoliosCsv(portfolioName, positionDate, fileOutputDir);
			File positionsCsv = createPositionsCsv(portfolioName, positionDate,
					positions, fileOutputDir);
			
			String portfolioNameUnderscoreDate = portfolioNameWithUnderscoreDate(portfolioName, positionDate);
			String payloadZipName = PAYLOAD_ZIP_PREFIX + portfolioNameUnderscoreDate + ".zip";
			File payloadZip = new File(fileOutputDir, payloadZipName);
			// The zip is named Payload_<portfolio>_<yyyyMMdd>.zip, so a rerun for the same
			// portfolio and date overwrites the earlier zip in this directory.
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(payloadZip)));
			writeCsvFileToZipOutputStream(payloadCsv, out);
			writeCsvFileToZipOutputStream(portfoliosCsv, out);
			writeCsvFileToZipOutputStream(positionsCsv, out);
			// The attributes CSV is only built when attribute names were supplied, matching the
			// PositionsAttributes row written into the payload CSV.
			if (includePositionAttributes) {
				File positionAttrsCsv = createPositionAttributesCsv(portfolioName,
						positionDate, positions, positionAttributes, holdings, ws, fileOutputDir);
				writeCsvFileToZipOutputStream(positionAttrsCsv, out);
				positionAttrsCsv.delete();
			}
			// The CSVs are deleted only after every zip entry has been written; an IOException
			// leaves the CSVs written so far in the directory.
			payloadCsv.delete();
			portfoliosCsv.delete();
			positionsCsv.delete();
			return payloadZip;
		} catch (IOException e) {
			throw new AxiomaRiskPayloadCreationException("Error in creating payload zip", e);
		} finally {
			// The zip is closed here, after the return value is computed but before the caller
			// receives the file, so its central directory is complete when the caller reads it.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LOG.warn("Error in closing the zip output stream", e);
				}
			}
		}
	}
	
	/**
	 * Upload the payload zip to the upload location on the SFTP server.
	 */
	public void uploadPayload(File payloadZip, String hostname, String username, String password,
			int port, int timeout) {
		ChannelSftp channelSftp = null;
		try {
			// The timeout argument is in seconds and is converted to the milliseconds JSch
			// expects.
			channelSftp = connectToSftp(username, password, hostname, port, timeout * 1000);
			String folder = getUploadLocation();
			// Changes into the configured remote folder, so the zip is stored there under its
			// local file name.
			channelSftp.cd(folder);
			try (InputStream payloadIn = new FileInputStream(payloadZip)) {
				channelSftp.put(payloadIn, payloadZip.getName());
			}
		} catch (JSchException e) {
			// handleConnectionError always throws, so a connection failure ends the upload with an
			// AxiomaRiskConnectionException.
			handleConnectionError(e, hostname);
		} catch (SftpException e) {
			throw new AxiomaRiskPayloadUploadException("Error in uploading the zip file: " + payloadZip, e);
		} catch (FileNotFoundException e) {
			throw new AxiomaRiskPayloadUploadException("Zip file not found on remote: " + payloadZip, e);
		} catch (IOException e) {
			throw new AxiomaRiskPayloadUploadException("Error in reading the zip file: " + payloadZip, e);
		} finally {
			// Close the connection - if connection was successful
			closeSftpConnection(channelSftp);
		}
	}
	
	/*
	 * Retrieve the upload location from resources/AxiomaRiskConfig.properties if it exists.
	 */
	private String getUploadLocation() {
		// Starts from the default and is replaced only when the properties resource exists and
		// defines uploadLocation.
		String result = AxiomaRiskConnector.DEFAULT_UPLOAD_LOCATION;
		java.util.Properties props = new java.util.Properties();
		
		// The resource is read from the classpath on every upload; a missing resource yields a
		// null stream and keeps the default.
		try (InputStream fis = this.getClass().getResourceAsStream("/resources/AxiomaRiskConfig.properties")) {
			if (fis != null) {
				props.load(fis);
				String uploadLocation = props.getProperty("uploadLocation");
				if (uploadLocation != null) {
					result = uploadLocation;
					LOG.debug("Using AxiomaRiskConfig.properties upload location: " + uploadLocation);
				}
			}
		} catch (Exception e) {
			LOG.warn("AxiomaRiskConfig.properties file was either missing or not properly loaded, ", e);
		}
		return result;
	}
	
	/**
	 * Attempts to connect to the SFTP server with the given credentials.
	 * No files are uploaded upon success.
	 */
	public void testConnection(String hostname, String username, String password, int port, int timeout) {
		ChannelSftp channelSftp = null;
		try {
			// This timeout is passed to JSch unscaled, so here it is taken as milliseconds.
			channelSftp = connectToSftp(username, password, hostname, port, timeout);
		} catch (JSchException e) {
			handleConnectionError(e, hostname);
		} finally {
			// Close the connection - if connection was successful
			closeSftpConnection(channelSftp);
		}
	}

	protected ChannelSftp connectToSftp(String username, String password, String hostname, int port, int timeout)
			throws JSchException {
		JSch jsch = new JSch();
		// Host keys are checked against this known-hosts file.
		jsch.setKnownHosts(KNOWN_HOSTS_FILE);
		
		Session session = jsch.getSession(username, hostname, port);
		session.setPassword(password);
		
		java.util.Properties config = new java.util.Properties();
		// With strict checking, a host whose key is not in the known-hosts file fails to connect
		// with a JSchException.
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		session.connect(timeout);
		Channel channel;
		// If the sftp channel cannot be opened, the already connected session is disconnected
		// before rethrowing; on success the caller owns both and must close them through
		// closeSftpConnection.
		try {
			channel = session.openChannel("sftp");
			channel.connect(timeout);
		} catch (JSchException e) {
			session.disconnect();
			throw e;
		}
		
		ChannelSftp channelSftp = (ChannelSftp) channel;
		return channelSftp;
	}
	
	private void handleConnectionError(JSchException e, String hostname) {
		String errorMsg = null;
		// Errors are classified by message text: Auth fail, then UnknownHostException, and any
		// other error is reported as a timeout.
		if (e.getMessage().startsWith("Auth fail")) {
			errorMsg = "Authentication failed.";
		} else if (e.getMessage().contains("UnknownHostException")) {
			errorMsg = "Unknown host: " + hostname;
		} else {
			errorMsg = "Connection attempt timed out.";
		}
		throw new AxiomaRiskConnectionException(errorMsg, e);
	}
	
	protected void closeSftpConnection(ChannelSftp channel) {
		if (channel != null) {
			// Disconnecting the channel alone leaves the session open, so the session is fetched
			// from the channel and disconnected as well; a null channel means the connection never
			// succeeded.
			channel.disconnect();
			try {
				channel.getSession().disconnect();
			} catch (JSchException e) {
				LOG.warn("Error in closing the SFTP session", e);
			}
		}
	}
	
	private void validatePortfolioName(String portfolioName) {
		// e.g. "Fund-A&B_1" passes and "Fund A" fails because of the space; the empty string also
		// matches, but every caller rejects blank names first.
		if (!portfolioName.matches("[\\w&-]*")) { // alphanumeric, _, -, or &
			throw new AxiomaRiskPayloadCreationException("Portfolio Name contains invalid characters: " + portfolioName);
		}
	}
	
	protected File createPayloadCsv(String portfolioName, Date positionDate, String batchGroup,
			String reportProcessor, boolean includePositionAttributes, File outputDir) throws IOException {
		
		// Main payload file is named:
		// Payload_portfolioName_yyyyMMdd.csv
		
		String portfolioNameUnderscoreDate = portfolioNameWithUnderscoreDate(portfolioName, positionDate);
		String fileName = PAYLOAD_CSV_PREFIX + portfolioNameUnderscoreDate + ".csv";
		File filePath = new File(outputDir, fileName);
		
		try (CSVWriter writer = getCSVWriter(filePath)) {
			// Event lines
			writer.writeNext(new String[] { "#DeletePortfolioForCurrentDate=Y" }, false);
			writer.writeNext(new String[] { "#QueueReports=Y" }, false);
			writer.writeNext(new String[] { "#PollJobs=Y" }, false);
			writer.writeNext(new String[] { "#BreakOnError=N" }, false);
			if (StringUtils.isNotBlank(batchGroup)) {
				writer.writeNext(new String[] { "#BatchName=" + batchGroup }, false);
			}
			if (StringUtils.isNotBlank(reportProcessor)) {
				writer.writeNext(new String[] { "#ReportProcessor=" + reportProcessor }, false);
			}
			// The import table names its sibling CSVs with the same prefixes and portfolio_date
			// suffix that the create*Csv methods use, so those names must stay in step.
			writer.writeNext(new String[] { "ImportDataType", "ImportFilePath" }, false);
			writer.writeNext(new String[] { "PortfoliosToRunInBatch", PORTFOLIOS_CSV_PREFIX
					+ portfolioNameUnderscoreDate + ".csv" }, false);
			writer.writeNext(
					new String[] { "Positions", POSITIONS_CSV_PREFIX + portfolioNameUnderscoreDate + ".csv" }, false);
			if (includePositionAttributes) {
				writer.writeNext(
						new String[] { "PositionsAttributes", 
								POSITIONS_ATTRIBUTES_CSV_PREFIX + portfolioNameUnderscoreDate + ".csv" }, false);
			}
			
			return filePath;
		}
	}
	
	protected File createPortfoliosCsv(String portfolioName, Date positionDate, File outputDir) throws IOException {
		
		// Portfolios to run in batch file is named:
		// PortfoliosToRunInBatch_portfolioName_yyyyMMdd.csv
		
		String portfolioNameUnderscoreDate = portfolioNameWithUnderscoreDate(portfolioName, positionDate);
		String fileName = PORTFOLIOS_CSV_PREFIX + portfolioNameUnderscoreDate + ".csv";
		File filePath = new File(outputDir, fileName);
		
		try (CSVWriter writer = getCSVWriter(filePath)) {
			writer.writeNext(new String[] { "PortfolioName", "Date" }, false);
			// Exactly one header row and one data row: the portfolio name and its date in
			// yyyyMMdd.
			writer.writeNext(new String[] { portfolioName, DATE_FORMAT.print(new DateTime(positionDate)) }, false);
			return filePath;
		}
	}
	
	protected File createPositionsCsv(String portfolioName, Date positionDate,
			Set<AxiomaRiskPosition> positions, File outputDir) throws IOException {
		
		// Positions file is named:
		// Positions_portfolioName_yyyyMMdd.csv
		
		String portfolioNameUnderscoreDate = portfolioNameWithUnderscoreDate(portfolioName, positionDate);
		String fileName = POSITIONS_CSV_PREFIX + portfolioNameUnderscoreDate + ".csv";
		File filePath = new File(outputDir, fileName);

		try (CSVWriter writer = getCSVWriter(filePath)) {
			writer.writeNext(new String[] { "Portfolio", "PositionDate", "ClientId", "InstrumentLookup", "Quantity",
					"QuantityScale", "QuantityCurrency", "Description", "ProxyLookup", "ProxyQuantity",
					"ProxyQuantityScale", "ProxyQuantityCurrency" }, false);
			for (AxiomaRiskPosition p : positions) {
				// Cells 0 to 11 follow the header order above; the array length comes from
				// AxiomaRiskPosition.NUM_FIELDS.
				String[] line = new String[AxiomaRiskPosition.NUM_FIELDS];
				// The portfolio column always uses the argument, not the position's own portfolio
				// field, so positions parsed from files are written under the requested name.
				line[0] = portfolioName;
				line[1] = p.getPositionDate();
				line[2] = p.getClientId();
				line[3] = p.getInstrumentLookup();
				line[4] = p.getQuantity();
				line[5] = p.getQuantityScale();
				line[6] = p.getQuantityCurrency();
				line[7] = p.getDescription();
				line[8] = p.getProxyLookup();
				line[9] = p.getProxyQuantity();
				line[10] = p.getProxyQuantityScale();
				line[11] = p.getProxyQuantityCurrency();
				writer.writeNext(line, false);
			}
			return filePath;
		}
	}
	
	protected File createPositionAttributesCsv(String portfolioName, Date positionDate, Set<AxiomaRiskPosition> positions,
			Collection<String> positionAttributes, Holdings holdings, Workspace ws, File outputDir) throws IOException {
		
		// Position attributes file is named:
		// PositionsAttributes_portfolioName_yyyyMMdd.csv
		
		String portfolioNameUnderscoreDate = portfolioNameWithUnderscoreDate(portfolioName, positionDate);
		String fileName = POSITIONS_ATTRIBUTES_CSV_PREFIX + portfolioNameUnderscoreDate + ".csv";
		File filePath = new File(outputDir, fileName);
	
		// Long format: one row per attribute per position, written with the same writer settings
		// as the other CSVs.
		try(CSVWriter writer = getCSVWriter(filePath)) { 
			writer.writeNext(new String[] { "Portfolio", "PositionDate", "ClientId", "Attribute", "Value" }, false);
			for (String positionAttribute : positionAttributes) {
				Group group = ws.getGroup(positionAttribute);
				// Attribute names with no workspace group, or whose group is an InternalRef,
				// produce no rows.
				if (group != null && !(group instanceof InternalRef)) {
					String attributeValue = null;
					for (AxiomaRiskPosition p : positions) {
						String[] line = new String[5];
						line[0] = portfolioName;
						line[1] = p.getPositionDate();
						line[2] = p.getClientId();
						line[3] = positionAttribute;
						// The asset is found again by the identity that createPayloadFromPortfolio
						// stored on each position.
						Asset asset = ws.getAsset(p.getIdentity());
						// Text groups give their text value; other groups give their numeric
						// composition as Double.toString, e.g. 0.25 gives "0.25".
						if (Group.isTextUnitGroup(group)) {
							attributeValue = ((TextGroup) group).getTextComposition(asset);
						} else {
							attributeValue = Double.toString(group.getComposition(asset));
						}
						line[4] = attributeValue;
						// A null text value skips the row for that position.
						if (attributeValue != null) {
							writer.writeNext(line, false);
						}
					}
				}
			}
		}
		return filePath;
	}
	
	private CSVWriter getCSVWriter(File filePath) throws IOException {
		// Comma separator, double-quote quote character and CRLF line endings, shared by every CSV
		// in the payload.
		return new CSVWriter(new FileWriter(filePath), ',', '\"', "\r\n");
	}
	
	private void writeCsvFileToZipOutputStream(File csvFile, ZipOutputStream out) throws IOException {
		// Entries are named by the bare file name, so the zip is flat; putNextEntry also closes
		// the previous entry.
		out.putNextEntry(new ZipEntry(csvFile.getName()));
		Files.copy(csvFile.toPath(), out);
		out.flush();
	}

	/**
	 * Returns portfolioName_yyyyMMdd
	 */
	private String portfolioNameWithUnderscoreDate(String portfolioName, Date date) {
		// e.g. portfolio "Growth" gives "Growth_" followed by the date in yyyyMMdd, the suffix
		// shared by every payload file name.
		return portfolioName + "_" + stringForDate(date);
	}
	
	/**
	 * Returns date in yyyyMMdd format as a string
	 */
	private String stringForDate(Date date) {
		// The Date is wrapped in a Joda DateTime in the default time zone before being printed as
		// yyyyMMdd.
		return DATE_FORMAT.print(new DateTime(date));
	}
}
