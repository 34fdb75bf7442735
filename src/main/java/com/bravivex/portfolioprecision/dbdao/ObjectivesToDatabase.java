/*
 * Builds 7.x ObjectiveTerm values from the in-house optimization objective terms, going the other
 * way from ObjectivesFromDatabase.convertObjectiveTermTo6x. The entry method tests the term's
 * runtime class, picks the matching ObjectiveTermType and delegates to a private helper. Each
 * helper creates a new ObjectiveTerm whose name is the source term's identity and whose properties
 * come from the matching ConvertFromObjective method. The linear variants share one helper and the
 * fixed-charge variants share another, with the group reference and type supplied by the caller.
 * The class keeps no state, so calls do not depend on each other.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.model.strategy.ObjectiveTerm;
import com.axioma.model.strategy.ObjectiveTermType;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.modelutils.strategy.ConvertFromObjective;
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

/**
 * No fields and only the default constructor, so the result depends on the argument alone.
 */
class ObjectivesToDatabase
{
    /**
     * Returns a new 7.x term, or null when the argument matches none of the listed classes; a null
     * argument also returns null, since instanceof is false for null. Branches are tested top to
     * bottom and the first instanceof that holds wins. So if one of these classes extends another,
     * the subclass must be tested earlier or it is converted with its parent's type.
     */
    protected ObjectiveTerm convertObjectiveTermTo7x(com.bravivex.portfolioprecision.optimization.ObjectiveTerm ot)
    {
        if (ot instanceof ExpectedReturnTerm) {
            return convertExpectedReturnTerm((ExpectedReturnTerm) ot);
        }
        else if (ot instanceof LinearLongTerm) {
            LinearLongTerm llt = (LinearLongTerm) ot;
            ReferencedElement re = llt.getGroup();
            // Each linear variant reads its own group through its concrete getGroup() before
            // calling the shared convertLinearTerm; only the type passed differs, e.g. LINEAR_LONG
            // here and LINEAR_SHORT in the next branch.
            return convertLinearTerm(llt, re, ObjectiveTermType.LINEAR_LONG);
        }
        else if (ot instanceof LinearShortTerm) {
            LinearShortTerm llt = (LinearShortTerm) ot;
            ReferencedElement re = llt.getGroup();
            return convertLinearTerm(llt, re, ObjectiveTermType.LINEAR_SHORT);
        }
        else if (ot instanceof LinearBuyTerm) {
            LinearBuyTerm llt = (LinearBuyTerm) ot;
            ReferencedElement re = llt.getGroup();
            return convertLinearTerm(llt, re, ObjectiveTermType.LINEAR_BUY);
        }
        else if (ot instanceof LinearSellTerm) {
            LinearSellTerm llt = (LinearSellTerm) ot;
            ReferencedElement re = llt.getGroup();
            return convertLinearTerm(llt, re, ObjectiveTermType.LINEAR_SELL);
        }
        else if (ot instanceof LinearTransactionCostTerm) {
            // Linear transaction cost terms use their own helper and ConvertFromObjective method
            // rather than convertLinearTerm, and this branch is tested before the plain LinearTerm
            // one.
            return convertLinearTransactionCostTerm((LinearTransactionCostTerm) ot);
        }
        else if (ot instanceof LinearTerm) {
            LinearTerm llt = (LinearTerm) ot;
            ReferencedElement re = llt.getGroup();
            // Tested after the long, short, buy, sell and transaction-cost branches, so those
            // classes reach their own branches first even if they are also instances of
            // LinearTerm.
            return convertLinearTerm(llt, re, ObjectiveTermType.LINEAR);
        }
        else if (ot instanceof LinearShortSellTerm) {
            LinearShortSellTerm llt = (LinearShortSellTerm) ot;
            ReferencedElement re = llt.getGroup();
            return convertLinearTerm(llt, re, ObjectiveTermType.LINEAR_SHORTSELL);
        }
        else if (ot instanceof MarketImpactTerm) {
            return convertMarketImpactTerm((MarketImpactTerm) ot);
        }
        else if (ot instanceof GenericMarketImpactTerm) {
            return convertGenericMarketImpactTerm((GenericMarketImpactTerm) ot);
        }
        else if (ot instanceof RiskTerm) {
            return convertRiskTerm((RiskTerm) ot);
        }
        else if (ot instanceof RobustTerm) {
            return convertRobustTerm((RobustTerm) ot);
        }
        else if (ot instanceof TaxGainsTerm) {
            return convertTaxGainsTerm((TaxGainsTerm) ot);
        }
        else if (ot instanceof CustomNetTaxGainsTerm) {
            return convertCustomNetTaxGainsTerm((CustomNetTaxGainsTerm) ot);
        }
        else if (ot instanceof TaxLiabilityTerm) {
            return convertTaxLiabilityTerm((TaxLiabilityTerm) ot);
        }
        else if (ot instanceof TransactionCostTerm) {
            return convertTransactionCostTerm((TransactionCostTerm) ot);
        }
        else if (ot instanceof VarianceTerm) {
            return convertVarianceTerm((VarianceTerm) ot);
        }
        else if (ot instanceof FixedChargeTransactionCostTerm) {
            FixedChargeTransactionCostTerm llt = (FixedChargeTransactionCostTerm) ot;
            ReferencedElement re = llt.getGroup();
            // The three fixed-charge variants mirror the linear ones: the group is read from the
            // concrete class, and convertFixedChargeTerm receives FIXED_CHARGE_TRANSACTION_COST,
            // FIXED_CHARGE_BUY_COST or FIXED_CHARGE_SELL_COST.
            return convertFixedChargeTerm(llt, re, ObjectiveTermType.FIXED_CHARGE_TRANSACTION_COST);
        }
        else if (ot instanceof FixedChargeBuyCostTerm) {
            FixedChargeBuyCostTerm llt = (FixedChargeBuyCostTerm) ot;
            ReferencedElement re = llt.getGroup();
            return convertFixedChargeTerm(llt, re, ObjectiveTermType.FIXED_CHARGE_BUY_COST);
        }
        else if (ot instanceof FixedChargeSellCostTerm) {
            FixedChargeSellCostTerm llt = (FixedChargeSellCostTerm) ot;
            ReferencedElement re = llt.getGroup();
            return convertFixedChargeTerm(llt, re, ObjectiveTermType.FIXED_CHARGE_SELL_COST);
        }
        else if (ot instanceof GoldmanSachsShortfallTerm) {
            return convertGSTransactionCostTerm((GoldmanSachsShortfallTerm) ot);
        }
        // Reached only when no branch matched, so callers must handle a null result.
        return null;
    }

