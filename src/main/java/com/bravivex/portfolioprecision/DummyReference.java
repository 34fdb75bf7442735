/*
 * An ExternalReference that is active from construction and reports null for both its id and its
 * properties.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.providers.ExternalReference;

import java.util.Properties;

class DummyReference extends ExternalReference {


  public DummyReference() {
    setReferenceActive(true);
  }

  @Override
  public String getReferenceId()
  {
    return null;
  }

  @Override
  public Properties getReferenceProperties()
  {
    return null;
  }

}
