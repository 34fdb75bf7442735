package com.bravivex.portfolioprecision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class returns a unique metagroup that is a subgroup of the base metagroup
 * under which all subgroups and submetagroups have weights so no element is excluded.
 */
public class InternalUnWeightedMetagroup extends Metagroup implements InternalRef 
{
	private static final String prefix = "MEMBERS of ";
	/**
	 * Keyed by base metagroup only, so the workspace of later calls is ignored. Entries leave the
	 * map only through destroy.
	 */
	private static Map<Metagroup, InternalUnWeightedMetagroup> baseToInternalMetagroupMap_ = new HashMap<Metagroup, InternalUnWeightedMetagroup>();
	private Metagroup baseMetagroup_;
	
	private InternalUnWeightedMetagroup(Workspace ws, Metagroup base)
	{
		// Identity is "MEMBERS of (" plus the base identity plus ")", e.g. base Sectors gives
		// "MEMBERS of (Sectors)".
		super(ws, prefix + "(" + base.getIdentity() + ")", "Internal Min/Max Metagroup", null);
        this.baseMetagroup_ = base;
        // Registered as a dependent of the base; destroy removes this registration.
        this.baseMetagroup_.addDependent(this);
		buildInternalMinMaxMetagroup();
	}	//	Workspace, Metagroup.
	
	/**
	 * Rebuilds the unweighted metagroup with all elements included at weight = 1.
	 */
	private void buildInternalMinMaxMetagroup()
	{
		reset();
		// Every direct group and metagroup of the base is added with weight 1.0, whatever its
		// weight in the base.
		for (Group gp : baseMetagroup_.getGroups())
            addGroup(gp, 1.0);
		for (Metagroup mg : baseMetagroup_.getMetagroups())
            addMetagroup(mg, 1.0);	
	}	//	void buildInternalMinMaxMetagroup().
	
	public static InternalUnWeightedMetagroup getInternalUnWeightedMetagroup(Workspace ws, Metagroup baseMG)
	{
		if (baseMG == null || !baseMG.isValid())
			throw new IllegalArgumentException("Invalid base metagroup");
		InternalUnWeightedMetagroup mg = baseToInternalMetagroupMap_.get(baseMG);
		if (mg == null)
			{
			    mg = new InternalUnWeightedMetagroup(ws, baseMG);
			    baseToInternalMetagroupMap_.put(baseMG, mg);
			}
		return mg;
	}	//	getInternalUnWeightedMetagroup(Workspace, Metagroup).

	@Override
	protected void updateElement()
	{
		// Rebuilt before super.updateElement, so the superclass update sees the base's current
		// members.
		buildInternalMinMaxMetagroup();
		super.updateElement();
	}	//	void updateElement().

	@Override
	public String getIdentity()
	{
		if (baseMetagroup_ != null)
		{
			// Recomputed from the base on every call and written back, so a renamed base shows
			// here.
			String identity = prefix + "(" + baseMetagroup_.getIdentity() + ")";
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
        // Must come before the null assignment below, which would otherwise make this call throw
        // NullPointerException.
        this.baseMetagroup_.removeDependent(this);
		baseMetagroup_ = null;
		
		//	remove from the map
		
		Set<Metagroup> keys = new HashSet<Metagroup>();
		// Keys are collected first and then removed, which avoids ConcurrentModificationException
		// while iterating.
		for (Map.Entry<Metagroup, InternalUnWeightedMetagroup> entry : baseToInternalMetagroupMap_.entrySet())
			if (entry.getValue() == this)
                keys.add(entry.getKey());
		for (Metagroup g : keys)
            baseToInternalMetagroupMap_.remove(g);
	}	//	void destroy().
}	//	class InternalUnWeightedMetagroup.
