package com.bravivex.portfolioprecision.dao.util;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dao.AssetReturnStrategy;
import com.bravivex.portfolioprecision.dao.DbAssetCumRtnDAO;
import com.bravivex.portfolioprecision.dao.DbAssetProviderDAO;
import com.bravivex.portfolioprecision.dao.DbClassificationProviderDAO;
import com.bravivex.portfolioprecision.dao.DbGoldmanSachsShortfallModelDAO;
import com.bravivex.portfolioprecision.dao.DbIndexProviderDAO;
import com.bravivex.portfolioprecision.dao.DbMasterProviderDAO;
import com.bravivex.portfolioprecision.dao.DbModelProviderDAO;
import com.bravivex.portfolioprecision.dao.DbProviderDAO;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>
 * This class is responsible for creating workspaces from DbMaster and other DbXXXX based data sources.
 * In doing so, correct data providers are added to the workspace.
 * </p>
 *
 */
public class DbWorkspaceFactory {
	private final String axiomaDataPath;
	private boolean includeClassifications = false;
	private boolean includeComposites = false;
	private boolean includeAssetCumReturns = false;
	private boolean includeGSShortFallModel = false;
	private AssetReturnStrategy returnStrategy;
	private String priceGroup;
	private Date nextPeriodDate;
	/**
	 * Both sets are returned mutable by their getters, so callers may change them directly.
	 * Duplicates collapse.
	 */
	private Set<String> riskModels = Sets.newHashSet();
	private Set<String> benchmarks= Sets.newHashSet();

	/**
	 * Construct the factory
	 * @param axiomaDataPath The path containing the Axioma data files (typically DbMaster, DbModel etc)
	 */
	public DbWorkspaceFactory(String axiomaDataPath) {
		// Every source path is built by appending a fixed name to this value with no separator, so
		// it must end with its own separator.
		checkArgument(isNotBlank(axiomaDataPath), "axiomaDataPath cannot be empty or null");
		this.axiomaDataPath = axiomaDataPath;
	}

	/**
	 * Add the risk model to the workspace
	 * @param riskModel the risk model to add
	 */
	public void addRiskModel(String riskModel) {
		checkArgument(isNotBlank(riskModel), "riskModel cannot be empty or null");
		getRiskModels().add(riskModel);
	}

	/**
	 * Remove the risk model from the workspace
	 * @param riskModel the risk model to remove
	 */
	public void removeRiskModel(String riskModel) {
		checkArgument(isNotBlank(riskModel), "riskModel cannot be empty or null");
		getRiskModels().remove(riskModel);
	}

	/**
	 * Add the benchmark to the workspace
	 * @param benchmark the benchmark to add
	 */
	public void addBenchmark(String benchmark) {
		checkArgument(isNotBlank(benchmark), "benchmark cannot be empty or null");
		getBenchmarks().add(benchmark);
	}

	/**
	 * Remove the benchmark from the workspace
	 * @param benchmark the benchmark to remove
	 */
	public void removeBenchmark(String benchmark) {
		checkArgument(isNotBlank(benchmark), "benchmark cannot be empty or null");
		getBenchmarks().remove(benchmark);
	}

	/**
	 * <p>Include asset cumulative returns in the workspace</p>
	 * The price group must always be specified.
	 * @param returnStrategy the return strategy to be used
	 * @param nextPeriodDate the next period date
	 * @param priceGroup the price group, must not be blank
	 */
	public void addAssetCumReturns(AssetReturnStrategy returnStrategy, Date nextPeriodDate, String priceGroup) {
		checkNotNull(returnStrategy, "Asset Returns Strategy cannot be null");
		checkNotNull(nextPeriodDate, "Next Period Date cannot be null");
		checkArgument(isNotBlank(priceGroup), "Price Group cannot be null");
		// The flag is set only after every check passes, so a rejected call leaves the previous
		// settings untouched.
		this.includeAssetCumReturns = true;

		this.returnStrategy = returnStrategy;
		// Copied here, and again in the getter, so later changes to the caller's Date cannot alter
		// the stored value.
		this.nextPeriodDate = new Date(nextPeriodDate.getTime());
		this.priceGroup = priceGroup;
	}

	/**
	 * All three values are cleared together so no stale strategy, date or price group survives a
	 * later re-enable.
	 */
	public void removeAssetCumReturns() {
		this.includeAssetCumReturns = false;

		this.returnStrategy = null;
		this.nextPeriodDate = null;
		this.priceGroup = null;
	}

