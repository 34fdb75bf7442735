package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.BlackLittermanException;

/**
 * Wraps an implementation view created by the parent model. Prediction, confidence and composition
 * are kept here and forwarded to that object whenever they change.
 */
public class BlackLittermanView {

	private com.bravivex.portfolioprecision2.BlackLittermanView blvImpl_ = null;
	private double returnPrediction_ = 0.0;
	private double confidence_ = 0.0;
	private BlackLittermanModel parentBLM_ = null;
	private Group composition_;
	private String viewID_;
	
	public BlackLittermanView(BlackLittermanModel blm, String viewID, Group composition, double returnPrediction, double confidence) {
		// Text unit groups are rejected before any other check, with IllegalStateException rather
		// than IllegalArgumentException.
		if (Group.isTextUnitGroup(composition)) {
			throw new IllegalStateException(ErrorMessageHandler.getCompositionCannotBeTextGroupError(composition));
		}
		// This constructor always passes true for useMarketWeights.
		InitializeView(blm, viewID, composition, returnPrediction, confidence, true);
	}

	public BlackLittermanView(BlackLittermanModel blm, String viewID,
      Group composition, double returnPrediction, double confidence,
      boolean useMarketWeights) {
    if (Group.isTextUnitGroup(composition)) {
      throw new IllegalStateException(ErrorMessageHandler.getCompositionCannotBeTextGroupError(composition));
    }
    InitializeView(blm, viewID, composition, returnPrediction, confidence, useMarketWeights);		
	}

  private void InitializeView(BlackLittermanModel blm, String viewID,
      Group composition, double prediction, double confidence,
      boolean useMarketWeights) {
    
    if (blm == null) {
			String errorMsg = "BlackLittermanModel in BlackLittermanView's constructor cannot be null!";
			throw new IllegalArgumentException(errorMsg);
		}

		if (composition == null) {
			String errorMsg = "Composition in BlackLittermanView's constructor cannot be null!";
			throw new IllegalArgumentException(errorMsg);
		}

		if (confidence < 0) {
			String errorMsg = "Confidence in BlackLittermanView's constructor cannot be negative!";
			throw new IllegalArgumentException(errorMsg);
		}

    // The model is registered as a dependent of the composition group. destroy and
    // destroyFromModel remove that registration.
    composition.addDependent(blm);
		composition_ = composition;
		parentBLM_ = blm;
		viewID_ = viewID;
		confidence_ = confidence;
		returnPrediction_ = prediction;

		// The implementation object is created last, so the model receives this view with all
		// fields already set.
		blvImpl_ = parentBLM_.createBLMView(this, viewID, composition,
        prediction, confidence, useMarketWeights);
  }
	
	/**
	 * Releases the implementation object at most once, because of the null guard. It then
	 * unregisters the model from the composition and removes this view from the model by its
	 * identity.
	 */
	public void destroy() {
		if (blvImpl_ != null) {
			blvImpl_.release();
			blvImpl_ = null;
		}
		composition_.removeDependent(parentBLM_);
		parentBLM_.removeView(getIdentity());
	}
	
	/**
	 * Called from the model side. Unlike destroy, it does not call removeView, so the model's own
	 * view list is left to the caller.
	 */
	protected void destroyFromModel() {
		if (blvImpl_ != null) {
			blvImpl_.release();
			blvImpl_ = null;
		}
		composition_.removeDependent(parentBLM_);
	}

	/**
	 * Get the calibrating factor of this BlackLittermanView after models have been built.
	 * @return double calibratingFactor.
	 */
	public double getCalibratingFactor() {
		String errorMsg = "Unexpected error in BlackLittermanView.getCalibratingFactor(): ";
		double CF = 0.0;
		try {
			// Any BlackLittermanException is rethrown as an IllegalStateException carrying its
			// message.
			CF = blvImpl_.getCalibratingFactor();
		} catch (BlackLittermanException ex) {
			throw new IllegalStateException(errorMsg + ex.getMessage());
		}
		return CF;
	}
	
	/**
	 * Get the Composition of this BlackLittermanView
	 * @return Group composition.
	 */
	public Group getComposition() {
		return composition_;
	}
	
	/**
	 * Get the Confidence of this BlackLittermanView as a double
	 * @return double confidence.
	 */
	public double getConfidence() {
		return confidence_;
	}

	/**
	 * @return the implemenationObject
	 */
	com.bravivex.portfolioprecision2.BlackLittermanView getImplemenationObject() {
		return blvImpl_;
	}
	
	/**
	 * Returns the Identity of this BlackLittermanView
	 * @return String identity.
	 */
	public String getIdentity() {
		return viewID_;
	}

