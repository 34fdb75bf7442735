package com.bravivex.portfolioprecision.dao;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>Data provider that ingests risk model files (attributes, betas, covariances, specific covariances
 * and factor returns, for the current and the next period) into the workspace.</p>
 */
public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider
{
	//----------------------------------------------------------------------------------------------------
	// PRIVATE MEMBERS
	//----------------------------------------------------------------------------------------------------
	
	/**
	 * this list assists in logging creation of objects which must be added to the workspace
	 */
	private List<ReferencedElement> createdObjects_ = null;

	/**
	 * Field shared with helper methods
	 */
	private Properties props_;

	/**
	 * Field shared with helper methods
	 */
	private Map<String, AxiomaCurrencyObjects> currencyMap = null;
	private Map<String, AxiomaCurrencyObjects> nextCurrencyMap = null;
	private Set<Asset> periodAssetSet;
	private Set<Asset> nextPeriodAssetSet;
	private Map<String, Double> nextPeriodFactorCumRtn_;

	/**
	 * Flag indicating whether this run is a preprocessing pass
	 */
	private boolean isPreProcess_; 
	private Date covarianceDate_;
	
	/**
	 * The format version of the input files; version 3 selects the V3 parsers
	 */
	private int formatVersion_;
	
	/**
	 * The prefix given to uniquely related ids to show that they are related to each other
	 */
	private String idPrefix_;

	/**
	 * The cached debug flag
	 */
	private boolean bDebug_;

	/**
	 * Field shared with helper methods
	 */
	private Map<String, Double> factorCumRtn_;

	/**
	 * Field shared with helper methods
	 */
	private AxiomaRskObjects ro_;

	/**
	 * Calculator for cumulative returns, created on first use
	 */
	private CalculateCumulativeReturns calCumRtn;

	/**
	 * Field holding currency asset mapping of next period
	 */
	private Map<Asset,String> nextPeriodAssetCurrencyMap_;

	//----------------------------------------------------------------------------------------------------
	// PRIVATE DATA
	//----------------------------------------------------------------------------------------------------
	private Set<Asset> assetsNotCovered = new HashSet<Asset>();

	//----------------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	//----------------------------------------------------------------------------------------------------
	
	/**
	 * <p>Ingest the attribute (.ATT) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param missingAssetWarn flag indicating whether a missing asset should cause a report to be printed
	 * @param assetMap a mapping of {@link com.bravivex.portfolioprecision.Asset Asset} by {@link java.lang.String String} id
	 * @param assetsNotCovered a set to hold missing assets
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processAttributeFile(boolean missingAssetWarn, AssetMap assetMap, Set assetsNotCovered, DefaultIdmHandler idmHandler)
		throws IOException, DAOProcessingException, MalformedURLException
	{
		String urlAtt = props_.getProperty("url-att");
		// If the property is absent, no attributes are loaded and no message is given.
		if (urlAtt != null) {
			if(formatVersion_ == 3)
			{				
				// This local variable shadows the currencyMap field.
				Map<String, AxiomaCurrencyObjects> currencyMap = getCurrencyMap();
				if (bDebug_) { debug("opening inputstream for url: " + urlAtt); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-att"))
				{
					//Notify
					notifyPropertyResourceAccess("url-att", urlAtt);
					// The ETF provider's reference status is switched for the parse and restored
					// afterwards. The dependency provider is then cleared.
					boolean pvdrRefActive = getProviderActiveReferenceStatus(AxiomaETFDAO.class);
					if(pvdrRefActive)
					{
						changeProviderReferenceStatus();
					}
					parseAttributesV3(inputStream, idPrefix_, currencyMap, urlAtt,
							covarianceDate_, assetMap, assetsNotCovered,missingAssetWarn,isPreProcess_,idmHandler);
					restoreProviderActiveReferenceStatus(pvdrRefActive);
					dependencyPvdr_ = null;
				}
			}
			
			else
			{
				if (bDebug_) { debug("opening inputstream for url: " + urlAtt); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-att"))
				{
					//Notify
					notifyPropertyResourceAccess("url-att", urlAtt);
					parseAttributes(inputStream, idPrefix_, covarianceDate_, assetMap, assetsNotCovered,missingAssetWarn,isPreProcess_,idmHandler);
				}
			}
		}
	}

	/**
	 * <p>Ingest the beta (.BET) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param missingAssetWarn flag indicating whether a missing asset should cause a report to be printed
	 * @param assetMap a mapping of {@link com.bravivex.portfolioprecision.Asset Asset} by {@link java.lang.String String} id
	 * @param assetsNotCovered a set to hold missing assets
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processBetaFile(boolean missingAssetWarn, AssetMap assetMap, Set assetsNotCovered, DefaultIdmHandler idmHandler)
		throws IOException, DAOProcessingException, MalformedURLException
	{
		String urlExp = props_.getProperty("url-exp");
		if (urlExp != null) {
			// The beta URL is derived from the exposure URL and placed in a cloned Properties, so
			// props_ is left unchanged. The stream is then opened through the "url-bet" key of the
			// clone.
			String urlBeta = getBetaFileUrl("url-exp");
			Properties props = AxiomaBaseDAO.getClonedProperties(props_);
			props.setProperty("url-bet", urlBeta);

			// Beta files are read only for format version 3, and through the attribute parser.
			// Other versions read nothing.
			if(formatVersion_ == 3)
			{
				Map<String, AxiomaCurrencyObjects> currencyMap = getCurrencyMap("url-exp");
				if (bDebug_) { debug("opening inputstream for url: " + urlBeta); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props, "url-bet"))
				{
					//Notify
					notifyPropertyResourceAccess("url-bet", urlBeta);
					boolean pvdrRefActive = getProviderActiveReferenceStatus(AxiomaETFDAO.class);
					if (pvdrRefActive)
					{
						changeProviderReferenceStatus();
					}
					parseAttributesV3(inputStream, idPrefix_, currencyMap, urlBeta, covarianceDate_, assetMap,assetsNotCovered,missingAssetWarn, isPreProcess_, idmHandler);
					restoreProviderActiveReferenceStatus(pvdrRefActive);
					dependencyPvdr_ = null;
				}
			}
		}
	}

	/**
	 * <p>Ingest the next period attribute (.ATT) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param missingAssetWarn flag indicating whether a missing asset should cause a report to be printed
	 * @param assetMap a mapping of {@link com.bravivex.portfolioprecision.Asset Asset} by {@link java.lang.String String} id
	 * @param assetsNotCovered a set to hold missing assets
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processNextPeriodsAttributeFile(boolean missingAssetWarn, AssetMap assetMap, Set assetsNotCovered, DefaultIdmHandler idmHandler)
		throws IOException, DAOProcessingException, MalformedURLException
	{
		String urlNextAtt = props_.getProperty("url-next-att");
		if (urlNextAtt != null) {
			// The status is changed before branching, so it covers both formats and the cumulative
			// return step. It is restored at the end.
			boolean pvdrRefActive = getProviderActiveReferenceStatus(AxiomaETFDAO.class);
			if(pvdrRefActive)
			{
				changeProviderReferenceStatus(); 
			}
			
			if(formatVersion_ == 3)
			{
				// The return values are unused. Both maps are requested before the parse, which
				// reads the nextCurrencyMap field.
				getCurrencyMap();
				getNextPeriodCurrencyMap();
				if (bDebug_) { debug("opening inputstream for the next url: " + urlNextAtt); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-next-att"))
				{
					//Notify
					notifyPropertyResourceAccess("url-next-att", urlNextAtt);
					parseNextPeriodAttributesV3(inputStream, idPrefix_, nextCurrencyMap, urlNextAtt,
							covarianceDate_, assetMap, assetsNotCovered,missingAssetWarn, isPreProcess_, idmHandler);
				}
			}

			else
			{
				if (bDebug_) { debug("opening inputstream for the next url: " + urlNextAtt); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-next-att"))
				{
					//Notify
					notifyPropertyResourceAccess("url-next-att", urlNextAtt);
					parseNextPeriodAttributes(inputStream, idPrefix_, covarianceDate_, assetMap,assetsNotCovered,missingAssetWarn,isPreProcess_,idmHandler);
				}
			}
	
			// Period returns need both the current and next period asset sets, so they are
			// computed only after the next period attributes are parsed, and never during
			// preprocessing.
			if(isPreProcess_ == false) 
			{
				getCumulativeReturnsGroup();
			}
			
			restoreProviderActiveReferenceStatus(pvdrRefActive);
			dependencyPvdr_ = null;
		}
	}

	
	/**
	 * This method creates the cash asset name for the currency code specified
	 *
	 * @param assetsCurrencyCode used to build the cash currency asset name to be returned
	 * @return the cash asset name
	 */
	private String createCashAssetName(String assetsCurrencyCode)
	{
		// For example, "USD" gives "CSH_USD__".
		return "CSH_" + assetsCurrencyCode + "__";
	}
	
	/**
	 * Computes the period returns for the current and next period asset sets with calCumRtn
	 * and records the resulting group.
	 */
	private void getCumulativeReturnsGroup()
	{
		createInstanceofCalculateCumulativeReturns();
		// The check runs before findPeriodReturn, so only a group that this call brought into
		// existence is recorded as created.
		boolean periodRtnGroupAlreadyExists = false;
		
		if(workspace_.getGroup("Period Return") != null)
		{
			periodRtnGroupAlreadyExists = true;
		}
		
		calCumRtn.findPeriodReturn(periodAssetSet, nextPeriodAssetSet, currencyMap, nextCurrencyMap, nextPeriodAssetCurrencyMap_,
				returnsStrategy, dateStr_, 
				nextDateStr_, idmMap_, priceGroupId); 

		//Records the returns group as a created object
		if(calCumRtn.getCumulativeReturnGroup() != null && (periodRtnGroupAlreadyExists == false))
		{
			// createdObjects_ starts null and must be set before this runs.
			createdObjects_.add(calCumRtn.getCumulativeReturnGroup());
		}
		
		if(calCumRtn.getLogMessage() != null && calCumRtn.getLogMessage().equals("") == false)
		{
			handleWarning(calCumRtn.getLogMessage());
		}
	}

	/**
	 * Creates the CalculateCumulativeReturns instance on first use.
	 */
	private void createInstanceofCalculateCumulativeReturns()
	{
		// Created once and shared by the period and factor return steps. It keeps the covariance
		// date current at creation, so later changes to covarianceDate_ are not seen by it.
		if(calCumRtn == null)
		{
			calCumRtn = new CalculateCumulativeReturns(workspace_, covarianceDate_); 
		}
	}
	
	/**
	 * <p>Ingest the specific covariance (.SRM) file; only format version 3 is parsed.</p>
	 *
	 * @param missingAssetWarn flag indicating whether a missing asset should cause a report to be printed
	 * @param axiomaRiskModel the {@link com.bravivex.portfolioprecision.FactorRiskModel FactorRiskModel} 
	 *     to load the covariance data into.
	 * @param assetMap a mapping of {@link com.bravivex.portfolioprecision.Asset Asset} by {@link java.lang.String String} id
	 * @param assetsNotCovered a set to hold missing assets
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processSpecificCovarianceFile(boolean missingAssetWarn,FactorRiskModel axiomaRiskModel, AssetMap assetMap, Set<Asset> assetsNotCovered, DefaultIdmHandler idmHandler)
		throws IOException, MalformedURLException, DAOProcessingException
	{
		String urlSpecCov = props_.getProperty("url-spec-cov");
		if (urlSpecCov != null)
		{
			if (bDebug_) { debug("opening inputstream for url: " + urlSpecCov); }
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-spec-cov"))
			{
				//Notify
				notifyPropertyResourceAccess("url-spec-cov", urlSpecCov);
				// Other format versions open and report the file but read nothing from it.
				if(formatVersion_ == 3)
				{
					parseSpecificCovarianceV3(inputStream, axiomaRiskModel, assetMap,assetsNotCovered,missingAssetWarn,isPreProcess_,idmHandler);
				}
			}
		}
	}

	/**
	 * <p>Ingest the factor return (.FR) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param axiomaRiskModel the {@link com.bravivex.portfolioprecision.FactorRiskModel FactorRiskModel} 
	 *     to load the factor returns into.
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processReturnsFile(FactorRiskModel axiomaRiskModel)
		throws IOException, MalformedURLException, DAOProcessingException
	{
		String urlFR = props_.getProperty("url-ret");
		if(urlFR != null)
		{
			if (bDebug_) { debug("opening inputstream for url: " + urlFR); }
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-ret"))
			{
				//Notify
				notifyPropertyResourceAccess("url-ret", urlFR);
				
				if(formatVersion_ == 3)
				{
					parseFactorReturnsV3(inputStream, axiomaRiskModel);
				}
				
				else
				{
					parseFactorReturns(inputStream, axiomaRiskModel);
				}			
			}
			
		}
	}

	/**
	 * <p>Ingest the next period factor return (.FR) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param axiomaRiskModel the {@link com.bravivex.portfolioprecision.FactorRiskModel FactorRiskModel} 
	 *     to load the factor returns into. 
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processNextPeriodReturnsFile(FactorRiskModel axiomaRiskModel)
		throws IOException, MalformedURLException, DAOProcessingException
	{
		// The property is not checked for null here, so the stream is opened whenever this method
		// runs.
		String urlNextFR = props_.getProperty("url-next-factor-ret");
		if (bDebug_) { debug("opening inputstream for url: " + urlNextFR); }
		try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-next-factor-ret"))
		{
			//Notify
			notifyPropertyResourceAccess("url-next-factor-ret", urlNextFR);
			if(formatVersion_ == 3)
			{
				getCurrencyMap();
				getNextPeriodCurrencyMap();
				parseNextPeriodFactorReturnsV3(inputStream, axiomaRiskModel);
			}
			
			else
			{
				parseNextPeriodFactorReturns(inputStream, axiomaRiskModel);
			}
		}
		
		// Factor cumulative returns are built only after the next period factor returns are
		// loaded, and not during preprocessing.
		if(isPreProcess_ == false)
		{
			getFactorCumulativeReturnMetagroup(axiomaRiskModel);
		}
	}

	/**
	 * This method is used to get the metagroup for factor cumulative returns when nextperiod files are specified
	 * @param axiomaRiskModel the risk model whose factor returns are accumulated
	 */
	private void getFactorCumulativeReturnMetagroup(FactorRiskModel axiomaRiskModel)
	{
		createInstanceofCalculateCumulativeReturns();
		// The metagroup id carries idPrefix_. Currency-type factors are passed separately from the
		// other factors.
		calCumRtn.updateFactorCumulativeReturns(axiomaRiskModel, idPrefix_ + "Period Returns", 
				factorCumRtn_, nextPeriodFactorCumRtn_,ro_.getTypeFactors().get("Currency"));
	
		if(calCumRtn.getFactorReturnMetaGroup() != null)
		{
			createdObjects_.add(calCumRtn.getFactorReturnMetaGroup());
		}
		
		if(calCumRtn.getLogMessage() != null)
		{
			handleWarning(calCumRtn.getLogMessage());
		}
	}
	
	@SuppressWarnings("nls")
	private Date parseCovarianceV3(com.bravivex.utilities.txt.DelimitedLine line, AxiomaCovObjects cov, boolean isPreProcess)
		throws DAOProcessingException
	{
		int currentLineNumber = cov.getLineNum();
		final boolean bDebug = isDebugEnabled();
		Date covDate = null;
		final String fileURL  = cov.getFileURL();

		if (! cov.isInDataSection() && line.getLine().startsWith("#")) {
			// header cells have the form "#Item: value"
			String headerItem = line.getCell(0);
			int separator = headerItem.indexOf(":");
			// Header cells have the form "#Item: value", with one character between the colon and
			// the value. For "#Columns: FactorName" the colon is at index 8, so the value starts
			// at index 10 ("FactorName") and the item is characters 1 to 7 ("Columns"). A cell
			// with no colon makes the next substring throw StringIndexOutOfBoundsException.
			String headerValue = headerItem.substring(separator + 2);
			headerItem = headerItem.substring(1, separator);

			if (headerItem.equals("DataDate")) {
				try {
					covDate = AxiomaUtilities.getDate(headerValue);
				} catch (ParseException e) {
					// The flag is cleared before the fatal error, so the failure is recorded
					// whatever handleFatalError does.
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(1012, currentLineNumber, fileURL));
				}
			} else if (headerItem.equals("Columns")) {
				if (! headerValue.equalsIgnoreCase("FactorName")) {
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(1006, fileURL));
				}
				// set the factor index
				cov.setFactorIdx(0);
				String[] cells = line.getCells();
				// Cell 0 holds the "#Columns: FactorName" item itself, so the factors are the
				// remaining cells. A Columns cell followed by 5 names gives 5 factors and a 5x5
				// matrix.
				String[] covFactors = new String[line.getNumCells()-1];
				String[] factorDescriptions = new String[covFactors.length];
				cov.setCovariances(new double[covFactors.length][covFactors.length]);
				for (int i = 1; i < cells.length; i++) {
					String val = cells[i];
					covFactors[i-1] = val;
					factorDescriptions[i-1] = val;
					cov.getFactorIdxMap().put(val,(i-1));
				}
				cov.setFactors(covFactors);
				cov.setFactorDesc(factorDescriptions);
			}
		} else {
			if (line.getNumCells() > 0) {
				int factorIdx = cov.getFactorIdx();
				// A negative index means no Columns header set the layout before the first data
				// row.
				if (factorIdx < 0) {
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(1006,fileURL));
				}

				// After the first data row, later lines starting with "#" are parsed as data, not
				// headers.
				cov.setInDataSection(true);
				String factorName = line.getCellTrim(factorIdx);
				if (cov.getFactorIdxMap().containsKey(factorName)) {
					int factorIndex = cov.getFactorIdxMap().get(factorName);

					for (int i = 0; i < line.getNumCells(); i++) {
						if (i == factorIdx) {
							continue;
						}

						// Cells map to matrix columns by skipping the factor-name cell. With
						// factorIdx 0, cell 1 goes to column 0 and cell 2 to column 1.
						int idx = i;
						if (idx > factorIdx) {
							idx--;
						}

						try {
							// File values are scaled down by 10000, so 250 in the file is stored
							// as 0.025.
							double value = line.getCellAsDouble(i) / 10000.0;
							double[][] covariances = cov.getCovariances();
      							covariances[factorIndex][idx] = value;
						} catch (NumberFormatException n) {
							String message = DAOMessages.getMessage(1013,line.getCell(i),currentLineNumber,fileURL);
							handleAxiomaError(message,isPreProcess,bDebug);
						}
	  				}

				} else {
					// A row whose factor is not named in the header is fatal. The preprocess flag
					// is cleared before the error is raised.
					preProcessSuccess_ = false;
  					handleFatalError(DAOMessages.getMessage(1024, factorName, currentLineNumber, fileURL));
				}
			}
		}

		// This is non-null only for the DataDate header line, so the caller overwrites the stored
		// date only then.
		return covDate;
	}

	@SuppressWarnings("nls")
	private AxiomaCovObjects parseCovariance(InputStream is, boolean isPreProcess)
		throws IOException, DAOProcessingException
	{
		AxiomaCovObjects cov = new AxiomaCovObjects();
		// The URL is used only to label messages; the stream is supplied by the caller.
		String fileURL = props_.getProperty("url-cov");
		cov.setFileURL(fileURL);
		DelimitedLine line = null;
		LineParser lp = new LineParser(is);
		// Files are pipe-delimited, with double quotes as the text qualifier.
		lp.setDelimiter("|");
		lp.setTextQualifier("\"");

		final boolean bDebug = isDebugEnabled();

		while ((line = lp.getNextLine()) != null) {
			int currentLineNumber = cov.getLineNum();
			// The counter lives on cov so that parseCovarianceV3 reports the same line number. It
			// is incremented first, so the first line is 1.
			cov.setLineNum(++currentLineNumber);

			// The first line decides the format: a leading "#" selects version 3, otherwise the
			// line itself is the covariance date.
			if (currentLineNumber == 1) {
				String firstLine = line.getLine();
				if (firstLine.startsWith("#")) {
					cov.setFormatVersion(3);
				} else {
					try {
						cov.setCovDate(AxiomaUtilities.getDate(firstLine));
					} catch (ParseException e) {
						String message = DAOMessages.getMessage(1012,line.getCell(0),currentLineNumber,fileURL);
						handleAxiomaError(message,isPreProcess,bDebug);
					}
				}
			}

			// Version 3 lines, including line 1, are handled entirely by parseCovarianceV3 and
			// skip the legacy layout below.
			if (cov.getFormatVersion() == 3) {
				Date dateValueFromFile = parseCovarianceV3(line, cov, isPreProcess);
				if (dateValueFromFile != null) {
					cov.setCovDate(dateValueFromFile);
				}
				continue;
			}

			// In the legacy layout, line 2 is the header: cell 0 is a label and every later cell
			// names a factor in column order.
			if (currentLineNumber == 2) {
				int numFactors = line.getNumCells() - 1;
				String[] currentCovFactors = new String[numFactors];
				String[] factorDescriptions = new String[numFactors];
				cov.setCovariances(new double[numFactors][numFactors]);
				for (int i = 0; i < numFactors; i++) {
					currentCovFactors[i] = line.getCellTrim(i + 1);
					factorDescriptions[i] =
						AxiomaUtilities.getFactorDescription(currentCovFactors[i]);
					cov.getFactorIdxMap().put(currentCovFactors[i],i);
					if (bDebug) {
						debug("adding factor " + i + " \"" + currentCovFactors[i] + "\"");
					}
				}
				cov.setFactors(currentCovFactors);
				cov.setFactorDesc(factorDescriptions);
			} else if (currentLineNumber > 2) {
				// Legacy rows hold the factor name in cell 0, and value cell i+1 belongs to matrix
				// column i.
				String factorName = line.getCellTrim(0);
				if (cov.getFactorIdxMap().containsKey(factorName)) {
					int factorIndex = cov.getFactorIdxMap().get(factorName);
					String[] currentCovFactors = cov.getFactors();
					for (int i = 0; i < currentCovFactors.length; i++) {
						try {
							double value = line.getCellAsDouble(i + 1) / 10000.0;
							double[][] covariances = cov.getCovariances();
      								covariances[factorIndex][i] = value;
						} catch (NumberFormatException n) {
							String message = DAOMessages.getMessage(1013,line.getCell(i+1),currentLineNumber,fileURL);
							handleAxiomaError(message,isPreProcess,bDebug);
						}
	  				}
				} else {
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(1024, factorName, currentLineNumber, fileURL));
				}
			}
		}

		return cov;
	}

}
