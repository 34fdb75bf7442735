package com.bravivex.portfolioprecision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Converts a group to an asset set
 */
public class InternalAssetSetFromGroup extends AssetSet implements InternalRef
{
	private static final String prefix = "SET of ";
	/**
	 * Keyed by group only, so a later call with another workspace returns the instance built with
	 * the first. Entries leave the map only through destroy.
	 */
	private static Map<Group, InternalAssetSetFromGroup> groupToSetMap_ = new HashMap<>();
	private Group baseGp_;
	
	private InternalAssetSetFromGroup(Workspace ws, Group baseGroup)
	{
		// Identity is "SET of (" plus the group identity plus ")", e.g. group Tech gives "SET of
		// (Tech)".
		super(ws, prefix + "(" + baseGroup.getIdentity() + ")", "Internal set", null);
		includeGroup(baseGroup);
		// Assigned after includeGroup, so getIdentity during that call still returns the stored
		// identity.
		this.baseGp_ = baseGroup;
	}	//	Workspace

	/**
	 * Static method that returns an instance of the class.
	 * @param ws is the workspace.
	 * @param baseGroup is the base group.
	 * @return the InternalAssetSetFromGroup.
	 */
	public static InternalAssetSetFromGroup getInternalAssetSetFromGroup(Workspace ws, Group baseGroup)
	{
		// A null or invalid group throws before the cache is consulted.
		if (baseGroup == null || !baseGroup.isValid())
			throw new IllegalArgumentException("Invalid base group");
		InternalAssetSetFromGroup set = groupToSetMap_.get(baseGroup);
		if (set == null)
			{
				set = new InternalAssetSetFromGroup(ws, baseGroup);
				groupToSetMap_.put(baseGroup, set);
			}	//	if
		return set;
	}	//	getInternalAssetSetFromGroup().
	
	@Override
	public String getIdentity()
	{
		// Recomputed from the base group on every call and written back, so a renamed base group
		// shows here.
		if (baseGp_ != null)
		{
			String identity = prefix + "(" + baseGp_.getIdentity() + ")";
			if (!super.getIdentity().equals(identity))
		        super.setIdentity(identity);
			return identity;
		}
		else
			return super.getIdentity();
	}	//	String getIdentity().

	@Override
	public void destroy()
	{
		super.destroy();
		baseGp_ = null;
		
		//	remove from the map
		
		Set<Group> keys = new HashSet<Group>();
		// Keys are gathered first and removed afterwards, since removing while iterating entrySet
		// would throw ConcurrentModificationException.
		for (Map.Entry<Group, InternalAssetSetFromGroup> entry : groupToSetMap_.entrySet())
			if (entry.getValue() == this)
                keys.add(entry.getKey());
		for (Group g : keys)
            groupToSetMap_.remove(g);
	}	//	void destroy().
}
