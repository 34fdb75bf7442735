package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.dao.DbIndexProviderDAO;
import com.bravivex.portfolioprecision.dao.DbMasterProviderDAO;
import com.bravivex.portfolioprecision.dao.corporateactions.AssetHolder;
import com.bravivex.portfolioprecision.dao.corporateactions.CorporateAction;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.job.BatchJob;
import com.bravivex.portfolioprecision.optimization.Frontier;
import com.bravivex.portfolioprecision.optimization.MultiPeriodRebalancing;
import com.bravivex.portfolioprecision.optimization.MultiRebalancing;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.portfolioprecision.providers.Provider;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.LibraryLoader;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.XmlUtil;
import com.bravivex.utilities.collections.MissingDataDetailsTable;
import com.bravivex.utilities.eventbus.EventBusManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * A top level PortfolioPrecision Analytics Engine object which is the factory
 * object for all other objects. The Workspace contains Assets,Asset Maps,
 * Groups, Metagroups, Risk Models, Transaction Cost Models, Strategies
 * Rebalancings, and BatchJobs.Once an object has been destroyed, calls to
 * methods inside this object will result in an exception. Invalid values will
 * result in an {@link IllegalArgumentException} thrown. A subset of workspace
 * elements can be created by "providers". Most common providers are data
 * providers, a flat file on a hard disk, data from a database. Elements created
 * by data providers should not be removed and should be treated as immutable
 * values.
 */
public final class Workspace extends IdentifiableObject implements UniqueAssetCollection {
	/**
	 * The workspace static element types
	 */
	public static class ElementType {
		private final String valString_;

		public final static ElementType ALPHAUNCERTAINTYMODEL = new ElementType("AlphaUncertaintyModel");

		public final static ElementType ACCOUNT = new ElementType("Account");
		
		public final static ElementType PERIOD = new ElementType("Period");

		public final static ElementType ACCOUNTGROUP = new ElementType("AccountGroup");

		public final static ElementType ASSET = new ElementType("Asset");

		public final static ElementType ASSETMAP = new ElementType("AssetMap");

		public final static ElementType BLACKLITTERMANMODEL = new ElementType("BlackLittermanModel");

		public final static ElementType FRONTIER = new ElementType("Frontier");

		public final static ElementType SET = new ElementType("AssetSet");

		public final static ElementType GROUP = new ElementType("Group");

		public final static ElementType METAGROUP = new ElementType("MetaGroup");

		public final static ElementType RISKMODEL = new ElementType("RiskModel");

		public final static ElementType RISKUNCERTAINTYMODEL = new ElementType("RiskUncertaintyModel");

		public final static ElementType TRANSACTIONCOSTMODEL = new ElementType("TransactionCostModel");

		public final static ElementType GSSHORTFALLMODEL = new ElementType("GoldmanSachsShortfallModel");

		public final static ElementType STRATEGY = new ElementType("Strategy");

		public final static ElementType REBALANCING = new ElementType("Rebalancing");

		public final static ElementType MULTIREBALANCING = new ElementType("MultiRebalancing");

		public final static ElementType MULTIPERIODREBALANCING = new ElementType("MultiPeriodRebalancing");

		public final static ElementType BATCHJOB = new ElementType("BatchJob");

		private static final ElementType[] elementTypes = {ACCOUNT,ACCOUNTGROUP,ASSET,ASSETMAP,
				BLACKLITTERMANMODEL,FRONTIER,SET,
				GROUP,METAGROUP,RISKMODEL,TRANSACTIONCOSTMODEL,GSSHORTFALLMODEL,STRATEGY,REBALANCING,
				MULTIREBALANCING,MULTIPERIODREBALANCING,ALPHAUNCERTAINTYMODEL,RISKUNCERTAINTYMODEL,BATCHJOB};

		private ElementType(String val) {
			valString_ = val;
		}

		/**
		 * returns the string name of this type
		 */
		public String toString() {
			return valString_;
		}

		public int hashCode() {
			return valString_.hashCode();
		}

		/**
		 * Equality and hash follow the name only.
		 */
		public boolean equals(Object o) {
			boolean equal = false;
			if(o instanceof ElementType) {
				ElementType et = (ElementType)o;
				equal = et.valString_.equals(valString_);
			}
			return equal;
		}

		/**
		 * Case-insensitive lookup in elementTypes. A null string returns null; an unknown one
		 * throws IllegalArgumentException.
		 */
		public static ElementType valueOf(String string) {
			ElementType et = null;
			if(string!=null) {
				int l = elementTypes.length;
				for(int i=0; i<l; i++) {
					if(string.equalsIgnoreCase(elementTypes[i].toString())) {
						et = elementTypes[i];
					}
				}
				if(et==null)
				{
					throw new IllegalArgumentException("invalid Element Type: " + string);
				}
			}
			return et;
		}
	}

	/**
	 * Object that gets notified about some workspace events.
	 *
	 */
	public interface ModificationListener {
		/**
		 * flag if this is editable 
		 * @return
		 */
		public boolean allowReferenceEditing(); 

		/**
		 * switch references to an account to scale copy of same account
		 * @param id
		 * @param amount
		 */
		public void switchToScaleBy(String id, double amount);
	}

	public static final String CASH_ASSET_PREFIX = "CSH_";

	public static final String CASH_ASSET_POSTFIX = "__";

	/**
	 * the current PortfolioPrecision major version.
	 */
	public static final int VERSION_MAJOR = 2017;

	/**
	 * the current PortfolioPrecision minor version.
	 */
	public static final int VERSION_MINOR = 2;

	/**
	 * the current PortfolioPrecision release version.
	 */
	public static final String VERSION_RELEASE = "0";

	/**
	 * returns the version of the library in the form of `year`.`major`.`minor`.
	 * SNAPSHOT builds return the release version only.
	 */
	public static String getVersion() {
		if ("0".equals("TRUNK_SNAPSHOT")) {
			return VERSION_RELEASE;
		} else {
			return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_RELEASE;
		}
	}

	/**
	 * Sets the automatic library loading condition. If true the library will be
	 * loaded automatically when needed.
	 * 
	 * @param loading true the library will be loaded automatically when needed.
	 */
	public static void enableAutomaticLibraryLoading(boolean loading) {
		LibraryLoader.setAutomaticLoad(loading);
	}
	/**
	 * The DEFAULT_GROUP_* values index DEFAULT_GROUP_UNITS and are the targets of setDefaultGroup,
	 * so the two must stay in step.
	 */
	public static final int DEFAULT_GROUP_PRICES = 0;

	public static final int DEFAULT_GROUP_ROUNDLOTS = 1;

	public static final int DEFAULT_GROUP_ALPHAS = 2;

	public static final int DEFAULT_GROUP_BETAS = 3;

	public static final List<Unit> DEFAULT_GROUP_UNITS = ImmutableList.<Unit>of(
			Unit.PRICE,
			Unit.SHARES,
			Unit.NUMBER,
			Unit.NUMBER);

	private static final String WORKSPACE = "workspace";

	/**
	 * Registry of live workspaces by id. A workspace enters at the end of construction and leaves
	 * in destroy().
	 */
	private static final Map<String, Workspace> instances = Collections
	.synchronizedMap(new HashMap<String, Workspace>());

	private static final Logger LOG = Logger.getLogger(Workspace.class);

	private int defaultLotSize_ = 0;

	/**
	 * Off by default. Provider callbacks switch it off temporarily and restore it afterwards.
	 */
	private boolean referenceCountOn_ = false;

	private boolean containsComposites = false;

	private boolean valid = true;

	private Date date_;

	private Environment env_;

	private String baseCurrencyCode_ = "USD";

	private Map<Workspace.ElementType, WorkspaceElementEventPublisherMap<String, ? extends WorkspaceElement>> elements_;

	/**
	 * Elements created or adopted by each provider, kept in insertion order.
	 */
	private Map<Provider, LinkedHashSet<WorkspaceElement>> externalElements_;

	private MasterAssetSet master_;

	private SortedSet<Asset> allAssets_;

	private SortedSet<CompositeAsset> compositeAssets_;

	private CompositesAssetSet composites_;

	private NonCashAssetSet nonCashAssetSet_;

	private AssetProvider assetProvider_;

	/**
	 * Assets added but not yet announced to data providers.
	 */
	private List<Asset> newAssets_;

	private Set<Asset> cashAssets_;

	private ExternalReference assetProviderRef_;

	private Group defaultPrices_;

	private Group defaultRoundLots_;

	private Group defaultAlphas_;

	private Group defaultBetas_;

	private Group defaultBenchmark_;

	private RiskModel defaultRiskModel_;

	private TransactionCostModel defaultTransactionCostModel_;

	private InternalAssetSet account_;

	private InternalAssetSet accountLong_;

	private InternalAssetSet accountShort_;

	private InternalAssetSet masterMinusAccount_;

	private InternalAssetSet localUniverseMinusAccount_;

	private InternalAssetSet localUniverse_;

	private final InternalGroup rebalancingAlphas_;

	private final InternalGroup rebalancingBetas_;

	private final InternalGroup rebalancingBenchmark_;

	private final InternalGroup rebalancingRoundlots_;

	private final InternalGroup rebalancingPrices_;

	private final InternalRiskModel rebalancingRiskModel_;

	private final InternalTransactionCostModel rebalancingCostModel_;

	private final InternalAccount rebalancingAccount_;

	private final InternalMetagroup rebalancingSectors_;

	private final InternalMetagroup rebalancingIndustry_;

	private final InternalMetagroup rebalancingCountry_;

	private final InternalMetagroup rebalancingCurrency_;

	private final InternalMetagroup rebalancingStyle_;

	private final InternalMetagroup rebalancingLocal_;

	private final InternalMetagroup rebalancingMarket_;

	private Map<DataProvider, ExternalReference> dataProviders_;

	private boolean autoNotifyDataProviders_;

	private boolean disableProviders_;

	private DiffData diffData_;

	private Map<String, Double> rfRateMap_;

	private Map<String, String> futures_composites_CompositionGpIdMap = new HashMap<String, String>();

	private Set<String> restrictSet_ = new HashSet<String>();

	private Set<String> restrictMap_ = null;

	private ModificationListener ml_;

	private int droppedAssetsCount = 0;

	private boolean scanFiles = true;

	/**
	 * Merges corporate actions by date. When nothing is stored yet, the given map itself is kept
	 * rather than a copy. For a date already present, the new holders are added to the existing
	 * per-date map, and a holder present in both gets the new list.
	 */
	public void setAllCorporateActions(NavigableMap<LocalDate, Map<AssetHolder, ImmutableList<CorporateAction>>> actions) {
		if(actions_.size() == 0 ) {
			actions_ = actions;
		} else {
			for(LocalDate date : actions.keySet()) {
				if(!actions_.containsKey(date)) {
					actions_.put(date, actions.get(date));
				} else {
					Map<AssetHolder, ImmutableList<CorporateAction>> newActions = actions.get(date);
					Map<AssetHolder, ImmutableList<CorporateAction>> existingActions = actions_.get(date);
					existingActions.putAll(newActions);
				}
			}
		}
	}

	private NavigableMap<LocalDate, 
	Map<AssetHolder, ImmutableList<CorporateAction>>> actions_ = Maps.newTreeMap();

	private Map<String, Double> nextPeriodBasePrices_ = Maps.newHashMap();

	private Set<Asset> missingAssetsInPeriodReturns_ = Sets.newHashSet();

	private MissingDataDetailsTable missingDataDetailsTable_ = new MissingDataDetailsTable();

	private Set<CombinedClassification> combinedClassifications = new HashSet<CombinedClassification>();

	private HashSet<Metagroup> riskModelClassifications_ = new HashSet<Metagroup>();

	private HashSet<Metagroup> riskModelFactorClassifications_ = new HashSet<Metagroup>();

	/**
	 * retrieve an existing workspace
	 * @param id
	 * @return Workspace or null
	 */
	public static Workspace getInstance(String id) {
		Workspace ws = null;
		synchronized(Workspace.instances) {
			ws = Workspace.instances.get(id);
		}
		return ws;
	}

	/**
	 * tests if a workspace with a given id exists
	 * 
	 * @param id
	 * @return
	 */
	public static boolean containsInstance(String id) {
		boolean contains = false;
		synchronized(Workspace.instances) {
			contains = Workspace.instances.containsKey(id);
		}
		return contains;
	}

	/**
	 * retrieves the list of all workspaces identifiers
	 */
	public static String[] getInstanceIdentifiers() {
		// A sorted snapshot, taken while holding the map lock.
		Set<String> s = new TreeSet<String>();
		synchronized(Workspace.instances) {
			s.addAll(Workspace.instances.keySet());
		}
		return s.toArray(new String[s.size()]);
	}

	/**
	 * Writes a generic PortfolioPrecision XML file. The file has portfolio as
	 * root element, containing assets, composites assets, groups and assets
	 * maps referred by the assets.
	 */
	public void writePortfolioOptXML(String filename) {

		// A temporary portfolio with weight 1.0 is printed and then released.
		Portfolio folio = new Portfolio(env_, "folio", 1.0);
		try {
			XmlUtil.printXML(folio, filename);
		} finally {
			folio.release();
		}
	}

	/**
	 * create a unique workspace name
	 * @return
	 */
	public static synchronized String getUniqueName() {
		String uniqueName = null;
		// Takes the lowest free number. With workspace1 and workspace3 registered, the result is
		// workspace2. The name is not reserved; it is taken only when a constructor registers it.
		int i = 0;
		Set<String> names = Workspace.instances.keySet();
		boolean unique = false;
		while(!unique) {
			i++;
			StringBuffer nextName = new StringBuffer(WORKSPACE);
			nextName.append(i);
			uniqueName = nextName.toString();
			unique = !names.contains(uniqueName);
		}
		return uniqueName;
	}

