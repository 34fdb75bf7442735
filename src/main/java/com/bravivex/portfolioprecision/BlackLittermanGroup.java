package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Date;
import java.util.Set;

// Class for Black Litterman Returns/ Implied Returns.
// Mirror of AssetSymbolGroup object
public class BlackLittermanGroup extends Group {

	private ReturnsType returnsType_ = ReturnsType.MODEL_ALPHAS;
	private BlackLittermanModel blmodel_ = null;
	private AssetSymbolGroup  returns_ = null;
	/**
	 * This stays true from construction until destroyGroup(), so isEditable() returns false for as
	 * long as the group is live.
	 */
	private boolean isReferenced = true;

	/**
	 * BlackLittermanModel creates one of these per ReturnsType. The asset set is fixed at
	 * construction.
	 */
	BlackLittermanGroup( 
		BlackLittermanModel blackLittermanModel, 
		String id, 
		String desc, 
		ReturnsType type, 
		Date date, 
		Set<Asset> assets)
	{
		super( 
			blackLittermanModel.getWorkspace(), 
			id,
			desc, 
			date, 
			Unit.NUMBER, 
			assets );
		
		blmodel_ = blackLittermanModel;
		
		returnsType_ = type;
	}
	
	/**
	 * References and dependents are tracked on the owning model, not on this group.
	 */
	@Override
	protected void addReference() 
	{
		blmodel_.addReference();
	}

	@Override
	protected void removeReference()
	{
	    blmodel_.removeReference();
	}

	/**
	 * Returns the BlackLittermanModel underlying this object
	 * 
	 * @return BlackLittermanModel
	 */
	public BlackLittermanModel getBlackLittermanModel()
	{
		validityCheck();
		
		return blmodel_;
	}

	@Override
	AssetSymbolGroup getCurrencyAssetSymbolGroup(
		Group prices, double referenceSize ) {
	
		throw new IllegalArgumentException("Can't convert BlackLittermanGroup to CURRENCY");
	}	
	
	@Override
	public double getComposition(Asset asset) {
		validityCheck();
		return getAssetSymbolGroup().get(asset.getAssetSymbol());
	}
	
	/**
	 * Returns the AssetSymbolGroup implementation object for the requested returns type 
	 *
	 * @return AssetSymbolGroup
	 */
	@Override
	AssetSymbolGroup getAssetSymbolGroup() {
		// Returns are re-read from the model on every call, so returns_ is replaced before each
		// use.
		updateReturns();
		return returns_;
	}

	@Override
	public double getCompositionSum(){
		validityCheck();
		AssetSymbolGroup asg = getAssetSymbolGroup();
		double sum = 0.0;
		for (Asset a:this.getAssets()){
			// Only symbols of this group's assets are summed. Any other symbols in the returns are
			// ignored.
			sum += asg.get(a.getAssetSymbol());
		}
		return sum;
	}

	/**
	 * Returns the CONSTANT date as of which the BlackLittermanGroup composition applies
	 *
	 * @return Date
	 */
	@Override
	public Date getDate() {
		validityCheck();
		return super.getDate();
	}	
	
	@Override
	protected void addDependent(WorkspaceElement we){
		blmodel_.addDependent( we );
	}
	
	@Override
	protected void removeDependent(WorkspaceElement we){
		blmodel_.removeDependent( we );
	}
	
	/**
	 * A BlackLittermanGroup is NOT editable while it is referenced.
	 *
	 * @return boolean
	 */
	@Override
	public boolean isEditable()
	{
		validityCheck();
		
		return !isReferenced;
	}

	/**
	 * Returns true if the BlackLittermanGroup is referenced; false otherwise.
	 *
	 * @return boolean
	 */
	@Override
	public boolean isReferenced() {
		validityCheck();
		return isReferenced;
	}
	
	/**
	 * Removes all references to this BlackLittermanGroup
	 */
	@Override
	void removeAllReferences() {
		blmodel_.removeAllReferences();
	}

	/**
	 * Does not allow any changes
	 *
	 * @param unit
	 */
	@Override
	public void setUnit(Unit unit) {
		throw new UnsupportedOperationException("BlackLittermanGroup does not allow changes");
	}

	/**
	 * Does not allow any changes
	 *
	 * @param asset
	 * @param value
	 */
	@Override
	public void setComposition(Asset asset, double value){
		throw new UnsupportedOperationException("BlackLittermanGroup does not allow changes");
	}
	
	/**
	 * Does not allow any changes
	 */
	@Override
	public void setIdentity(String id){
		throw new UnsupportedOperationException("BlackLittermanGroup doesn't allow changes");
	}
	
	/**
	 * Does not allow any changes
	 *
	 * @param desc
	 */
	@Override
	public void setDescription(String desc) {
		throw new UnsupportedOperationException("BlackLittermanGroup does not allow changes");
	}
	
	/**
	 * Does not allow any changes
	 *
	 * @param date
	 */
	@Override
	public void setDate(Date date) {
		throw new UnsupportedOperationException("BlackLittermanGroup does not allow changes");
	}
	
	/**
	 * Should not be used
	 */
	@Override	
	public void destroy(){
		// This always throws. The owning model removes these groups through destroyGroup()
		// instead.
		throw new UnsupportedOperationException("BlackLittermanGroup must be destroyed through parent BlackLittermanModel");
	}

	/* package */ void destroyGroup() {
		// isReferenced is cleared before super.destroy(), and blmodel_ is kept until after it. Any
		// overridden reference or dependent method called during destruction therefore still
		// delegates to the model.
		isReferenced = false;
		super.destroy();
		blmodel_ = null;
	}

	/* package */ void resetReturns() {
		// This only clears the cached returns. The next getAssetSymbolGroup() call fetches them
		// again.
		returns_ = null;
	}
	
	private void updateReturns()
	{
		if ( returnsType_ == ReturnsType.MODEL_ALPHAS )
		{
			returns_ = blmodel_.getImplementationReturns();
		}
		else
		{
			returns_ = blmodel_.getImplementationImpliedReturns();
		}
	}

	public static class ReturnsType
	{
		private final String valString_;
		public static final ReturnsType MODEL_ALPHAS = new ReturnsType( "ModelAlphas" );
		public static final ReturnsType IMPLIED_RETURNS = new ReturnsType( "ImpliedReturns" );

		private static final ReturnsType[] returnsTypes = {
				MODEL_ALPHAS,
				IMPLIED_RETURNS };

		private ReturnsType( String val )
		{
			valString_ = val;
		}
		
		@Override
		public String toString()
		{
			return valString_;
		}

		/**
		 * Matching is case-insensitive on the display string, so "impliedreturns" gives
		 * IMPLIED_RETURNS. A null input returns null, and an unmatched string throws.
		 */
		public static ReturnsType valueOf(String string) {
			ReturnsType rtype = null;
			if ( string != null )
			{
				int l = returnsTypes.length;
				for( int i=0; i < l; ++i )
				{
					if ( string.equalsIgnoreCase( returnsTypes[i].toString() ) )
					{
						rtype = returnsTypes[i];
					}
				}
				if ( rtype == null )
				{
					throw new IllegalArgumentException("invalid Element Type: " + string);
				}
			}
			return rtype;
		}
	}
	
}
