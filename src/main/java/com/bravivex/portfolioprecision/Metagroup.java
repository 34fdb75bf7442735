package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * A metagroup must have a portfolioprecision.Workspace, and then you will specify the metagroups and Groups that
 * are contained within the current instance.
 * </p>
 */
public class Metagroup extends ReferencedElement implements IAssetComposition, LeveledReferencedElement {

  /**
   * Cached weighted composition per asset symbol. getAssetSymbolGroup rebuilds it whenever
   * modified_ is true.
   */
  private AssetSymbolGroup asg_;

  /**
   * Insertion order is kept, so the composition sums groups in the order they were added.
   */
  private Map<Group, Double> groups;
  private Map<Metagroup, Double> metagroups;

  /**
   * partition is a cached result and is valid only while partitionDone is true. doPartition turns
   * the check on, and every content change clears partitionDone.
   */
  private boolean partition = false;
  private boolean doPartition = false;
  private boolean partitionDone = false;
  /**
   * Starts true so the first composition query builds asg_.
   */
  private boolean modified_ = true;
  /**
   * Prefix of the id before the first dot. It orders sub-metagroups in getMetagroups.
   */
  String riskModelName = null;
  private boolean isPartOfCombinedClassification = false;
  /**
   * Metagroups that hold this one. The parent's addMetagroup, removeMetagroup and reset maintain
   * it.
   */
  private Set<Metagroup> parentMgs;
  private String levelName_ = null;

  /**
   * Constructor, used internally by portfolioprecision, if you wish to create a user
   * {@link Metagroup} you should use the public constructor
   * {@link #Metagroup(Workspace ws, String id, String desc, java.util.Date d)}
   * 
   * @param ws workspace containing metagroup
   */
  public Metagroup(Workspace ws) {
    // Uses a generated unique id, with no description or date, and no partition check.
    this(ws, ws.getUniqueElementName(Workspace.ElementType.METAGROUP), null, null, false);

  }

  /**
   * Constructor, used internally by portfolioprecision, if you wish to create a user
   * {@link Metagroup} you should use the public constructor
   * {@link #Metagroup(Workspace ws, String id, String desc, java.util.Date d)}
   * 
   * @param ws workspace containing metagroup
   * @param id identifier
   * @param desc description
   * @param d date
   */
  public Metagroup(Workspace ws, String id, String desc, Date d) {
    this(ws, id, desc, d, false);
  }

  /**
   * Constructor, used internally by portfolioprecision, if you wish to create a user
   * {@link Metagroup} you should use the public constructor
   * {@link #Metagroup(Workspace workspace, String identity, String description, java.util.Date date, boolean makePartition)}
   * 
   * @param ws workspace containing metagroup
   * @param id identifier
   * @param desc description
   * @param d date
   * @param partition true if it is a partition
   */
  public Metagroup(Workspace ws, String id, String desc, Date d, boolean partition) {
    this(ws, id, desc, d, partition, null);
  }
  
  public Metagroup(Workspace ws, String id, String desc, Date d, boolean partition, String levelName) {
    super(ws, id, desc, d);
    this.doPartition = partition;
    this.groups = new LinkedHashMap<Group, Double>();
    this.metagroups = new HashMap<Metagroup, Double>();
    ws.addWorkspaceElement(this);
    diffSupported_ = true;
    
    // Assumes ids of form: <risk model name>.FactorName
    riskModelName = id.split("\\.")[0]; 
    levelName_ = levelName;
    parentMgs = new HashSet<Metagroup>();
  }

