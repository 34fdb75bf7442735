/*
 * Turns each element inside an OBJECTIVE_TERMS block into an ObjectiveTermDTO on the strategy DTO
 * shared with the other strategy handlers, keyed by its objective-term-id attribute and typed by
 * mapping the element's local name to an ObjectiveTerm subclass. Nested FACTORS, FACTOR_REF and
 * METAGROUP_REF elements are skipped, so only the term elements themselves register. When
 * OBJECTIVE_TERMS closes, resetHandler is called and other end tags are ignored. The static
 * getObjectiveTermClass does the name-to-class lookup and can be called without a handler
 * instance.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.objectives.CustomNetTaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.ExpectedReturnTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeBuyCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeSellCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GoldmanSachsShortfallTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearBuyTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearLongTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxLiabilityTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SimpleObjectiveTermHandler extends WorkspaceElementHandler {

    /**
     * Shared with the caller; terms added here are what objective term references are later
     * checked against through containsObjectiveTerm.
     */
    private SimpleStrategyHandler.StrategyDTO strategyDTO_;

    SimpleObjectiveTermHandler(BaseHandler bh, SimpleStrategyHandler.StrategyDTO st) {
        super(bh);
        strategyDTO_ = st;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (qName.equals("OBJECTIVE_TERMS")) {
            super.resetHandler();
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
        Attributes atts) throws SAXException {
        // skip children of objective terms (factors and metagroup references)
        Set <String> objectiveTermChildren = new HashSet<>();
        objectiveTermChildren.add("FACTORS");
        objectiveTermChildren.add("FACTOR_REF");
        objectiveTermChildren.add("METAGROUP_REF");
        // Any name outside the three skipped children counts as a term, so an unrecognised element
        // name reaches getObjectiveTermClass and its IllegalArgumentException propagates out of
        // startElement instead of being skipped.
        boolean isAObjectiveTermElement = !objectiveTermChildren.contains(localName);

        if (isAObjectiveTermElement) {
            String id = atts.getValue("objective-term-id");
            // The type lookup runs before the DTO is added, so an unknown element type stops here
            // without adding anything to the strategy DTO.
            strategyDTO_.addObjectiveTerm(new SimpleStrategyHandler.ObjectiveTermDTO(id,
                getObjectiveTermClass(localName)));
        }
    }

    /**
     * Maps an element name to its term class by exact, case-sensitive equals; only the class is
     * returned, no instance is created. For example, "FIXED_CHARGE_BUY_COST" returns
     * FixedChargeBuyCostTerm.class, while "risk" in lower case throws. A null argument fails with
     * NullPointerException at the first equals call.
     */
    static Class <? extends ObjectiveTerm> getObjectiveTermClass(String objectiveTermType)
            throws IllegalArgumentException {

        Class <? extends ObjectiveTerm> objectiveTermClass;

        if (objectiveTermType.equals("EXPECTED_RETURN")) {
            objectiveTermClass = ExpectedReturnTerm.class;

        } else if (objectiveTermType.equals("LINEAR_LONG")) {
            objectiveTermClass = LinearLongTerm.class;

        } else if (objectiveTermType.equals("LINEAR_SHORT")) {
            objectiveTermClass = LinearShortTerm.class;

        } else if (objectiveTermType.equals("LINEAR_BUY")) {
            objectiveTermClass = LinearBuyTerm.class;

        } else if (objectiveTermType.equals("LINEAR_SELL")) {
            objectiveTermClass = LinearSellTerm.class;

        } else if (objectiveTermType.equals("LINEAR_TRANSACTION_COST")) {
            objectiveTermClass = LinearTransactionCostTerm.class;

        } else if (objectiveTermType.equals("LINEAR")) {
            // LINEAR is tested after LINEAR_LONG and the other LINEAR_ names, but equals compares
            // whole strings, so the branch order does not change the result.
            objectiveTermClass = LinearTerm.class;

        } else if (objectiveTermType.equals("LINEAR_SHORTSELL")) {
            objectiveTermClass = LinearShortSellTerm.class;

        } else if (objectiveTermType.equals("MARKET_IMPACT")) {
            objectiveTermClass = MarketImpactTerm.class;

        } else if (objectiveTermType.equals("GENERIC_MARKET_IMPACT")) {
            objectiveTermClass = GenericMarketImpactTerm.class;

        } else if (objectiveTermType.equals("RISK")) {
            objectiveTermClass = RiskTerm.class;

        } else if (objectiveTermType.equals("ROBUST")) {
            objectiveTermClass = RobustTerm.class;

        } else if (objectiveTermType.equals("TAX_GAINS")) {
            objectiveTermClass = TaxGainsTerm.class;

        } else if (objectiveTermType.equals("TAX_LIABILITY")) {
            objectiveTermClass = TaxLiabilityTerm.class;

        } else if (objectiveTermType.equals("TRANSACTION_COST")) {
            objectiveTermClass = TransactionCostTerm.class;

        } else if (objectiveTermType.equals("VARIANCE")) {
            objectiveTermClass = VarianceTerm.class;

        } else if (objectiveTermType.equals("FIXED_CHARGE_TRANSACTION_COST")) {
            objectiveTermClass = FixedChargeTransactionCostTerm.class;

        } else if (objectiveTermType.equals("FIXED_CHARGE_BUY_COST")) {
            objectiveTermClass = FixedChargeBuyCostTerm.class;

        } else if (objectiveTermType.equals("FIXED_CHARGE_SELL_COST")) {
            objectiveTermClass = FixedChargeSellCostTerm.class;

        } else if (objectiveTermType.equals("GS_SHORTFALL")) {
            objectiveTermClass = GoldmanSachsShortfallTerm.class;

        } else if (objectiveTermType.equals("TAX_GENERIC")) {
            // The element name TAX_GENERIC maps to CustomNetTaxGainsTerm, not to a class named
            // after it.
            objectiveTermClass = CustomNetTaxGainsTerm.class;

        } else {
            // Every other name throws. The message puts the type straight after the colon with no
            // space, e.g. "invalid objective term type:FOO".
            throw new IllegalArgumentException("invalid objective term type:"+objectiveTermType);
        }
        return objectiveTermClass;
    }
}