	/**
	 * Tests run in order and the first match wins, so a class that is a subtype of two listed
	 * types gets the earlier one. Returns null for anything else, which callers turn into
	 * IllegalArgumentException.
	 */
	public static ElementType getElementType(WorkspaceElement we) {
		ElementType type = null;
		if(we instanceof Asset) {
			type = ElementType.ASSET;
		}
		else if(we instanceof Account) {
			type = ElementType.ACCOUNT;
		}
		else if(we instanceof AccountGroup) {
			type = ElementType.ACCOUNTGROUP;
		}
		else if(we instanceof BlackLittermanModel) {
			type = ElementType.BLACKLITTERMANMODEL;
		}
		else if(we instanceof BatchJob) {
			type = ElementType.BATCHJOB;
		}
		else if(we instanceof Strategy) {
			type = ElementType.STRATEGY;
		}
		else if(we instanceof Rebalancing) {
			type = ElementType.REBALANCING;
		}
		else if(we instanceof MultiRebalancing) {
			type = ElementType.MULTIREBALANCING;
		}else if(we instanceof MultiPeriodRebalancing) {
			type = ElementType.MULTIPERIODREBALANCING;
		}
		else if(we instanceof Group) {
			type = ElementType.GROUP;
		}
		else if(we instanceof RiskModel) {
			type = ElementType.RISKMODEL;
		}
		else if(we instanceof Metagroup) {
			type = ElementType.METAGROUP;
		}
		else if(we instanceof TransactionCostModel) {
			type = ElementType.TRANSACTIONCOSTMODEL;
		}else if(we instanceof GoldmanSachsShortfallModel) {
			type = ElementType.GSSHORTFALLMODEL;
		}
		else if(we instanceof AssetMap) {
			type = ElementType.ASSETMAP;
		}
		else if(we instanceof AssetSet) {
			type = ElementType.SET;
		}
		else if(we instanceof Frontier) {
			type = ElementType.FRONTIER;
		}else if(we instanceof AlphaUncertaintyModel) {
			type = ElementType.ALPHAUNCERTAINTYMODEL;
		}else if(we instanceof RiskUncertaintyModel) {
			type = ElementType.RISKUNCERTAINTYMODEL;
		}		
		return type;
	}

	/**
	 * creates a workspace with a given identifier, description and a reference
	 * date which is used when relative dates are processed or a default date is
	 * required. A null date means now. An {@link IllegalArgumentException} will
	 * be thrown if a workspace with the identifier already exists.
	 * The resulting workspace will have "USD" as its base currency
	 */
	public Workspace(String id, String desc, Date d)
	{
		this(id,desc,d,null);
	}

	/**
	 * creates a workspace with a given identifier, description and a reference
	 * date which is used when relative dates are processed or a default date is
	 * required. A null date means now. The given numeraire (a currency code)
	 * will be used as base currency for the portfolio, "USD" if null. An
	 * {@link IllegalArgumentException} will be thrown if a workspace with the
	 * identifier already exists.
	 */
	public Workspace(String id, String desc, Date d,String numeraire)
	{
		super(id, desc);
		baseCurrencyCode_ = (numeraire==null?"USD":numeraire);

		// Rejected before the CREATE event is posted and before anything is registered.
		if(Workspace.containsInstance(id)) {
			throw new IllegalArgumentException(
					"workspace with id \"" + id + "\" already exists");
		}
		// Listeners get CREATE before the element maps and internal sets exist, so they cannot yet
		// query the workspace's elements.
		EventBusManager.WORKSPACE_ELEMENT_ADD_REMOVE.getEventBus()
		.post(
				new WorkspaceCreateDestroyEvent(
						this,
						WorkspaceCreateDestroyEvent.EventType.CREATE));
		date_ = (d == null ? new Date() : d);
		dataProviders_ = new LinkedHashMap<DataProvider, ExternalReference>();
		newAssets_ = new ArrayList<Asset>();
		autoNotifyDataProviders_ = true;
		cashAssets_ = new LinkedHashSet<Asset>();
		allAssets_ = new TreeSet<Asset>();
		compositeAssets_ = new TreeSet<CompositeAsset>();
		rfRateMap_ = new HashMap<String, Double>();

		try {
			env_ = new Environment();

			initializeElementMap();

			externalElements_ = new HashMap<Provider, LinkedHashSet<WorkspaceElement>>();

			master_ = new MasterAssetSet(this);
			if(LOG.isInfoEnabled()) {
				LOG.info("Created Workspace " + this.toString()); 
			}
			localUniverse_ = new InternalAssetSet(
					this,
					"LOCAL_UNIVERSE",
					"Assets will be known at runtime",date_);		
			composites_ = new CompositesAssetSet(this);
			nonCashAssetSet_ = new NonCashAssetSet(this);
			account_ = new InternalAssetSet(this,"ACCOUNT","Assets will be known at runtime",date_);
			accountLong_ = new InternalAssetSet(this,"ACCOUNT.LONG",
					"Assets will be known at runtime",date_);
			accountShort_ = new InternalAssetSet(this,"ACCOUNT.SHORT",
					"Assets will be known at runtime",date_);
			masterMinusAccount_ = new InternalAssetSet(this,
					"MASTER_MINUS_ACCOUNT","Assets will be known at runtime",date_);
			localUniverseMinusAccount_ = new InternalAssetSet(this,
					"LOCAL_UNIVERSE_MINUS_ACCOUNT","Assets will be known at runtime",date_);
			rebalancingAlphas_ = new InternalGroup(this,"REBALANCING.ALPHA_GROUP",
					"Group composition will be known at runtime",date_,Unit.NUMBER);
			rebalancingBetas_ = new InternalGroup(this,"REBALANCING.BETA_GROUP",
					"Group composition will be known at runtime",date_,Unit.NUMBER);
			rebalancingPrices_ = new InternalGroup(this,"REBALANCING.PRICE_GROUP",
					"Group composition will be known at runtime",date_,Unit.PRICE);
			rebalancingBenchmark_ = new InternalGroup(this,"REBALANCING.BENCHMARK",
					"Group composition will be known at runtime",date_,Unit.CURRENCY);
			rebalancingRoundlots_ = new InternalGroup(this,"REBALANCING.ROUND_LOT_GROUP",
					"Group composition will be known at runtime",date_,Unit.SHARES);
			rebalancingCostModel_ = new InternalTransactionCostModel(this,
					"REBALANCING.COST_MODEL","Cost Model composition will be known at runtime",date_);
			rebalancingRiskModel_ = new InternalRiskModel(this, "REBALANCING.RISK_MODEL","RiskModel composition will be known at runtime",date_);
			rebalancingAccount_ = new InternalAccount(this,"REBALANCING.ACCOUNT"
					,"Account composition will be known at runtime",date_,Collections.<AssetValue>emptySet());
			rebalancingSectors_ = new InternalMetagroup(this,
					"REBALANCING.SECTORS","Sectors classification will be known at runtime, based on the selected risk model",date_);
			rebalancingIndustry_ = new InternalMetagroup(this,
					"REBALANCING.INDUSTRY",
					"Industry classification will be known at runtime, based on the selected risk model",date_);
			rebalancingCountry_ = new InternalMetagroup(this,
					"REBALANCING.COUNTRY",
					"Country classification will be known at runtime, based on the selected risk model",date_);
			rebalancingCurrency_ = new InternalMetagroup(this,
					"REBALANCING.CURRENCY",
					"Currency classification will be known at runtime, based on the selected risk model",date_);
			rebalancingStyle_ = new InternalMetagroup(this,
					"REBALANCING.STYLE",
					"Style classification will be known at runtime, based on the selected risk model",date_);
			rebalancingLocal_ = new InternalMetagroup(this,
					"REBALANCING.LOCAL",
					"Local classification will be known at runtime, based on the selected risk model",date_);
			rebalancingMarket_ = new InternalMetagroup(this,
					"REBALANCING.MARKET",
					"Market classification will be known at runtime, based on the selected risk model",date_);
			diffData_ = new DiffData();
			// Registered only after every internal element was built, so a PortfolioException
			// above leaves no entry in instances.
			Workspace.instances.put(id,this);
		} catch(PortfolioException e) {
			if(LOG.isInfoEnabled()) {
				LOG.info("Error creating Workspace \"" + id + "\" "+ e.getMessage());
			}
			// Construction errors surface as IllegalStateException carrying the original message.
			throw new IllegalStateException("Error creating Workspace. " + 
					e.getMessage());
		} 	
	}



	/**
	 * One map per element type. The LinkedHashMap keeps insertion order, which is the order
	 * getElement searches types and destroy() tears them down. Moving an entry changes both.
	 */
	private void initializeElementMap() {
		elements_ =
			new LinkedHashMap<Workspace.ElementType, WorkspaceElementEventPublisherMap<String, ? extends WorkspaceElement>>();

		elements_.put(ElementType.BLACKLITTERMANMODEL,
				new WorkspaceElementEventPublisherMap<String,BlackLittermanModel>(
						new DirtyWhenUnsortedMap<String, BlackLittermanModel>()));

		elements_.put(ElementType.FRONTIER,
				new WorkspaceElementEventPublisherMap<String,Frontier>(
						new DirtyWhenUnsortedMap<String, Frontier>()));

		elements_.put(ElementType.REBALANCING,
				new WorkspaceElementEventPublisherMap<String,Rebalancing>(
						new DirtyWhenUnsortedMap<String, Rebalancing>()));
		elements_.put(ElementType.MULTIREBALANCING,
				new WorkspaceElementEventPublisherMap<String,MultiRebalancing>(
						new DirtyWhenUnsortedMap<String, MultiRebalancing>()));
		elements_.put(ElementType.MULTIPERIODREBALANCING,
				new WorkspaceElementEventPublisherMap<String,MultiPeriodRebalancing>(
						new DirtyWhenUnsortedMap<String, MultiPeriodRebalancing>()));
		elements_.put(ElementType.STRATEGY,
				new WorkspaceElementEventPublisherMap<String,Strategy>(
						new DirtyWhenUnsortedMap<String, Strategy>()));

		elements_.put(ElementType.ACCOUNT, 
				new WorkspaceElementEventPublisherMap<String,Account>(
						new DirtyWhenUnsortedMap<String, Account>()));
		elements_.put(ElementType.ACCOUNTGROUP, 
				new WorkspaceElementEventPublisherMap<String,AccountGroup>(
						new DirtyWhenUnsortedMap<String, AccountGroup>()));
		elements_.put(ElementType.ASSETMAP, 
				new WorkspaceElementEventPublisherMap<String,AssetMap>(
						new DirtyWhenUnsortedMap<String, AssetMap>()));
		elements_.put(ElementType.ALPHAUNCERTAINTYMODEL, 
				new WorkspaceElementEventPublisherMap<String,AlphaUncertaintyModel>(
						new DirtyWhenUnsortedMap<String, AlphaUncertaintyModel>()));
		elements_.put(ElementType.RISKUNCERTAINTYMODEL, 
				new WorkspaceElementEventPublisherMap<String,RiskUncertaintyModel>(
						new DirtyWhenUnsortedMap<String, RiskUncertaintyModel>()));
		elements_.put(ElementType.TRANSACTIONCOSTMODEL, 
				new WorkspaceElementEventPublisherMap<String,TransactionCostModel>(
						new DirtyWhenUnsortedMap<String, TransactionCostModel>()));
		elements_.put(ElementType.SET,
				new WorkspaceElementEventPublisherMap<String,AssetSet>(
						new DirtyWhenUnsortedMap<String, AssetSet>()));
		elements_.put(ElementType.METAGROUP,
				new WorkspaceElementEventPublisherMap<String,Metagroup>(
						new DirtyWhenUnsortedMap<String, Metagroup>()));
		elements_.put(ElementType.GROUP,
				new WorkspaceElementEventPublisherMap<String,Group>(
						new DirtyWhenUnsortedMap<String, Group>()));
		elements_.put(ElementType.GSSHORTFALLMODEL,
				new WorkspaceElementEventPublisherMap<String,GoldmanSachsShortfallModel>(
						new DirtyWhenUnsortedMap<String, GoldmanSachsShortfallModel>()));
		elements_.put(ElementType.RISKMODEL,
				new WorkspaceElementEventPublisherMap<String,RiskModel>(
						new DirtyWhenUnsortedMap<String, RiskModel>()));
		elements_.put(ElementType.ASSET,
				new WorkspaceElementEventPublisherMap<String,Asset>(
						new DirtyWhenUnsortedMap<String, Asset>()));

		elements_.put(ElementType.BATCHJOB,
				new WorkspaceElementEventPublisherMap<String,BatchJob>(
						new DirtyWhenUnsortedMap<String, BatchJob>()));
	}

	/**
	 * creates an empty workspace with an automatically generated identifier
	 * Valid default reference date is now.
	 */
	public Workspace() {
		this(getUniqueName(), null, new Date());
	}

	/**
	 * creates a workspace with a given identifier. Valid default reference
	 * date is now. An {@link IllegalArgumentException} will be thrown if a
	 * workspace with the identifier already exists.
	 */
	public Workspace(String id) {
		this(id, null, new Date());
	}

	
	
	/**
	 * Returns the base currency of the currently loaded workspace.
	 * This should correspond to the currency code that has been used
	 * to load the workspace. If all loaded currency codes are based to the
	 * default then the default currency should be used.
	 * 
	 * @return The code of the base currency.
	 */
	public String getBaseCurrencyCode() {
		return baseCurrencyCode_;
	}

