package com.bravivex.portfolioprecision;

import java.util.Collection;
import java.util.Map;

/**
 * Simple class that converts various connstructs into two parallel arrays
 * and presents them as a single class. Intended for use in R and Matlab
 * applications where Maps of elements are hard to use and the ability to
 * extract native arrays of identifiers and values from maps, groups, and
 * value holdings is helpful. The use is to construct a new ValueExtractor
 * and then use the names() and values() methods of the output.
 */
public class ValueExtractor {

  /**
   * Invariant: both arrays always have the same length and index i in one pairs with index i in
   * the other.
   */
  String[] _names;
  double[] _values;
  
  /**
   * Constructs this ValueExtraxctor from a Group
   * 
   */
  public ValueExtractor(Group g) {
    // A TextGroup is rejected before any array is allocated.
    if (g instanceof TextGroup) {
      throw new IllegalArgumentException("Cannot process a TextGroup["+g.getIdentity()+"].");
    }
    _names = new String[g.getAssetCount()];
    _values = new double[g.getAssetCount()];
    
    int i=0;
    for (Asset a : g.getAssets()) {
      _names[i] = a.getIdentity();
      _values[i] = g.getComposition(a);
      i++;
    }
  }
  
  /**
   * Constructs this ValueExtraxctor from a set that can be thought of
   * as binary asset values
   * 
   */
  public ValueExtractor(AssetSet as) {
    _names = new String[as.getAssetCount()];
    _values = new double[as.getAssetCount()];
    
    int i=0;
    for (Asset a : as.getAssets()) {
      _names[i] = a.getIdentity();
      // Membership is encoded as 1 for every asset in the set.
      _values[i] = 1;
      i++;
    }
  }
  
  /**
   * Constructs this ValueExtraxctor from a Metagroup
   * 
   */
  public ValueExtractor(Metagroup mg) {
    // Child metagroups fill the first getMetagroupCount() slots, followed by the groups.
    int count = mg.getMetagroupCount()+mg.getGroupCount();
    _names = new String[count];
    _values = new double[count];
    
    int i = 0;
    for (Metagroup m : mg.getMetagroups()) {
      _names[i] = m.getIdentity();
      _values[i] = mg.getWeight(m);
      i++;
    }
    for (Group g : mg.getGroups()) {
      _names[i] = g.getIdentity();
      _values[i] = mg.getWeight(g);
      i++;
    }
  }
  
  /**
   * Constructs this ValueExtraxctor from a Holdings
   * 
   */
  public ValueExtractor(Holdings holdings) {
    _names = new String[holdings.getAssetCount()];
    _values = new double[holdings.getAssetCount()];
    
    int i = 0;
    for (Asset a : holdings.getAssets()) {
      _names[i] = a.getIdentity();
      _values[i] = holdings.getShares(a);
      i++;
    }
  }
  
  /**
   * Constructs this ValueExtraxctor from a Collection of AssetValues
   * If the collection is empty or if the objects are not all AssetValues
   * then the constructor returns empty lists;
   * 
   */
  public ValueExtractor(Collection assetValues) {
    _names = new String[assetValues.size()];
    _values = new double[assetValues.size()];
    
    int i = 0;
    for (Object obj : assetValues) {
      // A single non-AssetValue element discards everything already filled and leaves both arrays
      // empty, without an error.
      if (!(obj instanceof AssetValue)) {
        _names = new String[0];
        _values = new double[0];
        break;      
      }
       
      AssetValue av = (AssetValue)obj;
      _names[i] = av.getAsset().getIdentity();
      _values[i] = av.getValue();
      i++;
    }
  }
  
  /**
   * Constructs this ValueExtraxctor from a Map
   * If the keys of the map are not either strings or AxScorer objects which
   * implement IdentifiableObject, then an empty set is returned without any
   * error messages.
   * The values of the key,values pairs are extracted as a double if they are
   * doubles, other realtypes of the key,value entries where the value is not
   * a double, will return NaN.
   *  
   */
  public ValueExtractor(Map map) {
    _names = new String[map.size()];
    _values = new double[map.size()];

    int i=0;
    // Any key that is neither a String nor an IdentifiableObject empties both arrays and stops,
    // without an error.
    for (Object key : map.keySet()) {
      if (key instanceof String) {
        _names[i] = (String)key;
        _values[i] = getDoubleValue(map.get(key));
      } else if (key instanceof IdentifiableObject) {
        _names[i] = ((IdentifiableObject)key).getIdentity(); 
        _values[i] = getDoubleValue(map.get(key));
      } else {
        _names = new String[0];
        _values = new double[0];
        break;
      }
      i++;
    }
  }
  
  /**
   * Returns a list of names or identities 
   */
  public String[] names() {
    // Returns the internal array itself, so changes by the caller alter this object.
    return _names;
  }
  
  /**
   * returns the corresponding values as a double
   * @return the values, parallel to names()
   */
  public double[] values() {
    return _values;
  }
  
  /**
   * Only a boxed Double converts; null, Integer, Float and all other types give NaN. For example,
   * an Integer 5 becomes NaN.
   */
  private double getDoubleValue(Object o) {
    if (o instanceof Double) {
      return ((Double)o).doubleValue(); 
    }    
    return Double.NaN;
  }

}
