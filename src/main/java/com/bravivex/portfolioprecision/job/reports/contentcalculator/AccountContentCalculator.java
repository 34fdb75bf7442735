/*
 * Supplies a ContentCalculator with account-specific inputs read from one Account: holdings,
 * benchmark, alpha and price groups, date, beta group, and reference and benchmark sizes. Each
 * constructor stores the account, and optionally an override risk model, before resolving beta and
 * sizes, because both resolution steps read those fields. Risk model lookups prefer the override
 * over the account's own model. The alpha-factor risk totals run over the union of held and
 * benchmark assets.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.Workspace;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class AccountContentCalculator extends ContentCalculator {
	private Account account_;
	/**
	 * This 0.0 default is always replaced, because every constructor calls initializeInitialSizes.
	 */
	private Double initialReferenceSize_ = 0.0;
	private Double initialBenchmarkSize_ = 0.0;
	/**
	 * Only the third constructor sets this field; while it is null, getRiskmodel falls back to the
	 * account's model.
	 */
	private RiskModel riskmodel_;
	private static final Logger LOG = Logger.getLogger(AccountContentCalculator.class);
	
	public AccountContentCalculator(Account account, Collection<Asset> assetsToReport, Group beta, Double initialReferenceSize,
			Double initialBenchmarSize, Double riskAversion, Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		super(assetsToReport, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
		account_ = account;
		initializeBeta(beta);
		initializeInitialSizes(initialReferenceSize, initialBenchmarSize);
	}

	public AccountContentCalculator(Account account, Group beta, Double initialReferenceSize, Double initialBenchmarSize,
			Double riskAversion, Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		super(riskAversion, alphaFactor, probabilityLevel, idAssetMap);
		account_ = account;
		initializeBeta(beta);
		initializeInitialSizes(initialReferenceSize, initialBenchmarSize);
	}
	
	public AccountContentCalculator(Account account, Group beta, Double initialReferenceSize, Double initialBenchmarSize,
			Double riskAversion, Double alphaFactor, Double probabilityLevel,RiskModel riskmodel, AssetMap idAssetMap) {
		super(riskAversion, alphaFactor, probabilityLevel, idAssetMap);
		account_ = account;
		// This field must be assigned before initializeBeta runs, because initializeBeta checks
		// for the beta group through getRiskmodel().
		this.riskmodel_=riskmodel;
		initializeBeta(beta);
		initializeInitialSizes(initialReferenceSize, initialBenchmarSize);
	}

	/**
	 * A null reference size falls back to the account's own reference size. A null benchmark size
	 * falls back to the resolved reference size. For example, (null, null) with an account
	 * reference size of 1,000,000 sets both sizes to 1,000,000.
	 */
	private void initializeInitialSizes(Double initialReferenceSize, Double initialBenchmarSize) {
		if (initialReferenceSize == null)
			initialReferenceSize_ = getAccount().getReferenceSize();
		else
			initialReferenceSize_ = initialReferenceSize;
		if (initialBenchmarSize == null)
			initialBenchmarkSize_ = initialReferenceSize_;
		else
			initialBenchmarkSize_ = initialBenchmarSize;
	}

	private void initializeBeta(Group beta) {	
		// When no beta is given and the account has a risk model, the group "<id>.Historical Beta"
		// is used if it exists in the workspace of getRiskmodel(); otherwise the name
		// "<id>.Historic Beta" is used. The id always comes from the account's model, and the
		// final lookup uses the account's workspace. In every other case the given beta, possibly
		// null, is set as is.
		if (beta == null && account_.getRiskModel() != null) {
			String riskModelId = account_.getRiskModel().getIdentity();
			String betaId = null;
			if(getRiskmodel().getWorkspace().getGroup(riskModelId + "." + "Historical Beta")!=null)
				betaId = riskModelId + "." + "Historical Beta";
			else 
				betaId =riskModelId + "." + "Historic Beta";
			setBetaGroup(account_.getWorkspace().getGroup(betaId));
		}else
			setBetaGroup(beta);
	}

	public Account getAccount() {
		return account_;
	}

	public Workspace getWorkspace() {
		return getAccount().getWorkspace();
	}

	protected Group getAlphaGroup() {
		return account_.getAlphaGroup();
	}

	public Group getPriceGroup() {
		return account_.getPriceGroup();
	}

	public Group getBenchmark() {
		return account_.getBenchmark();
	}

	public RiskModel getRiskmodel() {
		return riskmodel_!=null? riskmodel_:account_.getRiskModel();
	}

	public Double getBenchmarkSize() {
		return initialBenchmarkSize_;
	}

	protected Date getDate() {
		return getAccount().getDate();
	}

	/**
	 * The Account itself serves as the holdings.
	 */
	public Holdings getHoldings() {
		return getAccount();
	}

	public Double getReferenceSize() {
		return initialReferenceSize_;
	}
	
	@Override
	public Double getAlphaFactorTotalRisk(){
		// A new set is built so that adding benchmark assets leaves the holdings' own collection
		// untouched. Assets held and also in the benchmark appear once.
		HashSet<Asset> baseSet = new HashSet<Asset>(getHoldings().getAssets());
		if(getBenchmark() != null){
			baseSet.addAll(getBenchmark().getAssets());
		}
		return getAlphaFactorTotalRisk(baseSet);
	}

	@Override
	public Double getAlphaFactorActiveTotalRisk() {
    // Any failure here is logged and returned as NaN. The total-risk variant above lets exceptions
    // propagate instead.
    try{
    		final HashSet<Asset> baseSet = new HashSet<Asset>(this.getHoldings().getAssets());
    		if(getBenchmark() != null) {
    			baseSet.addAll(getBenchmark().getAssets());
    		}
    		return getAlphaFactorActiveTotalRisk(baseSet);
    } catch (final Exception ex) {
    	LOG.error("An error ocurred during the calculation, NaN is returned", ex);
    	return Double.NaN;
    }
	}

}
