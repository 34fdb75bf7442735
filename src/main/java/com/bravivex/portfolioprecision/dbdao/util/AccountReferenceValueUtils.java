package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.UnitType;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.account.CurrencyBasedPortfolio;
import com.axioma.model.account.ReferenceValueType;
import com.axioma.model.account.ShareBasedPortfolio;
import com.axioma.model.account.WeightBasedPortfolio;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.compute.ComputationError;
import com.axioma.model.compute.ComputationException;
import com.axioma.model.compute.DefaultErrorHandler;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import com.axioma.timeseries.EntityRollForward;
import com.axioma.timeseries.returns.AssetReturnCalculator;
import com.axioma.timeseries.returns.AssetReturnStrategy;
import com.axioma.timeseries.returns.ExchangeRateProvider;
import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.ADataMasterProviderDAO;
import com.bravivex.portfolioprecision.dbdao.PortfolioInfo;
import com.bravivex.portfolioprecision.providers.Provider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Computes the reference value an account needs to run a workspace, always in the workspace base
 * currency. When the portfolio info asks for roll forward, a specific reference value is first
 * carried over from the last stored portfolio.
 */
public class AccountReferenceValueUtils
{
	/**
	 * @param dctx
	 * @param account
	 * @return The reference value of the given account required to run a workspace, or 0 if the
	 * 	account has no portfolio info from a data master provider.
	 */
	static double getAccountReferenceValue(IDataController dctx, Account account) {
		Provider provider = account.getProvider();
		if (provider != null && provider instanceof ADataMasterProviderDAO) {
			Map<String,PortfolioInfo> map = ((ADataMasterProviderDAO)provider).getPortfolioInfoMap();
			String folioId = account.getIdentity();
			// Accounts whose identity has no entry in the provider's portfolio info map, and
			// accounts from other providers, get 0.
			if (map.containsKey(folioId)) {	
				PortfolioInfo rfInfo = map.get(folioId);
				return getAccountReferenceValue(dctx, rfInfo, account.getWorkspace());
			}
		}
		return 0;
	}
	/**
	 * @param dctx
	 * @param rfInfo
	 * @param ws
	 * @return The reference value of the given account on a particular reval date required to run a workspace.
	 */
	public static double getAccountReferenceValue(IDataController dctx, PortfolioInfo rfInfo, Workspace ws) {
			AbstractPortfolio newFolio = rfInfo.getNewFolio();
			if (rfInfo.isRollForward()) {
				// Holdings in UnitType.NUMBER skip the roll-forward step, so the new folio's
				// reference value is computed as loaded.
				if (!newFolio.getHoldings().getUnitType().equals(UnitType.NUMBER))
					setRollForwardReferenceValue(newFolio.getName(), rfInfo.getNewDate(), dctx, 
							rfInfo.getCalc(), rfInfo.getCurrency(), newFolio, rfInfo.getRollForwardLimit(), ws);
			} 
			// Runs after the roll-forward step, which may have changed newFolio's reference value
			// type and specific value.
			return getReferenceValue(dctx, ws, newFolio, rfInfo.getNewDate(), rfInfo);
	}
	
