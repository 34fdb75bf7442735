package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/******************************************************************************
 * SimpleGroup is a simple implementation of <code>A Group</code>, which
 * both manages and is identical to the individual Asset Compositions.
 * <code>SimpleGroup</code>s are responsible for their own editing valdation
 * and firing of their own Group Composition Update Events.  Simultaneous
 * multiple additions can be made to the <code>SimpleGroup</code>'s composition
 * through the <code>setComposition(Collection assetVals)</code>, which will
 * only cause one event to fire.
 * <b>Responsibilites</b>:
 * <ul><li>Define and manage Asset normal or alpha compositions for the Group.
 *         <li>Fire Group Composition Update events.</ul>
 ******************************************************************************/

public class SimpleGroup extends Group {

  /**
   * The Asset Composition values for the Group, stored internally by the
   * Group's Asset symbols.
   ****************************************************************************/
  private AssetSymbolGroup asg = new AssetSymbolGroup();

  /**
   * Constructor that takes a Unit and gives the group an id that is unique
   * in the Workspace ws.
   * 
   * @param ws
   *          The workspace to which the group is added.
   * @param unit The Unit of the Measure of the Group's Composition values.
   */
  public SimpleGroup(final Workspace ws, final Unit unit) {
    this(ws, ws.getUniqueElementName(Workspace.ElementType.GROUP), null, null, unit);
  }

  /***************************************************************************
   * <code>SimpleGroup</code> constructor, which initializes the Identity of
   * the <code>SimpleGroup</code>.
   * 
   * @param ws The workspace to which the group is added.
   * @param id A unique identifier for the Group.
   * @param desc A description of the group.
   * @param d The date of the group.
   * @param unit The Unit object representing the units of measure of this group's composition values.
   ****************************************************************************/
  public SimpleGroup(final Workspace ws, final String id, final String desc, final Date d, final Unit unit) {
    super(ws, id, desc, d, unit);
    diffSupported_ = true;
  }

  /***************************************************************************
   * Un-dated constructor which calls the other constructor with a null date.
   * Each of the arguments are the same as for the other <code>SimpleGroup
   * </code>constructor. 
   * 
   * @param ws The workspace to which the group is added.
   * @param id A unique identifier for the Group.
   * @param desc A description of the group.
   * @param unit The Unit object representing the units of measure of this group's composition values.
   ****************************************************************************/
  public SimpleGroup(final Workspace ws, final String id, final String desc, final Unit unit) {
    this(ws, id, desc, null, unit);
  }

  /***************************************************************************
   * Constructor that takes a Group as an argument and sets the composition
   * from its Assets.
   * 
   * @param g Group A group upon which this Group is to be constructed.
   * @param id String The identity for the new Group.
   * @param desc String The description for the new Group.
   * @param date Date The date for the new Group.
   * @param unit Unit The unit of the new Group's composition values.
   * @param inheritComposition boolean true to copy the supplied group's values, false to set every Asset to 1.0.
   ****************************************************************************/
  public SimpleGroup(final Group g, final String id, final String desc, final Date date, final Unit unit, final boolean inheritComposition) {

    this(g.getWorkspace(), id, desc, date, unit);

    // Text-unit groups cannot be the source of a numeric composition.
    if (Group.isTextUnitGroup(g)) {
      throw new IllegalStateException(
        ErrorMessageHandler.getCannotBeTextGroupError(null, g));
    }

    // Each call fires its own update event. With inheritComposition false, every Asset gets 1.0.
    for (AssetValue av : g) {
      setComposition(av.getAsset(), ((inheritComposition) ? av.getValue() : 1.0));
    }
  }