  /**
   * Constructor that supports list of symbols in one d array and values in another.
   * 
   * Support for Metagroups defined by a matrix (flattened row by row into a
   * one d array) of weights where the row represents the group and the
   * columns represent the assets. The asset weights (the columns) are used to
   * create groups. The groups are added to the metagroup with weight 1.
   * Symbols without an Asset in the workspace are skipped.
   *
   * @param id the identity of the Metagroup to be created
   * @param unit the Units of the subgroup weights
   * @param symbols the Asset base symbols
   * @param values the weights of the assets, row by row, where each row
   *          identifies a Group
   */
  public Metagroup(Workspace ws, String id, Unit unit, String[] symbols, double[] values) {
    this(ws, id, null, ws.getDate());
    // Integer division: 6 values with 3 symbols give 2 rows, and a 7th value would be ignored.
    // Empty symbols throw ArithmeticException. Fewer values than symbols give zero rows, and
    // valueRows[0] then throws.
    int matrixRows = values.length / symbols.length;
    int matrixCols = symbols.length;
    double[][] valueRows = new double[matrixRows][matrixCols];
    for (int i = 0; i < matrixRows; i++) {
      for (int j = 0; j < matrixCols; j++) {
        // Element (i, j) sits at i * cols + j. With 3 columns, (1, 2) reads index 5.
        valueRows[i][j] = values[i*matrixCols+j];
      }
    }
    checkSameDimension(symbols, valueRows[0]); // Check that each row is of
    // same dimension.

    // Note: with this contructor, the matrix is always populated
    // with the Symbols in the specified order.
    final int numRows = valueRows.length;
    final int numCols = valueRows[0].length;
    if (numCols != symbols.length) {
      throw new IllegalArgumentException(
          "The matrix column does not match the number of symbols");
    }

    // For each group in the list.
    for (int i = 0; i < numRows; i++) {
      // Using names and descriptions like this makes the group unique
      // within the metagroup.
      SimpleGroup gp = new SimpleGroup(ws, id + ".group" + i, "Group for Metagroup"
          + " " + id, unit);
      // Add assets for groups in the list.
      for (int j = 0; j < symbols.length; j++) {
        // A symbol with no workspace asset is skipped, and its weight in that row is dropped.
        if (ws.getAsset(symbols[j]) != null) {
          gp.setComposition(ws.getAsset(symbols[j]), valueRows[i][j]);
        }
      }

      // For classification, all of the groups are weighted equally when the
      // conversion is made.
      this.addGroup(gp, 1d);
    }
  }

  /**
   * Constructor that supports list of symbols in one d array and a matrix of
   * values, where each row of the matrix defines a Group and each column
   * corresponds to a symbol. The groups are added to the metagroup with
   * weight 1. Symbols without an Asset in the workspace are skipped.
   *
   * @param id the identity of the Metagroup to be created
   * @param unit the Units of the subgroup weights
   * @param symbols the Asset base symbols
   * @param values the matrix of asset weights, where each row identifies
   *          a Group
   */
  public Metagroup(Workspace ws, String id, Unit unit, String[] symbols, double[][] values) {
    this(ws, id, null, ws.getDate());
    // An empty values array throws here, because values[0] is read before any check.
    checkSameDimension(symbols, values[0]); // Check that each row is of
    // same dimension.

    // Note: with this contructor, the matrix is always populated
    // with the Symbols in the specified order.
    final int numRows = values.length;
    // Only the first row's length is checked. A shorter later row throws at values[i][j], and
    // extra entries in a longer one are ignored.
    final int numCols = values[0].length;
    if (numCols != symbols.length) {
      throw new IllegalArgumentException(
          "The matrix column does not match the number of symbols");
    }

    // For each group in the list.
    for (int i = 0; i < numRows; i++) {
      // Using names and descriptions like this makes the group unique
      // within the metagroup.

      SimpleGroup gp = new SimpleGroup(ws, id + ".group" + i, "Group for Metagroup"
          + " " + id, unit);

      // Add assets for groups in the list.
      for (int j = 0; j < symbols.length; j++) {
        if (ws.getAsset(symbols[j]) != null) {
          gp.setComposition(ws.getAsset(symbols[j]), values[i][j]);
        }
      }

      // For classification, all of the groups are weighted equally when the
      // conversion is made.
      this.addGroup(gp, 1d);
    }
  }

  /**
   * Is this object a partition of the workspace? A Group or Metagroup is a
   * partition if the sum of the composition per Asset is 1.0 depending on the
   * tolerance defined in {@link Unit#epsilon}
   * 
   * @return true if the object is a partition meaning the sum of composition
   *         per Asset across all Groups in the object is 1.0
   */
  public boolean isPartition() {
    // The check runs lazily, only after makePartition or the partition constructor flag. Otherwise
    // this returns the cached value, which is false if the check was never requested.
    validityCheck();
    if (doPartition && !partitionDone) {
      checkPartition();
    }
    return partition;
  }