	/**
	 * Creates the workspace
	 * @param name the name for the workspace
	 * @param description the description for the workspace
	 * @param date the date
	 * @return the workspace
	 */
	public Workspace createWorkspace(String name, String description, Date date) throws DAOProcessingException {
		// A null numeraire is passed straight to the Workspace constructor.
		return createWorkspace(name, description, date, null);
	}

	
	/**
	 * Creates the workspace
	 * @param name the name for the workspace
	 * @param description the description for the workspace
	 * @param date the date
	 * @param numeraire the numeraire for the workspace
	 * @return the workspace
	 */
	public Workspace createWorkspace(String name, String description, Date date, String numeraire) throws DAOProcessingException {
		checkArgument(isNotBlank(name), "Name cannot be null or empty");
		checkNotNull(date, "Date cannot be null");

		Workspace ws = new Workspace(name, description, date, numeraire);

		try {
			Properties params = new Properties();
			// One parameter set, holding the workspace date, is shared by every provider created
			// below.
			DAOParameters.appendDateParameters(ws.getDate(), params);

			// Read DBMaster
			Properties masterProps = new  Properties();
			masterProps.setProperty("dbmaster", this.getAxiomaDataPath() + "DbMaster");
			if(isIncludeComposites()) {
				masterProps.setProperty("dbcomposite", this.getAxiomaDataPath() + "DbComposite");
			}
			// With no risk models the joined string is empty, so the key is left out rather than
			// set blank.
			if(isNotBlank(getSelectedRiskModels())) {
				masterProps.setProperty("selected-riskmodels", getSelectedRiskModels());
			}

			DbMasterProviderDAO masterDAO = new DbMasterProviderDAO();
			masterDAO.setProperties(masterProps);
			masterDAO.setParameterProperties(params);
			// The master DAO is registered both as the asset provider and as an ordinary data
			// provider.
			ws.setAssetProvider(masterDAO);
			ws.addDataProvider(masterDAO);

			// Read Risk Models if requested
			if(isNotBlank(getSelectedRiskModels())) {
				Properties riskModelProps = new  Properties();
				riskModelProps.setProperty("dbmodel", this.getAxiomaDataPath() + "DbModel");
				riskModelProps.setProperty("selected-riskmodels", getSelectedRiskModels());
				riskModelProps.setProperty("use-selected-riskmodels", "true");

				DbProviderDAO modelDAO = new DbModelProviderDAO();
				modelDAO.setProperties(riskModelProps);
				modelDAO.setParameterProperties(params);
				ws.addDataProvider(modelDAO);
			}

			// Read DBAsset
			Properties assetProps = new  Properties();
			assetProps.setProperty("dbasset", this.getAxiomaDataPath() + "DbAsset");
			if(isIncludeComposites()) {
				assetProps.setProperty("dbcomposite", this.getAxiomaDataPath() + "DbComposite");
			}
			if(isNotBlank(getSelectedRiskModels())) {
				assetProps.setProperty("selected-riskmodels", getSelectedRiskModels());
			}

			DbProviderDAO assetDAO = new DbAssetProviderDAO();
			assetDAO.setProperties(assetProps);
			assetDAO.setParameterProperties(params);
			ws.addDataProvider(assetDAO);

			// If required read DbIndex
			for(String benchmark : getBenchmarks()) {
				Properties benchmarkProps = new Properties();
				benchmarkProps.setProperty("dbindex", this.getAxiomaDataPath() + "DbIndex");
				benchmarkProps.setProperty("benchmark-id", benchmark);

				DbProviderDAO benchmarkDAO = new DbIndexProviderDAO();
				benchmarkDAO.setProperties(benchmarkProps);
				benchmarkDAO.setParameterProperties(params);
				ws.addDataProvider(benchmarkDAO);
			}

			// If required read DbGoldmanSachsShortfallModel
			if(isIncludeGSShortFallModel()) {
				Properties gssProps = new  Properties();
				gssProps.setProperty("dbgoldmansachsshorftfallmodel", this.getAxiomaDataPath() + "DbShortfall");

				DbProviderDAO gssDAO = new DbGoldmanSachsShortfallModelDAO();
				gssDAO.setProperties(gssProps);
				gssDAO.setParameterProperties(params);
				ws.addDataProvider(gssDAO);
			}

			// If required read DbClassification
			if(isIncludeClassifications()) {
				Properties classificationProps = new Properties();
				classificationProps.setProperty("dbclassification", this.getAxiomaDataPath() + "DbClassification");

				DbProviderDAO classificationDAO = new DbClassificationProviderDAO();
				classificationDAO.setProperties(classificationProps);
				classificationDAO.setParameterProperties(params);
				ws.addDataProvider(classificationDAO);
			}

			// If required read DbAssetCum
			if(isIncludeAssetCumReturns()) {
				Properties dbCumAssetRtnProps = new Properties();
				dbCumAssetRtnProps.setProperty("dbasset", this.getAxiomaDataPath() + "DbAsset");
				// Unlike the master and asset providers, this key is set even when no risk model
				// is selected.
				dbCumAssetRtnProps.setProperty("selected-riskmodels", getSelectedRiskModels());
				// Must match the pattern given in next-period-date-format. The date is rendered in
				// the JVM default time zone.
				dbCumAssetRtnProps.setProperty("next-period-date", getDateStr(getNextPeriodDate(), "yyyyMMdd"));
				dbCumAssetRtnProps.setProperty("next-period-date-format", "yyyyMMdd");
				// The strategy is identified by its toString form.
				dbCumAssetRtnProps.setProperty("returns-strategy-id", getReturnStrategy().toString());
				dbCumAssetRtnProps.setProperty("price-group", getPriceGroup());

				DbProviderDAO cumAssetRtnDAO = new DbAssetCumRtnDAO();
				cumAssetRtnDAO.setProperties(dbCumAssetRtnProps);
				cumAssetRtnDAO.setParameterProperties(params);
				ws.addDataProvider(cumAssetRtnDAO);
			}
		} catch(RuntimeException | DAOProcessingException e) {
			if(ws != null) {
				// Destroys the partly built workspace, so a caller never receives one with only
				// some providers added. The exception is rethrown unchanged.
				ws.destroy();
			}

			throw e;
		}

		return ws;
	}

