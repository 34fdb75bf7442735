/*
 * Converts parsed strategy properties, held as string multimaps keyed by attribute name, into
 * objective terms and objectives on a Strategy. Each term kind has a convert method that creates
 * the term under the given id and hands it to its setter. Each setter first applies default
 * weight, qualification and period through setCommonObjectiveProperties. It then resolves the
 * kind's own named references against the strategy's workspace in a fixed order and stops at the
 * first failure. convertObjective later fetches already converted terms from the strategy by name
 * and weights them into one objective, so terms must be converted before any objective that names
 * them. The variance and risk setters share two helpers: collectSelectedFactors filters factor
 * names for factor risk models, and createRum builds a risk uncertainty model when the workspace
 * has none under the referenced name.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.optimization.Objective;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.Strategy;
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
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxLiabilityTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Turns parsed strategy properties into objectives and objective terms on a Strategy. Each
 * convertX method builds a new term of its kind and passes it to the matching setX method. Each
 * setX method takes the strategy from the term itself, so it can also reconfigure an existing
 * term. Every setter catches IllegalArgumentException, records two warnings, destroys the term and
 * returns. The returned list is empty on success and is the only way a failure is reported.
 * NumberFormatException is an IllegalArgumentException, so a malformed number is handled the same
 * way as a bad reference.
 */
