/*
 * Account-based content calculator that reports each asset's share of total risk and of active
 * risk. The constructors pass straight through to AccountContentCalculator. The two ratio methods
 * combine the asset's exposure with its marginal contribution, getMCTR or getMCAR, and scale the
 * product by the matching total risk.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskModel;

import java.util.Collection;

public class AccountCompositeDetailsContentCalculator extends AccountContentCalculator {

	public AccountCompositeDetailsContentCalculator(Account account,Collection<Asset> assetsToReport, Group beta,
			Double initialReferenceSize, Double initialBenchmarSize, Double riskAversion, Double alphaFactor,
			Double probabilityLevel, AssetMap idAssetMap) {
		super(account,assetsToReport, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, probabilityLevel,idAssetMap);
	}

	public AccountCompositeDetailsContentCalculator(Account account, Group beta, Double initialReferenceSize,
			Double initialBenchmarSize, Double riskAversion, Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		super(account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
	}

	public AccountCompositeDetailsContentCalculator(Account account, Group beta, Double initialReferenceSize,
			Double initialBenchmarSize, Double riskAversion, Double alphaFactor, Double probabilityLevel,RiskModel riskmodel, AssetMap idAssetMap) {
		super(account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, probabilityLevel,riskmodel, idAssetMap);
	}

	@Override
	public Double getRiskRatio(Asset security) {
		// Computes exposure times marginal contribution divided by total risk. For example,
		// exposure 0.2, MCTR 0.05 and total risk 0.1 give 0.1. A zero total risk gives Infinity or
		// NaN rather than an exception.
		return super.getExposure(security) * getMCTR(security) / getTotalRisk();
	}

	@Override
	public Double getActiveRiskRatio(Asset security) {
		try {
			// Computes active weight (exposure minus benchmark exposure) times MCAR, divided by
			// total active risk. It returns NaN when there is no benchmark or when any step
			// throws.
			if (getBenchmark() != null)
				return (getExposure(security) - getBenchmarkExposure(security)) * getMCAR(security)
						/ getTotalActiveRisk();
			return Double.NaN;
		} catch (Exception ex) {
			return Double.NaN;
		}
	}

}
