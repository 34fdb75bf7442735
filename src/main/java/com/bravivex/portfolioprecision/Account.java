package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.dao.DAOReference;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.dbdao.helper.DatabaseUtilsHelper;
import com.bravivex.portfolioprecision.dbdao.util.ADataConnection;
import com.bravivex.portfolioprecision.dbdao.util.IDataConnection;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseAccountReaderUtils;
import com.bravivex.portfolioprecision.job.JobItem;
import com.bravivex.portfolioprecision.providers.Provider;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.utilities.txt.SynchronizedDateFormat;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;

/**
 * contains holdings information for a single account.
 */
public class Account extends ReferencedElement implements Holdings, JobItem, IAssetComposition, Iterable<AssetValue> {
  private Holdings holdings;
  
  /**
   * Tax rates are fractions, for example 0.238 means 23.8%. The day counts are calendar days.
   */
  public static final class Defaults {
    public static final double TAX_RATE_LONG_TERM   = 0.238;
    public static final double TAX_RATE_SHORT_TERM  = 0.434;
    public static final int    SHORT_TERM_DAYS      = 365;
    public static final int    WASH_DAYS            = 30;
    public static final boolean DISALLOW_WASHES      = true;    
    public static final boolean EXCLUDE_FUTURES      = false;

    private Defaults() {
    }

    public static final LotSelection LOT_SELECTION = LotSelection.OPTIMAL;
  }

  /**
   * A fixed set of four instances with a private constructor, so the constants can be compared
   * with ==.
   */
  public static final class LotSelection {
    public static final LotSelection  HIFO         = new LotSelection("HIFO");
    public static final LotSelection  LIFO         = new LotSelection("LIFO");
    public static final LotSelection  FIFO         = new LotSelection("FIFO");
    public static final LotSelection  OPTIMAL      = new LotSelection("OPTIMAL");

    private final String valString_;
    private LotSelection(String s) {
      valString_ = s;
    }

    public String toString() {
      return valString_;
    }

    /**
     * The match ignores case, so "fifo" gives FIFO. A null string returns null, and any other
     * unmatched string throws IllegalArgumentException.
     */
    public static LotSelection valueOf(String string) {
      LotSelection ls=null;

      if (string != null) {
        if (string.equalsIgnoreCase(HIFO.toString())) {
          ls = HIFO;
        } else if (string.equalsIgnoreCase(LIFO.toString())) {
          ls = LIFO;
        } else if (string.equalsIgnoreCase(FIFO.toString())) {
          ls = FIFO;
        } else if (string.equalsIgnoreCase(OPTIMAL.toString())) {
          ls = OPTIMAL;
        } else {
          throw new IllegalArgumentException("invalid Lot Selection: " + string);
        }
      }
      
      return ls;
    }
  }

  private TaxCode taxCode_ = new TaxCode();
  private TaxCode.TaxGainLossInfo gainsLosses_ = new TaxCode.TaxGainLossInfo();
  /**
   * -1 means unset. The field is read only while isSpecificReference is true.
   */
  private double referenceSize = -1.0;
  /**
   * -1 means unset. The field is read only while isSpecificBudget is true.
   */
  private double budgetSize = -1.0;
  private int    lotSize_              = 0;
  private boolean disallowWashes       = Defaults.DISALLOW_WASHES;
  private boolean excludeFuturesFromReferenceSize = Defaults.EXCLUDE_FUTURES;
  private LotSelection lotSelection    = Defaults.LOT_SELECTION;

  private Group roundLots;
  private Group alphas;
  private Group betas_;
  private Group benchmark_;
  private TransactionCostModel transactionCostModel;
  private RiskModel riskModel_;

  private boolean isSpecificReference;
  private boolean isSpecificBudget;
  private boolean isSpecificLotSize_;
  
  /**
   * Keys written into the DAO reference properties by checkReferenceAndSetDAOProps. Renaming one
   * changes what is persisted.
   */
  private final String PROP_OPT_REF_SIZE           = "reference-size";
  private final String PROP_OPT_BUD_VAL            = "budget-value";
  private final String PROP_OPT_REB_DEF_ALPHA      = "rebalancing_defaults-alpha";
  private final String PROP_OPT_REB_DEF_BETA       = "rebalancing_defaults-beta";
  private final String PROP_OPT_REB_DEF_BENCHMARK  = "rebalancing_defaults-benchmark";
  private final String PROP_OPT_REB_DEF_LOT_SIZES  = "rebalancing_defaults-lot-sizes";
  private final String PROP_OPT_USE_DEF_ROUND_LOT_SIZE = "use-default-round-lot-size";
  private final String PROP_OPT_REB_DEF_ROUND_LOT_SIZE = "rebalancing_defaults-round-lot-size";
  private final String PROP_OPT_REB_DEF_RISK_MODEL = "rebalancing_defaults-risk-model";
  private final String PROP_OPT_REB_DEF_COST_MODEL = "rebalancing_defaults-cost-model";
  private final String PROP_REQ_USE_DEF_REF_SIZE   = "use-default-reference-size";
  private final String PROP_REQ_USE_DEF_BUD_VAL    = "use-default-budget-value";
  private final String PROP_REQ_ACCOUNT_ID         = "account-id";
  private final String PROP_OPT_DESC               = "desc";
  private final String PROP_OPT_DATE               = "date";
  private final String PROP_OPT_TAX_ACCTG_METHOD   = "tax-accounting-method";
  private final String PROP_OPT_LT_RATE            = "long-term-rate";
  private final String PROP_OPT_ST_RATE            = "short-term-rate";
  private final String PROP_OPT_WASH_DAYS          = "wash-days";
  private final String PROP_OPT_ST_DAYS            = "short-term-days";
  /**
   * when you need to create an account from scratch
   * @param ws the workspace where the account lives
   * @param h holdings on which this object is based.  Taxable holdings give a taxable Account,
   *          non-taxable holdings give a non-taxable Account.
   */
  public Account(Workspace ws, Holdings h) {
    // An account built this way gets a workspace-generated unique name with no description or
    // date.
    super(ws, ws.getUniqueElementName(Workspace.ElementType.ACCOUNT), null, null);

    if (h.isTaxable()) {
      initializeTaxable(h.getHoldingLots(), h.getTransactionLots());
    } else {
      initializeNontaxable(h.getHoldings());
    }
    ws.addWorkspaceElement(this);
  }