	/**
	 * Get the Return Prediction of this BlackLittermanView as a double
	 * @return double return_prediction.
	 */
	public double getReturnPrediction() {
		return returnPrediction_;
	}
	
	/**
	 * Set the Composition of this BlacklittermanView
	 * @param composition
	 */
	public void setComposition(Group composition) {
		if (Group.isTextUnitGroup(composition)) {
			throw new IllegalStateException(ErrorMessageHandler.getCompositionCannotBeTextGroupError(composition));
		}
		String errorMsg = "Unexpected error in BlackLittermanView.setComposition(): ";
		if (composition == null) {
			errorMsg = "BlackLittermanView's composition cannot be null!";
			throw new IllegalArgumentException(errorMsg);
		}
		composition_.removeDependent(parentBLM_);
		composition.addDependent(parentBLM_);
		composition_ = composition;
		try {
			// The group is resolved to the model's AssetSymbolGroup before being handed to the
			// implementation object.
			AssetSymbolGroup asg = parentBLM_.getAssetSymbolGroup(composition);
			blvImpl_.setComposition(asg);
		} catch (BlackLittermanException ex) {
			throw new IllegalStateException(errorMsg + ex.getMessage());
		}
	}
	
	/**
	 * Set the Confidence of this BlackLittermanView
	 * @param confidence
	 */
	public void setConfidence(double confidence) {
		String errorMsg = "Unexpected error in BlackLittermanView.setConfidence(): ";
		if (confidence < 0) {
			errorMsg = "BlackLittermanView's confidence cannot be negative!";
			throw new IllegalArgumentException(errorMsg);
		}
		try {
			// The field is set before the forwarding call, so getConfidence returns the new value
			// even if that call throws.
			confidence_ = confidence;
			blvImpl_.setConfidence(confidence);
		} catch (BlackLittermanException ex) {
			throw new IllegalStateException(errorMsg + ex.getMessage());
		}
	}

	/**
	 * @param blview the implementation object to set
	 */
	void setImplementationObject(com.bravivex.portfolioprecision2.BlackLittermanView blview) {
		blvImpl_ = blview;
		// The level check skips building the debug message when debug logging is off.
		if (parentBLM_.getWorkspace().getLogger().isDebugEnabled())
			parentBLM_.getWorkspace().getLogger().debug("Setting implementation object for BlacklittermanView:  " + getIdentity());
	}

	/**
	 * Set the Return Prediction of this BlackLittermanView
	 * @param prediction
	 */
	public void setReturnPrediction(double prediction) {
		String errorMsg = "Unexpected error in BlackLittermanView.setReturnPrediction(): ";
		try {
			// Same order as setConfidence. The prediction reaches the implementation object as its
			// right-hand side.
			returnPrediction_ = prediction;
			blvImpl_.setRhs(prediction);
		} catch (BlackLittermanException ex) {
			throw new IllegalStateException(errorMsg + ex.getMessage());
		}
	}
	
	/**
	 * Returns a unique String representation of this BlackLittermanView,
	 * composed of the Workspace's String representation and this BlacklLttermanView's identity.
	 */
	public String toString() {
		return parentBLM_.getWorkspace().toString() + ":BlackLittermanView:" + getIdentity();
	}
	
	/**
	 * Re-resolves the current composition to asset symbols. Any Throwable is logged and not
	 * rethrown, so callers carry on.
	 */
	protected void updateElement() {
		try {
			AssetSymbolGroup asg = parentBLM_.getAssetSymbolGroup(composition_);
			blvImpl_.setComposition(asg);

		} catch (Throwable ex) {
			parentBLM_.getWorkspace().getLogger().error(ex);
		}
	}

	/**
	 * Use market weights for this BlackLittermanView.
	 * 
	 * @param option
	 *            - Set to true to use market weights, false otherwise.
	 */
	public void useMarketWeights(boolean option) {
		String errorMsg = "Unexpected error in BlackLittermanView.useMarketWeights(): ";
		try {
			// The market-weights setting is held only by the implementation object; this class
			// keeps no copy.
			blvImpl_.useMarketWeights(option);
		} catch (BlackLittermanException ex) {
			throw new IllegalStateException(errorMsg + ex.getMessage());
		}
	}

	/**
	 * Check if this BlackLittermanView is using marketweights.
	 * 
	 * @return boolean true, if this BlackLittermanView is using market weights, false otherwise.
	 */
	public boolean usingMarketWeights() {
		String errorMsg = "Unexpected error in BlackLittermanView.usingMarketWeights(): ";
		boolean mktWtsInUse = false;
		try {
			mktWtsInUse = blvImpl_.usingMarketWeights();
		} catch (BlackLittermanException ex) {
			throw new IllegalStateException(errorMsg + ex.getMessage());
		}
		return mktWtsInUse;
	}
}
