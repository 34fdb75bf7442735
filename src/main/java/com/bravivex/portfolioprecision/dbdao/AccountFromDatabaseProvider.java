/*
 * Turns one account read from the data controller on a given date into a workspace Account whose
 * holdings are share counts. createAccount first runs checkValidAccount, which records
 * missing-data reasons in the workspace and fetches the portfolio. When lookBackDays is positive
 * it rolls an earlier portfolio forward. Holdings are then converted by unit type: SHARES are used
 * as they are, CURRENCY amounts are divided by the base-currency price, and NUMBER weights are
 * scaled by a reference size of 1 and then divided the same way. The created Account is tracked so
 * rollBack can destroy it while nothing references it.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.ati.AnalyticsContext;
import com.axioma.ati.EvaluationContext;
import com.axioma.ati.analytics.Analytic;
import com.axioma.ati.analytics.ArithmeticOperator;
import com.axioma.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.axioma.ati.analytics.asset.AssetDoubleAnalytic;
import com.axioma.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.axioma.ati.analytics.summary.DoubleWrapper;
import com.axioma.ati.holdings.PortfolioHoldings;
import com.axioma.idatacontroller.IDataController;
import com.axioma.model.UnitType;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Currency;
import com.axioma.timeseries.EntityRollForward;
import com.axioma.timeseries.RollForwardElement;
import com.axioma.timeseries.returns.AssetReturnCalculator;
import com.axioma.timeseries.returns.AssetReturnCalculatorFactory;
import com.axioma.timeseries.returns.AssetReturnStrategy;
import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.util.AccountReferenceValueUtils;
import com.bravivex.utilities.collections.MissingDataDetailsTable;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * <code>AccountFromDatabaseProvider</code> reads account objects from
 * external asset provider database.
 *
 */
class AccountFromDatabaseProvider {
  private IDataController dctx_;
  private LocalDate jdate_;
  private String acctId_;
  private Workspace ws_;
  private AbstractPortfolio pf_;
  private Account acct;
  private Attribute<?> acctAtt_;
  private int lookBackDays;
  private AssetReturnStrategy returnStg;
  /**
   * Keyed by account id; filled only by checkValidAccount, with at most the entry for acctId_.
   */
  private Map<String, PortfolioInfo> portfolioMap;
  /**
   * Elements created here, walked by rollBack.
   */
  private Collection<ReferencedElement> createdObjects_;


  AccountFromDatabaseProvider(IDataController dctx,Workspace  ws, String acctId, LocalDate jdate ) {
    // Zero look-back days means no roll-forward is tried, and gross returns are used.
    this(dctx, ws, acctId, jdate, 0, AssetReturnStrategy.GROSS_RETURN);
  }

  AccountFromDatabaseProvider(IDataController dctx,Workspace  ws, String acctId, LocalDate jdate, int lookBackDays, AssetReturnStrategy returnStg) {
    this.dctx_ = dctx;
    this.acctId_ = acctId;
    this.jdate_ = jdate;
    this.ws_ = ws;
    this.lookBackDays = lookBackDays;
    this.returnStg = returnStg;
    this.portfolioMap = new HashMap<String, PortfolioInfo>();
    this.createdObjects_ = Lists.newArrayList();
  }

  /**
   * When no portfolio is found, no Account is built and getAccount returns null; the reason is
   * left in the workspace's missing-data details.
   */
  void createAccount() {

    checkValidAccount();

    Holdings acctHoldings = null;

    if (this.pf_ != null){
      acctAtt_ = pf_.getHoldings();
      // NUMBER is treated as weights, CURRENCY as base-currency amounts and SHARES as share
      // counts; any other unit type aborts with a RuntimeException.
      if(acctAtt_.getUnitType() == UnitType.NUMBER) {
        acctHoldings = getHoldingsFromWeightBasedPortfolio();
      }
      else if(acctAtt_.getUnitType() == UnitType.CURRENCY) {
        acctHoldings = getHoldingsFromCurrencyBasedPortfolio();
      }
      else if(acctAtt_.getUnitType() == UnitType.SHARES) {
        acctHoldings = getHoldingsFromSharesBasedPortfolio(acctAtt_);
      }
      else {
        throw new RuntimeException("Unknown unit type '" + acctAtt_.getUnitType() + "' for account '" + this.acctId_ + "'" );
      }

      acct = new Account(ws_, acctId_, pf_.getDescription(), jdate_.toDate(), acctHoldings);
      this.createdObjects_.add(acct);

      // The map entry exists because checkValidAccount stores one whenever pf_ is non-null; the
      // returned value is not kept here.
      AccountReferenceValueUtils.getAccountReferenceValue(this.dctx_, this.portfolioMap.get(this.acctId_), ws_);
    }
  }

