/*
 * A LinkedHashMap that marks itself dirty whenever put or putAll is called. It starts dirty, and
 * setClean clears the flag until the next such insertion.
 */
package com.bravivex.portfolioprecision;

import java.util.LinkedHashMap;
import java.util.Map;

class DirtyWhenUnsortedMap<K,V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = -6231468902475458781L;

  private boolean isDirty_ = true;


  @Override
  public void putAll(Map<? extends K,? extends V> m) {
    isDirty_ = true;
    super.putAll(m);
  }

  @Override
  public V put(K key, V value) {
    isDirty_ = true;
    return super.put(key, value);
  }



  boolean isDirty() {
    return isDirty_;
  }

  void setClean() {
    isDirty_ = false;
  }
}
