package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdSellTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.AssetTerm;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.CardinalityConstraint;
import com.bravivex.portfolioprecision2.GSShortfallConstraint;
import com.bravivex.portfolioprecision2.GSShortfallTerm;
import com.bravivex.portfolioprecision2.IssuerAssetRestrictionConstraint;
import com.bravivex.portfolioprecision2.MinCardinalityConstraint;
import com.bravivex.portfolioprecision2.MinThresholdHoldingsConstraint;
import com.bravivex.portfolioprecision2.MinThresholdTransactionConstraint;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.TransactionCostConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import com.google.common.base.Preconditions;
import java.util.Map;

/**
 *  Translates a model into a portfolioPrecision
 *  optimization model for multi period problems.
 */
class MultiPeriodModeler extends AbstractPortfolioModeler {
    private Map<Period, AssetSet> transactionAssets_;
    private Map<Period, AssetSet> periodAssets_;
    private Map<Period, Asset> refAssets_;
    private double refsize;
    private boolean needRefVariables = false;
    private Group prices = null;

    @Override
    protected void addSetConstraint(SelectionConstraint con, MinMaxHolder holder) {
       constraintValues_.add(holder.cvalue);

       ConstraintProperties props = con.getProperties();
       com.bravivex.portfolioprecision2.Constraint minCon = null;
       com.bravivex.portfolioprecision2.Constraint maxCon = null;

       AssetSymbolSet symbolSet = (AssetSymbolSet) holder.getGroup();
       AssetSet assetSet = toAssetSet(symbolSet);
       double povalue = rb_.getNameCountCriterionValue();
       boolean doGrandFatherBnds = hasGrandFatherBnds(props);
       Units pounit = Units.Absolute;
       // A percent name-count criterion is scaled to a fraction and marked relative, so 5 becomes
       // 0.05; otherwise it is passed on unchanged as an absolute value.
       if (rb_.getNameCountCriterionUnit() == Unit.PERCENT) {
           povalue /= 100;
           pounit = Units.Relative;
       }
       // A share-denominated bound on a single asset is turned into a currency bound by
       // multiplying by that asset's price. For example, min 100 shares at price 25 becomes 2500.
       // A zero price is rejected rather than silently collapsing the bounds to 0. This local
       // prices variable hides the field of the same name.
       if(getUnit(props) == Unit.SHARES && getScope(props) == Constraint.Scope.ASSET && symbolSet.size() == 1) {
           AssetSymbol symbol = symbolSet.iterator().next();
           AssetSymbolGroup prices = RebalancingBase.getAssetSymbolGroup(rb_, rb_.getPriceGroup());
           symbol = qRepository_.getUnqualifiedAssetSymbol(symbol);
           double price = prices.get(symbol);
           Preconditions.checkArgument(price != 0, "missing price of " + symbol.getID());
           holder.min *= price;
           holder.max *= price;
           holder.maxV *= price;
       }
       if (con instanceof LimitNamesConstraint) {
           if (holder.hasMax) {
               // The bound is truncated to int, so a max of 3.7 allows 3 names.
               maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                       VariableType.Holding, Side.All);
           }

           if (holder.hasMin) {
               minCon = new MinCardinalityConstraint(folio_, assetSet, (int) holder.min, povalue,
                       pounit, VariableType.Holding, Side.All);
           }
       } else if (con instanceof LimitLongNamesConstraint) {
           if (holder.hasMax) {
               maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                       VariableType.Holding, Side.Long);
           }