  /**
   * Values are taken as share counts; assets the workspace cannot resolve by symbol are left out.
   */
  private Holdings getHoldingsFromSharesBasedPortfolio(Attribute<?> acctAtt) {
    SortedSet<com.axioma.model.asset.Asset> assetsdto = acctAtt.getAssets();
    createAssets(assetsdto);
    Collection<AssetValue> holdings = new HashSet<AssetValue>();
    for(com.axioma.model.asset.Asset assetdto : assetsdto) {
      com.bravivex.portfolioprecision.Asset asset = ws_.getAsset(assetdto.getSymbol());
      if (asset != null) {
        Object val = acctAtt.get(assetdto);
        // Assumes each attribute value is a Double.
        holdings.add(new AssetValue(asset, ((Double)val).doubleValue()));
      }
    }
    Holdings acctHoldings = new NontaxableHoldings(holdings);
    return acctHoldings;
  }

  /**
   * Hands all symbols to ws_.findAssets in one call, so the ws_.getAsset lookups that follow can
   * resolve them.
   */
  private void createAssets(Set<com.axioma.model.asset.Asset> assetsdto) {
    Set<String> acctAssets = new HashSet<String>();

    for(com.axioma.model.asset.Asset asset : assetsdto) {
      acctAssets.add(asset.getSymbol());
    }

    ws_.findAssets(acctAssets);
  }

  private Holdings getHoldingsFromWeightBasedPortfolio() {
    Map<com.axioma.model.asset.Asset, Double> sharesHoldings = convertWeightBasedPortfolioToSharesBasedPortfolio() ;
    createAssets(sharesHoldings.keySet());
    Collection<AssetValue> holdings = new HashSet<AssetValue>();
    for(com.axioma.model.asset.Asset assetdto : sharesHoldings.keySet()) {
      com.bravivex.portfolioprecision.Asset asset = ws_.getAsset(assetdto.getSymbol());
      if (asset != null) {
        Object val = sharesHoldings.get(assetdto);
        holdings.add(new AssetValue(asset, ((Double)val).doubleValue()));
      }
    }

    return new NontaxableHoldings(holdings);
  }

  /**
   * Each weight is multiplied by a reference size of 1 to give a currency amount, which is then
   * divided by price. Example: weight 0.02 at price 40 gives 0.02 * 1 / 40 = 0.0005 shares.
   */
  private Map<Asset, Double> convertWeightBasedPortfolioToSharesBasedPortfolio() {
    AssetDoubleAnalytic weightPortfolio = new PortfolioHoldings(acctId_);

    double referenceSize = 1d;

    EvaluationContext evalContext = getEvaluationContext();

    AssetDoubleAnalytic currencyPortfolio = new AssetArithmeticOperationAnalytic(weightPortfolio, new DoubleWrapper(referenceSize), ArithmeticOperator.MULTIPLY);

    Map<Asset, Double> sharesHoldings = convertCurrencyPortfolioToSharesPortfolio(evalContext, currencyPortfolio);
    return sharesHoldings;
  }

  private EvaluationContext getEvaluationContext() {
    // A null returnStg falls back to gross returns; lookBackDays is passed through to the
    // analytics context.
    AnalyticsContext analyticContext = new AnalyticsContext(dctx_, jdate_, ws_.getBaseCurrencyCode(), "market.Price", "Exchange Rate", "Desc",  this.returnStg != null? this.returnStg : AssetReturnStrategy.GROSS_RETURN, lookBackDays);
    EvaluationContext evalContext = new EvaluationContext(analyticContext);
    return evalContext;
  }

  private Holdings getHoldingsFromCurrencyBasedPortfolio() {
    createAssets(acctAtt_.keySet());
    Map<com.axioma.model.asset.Asset, Double> sharesHoldings = convertCurrencyPortfolioToSharesPortfolio(getEvaluationContext(), new PortfolioHoldings(acctId_));

    Collection<AssetValue> holdings = new HashSet<AssetValue>();
    for(com.axioma.model.asset.Asset assetdto : sharesHoldings.keySet()) {
      com.bravivex.portfolioprecision.Asset asset = ws_.getAsset(assetdto.getSymbol());
      if (asset != null) {
        Object val = sharesHoldings.get(assetdto);
        holdings.add(new AssetValue(asset, ((Double)val).doubleValue()));
      }
    }

    return new NontaxableHoldings(holdings);
  }

