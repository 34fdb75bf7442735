package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.collections.CustomTable;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;

public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider {

	/**
	 * Must be non-null before a non-preprocess pass, since the parsers add the metagroups and sets
	 * they create to it.
	 */
	private List<ReferencedElement> createdObjects_ = null;

	private Properties props_;

	private boolean lookupMissingAssets_ = false;

	private String rmId = null;

	private AssetSet estUniv_ = null;

	private boolean betaFileExists_ = false;

	private boolean isPreProcess_;

	private Date covarianceDate_;

	private String idPrefix_;

	private boolean bDebug_;

	private Map<String, Double> factorCumRtn_;

	private AxiomaRskObjects ro_;

	private String riskmodelPrefix;

	private AssetMap assetMap = null;

	private boolean missingAssetWarn = false;

	private DefaultIdmHandler idmHandler = new DefaultIdmHandler();

	private Set<Asset> assetsNotCovered = new HashSet<Asset>();

	// table to hold the specific covariance keyed by asset1 and asset2
	private CustomTable<String, String, String> specificCovriance = new CustomTable<String, String, String>();

	FactorRiskModel axiomaRiskModel = null;

	// determines whether data from the risk model files should
	// be stored for later reference
	private boolean isSaveFileData = true;

	private RskColumnInfo[] rskColumnInfo = null;

	/**
	 * Resolves the asset named in the first cell and hands the line to getDataFromRskFile.
	 * Unresolved assets are skipped. When isAddAsset is set, the given asset is used without any
	 * lookup.
	 */
	private void parseRiskAttributesV3Line(DelimitedLine line,
			boolean isPreProcess, int lineNum, boolean isAddAsset, Asset asset)
			throws DAOProcessingException {

		String delimiter = "|";

		String identifierMap = props_.getProperty("use-map");

		Asset currentAsset = null;

		String currentAssetName = line.getCellTrim(0);

		if (isAddAsset) {
			currentAsset = asset;
		} else {
			// preprocess section
			if (isPreProcess) {
				String availableAssetId = this.getAvailableAssetId(workspace_,
						assetMap, delimiter, currentAssetName, lineNum,
						props_.getProperty("url-rsk"),
						lookupMissingAssets_, missingAssetWarn, identifierMap,
						idmHandler, true);
				// An identifier that cannot be resolved during preprocessing marks the whole
				// preprocessing as failed.
				if (availableAssetId == null) {
					preProcessSuccess_ = false;
					return;
				}
				if (assetMap != null) {
					currentAsset = assetMap.getAssetMapping(availableAssetId);
					// Each asset found in the file is removed, so assetsNotCovered ends up holding
					// only the assets the file never mentioned.
					assetsNotCovered.remove(currentAsset);

				} else {
					currentAsset = workspace_.getAsset(availableAssetId);
					assetsNotCovered.remove(currentAsset);
				}

				if (currentAsset == null) {
					// no asset found in the working copy
					return;
				}

			} else {
				String availableAssetId = this.getAvailableAssetId(workspace_,
						assetMap, delimiter, currentAssetName, lineNum,
						props_.getProperty("url-rsk"),
						lookupMissingAssets_, missingAssetWarn, identifierMap,
						idmHandler, false);
				if (availableAssetId != null) {
					currentAsset = this.retrieveAsset(workspace_, assetMap,
							delimiter, daoCalledWithoutPreProcess_,
							availableAssetId, lineNum,
							props_.getProperty("url-rsk"),
							lookupMissingAssets_, missingAssetWarn,
							identifierMap);
				}

				if (currentAsset == null) {
					return;
				}
			}
		}

		this.getDataFromRskFile(line, currentAsset, this.ro_, rskColumnInfo,
				this.covarianceDate_, lineNum, isAddAsset);
	}

	/**
	 * Overwrites the "<rmId>.Total Risk" group with the computed risk of each asset. Nothing
	 * happens if the group is missing or the model is not a FactorRiskModel.
	 */
	void computeTotalRiskOfAssets() {

		Group totalRiskGp = workspace_.getGroup(rmId + "." + "Total Risk");
		if (totalRiskGp != null) {
			Analytics ana_ = new Analytics(null);

			RiskModel rm = workspace_.getRiskModel(rmId);

			if (!(rm instanceof FactorRiskModel)) {
				return;
			}

			Map<Asset, Double> map = Analytics
					.convertToMap(ana_
							.computeAssetRisk((FactorRiskModel) rm));

			for (Asset asset : map.keySet()) {
				totalRiskGp.setComposition(asset, map.get(asset).doubleValue());
			}
		}
	}

	/**
	 * Columns without column info are ignored. Group values are only written outside
	 * preprocessing.
	 */
	private void getDataFromRskFile(DelimitedLine line, Asset currentAsset,
			AxiomaRskObjects ro, RskColumnInfo[] rskColumnInfo,

			Date covarianceDate, int lineNum, boolean isAddAsset)

	throws DAOProcessingException {

		for (int i = 0; i < line.getNumCells(); i++) {
			if (rskColumnInfo[i] == null) {
				continue;
			}
			if (rskColumnInfo[i].type.equals("Attribute")) {
				String val = line.getCellTrim(i);

				if (!isPreProcess_) {

					Group gp = rskColumnInfo[i].group;

					if (gp == null) {

						// The Predicted Beta group is never created when a beta file exists, so
						// group stays null and this check repeats on every line.
						if ((betaFileExists_)
								&& (rskColumnInfo[i].name
										.endsWith("Predicted Beta"))) {
							continue;
						}
						// The group is created on first use and cached in the column info, so
						// later lines reuse it.
						rskColumnInfo[i].group = gp = createGroup(
								riskmodelPrefix, covarianceDate,
								rskColumnInfo[i]);
					}
					if (!(rskColumnInfo[i].unit.equals("Text"))) {
						try {
							if (rskColumnInfo[i].name.equals("Total Risk")) {
								// no need to set Total Risk
								break;
							}
							double gpval = Double.parseDouble(val);

							if (rskColumnInfo[i].name.equals("Specific Risk")) {

								// The file gives specific risk in percent: 25 becomes 0.25. The
								// scaled value is used both for the model and for the group.
								gpval = gpval / 100.0;
							}
							if (rskColumnInfo[i].name.equals("Specific Risk")) {

								// An asset added on its own is written straight into the model.
								// During a full load the value is queued in ro for later.
								if (isAddAsset) {
									axiomaRiskModel.setSpecificRisk(
											currentAsset, gpval);
								} else {
									ro.getSpecificRisks().add(
											new AssetValue(currentAsset, gpval));
								}
							}
							gp.setComposition(currentAsset, gpval);
						} catch (NumberFormatException pex) {
							continue;
						}
					} else {
						((ITextGroup) gp).setComposition(currentAsset, val);
					}

				}
			} else {
				if (rskColumnInfo[i].name.equals("Estimation Universe")) {
					String val = line.getCellTrim(i);
					if (!isPreProcess_) {
						// An asterisk marks the asset as a member of the estimation universe. The
						// asset set is created for the first marked asset and recorded in
						// createdObjects_.
						if (val.equals("*")) {
							String assetSetId = riskmodelPrefix
									+ "Estimation Universe";

							if (workspace_.getAssetSet(assetSetId) == null) {
								estUniv_ = new AssetSet(workspace_,
										assetSetId, "EstimationUniverse",
										covarianceDate);

								createdObjects_.add(estUniv_);
								estUniv_.includeAsset(currentAsset);
							} else {
								estUniv_.includeAsset(currentAsset);
							}
						}

					}

				}

			}
		}
	}

	/**
	 * Reads the V3 specific covariance file: "#" header lines, then lines of
	 * asset1|asset2|covariance.
	 */
	private void parseSpecificCovarianceV3(InputStream is,
			FactorRiskModel axiomaRiskModel, AssetMap assetMap,
			Set<Asset> assetsNotCovered, boolean missingAssetWarn,
			boolean isPreProcess, DefaultIdmHandler idmHandler)
			throws IOException, DAOProcessingException {

		DelimitedLine line = null;
		int lineNum = 0;
		boolean inDataSection = false;

		String fileURL = props_.getProperty("url-spec-cov");

		LineParser lp = new LineParser(is);

		lp.setDelimiter("|");
		lp.setTextQualifier("\"");

		while ((line = lp.getNextLine()) != null) {

			lineNum++;
			if ((inDataSection == false) && (line.getLine().startsWith("#"))) {

				String headerItem = line.getCell(0);
				int separator = headerItem.indexOf(":");
				// Header lines look like "#Name: value". The value starts two characters after the
				// colon, so exactly one space is assumed. "#DataDate: X" gives the item "DataDate"
				// and the value "X".
				String headerValue = headerItem.substring(separator + 2);
				headerItem = headerItem.substring(1, separator);

				if (headerItem.equals("DataDate")) {
					try {
						if (!AxiomaUtilities.getDate(headerValue).equals(
								covarianceDate_)) {
							String message = "The date in returns file "
									+ "is different from the date in covariance file"
									+ DAOMessages.getFileText(fileURL);
							handleAxiomaError(message, isPreProcess_, bDebug_);
						}
					} catch (ParseException e) {
						preProcessSuccess_ = false;
						handleFatalError(DAOMessages.getMessage(
								1012, lineNum,
								fileURL));
					}
				}
			} else {

				if (line.getNumCells() > 0) {

					// Short lines are skipped before inDataSection is set, so header lines may
					// still follow them.
					if (line.getNumCells() < 3) {
						handleAxiomaWarning(
								"invalid column count in "
										+ "specific covariance file"
										+ DAOMessages
												.getLineText(lineNum, fileURL),
								isPreProcess_, bDebug_);
						continue;
					}
					// Once a data line has been read, any later line starting with "#" is treated
					// as data, not as a header.
					inDataSection = true;
					String asset1ID = line.getCellTrim(0);
					String asset2ID = line.getCellTrim(1);

					// The raw covariance text is stored before the ids are resolved, so pairs that
					// are rejected now can still be replayed by setSpecificCovariance.
					if (isSaveFileData) {
						specificCovriance.put(asset1ID, asset2ID,
								line.getCellTrim(2));
					}

					parseSpecficCoviranceV3Line(line, isPreProcess, lineNum,
							false, null, null);
				}
			}
		}
	}

	private void parseSpecficCoviranceV3Line(DelimitedLine line,
			boolean isPreProcess, int lineNum, boolean isAddAsset,
			Asset asset, String axiomaId) throws DAOProcessingException {

		SortedSet<Asset> assets = null;
		if (!isPreProcess_) {
			assets = axiomaRiskModel.getAssets();
		}

		// When one asset is added later, its saved rows are replayed from the stored table: rowMap
		// covers pairs where it was listed first, columnMap pairs where it was listed second.
		if (isAddAsset) {
			setSpecificCovariance(specificCovriance.rowMap(), asset, assets,
					axiomaId);
			setSpecificCovariance(specificCovriance.columnMap(), asset, assets,
					axiomaId);
			return;
		}
		String asset1ID = line.getCellTrim(0);
		String asset2ID = line.getCellTrim(1);

		String delimiter = "|";
		String identifierMap = props_.getProperty("use-map");
		String urlSpecCov = props_.getProperty("url-spec-cov");

		Asset asset1 = this.findAsset(asset1ID, assetMap, assetsNotCovered,
				missingAssetWarn, isPreProcess, idmHandler, urlSpecCov,
				delimiter, lineNum, identifierMap);
		Asset asset2 = this.findAsset(asset2ID, assetMap, assetsNotCovered,
				missingAssetWarn, isPreProcess, idmHandler, urlSpecCov,
				delimiter, lineNum, identifierMap);

		AssetProvider assetProvider = workspace_.getAssetProvider();
		boolean isFilterFileUsedInMaster = false;
		if (assetProvider instanceof AxiomaMasterDAO) {
			isFilterFileUsedInMaster = ((AxiomaMasterDAO) assetProvider).filterFile != null;
		}

		// with a filter file in the master, unknown assets are tolerated
		// unless missing assets are looked up
		if (!(asset1 != null && (isPreProcess_ || assets.contains(asset1))
				|| (isFilterFileUsedInMaster && (!isFilterFileUsedInMaster || !lookupMissingAssets_)))) {

			handleAxiomaWarning(
					"invalid asset present"
							+ DAOMessages.getLineText(lineNum, urlSpecCov),
					isPreProcess_, bDebug_);
			return;
		}
		if (!((asset2 != null && (isPreProcess_ || assets.contains(asset2)) || (isFilterFileUsedInMaster
				&& (!isFilterFileUsedInMaster || !lookupMissingAssets_))))) {
			handleAxiomaWarning(
					"invalid asset present"
							+ DAOMessages.getLineText(lineNum, urlSpecCov),
					isPreProcess_, bDebug_);
			return;
		}

		// If the value cannot be parsed, a warning is issued and cov stays 0.0, which is still
		// stored for a valid pair outside preprocessing.
		double cov = 0.0;
		String covariance = line.getCellTrim(2);

		try {
			cov = Double.parseDouble(covariance);
		} catch (NumberFormatException e) {
			String message = "invalid covariance in specific covariance file"
					+ covariance + DAOMessages.getLineText(lineNum, urlSpecCov);
			handleAxiomaWarning(message, isPreProcess_, bDebug_);
		}

		// An asset let through by the filter-file rule above is still null here, so its pair is
		// dropped without a warning.
		if (!isPreProcess_ && (asset1 != null) && (asset2 != null)) {
			axiomaRiskModel.setSpecificCovariance(asset1, asset2, cov);
		}

	}

	/**
	 * Resolves each saved counterpart by workspace id, falling back to the master's idm map for a
	 * primary id. Pairs with an unparsable value, an unresolved counterpart, or either asset
	 * outside the model are skipped.
	 */
	public void setSpecificCovariance(Map<String, Map<String, String>> map,
			Asset asset, SortedSet<Asset> assets, String axiomaId)
			throws DAOProcessingException {
		if (map.containsKey(axiomaId)) {

			for (Map.Entry<String, String> entry : map.get(axiomaId).entrySet()) {

				Asset asset2 = workspace_.getAsset(entry.getKey());

				if (asset2 == null
						&& workspace_.getAssetProvider() instanceof AxiomaMasterDAO) {

					String primaryId = (String) ((AxiomaMasterDAO) workspace_
							.getAssetProvider()).getIdmMap().get(entry.getKey());
					asset2 = workspace_.getAsset(primaryId);

				}
				Double cov = null;
				try {
					cov = Double.parseDouble(entry.getValue());
				} catch (NumberFormatException e) {
					String message = "invalid covariance in specific covariance file"
							+ entry.getValue()
							+ " between "
							+ axiomaId
							+ " and " + entry.getKey();
					handleAxiomaWarning(message, isPreProcess_, bDebug_);
				}

				if (cov == null || asset2 == null
						|| !(assets.contains(asset2) && assets.contains(asset))) {
					continue;

				}
				axiomaRiskModel.setSpecificCovariance(asset, asset2, cov);

			}
		}
	}

	/*
	 * This class is used to hold the information about risk model attributes
	 */
	private class RskColumnInfo {
		public String name;
		public String desc;
		public String type;
		public String unit;
		public Group group;
		public AssetSet set;
	}

	/**
	 * Older returns format: line 1 holds the data date, line 2 the column names, and later lines
	 * hold a factor name with its return in column 1.
	 */
	private void parseFactorReturns(InputStream is, FactorRiskModel rm)
			throws IOException, DAOProcessingException {
		String fileURL = props_.getProperty("url-ret");
		String urlNextFR = props_.getProperty("url-next-factor-ret");

		DelimitedLine line = null;
		int lineCount = 1;
		this.factorCumRtn_ = new HashMap<String, Double>();
		// Version 1 files have two cells per data line and version 2 files have three. Any other
		// count is fatal.
		final int numColumnsVersion1Files = 2;
		final int numColumnsVersion2Files = 3;
		int cumColumn = -1;
		String factorsMetagroupID = idPrefix_ + "Factor Returns";
		Metagroup factorReturns = null;
		// The factor return metagroup is built only on the real pass. Preprocessing only checks
		// its id.
		if (!isPreProcess_) {
			factorReturns = new Metagroup(workspace_, idPrefix_
					+ "Factor Returns", "All Factor Returns", covarianceDate_,
					false);

			createdObjects_.add(factorReturns);
		} else if (isPreProcess_) {
			preProceesMetagroupCheck(factorsMetagroupID);
		}

		LineParser lp = new LineParser(is);
		lp.setDelimiter("|");
		lp.setTextQualifier("\"");
		boolean bDebug = isDebugEnabled();

		while ((line = lp.getNextLine()) != null) {
			if (lineCount == 1) {
				try {
					String firstLine = line.getLine();
					if (!AxiomaUtilities.getDate(firstLine).equals(
							covarianceDate_)) {
						String message = "The date in returns file "
								+ "is different from the date in covariance file"
								+ DAOMessages.getFileText(fileURL);
						this.handleAxiomaError(message, isPreProcess_, bDebug);
					}
				} catch (ParseException e) {
					String message = DAOMessages.getMessage(
							1012,
							line.getCell(0), lineCount, fileURL);
					this.handleAxiomaError(message, isPreProcess_, bDebug);
				}
			} else if (lineCount == 2) {
				// The cumulative return column is looked for only when a next-factor-return file
				// is configured. Without that column the cumulative returns are skipped with a
				// warning.
				if (urlNextFR != null) {
					String[] cells = line.getCells();
					for (int i = 0; i < cells.length; i++) {
						if (cells[i].equals("Cumulative Return")) {
							cumColumn = i;
						}
					}
					if (cumColumn == -1) {
						handleWarning("Missing \"Cumulative Returns\" column in file "
								+ fileURL);
					}
				}
			} else if (lineCount > 2) {
				if ((line.getNumCells() != numColumnsVersion1Files)
						&& (line.getNumCells() != numColumnsVersion2Files)) {
					preProcessSuccess_ = false;
					handleFatalError("invalid column count in returns file: "
							+ line.getNumCells()
							+ DAOMessages.getLineText(lineCount, fileURL));
				} else {
					String factorName = line.getCellTrim(0);
					this.findFactorReturns(fileURL, rm, factorReturns,
							factorName, line, lineCount, 1);
					if (urlNextFR != null && cumColumn != -1) {
						this.findFactorCumulativeReturns(fileURL, factorName,
								line, lineCount, cumColumn);
					}

				}
			}
			lineCount++;
		}
	}

	/**
	 * V3 returns format: "#Name: value" header lines come first, and "#Columns" gives the
	 * positions of the factor name, return and cumulative return.
	 */
	private void parseFactorReturnsV3(InputStream is, FactorRiskModel rm)
			throws IOException, DAOProcessingException {

		DelimitedLine line = null;
		int lineNum = 0;
		boolean inDataSection = false;
		String fileURL = props_.getProperty("url-ret");
		this.factorCumRtn_ = new HashMap<String, Double>();
		String factorsMetagroupID = idPrefix_ + "Factor Returns";
		Metagroup factorReturns = null;

		if (!isPreProcess_) {

			factorReturns = new Metagroup(workspace_, factorsMetagroupID,

			"All Factor Returns", covarianceDate_, false);
			createdObjects_.add(factorReturns);

		} else if (isPreProcess_) {
			preProceesMetagroupCheck(factorsMetagroupID);
		}

		int factorColumn = -1;
		int returnColumn = -1;
		int cumulativeColumn = -1;

		LineParser lp = new LineParser(is);
		lp.setDelimiter("|");
		lp.setTextQualifier("\"");

		boolean bDebug = isDebugEnabled();
		while ((line = lp.getNextLine()) != null) {

			lineNum++;
			if ((inDataSection == false) && (line.getLine().startsWith("#"))) {
				String headerItem = line.getCell(0);
				int separator = headerItem.indexOf(":");
				String headerValue = headerItem.substring(separator + 2);
				headerItem = headerItem.substring(1, separator);

				if (headerItem.equals("DataDate")) {
					try {
						if (!AxiomaUtilities.getDate(headerValue).equals(
								covarianceDate_)) {
							String message = "The date in returns file "
									+ "is different from the date in covariance file"
									+ DAOMessages.getFileText(fileURL);
							handleAxiomaError(message, isPreProcess_, bDebug);
						}
					} catch (ParseException e) {
						preProcessSuccess_ = false;
						handleFatalError(DAOMessages.getMessage(
								1012, lineNum,
								fileURL));
					}
				} else if (headerItem.equals("Columns")) {
					// find factor name and return columns from the header
					String[] cells = line.getCells();
					// The first cell still holds "#Columns: FactorName", so it is replaced by the
					// bare value. A header "#Columns: FactorName|Return|Cumulative Return" then
					// gives factorColumn 0, returnColumn 1 and cumulativeColumn 2.
					cells[0] = headerValue;
					for (int i = 0; i < cells.length; i++) {
						if (cells[i].equals("FactorName")) {
							factorColumn = i;
						} else if (cells[i].equals("Return")) {
							returnColumn = i;
						} else if (cells[i].equals("Cumulative Return")) {
							cumulativeColumn = i;
						}
					}
					// FactorName and Return are required. Cumulative Return is optional and stays
					// -1 when absent.
					if (factorColumn < 0) {
						preProcessSuccess_ = false;
						handleFatalError("FactorName column is missing in factor return file "
								+ fileURL);
					}
					if (returnColumn < 0) {
						preProcessSuccess_ = false;
						handleFatalError("Return column is missing in factor return file "
								+ fileURL);
					}
				}
			} else {
				if ((line.getNumCells() > 0)) {
					inDataSection = true;
					if ((line.getNumCells() <= factorColumn)
							|| (line.getNumCells() <= returnColumn)) {
						preProcessSuccess_ = false;
						handleFatalError("invalid column count in returns file: "
								+ line.getNumCells()
								+ DAOMessages.getLineText(lineNum, fileURL));
					}
					String factorName = line.getCellTrim(factorColumn);
					this.findFactorReturns(fileURL, rm, factorReturns,
							factorName, line, lineNum, returnColumn);
					this.findFactorCumulativeReturns(fileURL, factorName, line,
							lineNum, cumulativeColumn);
				}
			}
		}

	}

}
