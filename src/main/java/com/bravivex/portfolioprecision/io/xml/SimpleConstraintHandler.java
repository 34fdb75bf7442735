/*
 * Collects the constraint list of a strategy while a SAX parser streams the CONSTRAINTS section of
 * a workspace document. startElement turns each top-level constraint tag and its constraint-id
 * attribute into a ConstraintDTO that it appends to the shared StrategyDTO. It uses
 * readingConstraintType_ as a one-slot marker so that nested elements are skipped until the
 * matching end tag clears it. endElement clears that marker, and on the closing CONSTRAINTS tag it
 * calls the inherited resetHandler. The handler must start receiving events after the CONSTRAINTS
 * start tag, since getConstraintClass would reject that tag as an unknown constraint type.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.constraints.AfterTransactionCostBudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitCustomNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTaxLiabilityConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdSellTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the children of a CONSTRAINTS element and registers one ConstraintDTO per top-level
 * constraint element with strategyDTO_. Only the element name and the constraint-id attribute are
 * captured. Other attributes and all nested content are ignored.
 */
class SimpleConstraintHandler extends WorkspaceElementHandler {

    /**
     * Set once by the constructor and never reassigned here, so each registered constraint lands
     * in the StrategyDTO the caller passed in, in document order.
     */
    private SimpleStrategyHandler.StrategyDTO strategyDTO_;

    /**
     * Local name of the constraint element currently open, or null between constraints. While it
     * is set, every nested start tag is skipped, so only the outermost element of each constraint
     * is registered.
     */
    private String readingConstraintType_;

    /**
     * Neither argument is checked. A null str fails only later, with a NullPointerException at the
     * first addConstraint call, and an empty CONSTRAINTS section never reaches that call.
     */
    SimpleConstraintHandler(BaseHandler wh, SimpleStrategyHandler.StrategyDTO str) {
        super(wh);
        strategyDTO_ = str;
    }