public class ConvertToObjective {
    /**
     * Builds an objective named objName from a map of term names to weights and attaches it to the
     * strategy. An unknown term name is skipped with a warning and the objective is still built
     * from the rest. A term the objective refuses discards the whole objective.
     */
    public static List<String> convertObjective(String objName, TargetType objTarget, boolean isActive, Map<String, Double> objTerms,
            Strategy strategy, boolean throwOnError) {
        // Both checks run before the Objective is created. A null name or target therefore throws
        // NullPointerException to the caller, with nothing to clean up and no warnings returned.
        Preconditions.checkNotNull(objName, "objective name");
        Preconditions.checkNotNull(objTarget, "target");

        // One list serves the whole call. Each unknown term name adds one entry and the loop goes
        // on, while a refused term adds two entries and ends the call.
        List<String> warnings = Lists.newArrayList();

        
        String target = objTarget.toString();
        // The objective exists from this point on, before any term is validated, so any failure
        // path after this must destroy it.
        Objective obj = new Objective(strategy, objName, null);
        // The target's toString must match an Objective.Target constant name exactly. Otherwise
        // valueOf throws IllegalArgumentException, which is outside the try and reaches the
        // caller.
        obj.setTarget(Objective.Target.valueOf(target));
        // Terms are added in the order the map's key set iterates. That order also fixes the order
        // of the warnings and which terms were already added when one is refused.
        Iterator<String> it = objTerms.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next();
            Double weight = objTerms.get(name);
            // Terms are found by name on the strategy, not built here, so each name in objTerms
            // should already have been converted with that id. The lookup happens before the try,
            // so ot is known when the catch reports it.
            ObjectiveTerm ot = strategy.getObjectiveTerm(name);
            try {
                // An unresolved name is not fatal. With terms a, b and missing, a and b are added,
                // one warning names missing, and the objective can still be activated.
                if (ot == null) {
                    String errorMsg = "invalid reference to objective term: " + name;
                    warnings.add(errorMsg);
                } else {
                  // A term listed with a null weight counts with weight 1.0.
                  obj.addObjectiveTerm(ot, (weight == null) ? 1.0 : weight.doubleValue());
                }
            }
            catch (IllegalArgumentException e) {
              // Example: if the third of four terms is refused, the first two were already added.
              // The whole objective is destroyed, the fourth name is never looked at, and these
              // two entries follow any earlier unknown-name warnings.
              warnings.add("error creating Objective: " + e.getMessage());
              warnings.add("destroying objective : " + ot.getIdentity());
              obj.destroy();
              // Returning here keeps a destroyed objective from being made active.
              return warnings;
            }
        }
        if (isActive) {
          // Activation happens only after every term was added, and only when isActive is set.
          // Otherwise the strategy's active objective is left as it was.
          strategy.setActiveObjective(obj);
        }
        // A non-empty result does not by itself mean the objective was discarded, because unknown
        // term names leave warnings on an objective that was kept and possibly activated.
        return warnings;
    }
    
    public static List<String> convertGSShortfallTerm(Strategy strategy, String id, Multimap<String, String> props) {
        // The term is created before any property is read, and the caller gets no reference to it.
        // Success or failure shows only in the returned warnings, and on failure the setter
        // destroys this same instance.
        GoldmanSachsShortfallTerm gstct = new GoldmanSachsShortfallTerm(strategy, id, null);
        return setGSShortfallTermProperties(gstct, props);
    }
    
    /**
     * Both base-set and gssmodel-ref are optional, but a name that does not resolve destroys the
     * term.
     */
    public static List<String> setGSShortfallTermProperties(GoldmanSachsShortfallTerm gstct, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = gstct.getStrategy();
        try {
          // Common settings go first, so a bad default-weight or qualification destroys the term
          // before base-set or gssmodel-ref is read.
          setCommonObjectiveProperties(strategy, props, gstct);
          
          // base set
          String base = StrategyConstants.getValue(props.get("base-set"));
          // base-set is looked up only among asset sets. A group with that name is not considered.
          if (base != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(base);
              if (as == null)
              {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("base-set", base));
              }
            gstct.setBaseAssetSet(as);
          }
          
          // The lookups run in order, so when both base-set and gssmodel-ref are bad, only the
          // base-set failure is reported.
          String model = StrategyConstants.getValue(props.get("gssmodel-ref"));
          if (model != null) {
              GoldmanSachsShortfallModel gstcm = strategy.getWorkspace().getGoldmanSachsShortfallModel(model);
              if (gstcm == null) {
                  throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("gssmodel-ref", model)); 
              }
              gstct.setGoldmanSachsShortfallModel(gstcm);
          }
        } catch (IllegalArgumentException e) {
          // The exception's message becomes the first warning, and for reference errors it is the
          // text built by handleFatalInvalidReference. The second warning names the term's
          // identity.
          warnings.add("error creating goldman sachs transaction cost objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + gstct.getIdentity());
          // Destroying the term also discards every setting applied before the failure.
          gstct.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertFixedChargeSellCostTerm(Strategy strategy, String id, Multimap<String, String> props) {
        FixedChargeSellCostTerm lt = new FixedChargeSellCostTerm(strategy, id, null);
        return setFixedChargeSellCostTermProperties(lt, props);
    }
    
    /**
     * Configures a fixed-charge sell cost term from the common settings and an optional group-ref
     * or set-ref. Both keys feed the same setGroup slot.
     */
    public static List<String> setFixedChargeSellCostTermProperties(FixedChargeSellCostTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
          setCommonObjectiveProperties(strategy, props, lt);
    
          // group-ref is looked up with getGroup and set-ref with getAssetSet, so each name is
          // checked only against its own kind.
          String group = StrategyConstants.getValue(props.get("group-ref"));
          if (group != null) {
            Group g = strategy.getWorkspace().getGroup(group);
            if (g == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
            }
            lt.setGroup(g);
          }
          // set-ref is applied after group-ref through the same setGroup call, so when both are
          // present the asset set is the value passed last. The same order holds in the other
          // group-or-set setters below.
          String set = StrategyConstants.getValue(props.get("set-ref"));
          if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
            lt.setGroup(as);
          }
        } catch (IllegalArgumentException e) {
          warnings.add("error creating FixedChargeSellCost objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertFixedChargeBuyCostTerm(Strategy strategy, String id, Multimap<String, String> props) {
        FixedChargeBuyCostTerm lt = new FixedChargeBuyCostTerm(strategy, id, null);
        return setFixedChargeBuyCostTermProperties(lt, props);
    }
    
    /**
     * Same steps and key names as the sell cost setter, applied to a fixed-charge buy cost term.
     */
    public static List<String> setFixedChargeBuyCostTermProperties(FixedChargeBuyCostTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
          setCommonObjectiveProperties(strategy, props, lt);
    
          // Example: with group-ref=G1 and set-ref=S1 both resolving, setGroup is called with G1
          // and then with S1, which leaves S1. If S1 does not resolve, the term is destroyed even
          // though G1 was valid.
          String group = StrategyConstants.getValue(props.get("group-ref"));
          if (group != null) {
            Group g = strategy.getWorkspace().getGroup(group);
            if (g == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
            }
            lt.setGroup(g);
          }
          String set = StrategyConstants.getValue(props.get("set-ref"));
          if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
            lt.setGroup(as);
          }
        } catch (IllegalArgumentException e) {
          warnings.add("error creating FixedChargeBuyCostTerm objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertFixedChargeTransactionCostTerm(Strategy strategy, String id, Multimap<String, String> props) {
        FixedChargeTransactionCostTerm lt = new FixedChargeTransactionCostTerm(strategy, id, null);
        return setFixedChargeTransactionCostTermProperties(lt, props);
    }
    
    /**
     * Configures a fixed-charge transaction cost term. Unlike the linear transaction cost setter,
     * it has a single group-or-set slot rather than separate buy and sell sides.
     */
    public static List<String> setFixedChargeTransactionCostTermProperties(FixedChargeTransactionCostTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
          setCommonObjectiveProperties(strategy, props, lt);
    
          String group = StrategyConstants.getValue(props.get("group-ref"));
          if (group != null) {
            Group g = strategy.getWorkspace().getGroup(group);
            if (g == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
            }
            lt.setGroup(g);
          }
          // Nothing here rejects group-ref and set-ref given together, in contrast to the buy and
          // sell sides of the linear transaction cost setter.
          String set = StrategyConstants.getValue(props.get("set-ref"));
          if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
            lt.setGroup(as);
          }
        } catch (IllegalArgumentException e) {
          warnings.add("error creating FixedChargeTransactionCost objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertLinearShortSellTerm(Strategy strategy, String id, Multimap<String, String> props) {
        LinearShortSellTerm lt = new LinearShortSellTerm(strategy, id, null);
        return setLinearShortSellTermProperties(lt, props);
    }
    
    /**
     * Configures a linear short-sell term from the common settings and one group-or-set slot, with
     * the same key names and lookup order as the fixed-charge setters.
     */
    public static List<String> setLinearShortSellTermProperties(LinearShortSellTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
          setCommonObjectiveProperties(strategy, props, lt);
    
          String group = StrategyConstants.getValue(props.get("group-ref"));
          if (group != null) {
            Group g = strategy.getWorkspace().getGroup(group);
            if (g == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
            }
            lt.setGroup(g);
          }
          String set = StrategyConstants.getValue(props.get("set-ref"));
          if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
            lt.setGroup(as);
          }
        } catch (IllegalArgumentException e) {
          warnings.add("error creating Linear short sell objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertLinearTransactionTerm(Strategy strategy, String id, Multimap<String, String> props) {
        LinearTransactionCostTerm lt = new LinearTransactionCostTerm(strategy, id, null);
        return setLinearTransactionTermProperties(lt, props);
    }
    
    /**
     * The buy and sell sides are configured independently, each from a group key and a set key.
     */
    public static List<String> setLinearTransactionTermProperties(LinearTransactionCostTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
          setCommonObjectiveProperties(strategy, props, lt);
    
          // The four keys are read in the order buy group, sell group, buy set, sell set. Both
          // group keys are resolved before either set key is looked at.
          String buyGroup = StrategyConstants.getValue(props.get("buy-group-ref"));
          if (buyGroup != null) {
            Group g = strategy.getWorkspace().getGroup(buyGroup);
            if (g == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", buyGroup));
            }
            lt.setBuyGroup(g);
          }
          String sellGroup = StrategyConstants.getValue(props.get("sell-group-ref"));
          if (sellGroup != null) {
            Group g = strategy.getWorkspace().getGroup(sellGroup);
            if (g == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", sellGroup));
            }
            lt.setSellGroup(g);
          }
          String buySet = StrategyConstants.getValue(props.get("buy-set-ref"));
          if (buySet != null) {
              // buy-group-ref is resolved before this point, so giving both buy-group-ref and
              // buy-set-ref rejects the term.
              if (lt.getBuyGroup() != null) {
                // The check reads the term's current buy group. On a term reconfigured through
                // this setter, a buy group left from an earlier call also blocks buy-set-ref, even
                // when props has no buy-group-ref.
                throw new IllegalArgumentException("can't use buy group if buy set is used");                  
              }
              AssetSet as = strategy.getWorkspace().getAssetSet(buySet);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("buy-set-ref", buySet));
            }
            // An asset set goes into the same buy slot that a group would use, through
            // setBuyGroup.
            lt.setBuyGroup(as);
          }
          String sellSet = StrategyConstants.getValue(props.get("sell-set-ref"));
          if (sellSet != null) {
              // Same rule as the buy side: sell-group-ref and sell-set-ref cannot both be given.
              if (lt.getSellGroup() != null) {
                // As on the buy side, this reads the term's current sell group, so a sell group
                // left from an earlier configuration also blocks sell-set-ref.
                throw new IllegalArgumentException("can't use sell group if sell set is used");                                    
              } 
              AssetSet as = strategy.getWorkspace().getAssetSet(sellSet);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("sell-set-ref", sellSet));
            }
            lt.setSellGroup(as);
          }
        } catch (IllegalArgumentException e) {
          warnings.add("error creating Linear Transaction Cost objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;        
    }
    
    public static List<String> convertLinearSellTerm(Strategy strategy, String id, Multimap<String, String> props) {
        LinearSellTerm lt = new LinearSellTerm(strategy, id, null);
        return setLinearSellTermProperties(lt, props);
    }
    
    /**
     * Configures a linear sell term. group-ref and set-ref both feed setGroup, so when both
     * resolve the set replaces the group.
     */
    public static List<String> setLinearSellTermProperties(LinearSellTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
          setCommonObjectiveProperties(strategy, props, lt);
    
          String group = StrategyConstants.getValue(props.get("group-ref"));
          if (group != null) {
            Group g = strategy.getWorkspace().getGroup(group);
            if (g == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
            }
            lt.setGroup(g);
          }
          String set = StrategyConstants.getValue(props.get("set-ref"));
          if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
            lt.setGroup(as);
          }
        } catch (IllegalArgumentException e) {
          warnings.add("error creating Linear Sell objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;        
    }
    
    public static List<String> convertLinearBuyTerm(Strategy strategy, String id, Multimap<String, String> props) {
        LinearBuyTerm lt = new LinearBuyTerm(strategy, id, null);
        return setLinearBuyTermProperties(lt, props);
    }
    
    /**
     * Configures a linear buy term with the same keys and order as the linear sell setter.
     */
    public static List<String> setLinearBuyTermProperties(LinearBuyTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
          setCommonObjectiveProperties(strategy, props, lt);
    
          String group = StrategyConstants.getValue(props.get("group-ref"));
          if (group != null) {
            Group g = strategy.getWorkspace().getGroup(group);
            if (g == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
            }
            lt.setGroup(g);
          }
          String set = StrategyConstants.getValue(props.get("set-ref"));
          if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
            lt.setGroup(as);
          }
        } catch (IllegalArgumentException e) {
          warnings.add("Error creating Linear Buy objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertLinearShortTerm(Strategy strategy, String id, Multimap<String, String> props) {
        LinearShortTerm lt = new LinearShortTerm(strategy, id, null);
        return setLinearShortTermProperties(lt, props);
    }
    
    /**
     * Configures a linear short term from the common settings and an optional group-ref or
     * set-ref.
     */
    public static List<String> setLinearShortTermProperties(LinearShortTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
            setCommonObjectiveProperties(strategy, props, lt);
            String group = StrategyConstants.getValue(props.get("group-ref"));
            if (group != null) {
              Group g = strategy.getWorkspace().getGroup(group);
              if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
              }
            lt.setGroup(g);
            }
            String set = StrategyConstants.getValue(props.get("set-ref"));
            if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
            lt.setGroup(as);
            }
        } catch (IllegalArgumentException e) {
          warnings.add("error creating Linear Short objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertLinearLongTerm(Strategy strategy, String id, Multimap<String, String> props) {
        LinearLongTerm lt = new LinearLongTerm(strategy, id, null);
        return setLinearLongTermProperties(lt, props);
    }
    
    /**
     * Configures a linear long term, mirroring the linear short setter key for key.
     */
    public static List<String> setLinearLongTermProperties(LinearLongTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
            setCommonObjectiveProperties(strategy, props, lt);
            String group = StrategyConstants.getValue(props.get("group-ref"));
            if (group != null) {
              Group g = strategy.getWorkspace().getGroup(group);
              if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
              }
            lt.setGroup(g);
            }
            String set = StrategyConstants.getValue(props.get("set-ref"));
            if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
            lt.setGroup(as);
            }
        } catch (IllegalArgumentException e) {
          warnings.add("error creating Linear Long objective term: " + e.getMessage());
          warnings.add("destroying objective term : " + lt.getIdentity());
          lt.destroy();
        }
        return warnings;
    }
        
    public static List<String> convertLinearTerm(Strategy strategy, String id, Multimap<String, String> props) {
        LinearTerm lt = new LinearTerm(strategy, id, null);
        return setLinearTermProperties(lt, props);
    }
    
    /**
     * Configures the plain linear term from the common settings and the same group-ref and set-ref
     * pair used by its buy, sell, long and short variants.
     */
    public static List<String> setLinearTermProperties(LinearTerm lt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = lt.getStrategy();
        try {
            setCommonObjectiveProperties(strategy, props, lt);
            String group = StrategyConstants.getValue(props.get("group-ref"));
            if (group != null) {
              Group g = strategy.getWorkspace().getGroup(group);
              if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
              }
              lt.setGroup(g);
            }
            String set = StrategyConstants.getValue(props.get("set-ref"));
            if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
              if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
              lt.setGroup(as);
          }
        }
        catch (IllegalArgumentException e) {
            warnings.add("error creating Linear objective term: " + e.getMessage());
            warnings.add("destroying objective term : " + lt.getIdentity());
            lt.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertVarianceTerm(Strategy strategy, String id, Multimap<String, String> props) {
        VarianceTerm vt = new VarianceTerm(strategy, id, null);        
        return setVarianceTermProperties(vt, props);
    }
    
    /**
     * Configures a variance term from a benchmark, a group or set, a risk model with optional
     * factor selection, a risk uncertainty model, and factor and specific weights. Each reference
     * is optional, but one that names nothing in the workspace destroys the term.
     */
    public static List<String> setVarianceTermProperties(VarianceTerm vt, Multimap<String, String> props) {
        List<String> warnings = Lists.newArrayList();
        Strategy strategy = vt.getStrategy();
        // The identity is kept so that factor-selection warnings name the term they came from.
        String id = vt.getIdentity();
        try {                
            setCommonObjectiveProperties(strategy, props, vt);
            // benchmark-ref is resolved as a group, not an asset set. It is applied before
            // group-ref and set-ref, which go to a separate slot through setGroup.
            String bm = StrategyConstants.getValue(props.get("benchmark-ref"));
            if (bm != null) {
              Group g = strategy.getWorkspace().getGroup(bm);
              if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("benchmark-ref", bm));
              }
              vt.setBenchmark(g);
            }
            String group = StrategyConstants.getValue(props.get("group-ref"));
            if (group != null) {
              Group g = strategy.getWorkspace().getGroup(group);
              if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref", group));
              }
              vt.setGroup(g);
            }
            String set = StrategyConstants.getValue(props.get("set-ref"));
            if (set != null) {
              AssetSet as = strategy.getWorkspace().getAssetSet(set);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref", set));
            }
              vt.setGroup(as);
          }
            // The risk model is resolved after the group or set, so a bad riskmodel-ref still
            // destroys a term whose benchmark and group were valid.
            String riskModel = StrategyConstants.getValue(props.get("riskmodel-ref"));
            if (riskModel != null) {
              RiskModel rm = strategy.getWorkspace().getRiskModel(riskModel);
              if (rm == null) {
                  throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("riskmodel-ref", riskModel));
              } else {
                // setRiskModel runs before the factor check, so a non-factor model is still
                // applied; it just gets no selected factors from this call.
                vt.setRiskModel(rm);
                if (rm instanceof FactorRiskModel) {
                  // Factor selection applies only to factor risk models. For any other risk model,
                  // the riskmodel-group-factor and riskmodel-metagroup-factor keys are ignored.
                  List<String> selectedFactors = collectSelectedFactors(strategy, id, props, (FactorRiskModel) rm);          
                  // An empty list is passed when neither factor key lists a usable name. A factor
                  // model therefore always leads to a selected-factor call, even with no factor
                  // keys.
                  vt.setSelectedFactors(selectedFactors);              
                }
              }
            }

            // The workspace is searched first, and only then is a model built from the reference's
            // name.
            String riskUncertaintyModel = StrategyConstants.getValue(props.get("risk-uncertainty-model-ref"));
            // Example: with no workspace model named unc_0.04, createRum builds one with extra
            // factor variance 0.04. A name such as unc, with no underscore, yields null and
            // reaches the throw below.
            if (riskUncertaintyModel != null) {
              RiskUncertaintyModel rum = strategy.getWorkspace().getRiskUncertaintyModel(riskUncertaintyModel);
              if (rum == null) {
                  // This runs only when the workspace has no model of that name, so an existing
                  // model always takes precedence over one built from the name.
                  rum = createRum(strategy, riskUncertaintyModel);
              }
              // This second null check covers both a failed workspace lookup and a failed
              // createRum, so only a name that neither resolves nor parses is fatal.
              if (rum == null) {
                  throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("risk-uncertainty-model-ref", riskUncertaintyModel));
              } else {          
                vt.setRiskUncertaintyModel(rum);
              }
            }        

            // The weights are parsed last, so a malformed value here destroys a term whose
            // references all resolved.
            String factorWeight = StrategyConstants.getValue(props.get("factor-weight"));
            if (factorWeight != null) {
              // Double.parseDouble accepts forms such as 1e-3, NaN or Infinity, as well as
              // surrounding whitespace. No range check is made here, so any parsed value is passed
              // to the term.
              vt.setFactorWeight(Double.parseDouble(factorWeight));
            }        
            String specificWeight = StrategyConstants.getValue(props.get("specific-weight"));
            if (specificWeight != null) {
              vt.setSpecificWeight(Double.parseDouble(specificWeight));
            }        
            
          
        } catch (IllegalArgumentException e) {
            warnings.add("error creating Variance objective term: " + e.getMessage());
            warnings.add("destroying objective term : " + vt.getIdentity());
            vt.destroy();
        }
        return warnings;
    }
    
    public static List<String> convertTransactionCostTerm(Strategy strategy, String id, Multimap<String, String> props) {
        TransactionCostTerm tct = new TransactionCostTerm(strategy, id, null);
        return setTransactionCostTermProperties(tct, props);
    }
    
    /**
     * Configures a transaction cost term from the common settings and an optional base-set, which
     * must name an asset set.
     */
    public static List<String> setTransactionCostTermProperties(TransactionCostTerm tct, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = tct.getStrategy();
      try {
        setCommonObjectiveProperties(strategy, props, tct);
            
        // base set
        String base = StrategyConstants.getValue(props.get("base-set"));
        if (base != null) {
            AssetSet as = strategy.getWorkspace().getAssetSet(base);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("base-set", base));
            }
            tct.setBaseAssetSet(as);
        }
        
      } catch (IllegalArgumentException e) {
        warnings.add("error creating Transaction cost objective term: " + e.getMessage());
        warnings.add("destroying objective term : " + tct.getIdentity());
        tct.destroy();
      }
      return warnings;
    }

    public static List<String> convertTaxLiabilityTerm(Strategy strategy, String id, Multimap<String, String> props) {
        TaxLiabilityTerm tlt = new TaxLiabilityTerm(strategy, id, null);
        return setTaxLiabilityTermProperties(tlt, props);
    }

    /**
     * Only the common properties apply to this term kind.
     */
    public static List<String> setTaxLiabilityTermProperties(TaxLiabilityTerm tlt, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = tlt.getStrategy();
      try {
        // No other key is read, so a failure here can only come from default-weight or
        // qualification in the shared helper.
        setCommonObjectiveProperties(strategy, props, tlt);
        
      } catch (IllegalArgumentException e) {
        warnings.add("error creating Tax liability objective term: " + e.getMessage());
        warnings.add("destroying objective term : " + tlt.getIdentity());
        tlt.destroy();
      }
      return warnings;
    }
    
    public static List<String> convertTaxGainsTerm(Strategy strategy, String id, Multimap<String, String> props) {
        TaxGainsTerm tgt = new TaxGainsTerm(strategy, id, null);
        return setTaxGainsTermProperties(tgt, props);
    }
    
    /**
     * Configures a tax gains term. weighted is the only key read beyond the common settings.
     */
    public static List<String> setTaxGainsTermProperties(TaxGainsTerm tgt, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = tgt.getStrategy();
      try {
        setCommonObjectiveProperties(strategy, props, tgt);
        
        // Unlike a reference error, a missing weighted attribute only adds a warning. The term is
        // kept without that setting.
        String weighted = StrategyConstants.getValue(props.get("weighted"));
          if (weighted == null) {
            warnings.add("weighted attribute required for Tax Gains Term");
          } else {
            // Any value other than "true", in any letter case, sets weighted to false.
            tgt.setWeighted(weighted.equalsIgnoreCase("true"));
          }                
      } catch (IllegalArgumentException e) {
        warnings.add("error creating Tax gains objective term: " + e.getMessage());
        warnings.add("destroying objective term : " + tgt.getIdentity());
        tgt.destroy();
      }
      return warnings;
    }
    
    public static List<String> convertCustomNetTaxGainsTerm(Strategy strategy, String id, Multimap<String, String> props) {
        CustomNetTaxGainsTerm tgt = new CustomNetTaxGainsTerm(strategy, id, null);
        return setCustomNetTaxGainsTermProperties(tgt, props);
    }
    
    /**
     * Configures a custom net tax gains term with up to four tax rates, read in the order ltg,
     * ltl, stg, stl.
     */
    public static List<String> setCustomNetTaxGainsTermProperties(CustomNetTaxGainsTerm tgt, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = tgt.getStrategy();
      try {
        setCommonObjectiveProperties(strategy, props, tgt);
        
        // Each of the four rates is optional and set independently. A malformed number stops
        // processing at that point and destroys the term, discarding any rates set before it.
        String longGainRate = StrategyConstants.getValue(props.get("ltg-coeff"));
        // Example: ltg-coeff=0.2 sets 0.2. ltg-coeff=20% throws NumberFormatException, which the
        // handler catches, so the other three keys are never read.
        if (longGainRate != null) {
            tgt.setLongTermGainTaxRate(Double.parseDouble(longGainRate));          
        }
        String longLossRate = StrategyConstants.getValue(props.get("ltl-coeff"));
        if (longLossRate != null) {
            tgt.setLongTermLossTaxRate(Double.parseDouble(longLossRate));          
        }
        String shortGainRate = StrategyConstants.getValue(props.get("stg-coeff"));
        if (shortGainRate != null) {
            tgt.setShortTermGainTaxRate(Double.parseDouble(shortGainRate));          
        }
        String shortLossRate = StrategyConstants.getValue(props.get("stl-coeff"));
        if (shortLossRate != null) {
            tgt.setShortTermLossTaxRate(Double.parseDouble(shortLossRate));          
        }        
      } catch (IllegalArgumentException e) {
        warnings.add("error creating Tax gains objective term: " + e.getMessage());
        warnings.add("destroying objective term : " + tgt.getIdentity());
        tgt.destroy();
      }
      return warnings;
    }

    public static List<String> convertRobustTerm(Strategy strategy, String id, Multimap<String, String> props) {
        RobustTerm rt = new RobustTerm(strategy, id, null);      
        return setRobustTermProperties(rt, props);
    }
    
    /**
     * Configures a robust term. kappa is expected, while alpha-group, base-set,
     * alpha-uncertainty-model-ref and benchmark-ref are optional references.
     */
    public static List<String> setRobustTermProperties(RobustTerm rt, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = rt.getStrategy();
      try {
        setCommonObjectiveProperties(strategy, props, rt);
    
        // A missing kappa is only a warning, and the term is kept without a kappa set.
        String kappa = StrategyConstants.getValue(props.get("kappa"));
        // kappa is parsed before any reference, so a malformed kappa destroys the term before
        // alpha-group and the other names are looked up.
        if (kappa != null) {
            rt.setKappa(Double.parseDouble(kappa));
        } else {
          // This warning lands in the returned list even though the term is kept, so callers
          // cannot read a non-empty list as a failure.
          warnings.add("kappa value required for Robust Term");
        }
        
        // The references follow in the order alpha-group, base-set, alpha-uncertainty-model-ref,
        // benchmark-ref, and the first one that does not resolve ends processing.
        String ag = StrategyConstants.getValue(props.get("alpha-group"));
        if (ag != null) {
            Group g = strategy.getWorkspace().getGroup(ag);
            if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("alpha-group", ag));
              }
          rt.setAlphaGroup(g);
        }
        
        // base set
        String base = StrategyConstants.getValue(props.get("base-set"));
        if (base != null) {
            AssetSet as = strategy.getWorkspace().getAssetSet(base);
            if (as == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("base-set", base));
            }
            rt.setBaseAssetSet(as);
        }
        
        String auModel = StrategyConstants.getValue(props.get("alpha-uncertainty-model-ref"));
        if (auModel != null) {
          // Unlike risk-uncertainty-model-ref in the variance and risk setters, an alpha
          // uncertainty model is never built from its name. It must already exist in the
          // workspace.
          AlphaUncertaintyModel am = strategy.getWorkspace().getAlphaUncertaintyModel(auModel);
            if (am == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("alpha-uncertainty-model-ref", auModel));
            }
            rt.setAlphaUncertaintyModel(am);
        }
        
        String bmref = StrategyConstants.getValue(props.get("benchmark-ref"));
        if (bmref != null) {
          Group bm = strategy.getWorkspace().getGroup(bmref);
            if (bm == null)
            {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("benchmark-ref",bmref));
            }
          rt.setBenchmark(bm);
        }
      } catch (IllegalArgumentException e) {
        warnings.add("error creating Robust objective term: " + e.getMessage());
        warnings.add("destroying objective term : " + rt.getIdentity());
        rt.destroy();
      }
      return warnings;
    }

    public static List<String> convertRiskTerm(Strategy strategy, String id, Multimap<String, String> props) {
        RiskTerm rt = new RiskTerm(strategy, id, null);   
        return setRiskTermProperties(rt, props);
    }
    
    /**
     * Follows the same steps as the variance setter, applied to a risk term.
     */
    public static List<String> setRiskTermProperties(RiskTerm rt, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = rt.getStrategy();
      String id = rt.getIdentity();
      try {
        setCommonObjectiveProperties(strategy, props, rt);
              // Key names and order match the variance setter: benchmark-ref, group-ref, set-ref,
              // riskmodel-ref, risk-uncertainty-model-ref, factor-weight, specific-weight.
              String bm = StrategyConstants.getValue(props.get("benchmark-ref"));
              if (bm != null) {
                Group g = strategy.getWorkspace().getGroup(bm);
                if (g == null) {
                  throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("benchmark-ref",bm));
                }
                rt.setBenchmark(g);
              }
              String group = StrategyConstants.getValue(props.get("group-ref"));
              if (group != null) {
                Group g = strategy.getWorkspace().getGroup(group);
                if (g == null) {
                  throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("group-ref",group));
                }
                rt.setGroup(g);
              }
              String set = StrategyConstants.getValue(props.get("set-ref"));
              if (set != null) {
                  AssetSet as = strategy.getWorkspace().getAssetSet(set);
                if (as == null)
                {
                  throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("set-ref",set));
                }
                rt.setGroup(as);
              }
              String riskModel = StrategyConstants.getValue(props.get("riskmodel-ref"));
              if (riskModel != null) {
                RiskModel rm = strategy.getWorkspace().getRiskModel(riskModel);
                if (rm == null) {
                    throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("riskmodel-ref",riskModel));
                } else {
                  rt.setRiskModel(rm);                
                  if (rm instanceof FactorRiskModel) {                               
                    // The list is built only from this call's props. With a factor model and no
                    // factor keys, an empty list is set.
                    List<String> selectedFactors = collectSelectedFactors(strategy, id, props, (FactorRiskModel) rm);
                    rt.setSelectedFactors(selectedFactors);
                  }
                }
              }
              
              // As in the variance setter, a model built from the name is used only when the
              // workspace has none of that name.
              String riskUncertaintyModel = StrategyConstants.getValue(props.get("risk-uncertainty-model-ref"));
              if (riskUncertaintyModel != null) {
                RiskUncertaintyModel rum = strategy.getWorkspace().getRiskUncertaintyModel(riskUncertaintyModel);
                if (rum == null) {
                    rum = createRum(strategy, riskUncertaintyModel);
                }
                if (rum == null) {
                  throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("risk-uncertainty-model-ref",riskUncertaintyModel));
                } else {          
                  rt.setRiskUncertaintyModel(rum);
                }
              }        
              
              String factorWeight = StrategyConstants.getValue(props.get("factor-weight"));
              if (factorWeight != null) {
                // As with the variance term, the two weights are parsed last and are not
                // range-checked here.
                rt.setFactorWeight(Double.parseDouble(factorWeight));
              }        
              String specificWeight = StrategyConstants.getValue(props.get("specific-weight"));
              if (specificWeight != null) {
                rt.setSpecificWeight(Double.parseDouble(specificWeight));
              }
      } catch (IllegalArgumentException e) {
        warnings.add("error creating Risk objective term: " + e.getMessage());      
        warnings.add("destroying objective term : " + rt.getIdentity());
        rt.destroy();
      }
      return warnings;
    }
    
    public static List<String> convertGenericMarketImpactTerm(Strategy strategy, String id, Multimap<String, String> props) {
        GenericMarketImpactTerm gmit = new GenericMarketImpactTerm(strategy, id, null);
        return setGenericMarketImpactTermProperties(gmit, props);
    }
    
    /**
     * market-impact-type, the impact group and the buy and sell weights are all optional.
     */
    public static List<String> setGenericMarketImpactTermProperties(GenericMarketImpactTerm gmit, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = gmit.getStrategy();
      try {
        setCommonObjectiveProperties(strategy, props, gmit);
    
        String miTypeStr = StrategyConstants.getValue(props.get("market-impact-type"));
            // An unknown type name makes valueOf throw IllegalArgumentException, so it destroys
            // the term just like a bad reference. A missing one keeps QUADRATIC.
            if (miTypeStr != null) {
              // MarketImpactType.valueOf matches constant names exactly and case-sensitively. A
              // value that differs from the constant only in letter case fails the same way as an
              // unknown one.
              gmit.setType(MarketImpactType.valueOf(miTypeStr));
            }	            
            String gmig = StrategyConstants.getValue(props.get("generic-market-impact-group"));
            if (gmig != null) {
              // The impact group must be a workspace group, and asset sets are not accepted under
              // this key.
              Group g = strategy.getWorkspace().getGroup(gmig);
              if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("generic-market-impact-group",gmig));
              }
              gmit.setImpactGroup(g);
            }	  	            
            String weightOnBuys = StrategyConstants.getValue(props.get("weight-on-buys"));
            if (weightOnBuys != null) {
              // weight-on-buys and weight-on-sells become the buy and sell lambdas.
              gmit.setLambdaBuy(Double.parseDouble(weightOnBuys));
            }
            String weightOnSells = StrategyConstants.getValue(props.get("weight-on-sells"));
            if (weightOnSells != null) {
              gmit.setLambdaSell(Double.parseDouble(weightOnSells));
            }
      } catch (IllegalArgumentException e) {
        warnings.add("error creating Generic MI objective term: " + e.getMessage());      
        warnings.add("destroying objective term : " + gmit.getIdentity());
        gmit.destroy();
      }
      return warnings;
    }
    
    public static List<String> convertMarketImpactTerm(Strategy strategy, String id, Multimap<String, String> props) {
        MarketImpactTerm mit = new MarketImpactTerm(strategy, id, null);
        return setMarketImpactTermProperties(mit, props);
    }
    
    /**
     * Configures a market impact term with an optional type and separate buy and sell impact
     * groups, both resolved as workspace groups.
     */
    public static List<String> setMarketImpactTermProperties(MarketImpactTerm mit, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = mit.getStrategy();
      try {
        setCommonObjectiveProperties(strategy, props, mit);
    
        String miTypeStr = StrategyConstants.getValue(props.get("market-impact-type"));
            // Same type rule as the generic market impact term: an unknown name destroys the term.
            if (miTypeStr != null) {
              mit.setType(MarketImpactType.valueOf(miTypeStr));
            }
            String bmig = StrategyConstants.getValue(props.get("buy-market-impact-group"));
            // Both names are read before either is resolved. The buy group is checked first, so
            // when both names are bad only the buy one is reported.
            String smig = StrategyConstants.getValue(props.get("sell-market-impact-group"));
            // Example: if buy-market-impact-group=B1 resolves and sell-market-impact-group=S9 does
            // not, B1 is set on the term first. The lookup of S9 then throws and the term is
            // destroyed.
            if (bmig != null) {
              Group g = strategy.getWorkspace().getGroup(bmig);
              if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("buy-market-impact-group",bmig));
              }
              mit.setBuyImpactGroup(g);
            }
            if (smig != null) {
              Group g = strategy.getWorkspace().getGroup(smig);
              if (g == null) {
                throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("sell-market-impact-group",smig));
              }
              mit.setSellImpactGroup(g);
            }	    	            
      } catch (IllegalArgumentException e) {
        warnings.add("error creating MI objective term: " + e.getMessage());      
        warnings.add("destroying objective term : " + mit.getIdentity());
        mit.destroy();
      }
      return warnings;
    }
    
    public static List<String> convertExpectedReturnTerm(Strategy strategy, String id, Multimap<String, String> props) {
      ExpectedReturnTerm ert = new ExpectedReturnTerm(strategy, id, null);
      return setExpectedReturnTermProperties(ert, props);
    }
    
    /**
     * alpha-group is the only property beyond the common ones, and a name that does not resolve
     * destroys the term.
     */
    public static List<String> setExpectedReturnTermProperties(ExpectedReturnTerm ert, Multimap<String, String> props) {
      List<String> warnings = Lists.newArrayList();
      Strategy strategy = ert.getStrategy();
      try {
        setCommonObjectiveProperties(strategy, props, ert);
                // alpha-group is looked up only as a group, and this key has no asset-set
                // alternative.
                String alphaGroup = StrategyConstants.getValue(props.get("alpha-group"));
                if (alphaGroup != null) {
                  Group g = strategy.getWorkspace().getGroup(alphaGroup);
                  if (g == null) {
                    throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("alpha-group",alphaGroup));
                  }
                  ert.setAlphaGroup(g);
                }	  	          
      } catch (IllegalArgumentException e) {
        warnings.add("error creating ER objective term: " + e.getMessage());      
        warnings.add("destroying objective term : " + ert.getIdentity());
        ert.destroy();
      }
      return warnings;
    }
    
    /**
     * Builds a risk uncertainty model from a reference that names no existing model. The text
     * after the last underscore is read as the extra factor variance, so "unc_0.04" yields a model
     * named "unc_0.04" with extra factor variance 0.04. Returns null when the name has no
     * underscore or the suffix is not a number, and callers turn null into a fatal
     * invalid-reference error.
     */
    public static RiskUncertaintyModel createRum(Strategy strategy, String riskUncertaintyModel) {
        RiskUncertaintyModel rum = null;
        // Only the final segment counts: "a_b_0.5" gives 0.5, while "unc_" leaves an empty suffix
        // that fails to parse.
        int index = riskUncertaintyModel.lastIndexOf("_");
        // A name with no underscore is rejected before any parsing and without a log entry, so unc
        // returns null at once.
        if (index == -1) {
            return rum;
        }
        try {
            // For unc_0.04 the underscore is at index 3, so the suffix starts at index 4 and reads
            // 0.04.
            String factorVariance = riskUncertaintyModel.substring(index + 1);
            double fv = Double.parseDouble(factorVariance);
            // The model keeps the full reference as its name, not just the suffix. It is created
            // with the strategy's workspace and null for the two trailing constructor arguments.
            rum = new RiskUncertaintyModel(strategy.getWorkspace(), riskUncertaintyModel, null, null);
            rum.setExtraFactorVariance(fv);          
        } catch (Exception ex) {
          // Any exception, including NumberFormatException from a non-numeric suffix, is logged at
          // error level and swallowed here. The caller sees only the return value.
          Logger.getLogger(ConvertToObjective.class).error( ex);                         
        }
        return rum;
    }
    
    /**
     * Collects the factor names for a term from two keys. Group-factor names must match the
     * identity of one of the model's risk factor groups. Metagroup names are checked against the
     * workspace, not the model. Unknown names in either list are logged and skipped rather than
     * failing the term, and group factors come before metagroups in the result.
     */
    private static List<String> collectSelectedFactors(Strategy strategy, String id, Multimap<String, String> props, FactorRiskModel rm) {
      // Only the model's risk factor groups count for group-factor names. Their identities are
      // copied into a list for the membership test.
      Set<RiskfactorGroup> rfgps = rm.getRiskfactors();
      List<String> selectedFactors = Lists.newArrayList();
      List<String> allGroups = Lists.newArrayList();
      for (RiskfactorGroup group : rfgps) {
        allGroups.add(group.getIdentity());
      }
      // An absent key yields an empty collection from the multimap, so nothing is added for it.
      if (props.get("riskmodel-group-factor") != null) {
        // Each listed value is kept if it matches a group identity exactly. A name repeated under
        // the key is added once for each time the multimap returns it.
        for (String factorName : props.get("riskmodel-group-factor")) {
          if (allGroups.contains(factorName)) {
            selectedFactors.add(factorName);
          } else {
              // An unknown group-factor name is logged as a warning but never reaches the setter's
              // returned warnings, so the term is still configured with the valid names.
              Logger.getLogger(ConvertToObjective.class).warn(id + " - objective holds invalid factor name [" + factorName + "]");
          }
        }
      }                 
      if (props.get("riskmodel-metagroup-factor") != null) {
        for (String name: props.get("riskmodel-metagroup-factor")) {
          // A metagroup name passes if the workspace knows it, whether or not the factor model
          // uses it. The name itself, not the Metagroup object, is stored.
          Metagroup mg = strategy.getWorkspace().getMetagroup(name);
          if (mg == null) {
              Logger.getLogger(ConvertToObjective.class).warn(id + " - invalid metagroup [" + name + "]");
            continue;
          }
          selectedFactors.add(name);                    
        }
      }
      // Example: with model groups A and B, group factors A and X, and a known metagroup M, the
      // result is A then M, and X is only logged.
      return selectedFactors;      
    }

    /**
     * Applies the settings every term kind shares. Each setter calls this first, so a bad
     * qualification or default weight aborts before any kind-specific reference is resolved. Any
     * IllegalArgumentException thrown here, including NumberFormatException from a malformed
     * default-weight, reaches the caller's handler and destroys the term.
     */
    private static void setCommonObjectiveProperties(Strategy strategy, Multimap<String, String> props, ObjectiveTerm term) {
        // Example: default-weight=0.5 sets 0.5, while default-weight=abc throws
        // NumberFormatException and the caller destroys the term before any qualification is
        // resolved.
        String defWeightStr = StrategyConstants.getValue(props.get("default-weight"));
        if (defWeightStr != null) {
          term.setDefaultWeight(Double.parseDouble(defWeightStr));
        }
        String qual = StrategyConstants.getValue(props.get("qualification"));
        if (qual != null) {
          // An account is looked up before an account group, so when both share the name the
          // account wins. The name must resolve to one of the two, or the term is rejected.
          Account act = strategy.getWorkspace().getAccount(qual);
          if (act != null) {
            term.setQualification(act);
          } else {
            if (strategy.getWorkspace().getAccountGroup(qual) == null) {
              throw new IllegalArgumentException(StrategyConstants.handleFatalInvalidReference("qualification", qual));
            } else {
              term.setQualification(strategy.getWorkspace().getAccountGroup(qual));
            }
          }
        }
        // period is read last, so it is applied only when default-weight and qualification were
        // both accepted.
        String period = StrategyConstants.getValue(props.get("period"));
        if (period != null) {
          // The period is passed through as text with no check here.
          term.setPeriod(period);
        }
    }
    
}