  /***************************************************************************
   * Constructor the takes the symbols and the weights as arrays. Symbols
   * without an Asset in the workspace are skipped.
   * 
   * @param ws The workspace to which the group will be added.
   * @param id The identity of the new group.
   * @param unit The unit of the new group's composition values.
   * @param symbols String[] An array of Asset symbols.
   * @param values double[] An array of composition doubles for the Group.
   ****************************************************************************/
  public SimpleGroup(final Workspace ws, final String id, final Unit unit, final String[] symbols,
    final double[] values) {
    this(ws, id, null, ws.getDate(), unit);
    // Checked before the loop, which reads values at each symbol's position.
    checkSameDimension(symbols, values);

    for (int i = 0; i < symbols.length; i++) {
      // Symbols with no Asset in the workspace are skipped, so their values are dropped.
      if (ws.getAsset(symbols[i]) != null) {
        setComposition(ws.getAsset(symbols[i]), values[i]);
      }
    }
  }

  /***************************************************************************
   * <code>SimpleGroup</code> constructor that allows the initial Assets to
   * be specified in a <code>Collection</code>.  Assigns a date to the group.
   * 
   * @param ws Workspace The <code>Workspace</code> in which to construct the Group.
   * @param id The <code>String</code> identifier of the <code>Group</code>.
   * @param unit The unit of the Group's composition values.
   * @param assetVals Collection A collection of <code>AssetValue</code>s for
   *        the Group.
   ****************************************************************************/
  public SimpleGroup(final Workspace ws, final String id, final Unit unit,
    final Collection<AssetValue> assetVals) {
    this(ws, id, null, ws.getDate(), unit);
    // Each Asset fires its own update event, unlike setComposition(Collection), which fires once.
    for (AssetValue av : assetVals) {
      setComposition(av.getAsset(), av.getValue());
    }
  }

  /***************************************************************************
   * Get's the fractional or Alpha composition numeric of an Asset in the
   * Group.
   * 
   * @param asset Asset Value whose value will be returned.
   * @return double The composition value of the Asset in the Group.
   ****************************************************************************/
  @Override
  public final double getComposition(final Asset asset) {
    this.validityCheck();
    return this.asg.get(asset.getAssetSymbol());
  }

  /***************************************************************************
   * Superclass getter.
   * 
   * @return AssetSymbolGroup A reference to the internal asset composition table.
   ****************************************************************************/
  @Override
  AssetSymbolGroup getAssetSymbolGroup() {
    return this.asg;
  }

  /***************************************************************************
   * Allows the setting of composition fractions by a <code>Collection</code>
   * of <code>AssetValue</code>'s.
   * 
   * @param assetValues Collection The collection of Asset composition values for the Group.
   ****************************************************************************/
  public final void setComposition(final Collection<AssetValue> assetValues) {
    for (AssetValue assetValue : assetValues) {
      // Passing false holds back the per-Asset events so that only one update fires at the end.
      this.setComposition(assetValue.getAsset(), assetValue.getValue(), false);
    }

    // Fires exactly once, even when the collection is empty or every value was unchanged.
    this.fireUpdated();
  }

  /***************************************************************************
   * Sets the composition fraction for a single <code>Asset</code> in the
   * Group and fires a Group Composition Update Event.
   * 
   * @param assetValue The <code>AssetValue</code> to specify the fractional weight of the Group.
   ****************************************************************************/
  @Override
  public final void setComposition(final AssetValue assetValue) {
    this.setComposition(assetValue.getAsset(), assetValue.getValue());
  }

  /***************************************************************************
   * Sets the composition fraction for a single <code>Asset</code> in the
   * <code>SimpleGroup</code>, and fires a Group Composition Update Event.
   * 
   * @param asset The <code>Asset</code> object to which a position weight will be given.
   * @param value The Asset's position weight in the Group.
   ****************************************************************************/
  @Override
  public final void setComposition(final Asset asset, final double value) {
    this.setComposition(asset, value, true);
  }