    /**
     * For a LIMIT_HOLDING element with constraint-id c1 and one child element, the first call sets
     * the marker to LIMIT_HOLDING and adds a DTO of c1 and LimitHoldingConstraint. The child's
     * start tag then returns at the guard, and its end tag matches neither branch of endElement.
     * Only the closing LIMIT_HOLDING tag clears the marker, so the next sibling is registered as a
     * new constraint.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        // Without this early return, children of a constraint would be looked up as constraint
        // types and rejected by getConstraintClass.
        if (readingConstraintType_ != null) {
            // Attributes of skipped children, including any constraint-id they carry, are never
            // read.
            return;
        }

        // This is null when the attribute is absent, and it is passed to the DTO unchanged.
        String id = atts.getValue("constraint-id");
        // The type is looked up by qualified name, but the open element is tracked by local name.
        // The two coincide only for unprefixed tags.
        readingConstraintType_ = localName;

        // An unrecognised tag throws IllegalArgumentException here, before anything is added. It
        // leaves this SAX callback unchecked and is not wrapped in a SAXException.
        Class <? extends Constraint> constraintClass = getConstraintClass(qName);

        // This line is reached only after the lookup succeeds, so a registered DTO never has a
        // null class, though its id may be null. If the lookup throws, the marker has already been
        // set to the rejected tag's local name. Duplicate ids are not detected here and are passed
        // on as they are.
        strategyDTO_.addConstraint(new SimpleStrategyHandler.ConstraintDTO(id, constraintClass));
    }

    /**
     * The container test uses qName, but the marker test uses localName, the same name
     * startElement stored. A prefixed constraint tag is therefore still closed correctly even
     * though it would have been looked up by its prefixed name.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // The container check comes first, so closing CONSTRAINTS returns control through
        // resetHandler even if a constraint is still marked open.
        if (qName.equals("CONSTRAINTS")) {
            // The marker is not cleared on this path, so it keeps whatever value it had when the
            // section closed. An empty CONSTRAINTS element also ends here, with no DTO added.
            resetHandler();
        } else if (localName.equals(readingConstraintType_)) {
            // End tags of nested children with other names fall through both branches and change
            // nothing.
            readingConstraintType_ = null;
        }
    }

    /**
     * Maps an XML constraint tag to its Constraint class. Matching is exact and case-sensitive. An
     * unknown name throws IllegalArgumentException carrying the name, and a null name throws
     * NullPointerException from the first equals call. Supporting a new constraint type means
     * adding a branch here. Tag names need not follow class names, as LIMIT_WEIGHTED_AVG_HOLDING
     * and LIMIT_TAX_GENERIC show.
     */
    static Class <? extends Constraint> getConstraintClass(String constraintType)
            throws IllegalArgumentException {

        // Every branch that does not throw assigns this variable, so the value returned is never
        // null.
        Class <? extends Constraint> constraintClass;

        // Comparisons run top to bottom, so GENERIC, the last entry, is found only after every
        // other tag has been tested. Because each tag appears in just one branch, the order
        // affects cost but never which class is returned.
        if (constraintType.equals("LIMIT_HOLDING")) {
            // equals compares whole strings, so a longer tag that begins with LIMIT_HOLDING, such
            // as LIMIT_HOLDING_X, does not match here and falls through to the error branch.
            constraintClass = LimitHoldingConstraint.class;
        } else if (constraintType.equals("LIMIT_EXPOSURE")) {
            constraintClass = LimitExposureConstraint.class;
        } else if (constraintType.equals("LIMIT_LONG_EXPOSURE")) {
            constraintClass = LimitLongExposureConstraint.class;
        } else if (constraintType.equals("LIMIT_SHORT_EXPOSURE")) {
            constraintClass = LimitShortExposureConstraint.class;
        } else if (constraintType.equals("LIMIT_ABSOLUTE_EXPOSURE")) {
            constraintClass = LimitAbsoluteExposureConstraint.class;
        } else if (constraintType.equals("LIMIT_LONG_HOLDING")) {
            constraintClass = LimitLongHoldingConstraint.class;
        } else if (constraintType.equals("LIMIT_SHORT_HOLDING")) {
            constraintClass = LimitShortHoldingConstraint.class;
        } else if (constraintType.equals("LIMIT_NAMES")) {
            constraintClass = LimitNamesConstraint.class;
        } else if (constraintType.equals("LIMIT_LONG_NAMES")) {
            constraintClass = LimitLongNamesConstraint.class;
        } else if (constraintType.equals("LIMIT_SHORT_NAMES")) {
            constraintClass = LimitShortNamesConstraint.class;
        } else if (constraintType.equals("LIMIT_NUM_TRADES")) {
            constraintClass = LimitNumTradesConstraint.class;
        } else if (constraintType.equals("LIMIT_NUM_BUY_TRADES")) {
            constraintClass = LimitNumBuyTradesConstraint.class;
        } else if (constraintType.equals("LIMIT_NUM_SELL_TRADES")) {
            constraintClass = LimitNumSellTradesConstraint.class;
        } else if (constraintType.equals("LIMIT_LONG_SHORT_RATIO")) {
            constraintClass = LimitLongShortRatioConstraint.class;
        } else if (constraintType.equals("LIMIT_TRADE")) {
            constraintClass = LimitTradeConstraint.class;
        } else if (constraintType.equals("LIMIT_TURNOVER")) {
            constraintClass = LimitTurnoverConstraint.class;
        } else if (constraintType.equals("THRESHOLD_BUY_TRADE")) {
            // THRESHOLD_ tags map to classes of their own, separate from LIMIT_ tags with the same
            // suffix. For example, THRESHOLD_TRADE and LIMIT_TRADE return different classes.
            constraintClass = ThresholdBuyTradeConstraint.class;
        } else if (constraintType.equals("THRESHOLD_SELL_TRADE")) {
            constraintClass = ThresholdSellTradeConstraint.class;
        } else if (constraintType.equals("THRESHOLD_TRADE")) {
            constraintClass = ThresholdTradeConstraint.class;
        } else if (constraintType.equals("THRESHOLD_LONG_HOLDING")) {
            constraintClass = ThresholdLongHoldingConstraint.class;
        } else if (constraintType.equals("THRESHOLD_SHORT_HOLDING")) {
            constraintClass = ThresholdShortHoldingConstraint.class;
        } else if (constraintType.equals("THRESHOLD_HOLDING")) {
            constraintClass = ThresholdHoldingConstraint.class;
        } else if (constraintType.equals("LIMIT_ABSOLUTE_HOLDING")) {
            constraintClass = LimitAbsoluteHoldingConstraint.class;
        } else if (constraintType.equals("LIMIT_MODEL_DEVIATION")) {
            constraintClass = LimitModelDeviationConstraint.class;
        } else if (constraintType.equals("LIMIT_WEIGHTED_AVG_HOLDING")) {
            constraintClass = LimitWeightedAvgConstraint.class;
        } else if (constraintType.equals("LIMIT_TOTAL_RISK")) {
            constraintClass = LimitTotalRiskConstraint.class;
        } else if (constraintType.equals("LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK")) {
            // This is the longest accepted tag, and it must match exactly, including every
            // underscore between the words.
            constraintClass = LimitRelativeMarginalContributionToRiskConstraint.class;
        } else if (constraintType.equals("LIMIT_TAX_LIABILITY")) {
            constraintClass = LimitTaxLiabilityConstraint.class;
        } else if (constraintType.equals("LIMIT_NET_TAX_GAINS")) {
            constraintClass = LimitNetTaxGainsConstraint.class;
        } else if (constraintType.equals("LIMIT_TAX_GENERIC")) {
                // The tag LIMIT_TAX_GENERIC selects the custom net-tax-gains class and not
                // GenericConstraint, which is returned only for the plain GENERIC tag.
                constraintClass = LimitCustomNetTaxGainsConstraint.class;
        } else if (constraintType.equals("LIMIT_NET_TAX_LOSSES")) {
            constraintClass = LimitNetTaxLossesConstraint.class;
        } else if (constraintType.equals("LIMIT_GROSS_TAX_GAINS")) {
            constraintClass = LimitGrossTaxGainsConstraint.class;
        } else if (constraintType.equals("LIMIT_GROSS_TAX_LOSSES")) {
            constraintClass = LimitGrossTaxLossesConstraint.class;
        } else if (constraintType.equals("LIMIT_BUY")) {
            constraintClass = LimitBuyConstraint.class;
        } else if (constraintType.equals("LIMIT_SELL")) {
            constraintClass = LimitSellConstraint.class;
        } else if (constraintType.equals("LIMIT_SHORTSELL")) {
            // This tag has no underscore between SHORT and SELL, unlike the LIMIT_SHORT_ tags
            // above it, so a tag spelled LIMIT_SHORT_SELL is rejected.
            constraintClass = LimitShortSellConstraint.class;
        } else if (constraintType.equals("BUDGET")) {
            // BUDGET and AFTER_TRANSACTION_COST_BUDGET are distinct tags with distinct classes.
            // Neither matches the other, even though one contains the other's text.
            constraintClass = BudgetConstraint.class;
        } else if (constraintType.equals("AFTER_TRANSACTION_COST_BUDGET")) {
            constraintClass = AfterTransactionCostBudgetConstraint.class;
        } else if (constraintType.equals("ROBUST")) {
            constraintClass = RobustConstraint.class;
        } else if (constraintType.equals("LIMIT_TRANSACTION_COST")) {
            constraintClass = LimitTransactionCostConstraint.class;
        } else if (constraintType.equals("LIMIT_GS_SHORTFALL")) {
            constraintClass = LimitGSShortfallConstraint.class;
        } else if (constraintType.equals("LIMIT_ISSUER_HOLDING")) {
            constraintClass = LimitIssuerHoldingConstraint.class;
        } else if (constraintType.equals("LIMIT_ISSUER_EXPOSURE")) {
            constraintClass = LimitIssuerExposureConstraint.class;
        } else if (constraintType.equals("LIMIT_ISSUER_TRADES")) {
            constraintClass = LimitIssuerTradesConstraint.class;
        } else if (constraintType.equals("LIMIT_ALMOST_LONG_TERM_GAINS")) {
            constraintClass = LimitAlmostLongTermGainsConstraint.class;
        } else if (constraintType.equals("LIMIT_MINIMUM_HOLDING_PERIOD")) {
            constraintClass = LimitMinimumHoldingPeriodConstraint.class;
        } else if (constraintType.equals("LOGICAL_OR")) {
            // LOGICAL_OR is registered like any other single constraint. Its nested children are
            // skipped by startElement's guard, so they never pass through this method.
            constraintClass = LogicalOrConstraint.class;
        } else if (constraintType.equals("GENERIC")) {
            constraintClass = GenericConstraint.class;
        } else {
            // No space follows the colon, so an unknown tag FOO yields the message "invalid
            // constraint type:FOO". Lower-case or mixed-case spellings of valid tags end here too,
            // because matching is case-sensitive.
            throw new IllegalArgumentException("invalid constraint type:" + constraintType);
        }
        // The result is a Class object only. This method creates no instance, and no constraint
        // parameters are read anywhere in this handler.
        return constraintClass;
    }
}
