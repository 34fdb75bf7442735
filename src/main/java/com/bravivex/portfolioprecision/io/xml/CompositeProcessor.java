package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Holds composite assets with their XML properties and resolves each composition group or account
 * against the workspace. It may run several times, with setFinalAttemptTrue before the last run.
 */
public class CompositeProcessor {
	private Map<TemporaryCompositeAsset, Properties> composites = new HashMap<TemporaryCompositeAsset, Properties>();
	private Workspace workspace_;
	
	/**
	 * Creates a processor that resolves the compositions of
	 * {@link CompositeAsset CompositeAsset} objects against the given workspace.
	 */
	public CompositeProcessor(Workspace workspace) {
		workspace_ = workspace;
	}
	
	public void addTemporaryCompositeAsset(TemporaryCompositeAsset tca, Properties p) {
		composites.put(tca, p);
	}
	
	/**
	 * <b>getWorkspace</b>
	 *
	 * <p>
	 *
	 * Returns the workspace this CompositeProcessor is associated with.
	 *
	 * </p>
	 * @return The Workspace associated with this composite processor.
	 */
	public Workspace getWorkspace() {
		return workspace_;
	}
	
	/**
	 * Adjustment precedence: sum-to wins over scale-by, and with neither the default is SCALE_BY
	 * 1.0. For example, sum-to="100" with scale-by="2" gives SUM_TO 100.
	 */
	void processComposite(TemporaryCompositeAsset tca, Properties props, BaseHandler bh, boolean onlyGroup) throws SAXException {
		Group pg = null;
		double adjustValue = 0;
		CompositeAsset.AdjustmentType adjustType = null;
		String group = props.getProperty("group-ref");
		String account = props.getProperty("account-ref");
		String scaleBy = props.getProperty("scale-by");
		String prices = props.getProperty("price-group");
		String sumTo = props.getProperty("sum-to");
		Group g = null;
		if (group != null) {
			g = workspace_.getGroup(group);
		}
		Account acc = null;
		if (account != null) {
			acc = workspace_.getAccount(account);
		}
		
		// Covers a named group that is missing, or neither a group nor an account given. Removal
		// only takes effect on the final attempt.
		if ( ( group != null && g == null ) || ( group == null && account == null ) ) {
			bh.handleWarning("composition group " + 
					group + " for asset " + tca.getIdentity()+
					" not found in Workspace");
			removeComposite(tca);
			if (finalAttempt_) {
				return;
			}
		}
		// With onlyGroup, an unresolved account is not reported.
		if ( !onlyGroup && ( account != null && acc == null ) )
		{
			bh.handleWarning("composite Asset Account " + 
					account + " for asset " + tca.getIdentity()+
					" not found in Workspace");
			removeComposite(tca);
		}
		// Before the final attempt, a missing group with a found account still continues down the account path.
		if(acc == null && g == null) {
			return;
		}
		try {
			// Without a group the unit is SHARES, so account compositions always require the price
			// group.
			Unit unit = (g != null ? g.getUnit() : Unit.SHARES);
			
			if (sumTo != null) {
				adjustValue = Double.parseDouble(sumTo);
				adjustType = CompositeAsset.AdjustmentType.SUM_TO;
			} else if (scaleBy != null) {
				adjustValue = Double.parseDouble(scaleBy);
				adjustType =  CompositeAsset.AdjustmentType.SCALE_BY;
			} else {
				adjustValue = 1.0;
				adjustType =  CompositeAsset.AdjustmentType.SCALE_BY;
			}
			if (unit == Unit.SHARES) {
				pg = workspace_.getGroup(prices);
			}
			if (pg == null && unit == Unit.SHARES) {
				bh.handleFatalError("composition price group " + 
						prices + " for asset " + tca.getIdentity() +
						" not found in Workspace");
			}
			else {
				try {
					if (g != null) {
						tca.setCompositionValues(g, pg, adjustValue, adjustType);
						// A composition that resolves to no assets is rejected.
						if(tca.getAssetCompositionGroup().getAssetCount() == 0){
							removeComposite(tca);
						}
					} else if (!onlyGroup) {
						tca.setCompositionValues(acc, pg, adjustValue, adjustType);
						if(tca.getAssetCompositionAccount().getAssetCount() == 0){
							removeComposite(tca);
						}
					}
				} 
				catch (IllegalArgumentException e) {
					// Before the final attempt, invalid values are ignored so that a later pass
					// can retry.
					if (finalAttempt_) {
						bh.handleWarning("invalid property for composition group " + 
								group + " for asset " + tca.getIdentity() + ": " + e.getMessage());
						removeComposite(tca);
					}
				}
			}
		}
		catch (NumberFormatException e) {
			bh.handleFatalError("invalid numeric property for composition group " + 
					group + " for asset " + tca.getIdentity());
		}

	}

	private void removeComposite(TemporaryCompositeAsset tca) {
		// Earlier passes only warn. Rejection and destruction happen on the final attempt only.
		if(!finalAttempt_) {return;}
		String compAssetIdentity = tca.getIdentity();
		rejectedCompositeAssetNames.add(compAssetIdentity);
		rejectedCompositeAssets.add(tca);
		tca.assetDestroy();
		workspace_.findAsset("CompAsset-" + tca.getIdentity());
	}
	void processComposites(BaseHandler bh, boolean onlyGroup) throws SAXException {
		for (Map.Entry<TemporaryCompositeAsset, Properties> entry: composites.entrySet()) {
			Properties props = entry.getValue();
			this.processComposite(entry.getKey(), props, bh, onlyGroup);
		}
		// Rejected entries are removed after the loop, since removing during entrySet iteration
		// would throw ConcurrentModificationException.
		for(TemporaryCompositeAsset tca : rejectedCompositeAssets) {
			composites.remove(tca);//remove from list if composition incomplete or illegal
		}
	}
	
	private Set<String> rejectedCompositeAssetNames = new HashSet<String>();
	private Set<TemporaryCompositeAsset> rejectedCompositeAssets = new HashSet<TemporaryCompositeAsset>();
	/**
	 * <b>getRejectedCompositeAssets</b>
	 *
	 * <p>
	 * Used to retain track of composite assets that were rejected for incomplete compositions or illegal xml references.
	 * </p>
	 * @return Set of identities of the composite assets that were rejected
	 */
	public Set<String> getRejectedCompositeAssets() {
		// Returns the internal set, which keeps growing across passes.
		return rejectedCompositeAssetNames;
	}
	private boolean finalAttempt_ = false;
	/**
	 * <b>setFinalAttemptTrue</b>
	 *
	 * <p>
	 * Sets a flag to true so that if CompositeAsset is not processed on 1st try then it is removed from Workspace.
	 * </p>
	 */
	public CompositeProcessor setFinalAttemptTrue(){
		finalAttempt_ = true;
		return this;
	}
	
}
