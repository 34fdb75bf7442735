/*
 * Maps names to numbers in name order and keeps a running sum plus a reference value used as the
 * denominator of ratios. Both totals move together on every add or remove. setReferenceValue
 * overrides the reference, and later adds and removes still shift it from that value.
 */
package com.bravivex.portfolioprecision.job.reports;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NameValueMap
{
  public final static String XML_NAME = "NAMEVALUEMAP";

  private static final Double ZERO = new Double(0.0);

  double sum = 0.0;
  double referenceValue = 0.0;
  TreeMap<String,Double> tree = new TreeMap<>();
  
  public boolean addValue(String s, Double d)
  {

    // For a name already present, put still overwrites the stored value, but the method returns
    // false and neither total changes.
    if(tree.put(s, d) == null)
    {
      sum += d;
      referenceValue += d;
      return true;
    }

    return false;
  }

  public boolean addValue(String s, double d)
  {
    if(tree.put(s, d) == null)
    {
      sum += d;
      referenceValue += d;
      return true;
    }

    return false;
  }

  public void addValueTo(String s, Double d)
  {
    if(!tree.containsKey(s))
    {
      addValue(s,d);
    }
    else
    {
      // The old value is removed and subtracted before the combined value is added back, so the
      // totals grow by exactly d. For example, with "x" at 2, adding 3 stores 5 and raises sum by
      // 3.
      double oldValue = getValue(s);
      removeName(s);
      addValue(s,d.doubleValue() + oldValue);
    }
  }

  public void addValueTo(String s, double d)
  {
    if(!tree.containsKey(s))
    {
      addValue(s,d);
    }
    else
    {
      double oldValue = getValue(s);
      removeName(s);
      addValue(s,d + oldValue);
    }
  }
  public void removeName(String s)
  {
    // A missing name reads as 0, so removing it leaves the totals unchanged.
    double value = getValue(s);
    tree.remove(s);
    sum -= value;
    referenceValue -= value;
  }

  public Double getDoubleValue(String s)
  {
    Double o = tree.get(s);

    return (o == null) ? ZERO : o;
  }

  public double getValue(String s)
  {
    return getDoubleValue(s);
  }

  public double getValueRatio(String s)
  {
    // With values 2 and 6 and the default reference of 8, the ratio for the first name is 0.25. A
    // zero reference yields infinity or NaN under double division.
    return getDoubleValue(s)/referenceValue;
  }

  public Double getValueRatioDouble(String s)
  {
    return new Double(getValueRatio(s));
  }

  public String[] getNames()
  {
    return tree.keySet().toArray(new String[0]);
  }

  public Set<String> getNameSet()
  {
    // This is a live view of the keys, so removing a name through it bypasses the sum and
    // reference updates.
    return tree.keySet();
  }

  public Double[] getValues()
  {
    return tree.values().toArray(new Double[0]);
  }

  public Map.Entry<String,Double>[] getEntries()
  {
    return tree.entrySet().toArray(new Map.Entry[0]);
  }
  
  public void setReferenceValue(double d)
  {
    referenceValue = d;
  }


  public double getSum()
  {
    return sum;
  }

  public double getReferenceValue()
  {
    return referenceValue;
  }


  public Double getDoubleSum()
  {
    return new Double(sum);
  }

  public boolean containsName(String s)
  {
    return tree.containsKey(s);
  }

  public boolean isEmpty()
  {
    return tree.isEmpty();
  }

  public int size()
  {
    return tree.size();
  }
  
  @Override
  public String toString()
  {
    return tree.toString() + " [SUM=" + sum + "]";
  }
}
