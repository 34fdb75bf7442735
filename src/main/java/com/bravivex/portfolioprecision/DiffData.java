/*
 * Records pending changes to workspace elements, keyed by DiffTerm (element, entry, subentry).
 * termMap_ holds the latest value stored for each term, and oldTermMap_ holds the value from
 * before the first change. revertDiffTerm can therefore restore the original however many times a
 * term was updated. Both maps are LinkedHashMaps, so getDiffTerms lists terms in first-stored
 * order.
 */
package com.bravivex.portfolioprecision;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

public class DiffData {

  public static class DiffTerm {
    WorkspaceElement workspaceElement;
    WorkspaceElement entry;
    WorkspaceElement subEntry;


    DiffTerm() {

    }

    @Override
    public boolean equals(Object o) {
      boolean eq = false;
      if (o instanceof DiffTerm) {
        DiffTerm t = (DiffTerm)o;
        eq = workspaceElement!=null? workspaceElement.equals(t.workspaceElement) : t.workspaceElement==null;
        eq &= entry!=null ? entry.equals(t.entry) : t.entry==null;
        eq &= subEntry!=null ? subEntry.equals(t.subEntry) : t.subEntry==null;
      }
      return eq;
    }

    public WorkspaceElement getEntry() {
      return entry;
    }

    public WorkspaceElement getSubEntry() {
      return subEntry;
    }

    public WorkspaceElement getWorkspaceElement() {
      return workspaceElement;
    }

    @Override
    public int hashCode() {
      int hc = workspaceElement!=null ? workspaceElement.hashCode() : 0;
      hc = entry!=null ? entry.hashCode() : 0;
      hc = subEntry!=null ? subEntry.hashCode() : 0;
      return  hc;
    }
  }

  LinkedHashMap<DiffTerm, Object> termMap_ = new LinkedHashMap<DiffTerm, Object>();

  LinkedHashMap<DiffTerm, Object> oldTermMap_ = new LinkedHashMap<DiffTerm, Object>();

  DiffData() {

  }

  public void applyDiffTerm(DiffTerm diffTerm, Object value) {
    // Applies the value directly without recording it in either map.
    diffTerm.workspaceElement.applyDiff(diffTerm.entry, diffTerm.subEntry, value);
  }

  public DiffTerm createDiffTerm(WorkspaceElement we, WorkspaceElement entry, WorkspaceElement subentry) {
    // Only the element is required; entry and subentry may be null.
    if (we==null) {
      throw new IllegalArgumentException("The workspace element can't be null");
    }
    DiffTerm dt = new DiffTerm();
    dt.workspaceElement = we;
    dt.entry = entry;
    dt.subEntry = subentry;
    return dt;
  }

  public Set<Asset> getDiffAssets() {
    return Collections.emptySet();
  }

  public Set<DiffTerm> getDiffTerms() {
    return Collections.unmodifiableSet(termMap_.keySet());
  }

  public Object getDiffTermValue(DiffTerm diffTerm) {
    return termMap_.get(diffTerm);
  }

  public Object getDiffTermOldValue(DiffTerm diffTerm) {
    return oldTermMap_.get(diffTerm);
  }

  void removeDiffTerm(DiffTerm diffTerm) {
    termMap_.remove(diffTerm);
    oldTermMap_.remove(diffTerm);
  }


  /**
   * Does nothing for a term that was never stored. Otherwise it reapplies the oldest value and
   * forgets the term.
   */
  public void revertDiffTerm(DiffTerm diffTerm) {
    if (oldTermMap_.containsKey(diffTerm)) {
      Object value = oldTermMap_.get(diffTerm);
      diffTerm.workspaceElement.applyDiff(diffTerm.entry, diffTerm.subEntry, value);
      removeDiffTerm(diffTerm);
    }
  }

  void storeDiffTerm(DiffTerm diffTerm, Object value, Object oldValue) {
    termMap_.put(diffTerm, value);
    // Keeps only the first old value: after store(t, 5, 3) then store(t, 7, 5), the old value
    // stays 3.
    if (!oldTermMap_.containsKey(diffTerm)) {
      oldTermMap_.put(diffTerm, oldValue);
    }
  }


}
