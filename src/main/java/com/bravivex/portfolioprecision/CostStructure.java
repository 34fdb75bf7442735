/*
 * Holds a piecewise-linear buy curve and sell curve for a transaction cost model, plus the set of
 * assets those curves apply to. Each curve is a sorted map from a starting trade size to a
 * marginal rate, and getCost walks its breakpoints up to the trade size. Asset selection is
 * delegated to an ActionSet. Every include and exclude also updates the owning model's total asset
 * set. Include operations throw when the incoming assets are already held by the model. Public
 * mutators run validityCheck and referenceCheck first, and slope changes call
 * setProviderActive(false) on the model.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class CostStructure extends SubElement implements SelectionSet, UniqueAssetCollection
{

  private ActionSet actionSet = null;

  /**
   * Buy and sell curves are keyed by start size; addSlope keeps the first key at zero and the
   * rates non-decreasing as the key grows.
   */
  private SortedMap<Double, Double> buySlopes = null;

  private SortedMap<Double, Double> sellSlopes = null;

  private TransactionCostModel costModel = null;

  public CostStructure(TransactionCostModel tcm)
  {
    this(tcm, tcm.getUniqueStructureIdentifier(), null);
  }

  public CostStructure(TransactionCostModel tcm, String id, String desc)
  {
    super(tcm.getCostStructureSubElements(), id, desc);
    costModel = tcm;
    actionSet = new ActionSet(tcm.getWorkspace(), tcm);
    buySlopes = new TreeMap<Double, Double>();
    sellSlopes = new TreeMap<Double, Double>();
  }

  /**
   * Returns the cost for a given value on the piecewise linear slope set
   * 
   * @param slopes slope start points mapped to their slope values
   * @param value
   * @param price
   * @return the accumulated cost
   */
  @SuppressFBWarnings()
  public double getCost(SortedMap<Double, Double> slopes, double value, double price)
  {
    double cost = 0.0d;
    if (slopes.size() > 0) {
      Iterator<Double> it = slopes.keySet().iterator();

      Double key0 = it.next();
      double x0 = key0.doubleValue();
      double slope0 = slopes.get(key0);

      boolean finished = !it.hasNext();

      while (!finished) {
        Double key1 = it.next();
        double x1 = key1.doubleValue();
        double slope1 = slopes.get(key1);

        // Stops before crossing a breakpoint above value, so x0/slope0 stay on the segment that
        // contains value.
        finished |= (value < x1);

        if (!finished) {
          cost += (x1 - x0) * (slope0 / price);
          x0 = x1;
          slope0 = slope1;
        }
        finished |= !(it.hasNext());
      }

      // Charges the part of value lying beyond the last breakpoint reached, at that segment's
      // rate.
      cost += (value - x0) * (slope0 / price);
    }
    return cost;
  }


  /**
   * Calculate cost of a given trade based on price and size (value)
   * 
   * @param value
   * @param price
   * @return the cost of the trade
   */
  double getCost(double value, double price)
  {
    validityCheck();
    return getCost((value > 0) ? buySlopes : sellSlopes, Math.abs(value), price);
  }

  public void clearBuySlopes()
  {
    validityCheck();
    referenceCheck();
    buySlopes.clear();
    costModel.setProviderActive(false);
  }

  public void clearSellSlopes()
  {
    validityCheck();
    referenceCheck();
    sellSlopes.clear();
    costModel.setProviderActive(false);
  }

  private void addSlope(double start, double value, boolean buy)
  {
    SortedMap<Double, Double> slopes = buy ? buySlopes : sellSlopes;
    // Starts that Unit.isZero accepts become Unit.ZERO, so the first-entry check and later map
    // lookups use one key for zero.
    Double s = Unit.isZero(start) ? Unit.ZERO : Double.valueOf(start);

    // A negative start on an empty curve is reported by this check rather than the negative-start
    // check below.
    if (slopes.isEmpty() && !(Unit.ZERO.equals(s))) {
      throw new IllegalArgumentException("first slope entry must be 0");
    }
    if (start < 0) {
      throw new IllegalArgumentException("slope entry must be > 0");
    }
    if (value < 0) {
      throw new IllegalArgumentException("slope value must be > 0");
    }
    if (slopes.isEmpty()) {}
    else {
      SortedMap<Double, Double> headMap = slopes.headMap(s);
      SortedMap<Double, Double> tailMap = slopes.tailMap(s);

      // Finds the rate of the nearest start below s; the new rate may not drop below it.
      double prevSlopeValue = headMap.isEmpty() ? 0.0d : headMap.get(headMap.lastKey()).doubleValue();

      if (value < prevSlopeValue) {
        throw new IllegalArgumentException("slope value violates convex requirement");
      }

      if (tailMap.isEmpty()) {

      }
      else if (!tailMap.firstKey().equals(s)) {

        double nextSlopeValue = tailMap.get(tailMap.firstKey()).doubleValue();

        if (value > nextSlopeValue) {
          throw new IllegalArgumentException("slope value violates convex requirement");
        }
      }
      else if (tailMap.size() > 1) {
        Iterator<Map.Entry<Double, Double>> kIt = tailMap.entrySet().iterator();
        kIt.next();

        Map.Entry<Double, Double> me = kIt.next();

        double nextSlopeValue = me.getValue().doubleValue();

        if (value > nextSlopeValue) {
          throw new IllegalArgumentException("slope value violates convex requirement");
        }
      }

    }
    slopes.put(s, value);
    costModel.setProviderActive(false);
  }

  public void addBuySlope(double start, double value)
  {
    validityCheck();
    referenceCheck();
    addSlope(start, value, true);
  }

  public void addSellSlope(double start, double value)
  {
    validityCheck();
    referenceCheck();
    addSlope(start, value, false);
  }

  public SortedMap<Double, Double> getBuySlopes()
  {
    validityCheck();
    return Collections.unmodifiableSortedMap(buySlopes);
  }

  public SortedMap<Double, Double> getSellSlopes()
  {
    validityCheck();
    return Collections.unmodifiableSortedMap(sellSlopes);
  }

  @Override
  public void reset()
  {
    validityCheck();
    referenceCheck();
    // Runs before actionSet.reset() because the removal uses this structure's current assets.
    costModel.getTotalAssets().removeAll(actionSet.getAssets());
    actionSet.reset();
  }

  @Override
  public void destroy()
  {
    validityCheck();
    // Reset comes first so the model's total asset set loses this structure's assets before the
    // action set is destroyed.
    reset();
    actionSet.destroy();
    actionSet = null;
    super.destroy();
    costModel.setProviderActive(false);
  }

  private boolean invalidAdd(UniqueAssetCollection uac)
  {
    // Works on a copy so the model's own set is untouched. After dropping this structure's assets,
    // any overlap with uac means part of the model already holds them.
    Set<Asset> assetsTcm = new HashSet<Asset>(costModel.getAssets());
    assetsTcm.removeAll(actionSet.getAssets());
    assetsTcm.retainAll(uac.getAssets());
    return assetsTcm.size() > 0;
  }

  @Override
  public boolean containsAsset(Asset a)
  {
    validityCheck();
    return actionSet.containsAsset(a);
  }

  @Override
  public boolean containsAssets(Set<Asset> c)
  {
    validityCheck();
    return actionSet.containsAssets(c);
  }

  @Override
  public boolean containsCompositeAssets()
  {
    validityCheck();
    return actionSet.containsCompositeAssets();
  }

  @Override
  public int getAssetCount()
  {
    validityCheck();
    return actionSet.getAssetCount();
  }

  @Override
  public SortedSet<Asset> getAssets()
  {
    validityCheck();
    return actionSet.getAssets();
  }

  /**
   * Returns the fully qualified name of this CostStructure within its transaction cost model.
   */
  @Override
  public String toString()
  {
    validityCheck();
    return getParent().toString() + ":CostStructure:" + getIdentity();
  }

  private void modifyCostModelAssets(Collection<Asset> uac, boolean incl)
  {
    if (incl) {
      costModel.getTotalAssets().addAll(uac);
    }
    else {
      costModel.getTotalAssets().removeAll(uac);
    }
  }

  @Override
  public void includeAsset(Asset a)
  {
    validityCheck();
    referenceCheck();

    // The check runs before the action set changes, so a rejected asset leaves both sets as they
    // were.
    if (costModel.containsAsset(a)) {
      throw new IllegalArgumentException("asset already in transaction cost model");
    }

    actionSet.includeAsset(a);
    costModel.getTotalAssets().add(a);
  }

  @Override
  public void excludeAsset(Asset a)
  {
    validityCheck();
    referenceCheck();
    // Only assets this structure currently holds are removed from the model totals; the exclusion
    // is still passed to the action set either way.
    if (getAssets().contains(a)) {
      actionSet.excludeAsset(a);
      costModel.getTotalAssets().remove(a);
    }
    else {
      actionSet.excludeAsset(a);
    }
  }

  @Override
  public void includeGroup(Group g)
  {
   	if(Group.isTextUnitGroup(g)) { // cannot include text unit group
			throw new IllegalStateException(ErrorMessageHandler.getIncludeCannotBeTextGroupError(g));
		}  
    validityCheck();
    referenceCheck();
    if (invalidAdd(g)) {
      throw new IllegalArgumentException("some assets already in transaction cost model");
    }
    actionSet.includeGroup(g);
    modifyCostModelAssets(g.getAssets(), true);

  }

  @Override
  public void excludeGroup(Group g)
  {
	 if(Group.isTextUnitGroup(g)) { // cannot exclude text unit group
			throw new IllegalStateException(ErrorMessageHandler.getExcludeCannotBeTextGroupError(g));
		} 
    validityCheck();
    referenceCheck();
    // Snapshots the assets before exclusion, so only those the exclusion actually removed are
    // taken out of the model totals.
    HashSet<Asset> exSet = new HashSet<Asset>(getAssets());
    actionSet.excludeGroup(g);
    exSet.removeAll(getAssets());
    modifyCostModelAssets(exSet, false);
  }

  @Override
  public void includeAssetSet(AssetSet as)
  {
    validityCheck();
    referenceCheck();
    // InternalAssetSet instances are rejected for both include and exclude.
    if (as instanceof InternalAssetSet) {
      throw new IllegalArgumentException("can't use set " + as.getIdentity());
    }
    if (invalidAdd(as)) {
      throw new IllegalArgumentException("some assets already in transaction cost model");
    }
    actionSet.includeAssetSet(as);
    modifyCostModelAssets(as.getAssets(), true);
  }

  @Override
  public void excludeAssetSet(AssetSet as)
  {
    validityCheck();
    referenceCheck();
    if (as instanceof InternalAssetSet) {
      throw new IllegalArgumentException("can't use set " + as.getIdentity());
    }
    HashSet<Asset> exSet = new HashSet<Asset>(getAssets());
    actionSet.excludeAssetSet(as);
    exSet.removeAll(getAssets());
    modifyCostModelAssets(exSet, false);
  }

  @Override
  public void includeMetagroup(Metagroup mg)
  {
    validityCheck();
    referenceCheck();
    if (invalidAdd(mg)) {
      throw new IllegalArgumentException("some assets already in transaction cost model");
    }
    actionSet.includeMetagroup(mg);
    modifyCostModelAssets(mg.getAssets(), true);

  }

  @Override
  public void excludeMetagroup(Metagroup mg)
  {
    validityCheck();
    referenceCheck();
    HashSet<Asset> exSet = new HashSet<Asset>(getAssets());
    actionSet.excludeMetagroup(mg);
    exSet.removeAll(getAssets());
    modifyCostModelAssets(exSet, false);
  }

  public void simplify()
  {
    validityCheck();
    referenceCheck();
    actionSet.simplify();
  }

  public boolean isValid()
  {
    return costModel.isValid();
  }

  @Override
  public List<ActionSet.Entry> getActionEntries()
  {
    validityCheck();
    return actionSet.getActionEntries();
  }

  AssetSymbolSet getAssetSymbolSet()
  {
    return actionSet.getAssetSymbolSet();
  }

  boolean readjust(SortedSet<Asset> assetstoremove)
  {
    boolean readjusted = false;
    actionSet.recalculateAssets();
    SortedSet<Asset> aset = actionSet.getAssets();
    for (Asset a : assetstoremove) {
      if (aset.contains(a)) {
        actionSet.excludeAsset(a);
        readjusted = true;
      }
    }
    assetstoremove.addAll(aset);
    return readjusted;
  }



}