           if (holder.hasMin) {
               minCon = new MinCardinalityConstraint(folio_, assetSet, (int) holder.min, povalue,
                       pounit, VariableType.Holding, Side.Long);
           }
       } else if (con instanceof LimitShortNamesConstraint) {
           if (holder.hasMax) {
               maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                       VariableType.Holding, Side.Short);
           }

           if (holder.hasMin) {
               minCon = new MinCardinalityConstraint(folio_, assetSet, (int) holder.min, povalue,
                       pounit, VariableType.Holding, Side.Short);
           }
       } else if (con instanceof LimitNumTradesConstraint) {
           if (holder.hasMax) {
               // Period 0 limits the transaction variables of the base assets directly. Later
               // periods instead limit holdings of that period's transaction-qualified assets. The
               // two branches must stay paired per side.
               if (holder.periodNumber == 0) {
                  maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                         VariableType.Transaction, Side.All);
               } else {
                  maxCon = new CardinalityConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual), (int) holder.max,
                         VariableType.Holding, Side.All);
               }
           }
       } else if (con instanceof LimitNumBuyTradesConstraint) {
           if (holder.hasMax) {
               if (holder.periodNumber == 0) {
                   maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                           VariableType.Transaction, Side.Buy);
               } else {
                   maxCon = new CardinalityConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual), (int) holder.max,
                         VariableType.Holding, Side.Buy);
               }
           }
       } else if (con instanceof LimitNumSellTradesConstraint) {
           if (holder.hasMax) {
               if (holder.periodNumber == 0) {
                   maxCon = new CardinalityConstraint(folio_, assetSet, (int) holder.max,
                           VariableType.Transaction, Side.Sell);
               } else {
                   maxCon = new CardinalityConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual), (int) holder.max,
                         VariableType.Holding, Side.Sell);
               }
           }
       } else if (con instanceof ThresholdTradeConstraint) {
           if (holder.periodNumber == 0) {
               if (holder.hasMin) {
                   // An empty set returns before setApiConstraints, collection and naming run, so
                   // holder.cvalue stays in constraintValues_ with no API constraint attached.
                   if (assetSet.size() == 0) return;
                   Preconditions.checkArgument(assetSet.size() == 1,
                         "More than one asset for " + con.getClass().getSimpleName());
                   Units unit = getUnits(props, holder, con);
                   if (con instanceof ThresholdBuyTradeConstraint)
                      minCon = new MinThresholdTransactionConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit, Side.Buy);
                   else if (con instanceof ThresholdSellTradeConstraint)
                      minCon = new MinThresholdTransactionConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit, Side.Sell);
                   else
                      minCon = new MinThresholdTransactionConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit);
               }
           } else {
               // In later periods a non-currency unit throws even when the holder has no min.
               // Bounds there are always built as Units.Absolute.
               if (getUnit(props) != Unit.CURRENCY) {
                   throw new IllegalArgumentException(con.getClass().getSimpleName() +
                         " is not yet supported in future periods for Percent as unit or number");
               }
               if (holder.hasMin) {
                   if (assetSet.size() == 0) return;
                   Preconditions.checkArgument(assetSet.size() == 1,
                         "More than one asset for " + con.getClass().getSimpleName());
                   if (con instanceof ThresholdBuyTradeConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual).iterator().next(),
                         holder.min, Units.Absolute, Side.Buy);
                   else if (con instanceof ThresholdSellTradeConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual).iterator().next(),
                         holder.min, Units.Absolute, Side.Sell);
                   else
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         getTransactionAssetSet(assetSet, holder.qual).iterator().next(),
                         holder.min, Units.Absolute);
               }
           }
       } else if (con instanceof ThresholdHoldingConstraint) {
           // Unlike the trade thresholds, the empty-set check here runs before the period branch,
           // so an empty set never reaches the unit check below.
           if (assetSet.size() == 0) return;
           if (holder.periodNumber == 0) {
              if (holder.hasMin) {
                  Preconditions.checkArgument(assetSet.size() == 1,
                        "More than one asset for " + con.getClass().getSimpleName());
                  Units unit = getUnits(props, holder, con);
                   if (con instanceof ThresholdLongHoldingConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit, Side.Long);
                   else if (con instanceof ThresholdShortHoldingConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit, Side.Short);
                   else
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, unit);
              }
           } else {
               if (getUnit(props) != Unit.CURRENCY) {
                   throw new IllegalArgumentException(con.getClass().getSimpleName() +
                         " is not yet supported in future periods for Percent as unit or number");
               }
               if (holder.hasMin) {
                   Preconditions.checkArgument(assetSet.size() == 1,
                         "More than one asset for " + con.getClass().getSimpleName());
                   if (con instanceof ThresholdLongHoldingConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, Units.Absolute, Side.Long);
                   else if (con instanceof ThresholdShortHoldingConstraint)
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, Units.Absolute, Side.Short);
                   else
                      minCon = new MinThresholdHoldingsConstraint(folio_,
                         assetSet.iterator().next(), holder.min, Units.Absolute);
               }
           }
       } else if (con instanceof LimitTransactionCostConstraint) {
           maxCon = modelLimitTransactionCostConstraint(holder, props, assetSet, con);
       } else if (con instanceof LimitGSShortfallConstraint) {
           maxCon = modelLimitGSShortfallConstraint(holder, props, assetSet, con);
       } else if (con instanceof LimitIssuerTradesConstraint) {
          if (holder.periodNumber != 0) {
               throw new IllegalArgumentException("LimitIssuerTradesConstraint is not yet supported " +
                       "in future periods");
          } else {
               maxCon = new IssuerAssetRestrictionConstraint(folio_, assetSet, VariableType.Transaction);
          }
       } else {
           LOG.fatal("Unknown Constraint " + con);
       }

       if (minCon == null && maxCon == null) {
          LOG.fatal("Didn't apply Constraint" + con);
       }

       // Grandfathering relaxes bounds that the initial holdings already violate, so the starting
       // portfolio stays feasible. It runs after the constraints are built, so only period 0 is
       // allowed.
       if (doGrandFatherBnds) {
          Preconditions.checkArgument(holder.periodNumber == 0,
                  "Grand Fathering is not yet supported in MultiPeriod APIs");
           if (minCon instanceof MinThresholdHoldingsConstraint) {
              MinThresholdHoldingsConstraint scmin = (MinThresholdHoldingsConstraint) minCon;
              double lhsValue = scmin.evaluateLhs(initialHoldings_);
              double rhs = scmin.getRhs();
   
              // A nonzero initial position inside the threshold band lowers the threshold to its
              // size. With rhs 1000, an initial 400 or -400 sets rhs to 400. Positions of 0, or
              // outside the band, leave rhs as is.
              if (lhsValue != 0 && (lhsValue < rhs) && (lhsValue > -rhs))
                 scmin.setRhs(Math.abs(lhsValue));
           }

           if (maxCon instanceof CardinalityConstraint) {
              CardinalityConstraint scmax = (CardinalityConstraint) maxCon;
              double lhsValue = scmax.evaluateLhs(initialHoldings_);
              double rhs = scmax.getRhs();

              // The max name count rises to the current count, so max 50 with 60 names held
              // becomes 60.
              if (lhsValue > rhs)
                 scmax.setRhs(lhsValue);
           }

           if (minCon instanceof MinCardinalityConstraint) {
              MinCardinalityConstraint scmin = (MinCardinalityConstraint) minCon;
              double lhsValue = scmin.evaluateLhs(initialHoldings_);
              double rhs = scmin.getRhs();

              // The min name count drops to the current count, so min 20 with 15 names held
              // becomes 15.
              if (lhsValue < rhs)
                 scmin.setRhs(lhsValue);
           }
       }
       // Grandfathered max constraints are not made soft here. Transaction cost and shortfall
       // constraints are already made soft inside their own builders, whatever the grandfathering.
       if (!doGrandFatherBnds && maxCon instanceof SoftConstraint) {
         setSoftConstraint((SoftConstraint) maxCon, holder);
       }
       // Either constraint may be null at this point. The order is: attach to the value, collect,
       // place in the hierarchy, then name.
       holder.cvalue.setApiConstraints(minCon, maxCon);
       collectConstraint(minCon);
       collectConstraint(maxCon);
       addToHierarchy(minCon, con);
       addToHierarchy(maxCon, con);
       setConstraintName(minCon, holder, con);
       setConstraintName(maxCon, holder, con);
    }

    /**
     * Sets the hierarchyLevel_ field as a side effect even when poptCon is null. A priority of -1
     * keeps the constraint out of the hierarchy.
     */
    private void addToHierarchy(com.bravivex.portfolioprecision2.Constraint poptCon, Constraint javaCon) {
       hierarchyLevel_ = strategy_.getConstraintHierarchy().getPriority(javaCon);
       if (poptCon != null && hierarchyLevel_ > -1) {
           hierarchy_.add(hierarchyLevel_, poptCon);
       }
    }

    /**
     * Builds the max transaction cost constraint, or returns null when there is no max. Period 0
     * uses the units from the properties. Later periods limit cost on the period's transaction
     * assets.
     */
    private com.bravivex.portfolioprecision2.Constraint modelLimitTransactionCostConstraint(MinMaxHolder holder,
         ConstraintProperties props, AssetSet assetSet, Constraint con) {
       com.bravivex.portfolioprecision2.Constraint result = null;
       if (holder.hasMax) {
           if (holder.periodNumber == 0) {
              Units unit = getUnits(props, holder, con);
              result = new TransactionCostConstraint(folio_, assetSet, holder.max, unit);
           } else {
              AssetSet transSet = getTransactionAssetSet(assetSet, holder.qual);
              Period period = getPeriod(holder.qual);
              if (isUnitRelative(props, con)) {
                 // With reference variables, cost minus max times the reference asset is forced to
                 // equal 0. The relative limit then follows the reference asset's value in that
                 // period.
                 if (needRefVariables) {
                     com.bravivex.portfolioprecision2.TransactionCostTerm costTerm =
                        new com.bravivex.portfolioprecision2.TransactionCostTerm(folio_, transSet);
                     AssetGroup assetGroup = new AssetGroup();
                     addToRelease(assetGroup);
                     assetGroup.addTo(refAssets_.get(period), holder.max);
                     AssetTerm refTerm = new AssetTerm(folio_, assetGroup);
                     TermEntry[] entries = new TermEntry[2];
                     entries[0] = new TermEntry(costTerm, 1);
                     entries[1] = new TermEntry(refTerm, -1);
                     result = new com.bravivex.portfolioprecision2.GenericConstraint(
                           folio_, entries, RelOp.Eq, 0.0, Units.Absolute);
                 } else  {
                     // Without reference variables, the relative limit is fixed using refsize. For
                     // example, max 0.01 with refsize 1,000,000 gives an absolute limit of 10,000.
                     result = new TransactionCostConstraint(folio_, transSet,
                      holder.max * refsize, Units.Absolute);
                 }
              } else {
                 // In later periods only relative units or currency are accepted; any other unit
                 // throws.
                 if (getUnit(props) != Unit.CURRENCY) {
                    throw new IllegalArgumentException("Unit can only be CURRENCY or PERCENT or NUMBER");
                 } else {
                    result = new TransactionCostConstraint(folio_, transSet, holder.max, Units.Absolute);
                 }
              }
           }
          // This is reached only when hasMax is true, so result is non-null here.
          setSoftConstraint((SoftConstraint) result, holder);
        }
        return result;
    }

    /**
     * Builds the max Goldman Sachs shortfall constraint, or returns null when there is no max. It
     * is laid out like the transaction cost builder, with one difference. The reference-variable
     * branch looks up the shortfall model with the transaction qualification of holder.qual, while
     * the other branches pass holder.qual as is.
     */
    private com.bravivex.portfolioprecision2.Constraint modelLimitGSShortfallConstraint( MinMaxHolder holder,  ConstraintProperties props,  AssetSet assetSet,  Constraint con) {
         com.bravivex.portfolioprecision2.Constraint result = null;
         if (holder.hasMax) {

            if (holder.periodNumber == 0) {
               Units unit = getUnits(props, holder, con);
               result = new GSShortfallConstraint(folio_, assetSet,
                     getGoldmanSachsShortfallModel(props, holder.qual),
                     holder.max, unit);
            } else {
               AssetSet transSet = getTransactionAssetSet(assetSet, holder.qual);
               if (isUnitRelative(props, con)) {
                  Period period = getPeriod(holder.qual);
                  if (needRefVariables) {
                      GSShortfallTerm shortfallTerm = new GSShortfallTerm(folio_, transSet,
                            getGoldmanSachsShortfallModel(props,
                                  qRepository_.getTransactionQualification(holder.qual)));
                      AssetGroup assetGroup = new AssetGroup();
                      addToRelease(assetGroup);
                      assetGroup.addTo(refAssets_.get(period), holder.max);
                      AssetTerm refTerm = new AssetTerm(folio_, assetGroup);
                      TermEntry[] entries = new TermEntry[2];
                      entries[0] = new TermEntry(shortfallTerm, 1);
                      entries[1] = new TermEntry(refTerm, -1);
                      result = new com.bravivex.portfolioprecision2.GenericConstraint(
                            folio_, entries, RelOp.Eq, 0.0, Units.Absolute);
                  } else {
                      // The relative limit is scaled by refsize into an absolute amount, as in the
                      // transaction cost case.
                      result = new GSShortfallConstraint(folio_, transSet,
                         getGoldmanSachsShortfallModel(props, holder.qual),
                         holder.max  * refsize, Units.Absolute);
                  }
               } else {
                  result = new GSShortfallConstraint(folio_, transSet,
                      getGoldmanSachsShortfallModel(props, holder.qual),
                      holder.max, Units.Absolute);
               }
            }
            setSoftConstraint((SoftConstraint) result, holder);
         }
         return result;
    }

    /**
     * Maps base assets to their transaction-qualified counterparts for the named period. If base
     * has as many assets as the period's full transaction set, that shared set is returned as is
     * and not added for release. Otherwise a new set is built and added for release.
     */
    private AssetSet getTransactionAssetSet(AssetSet base, String periodName) {
        AssetSet allTransactionAssets = transactionAssets_.get(getPeriod(periodName));
        AssetSet retAs = new AssetSet();
        if (base.size() == allTransactionAssets.size()) {
           return allTransactionAssets;
        } else {
           for (AssetSet.Iterator iterator = base.iterator(); iterator.hasNext();) {
              Asset apiAsset = (Asset) iterator.next();
              // Each asset is mapped back to its workspace asset, then requalified with the
              // period's transaction qualification.
              com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(apiAsset);
              Asset wTrans = qRepository_.getApiAsset(wsAsset,
                    qRepository_.getTransactionQualification(periodName));
              retAs.add(wTrans);
           }
        }
        addToRelease(retAs);
        return retAs;
    }

    /**
     * Builds a period-qualified copy of base with the same weights. Assets outside the period's
     * asset set, or with no workspace asset, are skipped, so the result can be smaller than base.
     */
    private AssetGroup getPeriodAssetGroup(AssetGroup base, String periodName, Benchmark bmark) {
        AssetSet periodAssets = periodAssets_.get(getPeriod(periodName));
        AssetGroup retAg = new AssetGroup();
        for (AssetGroup.Iterator iterator = base.iterator(); iterator.hasNext();) {
            AssetGroup.Entry entry = (AssetGroup.Entry) iterator.next();
            Asset apiAsset = entry.asset;
            if (!periodAssets.contains(apiAsset)) {
                continue;
            }
            com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(apiAsset);
            if (wsAsset == null) {
               continue;
            }
            Asset wActive = null;
            // With a benchmark, assets use the period's active qualification. Without one, the
            // period name itself serves as the qualification.
            if (bmark != null) {
               wActive = qRepository_.getApiAsset(wsAsset,
                  qRepository_.getActiveQualification(periodName));
            } else {
               wActive = qRepository_.getApiAsset(wsAsset, periodName);
            }
            retAg.addTo(wActive, entry.weight);
        }
        addToRelease(retAg);
        return retAg;
    }

}
