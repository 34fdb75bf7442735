package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.BlackLittermanException;
import com.bravivex.portfolioprecision2.Environment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the implementation-layer model and owns its two return groups (alphas and implied returns)
 * together with the map of views.
 */
public class BlackLittermanModel extends ReferencedElement {

	// implementation object for this conversion class
	private com.bravivex.portfolioprecision2.BlackLittermanModel blmImpl_  = null;

	/**
	 * Maps each view ID to the wrapper view given to createBLMView. tearDownBlackLittermanModel
	 * sets this to null.
	 */
	private HashMap<String, BlackLittermanView> modelViews_ = new HashMap<String, BlackLittermanView>();

	private BlackLittermanGroup impliedReturns_ = null;
	private BlackLittermanGroup alphas_ = null;

	private Group market_= null;
	private RiskModel rm_ = null;

	/**
	 * Instantiates a BlackLittermanModel with default composition and no views.
	 *
	 */
	public BlackLittermanModel(Workspace ws, String id, String desc, RiskModel rm, Group market) {
		super(ws, id, desc, new Date());
		
		// A text-unit market is rejected here, before the null and validity checks below.
		if ( Group.isTextUnitGroup( market ) )
		{
			throw 
				new IllegalStateException( 
					ErrorMessageHandler.getMarketCannotBeTextGroupError( market ) ); 
		}
		

		//validate inputs  
		String prefix = "Exception in BlackLittermanModel.Constructor: ";
		this.validateInputObject( market, prefix + "Market cannot be null!" );  
		prefix = "Exception in BlackLittermanModel.computeImpliedReturns: ";
		this.validateInputObject( rm, prefix + "Risk model cannot be null!" );

		// build impl obj 
		AssetSymbolGroup asg = super.getAssetSymbolGroup( market );
		Environment env = this.getEnvironment();

		try {
			// A risk model that is neither dense nor factor leaves blmImpl_ null. The guarded
			// getters then return 0 or null.
			if( rm instanceof DenseRiskModel )
			{
				DenseRiskModel drm = (DenseRiskModel)rm;
				com.bravivex.portfolioprecision2.DenseRiskModel drmImpl = super.getDenseRiskModel( drm );
				blmImpl_ = new com.bravivex.portfolioprecision2.BlackLittermanModel( env, id, drmImpl, asg );
			}
			else if( rm instanceof FactorRiskModel )
			{
				FactorRiskModel frm = (FactorRiskModel)rm;
				com.bravivex.portfolioprecision2.FactorRiskModel frmImpl = super.getFactorRiskModel( frm );
				blmImpl_ = new com.bravivex.portfolioprecision2.BlackLittermanModel( env, id, frmImpl, asg );
			}
		} catch ( BlackLittermanException ex) {			
			throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );
		}

		// add dependent
		// assumes always pointing at same market and rm objects
		rm.addDependent(this);
		rm_ = rm;
		market.addDependent(this);
		market_ = market;

		// need to add custom return objects
		BlackLittermanGroup.ReturnsType returnsType = BlackLittermanGroup.ReturnsType.MODEL_ALPHAS;
		// The group IDs are the model ID plus ".alphas" or ".implied". Both groups take the risk
		// model's asset set as it is at this moment.
		alphas_ = new BlackLittermanGroup( 
			this,
			id + ".alphas",
			"BlackLittermaModel Alphas",
			returnsType,
			ws.getDate(),
			rm_.getAssets()
		);

		returnsType = BlackLittermanGroup.ReturnsType.IMPLIED_RETURNS;
		impliedReturns_ = new BlackLittermanGroup(
			this,
			id + ".implied",
			"BlackLittermaModel Market Implied Returns",
			returnsType,
			ws.getDate(),
			rm_.getAssets()
		);

