/*
 * Computes each asset's period return between two dates from the database's cumulative-return
 * attribute and writes it into the workspace group "Period Return". calculateCumulativeReturns
 * first loads the currency-convergence data and both dates' exchange-rate attributes into fields.
 * getNextPeriodCurrencyReturn then reads those fields for each asset, so they must be set before
 * it runs. Warnings about skipped currency adjustments build up in a list read through
 * getWarnings, and unloadProvider clears state and must be called last.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.flatfilereader.dbmeta.model.CurrencyConvergenceMetaData;
import com.axioma.idatacontroller.IDataController;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.helper.CurrencyConvergenceFileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

@Deprecated
public class CumulativeReturnsFromDatabaseProvider
{
	private IDataController dctx_;
	private LocalDate currPdDate_;
	private LocalDate nextPdDate_;
	private Workspace ws_; 
	private CurrencyAttribute currPdExchRateAtt_;
	private CurrencyAttribute nextPdExchRateAtt_;
	private Currency numeraire_;
	
	/**
	 * Collects messages across calls; unloadProvider nulls it, after which getWarnings returns
	 * null.
	 */
	List<String> warnings = new ArrayList<String>();
	
	/**
	 * Keyed by the old currency code. It is replaced by whatever map the convergence file helper
	 * returns, which may be null; the lookup checks for that.
	 */
	Map<String, CurrencyConvergenceMetaData> currencyConvInfoMap_ = new HashMap<String, CurrencyConvergenceMetaData>(); 
	
	@Deprecated
	public  CumulativeReturnsFromDatabaseProvider(Workspace ws, IDataController dctx, 
	        List<String> rskmdls,
			LocalDate currPdDate, LocalDate nextPdDate)
	{
		ws_ = ws; 	
		dctx_ = dctx;
		currPdDate_ = currPdDate;
		nextPdDate_ = nextPdDate;
		// Resolves the base currency from the workspace code; every exchange rate below is divided
		// by this currency's rate.
		numeraire_ = dctx_.getCurrency(ws_.getBaseCurrencyCode());
	}
	
	void calculateCumulativeReturns(Set<Asset> assetdsdtoToBeUpdated)
	{
		// Order matters: the convergence map and both exchange-rate attributes must be set before
		// the loop calls getNextPeriodCurrencyReturn.
		getConvergenceRateInformation(); 
		currPdExchRateAtt_ = dctx_.getCurrencyAttribute("Exchange Rate",  currPdDate_);
		nextPdExchRateAtt_ = dctx_.getCurrencyAttribute("Exchange Rate", nextPdDate_);
	
		Attribute<CurrencyValue> currPdAtt = (Attribute<CurrencyValue>)dctx_.getAttribute("market.Cumulative Return", currPdDate_, assetdsdtoToBeUpdated);
		Attribute<CurrencyValue> nextPdAtt = (Attribute<CurrencyValue>)dctx_.getAttribute("market.Cumulative Return", new LocalDate(nextPdDate_), assetdsdtoToBeUpdated);
		
		SortedSet<Asset> currPdAssetsDto = currPdAtt.getAssets();
		SortedSet<Asset> nextPdAssetsDto =  nextPdAtt.getAssets();
		
		for (Asset assetdto: currPdAssetsDto)
		{
			// Only assets with a cumulative return on both dates get a period return. The others
			// are skipped without a warning, and so are symbols not found in the workspace.
			if (!nextPdAssetsDto.contains(assetdto)) 
			{
				continue;
			}
			
			com.bravivex.portfolioprecision.Asset asset = ws_.getAsset(assetdto.getSymbol());
			if (asset == null)
			{
				 continue;
			}
			
			CurrencyValue cv1 = (CurrencyValue) currPdAtt.get(assetdto);
			CurrencyValue cv2 = (CurrencyValue) nextPdAtt.get(assetdto);
			
			/**
			 * Cumulative return is a percent. CumRtn = 0.2345 means 23.45%
			 * We will work with the decimals. i.e 0.2345 (unless explicitly needed)
			 */
			double cumrtn1 = (Double)cv1.getValue();
			double cumrtn2 = (Double)cv2.getValue();
			
			double nextPeriodCurrencyReturn = getNextPeriodCurrencyReturn(cv1, cv2, asset.getIdentity());
			/**
			 * nextPeriodReturn = {cumrtn2/cumrtn1}*nextPeriodCurrencyReturn -1 
			 * Period Return is in decimals  0.0131 means 1.31%
			 */
			double periodReturn = (cumrtn2/cumrtn1)*nextPeriodCurrencyReturn - 1.0d;
			// Worked example: cumrtn1 1.10, cumrtn2 1.12 and a currency factor of 1.0 give
			// 1.12/1.10 - 1 ≈ 0.0182, which is stored as this asset's composition.
			ws_.getGroup("Period Return").setComposition(asset, periodReturn);
		}
	}
	
	private void getConvergenceRateInformation()
	{
		CurrencyConvergenceFileHelper currencyConvUtil = new CurrencyConvergenceFileHelper();		
		String convergenceFileWarning = currencyConvUtil.readCurrencyConvergenceFile();		
		// An empty string means reading the file produced no warning.
		if (convergenceFileWarning.length() > 0)
		{
			warnings.add(convergenceFileWarning);
		}		
		
		this.currencyConvInfoMap_ = currencyConvUtil.getCurrencyConvergenceMap();	
	}
	
	private String getDateString(LocalDate dt)
	{
		return dt.toString(DateTimeFormat.forPattern("yyyyMMdd"));
	}
	
	/**
	 * @param assetId -- an ID of the asset for which currency return is calculated (used in warnings) 
	 */
	private double  getNextPeriodCurrencyReturn(CurrencyValue cv1, CurrencyValue cv2, 
			String assetId)
	{
		// 1.0 is the neutral factor. It is returned when the currency changed without matching
		// convergence data, so the period return then reflects the cumulative returns alone.
		double nextPeriodCurrencyReturn = 1.0d;
		String currentPdCurrencyCode = cv1.getCurrency().getID();  // e.g. ITL
		String nextPdCurrencyCode =  cv2.getCurrency().getID(); // e.g. EUR
		
		boolean currencyCodeChanged = !(currentPdCurrencyCode.equals(nextPdCurrencyCode));
		
		double convergenceRateChange = 1.0d;
		// A currency change is accepted only when the map has an entry for the old code whose new
		// ISO code equals the new code. Its ratio then scales the old-period rate.
		if (currencyCodeChanged)
		{
			CurrencyConvergenceMetaData convergenceInfo = null; 
			
			if (currencyConvInfoMap_ != null)
			{
				convergenceInfo = currencyConvInfoMap_.get(currentPdCurrencyCode); // e.g. ITL				
			}
			
			/**
			 * The convergence info must exists with new ISO code equal to the new currency code (nextPdCurrencyCode)
			 * e.g. ITL - > EUR
			 */
			if (convergenceInfo == null || 
					(!convergenceInfo.getNewIsoCode().equals(nextPdCurrencyCode)))
			{
				String message = "Currency Return not included in Period Return for asset " +assetId
						+ " because its currency code changed from "  
						+ cv1.getCurrency()
						+ " to " + cv2.getCurrency() 
						+ " and there is no convergence information"; 
				
				warnings.add(message);
				
				return nextPeriodCurrencyReturn; 
			}
			/**
			 * Then the conversion
			 */
			convergenceRateChange = convergenceInfo.getRatio();			
		}
		
		// Each rate is the asset currency's rate divided by the base currency's rate on its own
		// date. Example: old rate 2.0, new rate 1.0 and ratio 0.5 give 1.0/(2.0*0.5) = 1.0.
		// Without a code change the ratio stays 1.0.
		Double currPeriodExchangeRate = (Double)currPdExchRateAtt_.get(cv1.getCurrency())/(Double)currPdExchRateAtt_.get(numeraire_);
		
		Double nextPeriodExchangeRate = (Double)nextPdExchRateAtt_.get(cv2.getCurrency())/(Double)nextPdExchRateAtt_.get(numeraire_);
		
		 nextPeriodCurrencyReturn = (nextPeriodExchangeRate)/(currPeriodExchangeRate*convergenceRateChange);

		return nextPeriodCurrencyReturn; 
	}

	
	List<String> getWarnings()
	{
		return warnings;
	}

	/**
	 * Releases references, and warnings and the convergence map are cleared and then nulled. A
	 * second call therefore throws, and getWarnings returns null afterwards.
	 */
	void unloadProvider() 
	{
		dctx_ = null;
		currPdDate_ = null;
		nextPdDate_ = null;
		ws_ = null;
		currPdExchRateAtt_ = null;
		nextPdExchRateAtt_ = null;
		warnings.clear(); warnings = null;
		
		currencyConvInfoMap_.clear(); currencyConvInfoMap_ = null;
	}
	
	
}