	/**
	 * Return the path to the Axioma Data files
	 */
	public String getAxiomaDataPath() {
		return axiomaDataPath;
	}

	/**
	 * Flag indicating whether classification data should be included or not.
	 */
	public boolean isIncludeClassifications() {
		return includeClassifications;
	}

	/**
	 * Flag indicating whether composite handling should be included or not.
	 */
	public boolean isIncludeComposites() {
		return includeComposites;
	}

	/**
	 * Flag indicating if asset cumulative returns should be included.
	 */
	public boolean isIncludeAssetCumReturns() {
		return includeAssetCumReturns;
	}

	/**
	 * Flag indicating whether the shortfall model should be included or not.
	 */
	public boolean isIncludeGSShortFallModel() {
		return includeGSShortFallModel;
	}

	/**
	 * Return the strategy to be used for asset returns
	 */
	public AssetReturnStrategy getReturnStrategy() {
		return returnStrategy;
	}

	/**
	 * Return the next period date to be used
	 */
	public Date getNextPeriodDate() {
		if(nextPeriodDate == null) {
			return null;
		}
		return new Date(nextPeriodDate.getTime());
	}

	/**
	 * Return the price group to be used
	 */
	public String getPriceGroup() {
		return priceGroup;
	}

	/**
	 * Return a mutable set of risk models
	 */
	public Set<String> getRiskModels() {
		return riskModels;
	}

	/**
	 * Return a mutable set of benchmarks
	 */
	public Set<String> getBenchmarks() {
		return benchmarks;
	}

	/**
	 * Set the flag on whether classifications should be included or not.
	 */
	public void setIncludeClassifications(boolean includeClassifications) {
		this.includeClassifications = includeClassifications;
	}

	/**
	 * Set the flag on whether composites should be included or not.
	 */
	public void setIncludeComposites(boolean includeComposites) {
		this.includeComposites = includeComposites;
	}

	/**
	 * Set the flag on the includion of the shortfall model
	 */
	public void setIncludeGSShortFallModel(boolean includeGSShortFallModel) {
		this.includeGSShortFallModel = includeGSShortFallModel;
	}

	/**
	 * Convenience method to format the date.
	 * @param d the date
	 * @param f the format
	 * @return the formatted string
	 */
	private static String getDateStr(Date d, String f) {
		// A new SimpleDateFormat per call, since instances of that class must not be shared across
		// threads.
		DateFormat format = new SimpleDateFormat(f);
		return format.format(d);
	}

	/**
	 * Return the selected risk models as a comma separated list, without duplicates and with trimmed entries.
	 */
	private String getSelectedRiskModels() {
		// Joining and re-splitting lets a single entry hold several comma-separated models. For
		// example, {"M1,M2", "M2"} gives "M1,M2", in HashSet order.
		String riskModels = getRiskModels().stream().collect(Collectors.joining(","));
		// Duplicates are removed both before and after trimming.
		Set<String> riskModelSet = Sets.newHashSet(riskModels.split(","));
		riskModels = riskModelSet.stream().map(String::trim).distinct().collect(Collectors.joining(","));

		return riskModels;
	}
}
