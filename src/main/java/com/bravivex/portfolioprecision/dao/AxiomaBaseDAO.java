/*
 * Shared base for Axioma data-access processors, built on the processor base class it extends. It
 * loads a pipe-delimited currency file into a map of currency code to rate, rescaled so the
 * workspace base currency is 1. It builds the list of corporate-action XML files for each day
 * after the current period up to the next period, parses them and hands them to the workspace
 * grouped by date and asset. It also finds a dependency provider and switches its external
 * reference on or off. Errors and warnings go through handleAxiomaError and handleAxiomaWarning,
 * which clear preProcessSuccess_ whenever they report.
 */
package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.CurrencyConvergenceMetaData;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dao.corporateactions.AssetHolder;
import com.bravivex.portfolioprecision.dao.corporateactions.CorporateAction;
import com.bravivex.portfolioprecision.dao.corporateactions.CorporateActionParser;
import com.bravivex.portfolioprecision.dbdao.helper.CurrencyConvergenceFileHelper;
import com.bravivex.portfolioprecision.io.dao.AbstractDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public abstract class AxiomaBaseDAO extends AbstractDAOProcessor implements IAxiomaBaseDAO {
	/**
	 * When true, handleAxiomaError and handleAxiomaWarning report messages even if the call is not
	 * a pre-process call.
	 */
	protected boolean daoCalledWithoutPreProcess_ = true;

	/**
	 * Set false by any reported error or warning, by a missing base currency and by the
	 * preProcees*Check methods; nothing in this class sets it back to true.
	 */
	protected boolean preProcessSuccess_ = true;

	/**
	 * Must be set before use: currency parsing with no workspace argument, provider lookup,
	 * identity checks and the corporate-action save all dereference it.
	 */
	protected Workspace workspace_;

	/**
	 * Holds the provider found by getProviderActiveReferenceStatus; restore and change do nothing
	 * while it is null.
	 */
	protected DataProvider dependencyPvdr_;

	/**
	 * Replaced with a new map on each processCorporateActionFiles call; because files are merged
	 * with putAll, a later file's set for the same asset and date replaces an earlier one.
	 */
	private Map<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> corporateActionsMap = Maps.newHashMap();

	/**
	 * Sorted by date and never cleared, so actions accumulate across calls; the whole map is
	 * handed to the workspace after each bulk save.
	 */
	private NavigableMap<LocalDate, Map<AssetHolder, ImmutableList<CorporateAction>>> actions = Maps.newTreeMap();

	protected AssetReturnStrategy returnsStrategy;

	protected String priceGroupId;

	/**
	 * Null until generateCorpFilesList runs; the linked set keeps the files in date order and
	 * drops duplicate paths.
	 */
	private Set<String> CorpFilesConnsNext_;

	protected String dateStr_;

	protected String nextDateStr_;

	/**
	 * Final and only cleared, never replaced, so a map obtained from getIdmMap sees later changes.
	 */
	protected final Map<String, String> idmMap_ = Maps.newHashMap();

	protected Map<String, Double> nextPeriodPrice_ = Maps.newHashMap();

	public final static String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";

	public final static String PROP_OPT_HTTP_USER = "http-username";

	public final static String PROP_OPT_HTTP_PASSWORD = "http-password";

	public final static String PROP_OPT_HTTP_HEADERS = "http-headers";

	public final static String ISO_CURRENCY_CODE_COLUMN_NAME = "CurrencyCode";

	public final static String CURRENCY_VALUE_COLUMN_NAME = "Exchange Rate";

	public final static String CURRENCY_DESCRIPTION_COLUMN_NAME = "Description";

	public AxiomaBaseDAO(@SuppressWarnings("rawtypes") Map propTypes, @SuppressWarnings("rawtypes") Map propsReq,
			@SuppressWarnings("rawtypes") Map propsRes, @SuppressWarnings("rawtypes") Map propsOpt) {
		super(propTypes, propsReq, propsRes, propsOpt);

	}

	@SuppressWarnings({ "rawtypes" })
	public AxiomaBaseDAO(Map propTypes, Map propsReq, Map propsRes, Map propsOpt, Set propsDep) {
		super(propTypes, propsReq, propsRes, propsOpt, propsDep);

	}

	/**
	 * Reads the currency file named by the given property into a map of
	 * currency objects.
	 * 
	 * @param daoProps
	 * @param currencyPropKey
	 *            property holding the currency file URL
	 * @return Map containing iso currency code to Axioma Currency Values, or
	 *         null if the file is missing
	 * @throws IOException
	 * @throws DAOProcessingException
	 */
	@SuppressWarnings({ "resource" })
	protected Map<String, AxiomaCurrencyObjects> createCurrencyMap(Properties daoProps, String currencyPropKey,
			boolean isPreProcess, boolean bDebug, boolean showUrlError) throws IOException, DAOProcessingException {
		// Stays null when the file is missing and showUrlError is false.
		Map<String, AxiomaCurrencyObjects> currencyMap = null;

		InputStream inputStream = null;
		try {
			String urlCurrency = daoProps.getProperty(currencyPropKey);
			if (super.isDebugEnabled()) {
				super.debug("Currency file:  " + urlCurrency);
			}

			try {
				try {
					// Opened with compression auto-detection, so a compressed currency file can be
					// read the same way.
					inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(daoProps, currencyPropKey);

					currencyMap = parseCurrenciesV3(inputStream, urlCurrency, isPreProcess);
				} catch (FileNotFoundException fnfe) {
					String message = "Will not create Currency Information.  Missing Currency File: " + urlCurrency;
					if (showUrlError) {
						handleFatalError(fnfe.getMessage());
					} else {
						handleAxiomaWarning(message, isPreProcess, bDebug);
					}
				}
			} finally {
				// Closing happens in finally so the stream is released even when parsing fails; a
				// failed close is treated as fatal.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						handleFatalError(e.getMessage());
					}
				} // if stream is not null
			} // finally
		} catch (DAOProcessingException d) {
			// Any DAOProcessingException raised by the handlers above is rethrown unchecked,
			// keeping only its message.
			throw new RuntimeException(d.getMessage());
		}
		return currencyMap;
	}

	/**
	 * Will parse the Currency to get the conversion values and currency iso
	 * code.
	 * 
	 * @param is
	 * @param fileURL
	 *            for logging purposes.
	 * @return Map containing iso currency code to Axioma Currency Values
	 * @throws IOException
	 * @throws DAOProcessingException
	 */
	private Map<String, AxiomaCurrencyObjects> parseCurrenciesV3(InputStream is, String fileURL, boolean isPreProcess)
			throws IOException, DAOProcessingException {
		// Passing a null workspace makes the overload take the base currency from workspace_.
		return parseCurrenciesV3(is, fileURL, isPreProcess, null);
	}

	/**
	 * Will parse the Currency to get the conversion values and currency iso
	 * code.
	 * 
	 * @param is
	 * @param fileURL
	 *            for logging purposes.
	 * @return Map containing iso currency code to Axioma Currency Values
	 * @throws IOException
	 * @throws DAOProcessingException
	 */
	protected Map<String, AxiomaCurrencyObjects> parseCurrenciesV3(InputStream is, String fileURL, boolean isPreProcess,
			Workspace ws) throws IOException, DAOProcessingException {
		boolean bDebug = this.isDebugEnabled();
		String baseCurrencyCode = null;
		if (ws == null) {
			baseCurrencyCode = workspace_.getBaseCurrencyCode();
		} else {
			baseCurrencyCode = ws.getBaseCurrencyCode();
		}
		this.debug("building currency map for the Base Currency \"" + baseCurrencyCode + "\"");

		Map<String, AxiomaCurrencyObjects> currencyMap = new HashMap<String, AxiomaCurrencyObjects>();
		// -1 marks that no line for the base currency has been seen yet.
		double baseCurrencyFileValue = -1;

		int lineCount = 1;
		DelimitedLine line = null;

		// Cells are split on "|" and may be wrapped in double quotes.
		LineParser lp = new LineParser(is);
		String delimiter = "|";
		lp.setDelimiter(delimiter);
		lp.setTextQualifier("\"");

		// Column positions stay -1 until a "#Columns:" header line assigns them, so the header
		// must come before the data lines.
		int currencyCodeColumn = -1;
		int descriptionColumn = -1;
		int exchangeRateColumn = -1;

		while ((line = lp.getNextLine()) != null) {
			// Find the indices for the columns specified (does not have to be
			// in this order) and is case sensitive
			boolean isHeaderSection = line.getLine().startsWith("#");
			// The header's first cell carries the prefix, so the prefix is cut off: for "#Columns:
			// CurrencyCode" the colon is at 8 and substring(10) leaves "CurrencyCode". This skips
			// the colon and the one character after it.
			if (isHeaderSection && line.getLine().startsWith("#Columns:")) {
				String[] cells = line.getCells();
				String headerItem = line.getCell(0);
				int separator = headerItem.indexOf(":");
				String headerValue = headerItem.substring(separator + 2);
				cells[0] = headerValue;

				// Names are matched exactly and case-sensitively; other columns are ignored, and
				// if a name repeats, its last position wins.
				for (int i = 0; i < cells.length; i++) {
					if (cells[i].equals(ISO_CURRENCY_CODE_COLUMN_NAME)) {
						currencyCodeColumn = i;
					} else if (cells[i].equals(CURRENCY_DESCRIPTION_COLUMN_NAME)) {
						descriptionColumn = i;
					} else if (cells[i].equals(CURRENCY_VALUE_COLUMN_NAME)) {
						exchangeRateColumn = i;
					}
				}
			}

			// Ignoring commented lines
			if (!isHeaderSection) {
				// Every line not starting with "#" is a data line.
				String currentCurrencyCode = line.getCellTrim(currencyCodeColumn);
				// Only the first line for each currency code is used
				if (!currencyMap.containsKey(currentCurrencyCode)) {
					try {
						// A rate that does not parse jumps to the catch below, so that line is
						// skipped with a warning.
						double currentCurrencyValue = Double.parseDouble(line.getCellTrim(exchangeRateColumn));
						String currentCurrencyDescription = line.getCellTrim(descriptionColumn);

						// currency conversion value must be positive
						if (currentCurrencyValue <= 0) {
							String message = DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT,
									"Currency Code " + currentCurrencyCode + " must have a positive value", lineCount,
									fileURL);
							handleAxiomaError(message, isPreProcess, bDebug);
						} // if the currency value is not positive

						// finding if there is associated file Currency Value
						// for the BaseCurrency
						if (currentCurrencyCode.equals(baseCurrencyCode)) {
							baseCurrencyFileValue = currentCurrencyValue;
						} // If this line pertains to the base currency

						AxiomaCurrencyObjects currentCurrencyObjects = new AxiomaCurrencyObjects(currentCurrencyCode,
								currentCurrencyDescription, currentCurrencyValue);

						currencyMap.put(currentCurrencyCode, currentCurrencyObjects);
					} catch (NumberFormatException e) {
						// make note to log it if debugging is turned on, but
						// skip this one
						String message = "invalid capitalization value" + DAOMessages.getLineText(lineCount, fileURL);
						handleAxiomaWarning(message, isPreProcess, bDebug);
					}
				} // if this currency code has not been stored yet
			} // if not a comment
			// count lines for debugging purpose
			lineCount++;
		} // while

		// Current currencies need to be refactored
		boolean foundBaseCurrency = baseCurrencyFileValue != -1;
		// A base rate of exactly 1 means the file is already expressed in the base currency, so no
		// rescaling is needed.
		boolean valuesNeedRefactoring = baseCurrencyFileValue != 1; // Values do
																	// not
																	// need to
																	// be
																	// refactored
																	// if the
																	// file is
																	// the base
																	// currency
		if (foundBaseCurrency && valuesNeedRefactoring) {
			// change all values in currencyMap using baseCurrencyFileValue
			Set<String> allCurrencyCodes = currencyMap.keySet();
			// Each rate is divided by the base rate. For example, with base rate 2.0 and another
			// rate 3.0 the factor is 0.5, giving 1.5 for the other currency and 1.0 for the base.
			double refactoringValue = 1 / baseCurrencyFileValue;
			for (Iterator<String> iterator = allCurrencyCodes.iterator(); iterator.hasNext();) {
				String currentCurrencyCode = iterator.next();
				AxiomaCurrencyObjects currentCurrencyObjects = currencyMap.get(currentCurrencyCode);
				double valueBeforeRefactoring = currentCurrencyObjects.getExchangeRate();
				double valueAfterRefactoring = valueBeforeRefactoring * refactoringValue;
				// The objects in the map are updated in place; the keys do not change.
				currentCurrencyObjects.setExchangeRate(valueAfterRefactoring);
			}
		} else if (!foundBaseCurrency) {
			// we didn't find the currency code for the base currency
			this.preProcessSuccess_ = false;
			// A file without the base currency clears the success flag and is fatal; if the
			// handler returns, the unscaled map is still returned.
			this.handleFatalError(
					"File needs the base currency code \"" + baseCurrencyCode + "\" for file " + fileURL);

		} // else if we need to refactor the values

		return currencyMap;
	}

	/*
	 * Builds the URL of the Currencies.<date>.att file in the same directory,
	 * taking the date from the eight characters before the file extension.
	 */
	public final static String createCurrencyURL(String directoryURL) {
		// Assumes the path ends in an 8-character stamp plus a 4-character extension and is at
		// least 12 characters long, otherwise substring throws. For example,
		// "/x/Model.12345678.att" gives "/x/Currencies.12345678.att".
		int filePathLenth = directoryURL.length();

		// With no slash the index is -1, so the directory part is empty and the result is just the
		// file name.
		int lastIndexOfSlash = directoryURL.lastIndexOf('/');
		String currencyDirectoryPath = directoryURL.substring(0, lastIndexOfSlash + 1);

		int beginingOfDateIndex = filePathLenth - 12;
		int endingOfDateIndex = filePathLenth - 4;

		String dateStamp = directoryURL.substring(beginingOfDateIndex, endingOfDateIndex);
		String currencyFileName = "Currencies." + dateStamp + ".att";

		String currencyURL = currencyDirectoryPath + currencyFileName;

		return currencyURL;
	}

	/*
	 * Check the active status of the reference
	 */
	protected boolean getProviderActiveReferenceStatus(Class pvdrclass) {
		// Stays false when no provider matches, and dependencyPvdr_ is then left unchanged.
		boolean status = false;
		DataProvider pvdr = null;
		Iterator<DataProvider> it_dataPvdrs = this.workspace_.getDataProviders().iterator();

		while (it_dataPvdrs.hasNext()) {

			pvdr = it_dataPvdrs.next();
			// A SimpleDataProvider matches on either its DAO's class or its own class, other
			// providers only on their own class; the first match is stored and its reference's
			// active flag is returned.
			if (pvdr instanceof SimpleDataProvider) {

				if (((SimpleDataProvider) pvdr).getDAO().getClass().equals(pvdrclass)
						|| pvdr.getClass().equals(pvdrclass)) {

					dependencyPvdr_ = pvdr;

					return pvdr.getExternalReference().isReferenceActive();
				}
			} else {

				if (pvdr.getClass().equals(pvdrclass)) {
					dependencyPvdr_ = pvdr;

					return pvdr.getExternalReference().isReferenceActive();
				}
			}
		}
		return status;
	}

	/**
	 * Paths shorter than 12 characters are returned whole; otherwise the 8 characters before the
	 * 4-character extension are returned.
	 */
	private String getDate(String path) {
		int length = path.length();
		if (length < 12) {
			return path;
		}
		return path.substring(length - 12, length - 4);
	}

	protected Pair<String, String> processCorporateActionFiles(Properties daoProps, boolean processCurrConvFile)
			throws DAOProcessingException {

		// The file names of these three properties must end in an 8-digit yyyyMMdd stamp and a
		// 4-character extension.
		String corpActionsFilePath = daoProps.getProperty("url-corp-actions");
		String nextPeriodAttFilePath = daoProps.getProperty("url-next-att");
		String currAttFilePath = daoProps.getProperty("url-att");
		// The corporate-action URL is required; the message names one of two DAOs depending on
		// processCurrConvFile.
		if (corpActionsFilePath == null) {
			throw new DAOProcessingException("Corporate Action URL path is null. Please add the path in "
					+ ((processCurrConvFile == true) ? "AxiomaRiskModelDAO" : "AxiomaETFDAO"));
		}

		/* generate List Of Files for current and next period */
		generateCorpFilesList(corpActionsFilePath, nextPeriodAttFilePath, currAttFilePath);

		// These stamps are compared below to decide whether finding no files is an error.
		String corpDate = getDate(corpActionsFilePath);
		String nextDate = getDate(nextPeriodAttFilePath);

		if (processCurrConvFile) {
			// The convergence file sits under the working directory's config/currencyConv folder
			// and is added after the dated files, so its actions are merged last.
			String currConvCorpActionsPath = System.getProperty("user.dir") + File.separator + "config"
					+ File.separator + "currencyConv" + File.separator + "CorpActions-CurrencyConvergence.aux";
			CorpFilesConnsNext_.add(currConvCorpActionsPath);
		}

		// Counts only the dated files; the convergence file never makes this true.
		boolean filesExist = false;
		if (CorpFilesConnsNext_ != null) {
			corporateActionsMap = Maps.newHashMap();

			for (String filePath : CorpFilesConnsNext_) {

				InputStream fis = null;
				// Each file gets its own copy of the properties so the URL can be swapped without
				// changing the caller's properties.
				Properties p = getClonedProperties(daoProps);
				p.setProperty("url-corp-actions", filePath);
				boolean fileExists = InputStreamFactory.fileExistsAtUrl(p, "url-corp-actions");
				// Missing dated files are skipped, while a missing convergence file still goes on
				// to the bundled resource below.
				if (!filePath.endsWith("CorpActions-CurrencyConvergence.aux"))
					filesExist = filesExist || fileExists;
				// a missing currency convergence file falls back to the bundled resource
				if (!fileExists && !filePath.endsWith("CorpActions-CurrencyConvergence.aux"))
					continue;
				try {

					// An existing file is read with compression auto-detection; otherwise the
					// classpath resource is used, and a null resource is skipped.
					if (fileExists) {
						fis = InputStreamFactory.createAutoDetectCompressionInputStream(p, "url-corp-actions");
					} else {
						fis = this.getClass().getClassLoader().getResourceAsStream("CorpActions-CurrencyConvergence."
								+ ("aux"));
					}

					if (fis != null)
						corporateActionsMap.putAll(CorporateActionParser.parseCorporateActions(fis));

				} catch (IOException e) {

					// Connection and XML read failures are fatal; the finally block still closes
					// the stream.
					handleFatalError("Problem connecting to " + filePath);

				} catch (XMLStreamException e) {
					handleFatalError("Problem Reading " + filePath);
				} finally {
					try {
						if (fis != null)
							fis.close();
					} catch (IOException e) {
						// A failed close is only logged, and only when debugging is on.
						if (isDebugEnabled())
							debug("Problem connecting to " + filePath);
					}
				}

			}

			// The bulk save reads the corporateActionsMap field, which is the map just filled, so
			// each call stores only this call's files.
			saveCorporateActionsBulk(corporateActionsMap, true);
		}
		// No dated file is an error only when the corporate-action and next-period stamps differ;
		// equal stamps allow an empty result.
		if (filesExist == false && !corpDate.equals(nextDate)) {
			throw new DAOProcessingException(
					"There are no Corporate Action Files in the URL path mentioned in the DAO properties. \n"
							+ "Please add the required files or change the URL path in "
							+ ((processCurrConvFile == true) ? "AxiomaRiskModelDAO" : "AxiomaETFDAO"));
		}
		// Returns the corporate-action file's stamp and the next-period file's stamp, or null for
		// a missing next-period path.
		return new ImmutablePair<String, String>(getDateStamp(corpActionsFilePath),
				getDateStamp(nextPeriodAttFilePath));

	}

	private void saveCorporateActionsBulk(Map<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> corporateActionsMap,
			boolean encrypted) {

		for (Map.Entry<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> entry : this.corporateActionsMap
				.entrySet()) {
			saveCorporateActions(entry.getKey().getLeft(), // AssetHolder asset
					entry.getKey().getRight(), // LocalDate date
					entry.getValue(), encrypted); // Set<CorporateAction>
													// corporateActions

		}

		// The whole accumulated date map goes to the workspace, including dates from earlier
		// calls.
		workspace_.setAllCorporateActions(this.actions);

	}

	@SuppressWarnings("unused")
	private void saveCorporateActions(AssetHolder asset, LocalDate date, Set<CorporateAction> corporateActions,
			boolean encrypted) {
		// Null inputs fail fast with NullPointerException before the maps are touched.
		Preconditions.checkNotNull(asset);
		Preconditions.checkNotNull(date);
		Preconditions.checkNotNull(corporateActions);

		// Actions are grouped first by date; a per-date map is created the first time a date is
		// seen.
		Map<AssetHolder, ImmutableList<CorporateAction>> assetActions = actions.get(date);
		if (assetActions == null) {
			assetActions = Maps.newHashMapWithExpectedSize(100);
			actions.put(date, assetActions);
		}
		// Replaces any earlier list for this asset on this date with an immutable copy, in the
		// set's iteration order.
		assetActions.put(asset, ImmutableList.copyOf(corporateActions));

	}

	private void generateCorpFilesList(String corpActionsFilePath, String nextPeriodAttFilePath,
			String currAttFilePath) {

		/* cut the date from url-corp-actions file */

		int lastIndexOfSlash = corpActionsFilePath.lastIndexOf('/');
		// directoryPath keeps its trailing slash; fileName drops the 8-digit stamp and 4-character
		// extension, so "CorpActions.12345678.xml" gives "CorpActions.".
		String directoryPath = corpActionsFilePath.substring(0, lastIndexOfSlash + 1);
		String fileName = corpActionsFilePath.substring(lastIndexOfSlash + 1, corpActionsFilePath.length() - 12);
		// Both stamps are read as yyyyMMdd; the list runs from the day after the current period to
		// the next-period day inclusive.
		ImmutableList<LocalDate> corporateActionDateList = getCorporateActionDateList(
				LocalDate.parse(getDateStamp(currAttFilePath), DateTimeFormat.forPattern("yyyyMMdd")),
				LocalDate.parse(getDateStamp(nextPeriodAttFilePath), DateTimeFormat.forPattern("yyyyMMdd")));

		boolean isparametrizedPath = false;

		// split drops trailing empty strings, so for a directory ending in a year folder and then
		// a month folder, the last two elements are the month and the year.
		String[] pathLinks = directoryPath.split("/");
		int len = pathLinks.length;
		// Fewer than four segments is too short to hold a year and a month folder.
		if (len > 3) {
			try {
				Double mm = Double.parseDouble(pathLinks[len - 1]);
				// A path counts as year/month only if the last segment is 1 to 12 and the one
				// before it lies strictly between 1900 and 9999; both folders are then removed
				// from directoryPath.
				isparametrizedPath = (mm > 0 && mm < 13);

				Double yyyy = Double.parseDouble(pathLinks[len - 2]);
				isparametrizedPath = isparametrizedPath && (yyyy > 1900 && yyyy < 9999);
				if (isparametrizedPath)
					directoryPath = directoryPath.replace("/" + pathLinks[len - 1], "").replace("/" + pathLinks[len - 2],
							"");
			} catch (NumberFormatException e) {
				// A segment that is not numeric means a plain, flat directory.
				isparametrizedPath = false;

			}

		}

		String lastchar = "/";
		// Rebuilt on every call, so only the latest date range is kept.
		CorpFilesConnsNext_ = Sets.newLinkedHashSet();
		for (LocalDate date : corporateActionDateList) {
			String dateString = date.toString("yyyyMMdd");
			// In year/month mode each file lives under its own yyyy/MM folders; otherwise all
			// files sit in one directory, each named fileName plus the stamp plus ".xml".
			if (isparametrizedPath)
				CorpFilesConnsNext_.add(directoryPath + dateString.substring(0, 4) + lastchar
						+ dateString.substring(4, 6) + lastchar + fileName + dateString + ".xml");
			else
				CorpFilesConnsNext_.add(directoryPath + fileName + dateString + ".xml");
		}
	}

	/**
	 * parses the corporate action file name to pull out the date.
	 * 
	 * @param path
	 * @return
	 */
	protected String getDateStamp(String path) {
		// Throws if a non-null path is shorter than 12 characters.
		if (path == null) {
			return null;
		}
		String dateStamp = path.substring(path.length() - 12, path.length() - 4);
		return dateStamp;
	}

	private ImmutableList<LocalDate> getCorporateActionDateList(LocalDate startDate, LocalDate endDate) {
		ImmutableList.Builder<LocalDate> builder = ImmutableList.builder();

		// The start day is excluded and the end day included. For example, start D and end D+3
		// give D+1, D+2, D+3; an end on or before the start gives an empty list.
		for (LocalDate d = startDate.plusDays(1); !d.isAfter(endDate); d = d.plusDays(1)) {
			builder.add(d);
		}

		return builder.build();
	}

	/*
	 * Restore the status of the reference
	 */
	protected void restoreProviderActiveReferenceStatus(boolean refActive) {
		// Used to put back the flag read earlier by getProviderActiveReferenceStatus.
		if (dependencyPvdr_ != null)
			dependencyPvdr_.getExternalReference().setReferenceActive(refActive);
	}

	/*
	 * Sets the status of the reference to inActive
	 */
	protected void changeProviderReferenceStatus() {

		// Deactivates the reference found by getProviderActiveReferenceStatus; does nothing if
		// none was found.
		if (dependencyPvdr_ != null)
			dependencyPvdr_.getExternalReference().setReferenceActive(false);

	}

	protected void preProceesGroupCheck(String groupID) {
		// An ID already present in the workspace fails the pre-process and throws; an unused ID
		// passes silently.
		if (workspace_.getGroup(groupID) != null) {
			preProcessSuccess_ = false;
			throw new IllegalArgumentException("Invalid identity \"" + groupID + "\"");
		}

	}

	protected void preProceesMetagroupCheck(String metagroupID) {
		// Same rule as the group check, applied to metagroup IDs.
		if (workspace_.getMetagroup(metagroupID) != null) {
			preProcessSuccess_ = false;
			throw new IllegalArgumentException("Invalid identity \"" + metagroupID + "\"");
		}

	}

	protected void preProceesAssetSetCheck(String assetSetID) {
		// Same rule as the group check, applied to asset set IDs.
		if (workspace_.getAssetSet(assetSetID) != null) {
			preProcessSuccess_ = false;
			throw new IllegalArgumentException("Invalid identity \"" + assetSetID + "\"");
		}
	}

	protected void preProceesRiskmodelCheck(String riskmodelID) {
		// Same rule as the group check, applied to risk model IDs.
		if (workspace_.getRiskModel(riskmodelID) != null) {
			preProcessSuccess_ = false;
			throw new IllegalArgumentException("Invalid identity \"" + riskmodelID + "\"");
		}
	}

	protected void handleAxiomaError(String message, boolean isPreProcess, boolean bDebug)
			throws DAOProcessingException {
		// The debug log gets every message; reporting happens only in a pre-process call, or when
		// the DAO runs without a pre-process.
		if (bDebug) {
			debug(message);
		}
		// The flag is cleared only after handleError returns, so if handleError throws, the flag
		// stays as it was.
		if (isPreProcess || daoCalledWithoutPreProcess_) {
			this.handleError(message);
			preProcessSuccess_ = false;
		} // if this is called from a pre-process call or without a pre-process
	}

	protected void handleAxiomaWarning(String message, boolean isPreProcess, boolean bDebug)
			throws DAOProcessingException {
		if (bDebug) {
			debug(message);
		}
		// Warnings follow the same rule as errors and also mark the pre-process as failed.
		if (isPreProcess || daoCalledWithoutPreProcess_) {
			this.handleWarning(message);
			preProcessSuccess_ = false;
		} // if this is called from a pre-process call or without a pre-process
	}

	/**
	 * 
	 * @return the Unit Type
	 */
	protected Unit getUnitType(String unittype) {

		// Matching is exact and case-sensitive; any other string returns null, and a null argument
		// throws.
		Unit unit = null;
		// CurrencyPerShare for PRICE type, Currency for CURRENCY type, Percent
		// for PERCENT type, Number for NUMBER type and Text for TEXT type unit
		if (unittype.equals("CurrencyPerShare")) {
			unit = Unit.PRICE;
		} else if (unittype.equals("Currency")) {
			unit = Unit.CURRENCY;
		} else if (unittype.equals("Percent")) {
			unit = Unit.PERCENT;
		} else if (unittype.equals("Number")) {
			unit = Unit.NUMBER;
		} else if (unittype.equals("Text")) {
			unit = Unit.TEXT;
		}

		return unit;
	}

	@Override
	public AssetReturnStrategy getReturnsStrategy() {
		return returnsStrategy;
	}

	public LocalDate getNextPeriodDate() {

		// nextDateStr_ is parsed as yyyyMMdd; null when unset, and a malformed stamp makes Joda
		// throw.
		return nextDateStr_ == null ? null : LocalDate.parse(nextDateStr_, DateTimeFormat.forPattern("yyyyMMdd"));
	}

	public LocalDate getCurrentPeriodDate() {

		// dateStr_ is parsed the same way as the next-period stamp.
		return dateStr_ == null ? null : LocalDate.parse(dateStr_, DateTimeFormat.forPattern("yyyyMMdd"));
	}

	public Map<String, CurrencyConvergenceMetaData> getCurrencyConvMap() {
		// A new helper re-reads the convergence file on every call; nothing is cached.
		CurrencyConvergenceFileHelper currencyConvergenceFileHelper = new CurrencyConvergenceFileHelper();
		currencyConvergenceFileHelper.readCurrencyConvergenceFile();
		return currencyConvergenceFileHelper.getCurrencyConvergenceMap();
	}

	/*
	 * returns the Map<String,String> loaded in the Identification Map.
	 */
	public Map<String, String> getIdmMap() {
		// Returns the live map rather than a copy.
		return idmMap_;
	}

	public void clearIdmMap() {
		idmMap_.clear();

	}

	protected static Properties getClonedProperties(final Properties props) {

		// A null argument gives an empty Properties object rather than an error.
		if (props == null)
			return new Properties();
		final Properties propsToReturn = new Properties();

		// Copies only the table's own entries, not defaults, and casts keys and values to String,
		// so any non-String entry throws ClassCastException.
		props.entrySet().stream().forEach(p -> propsToReturn.setProperty((String) p.getKey(), (String) p.getValue()));
		return propsToReturn;
	}

}