  /**
   * when you need to create an account from Holdings objects.
   * @param ws the workspace where the account lives
   * @param id the account identity
   * @param desc the account description
   * @param date the date of the account
   * @param h holdings on which this object is based.  Taxable holdings give a taxable Account,
   *          non-taxable holdings give a non-taxable Account.
   */
  public Account(Workspace ws, String id, String desc, Date date, Holdings h) {
    super(ws, id, desc, date);
      
    if (h.isTaxable()) {
      initializeTaxable(h.getHoldingLots(), h.getTransactionLots());
    } else {
      initializeNontaxable(h.getHoldings());
    }
    ws.addWorkspaceElement(this);
  }

  /**
   * creates an account from Holdings objects, choosing explicitly whether it is taxable.
   * @param ws the workspace where the account lives
   * @param id the account identity
   * @param desc the account description
   * @param date the date of the account
   * @param h holdings on which this object is based.
   * @param isTaxable true for a taxable account, which requires taxable holdings.  false gives a
   *          non-taxable account, also from taxable holdings.
   * @throws IllegalArgumentException if isTaxable is true and h is not taxable.
   */
  public Account(Workspace ws, String id, String desc, Date date, Holdings h, boolean isTaxable) {
    super(ws, id, desc, date);

    // Taxable holdings may still produce a non-taxable account, but a taxable account cannot be
    // built from non-taxable holdings.
    if (!h.isTaxable() && isTaxable) {
      throw new IllegalArgumentException("can't create taxable account from non-taxable holdings");
    }
    if (h.isTaxable() && isTaxable) {
      initializeTaxable(h.getHoldingLots(), h.getTransactionLots());
    } else {
      initializeNontaxable(h.getHoldings());
    }
    ws.addWorkspaceElement(this);
  }

  /**
   * when you want to create a non-taxable Account from a collection of AssetValue objects, you can use this.
   */
  public Account(Workspace ws, String id, String desc, Date date, Collection<AssetValue> listOfAssetValues) {
    super(ws, id, desc, date);
    initializeNontaxable(listOfAssetValues);
    ws.addWorkspaceElement(this);
  }

  /**
   * Names the workspace does not know are skipped, and their values are dropped without error. The
   * date is the workspace's date.
   */
  public Account(Workspace ws, String id, String[] assetNames, double[] assetValues) {
    super(ws, id, null, ws.getDate());
      
    checkSameDimension(assetNames, assetValues);
    Collection<AssetValue> holdings = new HashSet<AssetValue>();
    for (int i = 0; i < assetNames.length; i++) {
      if (ws.getAsset(assetNames[i]) != null)
        holdings.add(new AssetValue(ws.getAsset(assetNames[i]), assetValues[i]));
    }
    initializeNontaxable(holdings);
    ws.addWorkspaceElement(this);
  }
  
  /**
   * Only the first element's workspace is compared against the account's workspace. An empty
   * collection skips the check.
   */
  private void initializeNontaxable(Collection<AssetValue> h) {
    if (!h.isEmpty() && 
          h.iterator().next().getAsset().getWorkspace() != getWorkspace()) {
      throw new IllegalArgumentException("holding objects must be in same workspace as account");
    }
    holdings = new NontaxableHoldings(h);
  }

  public Account(Workspace ws, String id, String desc, Date date, Collection<HoldingLot> hlots, Collection<TransactionLot> tlots) {
    super(ws, id, desc, date);
    initializeTaxable(hlots, tlots);
    ws.addWorkspaceElement(this);
  }

  /**
   * As in initializeNontaxable, only the first holding lot and the first transaction lot are
   * compared. Either collection may be empty.
   */
  private void initializeTaxable(Collection<HoldingLot> hlots, Collection<TransactionLot> tlots) {
    if (!hlots.isEmpty() && 
          hlots.iterator().next().getAsset().getWorkspace() != getWorkspace()) {
      throw new IllegalArgumentException("holding lot objects must be in same workspace as account");
    }
    if (!tlots.isEmpty() && 
          tlots.iterator().next().getAsset().getWorkspace() != getWorkspace()) {
      throw new IllegalArgumentException("transaction lot objects must be in same workspace as account");
    }
    holdings = new TaxableHoldings(hlots, tlots);
  }
  