  /**
   * Uses the workspace's default price group only if the controller has that attribute and the
   * user can read it; otherwise market.Price. Example: an amount of 1000 at a price of 50 gives 20
   * shares.
   */
  private Map<com.axioma.model.asset.Asset, Double> convertCurrencyPortfolioToSharesPortfolio(EvaluationContext evalContext,
      AssetDoubleAnalytic currencyPortfolio) {
    String priceAttrName = ADatabaseProviderDAO.DATABASE_DEFAULT_PRICE_GROUP;

    if (ws_.getDefaultPriceGroup() != null) {
      String defaultPriceGrpId = ws_.getDefaultPriceGroup().getIdentity();
      boolean grpExists = dctx_.attributeExists(defaultPriceGrpId);
      boolean canReadGrp = this.dctx_.userCanReadAttribute(defaultPriceGrpId);
      if (grpExists && canReadGrp) {
        priceAttrName = defaultPriceGrpId;
      }
    }
    AttributeLookupAsBaseCurrencyAssetDouble lookupasBaseCurrency = new AttributeLookupAsBaseCurrencyAssetDouble(priceAttrName);
    AssetDoubleAnalytic sharesPortfolio = new AssetArithmeticOperationAnalytic(currencyPortfolio, lookupasBaseCurrency, ArithmeticOperator.DIVIDE);

    @SuppressWarnings("unchecked")
    Map<com.axioma.model.asset.Asset, Double> sharesHoldings = (Map<com.axioma.model.asset.Asset, Double>)evalContext.evaluate ((Analytic<?>) sharesPortfolio, null);
    return sharesHoldings;
  }

  /**
   * A missing account is recorded as DOES_NOT_EXIST, and an existing but unreadable one as
   * READ_PERMISSION. The portfolio is still requested in both cases. A roll-forward is tried only
   * when the account exists and is readable, lookBackDays is positive and no portfolio exists on
   * the date. The PortfolioInfo flag is true only for a rolled-forward portfolio.
   */
  private void checkValidAccount() {

    boolean acctExists = dctx_.portfolioExists(acctId_ );
    boolean canReadAcct = dctx_.userCanReadPortfolio(acctId_ );
    if (acctExists && !canReadAcct ) {
      ws_.addMissingDataDetails(MissingDataDetailsTable.Type.ACCOUNT, MissingDataDetailsTable.Reason.READ_PERMISSION, acctId_);
    }

    if(!acctExists) {
      ws_.addMissingDataDetails(MissingDataDetailsTable.Type.ACCOUNT, MissingDataDetailsTable.Reason.DOES_NOT_EXIST, acctId_);
    }

    pf_ = dctx_.getPortfolio(acctId_, jdate_);
    
    // The base-currency numeraire is used both for PortfolioInfo and for the roll-forward.
    Currency numeraire = this.dctx_.getCurrency(ws_.getBaseCurrencyCode());
    
    if (pf_ != null)  {
      PortfolioInfo rfInfo = new PortfolioInfo(acctId_, jdate_, null, numeraire,pf_, this.lookBackDays, false);
      this.portfolioMap.put(acctId_, rfInfo);
    }
    if (pf_ == null && acctExists && canReadAcct && this.lookBackDays > 0)  {
      // The roll-forward prices with market.Price, not the workspace's default price group.
      AssetReturnCalculator assetRtnCalc = AssetReturnCalculatorFactory.getAssetReturnCalculator(returnStg, ADatabaseProviderDAO.DATABASE_DEFAULT_PRICE_GROUP, this.dctx_, this.lookBackDays);
      RollForwardElement<AbstractPortfolio> rollObj = EntityRollForward.getPortfolio(this.dctx_, acctId_, jdate_, this.lookBackDays, assetRtnCalc, numeraire);
      pf_ =  rollObj.getRollForwardObject();
      if (pf_ != null)  {
        PortfolioInfo rfInfo = new PortfolioInfo(acctId_, jdate_, assetRtnCalc, numeraire,pf_, this.lookBackDays, true);
        this.portfolioMap.put(acctId_, rfInfo);
      }

    }

    if (pf_ == null && acctExists && canReadAcct) {
      // Reached only when even the roll-forward, if tried, gave no portfolio.
      ws_.addMissingDataDetails(MissingDataDetailsTable.Type.ACCOUNT, MissingDataDetailsTable.Reason.NOT_AVAILABLE_ON_GIVEN_DATE, acctId_);
    }
  }
  
  public Map<String, PortfolioInfo>  getPortfolioInfoMap() {
    return this.portfolioMap;
  }
  
  
  Account getAccount() {
    return acct;
  }

  /**
   * Destroys each created Account that is no longer referenced. The finally block clears the list
   * and the state even if a destroy throws, so this instance cannot create another account
   * afterwards.
   */
  void rollBack() {
    try {
      for (ReferencedElement obj : this.createdObjects_) {
        if(!(obj instanceof ReferencedElement) || !obj.isReferenced() ){
          if (obj instanceof Account) {
            Account acct = (Account)obj;
            acct.destroy();
          }
        }
      }
    }
    finally {
      this.createdObjects_ = null;
      this.unloadProvider();
    }

  }
  
  /**
   * portfolioMap, lookBackDays and returnStg are kept, so getPortfolioInfoMap still works after
   * unloading.
   */
  void unloadProvider() {
    acctAtt_ = null;
    dctx_ = null;
    acct = null;
    jdate_ = null;
    pf_ = null;
    ws_ = null;
  }

}
