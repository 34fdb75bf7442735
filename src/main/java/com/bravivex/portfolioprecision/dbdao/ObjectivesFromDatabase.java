/*
 * Converts 7.x strategy objectives and objective terms into the in-house 6.x Strategy, and passes
 * the values a term's properties refer to on to the StrategyFromDatabase helpers. The caller
 * supplies the workspace, warnings list, provider and load-element multimap, and the instance
 * shares them rather than owning them. Every conversion appends its messages to the same warnings
 * list, and every preview passes the same workspace, provider and multimap along. Objective-level
 * conversion collects term weights and hands them to ConvertToObjective.convertObjective, while
 * term-level conversion picks one ConvertToObjective method per ObjectiveTermType.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.model.strategy.Objective;
import com.axioma.model.strategy.ObjectiveTerm;
import com.axioma.model.strategy.ObjectiveTermType;
import com.axioma.model.strategy.ObjectiveTermValue;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.modelutils.strategy.ConvertToObjective;
import com.bravivex.portfolioprecision.modelutils.strategy.StrategyConstants;
import com.bravivex.portfolioprecision.modelutils.strategy.TargetType;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

class ObjectivesFromDatabase
{
    private final Workspace ws;
    /**
     * Caller-owned list that grows with every conversion and is never cleared here, so messages
     * from earlier calls stay in it.
     */
    private final List<String> warnings;
    private final ADataMasterProviderDAO provider;
    /**
     * Passed unchanged to each StrategyFromDatabase helper in previewObjectiveTerm and never read
     * by this class.
     */
    private final Multimap<String, String> loadElements;

    /**
     * Stores the references as given, with no copy and no null check, so the caller and this
     * instance see each other's changes to the list and multimap.
     */
    public ObjectivesFromDatabase(Workspace ws, List<String> warnings, ADataMasterProviderDAO provider,
            Multimap<String, String> loadElements)
    {
        this.ws = ws;
        this.warnings = warnings;
        this.provider = provider;
        this.loadElements = loadElements;
    }

    /**
     * Converts a 7.x objective into a 6.x objective.
     * 
     * @param obj7x A 7.x objective instance
     * @param strategy The owner 6.x Strategy instance which is being converted
     */
    protected void convertObjectiveTo6x(Objective obj7x, Strategy strategy)
    {
        // A LinkedHashMap keeps terms in the order getObjectiveTerms returns them. If two entries
        // share a name, the later weight wins but the key keeps its first position: A=0.5, B=1.0,
        // A=2.0 yields {A=2.0, B=1.0}.
        Map<String, Double> terms = Maps.newLinkedHashMap();
        for (ObjectiveTermValue objValue : obj7x.getObjectiveTerms()) {
            terms.put(objValue.getTerm().getName(), objValue.getWeight());
        }

        // The target is mapped to a TargetType through its toString() text, and the name and
        // active flag pass across unchanged; any returned warnings are appended to the shared
        // list.
        warnings.addAll(ConvertToObjective.convertObjective(obj7x.getName(), TargetType.getTargetType(obj7x.getTarget()
                .toString()), obj7x.isActive(), terms, strategy, false));

    }

    /**
     * Reads each reference-like property of a 7.x term and hands its value, via
     * StrategyConstants.getValue, to the StrategyFromDatabase helper for accounts, attributes or
     * risk models; no Strategy is touched and nothing is returned.
     */
    protected void previewObjectiveTerm(ObjectiveTerm ot)
    {
        // Guava's Multimap.get returns an empty collection, not null, for a missing key, so an
        // absent property reaches getValue as an empty collection.
        Multimap<String, String> props = ot.getProperties();
        StrategyFromDatabase.addMissingAccounts(StrategyConstants.getValue(props.get("qualification")), ws, provider,
                loadElements);

        StrategyFromDatabase.addMissingAttributes(StrategyConstants.getValue(props.get("alpha-group")), ws, provider,
                loadElements, false);
        StrategyFromDatabase.addMissingAttributes(StrategyConstants.getValue(props.get("buy-market-impact-group")), ws,
                provider, loadElements, false);
        StrategyFromDatabase.addMissingAttributes(StrategyConstants.getValue(props.get("sell-market-impact-group")), ws,
                provider, loadElements, false);
        StrategyFromDatabase.addMissingAttributes(StrategyConstants.getValue(props.get("generic-market-impact-group")),
                ws, provider, loadElements, false);
        // benchmark-ref is the only attribute reference passed with true as the last argument; the
        // others pass false.
        StrategyFromDatabase.addMissingAttributes(StrategyConstants.getValue(props.get("benchmark-ref")), ws, provider,
                loadElements, true);
        StrategyFromDatabase.addMissingAttributes(StrategyConstants.getValue(props.get("group-ref")), ws, provider,
                loadElements, false);
        // riskmodel-ref goes to addMissingRiskModels instead of addMissingAttributes.
        StrategyFromDatabase.addMissingRiskModels(StrategyConstants.getValue(props.get("riskmodel-ref")), ws, provider,
                loadElements);
        StrategyFromDatabase.addMissingAttributes(StrategyConstants.getValue(props.get("buy-group-ref")), ws, provider,
                loadElements, false);
        StrategyFromDatabase.addMissingAttributes(StrategyConstants.getValue(props.get("sell-group-ref")), ws, provider,
                loadElements, false);
    }

    /**
     * Converts a 7.x ObjectiveTerm into a 6.x ObjectiveTerm.
     * 
     * @param ot A 7.x ObjectiveTerm instance
     * @param strategy The owner 6.x Strategy instance which is being converted
     */
    @SuppressWarnings("deprecation")
    protected void convertObjectiveTermTo6x(ObjectiveTerm ot, Strategy strategy)
    {
        String id = ot.getName();
        ObjectiveTermType type = ot.getType();
        Multimap<String, String> props = ot.getProperties();

        // At most one branch runs, chosen by equality with the term type. A type not listed adds
        // no warning and leaves the strategy unchanged. The type must be non-null, because equals
        // is called on it.
        if (type.equals(ObjectiveTermType.EXPECTED_RETURN))
            warnings.addAll(ConvertToObjective.convertExpectedReturnTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.MARKET_IMPACT))
            warnings.addAll(ConvertToObjective.convertMarketImpactTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.GENERIC_MARKET_IMPACT))
            warnings.addAll(ConvertToObjective.convertGenericMarketImpactTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.RISK))
            warnings.addAll(ConvertToObjective.convertRiskTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.ROBUST))
            warnings.addAll(ConvertToObjective.convertRobustTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.TAX_GAINS))
            warnings.addAll(ConvertToObjective.convertTaxGainsTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.CUSTOM_NET_TAX_GAINS))
            warnings.addAll(ConvertToObjective.convertCustomNetTaxGainsTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.TAX_LIABILITY))
            warnings.addAll(ConvertToObjective.convertTaxLiabilityTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.TRANSACTION_COST))
            warnings.addAll(ConvertToObjective.convertTransactionCostTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.VARIANCE))
            warnings.addAll(ConvertToObjective.convertVarianceTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.LINEAR))
            warnings.addAll(ConvertToObjective.convertLinearTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.LINEAR_LONG))
            warnings.addAll(ConvertToObjective.convertLinearLongTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.LINEAR_SHORT))
            warnings.addAll(ConvertToObjective.convertLinearShortTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.LINEAR_BUY))
            warnings.addAll(ConvertToObjective.convertLinearBuyTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.LINEAR_SELL))
            warnings.addAll(ConvertToObjective.convertLinearSellTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.LINEAR_TRANSACTION_COST))
            warnings.addAll(ConvertToObjective.convertLinearTransactionTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.LINEAR_SHORTSELL))
            warnings.addAll(ConvertToObjective.convertLinearShortSellTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.FIXED_CHARGE_TRANSACTION_COST))
            warnings.addAll(ConvertToObjective.convertFixedChargeTransactionCostTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.FIXED_CHARGE_BUY_COST))
            warnings.addAll(ConvertToObjective.convertFixedChargeBuyCostTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.FIXED_CHARGE_SELL_COST))
            warnings.addAll(ConvertToObjective.convertFixedChargeSellCostTerm(strategy, id, props));
        else if (type.equals(ObjectiveTermType.GS_SHORTFALL))
            warnings.addAll(ConvertToObjective.convertGSShortfallTerm(strategy, id, props));
    }
}
