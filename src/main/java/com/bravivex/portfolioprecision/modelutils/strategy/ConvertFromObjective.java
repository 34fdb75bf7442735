/*
 * Flattens optimizer objective terms into string key/value multimaps, with one static converter
 * per kind of term and no state shared between calls. Each converter builds a fresh
 * ArrayListMultimap and reads the term's getters. It writes entries through
 * writeReferencedElement, which stores a referenced element's identity, and writeProperties, which
 * drops null keys and values, so a missing setting leaves no entry rather than a null value. Where
 * an element may be a group or a set, the key is chosen by an instanceof Group test. Risk and
 * variance terms then append their selected factors, using the strategy's workspace to pick the
 * key for each factor.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SelectedFactors;
import com.bravivex.portfolioprecision.optimization.objectives.CustomNetTaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.ExpectedReturnTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GoldmanSachsShortfallTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxLiabilityTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

public class ConvertFromObjective {
	
	/**
	 * Writes the alpha group, qualification and period; each one that is null is skipped, so a
	 * term with none of them set yields an empty map.
	 */
	public static Multimap<String, String> convertExpectedReturnTerm(ExpectedReturnTerm objTerm) {
		Multimap<String,String> props = ArrayListMultimap.create();

		writeReferencedElement(props, "alpha-group", objTerm.getAlphaGroup());	
		writeReferencedElement(props, "qualification", objTerm.getQualification());
		writeProperties(props, "period", objTerm.getPeriod());
		
		return props;
	}

	public static Multimap<String,String> convertLinearTerm(ObjectiveTerm objTerm, ReferencedElement re) {
		Multimap<String,String> props = ArrayListMultimap.create();
		
		// A Group is written under group-ref and any other element under set-ref; a null re also
		// takes the else branch but writeReferencedElement then writes nothing.
		if (re instanceof Group)
		    writeReferencedElement(props,"group-ref",re);
		else
		    writeReferencedElement(props,"set-ref",re);
		writeReferencedElement(props, "qualification", objTerm.getQualification());
		writeProperties(props, "period", objTerm.getPeriod());

		return props;
	}
	
	
	public static Multimap<String,String> convertLinearTransactionCostTerm(LinearTransactionCostTerm lt) {
		Multimap<String,String> props = ArrayListMultimap.create();
		
		// The buy and sell sides are classified independently, so one term can produce, for
		// example, buy-group-ref together with sell-set-ref.
		ReferencedElement re = lt.getBuyGroup();
		ReferencedElement re2 = lt.getSellGroup();
		if (re instanceof Group)
		    writeReferencedElement(props,"buy-group-ref",re);
		else
		    writeReferencedElement(props,"buy-set-ref",re);

		if (re2 instanceof Group)
		    writeReferencedElement(props,"sell-group-ref",re2);
		else
		    writeReferencedElement(props,"sell-set-ref",re2);
		
		writeReferencedElement(props, "qualification", lt.getQualification());
		writeProperties(props, "period", lt.getPeriod());
		
		return props;		
	}
	
	public static Multimap<String,String> convertMarketImpactTerm(MarketImpactTerm mit) {
		Multimap<String, String> props = ArrayListMultimap.create();
		
		writeReferencedElement(props, "buy-market-impact-group", mit.getBuyImpactGroup());
		writeReferencedElement(props, "sell-market-impact-group", mit.getSellImpactGroup());
		// getType().toString() is not guarded, so a null type throws NullPointerException and the
		// qualification and period are never written.
		writeProperties(props, "market-impact-type", mit.getType().toString());
		writeReferencedElement(props, "qualification", mit.getQualification());
		writeProperties(props, "period", mit.getPeriod());
		
		return props;
	}
	
	public static Multimap<String,String> convertGenericMarketImpactTerm(GenericMarketImpactTerm gmit) {
		Multimap<String, String> props = ArrayListMultimap.create();
		
		writeReferencedElement(props, "generic-market-impact-group", gmit.getImpactGroup());
		// The lambdas are written with Double.toString, so 0.5 becomes "0.5" and 1.0 becomes
		// "1.0"; both weights are always present.
		writeProperties(props, "weight-on-buys", Double.toString(gmit.getLambdaBuy()));
		writeProperties(props, "weight-on-sells", Double.toString(gmit.getLambdaSell()));
		writeProperties(props, "market-impact-type", gmit.getType().toString());
		writeReferencedElement(props, "qualification", gmit.getQualification());
		writeProperties(props, "period", gmit.getPeriod());
		
		return props;
	}
		
	
	public static Multimap<String,String> convertRiskTerm(RiskTerm rt) {
		Multimap<String,String> props = ArrayListMultimap.create();
		
		writeReferencedElement(props, "benchmark-ref", rt.getBenchmark());
		writeReferencedElement(props, "riskmodel-ref", rt.getRiskModel());
		writeReferencedElement(props, "risk-uncertainty-model-ref", rt.getRiskUncertaintyModel());

		ReferencedElement re = rt.getGroup();
		if (re instanceof Group)
		    writeReferencedElement(props,"group-ref",re);
		else
		    writeReferencedElement(props,"set-ref",re);

		// A weight of exactly 1.0 is left out, so a missing factor-weight key stands for 1.0 in
		// this output; 0.75 writes "0.75", and because the test is exact, 0.9999999 is still
		// written.
		if (rt.getFactorWeight() != 1.0)
			writeProperties(props, "factor-weight", Double.toString(rt.getFactorWeight()));

		if (rt.getSpecificWeight() != 1.0)
			writeProperties(props, "specific-weight", Double.toString(rt.getSpecificWeight()));

		writeReferencedElement(props, "qualification", rt.getQualification());

		writeProperties(props, "period", rt.getPeriod());
		
		// Factors go last. Each factor adds one more value under its key, because the multimap
		// keeps every value rather than replacing earlier ones.
		writeSelectedFactors(props,rt);

		return props;
	}
	
	/**
	 * The three guards return early for a term that is not SelectedFactors, a null list or an
	 * empty list, so the workspace is only looked up when there is at least one factor to write.
	 */
	private static void writeSelectedFactors(Multimap<String,String> props, ObjectiveTerm oterm) {
		if (!(oterm instanceof SelectedFactors)) return;
		if (((SelectedFactors)oterm).getSelectedFactors() == null) return;
		if (((SelectedFactors)oterm).getSelectedFactors().size() <= 0) return;

		Workspace ws = oterm.getStrategy().getWorkspace();
		List<String> selectedfactors = ((SelectedFactors)oterm).getSelectedFactors();
		// With factors ["A","B"] where only B is a workspace metagroup, the map gets
		// riskmodel-group-factor=A and riskmodel-metagroup-factor=B; a factor listed twice is
		// written twice.
		for (String selectedfactor : selectedfactors) {
			// factors known as metagroups in the workspace are written under their own key
			if (ws.getMetagroup(selectedfactor) != null)
				writeProperties(props,"riskmodel-metagroup-factor",selectedfactor);
			else
				writeProperties(props, "riskmodel-group-factor", selectedfactor);
		}
	}

	public static Multimap<String,String> convertRobustTerm(RobustTerm rt) {
		Multimap<String,String> props = ArrayListMultimap.create();
		
		// Kappa is unboxed through doubleValue() without a null check, so a null kappa throws
		// before any other entry is written.
		writeProperties(props, "kappa", Double.toString(rt.getKappa().doubleValue()));
		writeReferencedElement(props, "base-set", rt.getBaseAssetSet());
		writeReferencedElement(props, "benchmark-ref", rt.getBenchmark());
		writeReferencedElement(props, "alpha-group", rt.getAlphaGroup());
		writeReferencedElement(props, "alpha-uncertainty-model-ref", rt.getAlphaUncertaintyModel());

		writeReferencedElement(props, "qualification", rt.getQualification());
		writeProperties(props, "period", rt.getPeriod());
		
		return props;
	}
	
	public static Multimap<String,String> convertTaxGainsTerm(TaxGainsTerm tgt) {
		Multimap<String,String> props = ArrayListMultimap.create();
		
		// The flag is always written, as "true" or "false", because Boolean.toString never returns
		// null.
		writeProperties(props, "weighted", Boolean.toString(tgt.isWeighted()));
		
		return props;
	}
	
	public static Multimap<String, String> convertCustomNetTaxGainsTerm(CustomNetTaxGainsTerm tgt) {
		Multimap<String, String> props = ArrayListMultimap.create();
		
		// All four tax-rate coefficients are always written; unlike most converters, no
		// qualification or period is included.
		writeProperties(props, "ltg-coeff", Double.toString(tgt.getLongTermGainTaxRate()));
		writeProperties(props, "ltl-coeff", Double.toString(tgt.getLongTermLossTaxRate()));
		writeProperties(props, "stg-coeff", Double.toString(tgt.getShortTermGainTaxRate()));
		writeProperties(props, "stl-coeff", Double.toString(tgt.getShortTermLossTaxRate()));
		
		return props;
	}
	
	/**
	 * Always returns an empty multimap, since no property of the term is read.
	 */
	public static Multimap<String, String> convertTaxLiabilityTerm(TaxLiabilityTerm tlt) {
		Multimap<String, String> props = ArrayListMultimap.create();
		
		return props;
	}
	
	public static Multimap<String,String> convertTransactionCostTerm(TransactionCostTerm tct) {
		Multimap<String, String> props = ArrayListMultimap.create();
		
		// Only the base set, qualification and period are written; each is skipped when null.
		writeReferencedElement(props, "base-set", tct.getBaseAssetSet());
		writeReferencedElement(props, "qualification", tct.getQualification());
		writeProperties(props, "period", tct.getPeriod());
		
		return props;
	}
	
	/**
	 * Writes the same keys in the same order as convertRiskTerm, including the 1.0 weight omission
	 * and the selected-factor handling.
	 */
	public static Multimap<String,String> convertVarianceTerm(VarianceTerm vt) {
		Multimap<String,String> props = ArrayListMultimap.create();

		writeReferencedElement(props, "benchmark-ref", vt.getBenchmark());
		writeReferencedElement(props, "riskmodel-ref", vt.getRiskModel());
		writeReferencedElement(props, "risk-uncertainty-model-ref", vt.getRiskUncertaintyModel());

		ReferencedElement re = vt.getGroup();
		if (re instanceof Group)
		    writeReferencedElement(props,"group-ref",re);
		else
		    writeReferencedElement(props,"set-ref",re);

		if (vt.getFactorWeight() != 1.0)
			writeProperties(props, "factor-weight", Double.toString(vt.getFactorWeight()));

		if (vt.getSpecificWeight() != 1.0)
			writeProperties(props, "specific-weight", Double.toString(vt.getSpecificWeight()));

		writeReferencedElement(props, "qualification", vt.getQualification());

		writeProperties(props, "period", vt.getPeriod());
		
		writeSelectedFactors(props,vt);

		return props;
	}
	
	/**
	 * Uses the same group-or-set choice and trailing qualification and period as
	 * convertLinearTerm.
	 */
	public static Multimap<String, String> convertFixedChargeTerm(ObjectiveTerm ot, ReferencedElement re) {
		Multimap<String, String> props = ArrayListMultimap.create();

		if (re instanceof Group)
		    writeReferencedElement(props,"group-ref",re);
		else
		    writeReferencedElement(props,"set-ref",re);
		writeReferencedElement(props, "qualification", ot.getQualification());
		writeProperties(props, "period", ot.getPeriod());

		return props;
	}
	
	/**
	 * Only the base set and the model reference are written; this converter adds no qualification
	 * or period.
	 */
	public static Multimap<String, String> convertGSTransactionCostTerm(GoldmanSachsShortfallTerm gstct) {
		Multimap<String, String> props = ArrayListMultimap.create();

		writeReferencedElement(props, "base-set", gstct.getBaseAssetSet());
		writeReferencedElement(props, "gssmodel-ref", gstct.getGoldmanSachsShortfallModel());

		return props;
	}
	
	/**
	 * A null key or value is ignored without error. A repeated key adds another value after the
	 * existing ones instead of replacing them.
	 */
	public static void writeProperties(Multimap<String,String> props, String key, String value) {
		if (key == null || value == null)
			return;
		props.put(key,value);
	}
	
	/**
	 * A null element is skipped. Otherwise its identity is passed to writeProperties, so an
	 * element whose identity is null also writes nothing.
	 */
	public static void writeReferencedElement(Multimap<String,String> props, String key, ReferencedElement re) {
		if (re == null) 
			return;
		writeProperties(props, key, re.getIdentity());
	}
}
