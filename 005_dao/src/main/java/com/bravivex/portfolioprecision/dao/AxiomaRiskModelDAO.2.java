package com.bravivex.portfolioprecision.dao;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.idm.IdmParseException;
import com.bravivex.utilities.idm.IdmReader;
import com.bravivex.utilities.io.InputStreamFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider {

	private final ClassificationAttributeHelper caHelper;

	private List<ReferencedElement> createdObjects_ = null;

	private Properties props_;

	private ProcessingInfo processingInfo_;

    private boolean editable_ = true;

	private String rmId = null;

    private boolean betaFileExists_ = false;

    private boolean isPreProcess_;

    private Date covarianceDate_;

    private int formatVersion_;

    private String idPrefix_;

	private boolean bDebug_;
	private AxiomaRskObjects ro_;
    private String riskmodelPrefix;

    private AxiomaCovObjects covarianceObjects = new AxiomaCovObjects();

	private AssetMap assetMap = null;
	private boolean missingAssetWarn = false;

	private DefaultIdmHandler idmHandler = new DefaultIdmHandler();
	private Set<Asset> assetsNotCovered = new HashSet<>();
    FactorRiskModel axiomaRiskModel = null;

    /**
     * Loads one risk model from the files named in props_. In a pre-process pass it checks ids and
     * reports problems without building the model or its metagroups. Otherwise it returns the
     * objects it created. Every failure ends up as a RuntimeException that wraps a
     * DAOProcessingException.
     */
    public Collection createDataElements(boolean isPreProcess) {
		try {
			long start = System.currentTimeMillis();
			this.createdObjects_ = new ArrayList<ReferencedElement>();

			if (this.processingInfo_ != null)
				this.setTargetLogger(this.processingInfo_.getLogger());

			this.isPreProcess_ = isPreProcess;
			super.resetErrorWarningCount();

			super.validateProperties(this.props_);

			super.setOnErrorWarn(this.props_.getProperty("on-error"));
			String ignoreMissing = props_.getProperty("ignore-missing-asset-warning");

			if (ignoreMissing != null)
				this.missingAssetWarn = ignoreMissing.equals("false");

			// set the url-rsk property if it's not set to something
			if (StringUtils.isBlank(props_.getProperty("url-rsk"))) {
				// When no rsk url is given, it is taken from url-exp by replacing every ".exp"
				// with ".rsk", so "data/model.exp" becomes "data/model.rsk".
				props_.setProperty("url-rsk", props_.getProperty("url-exp").replaceAll("\\.exp", ".rsk"));
			}

			boolean origEditable = this.editable_;


			InputStream inputStream = null;

			try {

				// Processing always runs as editable. The caller's value is restored in the
				// finally block, even on failure.
				this.editable_ = true;

				//check for derby db and flat files
				AssetProvider assetProvider = workspace_.getAssetProvider();
				if (assetProvider != null) {
					//now check if this a instance of DbMasterProviderDAO
					if (assetProvider instanceof DbMasterProviderDAO) {
						preProcessSuccess_ = false;
						this.handleFatalError("User is trying to import Flat File Data while currently being connected to a Derby Data.");
					}
				}
				rmId = props_.getProperty("riskmodel-id");
                riskmodelPrefix = rmId + ".";

				String useMap = props_.getProperty("use-map");
				if (useMap != null) {
					this.assetMap = workspace_.getAssetMap(useMap);

					if (this.assetMap == null) {
						preProcessSuccess_ = false;
						this.handleFatalError("invalid use-map: " + useMap);
					}
				}

                if (workspace_.getRiskModel(rmId) != null ) {
					preProcessSuccess_ = false;
					this.handleFatalError("non-unique riskmodel id: " + rmId);
                }

				//
				// parse the covariance file
				//

				String urlCov = props_.getProperty("url-cov");

				this.bDebug_ = isDebugEnabled();
				if (bDebug_) this.debug("parsing riskmodel \"" + rmId + "\" covariance");

				if (bDebug_) this.debug("opening inputstream for url: " + urlCov);

                inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-cov");

				this.notifyPropertyResourceAccess("url-cov", urlCov);

                covarianceObjects = this.parseCovariance(inputStream, isPreProcess);

                // The finally block closes this stream again. Closeable allows a second close with
                // no effect.
                inputStream.close(); // close before moving onto next step

                this.covarianceDate_ = covarianceObjects.getCovDate();

				// At this point the workspace holds the assets in the covariance file plus any new assets,
				// so assetsNotCovered should be set to all assets now.
				this.assetsNotCovered.addAll(this.workspace_.getAssets());

				this.processIdmFile(idmHandler, "url-idm");

                this.betaFileExists_ = doesBetaFileExist(getBetaFileUrl("url-exp"), isPreProcess);

                this.processExposureFile(missingAssetWarn, assetMap, covarianceObjects, assetsNotCovered, idmHandler);


				//
				// add FactorRiskModel to workspace
				//
				if (!isPreProcess) {

					if (bDebug_) this.debug("adding riskmodel \"" + rmId + "\" to workspace");

                    this.axiomaRiskModel = new FactorRiskModel(workspace_,
                        rmId,
						props_.getProperty("desc"),
                        covarianceDate_,
                        ro_.getSpecificRisks(),
                        covarianceObjects.getFactors(),
                        ro_.getExposures(),
                        covarianceObjects.getCovariances(),
                            covarianceObjects.getFactorDesc(),
                        ro_.getTypeFactorsArray()
                    );

					this.createdObjects_.add(this.axiomaRiskModel);
				} else if (isPreProcess){
					this.preProceesRiskmodelCheck(rmId);
				}


				// Factor groups and metagroups are looked up and named with this prefix. For rmId
				// "M1", the factor "Value" is group "M1.Value" and the top metagroup is "M1.Common
				// Factors".
				idPrefix_ = rmId + ".";
				String factorTypesMetagroupID = idPrefix_ + "Common Factors";
                Metagroup factorTypesMetagroup = null;
                if (!isPreProcess) {
					factorTypesMetagroup =
                            new Metagroup(workspace_, factorTypesMetagroupID, "Style and Industry factor types", covarianceDate_, false);
                    this.createdObjects_.add(factorTypesMetagroup);
                }  else if(isPreProcess){
					this.preProceesMetagroupCheck(factorTypesMetagroupID);
				}
				for (Iterator iterator = ro_.getTypeDescriptions().entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry entry = (Map.Entry)iterator.next();

					String typeName = (String)entry.getKey();
					String typeDescription = (String)entry.getValue();
					String metagroupName = idPrefix_ + typeName;

					if (!isPreProcess) {
                        Metagroup currentMetagroup =
                                new Metagroup(workspace_, metagroupName, typeDescription, covarianceDate_);
                        this.createdObjects_.add(currentMetagroup);
                        this.workspace_.includeOrExcludeMetagroupForCombinedClassifications(currentMetagroup, typeName);
                        Set typeFactors = (Set)ro_.getTypeFactors().get(typeName);
                        for(Iterator factorIterator = typeFactors.iterator(); factorIterator.hasNext();) {
                            String f = (String) factorIterator.next();
                            Group fg = workspace_.getGroup(idPrefix_ + f);
                            if (fg == null) {
                                String message = "risk factor not found: " + idPrefix_ + f;
                                if (bDebug_) this.debug(message);
                                this.handleError(message);
                                continue;
                            }
                            if (!isPreProcess)
                                currentMetagroup.addGroup(fg, 1.0);
                        }
                        // The Industries metagroup must form a partition. A failure is reported as
                        // an error, but loading goes on.
                        if (typeName.equals("Industries")) {
                            if (!currentMetagroup.makePartition()) {
                                String message = "industries not a partition";
                                if (bDebug_) this.debug(message);
                                this.handleError(message);
                            }
                        }
                        // factorTypesMetagroup is non-null here because it is built under the same
                        // not-pre-process condition.
                        factorTypesMetagroup.addMetagroup(currentMetagroup, 1.0);
                    } else if(isPreProcess){
						this.preProceesMetagroupCheck(metagroupName);
					}
				}

                // axiomaRiskModel is still null during pre-processing, so these steps receive null
                // then.
                processSpecificCovarianceFile(missingAssetWarn, axiomaRiskModel, assetMap, assetsNotCovered, idmHandler);

                processReturnsFile(axiomaRiskModel);

                if (props_.getProperty("url-next-factor-ret") != null) {
                    processNextPeriodReturnsFile(axiomaRiskModel);
                }

                processHierarchyFile(axiomaRiskModel);

                if (betaFileExists_) {
                    processBetaFile(missingAssetWarn, assetMap, assetsNotCovered, idmHandler);
                }

                processAttributeFile(missingAssetWarn, assetMap, assetsNotCovered, idmHandler);

                // Start and end stamps come from the attribute urls first. When a next-period
                // attribute file is given outside pre-processing, the corporate-action dates
                // replace them.
                dateStr_ = getDateStamp(props_.getProperty("url-att"));
                String urlNextAtt = props_.getProperty("url-next-att");
                nextDateStr_ = getDateStamp(urlNextAtt);

                if (urlNextAtt != null && !isPreProcess_) {

                    Pair<String, String> startEndDates =
                        this.processCorporateActionFiles(this.props_, true);
                    dateStr_ = startEndDates.getLeft();
                    nextDateStr_ = startEndDates.getRight();
                }

                // PRICE
                if (urlNextAtt != null && !isPreProcess_) {
                    String nextPeriodPriceId = "Next Period " + priceGroupId;
                    // The next-period price group is created only when the workspace does not
                    // already hold one with that id.
                    if (this.workspace_.getGroup(nextPeriodPriceId) == null) {
                        Group nextPeriodPrice =
                            new SimpleGroup(this.workspace_, nextPeriodPriceId, "Unadjusted Closing Price for ", null, Unit.PRICE);
                        this.createdObjects_.add(nextPeriodPrice);
                    }
                }

				processNextPeriodsAttributeFile(missingAssetWarn, assetMap, assetsNotCovered, idmHandler);

                // This runs after the hierarchy and attribute passes, once every currency factor
                // group exists in the workspace.
                makeFactorsRiskless(axiomaRiskModel);

				if (!isPreProcess) {
                    // Total risk needs the built model, so it is skipped in pre-processing.
                    computeTotalRiskOfAssets();
                }

				// Now warn about assets not covered by the risk model
				// Unless warn-if-master-not-covered = false
                boolean masterCoverageWarn = true;
                String masterCoverage = props_.getProperty("warn-if-master-not-covered");
                if(masterCoverage != null) {
					// Only the literal "false" turns coverage warnings off.
					masterCoverageWarn = !masterCoverage.equals("false");
				}
                if(masterCoverageWarn && assetsNotCovered.size() > 0) {
					// Outside pre-processing, assets the built model covers are dropped before
					// warning. A pre-process pass reports the set as the parsers left it.
					if (!isPreProcess)
						assetsNotCovered.removeAll(axiomaRiskModel.getAssets());
					for (Iterator notIter=assetsNotCovered.iterator(); notIter.hasNext();) {
						String id = ((Asset)notIter.next()).getIdentity();
						// Warnings are issued only in the pre-process pass or when no pre-process
						// ran. This keeps a run that follows a pre-process pass from reporting
						// them twice.
						if (isPreProcess || daoCalledWithoutPreProcess_) {
							this.handleWarning("Asset in master universe not covered: " + id);
							this.preProcessSuccess_ = false;
						}
					}
				}

				// The helper's workspace is set only once. A workspace it already holds is kept.
				if (caHelper.getWorkspace() == null) {
					caHelper.setWorkspace(workspace_);
				}
				caHelper.createClassificationAttributesFromTopLevelMetagroups();
			} catch (IdmParseException e) {
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException(
						"error processing idm file: " + e.getMessage());
			} catch (MalformedURLException e) {
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException("invalid url: " + e.getMessage());
			} catch (FileNotFoundException e) {
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException("resource not found: " + e.getMessage());
			} catch (IOException e) {
				// Every exception type is turned into a DAOProcessingException, and each one marks
				// the pre-process as failed.
				e.printStackTrace();
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException("io error: " + e.getMessage());
			} catch (java.lang.IllegalArgumentException e) {
				e.printStackTrace();
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException(e.getMessage());
			} finally {
				// If this close fails, its exception replaces any exception already on its way out
				// of the try block.
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException ioe) {
						this.preProcessSuccess_ = false;
						throw new DAOProcessingException(ioe.getMessage());
					}
				// Counts and elapsed time are recorded even when processing fails. The time is in
				// seconds, so 2500 ms is stored as 2.5.
				if (processingInfo_ != null) {
					this.processingInfo_.setErrors(super.getErrorCount());
					this.processingInfo_.setWarnings(super.getWarningCount());
					this.processingInfo_
							.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
				}
				this.editable_ = origEditable;
			}
		} catch (DAOProcessingException ex) {
			ex.printStackTrace();
			// Callers see failures only as this unchecked exception.
			throw new RuntimeException(ex);
		}

		return this.getCreatedObjects();
	}

	/**
	 * The idm file is optional. When its url property is absent, nothing is read and the handler
	 * keeps no parsed identifiers.
	 */
	private void processIdmFile(DefaultIdmHandler idmHandler, String idmPropKey) throws IOException, IdmParseException {
		//
		// parse the idm file
		//
		String idmUrl = props_.getProperty(idmPropKey);
		if (idmUrl != null) {
			if (bDebug_) this.debug("opening inputstream for url: " + idmUrl);

			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, idmPropKey)) {
				this.notifyPropertyResourceAccess(idmPropKey, idmUrl);
				IdmReader reader = new IdmReader(idmHandler);
				if (bDebug_) this.debug("parsing riskmodel \"" + rmId + "\" idm");
				reader.parse(inputStream);
				
				// Handler warnings are reported only in the pre-process pass or when no
				// pre-process ran.
				if (this.isPreProcess_ || this.daoCalledWithoutPreProcess_) {
					for(String warning : idmHandler.getWarnings()) {
						this.handleWarning(warning);
					}
				}
			}
		}
	}

    /**
     * Parses exposures into ro_, which every later step reads. This must therefore run after the
     * covariance parse, which supplies the factors, date and format version.
     */
    private void processExposureFile(boolean missingAssetWarn, AssetMap assetMap, AxiomaCovObjects covarianceObjects, Set assetsNotCovered, DefaultIdmHandler idmHandler) throws IOException, MalformedURLException, DAOProcessingException {
		String urlExp = props_.getProperty("url-exp");
		if (bDebug_) this.debug("opening inputstream for url: " + urlExp);
	
		if (bDebug_) this.debug("parsing riskmodel \"" + rmId + "\" exposure");

		this.notifyPropertyResourceAccess("url-exp", urlExp);

		this.formatVersion_ = covarianceObjects.getFormatVersion();
		// Format 3 keeps risk attributes in a separate rsk file. Other formats read everything
		// from the exposure file.
		if (this.formatVersion_ == 3) {
			String urlRsk;
			
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-exp")) {
			ro_ = parseExposureV3(inputStream, covarianceObjects.getFactors(), urlExp, 
								  covarianceDate_, assetMap, assetsNotCovered, missingAssetWarn, isPreProcess_, idmHandler);
			}

			urlRsk = props_.getProperty("url-rsk");
			if (bDebug_) this.debug("opening inputstream for url: " + urlRsk);
			
			try (InputStream rskStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-rsk")) {
				this.notifyPropertyResourceAccess("url-rsk", urlRsk);
				parseRiskAttributesV3(rskStream, urlRsk, ro_, covarianceDate_, 
						assetMap, assetsNotCovered, missingAssetWarn, isPreProcess_, idmHandler);
			}
			catch (FileNotFoundException fnfe) {
				// A missing rsk file only produces a warning, and the exposures already parsed are
				// kept.
				this.handleWarning("RSK does not exist: " + fnfe.getMessage());
			}
		} else {
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-exp")) {
			ro_ = parseExposure(inputStream, covarianceObjects.getFactors(), covarianceDate_, assetMap, assetsNotCovered, missingAssetWarn, isPreProcess_, idmHandler);
			}
		}
	}

    /**
     * Re-expresses the model relative to the workspace base currency. This works only when a
     * currency factor has the same name as the base currency code: code "USD" must match factor
     * "USD", whose group is the prefix followed by "USD".
     */
    private void makeFactorsRiskless(FactorRiskModel axiomaRiskModel) {
        if (!isPreProcess_) {
            Set<String> currencyTypeFactors = (Set<String>) ro_.getTypeFactors().get("Currency");
            if (currencyTypeFactors != null) {
                ArrayList<RiskfactorGroup> allCurrencyGroups = new ArrayList<>();
                String baseCurrencyGroupID = this.workspace_.getBaseCurrencyCode();
                RiskfactorGroup baseCurrencyFactorGroup = null;
                for (Iterator<String> iterator = currencyTypeFactors.iterator(); iterator.hasNext(); ) {
                    String currencyTypeGroupID = iterator.next();
                    // Every id listed under Currency must resolve to a RiskfactorGroup, or this
                    // cast fails.
                    RiskfactorGroup currentCurrencyGroup = (RiskfactorGroup) this.workspace_.getGroup(idPrefix_ + currencyTypeGroupID);
                    allCurrencyGroups.add(currentCurrencyGroup);
                    if (currencyTypeGroupID.equals(baseCurrencyGroupID)) {
                        baseCurrencyFactorGroup = currentCurrencyGroup;
                    }
                }
                if (baseCurrencyFactorGroup != null) {
                    axiomaRiskModel.makeFactorRiskless(baseCurrencyFactorGroup, allCurrencyGroups);
                } else if (isPreProcess_ || this.daoCalledWithoutPreProcess_) {
                    this.handleWarning("Can't convert Risk Model to the base currency \""+this.workspace_.getBaseCurrencyCode()+"\" because there is no such currency factor \""+baseCurrencyGroupID+"\".  All risk numbers will be reported relative to the Risk Model's base currency.");
                    this.preProcessSuccess_ = false;
                }
            }
        }
    }

    /**
     * The hierarchy file is optional. Without url-hry, no factor hierarchy is added.
     */
    private void processHierarchyFile(FactorRiskModel axiomaRiskModel) throws IOException, MalformedURLException, DAOProcessingException {
        //
		// parse the hry file
		//
		String urlHry = props_.getProperty("url-hry");
		if (urlHry != null) {
			if (bDebug_) this.debug("opening inputstream for url: " + urlHry);
			
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-hry")) {
				this.notifyPropertyResourceAccess("url-hry", urlHry);
				if (this.formatVersion_ == 3) {
					// Reference counting is switched off only while the format 3 hierarchy is
					// parsed. The finally block restores the previous setting even if parsing
					// throws.
					boolean origRefCount = workspace_.isReferenceCountOn();
					try {
						workspace_.setReferenceCountOn(false);
						parseFactorHierarchyV3(inputStream, workspace_, axiomaRiskModel, idPrefix_, urlHry, covarianceDate_, isPreProcess_);
					} finally {
						workspace_.setReferenceCountOn(origRefCount);
					}
				} else {
					parseFactorHierarchy(inputStream, workspace_, axiomaRiskModel, idPrefix_, covarianceDate_, isPreProcess_);
				}
			}
		}
	}
}