  /**
   * Marks this Metagroup to be checked as a partition and returns the result
   * of {@link #isPartition()}.
   * 
   * @return the result of {@link #isPartition()}
   */
  public boolean makePartition() {
    validityCheck();

    // Refused while referenced, before any state changes.
    referenceCheck();
    doPartition = true;

    setProviderActive(false);

    return isPartition();
  }

  @Override
  public String toString() {
    validityCheck();
    return getWorkspace().toString() + ":Metagroup:" + getIdentity();
  }

  /**
   * Adds the Metagroup to this Metagroup.
   * 
   * 
   * @param mg Metagroup to be added
   * @param weight the weight to be assigned to the Metagroup
   */

  public void addMetagroup(Metagroup mg, double weight) {
    validityCheck();
    editableValuesCheck();
    // Rejects this metagroup itself and any metagroup that already depends on it, which would
    // create a cycle.
    if (mg == this || hasDependent(mg)) {
      throw new IllegalArgumentException("can't add metagroup containg this metagroup");
    }
    // A present metagroup is never reweighted in place. To change a weight, remove it and add it
    // again, as applyDiff does.
    if (containsMetagroup(mg)) {
      throw new IllegalArgumentException("metagroup already present");
    }
    circularDependencyCheck(mg);
    metagroups.put(mg, new Double(weight));
    // Parent and dependent links are made together. removeMetagroup and reset undo both.
    mg.addParent(this);
    mg.addDependent(this);
    // Any content change invalidates both the partition result and the cached composition.
    partitionDone = false;
    modified_ = true;
    // Diff entry with no old value and the new weight. Removal records the reverse.
    storeDiff(mg, null, new Double(weight), null);

    if (!isDiffSupported()) {
      setProviderActive(false); // No more diff.
    }
    fireUpdated();
  }
  
  private void addParent(Metagroup parent){
    parentMgs.add(parent);
  }
  
  /**
   * The metagroups contained in this metagroup.
   * 
   *
   * @return the metagroups contained in this metagroup
   */
  public Set<Metagroup> getMetagroups() {
    // Sub-metagroups whose identities are both in the risk model's factor-type list follow the
    // order Style, Country, Industry, Currency, Local, Market. Other pairs compare by identity.
    // The result is a snapshot.
    List<Metagroup> metaGroups = new ArrayList<Metagroup>(metagroups.keySet());
    Collections.sort(metaGroups, new AxiomaFactorRiskModelFactorTypesComparator(
        riskModelName));
    Set<Metagroup> metagrps = new LinkedHashSet<Metagroup>(metaGroups);
    return Collections.unmodifiableSet(metagrps);
  }

  /**
   * The groups contained in this metagroup.
   * 
   * @return the groups contained in this metagroup unmodifiable
   */
  public Set<Group> getGroups() {
    // A sorted snapshot in Group's natural order. Later changes do not show in it.
    return Collections.unmodifiableSet(new TreeSet<Group>(groups.keySet()));
  }

  /**
   * Returns all Groups contained in this metagroup. This includes all sub
   * Groups contained in sub Metagroups.
   * 
   * @return all Groups contained in this Metagroup including all sub
   *         Metagroups. This is the net set of groups regardless of the
   *         hierarchical structure of Metagroups and Groups.
   */
  public Set<Group> getAllGroups() {
    // Direct groups come first, then each sub-metagroup's groups recursively. A group reached by
    // several paths appears once.
    Set<Group> allGroups = new LinkedHashSet<Group>(getGroups());
    for (Metagroup mg : getMetagroups()) {
      allGroups.addAll(mg.getAllGroups());
    }
    return Collections.unmodifiableSet(allGroups);
  }

  /**
   * Returns the weight for specified Metagroup in this Metagroup. If no weight
   * is found zero is returned.
   * 
   * 
   * @param mg Metagroup to lookup
   * @return the weight for specified Metagroup in this Metagroup
   */
  public double getWeight(Metagroup mg) {
    // An absent metagroup and weight 0 both return 0. Use containsMetagroup to tell them apart.
    Double val = metagroups.get(mg);
    return ((val != null) ? val.doubleValue() : 0d);
  }

