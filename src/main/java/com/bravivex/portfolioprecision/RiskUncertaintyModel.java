package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.LicenseHandler;

import java.util.Date;

/**
 * A model of the uncertainty of the covariance matrix, expressed as an extra factor variance.
 */
public class RiskUncertaintyModel extends ReferencedElement {
  private double extraFactorVariance_ ;
	
  public RiskUncertaintyModel(Workspace ws, String id, String desc, Date d) {
    super(ws, id, desc, d);
    License.checkValidLicense(LicenseHandler.getAlphaFactor()); 
    extraFactorVariance_ = 0.0;

    ws.addWorkspaceElement(this) ;
  }

  public RiskUncertaintyModel(Workspace ws) {
    this(ws, ws.getUniqueElementName(Workspace.ElementType.RISKUNCERTAINTYMODEL), null, null);
  }
	
  @Override
  public void destroy() {
    destroyCheck();
    super.destroy();
  }

  /**
   * @return extra factor variance currently implied by this model
   * ie. the model is equivalent to adding on a risk factor which is not correlated with anything else
   * and which has this variance.  For example, you could claim that each stock has an idiosyncratic risk
   * of 20%, in which case the corresponding extra factor variance is 20% squared.
   */ 
  public double getExtraFactorVariance() {
    return extraFactorVariance_;
  }

  /**
   * @return RiskUncertaintyModel instance
   */
  com.bravivex.portfolioprecision2.RiskUncertaintyModel getUncertaintyModel() {
    return new com.bravivex.portfolioprecision2.RiskUncertaintyModel(extraFactorVariance_);
  }
	
  /**
   * @param variance variance to apply in the extra factor
   */
  public void setExtraFactorVariance(double variance) {
    // Zero is accepted, and only negative values are rejected.
    if (variance < 0.0) {
      throw new IllegalArgumentException("Extra factor variance must be a positive number");
    }
    extraFactorVariance_ = variance;
  }

  /**
   * @see WorkspaceElement.toString
   */
  @Override
  public String toString() {
    validityCheck();
    return getWorkspace().toString() + ":RiskUncertaintyModel:" + getIdentity();
  }
  
  /** Returns a RiskUncertaintyModel instance for a given extra factor standard deviation in percent;
      an existing instance with the same variance or identity is reused.
      If there is none, a new instance will be created and added into workspace.
   @param ws Workspace
   @param d  extra factor standard deviation in percent
   @return a RiskUncertaintyModel instance, or null if d is zero. */
  public static RiskUncertaintyModel getRiskUncertaintyModel(Workspace ws, double d) {
    // A zero deviation means no uncertainty model, so callers must handle null.
    if (d == 0.0) {
      return null;
    }
    // Percent deviation becomes a variance. For example, 20 gives 0.2 and then about 0.04. A
    // negative input squares to the same variance as its absolute value.
    d /= 100.0;
    d *= d;
    // The id is derived from the variance, so equal variances lead to the same id.
    String id = Workspace.ElementType.RISKUNCERTAINTYMODEL + "_" + d;
    RiskUncertaintyModel rum = null;
    try {
      rum = getExistingRiskUncertaintyModel(ws, d, id);
    }
    catch (IllegalStateException e) {
      rum = new RiskUncertaintyModel(ws, id, null, null);
      rum.setExtraFactorVariance(d);
    }
    return rum; 
  }
  
  /** Returns an existing RiskUncertaintyModel instance for a given extra factor variance or identity;
   *  @param ws Workspace
   *  @param d extra factor variance of the wanted RiskUncertaintyModel
   *  @param id identity of the RiskUncertaintyModel instance
   *  @return a RiskUncertaintyModel instance.
   *  @throws IllegalStateException if no such instance exists */
  static RiskUncertaintyModel getExistingRiskUncertaintyModel(Workspace ws, double d, String id) {
    for (RiskUncertaintyModel rum : ws.getRiskUncertaintyModels()) {
      // This is an exact match, so a variance differing in the last bit creates a separate model.
      if (Double.compare(rum.getExtraFactorVariance(), d) == 0) {
        return rum;
      }
    }
    // This identity lookup is only a fallback once no variance matches.
    if (ws.getRiskUncertaintyModel(id) != null) {
      return ws.getRiskUncertaintyModel(id);
    }
    throw new IllegalStateException();
  }
}