	/**
	 * Returns the cash asset representing the base currency of the currently 
	 * loaded workspace.
	 * 
	 * @return The base currency cash asset.
	 */
	public Asset getBaseCurrencyCashAsset() {
		// Cash asset ids are CASH_ASSET_PREFIX + code + CASH_ASSET_POSTFIX, e.g. "CSH_USD__". Null
		// when that cash asset does not exist.
		return getAsset(CASH_ASSET_PREFIX+getBaseCurrencyCode()+CASH_ASSET_POSTFIX);
	}

	/**
	 * Returns the workspace logger.
	 * 
	 * @return
	 */
	public Logger getLogger() {
		validityCheck();
		return LOG;
	}

	Date getDateReference() {
		return date_;
	}

	Environment getEnvironment() {
		return env_;
	}

	/**
	 * Returns this workspace.
	 */
	public Workspace getWorkspace() {
		return this;
	}

	/**
	 * returns the Reference date of this Workspace
	 * @return
	 */
	public Date getDate() {
		validityCheck();
		// Returns a copy, so callers cannot change the reference date.
		return date_ == null ? null : (Date) date_.clone();
	}

	/**
	 * Tells if this object has been destroyed. When a workspace is invalid it
	 * shouldn't be used anymore and all references to it should be removed.
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Returns an unmodifiable collection of last created version of all
	 * available Groups
	 */
	public Collection<Group> getGroups() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(ElementType.GROUP,
				Group.class));
	}

	/**
	 * returns a group with a given id or null.
	 * Inclusive group ids with expanded market. prefix etc
	 * 
	 * @param id
	 * @return
	 */
	public Group getGroup(String id) {
		validityCheck();
		AssetProvider dp = getAssetProvider();
		// With a web-service database provider, the id is tried as given and then with each prefix
		// below, first match wins. "Sector" resolves to "market.GICS.Sector" only when none of
		// "Sector", "market.Sector" and "axioma.Sector" exist. Other providers look up the exact
		// id only.
		if(dp instanceof DatabaseProviderDAO &&
				((DatabaseProviderDAO)dp).isWebServiceSupported()) {
			WorkspaceElementEventPublisherMap<String, ? extends WorkspaceElement> allGroups = 
			elements_.get(Workspace.ElementType.GROUP);
			WorkspaceElement g = allGroups.get(id);
			if(g==null) {
				g = allGroups.get("market."+id);
			}
			if(g==null) {
				g = allGroups.get("axioma."+id);
			}
			if(g==null) {
				g = allGroups.get("market.GICS."+id);
			}
			if(g==null) {
				g = allGroups.get("market.TSEC."+id);
			}
			if(g==null) {
				g = allGroups.get("market.ICB."+id);
			}
			return (Group)g;
		}

		return (Group) elements_
		.get(Workspace.ElementType.GROUP).get(id);
	}
	
	/**
	 * Returns the groups that are not text unit groups.
	 */
	public Collection<Group> getNonTextGroups() {
		validityCheck();
		Collection<Group> allGroups = this.getElements(ElementType.GROUP, 
				Group.class);

		// A new list, so unlike getGroups() the caller may change it.
		Collection<Group> toReturn = new ArrayList<Group>();
		for(Group currentGroup : allGroups) {
			if(!Group.isTextUnitGroup(currentGroup)) {
				toReturn.add(currentGroup);
			}
		}

		return toReturn;
	}

	/**
	 * returns an unmodifiable collection of last created version of all
	 * available Metagroups
	 */
	public Collection<Metagroup> getMetagroups() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.METAGROUP, Metagroup.class));
	}

	/**
	 * returns a metagroup with a given id or else null, inclusive
	 * classifications with a GICS., TSEC. or ICB. prefix
	 */
	public Metagroup getMetagroup(String id) {
		validityCheck();
		AssetProvider dp = getAssetProvider();
		// Tries the id, then the GICS., TSEC. and ICB. prefixes in that order, only for a
		// web-service database provider.
		if(dp instanceof DatabaseProviderDAO &&
				((DatabaseProviderDAO)dp).isWebServiceSupported()) {
			WorkspaceElementEventPublisherMap<String, ? extends WorkspaceElement> allMetagroups = 
			elements_.get(Workspace.ElementType.METAGROUP);
			WorkspaceElement g = allMetagroups.get(id);
			if(g==null) {
				g = allMetagroups.get("GICS."+id);
			}
			if(g==null) {
				g = allMetagroups.get("TSEC."+id);
			}
			if(g==null) {
				g = allMetagroups.get("ICB."+id);
			}
			return (Metagroup)g;
		}

		return (Metagroup) elements_
		.get(Workspace.ElementType.METAGROUP).get(id);
	}

	/**
	 * Returns an Element of any type with the given identifier, or null.
	 * 
	 * @param id
	 * @return
	 */
	WorkspaceElement getElement(String id) {
		validityCheck();
		// The first type map holding the id wins, in the insertion order of initializeElementMap.
		// Ids are unique only within the namespaces of isUniqueIdentifier, so an id may exist
		// under more than one type.
		for(WorkspaceElementEventPublisherMap<String, ? extends WorkspaceElement> map : elements_
				.values()) {
			if(map.containsKey(id)) {
				return map.get(id);
			}
		}
		return null;
	}

	/**
	 * Returns unmodifiable collection of objects created by the provider.
	 * 
	 * @param provider
	 * @return unmodifiable collection of objects created by the provider
	 */
	public Collection<WorkspaceElement> getExternalElements(Provider provider) {
		Collection<WorkspaceElement> cl = externalElements_.get(provider);
		return (cl == null ? Collections.<WorkspaceElement> emptySet()
				: Collections.unmodifiableCollection(cl));
	}

	/**
	 * returns the ExternalReference for a given data provider
	 * 
	 * @param provider
	 * @return
	 */
	ExternalReference getExternalReference(DataProvider provider) { 
		return dataProviders_.get(provider);
	}

	/**
	 * Returns a unique identifier for an Element type. The identifier is the
	 * name of the type and an integer starting from one, returned as a
	 * string. Throws an {@link IllegalArgumentException} on invalid type
	 * 
	 * @param element
	 * 
	 * @return
	 */
	public String getUniqueElementName(ElementType element) {
		String baseName = null;

		if(element == null) {
			throw new IllegalArgumentException("invalid element type");
		}

		baseName = element.toString();

		return getUniqueElementName(element, baseName);
	}

	/**
	 * Returns a unique identifier for an Element type given a base name. The
	 * identifier is an integer starting from one appended to the base
	 * identifier, returned as a string. Throws an
	 * {@link IllegalArgumentException} on invalid type
	 * 
	 * @param element
	 * 
	 * @param baseName
	 * @return
	 */
	public String getUniqueElementName(ElementType element, String baseName) {
		String uniqueName = null;
		// is a valid type?
		if(element == null) {
			throw new IllegalArgumentException("invalid element type");
		}
		// Counts up from 1 until the whole namespace is free. With base "Group" and an asset named
		// "Group1", the result is "Group2".
		int i = 0;
		boolean unique = false;
		while(!unique) {
			i++;
			StringBuffer nextName = new StringBuffer(baseName);
			nextName.append(i);
			uniqueName = nextName.toString();
			unique = isUniqueIdentifier(element, uniqueName);
		}
		return uniqueName;
	}

	/**
	 * Tells if reference counting of workspace elements is on.
	 * 
	 * @return
	 */
	public boolean isReferenceCountOn() {
		return referenceCountOn_;
	}

	/**
	 * Returns the default benchmark group.
	 * 
	 * @return
	 */
	public Group getDefaultBenchmark() {
		validityCheck();
		return defaultBenchmark_;
	}

	/**
	 * Returns the default price group.
	 * 
	 *  @return
	 */
	public Group getDefaultPriceGroup() {
		validityCheck();
		return defaultPrices_;
	}

	public int getDefaultRoundLotSize() {
		validityCheck();
		return defaultLotSize_;
	}

	/**
	 * Returns the default group used for roundlots when an account has no
	 * roundlots group.
	 * 
	 * @return
	 */
	public Group getDefaultRoundLotGroup() {
		validityCheck();
		return defaultRoundLots_;
	}

	/**
	 * Returns the default group used alphas when an account as no alphas group.
	 * 
	 * @return
	 */
	public Group getDefaultAlphaGroup() {
		validityCheck();
		return defaultAlphas_;
	}

	/**
	 * The default group used for market betas when an account as no betas
	 * group.
	 * 
	 * @return
	 */
	public Group getDefaultBetaGroup() {
		validityCheck();
		return defaultBetas_;
	}

	/**
	 * Returns the default transaction cost model used when an account has no
	 * transaction cost model associated with it.
	 * 
	 * @return
	 */
	public TransactionCostModel getDefaultTransactionCostModel() {
		validityCheck();
		return defaultTransactionCostModel_;
	}

	/**
	 * Returns the default RiskModel returns a Risk model used when an account
	 * has no risk model associated with it.
	 * 
	 * @return
	 */
	public RiskModel getDefaultRiskModel() {
		validityCheck();
		return defaultRiskModel_;
	}

	/**
	 * returns a set containing every asset of this Workspace including cash
	 * assets.
	 * 
	 * @return
	 */
	public AssetSet getMasterSet() {
		validityCheck();
		return master_;
	}

	public AssetSet getCompositesSet() {
		validityCheck();
		return composites_;
	}

	public AssetSet getNonCashAssetSet() {
		validityCheck();
		return nonCashAssetSet_;
	}

	public int getNonCashAssetCount() {
		validityCheck();
		return nonCashAssetSet_.getAssetCount();
	}

	public Collection<Asset> getCashAssets() {
		return Collections.unmodifiableCollection(cashAssets_);
	}

	/**
	 * Creates a simple asset. If the creation fails because the identifier is
	 * taken by a cash asset, that cash asset is returned.
	 * 
	 * @param id
	 * @param desc
	 * @return
	 */
	public Asset createSimpleAsset(String id, String desc) {
		Asset asset = null;
		// A taken id makes the constructor throw. The existing asset is returned only if it is a
		// cash asset; otherwise the error is rethrown with the same message.
		try {
			asset = new SimpleAsset(this, id, desc);
		} catch(IllegalArgumentException ex) {
			asset = getAsset(id);
			if(!cashAssets_.contains(asset)) {
				throw new IllegalArgumentException(ex.getMessage());
			}
		}
		return asset;
	}


	/**
	 * Retrieves an unmodifiable collection of currently available
	 * {@link AssetMap}s.
	 * 
	 * @return
	 */
	public Collection<AssetMap> getAssetMaps() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.ASSETMAP, AssetMap.class));
	}

	/**
	 * Retrieves an unmodifiable collection of currently available
	 * {@link AssetSet}s.
	 * 
	 * @return
	 */
	public Collection<AssetSet> getAssetSets() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.SET, AssetSet.class));
	}

	/**
	 * retrieves an {@link Asset} using the the identifier of a workspace asset,
	 * falling back to the ALTERNATE_ID asset map.
	 * 
	 * @param id
	 * @return
	 */
	public Asset getAsset(String id) {
		validityCheck();
		Asset a = (Asset) elements_.get(Workspace.ElementType.ASSET).get(id);

		// An asset with the provided id was not found- next we look in
		// the ALTERNATE_ID asset map
		if(a == null){
			AssetMap map = getAssetMap("ALTERNATE_ID");
			if(map != null){
				a = map.getAssetMapping(id);
			}
		}
		return a;
	}

	/**
	 * Returns an unmodifiable set of the composite assets.
	 * 
	 * @return
	 */
	public SortedSet<CompositeAsset> getCompositeAssets() {
		validityCheck();
		return Collections.unmodifiableSortedSet(compositeAssets_);
	}

	/**
	 * retrieves an {@link AssetMap} using the the identifier of the AssetMap.
	 * When the asset provider supports web services a "market." prefixed
	 * identifier is tried as well.
	 * 
	 * @param id
	 * @return
	 */
	public AssetMap getAssetMap(String id) {
		validityCheck();

		AssetProvider dp = getAssetProvider();
		// A web-service database provider also tries the "market." prefix. This applies to the
		// ALTERNATE_ID lookup in getAsset as well.
		if(dp instanceof DatabaseProviderDAO &&
				((DatabaseProviderDAO)dp).isWebServiceSupported()) {
			WorkspaceElementEventPublisherMap<String, ? extends WorkspaceElement> allAssetMaps = 
			elements_.get(Workspace.ElementType.ASSETMAP);
			WorkspaceElement g = allAssetMaps.get(id);
			if(g==null) {
				g = allAssetMaps.get("market."+id);
			}
			return (AssetMap)g;
		}

		return (AssetMap) elements_
		.get(Workspace.ElementType.ASSETMAP).get(id);
	}

	public AssetSet getAssetSet(String id) {
		validityCheck();
		return (AssetSet) elements_
		.get(Workspace.ElementType.SET).get(id);
	}


	/**
	 * Internal method to get a workspace asset without invoking the provider to
	 * create a new one if missing. When an asset is not in the workspace this
	 * method returns null.
	 * 
	 * @param as
	 * @return
	 */
	Asset findAsset(AssetSymbol as) { 
		// Exact id only: no ALTERNATE_ID fallback and no provider call.
		return (Asset) elements_.get(Workspace.ElementType.ASSET).get(
				as.getID());
	}

	/**
	 * Method gets a workspace asset and invokes the provider to create a new
	 * one if missing. When an asset is not found (not in workspace, or not
	 * known by the provider) this method returns null.
	 * 
	 * @param assetId
	 * @return
	 */
	
	public Asset findAsset(String assetId) {
		// Looks in the workspace first, including ALTERNATE_ID, and only then asks the asset
		// provider. Returns null when neither knows the id.
		Asset a = this.getAsset(assetId);
		if(a == null) {
			a = createAsset(assetId,null);
		}
		return a;
	}


	/**
	 * Method for resolving asset IDs in bulk. With a database or Axioma master
	 * asset provider, data providers are notified about the acquired assets
	 * only at the end of the resolve process.
	 * 
	 * @param assetIds
	 *            a {@link Set} of asset IDs to resolve to assets.
	 * @return
	 */
	public Collection<Asset> findAssets(Set<String> assetIds) {
		// Resolves ids one by one into a set, so duplicates and unresolved ids drop out. For
		// database, DbMaster or AxiomaMasterDAO providers, automatic notification is off during
		// the loop. The found assets are announced together at the end, then the previous flag is
		// restored. Combined classifications are rebuilt after every call.
		boolean origNotify = isAutoNotifyDataProviders();
		boolean isDerbyOrDatabase = false;
		boolean isAxiomaMaster = false;
		AssetProvider assetProvider = getAssetProvider();
		if(assetProvider != null && (assetProvider instanceof DbMasterProviderDAO ||
				assetProvider instanceof DatabaseProviderDAO)){
			isDerbyOrDatabase = true;
			setAutoNotifyDataProviders(false);
		}
		// Matched by simple class name only, so a subclass with another simple name does not
		// match.
		if(assetProvider != null &&
				assetProvider.getClass().getSimpleName().equals("AxiomaMasterDAO")) {
			isAxiomaMaster = true;
			setAutoNotifyDataProviders(false);	
		}

		Collection<Asset> assets = new HashSet<Asset>();
		for(String assetId : assetIds){
			Asset asset = findAsset(assetId);
			if(asset != null){
				assets.add(asset);	
			}
		}
		if(isDerbyOrDatabase || isAxiomaMaster){
			notifyDataProviders(); 
			setAutoNotifyDataProviders(origNotify);
		}
		for(CombinedClassification cc : combinedClassifications) {
			cc.rebuildCombinedClassification(false);
		}
		return assets;
	}

	/**
	 * Resolves an asset by its mapping in the given asset map, asking the
	 * asset provider to create it if missing.
	 * 
	 * @param assetMapping
	 *            the external asset ID.
	 * @param assetMap
	 *            the map for resolving external IDs.
	 * @return
	 */
	public Asset findAsset(String assetMapping, AssetMap assetMap) {
		validityCheck();
		Asset a = assetMap.getAssetMapping(assetMapping);
		if(a == null) {
			a = createAsset(assetMapping, assetMap.getIdentity());
		}
		return a;
	}

	/**
	 * Method for resolving external asset IDs in bulk. With a database or
	 * Axioma master asset provider, data providers are notified about the
	 * acquired assets only at the end of the resolve process.
	 * 
	 * @param assetMappings
	 *            a set of external asset ID strings to resolve to external
	 *            assets.
	 * @param assetMap
	 *            the map for resolving external IDs.
	 * @return
	 */
	public Collection<Asset> findAssets(Set<String> assetMappings, AssetMap assetMap) {
		// Same batching as findAssets(Set), but resolving through the given asset map.
		validityCheck();
		boolean origNotify = isAutoNotifyDataProviders();
		boolean isDerbyOrDatabase = false;
		boolean isAxiomaMaster = false;

		AssetProvider assetProvider = getAssetProvider();
		if(assetProvider != null && (assetProvider instanceof DbMasterProviderDAO ||
				assetProvider instanceof DatabaseProviderDAO)){
			isDerbyOrDatabase = true;
			setAutoNotifyDataProviders(false);
		}
		if(assetProvider != null &&
				assetProvider.getClass().getSimpleName().equals("AxiomaMasterDAO")) {
			isAxiomaMaster = true;
			setAutoNotifyDataProviders(false);	
		}

		Collection<Asset> assets = new HashSet<Asset>();
		for(String assetMapping : assetMappings){
			Asset asset = findAsset(assetMapping, assetMap);
			if(asset != null){
				assets.add(asset);	
			}
		}
		if(isDerbyOrDatabase || isAxiomaMaster){
			notifyDataProviders(); 
			setAutoNotifyDataProviders(origNotify);
		}
		for(CombinedClassification cc : combinedClassifications) {
			cc.rebuildCombinedClassification(false);
		}
		return assets;
	}

	/**
	 * Information Method to get Assets representing the assets of the "Local
	 * Universe"
	 * 
	 * @return
	 */
	public AssetSet getLocalUniverseSet() {
		validityCheck();
		return localUniverse_;
	}

	/**
	 * For the currently connected data provider (workspace) the primary
	 * identifier is returned. A null is returned if no data provider is
	 * connected or the connected data provider does not know their primary
	 * identifier. Default is AxiomaId.
	 * 
	 * @return
	 */
	public String getPrimaryIdentifier() {
		String result = null;
		// Null unless an asset provider with reference properties is set. "AxiomaId" when those
		// properties lack "asset-id-column".
		if(this.getAssetProvider() != null && 
				this.getAssetProvider().getExternalReference() != null &&
				this.getAssetProvider().getExternalReference().getReferenceProperties() != null) {
			result = this.getAssetProvider().getExternalReference()
			.getReferenceProperties().getProperty("asset-id-column", "AxiomaId");
		}

		return result;
	}

	/**
	 * Retrieves current asset identifiers provider for Workspace
	 * 
	 * @return
	 */
	public AssetProvider getAssetProvider() {
		return assetProvider_;
	}

	/**
	 * Retrieves an unmodifiable set of created assets. Cash assets, composite
	 * assets and simple assets are included.
	 */
	public SortedSet<Asset> getAssets() {
		validityCheck();
		return Collections.unmodifiableSortedSet(allAssets_);
	}

	/**
	 * tests if an object is containted in the workspace
	 */
	public boolean containsAsset(Asset a) {
		validityCheck();
		return allAssets_.contains(a);
	}

	/**
	 * tests if all objects in the set are containted in the workspace
	 */
	public boolean containsAssets(Set<Asset> c) {
		validityCheck();
		return allAssets_.containsAll(c);
	}

	public int getAssetCount() {
		validityCheck();
		return allAssets_.size();
	}

	public boolean containsCompositeAssets() {
		validityCheck();
		return containsComposites;
	}

	public AssetSet getAccountSet() {
		validityCheck();
		return account_;
	}

	public AssetSet getAccountLongSet() {
		validityCheck();
		return accountLong_;
	}

	public AssetSet getAccountShortSet() {
		validityCheck();
		return accountShort_;
	}

	public AssetSet getMasterMinusAccountSet() {
		validityCheck();
		return masterMinusAccount_;
	}

	public AssetSet getLocalUniverseMinusAccountSet() {
		validityCheck();
		return localUniverseMinusAccount_;
	}

	public Metagroup getRebalancingSectorsMetagroup() {
		validityCheck();
		return rebalancingSectors_;
	}

	public Metagroup getRebalancingIndustryMetagroup() {
		validityCheck();
		return rebalancingIndustry_;
	}

	public Metagroup getRebalancingCountryMetagroup() {
		validityCheck();
		return rebalancingCountry_;
	}

	public Metagroup getRebalancingCurrencyMetagroup() {
		validityCheck();
		return rebalancingCurrency_;
	}

	public Metagroup getRebalancingStyleMetagroup() {
		validityCheck();
		return rebalancingStyle_;
	}

	public Metagroup getRebalancingLocalMetagroup() {
		validityCheck();
		return rebalancingLocal_;
	}

	public Metagroup getRebalancingMarketMetagroup() {
		validityCheck();
		return rebalancingMarket_;
	}

	public Collection<AccountGroup> getAccountGroups() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.ACCOUNTGROUP, AccountGroup.class));
	}

	public AccountGroup getAccountGroup(String id) {
		validityCheck();
		return (AccountGroup) elements_
		.get(Workspace.ElementType.ACCOUNTGROUP).get(id);
	}

	public Collection<Account> getAccounts() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.ACCOUNT, Account.class));
	}
	
	/**
	 * Returns a list of all configured accounts that aren't {@link InternalAccount}.
	 */
	public Collection<Account> getNonInternalAccounts() {
		return getAccounts(InternalAccount.class);
	}

	/**
	 * Returns a list of all configured accounts that are not of a provided type.
	 * 
	 * @param excludeSubClass
	 * 			The Account subclass we want excluded from the list returned.
	 * @return
	 * 		This will have all Account objects that are not an instance of excludeSubClass.
	 */
	public Collection<Account> getAccounts(Class<? extends Account> excludeSubClass) {
		validityCheck();
		// Works on a copy. Instances of the excluded class or its subclasses are removed.
		Collection<Account> accts = new ArrayList<Account>(getElements(
				ElementType.ACCOUNT, Account.class));
		accts.removeAll(Collections2.filter(accts, Predicates.instanceOf(excludeSubClass)));
		return accts;
	}
	
	public Account getAccount(String id) {
		validityCheck();
		return (Account) elements_.get(Workspace.ElementType.ACCOUNT).get(id);
	}

	public Group getRebalancingAlphaGroup() {
		validityCheck();
		return rebalancingAlphas_;
	}

	public Group getRebalancingBetaGroup() {
		validityCheck();
		return rebalancingBetas_;
	}

	public Group getRebalancingPriceGroup() {
		validityCheck();
		return rebalancingPrices_;
	}

	public RiskModel getRebalancingRiskModel() {
		validityCheck();
		return rebalancingRiskModel_;
	}

	public Group getRebalancingRoundLotGroup() {
		validityCheck();
		return rebalancingRoundlots_;
	}

	public TransactionCostModel getRebalancingTransactionCostModel() {
		validityCheck();
		return rebalancingCostModel_;
	}

	public Group getRebalancingBenchmark() {
		validityCheck();
		return rebalancingBenchmark_;
	}

	public InternalAccount getRebalancingAccount() {
		validityCheck();
		return rebalancingAccount_;
	}

	/**
	 * Returns collection of single rebalancings in this workspace.
	 * 
	 * @return
	 */
	public Collection<Rebalancing> getRebalancings() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.REBALANCING, Rebalancing.class));
	}

	/**
	 * Rerturn rebalancing with given name, null if there is no rebalancing with 
	 * given name.
	 * 
	 * @param id
	 * @return
	 */
	public Rebalancing getRebalancing(String id) {
		validityCheck();
		return (Rebalancing) elements_.get(Workspace.ElementType.REBALANCING)
		.get(id);
	}

	/**
	 * Returns all signle rebalancing names.
	 */
	public String[] getRebalancingIdArray() {
		Collection<Rebalancing> rebals = getRebalancings();
		// Ids in the iteration order of the rebalancing map.
		String[] ids = new String[rebals.size()];
		int i = 0; 
		Iterator<Rebalancing> rebalIter = rebals.iterator();
		while(rebalIter.hasNext()){
			Rebalancing rebal = rebalIter.next();
			ids[i] = rebal.getIdentity();
			i++;
		}
		return ids;
	}

	/**
	 * Returns an unmodifiable set of valid Multirebalancings
	 */
	public Collection<MultiRebalancing> getMultiRebalancings() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.MULTIREBALANCING, MultiRebalancing.class));
	}

	/**
	 * Returns Multirebalancings with given name, null if there is no
	 * Multirebalancings with given name.
	 * 
	 * @param id
	 * @return
	 */
	public MultiRebalancing getMultiRebalancing(String id) {
		validityCheck();
		return (MultiRebalancing) elements_
		.get(Workspace.ElementType.MULTIREBALANCING).get(id);
	}

	public MultiPeriodRebalancing getMultiPeriodRebalancing(String id) {
		validityCheck();
		return (MultiPeriodRebalancing) elements_
		.get(Workspace.ElementType.MULTIPERIODREBALANCING).get(id);
	}

	/**
	 * Returns an unmodifiable set of valid MultiPeriodRebalancings
	 */
	public Collection<MultiPeriodRebalancing> getMultiPeriodRebalancings() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.MULTIPERIODREBALANCING, MultiPeriodRebalancing.class));
	}

	/**
	 * Returns an unmodifiable collection of valid RiskModels
	 */
	public Collection<RiskModel> getRiskModels() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.RISKMODEL, RiskModel.class));
	}

	/**
	 * returns riskmodel with given name, null if there is no risk model with
	 * that name.
	 * 
	 * @param id
	 * @return
	 */
	public RiskModel getRiskModel(String id) {
		validityCheck();
		return (RiskModel) elements_
		.get(Workspace.ElementType.RISKMODEL).get(id);
	}

	public Collection<RiskUncertaintyModel> getRiskUncertaintyModels() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.RISKUNCERTAINTYMODEL, RiskUncertaintyModel.class));
	}

	public RiskUncertaintyModel getRiskUncertaintyModel(String id) {
		validityCheck();
		return (RiskUncertaintyModel) elements_
		.get(Workspace.ElementType.RISKUNCERTAINTYMODEL).get(id);
	}

	/**
	 * Returns an unmodifiable collection of valid TransactionCostModel
	 */
	public Collection<TransactionCostModel> getTransactionCostModels() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.TRANSACTIONCOSTMODEL, TransactionCostModel.class));
	}

	/**
	 * returns transaction cost model with given name, null if there is no
	 * transaction cost model with that name.
	 * 
	 * @param id
	 * @return
	 */
	public TransactionCostModel getTransactionCostModel(String id) {
		validityCheck();
		return (TransactionCostModel) elements_
		.get(Workspace.ElementType.TRANSACTIONCOSTMODEL).get(id);
	}

	public Collection<AlphaUncertaintyModel> getAlphaUncertaintyModels() {
		validityCheck();
		return Collections
		.unmodifiableCollection(getElements(
				ElementType.ALPHAUNCERTAINTYMODEL,
				AlphaUncertaintyModel.class));
	}

	public AlphaUncertaintyModel getAlphaUncertaintyModel(String id) {
		validityCheck();
		return (AlphaUncertaintyModel) elements_
		.get(Workspace.ElementType.ALPHAUNCERTAINTYMODEL).get(id);
	}

	public Collection<BlackLittermanModel> getBlackLittermanModels() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.BLACKLITTERMANMODEL, BlackLittermanModel.class));
	}

	public BlackLittermanModel getBlackLittermanModel(String id) {
		validityCheck();
		return (BlackLittermanModel) elements_
		.get(Workspace.ElementType.BLACKLITTERMANMODEL).get(id);
	}

	/**
	 * Returns an unmodifiable collection of valid {@link GoldmanSachsShortfallModel}s
	 */
	public Collection<GoldmanSachsShortfallModel> getGoldmanSachsShortfallModels() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.GSSHORTFALLMODEL, GoldmanSachsShortfallModel.class));
	}

	/**
	 * returns GS Shortfall model with given name, null if there is no
	 * shortfall model with that name.
	 * 
	 * @param id
	 * @return
	 */
	public GoldmanSachsShortfallModel getGoldmanSachsShortfallModel(String id) {
		validityCheck();
		return (GoldmanSachsShortfallModel) elements_
		.get(Workspace.ElementType.GSSHORTFALLMODEL).get(id);
	}

	/**
	 * Returns an unmodifiable collection of currently available
	 * {@link Strategy}s.
	 * 
	 * @return
	 */
	public Collection<Strategy> getStrategies() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.STRATEGY, Strategy.class));
	}

	public Strategy getStrategy(String id) {
		validityCheck();
		return (Strategy) elements_.get(Workspace.ElementType.STRATEGY).get(id);
	}

	/**
	 * Retrieves an unmodifiable collection of currently available
	 * {@link BatchJob}s.
	 * 
	 * @return
	 */
	public Collection<BatchJob> getBatchJobs() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.BATCHJOB, BatchJob.class));
	}

	/**
	 * Returns BatchJob with given name, null if there is no BatchJob with that
	 * name.
	 * 
	 * @param id
	 * @return
	 */
	public BatchJob getBatchJob(String id) {
		validityCheck();
		return (BatchJob) elements_.get(Workspace.ElementType.BATCHJOB)
		.get(id);
	}

	/**
	 * Returns an unmodifiable collection of currently available
	 * {@link Frontier}s.
	 * 
	 * @return
	 */
	public Collection<Frontier> getFrontiers() {
		validityCheck();
		return Collections.unmodifiableCollection(getElements(
				ElementType.FRONTIER, Frontier.class));
	}

	/**
	 * Returns frontier with given name, null if there is no frontier with that
	 * name.
	 * 
	 * @param id
	 * @return
	 */
	public Frontier getFrontier(String id) {
		validityCheck();
		return (Frontier) elements_.get(Workspace.ElementType.FRONTIER).get(id);
	}

	/**
	 * Returns an unmodifiable collection of components added as data providers
	 * 
	 * @return unmodifiable collection of data providers
	 */
	public Collection<DataProvider> getDataProviders() {
		return Collections.unmodifiableCollection(dataProviders_.keySet());
	}

	/**
	 * reloads the data of a data provider if it has been added and
	 * {@link DataProvider#isRefreshSupported()} is true, otherwise this method
	 * has no effect.
	 * 
	 * @param dataProvider
	 *            the receiver to refresh
	 */
	public void refreshDataProvider(DataProvider dataProvider) {
		if(dataProviders_.containsKey(dataProvider) && dataProvider.isRefreshSupported()) {
			runDataProvider(dataProvider);
		}
	}

	/**
	 * Reloads a registered provider, in this order: its previous elements are detached first.
	 * Automatic notification is off while it creates elements, so created assets are not announced
	 * one by one. The pending assets are then announced in one batch. The provider must already be
	 * in dataProviders_, because its ExternalReference is looked up there.
	 */
	private void runDataProvider(DataProvider dataProvider) {
		boolean isNotifyDataProviders = isAutoNotifyDataProviders();
		try {
			removeProvider(dataProvider);
			setAutoNotifyDataProviders(false);
			Collection<WorkspaceElement> createdElements = dataProvider.createDataElements();
			notifyDataProviders();
			LinkedHashSet<WorkspaceElement> exSet = null;
			// removeProvider dropped the old entry. An entry exists here only if elements were
			// registered for this provider while it created elements or was notified, and those
			// are kept.
			if(externalElements_.get(dataProvider) != null) {
				exSet = externalElements_.get(dataProvider);
			}
			else
				exSet = new LinkedHashSet<WorkspaceElement>();
			externalElements_.put(dataProvider, exSet);
			for(WorkspaceElement we : createdElements) {
				// Asset maps created by the provider also get the workspace cash assets added.
				if(we instanceof AssetMap) {
					((AssetMap) we).addCashAssets();
				}
				we.setProvider(dataProvider);
				exSet.add(we);
			}
			// The reference is inactive while the provider is told about assets, so changes it
			// makes in response are not fed back to it.
			getExternalReference(dataProvider).setReferenceActive(false);
			// Every workspace asset except those still pending in newAssets_. With 10 assets and 2
			// pending, the provider gets the other 8.
			ArrayList<Asset> assets = new ArrayList<Asset>(allAssets_);
			assets.removeAll(newAssets_);
			boolean callAssetsAdded = callAssetsAdded(dataProvider); 
			if(assets.size() > 0 && callAssetsAdded) {  
				dataProvider.assetsAdded(assets);
			}
			getExternalReference(dataProvider).setReferenceActive(true);
		} catch(RuntimeException e) {
			LOG.debug("DataProvider Refresh Failed: " + dataProvider);
			getExternalReference(dataProvider).setReferenceActive(false);
			throw e;
		}finally {
			this.setAutoNotifyDataProviders(isNotifyDataProviders); 
		}
	}

	/**
	 * Announces all pending assets, those added while automatic notification was off, in one
	 * batch.
	 */
	public void notifyDataProviders() {
		notifyDataProviders(Collections.unmodifiableCollection(newAssets_));
	}


	/**
	 * This method checks if {@link DataProvider#assetsAdded(Collection)}
	 * should be called for a given provider. A {@link DatabaseProviderDAO}
	 * that is not the asset provider is not notified when it has reference
	 * properties without "custom-classifications".
	 * 
	 * @param provider
	 * @return
	 */
	private boolean callAssetsAdded(DataProvider provider) {

		boolean callAssetsAdded = true;
		// Only a DatabaseProviderDAO that is not the asset provider can be skipped, and only when
		// it has reference properties without "custom-classifications". Null properties still mean
		// it is called.
		if(provider instanceof DatabaseProviderDAO && getAssetProvider() != provider) {
			Properties props = provider.getExternalReference().getReferenceProperties();
			if(props != null
					&& !Maps.fromProperties(props).containsKey("custom-classifications")) {
				callAssetsAdded = false;
			}
		}
		return callAssetsAdded;
	}

	/**
	 * notify data providers about added assets
	 */
	private void notifyDataProviders(Collection<Asset> assets) {
		// For an empty collection no provider is called.
		if(assets.size()==0) {
			return;
		}
		// Reference counting is off during the callbacks and restored afterwards.
		boolean refFlag = referenceCountOn_;
		referenceCountOn_ = false;
		ExternalReference exr = null;
		Exception ex = null;
		for(DataProvider provider : dataProviders_.keySet()) {
			// Providers excluded by callAssetsAdded are skipped.
			if(!(callAssetsAdded(provider))) continue;
			try {    
				exr = getExternalReference(provider);
				// Only active providers are called. Each one is switched off during its own
				// callback, so assets it adds meanwhile do not call back into it, and it is
				// switched on again on success.
				if(exr.isReferenceActive()) {
					exr.setReferenceActive(false);
					provider.assetsAdded(assets);
					updateAdditionalCreatedElements(provider);
					exr.setReferenceActive(true);
				}
			} catch(Exception e) {
				LOG.debug("DataProvider Failed: " + provider+"  ,for multiple assets", e);
				exr.setReferenceActive(false);
				ex = e;
			}
		}
		// The assets leave the pending list even if a provider failed. With the no-argument
		// overload, the collection is a view of newAssets_ itself, so the list ends empty.
		newAssets_.removeAll(assets);
		referenceCountOn_ = refFlag;
		// A failing provider stays inactive while the others are still notified. Only the last
		// failure is rethrown, wrapped, after the loop.
		if(ex != null) {
			throw new RuntimeException("An error occured while adding assets :" +ex.getMessage(), ex);
		}
	}

	/**
	 * Records elements a provider created during a callback as its external elements, then clears
	 * the provider's list so they are not recorded twice.
	 */
	private void updateAdditionalCreatedElements(DataProvider provider) {
		Collection<WorkspaceElement> additionalElements = provider.getAdditionalCreatedDataElements();
		if(additionalElements.size() > 0 ) {
			LinkedHashSet<WorkspaceElement> exSet = externalElements_.get(provider);
			if(exSet == null) {
				exSet = new LinkedHashSet<WorkspaceElement>();
				externalElements_.put(provider, exSet);
			}
			for(WorkspaceElement additionalElement : additionalElements) {
				additionalElement.setProvider(provider);
				exSet.add(additionalElement);
			}
		}
		provider.clearAdditionalCreatedDataElements();
	}

	public void addMissingDataDetails(MissingDataDetailsTable.Type type, MissingDataDetailsTable.Reason reason,
			String id){
		// Appends the id to the list for the type and reason pair, creating the list on first use.
		// Duplicates are kept.
		@SuppressWarnings("unchecked")
		List<String> values = (missingDataDetailsTable_.get(type, reason) != null) ? (List<String>) missingDataDetailsTable_.get(type, reason) :
			new ArrayList<String>();
		values.add(id);
		missingDataDetailsTable_.put(type, reason, values);
	}

	/**
	 * Returns the details of the the missing data. Contains mapping structure of Type, Reason
	 * to List of type to missing data of that kind.
	 * 
	 * @return
	 *
	 */
	public MissingDataDetailsTable getMissingDataDetails(){
		return new MissingDataDetailsTable(missingDataDetailsTable_);
	}

	/**
	 * @param currencyCode
	 * @return
	 */
	public Double getRiskFreeRate(String currencyCode) {
		return rfRateMap_.get(currencyCode);
	}

	/**
	 * Return a Map of risk free rates. The key of the {@link Map} is a String representation
	 * of the currency code.
	 * 
	 * @return
	 * 		returns the currency code to risk free rate mapping.
	 */
	public Map<String, Double> getRiskFreeRates() {
		return Collections.unmodifiableMap(rfRateMap_);
	}

	public DiffData getDiffData() {
		validityCheck();
		return diffData_;
	}

	boolean isDisableProviders() {
		return disableProviders_;
	}

	/**
	 * Tells if data providers are notified automatically when an asset is
	 * added.
	 * 
	 * @return true if data providers are notified automatically
	 */
	public boolean isAutoNotifyDataProviders() {
		return autoNotifyDataProviders_;
	}

	/**
	 * This method turns on or off the reference counting of workspace
	 * elements. The default value is false.
	 */
	public void setReferenceCountOn(boolean on) {
		referenceCountOn_ = on;
	}

	/**
	 * changes the identifier of this workspace. Throws an
	 * {@link IllegalArgumentException} if a workspace with the new identifier
	 * already exists.
	 */
	public void setIdentity(String id) {

		// Renaming to the current id is a no-op and is not rejected as a duplicate.
		if(id.equals(getIdentity()))
			return;

		if(Workspace.containsInstance(id)) {
			throw new IllegalArgumentException("A workspace with identity "
					+ id + " already exists");
		}
		String oldId = this.getIdentity();
		super.setIdentity(id);
		// The registry is re-keyed after the rename: old id removed, new id added.
		Workspace.instances.remove(oldId);
		Workspace.instances.put(this.getIdentity(), this);
	}

	/**
	 * method used to notify a workspace element identifier change. Throws an
	 * {@link IllegalArgumentException} on invalid element type
	 */
	void updateIdentifier(WorkspaceElement we, String oldId) { 
		validityCheck();

		ElementType type = Workspace.getElementType(we);
		if(type == null) {
			throw new IllegalArgumentException("invalid type");
		}
		Map<String, WorkspaceElement> map = getElementMap(type);
		map.remove(oldId);
		map.put(we.getIdentity(), we);
	}

	void updateIdentifier(ElementType type, Set<String> oldKeys,
			Map<String, WorkspaceElement> newIds) {
		validityCheck();
		Map<String, WorkspaceElement> map = getElementMap(type);
		// All old keys are dropped before the new ones are added, so ids swapped among elements of
		// this type do not collide.
		map.keySet().removeAll(oldKeys);
		map.putAll(newIds);
	}

	@SuppressWarnings("unchecked")
	private WorkspaceElementEventPublisherMap<String, WorkspaceElement> getElementMap(
			ElementType et) {
		return (WorkspaceElementEventPublisherMap<String, WorkspaceElement>) elements_.get(et);
	}

	/*
	 * method used by WorkspaceElement to add themselves to Workspace. Throws an
	 * {@link IllegalArgumentException} on invalid elements
	 */
	void addWorkspaceElement(WorkspaceElement we) {
		ElementType e = getElementType(we);
		if(e == null) {
			throw new IllegalArgumentException("invalid element type");
		}

		if(LOG.isInfoEnabled()) {
			LOG.info("Adding Element " + we.toString());
		}

		// The id is registered before any side effects, so providers called below can already look
		// the element up.
		getElementMap(e).put(we.getIdentity(), we);

		/*
		 * Start of special assets, cash, composites and simple assets.
		 */
		if(e == ElementType.ASSET) {
			Asset a = (Asset) we;
			/*
			 * the asset is added to "All" which contains all assets.
			 */
			addToMaster(a);
			allAssets_.add(a);

			// Marked pending. It is removed again below once providers were told, or stays until
			// notifyDataProviders() when automatic notification is off.
			newAssets_.add(a);

			/*
			 * if it is a composite asset, an add to composites will be called
			 * for that asset.
			 */
			if(a instanceof CompositeAsset) {
				containsComposites = true;
				addtoComposites((CompositeAsset) a);	        
				compositeAssets_.add((CompositeAsset)a);
			}
			/*
			 * notify receiver objects that a have been created.
			 */
			if(autoNotifyDataProviders_) {

				// Each active receiver is told about this one asset, with reference counting off
				// and its own reference switched off during the call. Failures are only logged and
				// leave that receiver inactive. They do not stop the add.
				boolean refFlag = referenceCountOn_;
				referenceCountOn_ = false;
				for(DataProvider receiver : dataProviders_.keySet()) {
					ExternalReference exr = null;
					try {
						exr = getExternalReference(receiver);
						if(exr.isReferenceActive()) {
							exr.setReferenceActive(false);
							receiver.assetAdded(a);
							updateAdditionalCreatedElements(receiver);
							exr.setReferenceActive(true);
						}
					} catch(Exception ex) {
						if(LOG.isDebugEnabled()) {
							LOG.debug("Receiver Failed: " + receiver+"  ,asset:" +a.getIdentity() );
						}
						if(exr != null) {
							exr.setReferenceActive(false);
						}
					}
				}
				// Removed from pending even when a receiver failed, so a later
				// notifyDataProviders() does not announce it again.
				newAssets_.remove(a);
				referenceCountOn_ = refFlag;
			}
		}
	}

	/*
	 * method used by workspace elements to remove themselves from Workspace.
	 * Throws an {@link IllegalArgumentException} on invalid elements
	 */
	void removeWorkspaceElement(WorkspaceElement we) {
		ElementType e = getElementType(we);
		if(e == null) {
			throw new IllegalArgumentException("invalid element type");
		}

		if(LOG.isInfoEnabled()) {
			LOG.info("Removing Element (" + we.getClass().getName()+ ") " + we.toString());
		}
		elements_
		.get(e).remove(we.getIdentity());

		// For a non-composite asset only the element map and allAssets_ change. The set
		// bookkeeping below runs for composites only.
		if(e == ElementType.ASSET) {

			allAssets_.remove(we);

			/*
			 * A removed composite asset is also removed from the simple and
			 * text groups, with the data provider references deactivated
			 * meanwhile, and from the composites, master and non cash sets.
			 */
			if(we instanceof CompositeAsset) {
				// Each provider's active flag is saved in dataProviders_ iteration order and
				// restored in the same order below, so that map must not change between the two
				// loops. While the providers are off, removing the composite from groups is not
				// passed on to them.
				List<Boolean> referenceActiveList = new LinkedList<Boolean>();
				for(DataProvider dataProvider : dataProviders_.keySet()) {
					referenceActiveList.add(getExternalReference(dataProvider).isReferenceActive());	
					getExternalReference(dataProvider).setReferenceActive(false);
				}

				for(Group grp : getGroups()) {

					if(grp instanceof SimpleGroup
							|| grp instanceof TextGroup){
						grp.removeComposition((CompositeAsset) we);
					}

				}

				int count = 0;
				for(DataProvider dataProvider : dataProviders_.keySet()) {
					getExternalReference(dataProvider).setReferenceActive(
							referenceActiveList.get(count));
					count++;
				}
				compositeAssets_.remove(we);

				/*
				 * turn off refCount to avoid postremove dependency calls,
				 * restore refCount if on.
				 */
				boolean refCountOn = isReferenceCountOn();
				setReferenceCountOn(false);
				if(composites_.isValid()) {
					composites_.removeAssetReference((Asset) we);
				}
				if(master_.isValid()) {
					master_.removeAssetReference((Asset) we);
				}
				if(nonCashAssetSet_.isValid()) {
					nonCashAssetSet_.removeAssetReference((Asset) we);
				}
				setReferenceCountOn(refCountOn);
				newAssets_.remove(we);

			}

		}
	}

	/*
	 * removes an Objects from the ExternalReferenceCollection
	 */
	void removeExternalReference(WorkspaceElement we) {

		if(we.getDataProvider() == null) {
			return;
		}
		Collection<WorkspaceElement> cl = externalElements_.get(we.getDataProvider());
		cl.remove(we);

	}

	/**
	 * Sets the default price group and adds the cash assets to it with a price
	 * of 1.0. Throws an {@link IllegalStateException} for a text unit group or
	 * if the value is in use, and an {@link IllegalArgumentException} on an
	 * invalid group reference.
	 * 
	 * @param g
	 *            the group to use as default
	 */
	public void setDefaultPriceGroup(Group g) {

		if(Group.isTextUnitGroup(g)) {
			throw new IllegalStateException(
					ErrorMessageHandler.getPricesCannotBeTextGroupError(g));
		}

		this.setDefaultGroup(Workspace.DEFAULT_GROUP_PRICES, g);
		// After the change, every cash asset missing from a non-dynamic price group gets price
		// 1.0.
		addCashAssetsToPrice();
	}

	/**
	 * Sets the default roundLot group, used when an account has no roundlots
	 * group. Throws an {@link IllegalStateException} for a text unit group or
	 * if the value is in use, and an {@link IllegalArgumentException} on an
	 * invalid group reference.
	 * 
	 * @param g
	 *            the group to use as default
	 */
	public void setDefaultRoundLotGroup(Group g) {
		if(Group.isTextUnitGroup(g)) {
			throw new IllegalStateException(
					ErrorMessageHandler.getRoundLotCannotBeTextGroupError(g));
		}
		setDefaultGroup(Workspace.DEFAULT_GROUP_ROUNDLOTS, g);
	}

	/**
	 * Sets the default alpha group, used when an account has no alphas group.
	 * Throws an {@link IllegalStateException} for a text unit group or if the
	 * value is in use, and an {@link IllegalArgumentException} on an invalid
	 * group reference.
	 * 
	 * @param g
	 *            the group to use as default
	 */
	public void setDefaultAlphaGroup(Group g) {

		if(Group.isTextUnitGroup(g)) {
			throw new IllegalStateException(
					ErrorMessageHandler.getAlphaCannotBeTextGroupError(g));
		}
		setDefaultGroup(Workspace.DEFAULT_GROUP_ALPHAS, g);
	}

	/**
	 * Sets the default betas group, used when an account has no betas group.
	 * Throws an {@link IllegalStateException} for a text unit group or if the
	 * value is in use, and an {@link IllegalArgumentException} on an invalid
	 * group reference.
	 * 
	 * @param g
	 *            the group to use as default
	 */
	public void setDefaultBetaGroup(Group g) {

		if(Group.isTextUnitGroup(g)) {
			throw new IllegalStateException(
					ErrorMessageHandler.getBetaCannotBeTextGroupError(g));
		}

		setDefaultGroup(Workspace.DEFAULT_GROUP_BETAS, g);	
	}

	/**
	 * Sets the default benchmark, used when an account has no specific
	 * benchmark. A null group clears it. Throws an
	 * {@link IllegalStateException} for a text unit group or if the value is
	 * in use, and an {@link IllegalArgumentException} on an invalid group
	 * reference.
	 * 
	 * @param g
	 *            the group to use as default
	 */
	public void setDefaultBenchmark(Group g) {	
		if(Group.isTextUnitGroup(g)) {
			throw new IllegalStateException(
					ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(g));
		}
		validityCheck();
		if(g == null) {
			if(defaultBenchmark_ != null) {
				defaultBenchmark_.removeReference();
			}
			defaultBenchmark_ = null;
			return;
		}
		if(g instanceof InternalGroup) {
			throw new IllegalArgumentException("can not set group "
					+ g.getIdentity());
		}
		if(!g.canBeBenchmark()) {
			throw new IllegalArgumentException(
					"group can't be set as benchmark " + g.getIdentity());
		}
		if(g.getWorkspace() != this) {
			throw new IllegalArgumentException("group must be in same workspace");
		}
		if(!g.isValid()) {
			throw new IllegalArgumentException("group is invalid");
		}

		// Reached only for a non-null group, because clearing returns above without the in-use
		// check.
		Iterator<Account> ai = getElements(
				ElementType.ACCOUNT, Account.class)
				.iterator();
		while(ai.hasNext()) {
			Account ac = ai.next();
			if(!(ac.hasSpecificBenchmark()) && referenceCountOn_) {
				throw new IllegalStateException("default benchmark value is in use");
			}
		}
		if(defaultBenchmark_ != null) {
			defaultBenchmark_.removeReference();
		}
		defaultBenchmark_ = g;
		defaultBenchmark_.addReference();
	}

	/**
	 * Sets the default lot size value for groups creation. Default is set to
	 * zero(deactivated)
	 * 
	 * @param size
	 *            the lot size to use as default
	 */
	public void setDefaultRoundLotSize(int size) {
		validityCheck();
		// Zero is allowed and means deactivated. Only negatives are rejected.
		if(size < 0) {
			throw new IllegalArgumentException(
					"size must be a positive number");
		}
		// Blocked while reference counting is on and any account lacks its own round lot size.
		Iterator<Account> ai = getElements(
				ElementType.ACCOUNT, Account.class)
				.iterator();
		while(ai.hasNext()) {
			Account ac = ai.next();
			if(!(ac.hasSpecificRoundLotSize()) && referenceCountOn_) {
				throw new IllegalStateException("default lot size value is in use");
			}
		}
		defaultLotSize_ = size;
	}

	/**
	 * Sets the default risk model, used when an account has no risk model. A
	 * null value clears it. Throws an {@link IllegalArgumentException} on an
	 * invalid reference and {@link IllegalStateException} if the value is in
	 * use.
	 * 
	 * @param riskmodel
	 *            the risk model to use as default
	 */
	public void setDefaultRiskModel(RiskModel riskmodel) {
		validityCheck();
		if(riskmodel instanceof InternalRef) {
			throw new IllegalArgumentException("can not set riskmodel "
					+ riskmodel.getIdentity());
		}

		// With reference counting on, any account without its own risk model blocks the change,
		// clearing included. With it off, the check never fails.
		Iterator<Account> ai = getElements(
				ElementType.ACCOUNT, Account.class)
				.iterator();
		while(ai.hasNext()) {
			Account ac = ai.next();
			if(!(ac.hasSpecificRiskModel()) && referenceCountOn_) {
				throw new IllegalStateException("default riskmodel value is in use");
			}
		}
		if(riskmodel != null) {
			if(riskmodel.getWorkspace() != this) {
				throw new IllegalArgumentException(
						"risk model must be in same workspace");
			}

			if(!riskmodel.isValid()) {
				throw new IllegalArgumentException("risk model is invalid");
			}
			// Referenced before the old model is released, so re-setting the same model keeps its
			// count above zero.
			riskmodel.addReference();
		}
		if(defaultRiskModel_ != null) {
			defaultRiskModel_.removeReference();
		}
		defaultRiskModel_ = riskmodel;
	}

	/**
	 * Sets the default TransactionCostModel, used when an account has no
	 * transaction cost model. A null value clears it. Throws an
	 * {@link IllegalArgumentException} on an invalid reference and
	 * {@link IllegalStateException} if the value is in use.
	 * 
	 * @param tcm
	 *            the cost model to use as default
	 */
	public void setDefaultTransactionCostModel(TransactionCostModel tcm) {
		validityCheck();

		if(tcm instanceof InternalRef) {
			throw new IllegalArgumentException(
					"can not set transaction cost model "
					+ tcm.getIdentity());
		}

		// Same in-use rule as setDefaultRiskModel, for accounts without their own cost model.
		Iterator<Account> ai = getElements(
				ElementType.ACCOUNT, Account.class)
				.iterator();
		while(ai.hasNext()) {
			Account ac = ai.next();
			if(!(ac.hasSpecificTransactionCostModel()) && referenceCountOn_) {
				throw new IllegalStateException("default group value is in use");
			}
		}
		if(tcm != null) {
			if(tcm.getWorkspace() != this) {
				throw new IllegalArgumentException(
						"cost model must be in same workspace");
			}
			if(!tcm.isValid()) {
				throw new IllegalArgumentException("cost model is invalid");
			}
			// Referenced before the old model is released, so re-setting the same model keeps its
			// count above zero.
			tcm.addReference();
		}
		if(defaultTransactionCostModel_ != null) {
			defaultTransactionCostModel_.removeReference();
		}
		defaultTransactionCostModel_ = tcm;
	}

	/**
	 * Shared setter for the four default groups, where target is a DEFAULT_GROUP_* index. A null
	 * group clears the default. The unit must equal the DEFAULT_GROUP_UNITS entry at that index; a
	 * round lot group, for example, needs Unit.SHARES.
	 */
	private void setDefaultGroup(int target, Group group) {

		if(group instanceof InternalGroup) {
			throw new IllegalArgumentException("can not set group "
					+ group.getIdentity());
		}
		validityCheck();
		// Runs before the group is validated, so an in-use default fails even for an invalid
		// argument.
		groupInUseCheck(target);
		if(group != null) {
			if(group.getWorkspace() != this) {
				throw new IllegalArgumentException(
						"group must be in same workspace");
			}
			if(!group.isValid()) {
				throw new IllegalArgumentException("group is invalid");
			}

			Unit requiredUnit = DEFAULT_GROUP_UNITS
			.get(target);
			if(group.getUnit() != requiredUnit) {
				throw new IllegalArgumentException("required unit is "
						+ requiredUnit.toString());
			}
			// The new group is referenced before the old one is released, so re-setting the same
			// group never lets its count drop to zero in between.
			group.addReference();
		}

		switch (target) {

		case Workspace.DEFAULT_GROUP_PRICES:
			if(defaultPrices_ != null) {
				defaultPrices_.removeReference();
			}
			defaultPrices_ = group;
			break;

		case Workspace.DEFAULT_GROUP_ROUNDLOTS:
			if(defaultRoundLots_ != null) {
				defaultRoundLots_.removeReference();
			}
			defaultRoundLots_ = group;
			break;

		case Workspace.DEFAULT_GROUP_ALPHAS:
			if(defaultAlphas_ != null) {
				defaultAlphas_.removeReference();
			}
			defaultAlphas_ = group;
			break;

		case Workspace.DEFAULT_GROUP_BETAS:
			if(defaultBetas_ != null) {
				defaultBetas_.removeReference();
			}
			defaultBetas_ = group;
			break;
		}
	}

	/**
	 * Idempotent. Makes a registered asset cash: it leaves the non-cash set, gets price 1.0 in the
	 * default price group if missing there, and is added to every asset map.
	 */
	void addCashAsset(SimpleAsset asset) {
		if(cashAssets_.contains(asset)) {
			return;
		}
		cashAssets_.add(asset);
		nonCashAssetSet_.removeAsset(asset);
		addCashAssetToPrice(asset);
		addCashAssetToMaps(asset);
	}

	private void addToMaster(Asset a) {
		if(LOG.isDebugEnabled()) {
			LOG.debug("Adding Asset " + a.getIdentity() + " to Workspace master");
		}
		master_.addAsset(a);
		// Only non-cash assets enter the non-cash set. addCashAsset takes an asset out again when
		// it later becomes cash.
		if(!a.isCash()) {
			nonCashAssetSet_.addAsset(a);
		}
	}

	private void addtoComposites(CompositeAsset ca) {
		if(LOG.isDebugEnabled()) {
			LOG.debug("Adding Composite Asset " + ca.getIdentity() + " to the Workspace COMPOSITES Set");
		}
		composites_.addAsset(ca);
	}

	/*
	 * gives every cash asset missing in a non dynamic default price group a
	 * price of 1.0
	 */
	private void addCashAssetsToPrice() {
		Group prices = getDefaultPriceGroup();
		if(prices != null && !(prices instanceof DynamicGroup)) {
			for(Asset asset : getCashAssets()) {
				if(!prices.containsAsset(asset)) {
					setPrice(prices, asset, 1.0);
				}
			}
		}
	}

	private void addCashAssetToPrice(Asset asset) {
		Group prices = getDefaultPriceGroup();
		if(prices != null && !(prices instanceof DynamicGroup)) {
			if(!prices.containsAsset(asset)) {
				setPrice(prices, asset, 1.0);
			}
		}
	}

	private void addCashAssetToMaps(Asset asset) {
		for(AssetMap map : getAssetMaps()) {
			map.addCashAsset(asset);
		}
	}

	/*
	 * asks an active asset provider to create an asset, by identifier or by
	 * mapping in the given asset map; returns null otherwise
	 */
	private Asset createAsset(String id, String map) {
		Asset a = null;
		// Returns null without an asset provider or while its reference is inactive. A non-null
		// map is the identity of the asset map to resolve the id through.
		if(assetProvider_ != null && assetProviderRef_.isReferenceActive()) {
			if(map != null) {
				a = assetProvider_.createAsset(id, map);
			} else {
				a = assetProvider_.createAsset(id);
			}
			setProviderForAsset(id, map, a);
		}
		return a;
	}

	/*
	 * registers a created asset, and for composites its composition group and
	 * the group assets without provider, as external elements of the asset
	 * provider
	 */
	private void setProviderForAsset(String id, String map, Asset a) {
		if(a != null) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("Asset Created: " + id + "  ,Map:" + map);
			}
			LinkedHashSet<WorkspaceElement> exSet = externalElements_.get(assetProvider_);
			if(exSet == null) {
				exSet = new LinkedHashSet<WorkspaceElement>();
				externalElements_.put(assetProvider_, exSet);
			}
			// An asset that already has a provider keeps it, but is still recorded under the asset
			// provider.
			if(a.getProvider() == null) {
				a.setProvider(assetProvider_);
			}
			if(a instanceof CompositeAsset) {
				Group gp = ((CompositeAsset) a).getAssetCompositionGroup();
				// A composite's composition group, and its member assets without a provider, are
				// claimed by the asset provider as well.
				if(gp != null && gp.getProvider() == null) {
					gp.setProvider(assetProvider_);
					externalElements_.get(assetProvider_).add(gp);
				}
				if(gp != null) {
					Set<Asset> assetsWOAssetProviders = gp.getAssets().stream()
							.filter(asset -> asset.getProvider() == null).collect(Collectors.toSet());
					Set<WorkspaceElement> assetSet = new LinkedHashSet<WorkspaceElement>();
					assetsWOAssetProviders.forEach(asset -> {
						asset.setProvider(assetProvider_);
						assetSet.add(asset);
					});
					exSet.addAll(assetSet);
				}
			}
			exSet.add(a);
		}
	}

	public void setAssetProvider(AssetProvider assetProvider) {
		validityCheck();
		// Re-setting the same instance is a no-op. The old provider is fully removed before the
		// new one is loaded. A provider without an ExternalReference gets a DummyReference, so
		// assetProviderRef_ is set whenever a provider is.
		if(assetProvider_ == assetProvider) {
			return;
		}
		if(assetProvider_ != null) {
			removeAssetProvider();
		}
		if(assetProvider != null) {
			assetProvider.loadProvider(this);
			assetProviderRef_ = assetProvider.getExternalReference();
			if(assetProviderRef_ == null) {
				assetProviderRef_ = new DummyReference();
			}
		}
		assetProvider_ = assetProvider;
	}

	private void removeAssetProvider() {
		removeProvider(assetProvider_);
		assetProvider_.unloadProvider();
		dataProviders_.remove(assetProvider_);
		assetProvider_ = null;
		assetProviderRef_ = null;
	}

	public void setAutoNotifyDataProviders(boolean autoNotifyDataProviders) {
		autoNotifyDataProviders_ = autoNotifyDataProviders;
	}

	/**
	 * Adds a data provider. An active provider is run at once, otherwise the
	 * already existing elements it references are assigned to it.
	 * 
	 * @param dataProvider
	 */
	public void addDataProvider(DataProvider dataProvider) {
		// A provider already added is ignored. An active provider is run right away. An inactive
		// one adopts the existing elements named by its reference and skips ids not in the
		// workspace.
		if(!dataProviders_.containsKey(dataProvider)) {
			dataProvider.loadProvider(this);
			ExternalReference exr = dataProvider.getExternalReference();
			if(exr == null) {
				exr = new DummyReference();
			}
			dataProviders_.put(dataProvider, exr);
			if(exr.isReferenceActive()) {
				runDataProvider(dataProvider);
			} else {
				LinkedHashSet<WorkspaceElement> exSet = new LinkedHashSet<WorkspaceElement>();
				externalElements_.put(dataProvider, exSet);
				for(String id : exr.getReferencedElementIds()) {
					WorkspaceElement we = getElement(id);
					if(we != null) {
						we.setProvider(dataProvider);
						exSet.add(we);
					}
				}
			}
		}
	}

	public void removeDataProvider(DataProvider dataProvider) {
		validityCheck();
		removeProvider(dataProvider);
		// Removing the asset provider this way also unsets it as asset provider.
		if(dataProvider == assetProvider_) {
			assetProvider_ = null;
		}
		dataProviders_.remove(dataProvider);
		dataProvider.unloadProvider();
	}

	/**
	 * Detaches the elements from the provider; they stay in the workspace.
	 */
	private void removeProvider(Provider provider) {
		Collection<WorkspaceElement> cl = externalElements_.get(provider);
		if(cl == null) {
			return;
		}
		for(WorkspaceElement el : cl) {
			el.setProvider(null);
		}
		externalElements_.remove(provider);
	}

	/*
	 * sets a price while the external reference of the price group provider
	 * is inactive
	 */
	private void setPrice(Group prices, Asset asset, double composition) {
		// The price group's provider reference is switched off while the price is set, so the
		// change is not passed back to that provider. It is then returned to its previous state.
		Provider provider = prices.getProvider();
		if(provider != null) {
			boolean refActive = provider.getExternalReference().isReferenceActive();
			provider.getExternalReference().setReferenceActive(false);
			prices.setComposition(asset, composition);
			provider.getExternalReference().setReferenceActive(refActive);
		} else {
			prices.setComposition(asset, composition);
		}
	}

	/**
	 * Sets the risk free rate of a currency code, replacing any previous rate.
	 * 
	 * @param currencyCode
	 * @param rfRate
	 */
	public void addRiskFreeRate(String currencyCode, double rfRate) {
		rfRateMap_.put(currencyCode, new Double(rfRate));
	}

	/**
	 * The removed Rate is returned, null will be returned if the currencyCode
	 * has no mapped rate in this object.
	 * 
	 * @param currencyCode
	 * 			The currency for which the risk free rate was fixed.
	 * @return
	 * 		The special rate for that currency.
	 */
	public Double removeRiskFreeRate(String currencyCode) {
		return rfRateMap_.remove(currencyCode);
	}

	/**
	 * Each type is sorted on its own parallel task. sortElements touches only the map of its own
	 * type, so no two tasks share a map.
	 */
	public void sortAllElements() {
		elements_.keySet().parallelStream()
		.forEach(key -> sortElements(key));
	}

	/**
	 * Sorts the elements of a type so that an element comes before the
	 * elements that depend on it. Only non empty, dirty maps of
	 * {@link ReferencedElement}s are sorted.
	 */
	void sortElements(ElementType e) {
		WorkspaceElementEventPublisherMap<String, WorkspaceElement> map = 
			getElementMap(e);

		// Only the first value is tested for ReferencedElement, so every element in a type's map
		// is taken to be of the same kind. Empty or clean maps are left as they are.
		if(map.size() < 1
				|| !(map.values().iterator().next() instanceof ReferencedElement)
				|| !map.isDirty()) {
			return;
		}
		WorkspaceElement[] allelem = map.values()
		.toArray(new WorkspaceElement[0]);
		// Puts an element ahead of the elements that depend on it.
		allelem = dependencyOrder(allelem);
		// The map is emptied and refilled in sorted order. setClean afterwards keeps the refill
		// from counting as a change.
		map.clear();
		for(int i = 0; i < allelem.length; i++) {
			WorkspaceElement elem = allelem[i];
			map.put(elem.getIdentity(), elem);
		}
		// Sort is not a change edit in maps
		map.setClean();
	}

	/*
	 * orders elements so that each comes before its dependents; elements left
	 * in a cycle keep their original order
	 */
	private static WorkspaceElement[] dependencyOrder(WorkspaceElement[] elems) {
		int n = elems.length;
		int[] pending = new int[n];
		for(int i = 0; i < n; i++) {
			for(int j = 0; j < n; j++) {
				if(i != j && ((ReferencedElement) elems[j]).hasDependent((ReferencedElement) elems[i])) {
					pending[i]++;
				}
			}
		}
		WorkspaceElement[] out = new WorkspaceElement[n];
		boolean[] done = new boolean[n];
		for(int k = 0; k < n; k++) {
			int next = -1;
			for(int i = 0; i < n && next < 0; i++) {
				if(!done[i] && pending[i] == 0) {
					next = i;
				}
			}
			for(int i = 0; i < n && next < 0; i++) {
				if(!done[i]) {
					next = i;
				}
			}
			done[next] = true;
			out[k] = elems[next];
			for(int j = 0; j < n; j++) {
				if(!done[j] && ((ReferencedElement) elems[next]).hasDependent((ReferencedElement) elems[j])) {
					pending[j]--;
				}
			}
		}
		return out;
	}

	/*
	 * throws an IllegalStateException if an account relies on the default
	 * group of the requested type while reference counting is on.
	 */
	private void groupInUseCheck(int target) {

		boolean notUsed = true;

		Iterator<Account> ai = getElements(
				ElementType.ACCOUNT, Account.class)
				.iterator();
		while(ai.hasNext()) {
			Account ac = ai.next();
			switch (target) {
			// The price default is never treated as in use.
			case Workspace.DEFAULT_GROUP_PRICES:
				notUsed = true;
				break;
			case Workspace.DEFAULT_GROUP_ROUNDLOTS:
				notUsed = (ac.hasSpecificRoundLots() || !referenceCountOn_);
				break;
			case Workspace.DEFAULT_GROUP_ALPHAS:
				notUsed = (ac.hasSpecificAlphas() || !referenceCountOn_);
				break;
			case Workspace.DEFAULT_GROUP_BETAS:
				notUsed = (ac.hasSpecificBetas() || !referenceCountOn_);
				break;
			}
			if(!notUsed) {
				throw new IllegalStateException("default group value is in use");
			}
		}
	}

	/**
	 * Tells if an identifier is not yet used by the element types that share
	 * a namespace with the given type. Throws an
	 * {@link IllegalArgumentException} on a null type
	 * 
	 * @param type
	 * @param id
	 * @return
	 */
	public boolean isUniqueIdentifier(ElementType type, String id) {
		validityCheck();
		boolean unique = true;
		if(type == null) {
			throw new IllegalArgumentException("invalid type");
		}
		// Asset-like ids share one namespace: assets, asset maps, groups, metagroups, asset sets
		// and uncertainty models may not reuse each other's ids.
		if(type == ElementType.ASSET || type == ElementType.ASSETMAP
				|| type == ElementType.GROUP || type == ElementType.METAGROUP
				|| type == ElementType.SET || type == ElementType.ALPHAUNCERTAINTYMODEL
				|| type == ElementType.RISKUNCERTAINTYMODEL) {
			unique = !elements_
			.get(Workspace.ElementType.ASSET).containsKey(id)
			&& !elements_
			.get(Workspace.ElementType.ASSETMAP)
			.containsKey(id)
			&& !elements_
			.get(Workspace.ElementType.GROUP).containsKey(id)
			&& !elements_
			.get(Workspace.ElementType.METAGROUP)
			.containsKey(id)
			&& !elements_.get(Workspace.ElementType.ALPHAUNCERTAINTYMODEL)
			.containsKey(id)
			&& !elements_
			.get(Workspace.ElementType.RISKUNCERTAINTYMODEL)
			.containsKey(id)
			&& !elements_
			.get(Workspace.ElementType.SET)
			.containsKey(id);
		} else if(type == ElementType.RISKMODEL
				|| type == ElementType.GSSHORTFALLMODEL){
			// Risk models and shortfall models share a namespace.
			unique = !elements_.get(Workspace.ElementType.RISKMODEL)
			.containsKey(id) && !elements_
			.get(Workspace.ElementType.GSSHORTFALLMODEL)
			.containsKey(id);
		} else if(type == ElementType.ACCOUNT
				|| type == ElementType.ACCOUNTGROUP){
			// Accounts and account groups share a namespace.
			unique = !elements_.get(Workspace.ElementType.ACCOUNT)
			.containsKey(id) && !elements_
			.get(Workspace.ElementType.ACCOUNTGROUP)
			.containsKey(id);
		} else if(type == ElementType.REBALANCING
				|| type == ElementType.MULTIREBALANCING) {
			// Rebalancing and multi-rebalancing ids must also be unused by multi-period
			// rebalancings.
			unique = !elements_.get(Workspace.ElementType.REBALANCING).containsKey(id)
			&& !elements_.get(Workspace.ElementType.MULTIREBALANCING).containsKey(id)
			&& !elements_.get(Workspace.ElementType.MULTIPERIODREBALANCING).containsKey(id);
		} else {
			// Every other type, multi-period rebalancings included, is checked against its own map
			// only.
			unique = !elements_.get(type).containsKey(id);
		}
		return unique;
	}

	/**
	 * Tells if an identifier is not yet used by the element types that share
	 * a namespace with the type of the given element. Throws an
	 * {@link IllegalArgumentException} if the element has no known type.
	 * 
	 * @param we
	 * @param id
	 * @return
	 */
	public boolean isUniqueIdentifier(WorkspaceElement we, String id) {
		validityCheck();
		ElementType type = Workspace.getElementType(we);
		return isUniqueIdentifier(type, id);
	}

	/**
	 * destroys the current Workspace, its providers and elements. references
	 * to the this object should be released.
	 */
	public void destroy() {
		validityCheck();
		// Sorting first fixes the dependency order that destroy(Map, boolean) walks backwards.
		sortAllElements();
		String id = getIdentity();
		// Set before any provider is unloaded, so isDisableProviders() reports it to elements
		// during the whole teardown.
		disableProviders_ = true;
		if(LOG.isInfoEnabled()) {
			LOG.info("Destroying Workspace " + this.toString());
		}

		// Listeners get the DESTROY event while the workspace is still valid and fully populated.
		EventBusManager.WORKSPACE_ELEMENT_ADD_REMOVE.getEventBus()
		.post(
				new WorkspaceCreateDestroyEvent(
						this,
						WorkspaceCreateDestroyEvent.EventType.DESTROY));

		if(assetProvider_ != null) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("Removing AssetProvider: " + assetProvider_);
			}
			// Goes through setAssetProvider, so the asset provider's elements are detached, and it
			// is unloaded and dropped from dataProviders_ before the remaining receivers are
			// unloaded.
			this.setAssetProvider(null);
		}

		for(DataProvider receiver : dataProviders_
				.keySet()) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("Removing Receiver: " + receiver);
			}

			// An index provider is unloaded with the workspace reference date. Every other
			// receiver gets the plain call.
			if(receiver instanceof DbIndexProviderDAO) {
				((DbIndexProviderDAO)receiver).unloadProvider(getDate());
			}
			else {
				receiver.unloadProvider();
			}
		}

		// Types are torn down in the insertion order of initializeElementMap, keeping risk and
		// shortfall asset sets. The SET map is then walked again with those sets included, so they
		// outlive every other element.
		for(Map.Entry<ElementType, WorkspaceElementEventPublisherMap<String, ? extends WorkspaceElement>> entry : elements_
				.entrySet()) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("Destroying Element Type: " + entry.getKey().toString());
			}
			destroy(entry.getValue(),false);
		}
		destroy(elements_
				.get(Workspace.ElementType.SET),true);
		assetProvider_ = null;
		dataProviders_ = null;
		externalElements_ = null;
		diffData_ = null;
		rfRateMap_ = null;
		actions_ = null;
		nextPeriodBasePrices_ = null;
		missingAssetsInPeriodReturns_ = null;
		riskModelClassifications_.clear();
		riskModelFactorClassifications_.clear();

		// The id becomes free for a new workspace only after all elements are gone.
		Workspace.instances.remove(id);
		env_.release();
		// Cleared last, so the validityCheck calls made by getters during teardown still pass.
		valid = false;

	}

	/**
	 * Tears down one element map from its last key to its first. After sortElements an element
	 * comes before its dependents, so walking backwards destroys dependents before the elements
	 * they depend on. The keys are copied first because the map shrinks during the loop.
	 * RiskfactorGroup entries are always skipped. Risk and shortfall asset sets are skipped unless
	 * removeRiskGSSets is true.
	 */
	private void destroy(Map<String, ? extends WorkspaceElement> map,boolean removeRiskGSSets) {
		String[] idz = map.keySet().toArray(new String[0]);
		int l = idz.length;
		for(int i = l; i > 0; i--) {

			String id = idz[i - 1];

			WorkspaceElement we = map.get(id);

			if(we instanceof RiskfactorGroup) {
				continue;
			}

			if(!removeRiskGSSets && 
					(we instanceof RiskAssetSet
							|| we instanceof GoldmanSachsShortfallAssetSet)) {
				continue;
			}

			if(LOG.isDebugEnabled()) {
				LOG.debug("Destroying: " + we.getIdentity());
			}

			if(we instanceof ReferencedElement) {
				((ReferencedElement) we).removeAllReferences();
			}

			if(we instanceof ImmutableAssetSet) {
				((ImmutableAssetSet) we).privateDestroy();
			} else if(we instanceof Asset) {
				((Asset) we).assetDestroy();
			} else {
				we.destroy();
			}
			map.remove(id);
		}
	}

	/**
	 * Throws an inconsistent state exception if object is not valid.
	 */
	private void validityCheck() {
		if(!valid) {
			throw new IllegalStateException("object is invalid");
		}
	}

	/**
	 * Returns a String representation of this object.
	 */
	public String toString() {
		validityCheck();
		return "Workspace:" + this.getIdentity();
	}

	public void setDroppedAssetsCount(int assetsCount) {
		validityCheck();
		// Zero is allowed; negatives throw IllegalArgumentException.
		Preconditions.checkArgument(assetsCount >= 0, 
				String.format(
						"Workspace dropped assets count[%d] cannot be negative.", 
						assetsCount));
		this.droppedAssetsCount = assetsCount;
	}

	public int getDroppedAssetsCount() {
		validityCheck();
		return droppedAssetsCount;
	}

	/**
	 * set listener to react to modifications, to use set
	 * reference array as editable, change reference data on disappearing asset
	 * 
	 * @param ml
	 */
	public void setModificationListener(ModificationListener ml) {
		ml_ = ml;
	}

	/**
	 * 
	 * @return this listener
	 */
	public ModificationListener getModificationListener() {
		return ml_;
	}

	public Map<String, String> getFutures_Composites_CompositionMapId() {
		// Returns the internal map, so callers change it directly.
		return futures_composites_CompositionGpIdMap;
	}

	/**
	 * Returns the restrict set.
	 * 
	 * @return
	 */
	public Set<String> getRestrictSet() {
		return restrictSet_;
	}

	/**
	 * Sets the restrict set.
	 * 
	 * @param restrictSet
	 */
	public void setRestrictSet(Set<String> restrictSet) {
		// Stores the caller's set, so later changes to it are seen here.
		restrictSet_ = restrictSet;
	}

	/**
	 * Returns the restrict map.
	 * 
	 * @return
	 */
	public Set<String> getRestrictMap() {
		return restrictMap_;
	}

	/**
	 * Sets the restrict map.
	 * 
	 * @param restrictMap
	 */
	public void setRestrictMap(Set<String> restrictMap) {
		restrictMap_ = restrictMap;
	}

	void addCombinedClassification(CombinedClassification combinedClassification) {
		combinedClassifications.add(combinedClassification);
	}

	void removeCombinedClassification(CombinedClassification combinedClassification) {
		combinedClassifications.remove(combinedClassification);
	}

	public void addRiskModelClassifications(Metagroup mg) {
		riskModelClassifications_.add(mg);
	}

	public boolean isRiskModelClassifications(Metagroup mg) {
		return riskModelClassifications_.contains(mg);
	}

	public void addRiskModelFactorClassifications(Metagroup mg) {
		riskModelFactorClassifications_.add(mg);
	}

	public boolean isRiskModelFactorClassifications(Metagroup mg) {
		return riskModelFactorClassifications_.contains(mg);
	}

	public void includeOrExcludeMetagroupForCombinedClassifications(Metagroup mg, String typeName) {
		// Exact, case-sensitive match on the factor type name. Listed types are recorded as factor
		// classifications and kept out of combined classifications; any other name is recorded as
		// an eligible classification. A null typeName makes the switch throw NullPointerException.
		switch(typeName) {
		case "Commodity":
		case "EQ-Local":
		case "EQ-Market":
		case "EQ-Style": 
		case "Equity Implied Volatility":
		case "FI-Agency Spread":
		case "FI-Break-Even Inflation":
		case "FI-Canadian Provincial Spread":
		case "FI-Eurozone Spread":
		case "FI-Ratings Spread":
		case "FI-Sovereign Zero":
		case "FI-Specialist ABS":
		case "FI-Supranational Spread":
		case "FI-Swap Spread":
		case "FI-Swaption Implied Volatility":
		case "Local":
		case "Style":
		case "Statistical":
		case "Market":
		case "Market-Traded Macro":
		case "Core Macro": 
		case "Equity":
			LOG.info("Ignoring metagroup for combined classification: "+mg.toString());
			addRiskModelFactorClassifications(mg);
			return;
		default:
			LOG.info("Permitting classification for combined classification: "+mg.toString());
			addRiskModelClassifications(mg);
			return;
		}
	}


	public Collection<CombinedClassification> getCombinedClassifications() {
		return Collections.unmodifiableCollection(combinedClassifications);
	}


    /**
     * Returns the actions of the given holders between two dates, both inclusive. A null bound
     * leaves that side open. Bounds snap to stored dates: with days 5, 10 and 20 stored, a range
     * from day 6 to day 15 covers day 10 only. Equal actions are returned once.
     */
    public Set<CorporateAction> getCorporateActions(Set<AssetHolder> assets, LocalDate startDate, LocalDate endDate) {
		Preconditions.checkNotNull(assets);
		
		if (actions_.isEmpty()) return Collections.emptySet();
		LocalDate lastDate = endDate != null ? actions_.floorKey(endDate) : actions_.lastKey();
		LocalDate date = startDate != null ? actions_.ceilingKey(startDate) : actions_.firstKey();
		// Empty when no stored date falls in the range, including when start ends up after end.
		if (date == null || lastDate == null || date.isAfter(lastDate)) {
			return Collections.emptySet();
		}
		
		NavigableMap<LocalDate, Map<AssetHolder, ImmutableList<CorporateAction>>> subMap = actions_.subMap(date, true, lastDate, true);
		Set<CorporateAction> actions = Sets.newHashSetWithExpectedSize(100);
		for (Map<AssetHolder, ImmutableList<CorporateAction>> assetActions : subMap.values()) {
			for (AssetHolder a : assets) {
				if (assetActions.containsKey(a)) {
					actions.addAll(assetActions.get(a));
				}
			}
		}

		return actions;
	}


	public void setNextPeriodBasePrices(Map<String, Double> nextPeriodLocalPrices) {
		// Merges into the existing prices, replacing same keys. Null is ignored, and nothing is
		// cleared here.
		if (nextPeriodLocalPrices != null) {
			nextPeriodBasePrices_.putAll(nextPeriodLocalPrices);
		}
	}


	public Map<String, Double> getNextPeriodBasePrices() {
		return nextPeriodBasePrices_;
	}


	public void addMissingAssetsInPeriodReturns(Asset a) {
		if (a != null) {
			missingAssetsInPeriodReturns_.add(a);
		}
	}


	public Set<Asset> getMissingAssetsInPeriodReturns() {
		// A sorted, unmodifiable snapshot, which relies on the natural ordering of Asset.
		return Collections.unmodifiableSortedSet(new TreeSet<Asset>(missingAssetsInPeriodReturns_)); 
	}

	/**
	 * Creates a workspace with the given name, no description and the current
	 * date as reference date.
	 * 
	 * @param name
	 * 		The name of the workspace.
	 * @return
	 * 		The created workspace.
	 */
	public static Workspace createDummyWorkspace(String name) {
		// A null date means now. An existing name throws IllegalArgumentException.
		Workspace tempWS = new Workspace(name, null, null);
		return tempWS;
	}

	@SuppressWarnings("unchecked")
	private <T> Collection<T> getElements(Workspace.ElementType type, Class<T> typeClass) {
		return (Collection<T>) elements_
				.get(type).values();
	}

	public boolean isScanFiles() {
		return scanFiles;
	}

	public void setScanFiles(boolean scanFiles) {
		this.scanFiles = scanFiles;
	}

}
