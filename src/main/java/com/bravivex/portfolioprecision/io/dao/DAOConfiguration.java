package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class DAOConfiguration {

  protected Properties properties;
  protected Collection<WorkspaceElementInfo> requiredElements;

  public DAOConfiguration(Properties p) {
    properties = p;
  }
  
  public abstract Collection<WorkspaceElementInfo> getWorkspaceElementInfo();
  
  public abstract boolean isMaster();
 
  /**
   * Return a new instance of a dao based on this dao configuration
   * @return the dao
   */
  public abstract DAOProcessor getDaoInstance();
  
  public Properties getProperties() {
    return properties;
  }
  
  /** Create a DAO configuration from the Class name supplied and the Properties
   * @param daoConfigClassName the name of the dao configuration class
   * @param p the properties passed to the configuration
   * @return a new DAOConfiguration instance, or null if it could not be created
   */
  public static final DAOConfiguration createDaoConfiguration(String daoConfigClassName, Properties p) {
    DAOConfiguration config = null;
    try {
      // The class needs a public constructor taking Properties. Any failure here, including a
      // wrong type, is logged and returns null.
      Class<?> clazz = Class.forName(daoConfigClassName);
      Constructor<?> constructor =
        clazz.getConstructor(Properties.class);
      config = (DAOConfiguration) constructor.newInstance(p);
    }
    catch (Exception e) {
      Logger.getLogger(DAOConfiguration.class).warn(e);
    }
    return config;
  }
  
  public void processDao(Workspace ws, Properties params, ProcessingInfo pi) {
    
    
    // Unlike AbstractDAOProcessor, this substitution adds no workspace date parameters.
    Properties props = DAOParameters.getSubstitutedProperties(getProperties(), params);
    try {
      // A new DAO instance is used for each call. Failures are only logged, so callers get no
      // error signal.
      DAOProcessor daop = getDaoInstance();
      daop.process(props, ws, pi);
    }
    catch (Exception e) {
      Logger.getLogger(getClass()).warn(e);
    }
    
  }

  public Collection<WorkspaceElementInfo> getRequiredWorkspaceElements() {
    return requiredElements;
  }
  
  public void setRequiredWorkspaceElements(Collection<WorkspaceElementInfo> requiredElements) {
    // Wraps the given collection in a read-only view without copying it, so later changes by the
    // caller still show. A null argument throws.
    this.requiredElements=Collections.unmodifiableCollection(requiredElements);
  }
  
  @Override
  public boolean equals(Object o) {
    boolean eq = false;
    if (o instanceof DAOConfiguration) {
      // Equality needs the exact same runtime class, not a subclass, plus equal properties.
      // hashCode uses the same two values.
      eq = o.getClass().equals(this.getClass());
      if (eq) {
        DAOConfiguration daoc = (DAOConfiguration)o;
        eq = properties.equals(daoc.getProperties());
      }
    }
    return eq;
  }

  public int hashCode() {
    return 7*getClass().getName().hashCode()+13*properties.hashCode();
  }


}