	/**
	 * Computes the reference value of the portfolio in the workspace base currency.
	 * @param pf the portfolio
	 * @param jdate date of the prices and exchange rates
	 * @param rfInfo portfolio info; its AssetReturnCalculator (if any) gives the asset return strategy
	 * 	and the ExchangeRateProvider for the fx rates
	 */
	private static double getReferenceValue(IDataController dc, Workspace ws, AbstractPortfolio pf, LocalDate jdate, PortfolioInfo rfInfo) {
		CurrencyAttribute exchrate = null;
		// With a calculator, its provider supplies the rates. Without one, the stored "Exchange
		// Rate" attribute for the date is used, and a provider built with the roll-forward limit
		// is the fallback when that attribute is absent.
		if (rfInfo.getCalc() != null) {
			ExchangeRateProvider fxRatesProv = rfInfo.getCalc().getExchangeRateProvider();
			exchrate = fxRatesProv.getExchangeRates(jdate);
		} else {
			exchrate = dc.getCurrencyAttribute("Exchange Rate", jdate);
			if (exchrate == null)
			{
				ExchangeRateProvider fxRates = new ExchangeRateProvider(dc, rfInfo.getRollForwardLimit());
				exchrate = fxRates.getExchangeRates(jdate);
			}
		}
		Currency curr = new Currency(ws.getBaseCurrencyCode(), null);
		// Only share-based portfolios need prices; weight- and currency-based ones use exchange
		// rates alone, and any other portfolio type yields 0.
		if (pf instanceof ShareBasedPortfolio) {
			ShareBasedPortfolio spf = (ShareBasedPortfolio)pf;
			Attribute<CurrencyValue> price = null;
			// The workspace default price group is used only if it exists and the user can read
			// it; otherwise "market.Price" is used. Without a calculator, GROSS_RETURN is the
			// strategy for rolling prices forward.
			if (ws.getDefaultPriceGroup()!=null) {
				String defaultPriceGrpId = ws.getDefaultPriceGroup().getIdentity();
				boolean grpExists = dc.attributeExists(defaultPriceGrpId);
				boolean canReadGrp = dc.userCanReadAttribute(defaultPriceGrpId);
				if(grpExists && canReadGrp)
					price = (Attribute<CurrencyValue>) EntityRollForward.getPriceAttribute(dc, defaultPriceGrpId, rfInfo.getCalc() == null ? AssetReturnStrategy.GROSS_RETURN : rfInfo.getCalc().getAssetReturnStrategy(), pf.getAssets(), jdate, rfInfo.getRollForwardLimit()).getRollForwardObject();
			}
			if (price == null)
				price = (Attribute<CurrencyValue>) EntityRollForward.getPriceAttribute(dc, "market.Price", rfInfo.getCalc() == null ? AssetReturnStrategy.GROSS_RETURN : rfInfo.getCalc().getAssetReturnStrategy(), pf.getAssets(), jdate, rfInfo.getRollForwardLimit()).getRollForwardObject();
			
			// The lenient handler collects errors instead of stopping, and the next call turns
			// them into a single exception.
			DefaultErrorHandler errorHandler = DefaultErrorHandler.getLenientErrorHandler();
			CurrencyValue cv = spf.getReferenceValue(price, curr, exchrate, errorHandler);
			throwIfComputationErrors(errorHandler);
			return cv.getValue();
		} else if (pf instanceof WeightBasedPortfolio) {
			WeightBasedPortfolio wpf = (WeightBasedPortfolio)pf;
			CurrencyValue cv = wpf.getReferenceValue(curr, exchrate);
			return cv.getValue();
		} else if (pf instanceof CurrencyBasedPortfolio) {
			CurrencyBasedPortfolio cpf = (CurrencyBasedPortfolio)pf;
			CurrencyValue cv = cpf.getReferenceValue(curr, exchrate);
			return cv.getValue();
		} else 	return 0.0d;
	} // getReferenceValue
	
	/**
	 * Throws a RuntimeException whose message joins each error message and then its exceptions'
	 * messages, one per line. Returns normally when there are no errors.
	 */
	private static void throwIfComputationErrors(DefaultErrorHandler errorHandler)
			{
				List<ComputationError> errors = errorHandler.getErrors();
				if (errors != null && errors.size() > 0) {
					
					String message = "";
					
					for (ComputationError error : errors)
					{
						
						String tmp = (message.isEmpty() ? error.getMessage() : (System.lineSeparator() + error.getMessage()));
						
						message += tmp;
						
						List<RuntimeException> exceptions = error.getExceptions();
						
						if (exceptions != null && exceptions.size() > 0) {
							
							for (Exception exception : exceptions)
							{
								message += (System.lineSeparator() + exception.getMessage());
							}
							
						}
						
					}
					
					throw new RuntimeException(message);
				}
			}
	