  public int getAssetCount() {
    validityCheck();
    return holdings.getAssetCount();
  }

  public boolean containsCompositeAssets() {
    return holdings.containsCompositeAssets();
  }
  
  public boolean isTaxable() {
    validityCheck();
    return holdings.isTaxable();
  }

  public boolean isShort() {
    validityCheck();
    return holdings.isShort();
  }

  public SortedSet<Asset> getAssets() {
    validityCheck();
    return holdings.getAssets();
  }

  public Set<AssetValue> getHoldings() {
    validityCheck();
    return holdings.getHoldings();
  }

  public Collection<HoldingLot> getHoldingLots() {
    validityCheck();
    return holdings.getHoldingLots();
  }

  public Collection<HoldingLot> getHoldingLots(Asset a) {
    validityCheck();
    return holdings.getHoldingLots(a);
  }

  public Collection<TransactionLot> getTransactionLots() {
    validityCheck();
    return holdings.getTransactionLots();
  }

  public Collection<TransactionLot> getTransactionLots(Asset a) {
    validityCheck();
    return holdings.getTransactionLots(a);
  }

  public double getShares(Asset a) {
    validityCheck();
    return holdings.getShares(a);
  }
  
  public double getLongValue(Group prices) {
    validityCheck();
    return holdings.getLongValue(prices);
  }

  public double getLongValue(Group prices, boolean excludeFuturesExposure) {
    validityCheck();
    return holdings.getLongValue(prices, excludeFuturesExposure);
  }

  public double getShortValue(Group prices) {
      // A prices group with text units is rejected before the validity check. The same guard is
      // repeated in every value getter below.
      if(Group.isTextUnitGroup(prices)) {
          throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
      } else {
        validityCheck();
        return holdings.getShortValue(prices);
      }
  }

  public double getShortValue(Group prices, boolean excludeFuturesExposure) {
      if(Group.isTextUnitGroup(prices)) {
          throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
      } else {
        validityCheck();
        return holdings.getShortValue(prices, excludeFuturesExposure);
      }
  }

  /**
   * Same as getTotalValue's cash part, that is long plus short cash as computed by the holdings.
   */
  public double getCashValue(Group prices) {
      return getTotalCashValue(prices);
  }
  
  public double getTotalCashValue(Group prices) {
      if(Group.isTextUnitGroup(prices)) {
          throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
      } else {
        validityCheck();
        return holdings.getTotalCashValue(prices);
      }
  }

  public double getLongCashValue(Group prices) {
      if(Group.isTextUnitGroup(prices)) {
          throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
      } else {
        validityCheck();
        return holdings.getLongCashValue(prices);
      }
  }

  public double getShortCashValue(Group prices) {
      if(Group.isTextUnitGroup(prices)) {
          throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
      } else {
        validityCheck();
        return holdings.getShortCashValue(prices);
      }
  }

  public double getTotalValue(Group prices) {
      if(Group.isTextUnitGroup(prices)) {
          throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
      } else {
        validityCheck();
        return holdings.getTotalValue(prices);
      }
  }

  public double getTotalValue(Group prices, boolean excludeFuturesExposure) {
      if(Group.isTextUnitGroup(prices)) {
          throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
      } else {
        validityCheck();
        return holdings.getTotalValue(prices, excludeFuturesExposure);
      }
  }

