/*
 * Adapts an AbstractDAOProcessor to the DataProvider interface: element creation and processing
 * info are forwarded to the processor, while asset callbacks, loading and diffing are fixed no-ops
 * or constants. The editable and refresh flags are set at construction, and editable can be
 * changed later. unloadProvider drops the processor and the reference, so createDataElements,
 * getDAOName and setProcessingInfo must not be called after it.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.AbstractDAOProcessor;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;

import java.util.Collection;
import java.util.Collections;

public class SimpleDataProvider implements DataProvider 
{

  private AbstractDAOProcessor daoProcessor_;
  private ExternalReference extRef_;
  private boolean editable_;
  private boolean refresh_;
  /**
   * Starts as the shared empty list and is never replaced in this class, so
   * getAdditionalCreatedDataElements always reports no extra elements.
   */
  private Collection<WorkspaceElement> additionalCreatedElements_ = Collections.<WorkspaceElement>emptyList();
  
  public SimpleDataProvider(AbstractDAOProcessor daoProcessor, ExternalReference extRef, boolean editable, boolean refresh)
  {
    daoProcessor_ = daoProcessor;
    extRef_ = extRef;
    editable_ = editable;
    refresh_ = refresh;
    
  }
  
  @Override
  public void loadProvider(Workspace ws) {
    // no-op
  }

  @Override
  public void unloadProvider() {
    daoProcessor_ = null;
    extRef_ = null;
  }

  @Override
  public boolean assetAdded(Asset asset) {
    // Always reports that the asset was not taken.
    return false;
  }

  @Override
  public Collection<Asset> assetsAdded(Collection<Asset> assets) {
    // returns the assets unchanged
    return assets;
  }
  
  @Override
  public Collection<WorkspaceElement> createDataElements() {
    return daoProcessor_.createDataElements();
  }

  @Override
  public ExternalReference getExternalReference() {
    return extRef_;
  }
  
  /**
   * One flag drives both isDataElementsEditable and isDataElementValuesEditable, so this call
   * changes both answers.
   */
  public void setElementsEditable(boolean editable)
  {
    editable_ = editable;
  }

  @Override
  public boolean isDataElementsEditable() {
    return editable_;
  }

  public AbstractDAOProcessor getDAO()
  {
    return daoProcessor_;
  }

  /**
   * Gives the processor's fully qualified class name, not a display name.
   */
  public String getDAOName() 
  {
    return daoProcessor_.getClass().getName();
  }
  
  @Override
  public boolean isRefreshSupported() {
    return refresh_;
  }
  
  @Override
  public boolean isDataElementValuesEditable() {
    return editable_;
  }

  @Override
  public boolean isDiffEnabled() {
    return false;
  }
  
  @Override
  public void setProcessingInfo(ProcessingInfo pi) {
    daoProcessor_.setProcessingInfo(pi);
  }

  @Override
  public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {
    return additionalCreatedElements_;
  }

  @Override
  public void clearAdditionalCreatedDataElements() {
    additionalCreatedElements_.clear();
  }
}