  /***************************************************************************
   * Sets the composition fraction for the <code>Asset</code> in the
   * <code>SimpleGroup</code>, and fires a Group Composition Update Event if
   * the update (param) is true.  Nothing happens if the Asset already has
   * this value.
   * 
   * @param asset
   *          The <code>Asset</code> object to which a position weight will be
   *          given.
   * @param value
   *          The Asset's position weight in the Group.
   * @param update
   *          A boolean indicating whether to fire a Group Update Event.
   ****************************************************************************/
  private final void setComposition(final Asset asset, final double value,
    final boolean update) {

    this.validityCheck();

    // Holds the previous value, or stays null when the Asset is new to the Group; storeDiff takes
    // it as the old value.
    Double ov = null;
    if (asg.contains(asset.getAssetSymbol())) {
      double d1 = asg.get((asset.getAssetSymbol()));
      // Exact equality: an unchanged value returns here with no diff and no event. A NaN never
      // equals itself, so setting NaN is always treated as a change.
      if (d1 == value) {
        return;
      } else {
        ov = new Double(d1);
      }
    }

    // The superclass is updated before asg, so if it throws, asg is left untouched.
    super.setComposition(asset, value);

    asg.put(asset.getAssetSymbol(), value);

    // For a group named "LocalPrices", a diff is stored only when an existing value changes, never
    // when an Asset is first added. Every other group stores a diff in both cases.
    if (this.getIdentity().equals("LocalPrices")) {
      if (ov != null) {
        storeDiff(asset, null, new Double(value), ov);
      }
    } else {
      storeDiff(asset, null, new Double(value), ov);
    }

    if (update) {
      this.fireUpdated();
    }
  }

  /***************************************************************************
   * A mutator method for removing an asset from the Group, which fires a Group
   * Composition Update Event.  Nothing happens if the Asset is not in the
   * <code>SimpleGroup</code>.
   * 
   * @param a
   *          The Asset to be removed from the SimpleGroup.
   ****************************************************************************/
  @Override
  public final void removeComposition(final Asset a) {
    this.validityCheck();
    this.editableValuesCheck();
    if (containsAsset(a)) {
      // The old value is read before the entry is removed, so the diff can record it.
      Double ov = new Double(asg.get(a.getAssetSymbol()));
      super.removeComposition(a);
      asg.remove(a.getAssetSymbol());
      // A null new value records a removal. applyDiff treats a null value as removal too.
      storeDiff(a, null, null, ov);
      this.fireUpdated();
    }
  }

  /***************************************************************************
   * Destroys the Group and releases the internal composition table.
   ****************************************************************************/
  @Override
  public void destroy() {
    super.destroy();
    // asg is null after this, so the Group must not be used once destroyed.
    this.asg.release();
    this.asg = null;
  }

  /***************************************************************************
   * Returns the sum of composition values in the Group.
   * 
   * @return double The sum of the composition in the Group.
   ****************************************************************************/
  @Override
  public double getCompositionSum() {
    this.validityCheck();

    double sum = 0;
    for (Asset asset : getAssets()) {
      // An empty Group sums to 0.
      sum += this.asg.get(asset.getAssetSymbol());
    }
    return sum;
  }