  public double getFuturesExposure(Group prices) {
      if(Group.isTextUnitGroup(prices)) {
          throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(prices));
      } else {
        validityCheck();
        return holdings.getFuturesExposure(prices);
      }
  }

  public int getNameCount() {
    validityCheck();
    return holdings.getNameCount();
  }

  public int getShortNameCount() {
    validityCheck();
    return holdings.getShortNameCount();
  }

  public int getLongNameCount() {
    validityCheck();
    return holdings.getLongNameCount();
  }

  public int getCashNameCount() {
    validityCheck();
    return holdings.getCashNameCount();
  }

  public Holdings getShortHoldings() {
    validityCheck();
    return NontaxableHoldings.getShortHoldings(this);
  }

  public Holdings getLongHoldings() {
    validityCheck();
    return NontaxableHoldings.getLongHoldings(this);
  }
  
  public void setDisallowWashes(boolean b) {
    validityCheck();
    referenceCheck();
    disallowWashes = b;
    setProviderActive(false);
  }

  public boolean getDisallowWashes() {
    validityCheck();
    return disallowWashes;
  }
  
  public void setExcludeFuturesFromRefSize(boolean b) {
    validityCheck();
    referenceCheck();
    excludeFuturesFromReferenceSize = b;
    setProviderActive(false);
  }

  public boolean getExcludeFuturesFromRefSize() {
    validityCheck();
    return excludeFuturesFromReferenceSize;
  }

  /**
   * Each group and model this account registered with is asked to drop it as a dependent before
   * super.destroy. holdings is cleared last, so later calls fail in validityCheck or on the null
   * field.
   */
  public void destroy() {
    destroyCheck();

    if (getWorkspace().getLogger().isInfoEnabled()) {
      getWorkspace().getLogger().info("destroying Account " + toString());
    }

    if (roundLots != null) {
      roundLots.removeDependent(this);
      roundLots = null;
    }

    if (benchmark_ != null) {
      benchmark_.removeDependent(this);
      benchmark_ = null;
    }
    
    if (alphas != null) {
      alphas.removeDependent(this);
      alphas = null;
    }
    
    if (betas_ != null) {
      betas_.removeDependent(this);
      betas_ = null;
    }
    
    if (transactionCostModel != null) {
      transactionCostModel.removeDependent(this);
      transactionCostModel = null;
    }
    
    if (riskModel_ != null) {
      riskModel_.removeDependent(this);
      riskModel_ = null;
    }
    
    super.destroy();
    holdings = null;
  }

  public boolean containsAsset(Asset a) {
    validityCheck();
    return holdings.containsAsset(a);
  }
  
  public boolean containsAssets(Set<Asset> c) {
    validityCheck();
    return holdings.containsAssets(c);
  }
  /**
    * transforms the Account object into a SimpleGroup object with the given
    * unit, adding each asset of the account to it.
    *
    * @param unit the unit of the new SimpleGroup object being constructed.
    * @param preserve true to use the number of shares held as composition,
    *              false to use 1 for every asset.
    */
  public Group getAsGroup(String id, String desc, Date date, Unit unit, boolean preserve) {
    // With preserve set, short positions give negative compositions. Without it, every asset gets
    // 1.0 whatever its shares.
    validityCheck();
    Group g = new SimpleGroup(getWorkspace(), id, desc, date, unit);
    
    for (Asset a : holdings.getAssets()) {
      g.setComposition(a, (preserve)?holdings.getShares(a):1.0);
    }
    return g;
  }
  

  public String toString() {
    validityCheck();
    return getWorkspace().toString() + ":Account:" + getIdentity();
  }

  // target: Workspace.DEFAULT_GROUP_ROUNDLOTS, DEFAULT_GROUP_ALPHAS or DEFAULT_GROUP_BETAS
  private void setAccountGroup(int target, Group group) {
    validityCheck();
    if (!isDbAccount()) {
        switch(target) {
            case Workspace.DEFAULT_GROUP_ROUNDLOTS:
                checkReferenceAndSetDAOProps(PROP_OPT_REB_DEF_LOT_SIZES, (group != null)?group.getIdentity():null);
                break;
            case Workspace.DEFAULT_GROUP_ALPHAS:
                checkReferenceAndSetDAOProps(PROP_OPT_REB_DEF_ALPHA, (group != null)?group.getIdentity():null);
                break;
            case Workspace.DEFAULT_GROUP_BETAS:
                checkReferenceAndSetDAOProps(PROP_OPT_REB_DEF_BETA, (group != null)?group.getIdentity():null);
                break;
            default:
                referenceCheck();
                break;
        }
    }

    // All validation runs before the slot is touched, so a rejected group leaves the previous
    // group and its dependency in place. A null group clears the slot, and the getter then falls
    // back to the workspace default.
    if (group != null) {
      if (group instanceof InternalGroup) {
          throw new IllegalArgumentException("can't use group " + group.getIdentity());

      }
      if (group.getWorkspace() != getWorkspace()) {
          throw new IllegalArgumentException("group must be in same workspace");
      }
      if (!group.isValid()) {
          throw new IllegalArgumentException("group is invalid");
      }
      
      Unit requiredUnit = Workspace.DEFAULT_GROUP_UNITS.get(target);
      
      if (group.getUnit() != requiredUnit) {
          throw new IllegalArgumentException("required unit is " + requiredUnit.toString());
      }      
      // The new group is registered as having this account as a dependent before the old one is
      // released.
      group.addDependent(this);
    }

    switch(target) {
        case Workspace.DEFAULT_GROUP_ROUNDLOTS:
            if (roundLots != null) {
                roundLots.removeDependent(this);
            }
            roundLots = group;
            break;
        case Workspace.DEFAULT_GROUP_ALPHAS:
            if (alphas != null) {
                alphas.removeDependent(this);
            }
            alphas = group;
            break;
        case Workspace.DEFAULT_GROUP_BETAS:
            if (betas_ != null) {
                betas_.removeDependent(this);
            }
            betas_ = group;
            break;
        default:
            break;
    }
    // Database accounts and simple data providers keep their provider active, because the change
    // was already written to the reference properties. Every other account has its provider
    // deactivated after a local change.
    if(!isDbAccount() && !isSimpeDataProvider()){
        setProviderActive(false);
    }
  }
  
  
  /**
   * sets the Round Lot group
   */
  public void setRoundLotGroup(Group g) {
    if(Group.isTextUnitGroup(g)){
        throw new IllegalStateException(ErrorMessageHandler.getRoundLotCannotBeTextGroupError(g));
    }else{
        setAccountGroup(Workspace.DEFAULT_GROUP_ROUNDLOTS, g);
    }
  }

  /**
   * sets the Alpha group
   */
  public void setAlphaGroup(Group g) {
    if(Group.isTextUnitGroup(g)){
        throw new IllegalStateException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(g));
    }else{
        setAccountGroup(Workspace.DEFAULT_GROUP_ALPHAS, g);
    }
  }

  /**
   * sets the Beta group
   */
  public void setBetaGroup(Group g) {
    if(Group.isTextUnitGroup(g)){
        throw new IllegalStateException(ErrorMessageHandler.getBetaCannotBeTextGroupError(g));
    }else{
        setAccountGroup(Workspace.DEFAULT_GROUP_BETAS, g);
    }
  }

  public void setBenchmark(Group benchmark) {
    if (Group.isTextUnitGroup(benchmark)) {
        throw new IllegalStateException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
    } else {      
        validityCheck();
        if(!isDbAccount()){
            checkReferenceAndSetDAOProps(PROP_OPT_REB_DEF_BENCHMARK, (benchmark != null)?benchmark.getIdentity() : null);
        }

        // Checks match setAccountGroup, plus canBeBenchmark. No unit check is made. The old
        // benchmark is released only after all checks pass.
        if (benchmark != null) {
            if (benchmark instanceof InternalGroup) {
                throw new IllegalArgumentException("can't use group " + benchmark.getIdentity());
            }
            if (!benchmark.canBeBenchmark()) {
                throw new IllegalArgumentException("group can not be a benchmark");
            }
            if (benchmark.getWorkspace() != getWorkspace()) {
                throw new IllegalArgumentException("group be in same workspace");
            }
            if (!benchmark.isValid()) {
                throw new IllegalArgumentException("group is invalid");
            }
            benchmark.addDependent(this);
        }

        if (benchmark_ != null) {
            benchmark_.removeDependent(this);
        }
        benchmark_ = benchmark;
        if(!isDbAccount() && !isSimpeDataProvider()){
            setProviderActive(false);
        }
    }      
  }
  
  public void setRiskModel(RiskModel riskmodel){
      validityCheck();
      if(!isDbAccount()){
          checkReferenceAndSetDAOProps(PROP_OPT_REB_DEF_RISK_MODEL, (riskmodel != null)?riskmodel.getIdentity() : null);
      }
      // A model from another workspace, an invalid one, or an InternalRef throws before riskModel_
      // changes. A null model clears the specific model.
      if (riskmodel != null) {
          if (riskmodel instanceof InternalRef) {
              throw new IllegalArgumentException("can't use riskmodel " + riskmodel.getIdentity());
          }
          if (riskmodel.getWorkspace() != getWorkspace()) {
              throw new IllegalArgumentException("riskmodel be in same workspace");
          }
          if (!riskmodel.isValid()) {
              throw new IllegalArgumentException("riskmodel is invalid");
          }
          riskmodel.addDependent(this);
      }
      if (riskModel_ != null) {
          riskModel_.removeDependent(this);
      }
      riskModel_ = riskmodel;
      if(!isDbAccount() && !isSimpeDataProvider()){
          setProviderActive(false);
      }
  }
  
  public void setTransactionCostModel(TransactionCostModel tcm){
      validityCheck();
      if(!isDbAccount()){
          checkReferenceAndSetDAOProps(PROP_OPT_REB_DEF_COST_MODEL, (tcm != null)?tcm.getIdentity() : null);
      }
      // Same rules as setRiskModel: the old cost model is released only after the new one passes
      // all checks.
      if (tcm != null) {
          if (tcm instanceof InternalRef) {
              throw new IllegalArgumentException("can't use cost model " + tcm.getIdentity());
          }
          if (tcm.getWorkspace() != getWorkspace()) {
              throw new IllegalArgumentException("cost model must be in same workspace");
          }
          if (!tcm.isValid()) {
              throw new IllegalArgumentException("cost model is invalid");
          }
          tcm.addDependent(this);
      }
      if (transactionCostModel != null) {
          transactionCostModel.removeDependent(this);
      }
      transactionCostModel = tcm;
      if(!isDbAccount() && !isSimpeDataProvider()){
          setProviderActive(false);
      }
  }
  
  /**
   * gets the benchmark group associated with this Account.  If a benchmark
   * group has been specifically set on this account then comparisons made with
   * this account when no specific benchmark group is inferred will use this
   * benchmark group.  If no specific benchmark group is set on this account
   * then comparisons made with this account when no specific benchmark group
   * is inferred will use the default benchmark group set from the Workspace
   * when the Workspace is instantiated.
   * @return Group - the benchmark <code>Group</code> for this <code>Account</code>.
   */
  public Group getBenchmark() {
    // Falls back to the workspace default benchmark, which may differ from call to call if the
    // workspace default changes.
    validityCheck();
    return hasSpecificBenchmark() ? benchmark_ : getWorkspace().getDefaultBenchmark();
  }

  /**
   * gets the price group associated with this Account, which is always the
   * default price group of the Workspace.
   * @return Group - the price <code>Group</code> for this <code>Account</code>.
   */
  public Group getPriceGroup() {
    validityCheck();
    return getWorkspace().getDefaultPriceGroup();
  }
  
  public boolean hasSpecificRiskModel(){
      validityCheck();
      return  riskModel_!= null;
  }
  
  public boolean hasSpecificRoundLots(){
      validityCheck();
      return  roundLots!= null;
  }

  /**
   * gets the RiskModel associated with this Account.  If a RiskModel
   * has been specifically set on this account then comparisons made
   * this account when no specific RiskModel is inferred will use
   * this RiskModel.  If no RiskModel has been specifically set
   * on this account then comparisons made the account when no
   * specific RiskModel is inferred will use the default
   * RiskModel set from the Workspace when the Workspace
   * is instantiated.
   * @return RiskModel - the <code>RiskModel</code> for this <code>Account</code>.
   */
  public RiskModel getRiskModel(){
      validityCheck();
      return hasSpecificRiskModel()? riskModel_ : getWorkspace().getDefaultRiskModel();
  }

  /**
   * gets the roundlot group associated with this Account.  If a roundlot group
   * has been specifically set on this account then comparisons made with
   * this account when no specific roundlot groups are inferred will use the
   * group passed in.  If no round lot group is set on this account then
   * comparisons made with this account when no specific round lot groups
   * are inferred will use the default group set from the Workspace
   * @return Group - the <code>Group</code> for this <code>Account</code>.
   */
  public Group getRoundLotGroup(){
      validityCheck();
      return hasSpecificRoundLots()? roundLots: getWorkspace().getDefaultRoundLotGroup();
  }

  /**
   * @return true if this account has a specific benchmark group.
   */
  public boolean hasSpecificBenchmark() {
    validityCheck();
    return benchmark_ != null;
  }

  public boolean hasSpecificAlphas(){
      validityCheck();
      return alphas != null;
  }

  public Group getAlphaGroup(){
      validityCheck();
      return hasSpecificAlphas()? alphas : getWorkspace().getDefaultAlphaGroup();
  }

  public boolean hasSpecificBetas(){
      validityCheck();
      return betas_ != null;
  }

  public Group getBetaGroup(){
      validityCheck();
      return hasSpecificBetas()? betas_: getWorkspace().getDefaultBetaGroup();
  }
  
  public boolean hasSpecificTransactionCostModel(){
      validityCheck();
      return transactionCostModel!= null;
  }

  public TransactionCostModel getTransactionCostModel(){
      validityCheck();
      return hasSpecificTransactionCostModel()? transactionCostModel: getWorkspace().getDefaultTransactionCostModel();
  }
 
  public boolean hasSpecificReferenceSize() {
    validityCheck();
    return isSpecificReference;
  }

  public boolean hasSpecificRoundLotSize() {
    validityCheck();
    return isSpecificLotSize_;
  }

  public void resetReferenceSize() {
    // This always goes through the reference properties, even for database accounts, unlike
    // resetRoundLotSize.
    validityCheck();
    checkReferenceAndSetDAOProps(PROP_REQ_USE_DEF_REF_SIZE, Boolean.toString(true));
    isSpecificReference = false;
    if(!isSimpeDataProvider()){
        setProviderActive(false);
    }
  }
  
  public int getRoundLotSize(){
    validityCheck();
    return (isSpecificLotSize_) ? lotSize_ : getWorkspace().getDefaultRoundLotSize();
  }
 
  /**
   * For database accounts only the local flag is cleared. Neither the reference properties nor the
   * provider state changes.
   */
  public void resetRoundLotSize(){
    validityCheck();
    if(!isDbAccount()){
        checkReferenceAndSetDAOProps(PROP_OPT_USE_DEF_ROUND_LOT_SIZE, Boolean.toString(true));
    }
    isSpecificLotSize_ = false;
    if(!isDbAccount() && !isSimpeDataProvider()){
      setProviderActive(false);
    }
  }
 
  /**
   * gets the reference size for the account.  does the following:
   * <ol>
   *   <li>if you've set the reference size specifically it returns that</li>
   *   <li>else if there is a price group and the account comes from a database
   *       provider that supports it, the reference value is read from the database</li>
   *   <li>else if there is a price group and the account does not come from a
   *       database provider, it will total up the portfolio value and use that</li>
   *   <li>else it returns -1.</li>
   * </ol>
   * @return the reference size of the account
   */
  public double getReferenceSize() {
      // Returns the specific size if one was set. For a database provider with reference
      // properties, the value comes straight from the query when dynamic reference values are
      // supported. If it is a database provider without that support or without properties, drs
      // stays at -1. For any other provider, the size is the holdings' total value, with futures
      // excluded when getExcludeFuturesFromRefSize is true.
      validityCheck();
      double drs = -1;
      if (hasSpecificReferenceSize()) {
          drs = referenceSize;
      } else if (getPriceGroup() != null) {
          Provider provider = getProvider();
          if(provider instanceof DatabaseProviderDAO && provider.getExternalReference() != null){
              DAOReference daoRef = (DAOReference)(provider.getExternalReference());
              Properties props = daoRef.getReferenceProperties();
              if(props != null){
                  // the reference value is queried from the database instead of being computed here
                  IDatabaseAccountReaderUtils dbAcctRdrUtils = DatabaseUtilsHelper.getDatabaseAccountReaderUtils();
                  if(((DatabaseProviderDAO)provider).isDynamicAccountReferenceValueSupported()){
                      IDataConnection conn = ADataConnection.getDataConnection(props);      
                      // Returns here, so the database value is never combined with the locally
                      // computed total.
                      return dbAcctRdrUtils.getAccountReferenceValue(conn, this);
                  }
              }
          }else{
              drs = holdings.getTotalValue(getPriceGroup(), getExcludeFuturesFromRefSize());
          }
      }
      return drs;
  }

  public void resetBudgetSize() {
    validityCheck();
    checkReferenceAndSetDAOProps(PROP_REQ_USE_DEF_BUD_VAL, Boolean.toString(true));
    isSpecificBudget = false;
    if(!isSimpeDataProvider()){
      setProviderActive(false);
    }
  }

  public boolean hasSpecificBudgetSize() { 
    validityCheck();
    return isSpecificBudget; 
  }

  public double getBudgetSize() { 
    // Unlike getReferenceSize, this never queries a database and never excludes futures. Without a
    // specific budget and without a price group, it returns -1.
    validityCheck();
    double dbs = -1;
    if (hasSpecificBudgetSize()) {
        dbs = budgetSize;
    } else if (getPriceGroup() != null) {   
        dbs = holdings.getTotalValue(getPriceGroup());
    }
    return dbs; 
  }
 
  /**
   * Negative sizes throw, but zero is accepted and becomes the account's specific lot size.
   */
  public void setRoundLotSize(int size) {
    validityCheck();
    if(!isDbAccount()){
        checkReferenceAndSetDAOProps(PROP_OPT_REB_DEF_ROUND_LOT_SIZE, Integer.toString(size));
        checkReferenceAndSetDAOProps(PROP_OPT_USE_DEF_ROUND_LOT_SIZE,Boolean.toString(false));
    }
    // lotSize_ and isSpecificLotSize_ change only after this check passes.
    if (size < 0) {
        throw new IllegalArgumentException("size must be a positive number");
    }
    lotSize_ = size;
    isSpecificLotSize_ = true;
    if(!isDbAccount() && !isSimpeDataProvider()){
        setProviderActive(false);
    }
  }

  /**
   * The reference size must be at least 0.01. Zero and negative values throw. On success, the
   * use-default flag in the reference properties is set to false, so the specific size takes
   * effect.
   */
  public void setReferenceSize(double d) {
    validityCheck();
    checkReferenceAndSetDAOProps(PROP_OPT_REF_SIZE, Double.toString(d));
    if (d < 0.01) {
      throw new IllegalArgumentException("reference size must be > 0.01");
    }
    referenceSize = d;
    checkReferenceAndSetDAOProps(PROP_REQ_USE_DEF_REF_SIZE, Boolean.toString(false));
    isSpecificReference = true;
    if(!isSimpeDataProvider()){
        setProviderActive(false);
    }
    fireUpdated();
  }

  /**
   * No range check is made, so any double, including a negative one, becomes the specific budget.
   */
  public void setBudgetSize(double d) {
    validityCheck();
    checkReferenceAndSetDAOProps(PROP_OPT_BUD_VAL, Double.toString(d));
    budgetSize = d;
    checkReferenceAndSetDAOProps(PROP_REQ_USE_DEF_BUD_VAL, Boolean.toString(false));
    isSpecificBudget = true;
    if(!isSimpeDataProvider()){
        setProviderActive(false);
    }
  }

  /**
   * @return the method used to keep track of positions.
   */
  public LotSelection getLotSelection() {
    validityCheck();
    return lotSelection;
  }

  /**
   * The new holdings are read according to this account's current taxability, not h's. A taxable
   * account therefore takes h's lots, and a non-taxable one takes only h's aggregated holdings.
   */
  public void setHoldings(Holdings h) {
    validityCheck();
    referenceCheck();
    if (isTaxable()) {
      initializeTaxable(h.getHoldingLots(), h.getTransactionLots());
    } else {
      initializeNontaxable(h.getHoldings());
    }
    setProviderActive(false);
    fireUpdated();
  }
  
  /**
   * sets the method use to keep track of positions.
   *
   * @throws NullPointerException if ls is null and the account is not database-backed.
   */
  public void setLotSelection(LotSelection ls) {
    validityCheck();
    if(!isDbAccount()){
        checkReferenceAndSetDAOProps(PROP_OPT_TAX_ACCTG_METHOD,ls.toString());
    }
    lotSelection = ls;
  }

  /**
   * returns a value object that expresses all the tax info associated with
   * this account.
   */
  public TaxCode getTaxCode() {
    validityCheck();
    return taxCode_;
  }

  /**
   * No validityCheck is made here. Short-term days are converted using the workspace date at the
   * moment of the call. All four properties are written before taxCode_ is replaced, so a failing
   * reference check leaves the old tax code.
   */
  public void setTaxCode(TaxCode tc) {
    checkReferenceAndSetDAOProps(PROP_OPT_LT_RATE,Double.toString(tc.getTaxRateLongTerm()));
    checkReferenceAndSetDAOProps(PROP_OPT_ST_RATE,Double.toString(tc.getTaxRateShortTerm()));
    checkReferenceAndSetDAOProps(PROP_OPT_ST_DAYS,Integer.toString(tc.getShortTermDays(getWorkspace().getDate())));
    checkReferenceAndSetDAOProps(PROP_OPT_WASH_DAYS,Integer.toString(tc.getWashDays()));
    taxCode_ = tc;
    if(!isSimpeDataProvider()){
        setProviderActive(false);
    }
  }

  /**
   * @return the current running tally of realized P&Ls that allows a user to
   * backfill some history into an account.
   */
  public TaxCode.TaxGainLossInfo getInitialRealizedGainsLosses() {
    validityCheck();
    return gainsLosses_;
  }

 /**
  * Sets the current running tally of realized P&Ls that allows a user to
  * backfill some history into an account.
  */
  public void setInitialRealizedGainsLosses(TaxCode.TaxGainLossInfo gainsLosses) {
    // No validityCheck is made. The provider is always deactivated, whatever its type.
    referenceCheck();
    gainsLosses_ = gainsLosses;
    setProviderActive(false);
  }
  
  /**
   * let Account bake its own composite asset
   */
  public CompositeAsset getAsCompositeAsset(String assetId, String assetDesc, Group price, CompositeAsset.AdjustmentType adjType, double scaleValue, double assetPrice) {

      if (assetId == null || assetId.equals("")) {
          throw new IllegalArgumentException("missing asset identity");
      }
      if (price == null) {
          throw new IllegalArgumentException("missing price group");
      }
      if (!price.isValuesEditable()) {
          throw new IllegalStateException("Unable to add assets to the price group " + price.getIdentity() + ".  The price group is not editable.");
      }

      // SUM_TO and SCALE_BY use scaleValue as a divisor or a multiplier target, so zero is
      // rejected for those types only. Other adjustment types accept zero.
      if ((adjType == CompositeAsset.AdjustmentType.SUM_TO || adjType == CompositeAsset.AdjustmentType.SCALE_BY) && scaleValue == 0.0) {
          throw new IllegalArgumentException("scale value cannot be zero for the selected adjustment type.");
      }
      CompositeAsset compAsset;
      try {
          compAsset = new CompositeAsset(getWorkspace(), assetId, assetDesc, this, price, scaleValue, adjType);
          compAsset.setDoNotAllowAdjustmentChange(false);
      } catch (IllegalArgumentException iae) {
          throw new IllegalArgumentException("Error creating Composite Asset from Account " + getIdentity() + ". " + iae.getMessage());
      }

      /*
       * The external reference of the price group is made inactive while the
       * new asset is added to it, and restored afterwards.
       */
      if (price.getProvider() != null) {
          boolean refActive = price.getProvider().getExternalReference().isReferenceActive();
          price.getProvider().getExternalReference().setReferenceActive(false);
          price.setComposition(compAsset, assetPrice);
          price.getProvider().getExternalReference().setReferenceActive(refActive);
      } else {
          price.setComposition(compAsset, assetPrice);
      }

      return compAsset;
  }

  public Iterator<AssetValue> iterator() {
      return getHoldings().iterator();
  }

  private boolean isDbAccount(){
    // The null test is redundant with instanceof but harmless. Only DatabaseProviderDAO providers
    // count as database accounts.
    return getProvider() != null && getProvider() instanceof DatabaseProviderDAO;
  }

  /**
   * Unlike the other getters, this one and getCompositionSum skip validityCheck.
   */
  public double getComposition(Asset asset) {
      return holdings.getShares(asset);
  }

  /**
   * Adds signed share counts, so long 100 and short 40 give 60. The result is a share count, not a
   * value.
   */
  public double getCompositionSum() {
      double sum = 0.0;
      for(Asset a : holdings.getAssets()){
          sum += holdings.getShares(a);
      }
      return sum;
  }

  public Unit getUnit() {
      return Unit.SHARES;
  }
  
  /**
   * Every setter that must be mirrored into a simple data provider's reference properties goes
   * through here. The reference is switched inactive while referenceCheck runs and the property is
   * written, and the previous active flag is restored in the finally block, even if the check
   * throws. A null value removes the key rather than storing it. For any other provider only
   * referenceCheck runs, and nothing is written.
   */
  private void checkReferenceAndSetDAOProps(String propName, String val){
      if(isSimpeDataProvider()){
          boolean refActive = getDataProvider().getExternalReference().isReferenceActive();
          try {
              getDataProvider().getExternalReference().setReferenceActive(false);
              super.referenceCheck();
              DAOReference daoref_ = (DAOReference)getDataProvider().getExternalReference();
              if (val != null) {
                  Properties props = daoref_.getReferenceProperties();
                  // Writes into the Properties object returned by the reference and then hands it
                  // back with setReferenceProperties, so the change is stored whether or not that
                  // object is shared.
                  props.setProperty(propName, val);
                  daoref_.setReferenceProperties(props);
              } else {
                  daoref_.removeReferencePropertyKey(propName);
              }
          }finally {
              getDataProvider().getExternalReference().setReferenceActive(refActive);
          }
      }else{
          super.referenceCheck();
      }
  }
  
  @Override
  public void setIdentity(String id) {
      checkReferenceAndSetDAOProps(PROP_REQ_ACCOUNT_ID, id);
      super.setIdentity(id);
  }

  @Override
  public void setDescription(String desc) {
      checkReferenceAndSetDAOProps(PROP_OPT_DESC, desc);
      super.setDescription(desc);
  }

  @Override
  public void setDate(Date date) {
      // The date is stored as an eight-digit year-month-day string.
      SimpleDateFormat sdf_ = new SynchronizedDateFormat("yyyyMMdd");
      String dateStr = sdf_.format(date);
      checkReferenceAndSetDAOProps(PROP_OPT_DATE, dateStr);
      super.setDate(date);
  }
}
