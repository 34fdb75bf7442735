/*
 * Exposes a covariance risk model backed by portfolioprecision2.DenseRiskModel, keeping a sorted
 * asset set and a RiskAssetSet alongside it. Constructors take assets or symbols and either a
 * square matrix or a flattened row-major vector. Vector forms are null-checked and sized, then
 * converted to a matrix. Each constructor ends in initialize, which validates the assets, fills
 * the backing model with symbols and covariances, registers this element with the workspace and
 * builds the asset set. setCovariance can add further assets afterwards.
 */
package com.bravivex.portfolioprecision;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DenseRiskModel extends RiskModel
{

  private SortedSet<Asset> assets;
  private com.bravivex.portfolioprecision2.DenseRiskModel drm;
  private RiskAssetSet riskAssetSet_;

  public DenseRiskModel(Workspace ws, Asset[] az, double[][] covariances)
  {
    this(ws, ws.getUniqueElementName(Workspace.ElementType.RISKMODEL), null, null, az, covariances);
  }

  public DenseRiskModel(Workspace ws, String id, String[] symbols, double[][] covariances)
  {
    // The id doubles as the description, and symbols resolve to assets through the workspace.
    super(ws, id,id, ws.getDate());
    Asset[] az = new Asset[symbols.length];
    for (int i = 0; i < symbols.length; i++) {
      az[i] = ws.getAsset(symbols[i]);
    }
    initialize(ws, id, null, null, az, covariances);
  }

  public DenseRiskModel(Workspace ws, String id, String desc, Date d,  Asset[] az, double[][] covariances)
  {
    super(ws, id, desc, d);
    initialize(ws, id, desc, d, az, covariances);
  }

	public DenseRiskModel(Workspace ws, String id, String[] symbols, double[] covariances) {
		super(ws, id, id, ws.getDate());

		Preconditions.checkNotNull(symbols, "DenseRiskModel's asset symbols cannot be null.");
		Preconditions.checkArgument(symbols.length > 0, "DenseRiskModel's asset symbols cannot be empty.");
		validateCovariances(covariances, symbols.length);

		Asset[] az = new Asset[symbols.length];
		for (int i = 0; i < symbols.length; i++) {
			az[i] = ws.getAsset(symbols[i]);
		}

		double[][] covMx = convertToMatrix(covariances, symbols.length);

		initialize(ws, id, null, null, az, covMx);

	}

	public DenseRiskModel(Workspace ws, Asset[] az, double[] covariances) {
		super(ws, ws.getUniqueElementName(Workspace.ElementType.RISKMODEL), null, ws.getDate());

		validateAssets(az);
		validateCovariances(covariances, az.length);

		double[][] covMx = convertToMatrix(covariances, az.length);

		initialize(ws, this.getIdentity(), null, null, az, covMx);
	}

	public DenseRiskModel(Workspace ws, String id, String desc, Date date, Asset[] az, double[] covariances) {
		super(ws, id, desc, date);
		validateAssets(az);
		validateCovariances(covariances, az.length);

		// The date argument is passed to both super and initialize.
		initialize(ws, id, desc, date, az, convertToMatrix(covariances, az.length));
	}

	/**
	 * Fills the matrix row by row, so for dim 2 the vector [a,b,c,d] gives [[a,b],[c,d]]. It
	 * relies on validateCovariances having confirmed a length of dim*dim.
	 */
	private double[][] convertToMatrix(double[] vector, int dim) {
		double[][] covMx = new double[dim][dim];

		int index = 0;

		for (int row = 0; row < dim; row++) {
			for (int col = 0; col < dim; col++) {
				covMx[row][col] = vector[index++];
			}
		}

		return covMx;
	}

	private void validateAssets(Asset[] assets) {
		Preconditions.checkNotNull(assets, "DenseRiskModel's assets cannot be null.");
		Preconditions.checkArgument(assets.length > 0, "DenseRiskModel's assets cannot be empty.");
	}

	private void validateCovariances(double[] covariances, int assetCount) {
		Preconditions.checkNotNull(covariances, "DenseRiskModel's covariances cannot be null.");
		Preconditions.checkArgument(covariances.length > 0, "DenseRiskModel's covariances cannot be empty.");
		// The vector must hold one entry per asset pair, so 3 assets need exactly 9 values.
		Preconditions.checkArgument(covariances.length == assetCount * assetCount, "DenseRiskModel's covariance vector is not consistent with specified asset count.");
	}

	private void initialize(Workspace ws, String id, String desc, Date d, Asset[] az,
      double[][] covariances)
  {
    int numAssets = az.length;
    if (numAssets <= 0) {
      throw new IllegalArgumentException("at least 1 asset required in riskmodel");
    }
    // A null matrix is accepted and leaves every covariance unset; only the first row's length is
    // compared with the row count.
    if (covariances!=null && covariances.length!=covariances[0].length) {
      throw new IllegalArgumentException("covariance matrix must be symmetrical");
    }
    if (covariances!=null &&  covariances.length!=numAssets) {
      throw new IllegalArgumentException("covariance matrix contain same number of assets");
    }
    assets = new TreeSet<Asset>();
    drm = new com.bravivex.portfolioprecision2.DenseRiskModel(ws.getEnvironment(), id);

    for (int i = 0; i < numAssets; i++) {
      Asset a = az[i];
      if (a.getWorkspace()!=ws) {
        // The backing model is released before throwing so a failed construction does not keep it.
        drm.release();
        throw new IllegalArgumentException("assets must be in same workspace");
      }
      // Duplicate detection relies on the TreeSet ordering of Asset.
      if (!assets.add(a)) {
        drm.release();
        throw new IllegalArgumentException("no duplicate assets allowed");
      }
      drm.addAsset(a.getAssetSymbol());
    }
    if (covariances!=null) {
      for (int i = 0; i < numAssets; i++) {
        Asset a = az[i];
        // Only the diagonal and upper triangle are read; for example covariances[1][0] is never
        // used.
        for (int j = i ; j < numAssets ; j++) {
          drm.setCovariance(a.getAssetSymbol(), az[j].getAssetSymbol(), covariances[i][j]);
        }
      }
    }
    // Registration happens only after every asset has passed validation.
    ws.addWorkspaceElement(this);
    riskAssetSet_ = new RiskAssetSet(this, id+".ASSETS", "Assets of riskmodel", assets);
  }


  @Override
  public void destroy()
  {
    super.destroy();
    assets = null;
    drm.release();
    riskAssetSet_.destroyAssetSet();
    riskAssetSet_ = null;
    drm = null;
  }


  @Override
  public int getCovarianceElementCount() {
    return getAssetCount();
  }
  @Override
  public int getAssetCount()
  {
    validityCheck();
    return assets.size();
  }

  @Override
  public SortedSet<Asset> getAssets()
  {
    validityCheck();
    return Collections.unmodifiableSortedSet(assets);
  }

  public double getCovariance(Asset a,Asset b) {
    return drm.getCovariance(a.getAssetSymbol(), b.getAssetSymbol());
  }

  @Override
  public Set<Asset> getCovarianceElements()
  {
    return getAssets();
  }

  @Override
  public boolean containsAsset(Asset a)
  {
    validityCheck();
    return assets.contains(a);
  }

  @Override
  public boolean containsAssets(Set<Asset> c)
  {
    validityCheck();
    return assets.containsAll(c);
  }


  @Override
  public boolean containsCompositeAssets()
  {
    return CompositeAsset.containsComposites(assets);
  }


  public void setCovariance(Asset a1,Asset a2, double value) {
    validityCheck();
    referenceCheck();
    // An asset unknown to the backing model is added there and to the local sets before its
    // covariance is stored.
    if (!drm.containsAssetSymbol(a1.getAssetSymbol())) {
      drm.addAsset(a1.getAssetSymbol());
      addAsset(a1);
    }
    if (!drm.containsAssetSymbol(a2.getAssetSymbol())) {
      drm.addAsset(a2.getAssetSymbol());
      addAsset(a2);
    }
    drm.setCovariance(a1.getAssetSymbol(), a2.getAssetSymbol(), value);
    updateElement();
    setProviderActive(false);
  }


  com.bravivex.portfolioprecision2.DenseRiskModel getDenseRiskModel() {
    return drm;
  }
  void addAsset(Asset a) {
    // Only a newly added asset is passed on, so the risk asset set gets no repeats.
    if (assets.add(a)) {
      riskAssetSet_.addAsset(a);
    }
  }

  @Override
  public RiskAssetSet getRiskAssetSet() {
    return riskAssetSet_;
  }
}