  /***************************************************************************
   * Allows the supplied <code>Group</code> (usually a <code>Portfolio</code>
   * or a Benchmark) to compute the fractional weight of the
   * <code>CompositeAssets</code> in its own composition.  This method
   * fractionally assigns the weights for every <code>CompositeAsset</code>
   * using the same fractional weight as the <code>Portfolio</code>.
   * 
   * @param cdm The degree to which the pre-existing <code>CompositeAsset</code> composition of
   *          this Group will be overwritten by their fractional weights.
   ****************************************************************************/
  public void computeCompositeDistribution(final CompositeDistributionMethod cdm) {

    this.referenceCheck();

    if (cdm == null) {
      throw new IllegalArgumentException(
        "Composite Distribution Method can't be null");
    } else if (cdm == CompositeDistributionMethod.REMOVE) {

      // Composites are collected first and removed in a second pass, so getAssets is not iterated
      // while removeComposition changes the composition.
      Set<Asset> remove = new HashSet<Asset>();
      for (Asset a : getAssets()) {
        if (a instanceof CompositeAsset) {
          remove.add(a);
        }
      }
      for (Asset a : remove) {
        removeComposition(a);
      }

    } else {

      Set<Asset> assets = getAssets();
      for (CompositeAsset ca : super.getWorkspace().getCompositeAssets()) {
        double weight = 0;
        // ADD skips composites already in the Group. OVERRIDE recomputes them.
        if (assets.contains(ca)) {
          if (cdm == CompositeDistributionMethod.OVERRIDE) {
            // do nothing, weight will override previous weight
          } else {
            // cdm == ADD, so do not override
            continue;
          }
        }

        Group g = ca.getAssetCompositionGroup();
        for (Asset a : assets) {
          if (g.containsAsset(a)) {
            // Weight is the sum over shared Assets of (composite's weight) x (this Group's
            // weight). For example, a composite holding A 0.6 and B 0.4 in a group holding A 0.5
            // and B 0.2 gives 0.6*0.5 + 0.4*0.2 = 0.38.
            weight += (g.getComposition(a) * this.getComposition(a));
          }
        }

        // A zero weight is not written. Under OVERRIDE, a composite already present whose computed
        // weight is zero keeps its old value.
        if (Unit.isNotZero(weight)) {
          this.setComposition(ca, weight);
        }
      } // next composite asset
    }
  }

  /***************************************************************************
   * Enumerator for the degree to which CompositeAssets in a Portfolio or
   * Benchmark are overwritten by the <code>Portfolio</code>'s or <code>
   * Benchmark</code>'s distribution of fractional composition of composite
   * assets.  ADD only sets composite assets not already in this Group,
   * OVERRIDE overrides the composite weight with the Group's distribution
   * weighting, and REMOVE removes all composite assets from the Group.
   ****************************************************************************/
  public static final class CompositeDistributionMethod {
    private final String valString_;
    public static final CompositeDistributionMethod ADD = new CompositeDistributionMethod(
      "ADD");
    public static final CompositeDistributionMethod OVERRIDE = new CompositeDistributionMethod(
      "OVERRIDE");
    public static final CompositeDistributionMethod REMOVE = new CompositeDistributionMethod(
      "REMOVE");

    private CompositeDistributionMethod(final String val) {
      this.valString_ = val;
    }

    @Override
    public String toString() {
      return this.valString_;
    }

    public static CompositeDistributionMethod valueOf(final String str) {
      // A null string returns null rather than throwing. Any other unknown name throws.
      CompositeDistributionMethod cdm = null;
      if (str != null) {
        if (str.equalsIgnoreCase(ADD.toString())) {
          cdm = ADD;
        } else if (str.equalsIgnoreCase(OVERRIDE.toString())) {
          cdm = OVERRIDE;
        } else if (str.equalsIgnoreCase(REMOVE.toString())) {
          cdm = REMOVE;
        } else {
          throw new IllegalArgumentException("invalid Composite Distribution Method: "+str);
        }
      }
      return cdm;
    }
  }

  @Override
  protected void applyDiff(final WorkspaceElement entry, final WorkspaceElement subentry, final Object value) {
    Double dblValue = null;
    // Any non-Double value is parsed from its toString(). This happens before the entry checks, so
    // an unparsable value is reported first.
    if (!(value instanceof Double) && value != null) {
      try {
        dblValue = Double.valueOf(value.toString());
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Value is not parsable.");
      }
    } else {
      dblValue = (Double) value;
    }

    if (subentry != null) {
      throw new IllegalArgumentException("Sub entry must be  null");
    }

    if (!(entry instanceof Asset)) {
      throw new IllegalArgumentException("Entry must be of type asset");
    }

    // The test is on the raw value, so null removes the Asset and anything else sets it.
    if (value == null) {
      this.removeComposition((Asset) entry);
    } else {
      this.setComposition((Asset) entry, dblValue.doubleValue());
    }
  }
}