  /**
   * Returns the weight for specified Group in this Metagroup. If no weight is
   * found zero is returned.
   * 
   * 
   * @param g Group to lookup
   * @return the weight for specified Group in this Metagroup
   */
  public double getWeight(Group g) {
    Double val = groups.get(g);
    return ((val != null) ? val.doubleValue() : 0d);
  }

  /**
   * Removes the Metagroup from this Metagroup.
   * 
   * 
   * @param mg of the Metagroup to be removed
   */

  public void removeMetagroup(Metagroup mg) {
    validityCheck();
    editableValuesCheck();
    // keep the old value for the diff
    Double ov = metagroups.get(mg);
    // Removing an absent metagroup is not an error, but it still marks the metagroup modified and
    // fires an update.
    if (metagroups.remove(mg) != null) {
      mg.removeDependent(this);
      storeDiff(mg, null, null, ov);
      mg.removeParent(this);
    }
    partitionDone = false;
    modified_ = true;

    if (!isDiffSupported()) {
      setProviderActive(false); // No more diff.
    }
    fireUpdated();
  }
  
  /**
   * parentMgs is null after destroy.
   */
  private void removeParent(Metagroup parent) {
    if (parentMgs != null) {
      parentMgs.remove(parent);
    }
  }

  /**
   * Resets (removes all metagroups and groups) this object.
   */
  public void reset() {

    // Refused while referenced. Child links are undone in both directions before the maps are
    // cleared.
    referenceCheck();

    for (Metagroup mg : metagroups.keySet()) {
      mg.removeDependent(this);
      mg.removeParent(this);
    }

    metagroups.clear();
    parentMgs.clear();

    for (Group g : groups.keySet()) {
      if (!(g instanceof InternalRiskfactorGroup)) { // Exclude any
        // InternalRiskFactorGroups from
        // the removeDependent call
        g.removeDependent(this);
      }
    }

    groups.clear();
    partitionDone = false;
    modified_ = true;

    // We don't know if this is now a partition or not.
    setProviderActive(false);
    fireUpdated();
  }

  /**
   * Is there at least one Metagroup in this Metagroup.
   * 
   * @return true if there is at least one Metagroup in this Metagroup
   */
  public boolean containsMetagroups() {
    validityCheck();
    return !metagroups.isEmpty();
  }

  /**
   * Tests to see if the Metagroup is contained in this Metagroup.
   * 
   * @param mg the Metagroup to be tested
   * @return true if the Metagroup is contained in this Metagroup
   */

  public boolean containsMetagroup(Metagroup mg) {
    return metagroups.containsKey(mg);
  }

  /**
   * Returns the number of direct Metagroups in this Metagroup.
   * 
   * @return the number of direct Metagroups in this Metagroup
   */

  public int getMetagroupCount() {
    validityCheck();
    return metagroups.size();
  }

  /**
   * Returns the number of direct Groups in this Metagroup.
   * 
   * @return the number of direct Groups in this Metagroup
   */

  public int getGroupCount() {
    validityCheck();
    return groups.size();
  }

  /**
   * Returns true, if the Group is contained in this Metagroup.
   * 
   * @param g Group to test in this Metagroup
   * @return true, if the Group is contained in this Metagroup
   * @throws portfolioprecision.WorkspaceElementException if the Group is no longer
   *           valid in the workspace
   */
  public boolean containsGroup(Group g)  {
    validityCheck();
    return groups.containsKey(g);
  }