	/**
	 * Looks up the stored portfolio with the same name on the new date (or, within the
	 * roll forward limit, the latest earlier date). If its effective reference value type is not
	 * NET_VALUE, the new folio gets the specific reference value:
	 * 
	 * newReferenceValue = oldReferenceValue  + newNetValue  - oldNetValue
	 * 
	 * otherwise the new folio keeps a NET_VALUE reference value type.
	 * 
	 * @param calc - AssetReturnCalculator (to get the asset return strategy and the
	 *            ExchangeRateProvider for the fx rates)
	 * @param newFolio - portfolio being loaded for this account
	 */
	private static void setRollForwardReferenceValue(String folioId, LocalDate newDate, IDataController dc, AssetReturnCalculator calc, Currency currency, AbstractPortfolio newFolio, int rollForwardLimit, Workspace ws)
	{
		AbstractPortfolio folio = dc.getPortfolio(folioId, newDate);
		// A rollForwardLimit of 0 means no earlier date is searched, so the calculator is only
		// required when looking back.
		if (folio == null && rollForwardLimit != 0){
			Preconditions.checkNotNull(calc, "AssetReturnCalculator cannot be null"); // if no date then a calculator must exist
			// A negative limit passes null as the start of the date range.
			LocalDate lookBackDate = rollForwardLimit > 0 ? newDate.minusDays(rollForwardLimit) : null;
			SortedSet<LocalDate> dates = dc.getPortfolioDateRange(folioId, lookBackDate, newDate);
			if (!dates.isEmpty()) {
				// Takes the latest stored date in the window; for example, limit 5 with the 10th
				// as the new date searches the 5th through the 10th.
				folio = dc.getPortfolio(folioId, dates.last());
			}
		}
		// If no stored portfolio is found, newFolio is left unchanged.
		if (folio != null) {
			if (folio.getEffectiveReferenceValueType() != ReferenceValueType.NET_VALUE) {

				String priceAttrName = "market.Price";
				if (ws.getDefaultPriceGroup()!=null) {
					String defaultPriceGrpId = ws.getDefaultPriceGroup().getIdentity();
					boolean grpExists = dc.attributeExists(defaultPriceGrpId);
					boolean canReadGrp = dc.userCanReadAttribute(defaultPriceGrpId);
					if(grpExists && canReadGrp)
						priceAttrName = defaultPriceGrpId;
				}
				ExchangeRateProvider fxRatesProv = calc != null ? calc.getExchangeRateProvider() : new ExchangeRateProvider(dc, rollForwardLimit);
				AssetReturnStrategy returnStrategy = calc != null ? calc.getAssetReturnStrategy() : AssetReturnStrategy.GROSS_RETURN;
				// get price and exchange rates for old folio
				Attribute<CurrencyValue> prices =
						(Attribute<CurrencyValue>) EntityRollForward.getPriceAttribute(dc, priceAttrName, returnStrategy, folio.getAssets(), folio.getDate(), rollForwardLimit).getRollForwardObject();
				CurrencyAttribute exchangeRates = fxRatesProv.getExchangeRates(folio.getDate());
				// compute ref value and net value for old folio
				DefaultErrorHandler errorHandler = DefaultErrorHandler.getLenientErrorHandler();
				CurrencyValue oldRefValue = folio.computeReferenceValue(prices, currency, exchangeRates, errorHandler);
				throwIfComputationErrors(errorHandler);
				errorHandler = DefaultErrorHandler.getLenientErrorHandler();
				CurrencyValue oldNetValue = folio.computeReferenceValue(prices, currency, exchangeRates, ReferenceValueType.NET_VALUE, errorHandler);
				throwIfComputationErrors(errorHandler);
				// get price and exchange rates for new folio
				SortedSet<Asset> restrictSet = Sets.newTreeSet(); // union of new and old assets
				// Prices on the new date cover the assets of both folios.
				restrictSet.addAll(Sets.union(folio.getAssets(), newFolio.getAssets()));
				prices =
						(Attribute<CurrencyValue>) EntityRollForward.getPriceAttribute(dc, priceAttrName, returnStrategy, restrictSet, newDate, rollForwardLimit).getRollForwardObject();
				exchangeRates = fxRatesProv.getExchangeRates(newDate);
				// compute new net value
				errorHandler = DefaultErrorHandler.getLenientErrorHandler();
				CurrencyValue newNetValue = newFolio.computeReferenceValue(prices, currency, exchangeRates, ReferenceValueType.NET_VALUE, errorHandler);
				throwIfComputationErrors(errorHandler);

				// Example: old reference 100, old net 80 and new net 95 give a new reference of
				// 115, so the 20 gap between reference and net value carries over.
				CurrencyValue newRefValue = new CurrencyValue(currency, oldRefValue.getValue() + newNetValue.getValue() - oldNetValue.getValue());
				// A result of zero, a negative result or anything up to 1e-06 aborts with a
				// ComputationException instead of being stored. For example, old reference 100,
				// old net 80 and new net -25 give -5.
				if (newRefValue.getValue() <= 1e-06)
				{
					final String msg = String.format("net weight decreased from [%g] to [%g] which means the reference value changed from [%g] to [%g]",
							oldNetValue.getValue(),
							newNetValue.getValue(),
							oldRefValue.getValue(),
							newRefValue.getValue());

					throw new ComputationException(msg, Collections.emptyList());
				}
				newFolio.setSpecificReferenceValue(newRefValue);
				newFolio.setReferenceValueType(null);
			} else { // old folio reference value is NET_VALUE so keep it that way in the new folio
				newFolio.setReferenceValueType(ReferenceValueType.NET_VALUE);
			}
		}
	}
}
