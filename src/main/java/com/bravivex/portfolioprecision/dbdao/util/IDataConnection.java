/*
 * Common view of a data connection: application credentials, equality, text form, and a
 * description. DatabaseConnection implements it.
 */
package com.bravivex.portfolioprecision.dbdao.util;

public interface IDataConnection
{

  public abstract String getAppUserId();

  public abstract String getAppPwd();

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract String toString();

  public abstract String getDescription();

}