  /**
   * Adds a Group to this Metagroup.
   * 
   * 
   * @param g the Group to be added
   * @param weight the weight to be assigned to the Group
   * @throws portfolioprecision.WorkspaceElementException if the Group is no longer
   *           valid in the workspace
   * @throws IllegalStateException if the argument group is a CompositeGroup
   * @throws IllegalArgumentException if the argument group is an
   *           InternalGroup or already present
   */
  public void addGroup(Group g, double weight) {
    // Checked before validityCheck, so a CompositeGroup gets IllegalStateException even on an
    // invalid metagroup.
    if (g instanceof CompositeGroup) {
      throw new IllegalStateException(
          "group parameter cannot be a CompositeGroup");
    }
    validityCheck();
    editableValuesCheck();
    if (g instanceof InternalGroup) {
      throw new IllegalArgumentException("can't use group " + g.getIdentity()); // TODO ExternalText
    }
    // Duplicates are rejected rather than reweighted.
    if (containsGroup(g)) {
      throw new IllegalArgumentException("group already present"); // TODO ExternalText
    }
    circularDependencyCheck(g);
    groups.put(g, new Double(weight));
    g.addDependent(this);
    partitionDone = false;
    modified_ = true;
    storeDiff(g, null, new Double(weight), null);

    if (!isDiffSupported()) {
      setProviderActive(false); // No more diff.
    }
    fireUpdated();
  }

  /**
   * Removes the Group from this Metagroup.
   * 
   * 
   * @param g the Group to be removed
   * @throws IllegalArgumentException if the group parameter is an
   *           InternalGroup. InternalGroups are managed by portfolioprecision and
   *           should not be removed.
   * @throws portfolioprecision.WorkspaceElementException if the Group or Metagroup is no longer
   *           valid in the workspace
   */

  public void removeGroup(Group g)  {

    validityCheck();
    editableValuesCheck();
    if (g instanceof InternalGroup) {
      throw new IllegalArgumentException("can't use group " + g.getIdentity()); // TODO ExternalText
    }
    Double ov = groups.get(g);
    if (groups.remove(g) != null) {
      g.removeDependent(this);
      storeDiff(g, null, null, ov);
    }
    partitionDone = false;
    modified_ = true;

    if (!isDiffSupported()) {
      setProviderActive(false); // No more diff.
    }
    fireUpdated();
  }

  /**
   * A sorted SortedSet of Asset instances.
   *
   *
   * @return SortedSet of Assets returned in lexicographical order
   */
  @Override
  public final SortedSet<Asset> getAssets() {
    // Distinct assets of all direct groups and sub-metagroups, in Asset natural order. The result
    // is a snapshot.
    return Collections.unmodifiableSortedSet(new TreeSet<Asset>(loopAssets()));
  }

  /**
   * A HashSet of Asset instances.
   *
   *
   * @return an unmodifiable Set of the assets contained in the metagroup
   */
  final Set<Asset> getAssetsAsHashSet() {
    return Collections.unmodifiableSet(loopAssets());
  }

  /**
   * Recursive union. An asset held by several groups is counted once.
   */
  private final Set<Asset> loopAssets() {
    validityCheck();
    Set<Asset> assets = new HashSet<Asset>();
    for (Group g : groups.keySet()) {
      assets.addAll(g.getAssets());
    }
    for (Metagroup mg : metagroups.keySet()) {
      assets.addAll(mg.getAssets());
    }
    return assets;
  }

  /**
   * Returns the percentage of this metagroup held by the specified asset.
   * 
   * @return the percentage of this group held by the specified asset
   */
  @Override
  public double getComposition(Asset asset) {
    validityCheck();
    // Called for its side effect of refreshing asg_ before the lookup.
    getAssetSymbolGroup();
    return asg_.get(asset.getAssetSymbol());
  }

  // Rebuilds the cached weighted sum of all groups and metagroups when modified.
  protected AssetSymbolGroup getAssetSymbolGroup() {

    // Weighted sum. Say asset x is 0.3 in a group of weight 2 and 0.4 in a sub-metagroup of weight
    // 1; its composition is 2 × 0.3 + 1 × 0.4 = 1.0.
    if (modified_) {
      AssetSymbolGroup asg = new AssetSymbolGroup();
      for (Map.Entry<Group, Double> me : groups.entrySet()) {
        Group g = me.getKey();
        asg.addTo(g.getAssetSymbolGroup(), me.getValue().doubleValue());
      }
      for (Map.Entry<Metagroup, Double> me : metagroups.entrySet()) {
        Metagroup mg = me.getKey();
        asg.addTo(mg.getAssetSymbolGroup(), me.getValue().doubleValue());
      }
      asg_ = asg;
      modified_ = false;
    }
    return asg_;
  }