    private ObjectiveTerm convertExpectedReturnTerm(ExpectedReturnTerm objTerm)
    {
        // Pairs the source identity with the fixed EXPECTED_RETURN type and the properties from
        // ConvertFromObjective. The single-type helpers below follow the same pattern, each with
        // its own type constant.
        ObjectiveTerm term = new ObjectiveTerm(objTerm.getIdentity(), ObjectiveTermType.EXPECTED_RETURN,
                (ConvertFromObjective.convertExpectedReturnTerm(objTerm)));
        return term;
    }

    /**
     * Serves every linear variant except transaction cost. The caller supplies both the group and
     * the type, so a new linear variant needs a new dispatch branch but no new helper. The group
     * arrives already read from the concrete class and is forwarded with the term to
     * ConvertFromObjective.convertLinearTerm.
     */
    private ObjectiveTerm convertLinearTerm(com.bravivex.portfolioprecision.optimization.ObjectiveTerm objTerm,
            ReferencedElement re, ObjectiveTermType type)
    {
        ObjectiveTerm term = new ObjectiveTerm(objTerm.getIdentity(), type,
                (ConvertFromObjective.convertLinearTerm(objTerm, re)));
        return term;
    }

    private ObjectiveTerm convertLinearTransactionCostTerm(LinearTransactionCostTerm lt)
    {
        ObjectiveTerm term = new ObjectiveTerm(lt.getIdentity(), ObjectiveTermType.LINEAR_TRANSACTION_COST,
                (ConvertFromObjective.convertLinearTransactionCostTerm(lt)));
        return term;
    }