		// This is called last, so both return groups already exist when the model is added to the
		// workspace.
		super.addToWorkspace();
	}

	/* Creates and returns a BlackLittermanView with the specified parent view,
	 * with zero prediction and confidence and without market weights
	*/
	com.bravivex.portfolioprecision2.BlackLittermanView createBLMView( 
			BlackLittermanView parentView, 
			String viewID, 
			Group composition )
	{
		if ( Group.isTextUnitGroup( composition ) )
		{
			throw 
				new IllegalStateException( 
					ErrorMessageHandler.getCompositionCannotBeTextGroupError( composition ) ); 
		}
		
		// The defaults are zero prediction, zero confidence and no market weights.
		return createBLMView( parentView, viewID, composition, 0.0, 0.0, false );
	}

	/* Creates and returns a BlackLittermanView with the specified prediction, confidence, 
	 * and relative link option
	*/
	com.bravivex.portfolioprecision2.BlackLittermanView createBLMView( 
			BlackLittermanView parentView, 
			String viewID, 
			Group composition, 
			double prediction, 
			double confidence, 
			boolean useMktWeights )
	{
		if ( Group.isTextUnitGroup( composition ) )
		{
			throw 
				new IllegalStateException( 
					ErrorMessageHandler.getCompositionCannotBeTextGroupError( composition ) ); 
		}
		
		com.bravivex.portfolioprecision2.BlackLittermanView blmViewImpl = null;
		AssetSymbolGroup asg = super.getAssetSymbolGroup( composition );
		try {
			blmViewImpl = new com.bravivex.portfolioprecision2.BlackLittermanView(
					blmImpl_,
					viewID,
					asg,
					prediction,
					confidence,
					useMktWeights );
			// The view is recorded only after the implementation view has been built. A repeated
			// viewID replaces the earlier entry.
			modelViews_.put(viewID, parentView);
		} catch ( BlackLittermanException ex ) {
			throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );			
		}
		return blmViewImpl;
	}

	public void tearDownBlackLittermanModel() {
		// Tearing down the BlackLittermanModel involves releasing 
		// the implementation object along with the views and
		// the return groups that depend on it
		market_.removeDependent(this);
		
		// Views are unregistered before blmImpl_ is released, and the return groups are destroyed
		// after it.
		if ( modelViews_ != null )
		{
			// unregister the view objects from the implementation object
			for( BlackLittermanView view: modelViews_.values() )
			{
				view.destroyFromModel();
			}
			modelViews_.clear();
			modelViews_ = null;
		}

		if ( blmImpl_ != null )
		{
			blmImpl_.release();
			blmImpl_ = null;
		}

		if ( alphas_ != null )
		{
			alphas_.destroyGroup();
		}

		if ( impliedReturns_ != null )
		{
			impliedReturns_.destroyGroup();
		}

		if ( rm_ != null )
		{
			rm_.removeDependent(this);
			rm_ = null;
		}

	}

	@Override
	public void destroy(){
		// The element itself is destroyed first, and then the implementation object and its
		// children are torn down.
		super.destroy();
		
		tearDownBlackLittermanModel();
	}

	/**
	* Returns the BlackLittermanView with the given {@code viewID}
	*
	* @returns BlackLittermanView
	*/
	public BlackLittermanView findView(String viewID)
	{
		return modelViews_.get(viewID);
	}

	/**
	 * Returns the calibrating factor for the Black Litterman view with the given viewID;
	 * 
	 */
	public double getCalibratingFactor(String viewID) {
		// Returns 0.0 when there is no implementation object. No validity check is made here.
		double cf = 0.0;
		if (blmImpl_ != null) {
			try {
				cf = blmImpl_.findView(viewID).getCalibratingFactor();
			} catch ( BlackLittermanException ex ) {
				throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );			
			}
		}
		return cf;
	}

	/**
	 * Returns the Aversion value for implied returns
	 *
	 * @return double
	 */
	public double getAversion() {
		double aversion = 0.0;
		this.validityCheck();

		if (blmImpl_ != null) {
			aversion = blmImpl_.getAversion();
		}		
		return aversion;
	}
	
	/**
	 * Returns BLM posterior returns ( alphas ) as an AssetSymbolGroup
	 *
	 * @return AssetSymbolGroup
	 */
	/* package */ AssetSymbolGroup getImplementationReturns() {		
		// Returns null when there is no implementation object. BlackLittermanGroup fetches through
		// this on every read.
		AssetSymbolGroup asg = null;
		if (blmImpl_ != null){
			try {
				asg = blmImpl_.getModelAlphas();
			} catch ( BlackLittermanException ex ) {
				throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );			
			}
		}
		return asg;
	}

	/**
	 * Returns Black-Litterman market implied return as an AssetSymbolGroup
	 *
	 * @return AssetSymbolGroup
	 */
	/* package */ AssetSymbolGroup getImplementationImpliedReturns() {		
		AssetSymbolGroup asg = null;
		if (blmImpl_ != null){
			try {
				asg = blmImpl_.getMarketImpliedReturns();
			} catch ( BlackLittermanException ex ) {
				throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );			
			}
		}
		return asg;
	}

	/**
	 * Returns the implementation object for this model
	 */
	/* package */ com.bravivex.portfolioprecision2.BlackLittermanModel getImplemenationObject() {
		return blmImpl_;
	}

	/**
	 * Returns the market group associated with this BlackLittermanModel {@code this}.
	 *
	 * @return Group
	 */
	public Group getMarket() {
		validityCheck();
		return market_;
	}

	/**
	 * 
	 * Returns an {@code BlackLittermanGroup} containing the market implied returns associated with this model
	 *
	 * @returns Returns the market implied returns as a BlackLittermanGroup
	 */
	public BlackLittermanGroup getMarketImpliedReturns(){
		validityCheck();
		return impliedReturns_;
	}

	/**
	 * 
	 * Returns an {@code BlackLittermanGroup} with alphas as a composition associated with this model
	 *
	 * @returns Returns the composition of the model alphas as a BlackLittermanGroup
	 */
	public BlackLittermanGroup getModelAlphas(){
		validityCheck();
		return alphas_;
	}
	
	/**
	 * Get this element's parent workspace.
	 *
	 * @return The workspace containing this element.
	 */
	/* package */ Workspace getParentWorkspace() 
	{
		validityCheck();

		return this.getWorkspace();
	}

	/**
	 * Returns the RiskModel associated with this BlackLittermanModel {@code this}.
	 *
	 * @return RiskModel
	 */
	public RiskModel getRiskModel() {
		validityCheck();
		return rm_;
	}

	/**
	 * Returns the tau value for this BlackLittermanModel {@code this}.
	 *
	 * @return double
	 */
	public double getTau() {
		double tau = 0.0;
		this.validityCheck();

		if (blmImpl_ != null) {
			tau = blmImpl_.getTau();
		}
		return tau;
	}

	/**
	 * Returns a Tau estimate for this BlackLittermanModel {@code this}.
	 *
	 * @return double
	 */
	public double getTauEstimate() {
		double tauEstimate = 0.0;
		this.validityCheck();

		if (blmImpl_ != null) {
			try {
				tauEstimate = blmImpl_.getTauEstimate();
			} catch ( BlackLittermanException ex ) {
				throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );			
			}
		}

		return tauEstimate;
	}

	/**
	 * Returns the number of views associated with this model
	 *
	 * @return int
	 */
	public int getViewCount() {
		int viewCount = 0;
		this.validityCheck();
		if (blmImpl_ != null) {
			try {
				viewCount = blmImpl_.getViewCount();
			} catch ( BlackLittermanException ex ) {
				throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );			
			}
		}
		return viewCount;
	}
	
	/**
	* Returns {@code Map<String, BlackLittermanView>} containing the views of this model,
	* keyed by view ID
	* 
	* @returns Map<String, BlackLittermanView>
	*/
	public Map<String, BlackLittermanView> getViews(){
		validityCheck();
		// Returns the internal map itself, so callers see later additions and removals.
		return modelViews_;
	}

	/**
	 * 
	 * Removes the specified {@code viewID} from the list of modelViews_
	 *
	 * @param viewID
	 */
	/* package */ void removeView(String viewID){
		modelViews_.remove(viewID);
	}

	/**
	 * Sets the Aversion value for implied returns
	 *
	 * @param double
	 */
	public void setAversion(double aversion) {
		validityCheck();
		// Each setter runs validityCheck and referenceCheck before it touches blmImpl_.
		referenceCheck();
		try {
			blmImpl_.setAversion(aversion);
		} catch ( BlackLittermanException ex ) {
			throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );			
		}
	}

	/**
	 * Not supported.
	 *
	 */
	public void setIdentity() {
		throw new UnsupportedOperationException("BlackLittermanModel does not support the setIdentity() method");
	}
	
	/**
	 * Sets the implementation object for {@code this}.
	 * 
	 * @param 	blmImpl - a BlackLittermanModel object
	 */
	/* package */ void setImplementationObject(com.bravivex.portfolioprecision2.BlackLittermanModel blmImpl) 
	{
		blmImpl_ = blmImpl;
		this.getWorkspace().getLogger().debug("Setting implementation object for BlacklittermanModel:  " + getIdentity());
	}

	/**
	 * Sets the market Group for this BlackLittermanModel object {@code this}.
	 *
	 * @param market - the Group to be used as the market portfolio
	 * @return void
	 */
	public void setMarket(Group market) {

		if ( Group.isTextUnitGroup( market ) )
		{
			throw 
				new IllegalStateException( 
					ErrorMessageHandler.getMarketCannotBeTextGroupError( market ) ); 
		}
		
		validityCheck();
		referenceCheck();
		
		String errorMsg = "Unexpected error in BlackLittermanModel.setMarket(): ";

		// This null check runs after isTextUnitGroup has already been given the argument.
		if ( market == null ) 
		{
			errorMsg = "BlackLittermanModel's market cannot be null!";
			throw new IllegalArgumentException(errorMsg);
		}

		try {
			// The dependency and market_ are updated before blmImpl_.setMarket, so they stay
			// changed if that call throws.
			if ( market_ != null )
			{
				market_.removeDependent( this );
			}
			market.addDependent( this );
			market_ = market;

			AssetSymbolGroup asg = this.getAssetSymbolGroup( market );
			blmImpl_.setMarket(asg);
		} catch ( BlackLittermanException ex ) {
			throw new IllegalStateException( errorMsg + ex.getMessage() );			
		}
	}

	/**
	 * Sets the RiskModel to be used to compute the Implied Returns.
	 *
	 * @param 	rm
	 * @return	void
	 */
	public void setRiskModel(RiskModel rm) {		
		validityCheck();
		referenceCheck();

		String errorMsg = "Unexpected error in BlackLittermanModel.setRiskModel(): ";

		if ( rm == null ) {
			errorMsg = "BlackLittermanModel's risk model cannot be null!";
			throw new IllegalArgumentException(errorMsg);
		}

		try {
			if ( rm_ != null )
			{
				rm_.removeDependent(this);
			}
			rm.addDependent(this);
			rm_ = rm;

			if( rm instanceof DenseRiskModel )
			{
				DenseRiskModel drm = (DenseRiskModel)rm;
				com.bravivex.portfolioprecision2.DenseRiskModel drmImpl = super.getDenseRiskModel( drm );
				// If no implementation risk model is returned, rm_ still changes but blmImpl_
				// keeps its previous risk model.
				if( drmImpl != null )
				{
					blmImpl_.setRiskModel( drmImpl );
				}
			}
			else if( rm instanceof FactorRiskModel )
			{
				FactorRiskModel frm = (FactorRiskModel)rm;
				com.bravivex.portfolioprecision2.FactorRiskModel frmImpl = super.getFactorRiskModel( frm );
				if( frmImpl != null )
				{
					blmImpl_.setRiskModel( frmImpl );
				}
			}

		} catch ( BlackLittermanException ex ) {
			throw new IllegalStateException( errorMsg + ex.getMessage() );			
		}
	}

	/**
	 * Sets the Tau value for implied returns
	 *
	 * @param double
	 */
	public void setTau(double tau) {
		validityCheck();
		referenceCheck();
		try {
			blmImpl_.setTau(tau);
		} catch ( BlackLittermanException ex ) {
			throw new IllegalStateException( "Unexpected error: " + ex.getMessage() );			
		}
	}

    @Override
    public String toString()
    {
        validityCheck();

        return this.getWorkspace().toString() + ":BlackLittermanModel:" + this.getIdentity();
    }

	/**
	 * Updates the market and risk model
	 */
	@Override
	protected void updateElement() {
        // The market is pushed before the risk model, and the views are refreshed last, after
        // both.
        try
        {
            // resetting inputs
            AssetSymbolGroup asg = super.getAssetSymbolGroup( market_ );
            blmImpl_.setMarket( asg );

            if( rm_ instanceof DenseRiskModel )
            {
                DenseRiskModel drm = (DenseRiskModel)rm_;
                com.bravivex.portfolioprecision2.DenseRiskModel drmImpl = super.getDenseRiskModel( drm );
                blmImpl_.setRiskModel( drmImpl );
            }
            else if( rm_ instanceof FactorRiskModel )
            {
                FactorRiskModel frm = (FactorRiskModel)rm_;
                com.bravivex.portfolioprecision2.FactorRiskModel frmImpl = super.getFactorRiskModel( frm );
                blmImpl_.setRiskModel( frmImpl );
            }

            // now resetting views
            for( BlackLittermanView view: modelViews_.values() ) {
                    view.updateElement();
            }
        }
        catch ( Throwable ex )
        {
            // Any Throwable raised during the refresh is logged and not rethrown, so callers of
            // updateElement never see a failure.
            this.getWorkspace().getLogger().error( ex );
        }
	}
	
	public boolean usingFactorRiskModel()
	{
		// There is no validity check here, and blmImpl_ must be set.
		return blmImpl_.usingFactorRiskModel();
	}

	/**
	 * Ensures that the passed-in BlackLittermanElement is "valid" and, if not, throws an 
	 * exception with the specified error message.
	 */
	private void validateInputObject( ReferencedElement element, 
									  String errorMsg ) {
		// A null element gives IllegalArgumentException with the caller's message. Otherwise the
		// element's own validity check runs.
		if ( element == null ){
			throw new IllegalArgumentException(errorMsg);
		}

		element.validityCheck();
	}

}