  /**
   * Tests to see if all of the assets contained in the provided Set are
   * contained in this metagroup.
   * 
   * @param assets Set of assets to be tested
   * @return true if all of the assets are found in this metagroup
   */
  @Override
  public boolean containsAssets(Set<Asset> assets) {

    // An empty set returns true.
    for (Asset asset : assets) {
      if (!containsAsset(asset)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean containsAsset(Asset asset) {
    
    validityCheck();
    // Stops at the first group or sub-metagroup that holds the asset, searching groups first.
    for (Group g : groups.keySet()) {
      if (g.containsAsset(asset)) {
        return true;
      }
    }
    for (Metagroup mg : metagroups.keySet()) {
      if (mg.containsAsset(asset)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the number of Assets contained in this Metagroup.
   * 
   * @return the number of Assets contained in this Metagroup including Assets
   *         introduced through CompositeAssets.
   */

  @Override
  public final int getAssetCount() {
    validityCheck();
    // Counts distinct assets, so an asset shared between groups counts once.
    return getAssets().size();
  }

  /**
   * Removes all of the Metagroups and Groups from this metagroup and destroys it.
   */

  @Override
  public void destroy() {

    // The check comes first, so a refused destroy leaves the contents intact. The fields are
    // nulled only after the base destroy.
    super.destroyCheck();

    reset();

    super.destroy();

    groups = null;
    metagroups = null;
    parentMgs = null;
  }

  /**
   * Does this Metagroup contain at least one CompositeAsset, either directly or
   * in a sub Group.
   * 
   * @return true, if this Metagroup contains at least one CompositeAsset,
   *         either directly or in a sub Group
   */

  @Override
  public boolean containsCompositeAssets() {
    
    validityCheck();
    for (Group g : groups.keySet()) {
      if (g.containsCompositeAssets()) {
        return true;
      }
    }
    for (Metagroup mg : metagroups.keySet()) {
      if (mg.containsCompositeAssets()) {
        return true;
      }
    }
    return false;
  }

  // A partition requires every asset weight to be either 0 or 1.
  private void checkPartition() {
    // Stops at the first weight that is neither 0 nor 1 within Unit's tolerance. An empty
    // composition counts as a partition.
    boolean allValid = true;
    AssetSymbolGroup asg = getAssetSymbolGroup();
    AssetSymbolGroup.Iterator it = asg.iterator();
    for (; it.hasNext() && allValid;) {
      AssetSymbolGroup.Entry ae = it.next();
      allValid = (Unit.isZero(ae.weight - 1d) || Unit.isZero(ae.weight));
    }
    partition = allValid;
    partitionDone = true;
  }

  /**
   * Get the list of AssetValues that cause the Metagroup to fail the check for
   * a partition based on {@link Unit#epsilon}.
   * 
   * @return list of AssetValues that are not equal to zero or one based on the
   *         {@link Unit#epsilon}.
   */

  public ArrayList<AssetValue> getAssetsWithPartitionError() {
    // Unlike checkPartition, this scans every entry and collects each offending asset with its
    // weight.
    ArrayList<AssetValue> ae = new ArrayList<AssetValue>();
    boolean assetHasCorrectWeight = true;
    AssetSymbolGroup asg = getAssetSymbolGroup();
    AssetSymbolGroup.Iterator i = asg.iterator();
    for (; i.hasNext();) {
      AssetSymbolGroup.Entry ae2 = i.next();
      assetHasCorrectWeight = (Unit.isZero(ae2.weight - 1d) || Unit.isZero(ae2.weight));
      if (!assetHasCorrectWeight) {
        ae.add(new AssetValue(getWorkspace().getAsset(
            ae2.symbol.getID()), ae2.weight));
      }
    }
    return ae;
  }

  @Override
  protected void updateElement() {
    // Clears both cached results before the base handling.
    partitionDone = false;
    modified_ = true;
    super.updateElement();
  }

  @Override
  protected void applyDiff(WorkspaceElement entry, WorkspaceElement subentry,
      Object value) {
    Double dblValue = null;

    // A non-Double value is parsed from its text, so "0.5" gives 0.5. A null value means removal
    // only.
    if (!(value instanceof Double) && value != null) {

      try {
        dblValue = Double.valueOf(value.toString());
      } catch (NumberFormatException nfe) {
        throw new IllegalArgumentException("Value is not parsable.");
      }

    } else {
      dblValue = (Double) value;
    }
    if (entry instanceof Group) {
      // Removal comes first because addGroup and addMetagroup reject entries already present. Each
      // step stores its own diff and fires an update. Entries of other types are ignored.
      removeGroup((Group) entry);
      if (value != null) {
        addGroup((Group) entry, dblValue);
      }
    }
    if (entry instanceof Metagroup) {
      removeMetagroup((Metagroup) entry);
      if (value != null) {
        addMetagroup((Metagroup) entry, dblValue);
      }
    }
  }
  
  /**
   * @see portfolioprecision.WorkspaceElement#getReferencedElements()
   */
  @Override
  public LinkedHashSet<ReferencedElement> getReferencedElements() {
    Collection<ReferencedElement> result = Sets.newHashSet();
    // Sub-metagroups and groups are merged into one collection, so an element in both appears
    // once.
    result.addAll(this.getMetagroups());
    result.addAll(this.getGroups());
    return CollectionUtils.sanitizedLinkedHashSetOf(result);
  }
  
  /** private inner class to compare risk model factor type Metagroups. */
  private static class AxiomaFactorRiskModelFactorTypesComparator implements
      Comparator<Metagroup>, Serializable {

    private static final long serialVersionUID = 1L;

    /** list of Axioma risk model factor type identifiers in order. */
    public final List<String> factorTypes = new ArrayList<String>();

    public AxiomaFactorRiskModelFactorTypesComparator(String riskModelName) {
      super();
      // Throws when riskModelName is null.
      Preconditions.checkNotNull(riskModelName,
          "riskModelName cannot be null");
      factorTypes.add(riskModelName + ".Style");
      factorTypes.add(riskModelName + ".Country");
      factorTypes.add(riskModelName + ".Industry");
      factorTypes.add(riskModelName + ".Currency");
      factorTypes.add(riskModelName + ".Local");
      factorTypes.add(riskModelName + ".Market");
    }

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Metagroup o1, Metagroup o2) {

      // The list order is used only when both identities are in the list; otherwise identity
      // strings are compared.
      if (factorTypes.contains(o1.getIdentity())
          && factorTypes.contains(o2.getIdentity())) {
        return Integer.compare(factorTypes.indexOf(o1.getIdentity()),
            factorTypes.indexOf(o2.getIdentity()));
      } else {
        return o1.getIdentity().compareTo(o2.getIdentity());
      }
    }
  }
  
  /**
   * Iterates over the sorted assets of a metagroup, returning each asset with
   * its composition in this metagroup.
   */
  class MetagroupIterator implements Iterator<AssetValue>{
    /**
     * Holds a snapshot of the sorted assets taken at construction. Compositions come from the
     * enclosing metagroup.
     */
    Iterator<Asset> it_;
    
    public MetagroupIterator(Metagroup mg) {
      it_ = mg.getAssets().iterator();
    }

    @Override
    public boolean hasNext() {
      return it_.hasNext();
    }

    @Override
    public AssetValue next() {
      Asset a = it_.next();
      return new AssetValue(a, getComposition(a));
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Remove is not allowed.");
    }
  }
  
  @Override
  public Iterator<AssetValue> iterator() {
    return new MetagroupIterator(this);
  }
  
  @Override
  public double getCompositionSum() {
    // Sum over distinct assets. For a partition it equals the number of assets with weight 1.
    double sum = 0D;
    for (Asset asset : getAssets()) {
      sum += getComposition(asset);
    }
    return sum;
  }

  @Override
  public Unit getUnit() {
    return Unit.NUMBER;
  }

  // Check for circular dependencies.
  private void circularDependencyCheck(WorkspaceElement we) {

    // Adding an element that already depends on this metagroup would close a cycle.
    if (hasDependent(we)) {
      throw new IllegalArgumentException("Circular dependency detected.  " +
          "Can't add " + we.getIdentity() + " to metagroup " + getIdentity()
          + " because it depends on the metagroup.");
    }
  }

  /**
   * Breadth-first count of levels. An empty metagroup gives 0, and one with only groups gives 1.
   * One whose sub-metagroup holds groups gives 2: depth reaches 1, and the flag adds the group
   * level.
   */
  public int getNumberOfNestedLevels() {
    List<Metagroup> q = new ArrayList<Metagroup>();
    q.add(this);
    int depth = -1;
    boolean isLastNodeGroups = false;
    while (!q.isEmpty()) {
      List<Metagroup> next = new ArrayList<Metagroup>();
      for (Metagroup node : q) {
        if (node.getMetagroupCount() > 0) {
          for (Metagroup mg : node.getMetagroups()) {
            next.add(mg);
          }
        } else if (node.getMetagroupCount() == 0 && node.getGroupCount() > 0) {
            isLastNodeGroups = true;
        }
      }
      q = new ArrayList<Metagroup>(next);
      depth++;
    }
    return isLastNodeGroups ? depth+1 : depth;
  }
  
  public Multimap<Integer, ReferencedElement> getMetagroupLevels() {
    Multimap<Integer, ReferencedElement> myMultimap;
    myMultimap = ArrayListMultimap.create();

    // Level 0 holds this metagroup. Level i holds the sub-metagroups and groups of every metagroup
    // at level i-1, and groups add no children. An element reached through two parents is listed
    // twice.
    for (int i = 0; i <= getNumberOfNestedLevels(); i++) {
      if (i == 0) {
        myMultimap.put(0, this);
      } else {
        for (ReferencedElement ele : myMultimap.get(i - 1)) {
          if (ele instanceof Metagroup
              && ((Metagroup) ele).getMetagroupCount() > 0) {
            myMultimap.putAll(i, ((Metagroup) ele).getMetagroups());
          }
          if (ele instanceof Metagroup
              && ((Metagroup) ele).getGroupCount() > 0) {
            myMultimap.putAll(i, ((Metagroup) ele).getGroups());
          }
        }
      }
    }
    return myMultimap;
  }
    
  /**
   * Whether this metagroup is part of a combined classification
   * 
   * @return True or false 
   * */
  public boolean isPartOfCombinedClassification(){
    return isPartOfCombinedClassification;
  }
  
  
  /**
   * Set the isPartOfCombinedClassification flag
   * 
   * */
  public void setIsPartOfCombinedClassification(boolean isPartOfCombinedClassification){
    this.isPartOfCombinedClassification = isPartOfCombinedClassification;
  }
  
  /**
   * Gets the levelName_ attribute
   * 
   * @return the levelName_ string attribute
   */
  @Override
  public String getLevelName() {
    return levelName_;
  }
  
  /**
   * Sets the levelName_ attribute for this metagroup
   * 
   * @param levelName string format
   */
  @Override
  public void setLevelName(String levelName) {
    this.levelName_ = levelName;
  }
  
  /**
   * Destroys the metagroup and all its descendent metagroups and groups, level by level
   * */
  public void destroyMetagroupTree() {
    // All levels are collected before any destroy, because destroying this metagroup resets its
    // contents and would hide its descendants.
    Multimap<Integer, ReferencedElement> myMultimap = this.getMetagroupLevels();
    Set<ReferencedElement> destroyed = new HashSet<ReferencedElement>();
    for (Integer level : myMultimap.keySet()) {
      Collection<ReferencedElement> referencedElements = myMultimap.get(level);
      for (ReferencedElement mg: referencedElements) {
        if (destroyed.add(mg)) {
          mg.destroy();
        }
      }
    }
  }
  
  /**
   * Get immediate parent metagroup of a metagroup
   * 
   * @return - a set of parent metagroups of a this metagroup
   */
  public Set<Metagroup> getParentMetagroups() {
    // A read-only live view that changes as parents add or remove this metagroup.
    return Collections.unmodifiableSet(parentMgs);
  }
  
}