    private ObjectiveTerm convertMarketImpactTerm(MarketImpactTerm mit)
    {
        ObjectiveTerm term = new ObjectiveTerm(mit.getIdentity(), ObjectiveTermType.MARKET_IMPACT,
                (ConvertFromObjective.convertMarketImpactTerm(mit)));
        return term;
    }

    private ObjectiveTerm convertGenericMarketImpactTerm(GenericMarketImpactTerm gmit)
    {
        ObjectiveTerm term = new ObjectiveTerm(gmit.getIdentity(), ObjectiveTermType.GENERIC_MARKET_IMPACT,
                (ConvertFromObjective.convertGenericMarketImpactTerm(gmit)));
        return term;
    }

    private ObjectiveTerm convertRiskTerm(RiskTerm rt)
    {
        ObjectiveTerm term = new ObjectiveTerm(rt.getIdentity(), ObjectiveTermType.RISK,
                (ConvertFromObjective.convertRiskTerm(rt)));
        return term;
    }

    private ObjectiveTerm convertRobustTerm(RobustTerm rt)
    {
        ObjectiveTerm term = new ObjectiveTerm(rt.getIdentity(), ObjectiveTermType.ROBUST,
                (ConvertFromObjective.convertRobustTerm(rt)));
        return term;
    }

    private ObjectiveTerm convertTaxGainsTerm(TaxGainsTerm tgt)
    {
        ObjectiveTerm term = new ObjectiveTerm(tgt.getIdentity(), ObjectiveTermType.TAX_GAINS,
                (ConvertFromObjective.convertTaxGainsTerm(tgt)));
        return term;
    }

    private ObjectiveTerm convertCustomNetTaxGainsTerm(CustomNetTaxGainsTerm tgt)
    {
        ObjectiveTerm term = new ObjectiveTerm(tgt.getIdentity(), ObjectiveTermType.CUSTOM_NET_TAX_GAINS,
                (ConvertFromObjective.convertCustomNetTaxGainsTerm(tgt)));
        return term;
    }

    private ObjectiveTerm convertTaxLiabilityTerm(TaxLiabilityTerm tlt)
    {
        ObjectiveTerm term = new ObjectiveTerm(tlt.getIdentity(), ObjectiveTermType.TAX_LIABILITY,
                (ConvertFromObjective.convertTaxLiabilityTerm(tlt)));
        return term;
    }

    private ObjectiveTerm convertTransactionCostTerm(TransactionCostTerm tct)
    {
        ObjectiveTerm term = new ObjectiveTerm(tct.getIdentity(), ObjectiveTermType.TRANSACTION_COST,
                (ConvertFromObjective.convertTransactionCostTerm(tct)));
        return term;
    }

    private ObjectiveTerm convertVarianceTerm(VarianceTerm vt)
    {
        ObjectiveTerm term = new ObjectiveTerm(vt.getIdentity(), ObjectiveTermType.VARIANCE,
                (ConvertFromObjective.convertVarianceTerm(vt)));
        return term;
    }

    /**
     * Same shape as convertLinearTerm: the caller-chosen type is stored on the new term, and
     * ConvertFromObjective.convertFixedChargeTerm builds its properties from the term and its
     * group.
     */
    private ObjectiveTerm convertFixedChargeTerm(com.bravivex.portfolioprecision.optimization.ObjectiveTerm ot,
            ReferencedElement re, ObjectiveTermType type)
    {
        ObjectiveTerm term = new ObjectiveTerm(ot.getIdentity(), type,
                (ConvertFromObjective.convertFixedChargeTerm(ot, re)));
        return term;
    }

    /**
     * Despite its name, produces a GS_SHORTFALL term, with properties from
     * ConvertFromObjective.convertGSTransactionCostTerm.
     */
    private ObjectiveTerm convertGSTransactionCostTerm(GoldmanSachsShortfallTerm gstct)
    {
        ObjectiveTerm term = new ObjectiveTerm(gstct.getIdentity(), ObjectiveTermType.GS_SHORTFALL,
                (ConvertFromObjective.convertGSTransactionCostTerm(gstct)));

        return term;
    }
}
