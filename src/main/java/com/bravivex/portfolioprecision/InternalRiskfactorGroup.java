package com.bravivex.portfolioprecision;

import java.util.Date;
import java.util.Set;

public final class InternalRiskfactorGroup extends RiskfactorGroup implements InternalRef
{
	/**
	 * Passes every argument, including skipDays and factorType, unchanged to RiskfactorGroup.
	 */
	InternalRiskfactorGroup(FactorRiskModel frm, String id, String desc, Date d, int skipDays, Set<Asset> assets,	String factorType)
	{
		super(frm, id, desc, d, skipDays, assets, factorType);
	}	//	FactorRiskModel, String, String, Date, int, Set<Asset>, String.
}	//	class InternalRiskfactorGroup.
