package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider {

	/**
	 * Header information for one file column. A null array entry means the column is ignored.
	 */
	private class RskColumnInfo {
		public String name;
		public String desc;
		public String type;
		public String unit;
		public Group group;
		public AssetSet set;
	}

	// Stores all of the objects that were created as a result of this
	// assemble
	private List<ReferencedElement> createdObjects_ = null;
	private Properties props_;
	private boolean lookupMissingAssets_ = false;
	private Map<String, AxiomaCurrencyObjects> currencyMap = null;
	private Map<String, AxiomaCurrencyObjects> nextCurrencyMap = null;
	private boolean betaFileExists_ = false;
	private Set<Asset> periodAssetSet;
	private Set<Asset> nextPeriodAssetSet;
	private Map<Asset, String> nextPeriodAssetCurrencyMap_;
	private AssetMap assetMap = null;
	private boolean missingAssetWarn = false;

	private DefaultIdmHandler idmHandler = new DefaultIdmHandler();
	private Set<Asset> assetsNotCovered = new HashSet<Asset>();

	/**
	 * Data lines of the attribute and beta files, keyed by asset name.
	 */
	private Map<String, DelimitedLine> attData = new HashMap<String, DelimitedLine>();
	private Map<String, DelimitedLine> betData = new HashMap<String, DelimitedLine>();
	/**
	 * When set, the data lines of each file are kept in attData or betData.
	 */
	private boolean isSaveFileData = true;

	/**
	 * Column information of the attribute and beta files
	 */
	private RskColumnInfo[] attColumnInfo = null;
	private RskColumnInfo[] bettColumnInfo = null;

	/** Groups holding local prices and asset currency codes */
	private SimpleGroup localPricesGroup = null;
	private ITextGroup assetCurrencyTextGroup = null;

	// The following variables keep track of the column positions of data in
	// the attribute files
	// They are set from the header of each file
	private int currencyColumnInAttFile = -1;

	/**
	 * A value of -1 means the column is absent.
	 */
	private int currencyColumnInNextAtt = -1;
	private int priceColumnInNextAtt = -1;

	/**
	 * Parse a future period attribute line of a BarraOne V3-Format
	 * attribute file.
	 * 
	 * @param line
	 *            The line to parse.
	 * @param isPreProcess
	 *            Indicates if the parse is happening in the pre-process or parse
	 *            phase.
	 * @param lineNum
	 *            The line Number.
	 * @param fileURL
	 *            The file URL containing the line.
	 * @param isAddAsset
	 *            Indicates If asset should be added to the index. Assets are only
	 *            added to the index in the Pre-Processing phase.
	 * @param asset
	 *            The asset to add if isAddAsset is true.
	 * 
	 */
	private void parseNextPeriodAttributeV3Line(DelimitedLine line, boolean isPreProcess, int lineNum, String fileURL,
			boolean isAddAsset, Asset asset) throws DAOProcessingException {

		// Same delimiter as the file parser, passed to the identifier lookups.
		String delimiter = "|";

		// Get identifier map to use for mapping readIdentifier().
		String identifierMap = props_.getProperty("use-map");

		String currentAssetName = line.getCellTrim(0);
		Asset currentAsset = null;

		// Look up the asset of this line.
		String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
				fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, isPreProcess);
		if (availableAssetId != null) {
			currentAsset = retrieveAsset(workspace_, assetMap, delimiter, daoCalledWithoutPreProcess_, availableAssetId,
					lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap);
		}

		// Next-period prices are handled only when a currency column has been found in the
		// next-period attribute file.
		if (currencyColumnInNextAtt >= 0) {
			String assetcurrency = line.getCellTrim(currencyColumnInNextAtt);
			if (assetcurrency != null && currentAsset != null) {
				nextPeriodAssetCurrencyMap_.put(currentAsset, assetcurrency);
			}
			if (currentAsset != null) {
				nextPeriodAssetSet.add(currentAsset);
			}
			// A non-null next-period currency map means next-period exchange rates are available.
			boolean nextCurrencyFileExists = nextCurrencyMap != null;

			try {

				String unconvertedAssetValue = line.getCellTrim(priceColumnInNextAtt);

				// An empty price is treated as 1 for cash assets and for lines whose asset could
				// not be resolved.
				if (unconvertedAssetValue.equals("")
						&& (currentAsset == null || (currentAsset != null && currentAsset.isCash()))) {
					// Cash assets does not have a price so assign as 1
					unconvertedAssetValue = "1";
				}

				double valueBeforeConversion = Double.parseDouble(unconvertedAssetValue);

				// No currency file
				if (!nextCurrencyFileExists && currentAsset != null) {
					// Without exchange rates the price is stored unconverted.
					workspace_.getGroup("Next Period " + priceGroupId).setComposition(currentAsset,
							valueBeforeConversion);

					// The price key is the resolved id, then the identifier-map entry for the raw
					// name, then the raw name itself.
					String id = availableAssetId != null ? availableAssetId
							: ((idmMap_.containsKey(currentAssetName)) ? idmMap_.get(currentAssetName) : currentAssetName);

					workspace_.getNextPeriodBasePrices().put(id, valueBeforeConversion);
				} else if (nextCurrencyFileExists) {
					AxiomaCurrencyObjects nextCurrencyInformation = nextCurrencyMap
							.get(assetcurrency);

					if (assetcurrency == null) {
						preProcessSuccess_ = false;
						handleFatalError(DAOMessages.getMessage(1010, "Currency Code " + assetcurrency
								+ " does not exist in the Exchange Rate File", lineNum, fileURL));
					}

					// Converted prices are only stored outside the pre-processing phase
					if (!isPreProcess) {
						double currentExchangeRate = nextCurrencyInformation.getExchangeRate();
						// For example, 20.0 at a rate of 0.8 gives 16.0.
						double assetValue = valueBeforeConversion * currentExchangeRate;
						if (currentAsset != null) {
							workspace_.getGroup("Next Period " + priceGroupId).setComposition(currentAsset,
									assetValue);
						}

						String id = availableAssetId != null ? availableAssetId
								: ((idmMap_.containsKey(currentAssetName)) ? idmMap_.get(currentAssetName)
										: currentAssetName);

						id = (id == null) ? currentAssetName : id;

						workspace_.getNextPeriodBasePrices().put(id, assetValue);
					}

				}

			} catch (NumberFormatException e) {
				String message = DAOMessages.getMessage(1015, line.getCell(priceColumnInNextAtt), lineNum, fileURL);
				handleAxiomaError(message, isPreProcess, isDebugEnabled());
			}
		}
	}

	/**
	 * Parse a BarraOne V3-Format Attribute or Beta files containing the physical
	 * attribute data for each Asset and associated covariance information.
	 * 
	 * @param is
	 *            The Input Stream containing the file to read.
	 * @param idPrefix
	 *            The prefix to prepend to historical beta group ids.
	 * @param currencyMap
	 *            Mapping between currency and rate used to convert prices
	 * @param fileURL
	 *            The name of the file to read.
	 * @throws IOException
	 *            If a read error occurs.
	 */
	private void parseAttributesV3(InputStream is, String idPrefix, Map<String, AxiomaCurrencyObjects> currencyMap,
			String fileURL, Date covarianceDate, AssetMap assetMap, Set<Asset> assetsNotCovered,
			boolean missingAssetWarn, boolean isPreProcess, DefaultIdmHandler idmHandler)
			throws IOException, DAOProcessingException {

		// Reset for each file; assets are added only for columns that have no group or set.
		periodAssetSet = new LinkedHashSet<Asset>();

		// A null currency map means there is no exchange rate file, and no local price or currency
		// groups are set up.
		boolean currencyFileExists = currencyMap != null;

		if (currencyFileExists) {

			localPricesGroup = createLocalPricesGroup(covarianceDate, isPreProcess);

			assetCurrencyTextGroup = createAssetCurrencyGroup(covarianceDate, isPreProcess);

		}

		// Track the asset column.
		int identifierColumn = -1;

		// Create the LineParser
		LineParser lp = new LineParser(is);
		// Trailing empty fields are kept so that cell indices match header column positions.
		lp.setIncludeEmptyTrailingFields(true);
		String delimiter = "|";
		lp.setDelimiter(delimiter);
		lp.setTextQualifier("\"");

		boolean finishedCreatingGroupsFromHeader = false;

		int lineNum = 0;
		DelimitedLine line = null;
		boolean bDebug = isDebugEnabled();

		while ((line = lp.getNextLine()) != null) {
			lineNum++;

			// Header rows start with "#" and carry "Name: value" in the first cell. For example,
			// "#Columns: AxiomaID" has its first whitespace run removed to give
			// "#Columns:AxiomaID", which splits into item "Columns" and value "AxiomaID".
			boolean isHeader = line.getLine().startsWith("#");
			if (isHeader) {

				String headerItem = line.getCell(0);
				headerItem = headerItem.replaceFirst("\\s+", "");
				int separator = headerItem.indexOf(":");

				String headerValue = headerItem.substring(separator + 1);

				headerItem = headerItem.substring(1, separator);

				if (headerItem.equals("DataDate")) {

					try {
						Date fileDate = AxiomaUtilities.getDate(headerValue);

						if (!(fileDate.equals(covarianceDate))) {
							String message = "The date in security attribute file is different from the date in covariance file"
									+ DAOMessages.getFileText(fileURL);
							handleAxiomaError(message, isPreProcess, bDebug);
						}
					} catch (ParseException e) {
						preProcessSuccess_ = false;
						handleFatalError(DAOMessages.getMessage(1012, lineNum, fileURL));
					}

				}

				else if (headerItem.equals("Columns")) {

					String[] cells = line.getCells();
					// The first cell still holds the header prefix, so it is replaced by the value
					// after the colon and column 0 lines up with the data.
					cells[0] = headerValue;
					// Type and Unit rows index this array by position, so they must come after the
					// Columns row.
					attColumnInfo = new RskColumnInfo[line.getNumCells()];

					for (int i = 0; i < cells.length; i++) {
						attColumnInfo[i] = null;

						// The identifier column gets no column info, so its cells are never
						// written to a group or set.
						if (cells[i].equals("AxiomaID")) {
							identifierColumn = i;
						} else if (cells[i].length() > 0) {
							attColumnInfo[i] = new RskColumnInfo();

							// For beta (.bet) files and historical beta columns, prefix
							// group ids because several beta columns share the same
							// column names, which can also occur in sec files.

							if (cells[i].equals("Historical Beta")
									|| FilenameUtils.getExtension(fileURL).equals("bet")) {
								// In .bet files the else branch is never reached, so a "Currency"
								// column there is prefixed and not recorded as the currency
								// column.
								cells[i] = idPrefix + cells[i];
							} else if (cells[i].equals("Currency")) {
								currencyColumnInAttFile = i;
							}

							attColumnInfo[i].name = cells[i];

						}
					}
				} else if (headerItem.equals("Type")) {

					String[] cells = line.getCells();

					for (int i = 0; i < cells.length; i++) {
						if (attColumnInfo[i] != null) {
							if (cells[i].length() > 0) {
								attColumnInfo[i].type = cells[i];
							} else {
								// An empty Type or Unit cell drops the column from further
								// processing.
								attColumnInfo[i] = null;
							}
						}
					}
				} else if (headerItem.equals("Unit")) {
					String[] cells = line.getCells();

					for (int i = 0; i < cells.length; i++) {
						if (attColumnInfo[i] != null) {
							if (cells[i].length() > 0) {
								attColumnInfo[i].unit = cells[i];
							} else {
								attColumnInfo[i] = null;
							}
						}
					}
				}
			} else {
				// Groups and sets are set up once, at the first data line, after all header rows
				// have been read.
				if (!finishedCreatingGroupsFromHeader) {
					if (identifierColumn < 0) {
						preProcessSuccess_ = false;
						handleFatalError("Data section before header is complete in " + fileURL);
					}

					for (int i = 0; i < attColumnInfo.length; i++) {
						RskColumnInfo column = (RskColumnInfo) attColumnInfo[i];
						if (column != null) {
							if (column.desc == null) {
								column.desc = column.name;
							}

							if (column.type == null) {
								String message = "Missing type for column " + column.name + " in " + fileURL;
								handleAxiomaError(message, isPreProcess, bDebug);

								attColumnInfo[i] = null;
							} else if (column.type.equals("Attribute")) {
								if (column.unit == null) {
									String message = "Missing unit for column " + column.name + " in " + fileURL;
									handleAxiomaError(message, isPreProcess, bDebug);

									attColumnInfo[i] = null;
								} else {
									Unit unit = null;
									if (column.unit.equals("CurrencyPerShare")) {
										unit = Unit.PRICE;
										// The last CurrencyPerShare column seen becomes
										// priceGroupId. The next-period parse looks up "Next
										// Period " plus this name.
										priceGroupId = column.name;
									} else if (column.unit.equals("Currency")) {
										unit = Unit.CURRENCY;
									} else if (column.unit.equals("Percent")) {
										unit = Unit.PERCENT;
									} else if (column.unit.equals("Number")) {
										unit = Unit.NUMBER;
									} else if (column.unit.equals("Text")) {
										unit = Unit.TEXT;
									} else {
										String message = "Unsupported unit " + column.unit + " for column "
												+ column.name + " in " + fileURL;
										handleAxiomaError(message, isPreProcess, bDebug);

										attColumnInfo[i] = null;
										continue;
									}
									String groupID = column.name;
									// During pre-processing column.group and column.set stay null,
									// so every data cell falls through to the last branch of
									// parseAttributeV3Line.
									if (!isPreProcess) {

										column.group = (SimpleGroup) workspace_.getGroup(groupID);
										// An existing group is reused. A new one is created unless
										// a beta file exists and this is a "Historical Beta"
										// column outside the .bet file; that column keeps a null
										// group.
										if (column.group == null && (!(betaFileExists_)
												|| !(groupID.endsWith("Historical Beta"))
												|| FilenameUtils.getExtension(fileURL).equals("bet"))) {

											if (unit.equals(Unit.TEXT)) {
												column.group = new TextGroup(workspace_, groupID, column.desc,
														covarianceDate, unit);

											} else {
												column.group = new SimpleGroup(workspace_, groupID, column.desc,
														covarianceDate, unit);
											}

											createdObjects_.add(column.group);
										}
									}
								}
							} else if (column.type.equals("Set")) {
								String assetSetID = column.name;
								if (!isPreProcess) {
									attColumnInfo[i].set = workspace_.getAssetSet(assetSetID);

									if (attColumnInfo[i].set == null) {
										attColumnInfo[i].set = new AssetSet(workspace_, assetSetID, column.desc,
												covarianceDate);
										createdObjects_.add(attColumnInfo[i].set);
									}
								}
							} else if (column.type.equals("NA")) {
								// nothing to set up for NA columns
							} else {
								String message = "Unsupported column type " + column.type + " for column " + column.name
										+ " in " + fileURL;
								handleAxiomaError(message, isPreProcess, bDebug);

								attColumnInfo[i] = null;
							}
						}
					}

					finishedCreatingGroupsFromHeader = true;

					// parseAttributeV3Line picks column info by file extension, and attColumnInfo
					// is replaced by the next file's header, so the .bet layout is kept
					// separately.
					if (fileURL != null && fileURL.endsWith(".bet")) {
						bettColumnInfo = attColumnInfo;
					}
				}

				// Lines are stored by their trimmed first cell, so a repeated asset name replaces
				// the earlier line.
				if (finishedCreatingGroupsFromHeader && line.getNumCells() > 0) {
					// Keep the data line, then parse it.
					String currentAssetName = line.getCellTrim(0);
					if (isSaveFileData) {

						if (fileURL.endsWith(".bet")) {
							betData.put(currentAssetName, line);
						} else {
							attData.put(currentAssetName, line);
						}
					}

					parseAttributeV3Line(line, isPreProcess, lineNum, fileURL, false, null);
				}
			}
		}

	}

	/**
	 * Parse a BarraOne V3-Format Attribute line containing a physical attribute
	 * data for parse an Asset Attribute line.
	 * 
	 * @param line
	 *            The line to parse.
	 * @param isPreProcess
	 *            Indicates if the parse is happening in the pre-process or parse
	 *            phase.
	 * @param lineNum
	 *            The line Number.
	 * @param fileURL
	 *            The file URL containing the line.
	 * @param isAddAsset
	 *            Indicates if asset should be added to the index. Assets are only
	 *            added to the index in the Pre-Processing phase.
	 * @param asset
	 *            The asset to add if isAddAsset is true.
	 * 
	 */
	private void parseAttributeV3Line(DelimitedLine line, boolean isPreProcess, int lineNum, String fileURL,
			boolean isAddAsset, Asset asset) throws DAOProcessingException {
		// Get identifier map to use for mapping readIdentifier().
		String identifierMap = props_.getProperty("use-map");
		String delimiter = "|";

		boolean currencyFileExists = currencyMap != null;

		String currentAssetName = line.getCellTrim(0);

		Asset currentAsset = null;

		// The asset comes from the caller, from the identifier lookup during pre-processing, or
		// from retrieveAsset while parsing.
		if (isAddAsset) {
			currentAsset = asset;
		} else if (isPreProcess) {

			String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
					fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, true);
			// An unresolved identifier marks pre-processing as failed and skips the rest of the
			// line.
			if (availableAssetId == null) {
				preProcessSuccess_ = false;
				// If identifier is null then move onto the next line
				return;
			}

			if (assetMap != null) {
				currentAsset = assetMap.getAssetMapping(availableAssetId);
				// Any asset found in the file no longer counts as not covered.
				assetsNotCovered.remove(currentAsset);
			} else {
				currentAsset = workspace_.getAsset(availableAssetId);
				assetsNotCovered.remove(currentAsset);
				if (currentAsset == null) {
					return;
				}
			}

		} else {
			String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
					fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, isPreProcess);

			if (availableAssetId != null) {
				currentAsset = retrieveAsset(workspace_, assetMap, delimiter, daoCalledWithoutPreProcess_,
						availableAssetId, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap);
			}

			if (currentAsset == null) {
				return;
			}

		}

		for (int i = 0; i < line.getNumCells(); i++) {

			RskColumnInfo column = (fileURL != null && fileURL.endsWith(".bet")) ? bettColumnInfo[i]
					: attColumnInfo[i];

			// Empty cells are skipped, except for cash assets in columns whose name contains
			// "Price" in any case. Those cells take the value 1.
			if (column != null
					// Ignore current cell if its empty, unless it is cash
					&& (line.getCellTrim(i).length() != 0 || ((currentAsset != null && currentAsset.isCash())
							&& column != null && StringUtils.containsIgnoreCase(column.name, "Price")))) {

				if (column.group != null) {
					try {
						Group currentGroup = column.group;
						Unit currentUnit = currentGroup.getUnit();

						if (currentUnit.equals(Unit.PRICE) || currentUnit.equals(Unit.CURRENCY)) {

							String unconvertedAssetValue = line.getCellTrim(i);
							if (unconvertedAssetValue.equals("") && currentAsset.isCash()) {
								// Cash assets does not have a price so assign as 1
								unconvertedAssetValue = "1";
							}

							double valueBeforeConversion = Double.parseDouble(unconvertedAssetValue);

							if (!currencyFileExists) {
								currentGroup.setComposition(currentAsset, valueBeforeConversion);
							}

							else if (currencyFileExists) {

								// Only the column named exactly "Price" fills LocalPrices, and it
								// stores the value before conversion.
								boolean currentGroupIsPriceGroup = column.name.equals("Price");

								// Set the price group in local currency used to compute F/X Gain/Loss
								if (currentGroupIsPriceGroup) {
									this.localPricesGroup.setComposition(currentAsset, valueBeforeConversion);
								}

								// The currency code comes from the Currency column of the same
								// line.
								String assetCurrencyCode = line.getCellTrim(currencyColumnInAttFile);

								AxiomaCurrencyObjects currentCurrencyInformation = currencyMap.get(assetCurrencyCode);

								if (currentCurrencyInformation == null) {
									preProcessSuccess_ = false;
									handleFatalError(DAOMessages.getMessage(1010, "Currency Code " + assetCurrencyCode
											+ " does not exist in the Exchange Rate File", lineNum, fileURL));
								}

								// Converted values are only stored outside the pre-processing phase
								if (!isPreProcess) {
									double currentExchangeRate = currentCurrencyInformation.getExchangeRate();
									// For example, a local price of 50.0 at an exchange rate of
									// 1.25 is stored as 62.5.
									double assetValue = valueBeforeConversion * currentExchangeRate;

									currentGroup.setComposition(currentAsset, assetValue);
								}
							}
						} else if (currentUnit.equals(Unit.TEXT) && currentGroup instanceof TextGroup) {
							((TextGroup) currentGroup).setComposition(currentAsset, line.getCell(i));
						} else {
							// Other units are parsed as numbers; a bad number is reported and
							// parsing moves on to the next cell.
							currentGroup.setComposition(currentAsset, line.getCellAsDouble(i));
						}
					} catch (NumberFormatException e) {
						String message = DAOMessages.getMessage(1015, line.getCell(i), lineNum, fileURL);
						handleAxiomaError(message, isPreProcess, isDebugEnabled());
					}
				} else if (column.set != null) {
					column.set.includeAsset(currentAsset);
				} else {

					// The Currency column has no group of its own, and its code goes to the shared
					// Currency text group only when rates exist.
					if (column != null && column.name.equals("Currency")) {
						String currentCurrencyCode = line.getCellTrim(i);

						if (!isPreProcess && currencyFileExists) {
							this.assetCurrencyTextGroup.setComposition(currentAsset, currentCurrencyCode);
						}
					}

					periodAssetSet.add(currentAsset);
				}
			}

		}

	}

	/**
	 * Creates the Local Prices Group whenever necessary
	 *
	 * @param covarianceDate        {@link Date} to give the group as created
	 *                              on/open/as-of date
	 * @param preProcess            specifies whether or not we are
	 *                              performing this task in pre-processing or not
	 * @return the {@link SimpleGroup} that corresponds to Local Prices in the file
	 */
	private SimpleGroup createLocalPricesGroup(Date covarianceDate, boolean preProcess) {
		SimpleGroup localPricesGroup = null;

		// In pre-processing no group is created and null is returned.
		if (!preProcess) {
			if (isDebugEnabled()) {
				debug("adding LocalPrices group \"LocalPrices\" to workspace");
			}
			localPricesGroup = (SimpleGroup) workspace_.getGroup("LocalPrices");
			if (localPricesGroup == null) {
				localPricesGroup = new SimpleGroup(workspace_, "LocalPrices", "Price in Local Currency", covarianceDate,
						Unit.NUMBER);
				createdObjects_.add(localPricesGroup);
			}
		}
		return localPricesGroup;
	}

	/**
	 * Creates the Asset Currency Group.
	 *
	 * @param covarianceDate {@link Date} to give the group as created on/open/as-of date
	 * @param preProcess     specifies whether or not we are
	 *                       performing this task in pre-processing or not
	 * @return the {@link ITextGroup} that corresponds to the Asset Currency group
	 *         in the file
	 */
	private ITextGroup createAssetCurrencyGroup(Date covarianceDate, boolean preProcess) {
		TextGroup assetCurrencyTextGroup = null;
		// An existing Currency group is reused. In pre-processing only the group check runs, and
		// null is returned.
		if (workspace_.getGroup("Currency") == null) {
			if (!preProcess) {
				if (isDebugEnabled()) {
					debug("adding Currency group \"Currency\" to workspace");
				}
				assetCurrencyTextGroup = new TextGroup(workspace_, "Currency", "Currency Code for Each Asset",
						covarianceDate, Unit.TEXT);
				createdObjects_.add(assetCurrencyTextGroup);
			} else if (preProcess) {
				preProceesGroupCheck("Currency");
			}
		}

		else {
			if (!preProcess) {
				assetCurrencyTextGroup = (TextGroup) workspace_.getGroup("Currency");
			}
		}

		return assetCurrencyTextGroup;
	}

}
