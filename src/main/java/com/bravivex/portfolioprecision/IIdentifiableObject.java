/*
 * Contract for named objects that carry a description, are ordered through compareTo and supply
 * their own string form.
 */
package com.bravivex.portfolioprecision;

public interface IIdentifiableObject extends Comparable<IIdentifiableObject>
{

    public String getDescription();

    public String getIdentity();

    public void setDescription(String desc);

    public void setIdentity(String identity);

    @Override
    public String toString();

    @Override
    public int compareTo(IIdentifiableObject o);

}
