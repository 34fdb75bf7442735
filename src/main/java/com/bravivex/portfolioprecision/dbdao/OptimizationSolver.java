/*
 * Runs a single portfolio rebalancing request from an OptimizationInputRO to an
 * OptimizationOutputRO. optimize validates the request against the data controller and builds a
 * temporary Workspace. It registers a database data provider, runs each custom cost, shortfall,
 * classification and flat-file DAO first in pre-process mode and then for real, loads one strategy
 * and solves. It then returns or saves the final portfolio, trade list, task instance and
 * workspace file as the output options ask. The controller must be supplied before optimize, and
 * strategyId and startTime are fields written during a call and read by later helpers, so one
 * instance serves one optimize call at a time.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.datacontroller.exception.PermissionViolationException;
import com.axioma.datalayer.ro.AttributeRO;
import com.axioma.datalayer.ro.PortfolioRO;
import com.axioma.datalayer.ro.TaskInstanceRO;
import com.axioma.datalayer.ro.TaskRO;
import com.axioma.datalayer.ro.optimization.BudgetReferenceSettingsRO;
import com.axioma.datalayer.ro.optimization.FlatFileDaoRO;
import com.axioma.datalayer.ro.optimization.InfeasibilityCauseRO;
import com.axioma.datalayer.ro.optimization.OptimizationInputRO;
import com.axioma.datalayer.ro.optimization.OptimizationOutputRO;
import com.axioma.datalayer.ro.optimization.OutputErrorsRO;
import com.axioma.datalayer.ro.optimization.OutputOptionsRO;
import com.axioma.datalayer.ro.optimization.RebalancingDefaultsRO;
import com.axioma.datalayer.ro.optimization.RebalancingOptionsRO;
import com.axioma.datalayer.ro.optimization.TradeAnalyticsOutputRO;
import com.axioma.datalayer.ro.optimization.collection.ConstraintOutputROSet;
import com.axioma.datalayer.ro.optimization.collection.FlatFileDaoROSet;
import com.axioma.datalayer.ro.optimization.collection.ObjectiveOutputROSet;
import com.axioma.datalayer.ro.optimization.collection.TradeAnalyticsSummaryROSet;
import com.axioma.datalayer.transform.PortfolioTransformations;
import com.axioma.datalayer.transform.TaskInstanceTransformations;
import com.axioma.datalayer.transform.TaskTransformations;
import com.axioma.idatacontroller.IDataController;
import com.axioma.model.Tag;
import com.axioma.model.UnitType;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.account.PortfolioDefaults;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Currency;
import com.axioma.model.task.Task;
import com.axioma.model.task.TaskInstance;
import com.axioma.model.task.TaskInstanceStatus;
import com.axioma.model.task.TaskType;
import com.axioma.timeseries.returns.AssetReturnStrategy;
import com.axioma.utils.DataSourceProperties;
import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.util.DatabaseWriterUtils;
import com.bravivex.portfolioprecision.dbdao.util.OptimizationSolverUtils;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.io.dao.xml.XmlAlphaUncertaintyModelDAO;
import com.bravivex.portfolioprecision.io.dao.xml.XmlGoldmanSachsShortfallModelDAO;
import com.bravivex.portfolioprecision.io.dao.xml.XmlGroupDAO;
import com.bravivex.portfolioprecision.io.dao.xml.XmlMetagroupDAO;
import com.bravivex.portfolioprecision.io.dao.xml.XmlStrategyDAO;
import com.bravivex.portfolioprecision.io.dao.xml.XmlTransactionCostModelDAO;
import com.bravivex.portfolioprecision.io.xml.WorkspaceWriter;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.collections.MissingDataDetailsTable;
import com.bravivex.utilities.encryption.DigestUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimizationSolver {

	private static final Logger LOG = LoggerFactory
			.getLogger(OptimizationSolver.class);
	/**
	 * The workspace name drawn from this shared generator is a number in 0..99999 rendered as
	 * text, for example "4217"; nothing here checks that two runs get different names.
	 */
	private static Random RANDOM_GENERATOR = new Random();

	/**
	 * Every validation, permission check and database write goes through this controller, so it
	 * must be set by the constructor or by setDataController before optimize is called.
	 */
	IDataController dc;
	/**
	 * Written by loadStrategyFromDatabase (the requested strategy name) or by loadStrategyFromFile
	 * (the identity of the single strategy in the file). It is then read by createRebalancing, the
	 * portfolio and trade-list tags and the task name, so it must be set before any of those run.
	 */
	private String strategyId;
    /**
     * Set at the start of optimize and reported as the task instance start time by
     * saveOptimizationTaskRO.
     */
    private LocalDateTime startTime;

	/**
	 * Leaves the controller null; setDataController has to be called before optimize.
	 */
	public OptimizationSolver() {
	}

	public void setDataController(IDataController dc) {
		this.dc = dc;
	}

	public OptimizationSolver(IDataController dc) {
		this.dc = dc;
	}

	/**
	 * Steps run in a fixed order because each depends on the one before: validation needs the
	 * controller, the strategy needs loaded data, createRebalancing needs strategyId, and the
	 * outputs need a solved rebalancing. Input, loading and missing-data problems are thrown as
	 * IllegalArgumentException, or as a permission exception from validation. Failures while
	 * building or writing outputs are collected into the OutputErrorsRO instead, and the output is
	 * still returned.
	 */
	public OptimizationOutputRO optimize(OptimizationInputRO input) {

		// Validate Input parameters
		validateInput(input);

		Workspace ws = null;
		RebalancingBase.Status status = null;

		OptimizationOutputRO outputRo = null;

		// The startTime will be used in the Task Instance
		startTime = new LocalDateTime();

		try {

			// Create workspace
			LOG.info("Creating Workspace");
			ws = createWorkspace(Integer.toString(RANDOM_GENERATOR
					.nextInt(100000)), input);

			// Load database Entities
			LOG.info("Loading Data");
			// Only registers the database provider with the workspace; the properties it receives
			// name the account, benchmark, risk model and custom attributes it serves.
			loadDataFromDatabase(ws, input);

			// Validate custom DAO properties
			validateDAOs(input, ws);
			// By this point validateDAOs has already run every DAO below with preProcess set, so a
			// malformed DAO input has been rejected with a labelled message before any of them is
			// processed.
			LOG.info("Loading custom data from DAOs");

			// A null model RO makes loadDAO return null, so absent models are skipped. Flat-file
			// entries name their type as text, which DaoType.getDaoType resolves ignoring case,
			// and they are processed in set iteration order.
			try {
				// Load additional data from custom data providers provided
				loadDAO(DaoType.LINEAR_COST, input.getLinearCostModel(), ws,
						false);
				loadDAO(DaoType.PIECEWISE_LINEAR_COST,
						input.getPiecewiseLinearCostModel(), ws, false);
				loadDAO(DaoType.ITG_COST, input.getItgCostModel(), ws, false);
				loadDAO(DaoType.SHORTFALL, input.getShortfallModel(), ws, false);
				loadDAO(DaoType.WEIGHTED_CLASSIFICATION,
						input.getWeightedClassification(), ws, false);
				FlatFileDaoROSet daoROs = input.getFlatFileDaos();
				if (daoROs != null) {
					for (FlatFileDaoRO dao : daoROs) {
						DaoType daoType = DaoType.getDaoType(dao.getDaoType());
						loadDAO(daoType, dao, ws, false);
					}
				}
			} catch (DAOProcessingException | RuntimeException e) {
				// Only the message survives the rewrap; the original exception type and stack are
				// not carried into the IllegalArgumentException.
				throw new IllegalArgumentException(e.getMessage());
			}

			// Looked up only after the DAOs run, since the group named here can arrive through the
			// database user attributes (getCustomAttributesToLoad adds it) or through a flat-file
			// DAO. When the name is blank, "Price" or "market.Price", or no group by that name
			// exists, the workspace default price group is left as it was.
			Group inputDefaultPriceGroup = ws.getGroup(input
					.getDefaultPriceGroup());
			if (isLoadDefaultPriceGroup(input) && inputDefaultPriceGroup != null) {
				ws.setDefaultPriceGroup(inputDefaultPriceGroup);
			}

			// Load strategy from the database or from the strategy file
			LOG.info("Loading Strategy");
			// validateInput has already made sure exactly one of strategy name and strategy file
			// path is non-blank, so exactly one branch applies.
			if (StringUtils.isNotBlank((input.getStrategyName())))
				loadStrategyFromDatabase(ws, input);
			else
				loadStrategyFromFile(ws, input);
			
			// Any row in the workspace's missing-data table stops the run before solving;
			// getMissingDataString turns every type and reason pair into one line of the exception
			// message.
			MissingDataDetailsTable table = ws.getMissingDataDetails();
			if(table.size() > 0) {
				throw new IllegalArgumentException(getMissingDataString(table));
			}

			// Create Rebalancing
			LOG.info("Creating Rebalancing");
			Rebalancing rb = createRebalancing(ws, input);

			// Solve
			LOG.info("Running rebalancing");
			// A solver IllegalStateException reaches the caller as IllegalArgumentException; the
			// returned status drives every output decision below.
			status = runRebalancing(rb);

			// Get and log details about the workspace
			logWorkspaceData(ws);

			// Output
			outputRo = new OptimizationOutputRO();
			outputRo.setStatus(status.toString());

			OutputOptionsRO options = input.getOutputOptions();
			// Used as the identity of the result Account, which get7xPortfolioToWrite passes to
			// the converter; the database write further down still requires a non-blank name from
			// the options.
			String finalPortfolioName = options.getFinalPortfolioName() != null ? options
					.getFinalPortfolioName() : "RebalancedPortfolio";

			// The 7x portfolio object is needed whether or not the final
			// portfolio RO is returned, since it is also what gets written
			Account acct = null;
			AbstractPortfolio portfolio7x = null;
			OutputErrorsRO errors = new OutputErrorsRO();
			boolean atleastOneError = false;

			// With no solution object the output carries only the status, plus any workspace-file
			// error recorded below.
			if (rb.getSolution() != null) {

				Holdings finalHoldings = rb.getSolution().getFinalHoldings();
				// A solution without final holdings still yields an Account, holding empty
				// holdings whose taxable kind matches the rebalanced account.
				if (finalHoldings == null)
					finalHoldings = (rb.getAccount().isTaxable()) ? new TaxableHoldings()
							: new NontaxableHoldings();

				acct = new Account(ws, finalPortfolioName, null, ws.getDate(),
						finalHoldings);
				// Copying benchmark, risk model and reference size from the rebalancing lets
				// get7xPortfolioDefaultsToWrite read them from the account after solving.
				acct.setBenchmark(rb.getBenchmark());
				acct.setRiskModel(rb.getRiskModel());
				acct.setReferenceSize(rb.getReferenceSize());				
				
				// A null flag means the final portfolio is returned; only an explicit false turns
				// it off.
				boolean isReturnFinalPortfolio = ( options.getReturnFinalPortfolio() == null ||  options.getReturnFinalPortfolio() );
				// A relaxed solution counts as found, so every output that checks solutionFound
				// treats it like a full solution.
				boolean solutionFound = status.equals(RebalancingBase.Status.SolutionFound) || status.equals(RebalancingBase.Status.RelaxedSolutionFound);
				String taskName = null;

				// The task is recorded only for a found solution and only when something will be
				// returned or saved. If saving it fails, taskName stays null, the error is
				// reported, and the portfolio and trade list are written without the task tag.
				if (solutionFound &&
						(StringUtils.isNotBlank(options.getFinalPortfolioName()) ||
						StringUtils.isNotBlank(options.getTradeListAttributeName()) ||
						isReturnFinalPortfolio)) {
					try {
						taskName = saveOptimizationTaskRO(input);
					} catch (Exception e) {
						errors.setSaveOptimizationTask( e.getMessage() );
						atleastOneError = true;
					}
				}
				// Built even when no solution was found; it is the source for both the returned RO
				// and the database write, and it needs the controller to resolve the base
				// currency.
				portfolio7x = get7xPortfolioToWrite(acct, taskName);				
									
				// Final Portfolio
				// Using mapped portfolio specified
				// aggregate rebalanced portfolio
				// Return the portfolio if we have been asked
				if (isReturnFinalPortfolio && solutionFound) {
					LOG.info("Returning final portfolio");
					PortfolioRO finalPortfolioRo = (PortfolioRO) PortfolioTransformations.PortfolioToROv1
							.transform(portfolio7x);
					String useMap = options.getUseMap();
					// Holdings are keyed by workspace asset identity. With a known asset map each
					// key is replaced by its first mapping, and keys without mappings keep their
					// identity; "A1" mapped to ["X9", "X10"] becomes "X9". If two assets share a
					// first mapping, the later put overwrites the earlier value. An unknown map
					// name leaves the holdings unmapped.
					if (StringUtils.isNotBlank(useMap) && ws.getAssetMap(useMap) != null) {
						AttributeRO attrRo = finalPortfolioRo
								.getHoldings();
						Map<String, Object> axiomaIdMap = attrRo.getValues();
						Map<String, Object> assetIdMap = new HashMap<>();
						AssetMap map = ws.getAssetMap(useMap);
						for (Map.Entry<String, Object> entry : axiomaIdMap
								.entrySet()) {
							Asset asset = ws.findAsset(entry.getKey());
							String[] mappings = map.getAssetMappings(asset);
							String identity = entry.getKey();
							if (mappings != null && mappings.length != 0)
								identity = mappings[0];
							assetIdMap.put(identity, entry.getValue());
						}
						attrRo.setValues(assetIdMap);
						finalPortfolioRo.setHoldings(attrRo);
					}
					outputRo.setFinalPortfolio(finalPortfolioRo);
				}
				
				// Constraints and Objectives
				// return detailed output if we have been asked
				if ((options.getReturnDetailedOutput()) != null && (options
						.getReturnDetailedOutput())) {
					try {
						RebalancingSolution sol = rb.getSolution();

						if (!(status.equals(RebalancingBase.Status.NoSolutionFound) || status
								.equals(RebalancingBase.Status.BaseProblemHasNoSolution))) {
							if (solutionFound) {
								// evaluate runs before either populate call reads from the
								// solution.
								sol.evaluate();
								ObjectiveOutputROSet objRoSet = OptimizationSolverUtils
										.populateOutputObjectives(rb, sol);
								if (objRoSet != null && objRoSet.size() > 0)
									outputRo.setObjectives(objRoSet);

								ConstraintOutputROSet conRoSet = OptimizationSolverUtils
										.populateOuputConstraints(rb, sol,
												options.getUseMap());
								if (conRoSet != null && conRoSet.size() > 0)
									outputRo.setConstraints(conRoSet);
							}
						} else {
							InfeasibilityCauseRO infeasibilityCauseRo = OptimizationSolverUtils
									.populateInfeasibility(rb, sol,
											options.getUseMap());

							if (infeasibilityCauseRo != null)
								outputRo.setInfeasibility(infeasibilityCauseRo);
						}

					} catch(Exception e) {
						// Any failure in this block, including one from evaluate, is reported in
						// the errors RO instead of failing the whole call.
						errors.setSaveDetailedOutput(e.getMessage());
						atleastOneError = true;
					}
				}

				// Where to ouput trade analytics summary
				if (options.getReturnTradeAnalytics() != null) {
					TradeAnalyticsSummaryROSet taRoSet = null;
					if ((options.getReturnTradeAnalytics().getSummary()) != null
							&& options.getReturnTradeAnalytics().getSummary()) {
						try {
							RebalancingSolution sol = rb.getSolution();
							
							if (solutionFound) {
								taRoSet = OptimizationSolverUtils
									.populateTradeAnalyticsSummary(rb, sol,
											options.getReturnTradeAnalytics());
							}

						} catch (Exception e) {
							errors.setProcessTradeAnalyticsSummary(e.getMessage());
							atleastOneError = true;
						}
					}
					if (taRoSet != null && taRoSet.size() > 0) {
						TradeAnalyticsOutputRO taOutputRo = new TradeAnalyticsOutputRO(
								taRoSet);
						outputRo.setTradeAnalytics(taOutputRo);
					}
				}

				// Save the final portfolio to the database under the
				// finalPortfolioName passed by the user
				if (StringUtils.isNotBlank(options.getFinalPortfolioName()) && solutionFound) {					
					LOG.info("Saving final portfolio to DB");					
					try {
						writeFinalPortfolioToDatabase(portfolio7x, get7xPortfolioDefaultsToWrite(acct));
					} catch (Exception e) {
						errors.setSaveFinalPortfolio(e.getMessage());
						atleastOneError = true;
					}
				}

				// Destroy the account. We have taken the information
				// out of it that we need already.
				acct.destroy();

				// The account has been destroyed by now, so trades are read from the solution, and
				// a LinkedHashMap keeps the traded-asset order. build7xAttribute then re-keys each
				// asset to its controller asset and tags the attribute with strategyId.
				// writeTradeListAttributeToDatabase adds the task tag when taskName is set.
				if (StringUtils.isNotBlank(options.getTradeListAttributeName()) && solutionFound) {
					LOG.info("Saving trade list to DB");
					Collection<Asset> assetsTraded = rb.getSolution()
							.getTradedAssets();
					Map<Asset, Double> mapOfTrades = Maps.newLinkedHashMap();
					for (Asset a : assetsTraded) {
						mapOfTrades.put(a, rb.getSolution()
								.getSharesTraded(a));
					}
					Attribute<?> attr = build7xAttribute(
							options.getTradeListAttributeName(),
							new LocalDate(ws.getDate()), mapOfTrades, strategyId);					
					try {						
						writeTradeListAttributeToDatabase(attr, taskName);
					} catch (Exception e) {
						errors.setSaveTradeList(e.getMessage());
						atleastOneError = true;
					}
				}
			}

			// If we have been asked to write out the final workspace to a file
			// then, do that
			if (StringUtils.isNotBlank(options.getWorkspaceFileURL())) {
				LOG.info("Saving workspace");
				try {
					writeWorkspace(ws, options.getWorkspaceFileURL(),
							options.getSaveWorkspaceWithReference());
				} catch(Exception e) {
					errors.setSaveWorkspace(e.getMessage());
					atleastOneError = true;
				}
			}
			// The errors RO is attached only when some stage failed, so a clean run returns output
			// with no errors object.
			if (atleastOneError) {
				outputRo.setErrors(errors);
			}	

		} catch (DAOProcessingException e) {
			// Database and strategy loading raise DAOProcessingException; it is logged and
			// rethrown as IllegalArgumentException carrying only the message.
			LOG.error(e.getMessage());
			throw new IllegalArgumentException(e.getMessage());
		} finally {
			// ws is null only when createWorkspace itself threw; every other exit, normal or
			// exceptional, destroys the workspace.
			if (ws != null)
				ws.destroy();
		}
		return outputRo;
	}

	/**
	 * Turns the workspace URL into a local file path: "file:/tmp/out.wsp" becomes "/tmp/out.wsp",
	 * and for other parseable URLs only the path part is used. The stream is closed by
	 * try-with-resources even if WorkspaceWriter.write throws.
	 */
	public void writeWorkspace(Workspace ws, String workspaceFilePath,
			Boolean saveWithReference) throws IOException {
		String path;
		try {
			path = new URL(workspaceFilePath).getPath();
		} catch (MalformedURLException e) {
			// validateInput accepts a path without a protocol as a local file
			path = workspaceFilePath;
		}
		try(final OutputStream outStream = new FileOutputStream(path)) {
			// A null flag saves with references.
			boolean refBool = saveWithReference == null ? true
					: saveWithReference;
			WorkspaceWriter.write(ws, outStream, refBool);
		}
	}

	/**
	 * Checks run in order and the first failure throws. Preconditions.checkArgument throws
	 * IllegalArgumentException with the given message, while a refused read or write throws
	 * PermissionViolationException. Rebalancing defaults and output options are dereferenced on
	 * this path, so both must be present.
	 */
	private void validateInput(OptimizationInputRO input) {
		Preconditions.checkArgument(StringUtils.isNotBlank(input
				.getPortfolioName()), "Portfolio name can't be null");

		// Exclusive or: both blank or both set fail, so a strategy name given together with a file
		// path is rejected.
		Preconditions
				.checkArgument(
					StringUtils.isNotBlank(input.getStrategyName()) ^
					StringUtils.isNotBlank(input.getStrategyFilePath()),
					"Either the strategyName or strategyFilePath are required, but it cannot have both.");

		Preconditions.checkArgument(input.getDate() != null,
				"Date can't be null");

		Preconditions.checkArgument(input.getBaseCurrencyCode() != null,
				"Workspace Currency code can't be null");

		// The returns strategy is optional, but when given it must equal one of the
		// AssetReturnStrategy descriptions exactly.
		String returnsStgName = input.getReturnsStrategyName();
		Set<String> returnsStgSet = AssetReturnStrategy
				.getAssetReturnStrategiesDescriptions();
		if (StringUtils.isNotBlank(returnsStgName)
				&& !returnsStgSet.contains(returnsStgName)) {
			throw new IllegalArgumentException(String.format(
					"Returns Strategy name [%s] is not valid", returnsStgName));
		}

		validateRebalancingDefaults(input);

		// The strategy file must be openable now, either as a URL or as a local path (see
		// urlExists).
		if (StringUtils.isNotBlank(input.getStrategyFilePath()))
			validateFileURL(input.getStrategyFilePath(),
					"Strategy file url is not valid");

		OutputOptionsRO options = input.getOutputOptions();

		// A missing overwrite flag counts as false, so an existing portfolio or attribute of the
		// requested name is rejected.
		boolean overwrite = options.getOverwrite() != null ? options
				.getOverwrite() : false;

		String finalPortfolioName = options.getFinalPortfolioName();
		String tradeListName = options.getTradeListAttributeName();

		// A new portfolio name needs no further checks; an existing one needs both the overwrite
		// flag and write permission for the current user.
		if (finalPortfolioName != null) {
			boolean portfolioExists = dc.portfolioExists(finalPortfolioName);
			if (portfolioExists) {
				Preconditions
						.checkArgument(
								overwrite,
								String.format(
										"Portfolio [%s] already exists in the database. Please set the overwrite flag to true in the input json",
										finalPortfolioName));

				if (!dc.userCanWritePortfolio(finalPortfolioName)) {
					throw PermissionViolationException
							.unableToPerformAction(
									dc.getContext().getUserCredentials()
											.getUsername(),
									PermissionViolationException.Action.WRITE,
									finalPortfolioName);
				}
			}
		}

		// Same rule for the trade-list attribute: it needs the overwrite flag plus write
		// permission when it already exists.
		if (tradeListName != null) {
			boolean attrExists = dc.attributeExists(tradeListName);
			if (attrExists) {
				Preconditions
						.checkArgument(
								overwrite,
								String.format(
										"Attribute [%s] already exists in the database. Please set the overwrite flag to true if you in the input json",
										tradeListName));

				if (!dc.userCanWriteAttribute(tradeListName)) {
					throw PermissionViolationException
							.unableToPerformAction(
									dc.getContext().getUserCredentials()
											.getUsername(),
									PermissionViolationException.Action.WRITE,
									tradeListName);
				}
			}
		}

		// Only local targets are checked. A "file:" URL has the prefix removed ("file:/tmp/a.wsp"
		// gives "/tmp/a.wsp"), and a string with no protocol is taken as a path. An unknown
		// protocol is rejected, while other known protocols or other parse errors skip the local
		// checks.
		String urlPath = options.getWorkspaceFileURL();
		if (StringUtils.isNotBlank(urlPath)) {

			String protocol = null;
			try {
				URL url = new URL(urlPath);
				protocol = url.getProtocol();
			} catch (MalformedURLException e) {
				String errMsg = e.getMessage();
				if (errMsg.contains("no protocol"))
					protocol = "no";
				else if (errMsg.contains("unknown protocol"))
					Preconditions.checkArgument(false,
							String.format("%s in workspace file url [%s]",
									errMsg, urlPath));
			}

			String filePath = null;
			if ("file".equals(protocol))
				filePath = StringUtils.removeStart(urlPath, "file:");
			else if ("no".equals(protocol))
				filePath = urlPath;

			if (filePath != null) {
				// The target must not be an existing directory, and its parent directory must
				// exist. getAbsoluteFile resolves a relative name such as "out.wsp" against the
				// working directory, so its parent is that directory.
				File f = new File(filePath);
				Preconditions
						.checkArgument(
								!f.isDirectory(),
								String.format(
										"workspace file path [%s] can't be a directory. Please specify a file name",
										filePath));
				File parentFile = f.getAbsoluteFile().getParentFile();
				Preconditions
						.checkArgument(
								parentFile.exists() && parentFile.isDirectory(),
								String.format(
										"workspace file directory path [%s] doesn't exist",
										parentFile.getAbsolutePath()));
			}

		}
	}

	/**
	 * Each DAO input is run through loadDAO with preProcess set, against the real workspace; null
	 * inputs are skipped and failures carry a label naming the model. A flat-file type name that
	 * getDaoType cannot resolve throws outside validateDAO, so its message has no label.
	 */
	private void validateDAOs(OptimizationInputRO input, Workspace ws) {
		validateDAO(DaoType.LINEAR_COST, input.getLinearCostModel(), ws,
				"Linear Transaction Cost Model processing failed");
		validateDAO(DaoType.PIECEWISE_LINEAR_COST,
				input.getPiecewiseLinearCostModel(), ws,
				"Piecewise Linear Transaction Cost Model processing failed");
		validateDAO(DaoType.ITG_COST, input.getItgCostModel(), ws,
				"ITG Cost Model processing failed");
		validateDAO(DaoType.SHORTFALL, input.getShortfallModel(), ws,
				"Shortfall Model processing failed");
		validateDAO(DaoType.WEIGHTED_CLASSIFICATION,
				input.getWeightedClassification(), ws,
				"Weighted Classification processing failed");
		FlatFileDaoROSet daoROs = input.getFlatFileDaos();
		if (daoROs != null) {
			for (FlatFileDaoRO dao : daoROs) {
				DaoType daoType = DaoType.getDaoType(dao.getDaoType());
				validateDAO(daoType, dao, ws, daoType.getDescription() + " processing failed in the flatFileDaos set");
			}
		}
	}

	/**
	 * Data must exist somewhere in the window from the input date minus the roll-forward days up
	 * to the input date. A null count gives a window of the input date alone, and 5 days gives D-5
	 * through D.
	 */
	private void validateRebalancingDefaults(OptimizationInputRO input)
	{
		Integer lookbackDaysObj = input.getNumberOfDataRollForwardDays();
		int lookbackDays = lookbackDaysObj == null ? 0 : lookbackDaysObj.intValue();

		LocalDate firstDate = input.getDate().minusDays(lookbackDays);

		RebalancingDefaultsRO defaults = input.getRebalancingDefaults();

		//optional attributes
		validateAttribute(defaults.getAlphasName(), firstDate, input.getDate());
		validateAttribute(defaults.getBetasName(), firstDate, input.getDate());
		validateAttribute(defaults.getLotSizes(), firstDate, input.getDate());
		validateAttribute(defaults.getBenchmarkName(), firstDate, input.getDate());

		// The risk model is mandatory: it must be named, exist, be readable by the user, and have
		// at least one date in the window, checked in that order.
		String riskModel = defaults.getRiskModelName();
		if (riskModel == null) {
			throw new IllegalArgumentException("Rebalancing default risk model cannot be null");
		}

		if (!dc.factorRiskModelExists(riskModel)) {
			throw new IllegalArgumentException("Risk model " + riskModel + " does not exist.");

		}

        if (! dc.userCanReadFactorRiskModel(riskModel)) {
            String username = dc.getContext().getUserCredentials().getUsername();
            throw PermissionViolationException.unableToPerformAction(username, PermissionViolationException.Action.READ, riskModel);
        }

		SortedSet<LocalDate> dates = dc.getFactorRiskModelDates(riskModel, firstDate, input.getDate());

		if (dates == null || dates.size() < 1) {
			throw new IllegalArgumentException("Risk model " + riskModel + " does not exist for the dates provided.");
		}
	}

	/**
	 * A null name is accepted as absent; otherwise the attribute must exist, be readable, and have
	 * at least one date between firstDate and lastDate.
	 */
	private void validateAttribute(String attributeName, LocalDate firstDate, LocalDate lastDate)
	{
		if (attributeName == null) {
			// optional input
			return;
		}

		if (!dc.attributeExists(attributeName)) {
            throw new IllegalArgumentException(attributeName + " does not exist.");
		}

        if (! dc.userCanReadAttribute(attributeName)) {
            String username = dc.getContext().getUserCredentials().getUsername();
            throw PermissionViolationException.unableToPerformAction(username, PermissionViolationException.Action.READ, attributeName);
        }

		SortedSet<LocalDate> dates = dc.getAttributeDates(attributeName, firstDate, lastDate);

		if (dates == null || dates.size() < 1) {
			throw new IllegalArgumentException(attributeName + " does not exist for the dates provided.");
		}
	}

	/**
	 * A null path passes; a blank or unopenable one fails with the same message.
	 */
	private void validateFileURL(String urlPath, String errorMsg) {
		if (urlPath != null) {
			Preconditions.checkArgument(!StringUtils.isBlank(urlPath), errorMsg);
			Preconditions.checkArgument(urlExists(urlPath), errorMsg);
		}
	}

	/**
	 * First tries the string as a URL, opening and closing a stream on it. If that throws
	 * anything, it retries the string as a local file path turned into a file URL. For example
	 * "/data/s.xml" has no protocol, fails the first try, and passes if the file exists.
	 */
	boolean urlExists(String urlPath) {
		try {
			URL url = new URL(urlPath);
			url.openStream().close();
		} catch (Exception e) {
			//try for local file
			try {
				URL url = new File(urlPath).toURI().toURL();
				url.openStream().close();
			} catch (Exception ee) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs the DAO in pre-process mode and folds any processing or runtime failure into one
	 * IllegalArgumentException prefixed with errorMsg.
	 */
	private void validateDAO(DaoType type, FlatFileDaoRO daoProps,
			Workspace ws, String errorMsg) {
		try {
			loadDAO(type, daoProps, ws, true);
		} catch (DAOProcessingException | RuntimeException e) {
			throw new IllegalArgumentException(errorMsg + ": " + e.getMessage());
		}
	}

	/**
	 * Standalone console routine that applies the workspace-path protocol detection and directory
	 * checks from validateInput to a fixed path. It prints the protocol or the parse message and
	 * the resolved parent directory.
	 */
	public static void main(String[] args) throws MalformedURLException {
		String urlPath = "/output_PortfolioTest2.wsp";
		String protocol = null;

		try {
			URL url = new URL(urlPath);
			protocol = url.getProtocol();
			System.out.println(protocol);
		} catch (MalformedURLException e) {
			String errMsg = e.getMessage();
			System.out.println(errMsg);
			if (errMsg.contains("no protocol"))
				protocol = "no";
		}

		String filePath = null;

		if ("file".equals(protocol))
			filePath = StringUtils.removeStart(urlPath, "file:");
		else if ("no".equals(protocol))
			filePath = urlPath;

		if (filePath != null) {
			File f = new File(filePath);
			Preconditions.checkArgument(!f.isDirectory(),
					"Url Path can't be a directory");
			File parentFile = f.getAbsoluteFile().getParentFile();
			System.out.println(parentFile.getAbsolutePath());
			Preconditions.checkArgument(parentFile.exists(),
					" Url path for the parent doesn't exist");
		}
	}

	// Workspace and 7x Entity methods
	private Workspace createWorkspace(String workspaceName,
			OptimizationInputRO input) {

		// Create workspace
		Workspace ws = new Workspace(workspaceName, null,
 input.getDate()
				.toDate(), input.getBaseCurrencyCode());

		// The workspace is dated at the input date and uses the input base currency code.
		return ws;
	}
	
	/**
	 * Data mode: the database DAO is registered as a provider rather than processed now.
	 */
	private void loadDataFromDatabase(Workspace ws, OptimizationInputRO input)
			throws DAOProcessingException {
		loadFromDatabase(ws, input, false );

	}
	
	/**
	 * strategyId is taken to be the requested name, which createRebalancing then passes to
	 * ws.getStrategy.
	 */
	private void loadStrategyFromDatabase(Workspace ws, OptimizationInputRO input)
			throws DAOProcessingException {
		loadFromDatabase(ws, input, true);
		strategyId = input.getStrategyName();
	}

	/**
	 * Two modes share one property builder. Strategy mode processes the DAO at once and fails if
	 * it reports any strategy warning, joining the warnings with the platform line separator. Data
	 * mode makes no process call; it hands the properties to the DAO and installs it as both asset
	 * provider and data provider with automatic notification on.
	 */
	private void loadFromDatabase(Workspace ws, OptimizationInputRO input, boolean isStgProps)
			throws DAOProcessingException {
		Properties props = getDAOProps(input, isStgProps);
		
		// Log the properties without the database password
		Properties loggedProps = new Properties();
		loggedProps.putAll(props);
		loggedProps.remove("db-pwd");
		LOG.info(loggedProps.toString());
		
		// Process using DatabaseMasterProvider
		DatabaseMasterProviderDAO dao = new DatabaseMasterProviderDAO();
		dao.setUserAuth(true);

		if (isStgProps) {
			dao.process(props, ws);
			List<String> stgWarnings = dao.getStrategyWarnings();
			if (stgWarnings != null && stgWarnings.size() > 0 ) {				
				String errorMsg = Joiner.on(System.lineSeparator()).join(stgWarnings);
				throw new DAOProcessingException("Unable to load data referenced by the strategy.\n" + errorMsg);				
			}
			
		} else {
			dao.setProperties(props);
			ws.setAssetProvider(dao);
			ws.addDataProvider(dao);
			ws.setAutoNotifyDataProviders(true);
		}
	}

	/**
	 * The strategy file is loaded through the XML strategy DAO, and any log text from it, warnings
	 * included, aborts loading. The workspace must then hold exactly one strategy, whose identity
	 * becomes strategyId. On the optimize route validateInput guarantees a non-blank path, so
	 * loadXML does not return null here.
	 */
	void loadStrategyFromFile(Workspace ws, OptimizationInputRO input)
			throws DAOProcessingException {
		ProcessingInfo pi = loadXML(DaoType.XML_STRATEGY, input.getStrategyFilePath(), ws, false);
		String stgWarnings = pi.getLogMessage();
		if (StringUtils.isNotBlank(stgWarnings)) {
			throw new DAOProcessingException(stgWarnings);			
		}
		
		if (ws.getStrategies().size() != 1) {
			throw new DAOProcessingException("The strategy file must contain exactly one strategy.");
		}

		strategyId = ws.getStrategies().iterator().next().getIdentity();
	}

	/**
	 * The account and strategy are looked up by name in the workspace loaded earlier. Each
	 * rebalancing default is applied only when non-blank or non-null, and strategy, options and
	 * budget settings follow in that order.
	 */
	private Rebalancing createRebalancing(Workspace ws,
			OptimizationInputRO input) {

		Account account = ws.getAccount(input.getPortfolioName());
		Strategy stg = ws.getStrategy(strategyId);
		
		// The rebalancing carries a fixed name and the workspace date.
		Rebalancing rebal = new Rebalancing(ws, account,
				"OptimizationSolverRebalancing", null, ws.getDate());
		
		RebalancingDefaultsRO defaults = input.getRebalancingDefaults();
		if (defaults != null) {
			if (StringUtils.isNotBlank(defaults.getBenchmarkName())) {
				rebal.setBenchmark(ws.getGroup(defaults.getBenchmarkName()));	 
			}
			if (StringUtils.isNotBlank(defaults.getRiskModelName())) {
				rebal.setRiskModel(ws.getRiskModel(defaults.getRiskModelName()));	
			}
			
			if (StringUtils.isNotBlank(defaults.getAlphasName())) {
				rebal.setAlphaGroup(ws.getGroup(defaults.getAlphasName()));
			}			
			if (StringUtils.isNotBlank(defaults.getBetasName())) {
				rebal.setBetaGroup(ws.getGroup(defaults.getBetasName()));	 
			}
			if (StringUtils.isNotBlank(defaults.getLotSizes())) {
				rebal.setRoundLotGroup(ws.getGroup(defaults.getLotSizes()));
			}
			if (defaults.getRoundLotSize() != null) {				
				rebal.setRoundLotSize(defaults.getRoundLotSize());
			}
			if (StringUtils.isNotBlank(defaults.getTransactionCostModelName())) {
				rebal.setTransactionCostModel(ws.getTransactionCostModel(defaults.getTransactionCostModelName()));	
			}
			
		}
		// Set Strategy on rebalancing.		
		rebal.setStrategy(stg);

		// set rebalancing options
		if (input.getRebalancingOptions() != null)
			setRebalancingOptions(rebal, input.getRebalancingOptions());

		// set reference settings
		if (input.getBudgetReferenceSettings() != null)
			setBudgetReferenceSettings(rebal, input.getBudgetReferenceSettings());

		return rebal;
	}

	/**
	 * Each budget value overrides the rebalancing only when present; a null leaves the
	 * rebalancing's own value.
	 */
	private void setBudgetReferenceSettings(Rebalancing rebal,
			BudgetReferenceSettingsRO budgetRO) {
		Double refValue = budgetRO.getSpecificReferenceValue();
		if (refValue != null)
			rebal.setReferenceSize(refValue);

		Double budgetValue = budgetRO.getSpecificBudgetValue();
		if (budgetValue != null)
			rebal.setBudgetSize(budgetValue);

		Double finalBmVal = budgetRO.getSpecificFinalBenchmarkValue();
		if (finalBmVal != null)
			rebal.setBenchmarkSize(finalBmVal);

	}

	/**
	 * Each option is applied only when present. The name-count criterion needs both its value and
	 * its unit, and the unit string is converted by Unit.valueOf.
	 */
	private void setRebalancingOptions(Rebalancing rebal,
			RebalancingOptionsRO optionsRO) {

		Double runTimeMax = optionsRO.getRunTimeMax();
		if (runTimeMax != null)
			rebal.setRunTimeMax(runTimeMax);

		Double runTimeMin = optionsRO.getRunTimeMin();
        if (runTimeMin != null)
			rebal.setRunTimeMin(runTimeMin);

		Double nameCountCriterion = optionsRO.getNameCountCriterion();
		String unit = optionsRO.getNameCountCriterionUnit();
		if (nameCountCriterion != null && unit != null) {
			rebal.setNameCountCriterion(nameCountCriterion, Unit.valueOf(unit));
		}

		Double scaleFactor = optionsRO.getScaleFactor();
        if (scaleFactor != null)
			rebal.setScaleFactor(scaleFactor);

		Double rhsTolerance = optionsRO.getRhsTolerance();
        if (rhsTolerance != null)
			rebal.setRightHandSideTolerance(rhsTolerance);

		// allowRelaxedSolutionsInConstraintHierarchy is passed to setUseMemento.
		Boolean memento = optionsRO.getAllowRelaxedSolutionsInConstraintHierarchy();
        if (memento != null)
			rebal.setUseMemento(memento);
	}

	/**
	 * Maps a solver IllegalStateException to IllegalArgumentException so the caller sees one
	 * input-error type.
	 */
	private RebalancingBase.Status runRebalancing(Rebalancing rebal) {
		RebalancingBase.Status status = null;

        try {
            status = rebal.solve();
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

		return status;
	}

	/**
	 * Builds the database DAO properties from the controller's data source and user credentials,
	 * with the input date written as eight digits, year then month then day. Strategy mode adds
	 * only the strategy name; data mode adds the account, benchmark, risk model and custom
	 * attribute list.
	 */
	private Properties getDAOProps(OptimizationInputRO input, boolean isStgProps) {
		DataSourceProperties dsp = dc.getContext()
				.getDataSourceProperties();
		
		Properties props = new Properties();
		props.setProperty("data-connection-type", "Database Connection");
		props.setProperty("db-host", dsp.getHostName());
		props.setProperty("db-port", dsp.getPort());
		props.setProperty("db-vendor", DataSourceProperties.getDbVendor(dsp
				.getDriver()));
		props.setProperty("db-database-name", dsp.getDbName());
		// The data source password is passed through DigestUtil.scrambleString before it is
		// stored.
		props.setProperty("db-pwd", new DigestUtil().scrambleString(dsp
				.getPass()));
		props.setProperty("db-app-userid", dc.getContext()
				.getUserCredentials().getUsername());
		props.setProperty("db-app-pwd", "xxxxxx");

		props.setProperty("date",
        		input.getDate().toString(DateTimeFormat.forPattern("yyyyMMdd")));
		
		// Lookback is switched on whenever a roll-forward count is given, even 0; the returns
		// strategy is sent only together with it.
		if( input.getNumberOfDataRollForwardDays() != null) {
			props.setProperty("lookback-days", Integer.toString(input.getNumberOfDataRollForwardDays()));
			props.setProperty("do-lookback", Boolean.toString(true));	
			if (StringUtils.isNotBlank(input.getReturnsStrategyName())) {
				props.setProperty("lookback-returns-strategy", input.getReturnsStrategyName());
			}
		}
		
		if (isStgProps) {
			props.setProperty("strategies", input.getStrategyName());
		} else {
			props.setProperty("account-id", input.getPortfolioName());
			
			RebalancingDefaultsRO defaults = input.getRebalancingDefaults();
			if (StringUtils.isNotBlank(defaults.getBenchmarkName())) {
				props.setProperty("benchmark-ids", defaults.getBenchmarkName());
			}
			if (StringUtils.isNotBlank(defaults.getRiskModelName())) {
				props.setProperty("riskmodel-id", defaults.getRiskModelName());
			}
					
			String delimitedCustomAttrs = getCustomAttributesToLoad(input);
			if (delimitedCustomAttrs != null) {
				props.setProperty("user-atts", delimitedCustomAttrs);
			}
			
		}
		return props;
	}

	/**
	 * A set removes repeats, so alphas and betas both named "Scores" are requested once. HashSet
	 * order is unspecified, so the order of the comma list can vary. With no names the method
	 * returns null and the user-atts property is not set.
	 */
	private String getCustomAttributesToLoad(OptimizationInputRO input) {
		Set<String> customAttrs = new HashSet<>();
		RebalancingDefaultsRO defaults = input.getRebalancingDefaults();
		if (StringUtils.isNotBlank(defaults.getAlphasName())) {
			customAttrs.add(defaults.getAlphasName());
		}
		if (StringUtils.isNotBlank(defaults.getBetasName())) {
			customAttrs.add(defaults.getBetasName());
		}
		if (StringUtils.isNotBlank(defaults.getLotSizes())) {
			customAttrs.add(defaults.getLotSizes());
		}
		if (isLoadDefaultPriceGroup(input)) {
			customAttrs.add(input.getDefaultPriceGroup());
		}
		
		if (customAttrs.isEmpty()) {
			return null;
		}

		return Joiner.on(',').join(customAttrs);
	}

	/**
	 * The comparison ignores case, so "PRICE" is also excluded; a blank name returns false.
	 */
	private boolean isLoadDefaultPriceGroup(OptimizationInputRO input) {
		// don't load default price group as a group if it is a special group like
		// market.Price or Price
		return StringUtils.isNotBlank(input.getDefaultPriceGroup()) && !StringUtils.equalsIgnoreCase("market.Price",
				input.getDefaultPriceGroup()) && !StringUtils.equalsIgnoreCase("Price",
				input.getDefaultPriceGroup());
	}

	/**
	 * Debug logging only: collects names from the properties of each registered
	 * DatabaseProviderDAO, grouped by kind, and logs them per kind.
	 */
	private void logWorkspaceData(Workspace ws) {
		LOG.debug("Number of assets in workspace: " + ws.getAssetCount());

		Collection<DataProvider> dataProviders = ws.getDataProviders();

		Multimap<String, String> elements = ArrayListMultimap.create();

		for (DataProvider dp : dataProviders) {
			if (dp instanceof DatabaseProviderDAO) {
				Properties props = ((DatabaseProviderDAO) dp).props_;

				populateElementNames(elements, props, "user-atts", "Groups");
				populateElementNames(elements, props, "benchmark-ids",
						"Benchmarks");
				populateElementNames(elements, props, "riskmodel-id",
						"RiskModels");
				populateElementNames(elements, props, "custom-classifications",
						"Metagroups");
				populateElementNames(elements, props, "account-id", "Accounts");
			}
		}

		logWorkspaceElements(elements, "Groups");
		logWorkspaceElements(elements, "Benchmarks");
		logWorkspaceElements(elements, "Metagroups");
		logWorkspaceElements(elements, "RiskModels");
		logWorkspaceElements(elements, "Accounts");
	}

	/**
	 * Splits a comma list under its kind; "A,B" under "Groups" adds two entries.
	 */
	private void populateElementNames(Multimap<String, String> elements,
			Properties props, String key, String type) {

		String groupNames = props != null ? props.getProperty(key) : null;
		if (groupNames != null) {
			List<String> groups = Lists.newArrayList(Splitter.on(",").split(
					groupNames));
			elements.putAll(type, groups);
		}
	}

	/**
	 * The label drops a trailing "s", so "Benchmarks" entries log as "Benchmark: name".
	 */
	private void logWorkspaceElements(Multimap<String, String> elements,
			String type) {
		Collection<String> groups = elements.get(type);
		if (groups != null && groups.size() > 0) {
			LOG.debug("\nNames of " + type + " in workspace");
			for (String g : groups) {
				LOG.debug(StringUtils.removeEnd(type, "s") + ": " + g);
			}
		}
	}

	// DAO methods
	protected ProcessingInfo loadDAO(DaoType daoType, FlatFileDaoRO daoProps,
			Workspace ws, boolean preProcess) throws DAOProcessingException {
		// A null RO means no such model and returns null. A non-blank URL wins over inline
		// properties and is routed through loadXML, which swaps in the XML family type;
		// LINEAR_COST with a URL, for example, is read by the XML transaction cost DAO. With
		// neither, DAOProcessingException is thrown.
		if (daoProps == null)
			return null;

		ProcessingInfo pi = null;
		if (StringUtils.isNotBlank(daoProps.getUrl())) {
			pi = loadXML(daoType, daoProps.getUrl(), ws, preProcess);
		} else if (daoProps.getProperties() != null) {
			Properties props = new Properties();
			// Property values are cast to String; a non-string value throws ClassCastException,
			// which optimize and validateDAO turn into IllegalArgumentException.
			for (String key : daoProps.getProperties().keySet()) {
				props
						.setProperty(key, (String) daoProps.getProperties().get(key));
			}
			pi = load(daoType, props, ws, preProcess);
		} else {
			throw new DAOProcessingException("Empty DAO properties.");
		}
		return pi;
	}

	/**
	 * The XML DAOs take a single "url" property; a null path returns null without loading.
	 */
	protected ProcessingInfo loadXML(DaoType daoType, String urlPath,
			Workspace ws, boolean preProcess) throws DAOProcessingException {
		if (urlPath == null)
			return null;
		Properties props = new Properties();
		props.setProperty("url", urlPath);
		return load(DaoType.getXMLType(daoType), props, ws, preProcess);
	}

	/**
	 * Automatic notification is off while the DAO runs. The finally block turns it back on and
	 * makes one notifyDataProviders call, even if the DAO throws. Any error counted in the
	 * ProcessingInfo is then raised as IllegalArgumentException carrying its log text.
	 */
	private ProcessingInfo load(DaoType daoType, Properties daoProps,
			Workspace ws, boolean preProcess) throws DAOProcessingException {
		ProcessingInfo pi = null;
		if (daoProps != null) {
			pi = new ProcessingInfo();
			ws.setAutoNotifyDataProviders(false);
			DAOProcessor dao = getDAOProcesserType(daoType);
			try {
				dao.setTargetLogger(pi.getLogger());
			    if (preProcess)
					dao.preProcess(daoProps, ws, pi);
				else
					dao.process(daoProps, ws, pi);
			} finally {
				ws.setAutoNotifyDataProviders(true);
				ws.notifyDataProviders();
			}
		}
		if (pi.getErrors() > 0)
            throw new IllegalArgumentException(pi.getLogMessage());
        
		return pi;
	}

	/**
	 * XML types are constructed directly; the other types are loaded by class name and built
	 * through a public no-argument constructor. A reflection failure prints the stack trace and
	 * returns null.
	 */
	private DAOProcessor getDAOProcesserType(DaoType type) {
		String daoClassName = null;
		switch (type) {
		case XML_TRANSACTION_COST:
			return new XmlTransactionCostModelDAO();
		case XML_SHORTFALL:
			return new XmlGoldmanSachsShortfallModelDAO();
		case XML_WEIGHTED_CLASSIFICATION:
			return new XmlMetagroupDAO();
		case XML_STRATEGY:
			return new XmlStrategyDAO();
		case XML_ALPHA_UNCERTAINITY:
			return new XmlAlphaUncertaintyModelDAO();
		case XML_GROUP:
			return new XmlGroupDAO();
		case LINEAR_COST:
			daoClassName = "com.bravivex.portfolioprecision.dao.DelimitedLinearCostModelDAO";
			break;
		case PIECEWISE_LINEAR_COST:
			daoClassName = "com.bravivex.portfolioprecision.dao.DelimitedPieceWiseLinearCostModelDAO";
			break;
		case ITG_COST:
			daoClassName = "com.bravivex.portfolioprecision.dao.ITGPieceWiseLinearCostModelDAO";
			break;
		case SHORTFALL:
			daoClassName = "com.bravivex.portfolioprecision.dao.AxiomaGoldmanSachsShortfallModelDAO";
			break;
		case WEIGHTED_CLASSIFICATION:
			daoClassName = "com.bravivex.portfolioprecision.dao.WeightedClassificationDAO";
			break;
		case DELIMITED_SINGLE_ATTRIBUTE:
			daoClassName = "com.bravivex.portfolioprecision.dao.DelimitedSingleGroupDAO";
			break;
		case DELIMITED_PRICE_ATTRIBUTE:
			daoClassName = "com.bravivex.portfolioprecision.dao.DelimitedPriceGroupDAO";
			break;
		default:
			return null;
		}

		Class<? extends DAOProcessor> c;
		try {
			c = (Class<? extends DAOProcessor>) Class.forName(daoClassName);
			Constructor<? extends DAOProcessor> constr = c.getConstructor();
			DAOProcessor daop = constr.newInstance();
			return daop;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each constant pairs a name equal to the constant itself with a description used in
	 * validation error labels.
	 */
	protected enum DaoType {

		LINEAR_COST("LINEAR_COST", "Delimited Linear Model"), PIECEWISE_LINEAR_COST(
				"PIECEWISE_LINEAR_COST", "Delimited Piecewise Linear Model"), ITG_COST(
				"ITG_COST", "ITG ACE v2.2 Cost Model"), SHORTFALL("SHORTFALL",
				"Goldman Sachs Shortfall Model"), WEIGHTED_CLASSIFICATION(
				"WEIGHTED_CLASSIFICATION", "Weighted Classification"), DELIMITED_SINGLE_ATTRIBUTE(
				"DELIMITED_SINGLE_ATTRIBUTE", "Delimited Single Attribute"), DELIMITED_PRICE_ATTRIBUTE(
				"DELIMITED_PRICE_ATTRIBUTE", "Delimited Price Attribute"), XML_TRANSACTION_COST(
				"XML_TRANSACTION_COST", "Xml Transaction Cost"), XML_SHORTFALL(
				"XML_SHORTFALL", "Xml Shortfall"), XML_ALPHA_UNCERTAINITY(
				"XML_ALPHA_UNCERTAINITY", "Xml Alpha Uncertainity"), XML_WEIGHTED_CLASSIFICATION(
				"XML_WEIGHTED_CLASSIFICATION", "Xml Weighted Classification"), XML_STRATEGY(
				"XML_STRATEGY", "Xml Strategy"), XML_GROUP("XML_GROUP",
				"Xml Group");

		private String name;
		private String description;

		DaoType(String name, String description) {
			this.name = name;
			this.description = description;
		}

		/**
		 * Returns a fresh list of all constants in declaration order.
		 */
		public static List<DaoType> getSupportedDaoTypes() {
			return Lists.newArrayList(DaoType.class.getEnumConstants());
		}

		/**
		 * Matches against each constant's toString, which is the constant name since toString is
		 * not overridden, ignoring case: "linear_cost" resolves to LINEAR_COST. A null or unknown
		 * name throws IllegalArgumentException.
		 */
		public static DaoType getDaoType(String name) {
			for (DaoType t : getSupportedDaoTypes()) {
				if (t.toString().equalsIgnoreCase(name))
					return t;
			}
			throw new IllegalArgumentException("Cannot find [" + name + "]");
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Maps each type to the XML DAO type that reads its URL form. Cost models go to
		 * XML_TRANSACTION_COST, shortfall to XML_SHORTFALL, weighted classification to
		 * XML_WEIGHTED_CLASSIFICATION, delimited attributes to XML_GROUP, and XML types to
		 * themselves. Every current constant has a case, so the default branch is reached only by
		 * a constant added without one.
		 */
		public static DaoType getXMLType(DaoType type) {
			switch (type) {
			case XML_TRANSACTION_COST:
			case LINEAR_COST:
			case PIECEWISE_LINEAR_COST:
			case ITG_COST:
				return XML_TRANSACTION_COST;
			case XML_SHORTFALL:
			case SHORTFALL:
				return XML_SHORTFALL;
			case XML_WEIGHTED_CLASSIFICATION:
			case WEIGHTED_CLASSIFICATION:
				return XML_WEIGHTED_CLASSIFICATION;
			case XML_STRATEGY:
				return XML_STRATEGY;
			case XML_ALPHA_UNCERTAINITY:
				return XML_ALPHA_UNCERTAINITY;
			case XML_GROUP:
			case DELIMITED_SINGLE_ATTRIBUTE:
			case DELIMITED_PRICE_ATTRIBUTE:
				return XML_GROUP;
			default:
				throw new IllegalArgumentException(
						"XML DAO does not exist for this DaoType");
			}
		}

	}

	/**
	 * Controller caches are cleared first, then the portfolio is saved, then its defaults under
	 * the same name.
	 */
	private void writeFinalPortfolioToDatabase(AbstractPortfolio portfolio, PortfolioDefaults defaults) {

		dc.clearCaches();
		dc.savePortfolio(portfolio);
		dc.savePortfolioDefaults(portfolio.getName(), defaults);		
	}

	/**
	 * Adds the task tag when a task was saved, then clears caches and saves.
	 */
	private void writeTradeListAttributeToDatabase(Attribute<?> attr, String taskName) {

		if(taskName != null) {
			Tag settingsTag = new Tag(taskName);
			attr.addTag(settingsTag);
		}			
		dc.clearCaches();
		dc.saveAttribute(attr);
	}	

	/**
	 * Resolves the workspace base currency through the controller and converts the account under
	 * its own identity. The result is tagged with strategyId and, when present, the task name.
	 */
	private AbstractPortfolio get7xPortfolioToWrite(Account acct, String taskName) {
		Currency curr = dc.getCurrency(acct.getWorkspace().getBaseCurrencyCode());
		AbstractPortfolio port = DatabaseWriterUtils.convertAccountTo7x(acct,
				acct.getIdentity(), curr);

		Tag strategyTag = new Tag(strategyId);
		port.addTag(strategyTag);

		if(taskName != null) {
			Tag settingsTag = new Tag(taskName);
			port.addTag(settingsTag);
		}
		return port;
	}
	
	/**
	 * Each list holds exactly one id, the empty string when the account has no benchmark or risk
	 * model; no benchmark, for example, gives benchmarkIds [""] and default "".
	 */
	private PortfolioDefaults get7xPortfolioDefaultsToWrite(Account acct) {
		String defBenchmark = acct.getBenchmark() == null ? "" : acct.getBenchmark().getIdentity();
		List<String> benchmarkIds = Lists.newArrayList();
    	benchmarkIds.add(defBenchmark);
    	String defRiskModel = acct.getRiskModel() == null ? "" : acct.getRiskModel().getIdentity();
    	List<String> riskModelIds = Lists.newArrayList();
    	riskModelIds.add(defRiskModel);
    	String baseCurrencyCode = acct.getWorkspace().getBaseCurrencyCode(); 
    	
    	PortfolioDefaults.PortfolioDefaultsBuilder builder = new PortfolioDefaults.PortfolioDefaultsBuilder();
    	builder.benchmarkIds(benchmarkIds);
    	builder.defaultBenchmarkId(defBenchmark);
    	builder.riskModelIds(riskModelIds);
    	builder.defaultRiskModelId(defRiskModel);    	
    	builder.baseCurrency(baseCurrencyCode);

    	PortfolioDefaults defaults = new PortfolioDefaults(builder);
		return defaults;
	}

	/**
	 * Builds a double attribute in SHARES units for the given date, keyed by controller assets.
	 * Values are cast to Double, which holds for the shares map optimize passes. A null map
	 * returns null; the attribute is tagged with strategyName.
	 */
	private <V> Attribute<?> build7xAttribute(String tradeListAttrName,
			LocalDate date, Map<Asset, V> map, String strategyName) {
		Attribute<Double> tradeListAttr = Attribute.getDoubleInstance(
				tradeListAttrName, null, date, UnitType.SHARES);
		Map<com.axioma.model.asset.Asset, V> assets7x = convertTo7xAssetMap(map);
		if (assets7x == null)
			return null;
		for (com.axioma.model.asset.Asset a : assets7x.keySet())
			tradeListAttr.put(a, (Double) assets7x.get(a));
		Tag strategyTag = new Tag(strategyName);
		tradeListAttr.addTag(strategyTag);
		return tradeListAttr;
	}

	/**
	 * Re-keys by the controller asset with the same identity. As a HashMap, two workspace assets
	 * resolving to an equal controller asset keep only the later value. A null map returns null.
	 */
	private <V> Map<com.axioma.model.asset.Asset, V> convertTo7xAssetMap(
			Map<Asset, V> map) {
		if (map == null)
			return null;
		Map<com.axioma.model.asset.Asset, V> assets7x = Maps.newHashMap();
		for (Asset a : map.keySet()) {
			com.axioma.model.asset.Asset asset7x = convertTo7xAsset(a);
			assets7x.put(asset7x, map.get(a));
		}
		return assets7x;
	}

	/**
	 * Null in, null out; otherwise the controller lookup by identity decides the result.
	 */
	private com.axioma.model.asset.Asset convertTo7xAsset(Asset a) {
		if (a == null)
			return null;
		com.axioma.model.asset.Asset asset7x = dc.getAsset(a
				.getIdentity());

		return asset7x;
	}
	
	/**
	 * Records the run's inputs in a LinkedHashMap so parameters keep insertion order, storing
	 * either the URL or the inline properties of each DAO model. The task name joins portfolio,
	 * strategyId and input date with hyphens, for example "Growth-Core-" followed by the ISO date.
	 * Reruns for the same portfolio, strategy and date therefore share one task.
	 */
	private String saveOptimizationTaskRO(OptimizationInputRO input) {
		Map<String, Object> map = new LinkedHashMap<>();
		
		map.put("date", input.getDate().toString());
		map.put("portfolioName", input.getPortfolioName());
		OptimizationSolverUtils.populateOptimizationTaskSettings(map, input.getStrategyName(), "strategyName" );
		OptimizationSolverUtils.populateOptimizationTaskSettings(map, input.getStrategyFilePath(), "strategyFilePath" );
		OptimizationSolverUtils.populateOptimizationTaskSettings(map, input.getBaseCurrencyCode(), "baseCurrencyCode" );
		OptimizationSolverUtils.populateOptimizationTaskSettings(map, input.getNumberOfDataRollForwardDays(), "numberOfDataRollForwardDays" );
		OptimizationSolverUtils.populateOptimizationTaskSettings(map, input.getReturnsStrategyName(), "returnsStrategyName" );
		
		FlatFileDaoRO ltcmRO = input.getLinearCostModel();		
		if (ltcmRO != null) {				
			if (StringUtils.isNotBlank(ltcmRO.getUrl())) { 
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, ltcmRO.getUrl(), "linearCostModelFileURL" );					
			} else {
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, ltcmRO.getProperties(), "linearCostModelDaoProperties" );	
			}
		}
		
		FlatFileDaoRO pltcmRO = input.getPiecewiseLinearCostModel();
		if (pltcmRO != null) {			
			if (StringUtils.isNotBlank(pltcmRO.getUrl())) { 
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, pltcmRO.getUrl(), "piecewiseLinearCostModelFileURL" );					
			} else {
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, pltcmRO.getProperties(), "piecewiseLinearCostModelDaoProperties" );	
			}
		}

		FlatFileDaoRO itgTcmRO = input.getItgCostModel();
		if (itgTcmRO != null) {						
			if (StringUtils.isNotBlank(itgTcmRO.getUrl())) { 
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, itgTcmRO.getUrl(), "itgCostModelFileURL" );					
			} else {
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, itgTcmRO.getProperties(), "itgCostModelDaoProperties" );	
			}
		}			

		FlatFileDaoRO shortfallRO = input.getShortfallModel();
		if (shortfallRO != null) {
			if (StringUtils.isNotBlank(shortfallRO.getUrl())) { 
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, shortfallRO.getUrl(), "shortfallModelFileURL" );					
			} else {
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, shortfallRO.getProperties(), "shortfallModelDaoProperties" );	
			}
		}

		FlatFileDaoRO weightedClassRO = input.getWeightedClassification();
		if (weightedClassRO != null) {
			if (StringUtils.isNotBlank(weightedClassRO.getUrl())) { 
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, weightedClassRO.getUrl(), "weightedClassificationFileURL" );					
			} else {
				OptimizationSolverUtils.populateOptimizationTaskSettings(map, weightedClassRO.getProperties(), "weightedClassificationDaoProperties" );	
			}
		}
		
		BudgetReferenceSettingsRO budgetRO = input.getBudgetReferenceSettings();
		if (budgetRO != null) {
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, budgetRO.getSpecificReferenceValue(), "specificReferenceValue" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, budgetRO.getSpecificBudgetValue(), "specificBudgetValue" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, budgetRO.getSpecificInitialBenchmarkValue(), "specificInitialBenchmarkValue" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, budgetRO.getSpecificFinalBenchmarkValue(), "specificFinalBenchmarkValue" );
		}
		
		RebalancingDefaultsRO defaultsRO = input.getRebalancingDefaults();
		if (defaultsRO != null) {
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, defaultsRO.getRiskModelName(), "riskModelName" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, defaultsRO.getBenchmarkName(), "benchmarkName" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, defaultsRO.getAlphasName(), "alphasName" );		
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, defaultsRO.getBetasName(), "betasName" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, defaultsRO.getLotSizes(), "lotSizes" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, defaultsRO.getRoundLotSize(), "roundLotSize" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, defaultsRO.getTransactionCostModelName(), "transactionCostModel" );
		}
			
		RebalancingOptionsRO optionsRO = input.getRebalancingOptions();
		if( optionsRO != null) {
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, optionsRO.getRunTimeMax(), "runTimeMax" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, optionsRO.getRunTimeMin(), "runTimeMin" );	
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, optionsRO.getNameCountCriterion(), "nameCountCriterion" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, optionsRO.getNameCountCriterionUnit(), "nameCountCriterionUnit" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, optionsRO.getScaleFactor(), "scaleFactor" );			
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, optionsRO.getRhsTolerance(), "rhsTolerance" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, optionsRO.getAllowRelaxedSolutionsInConstraintHierarchy(), "allowRelaxedSolutionsInConstraintHierarchy" );			
		}
		
		OutputOptionsRO outputRO = input.getOutputOptions();
		if( outputRO != null) {
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, outputRO.getWorkspaceFileURL(), "workspaceFileURL" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, outputRO.getSaveWorkspaceWithReference(), "saveWorkspaceWithReference" );	
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, outputRO.getFinalPortfolioName(), "finalPortfolioName" );
			OptimizationSolverUtils.populateOptimizationTaskSettings(map, outputRO.getTradeListAttributeName(), "tradeListAttributeName" );		
		}
		
		String basicTaskName =  input.getPortfolioName() + "-" + strategyId;
		String taskName = basicTaskName + "-" + input.getDate(); 
				
		// Captured before the task tables are touched, so the instance end time excludes the save
		// work below.
		LocalDateTime finishTime = new LocalDateTime();
		
		// With keepOnlyLatestTaskInstance true, an existing task of this name is deleted before
		// saving, so the check below creates it again. A null flag counts as false.
		if( outputRO != null) {
			
			//Decide whether it is necessary to delete Task and only keep the latest Task Instance
			boolean deletedStoredTasks = (outputRO.getKeepOnlyLatestTaskInstance()) != null ? 
					outputRO.getKeepOnlyLatestTaskInstance() : false;
			if (deletedStoredTasks && dc.taskExists(taskName, TaskType.OPTIMIZATION))  {
				Task taskHeader = new Task(taskName, TaskType.OPTIMIZATION);
				Task task = dc.getTask(taskHeader);
				dc.deleteTask(task, true);	
			}
			
		}	
	
		// The task header is created once; every run then adds an instance with its own parameters
		// and times.
		if (!dc.taskExists(taskName, TaskType.OPTIMIZATION)) {
			TaskRO task = new TaskRO(taskName, "Optimization Task for " + basicTaskName, 
					TaskType.OPTIMIZATION.getName(), false, null);			
			dc.saveTask( (Task) TaskTransformations.ROv1ToTask.transform(task) );
		}
		
		TaskInstanceRO taskInstance = new TaskInstanceRO();
		taskInstance.setName( taskName );
		taskInstance.setDescription( "Optimization Task for " + basicTaskName );
		taskInstance.setType( TaskType.OPTIMIZATION.getName() );
		taskInstance.setArchiveFlag( false );
		taskInstance.setParameters( map );
		taskInstance.setStartTime( startTime.toDateTime() );
		taskInstance.setEndTime( finishTime.toDateTime() );
		// Status is always SUCCEEDED since optimize calls this only after a solution was found.
		taskInstance.setStatus( TaskInstanceStatus.SUCCEEDED.toString() );		
		
		dc.saveTaskInstance( (TaskInstance) TaskInstanceTransformations.ROv1ToTaskInstance.transform(taskInstance) );

		return taskName;
	}
	
	/**
	 * Produces a header line and a blank line, then one line per type and reason pair in rowMap
	 * order. Each line holds the type, a space, the reason, a colon and two spaces, then the items
	 * joined by ", ".
	 */
	private String getMissingDataString(MissingDataDetailsTable table) {
		String newLine = "\n";
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("The following data could not be loaded ").append(newLine);
		strBuf.append(newLine);

		Map<MissingDataDetailsTable.Type, Map<MissingDataDetailsTable.Reason, List<String>>> map = table.rowMap();
		Joiner joiner = Joiner.on(", ");		
		for (MissingDataDetailsTable.Type type : map.keySet()) {
			for (MissingDataDetailsTable.Reason reason : map.get(type).keySet()) {
				strBuf.append(type.toString()).append(" ").append(reason.toString()).append(":  ");
				List<String> dataList = table.get(type, reason);
				String data = joiner.join(dataList);
				strBuf.append(data).append(newLine);
			}
		}

		return strBuf.toString();		
	}


}
