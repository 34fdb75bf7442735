/*
 * Keeps, for each selection type a subclass supports, the objects this constraint applies to,
 * together with settings resolved from each selection's properties. These are held in parallel
 * lists spread over several maps, where one index in every list of a type describes one selection.
 * The public add, set, get, remove and find methods for assets, groups, metagroups and asset sets
 * all go through private generic versions keyed by a SelectionType taken from the object's class.
 * Before storing, properties are checked against the per-type supported set given to the
 * constructor. Referenced groups, metagroups and qualifications are looked up in the workspace and
 * registered as references with the base Constraint; removal and replacement release them again.
 * File-fill selections store only their properties.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A SelectionConstraint is a Constraint that is applied to a selection of objects.
 *  It provides methods to manage the selections. A SelectionConstraint cannot be
 *  instantiated directly, but must be subclassed. The types of selection objects
 *  that are supported, and the properties allowed for each of them, are passed
 *  to the constructor of the SelectionConstraint. Several selections of each
 *  supported type can be specified per Constraint.
 */
public abstract class SelectionConstraint extends Constraint {

   
	/** Valid types for SelectionConstraint selection objects.
	 *  Note: the FILL_FROM_FILE type is handled differently. Only its ConstraintProperties
	 *  are stored; they describe a selection that is to be retrieved from a file.
	 */
	public static class SelectionType {
		/**
		 * Text returned by toString and matched by valueOf; instances are compared by identity
		 * everywhere, for example type==SelectionType.FILL_FROM_FILE.
		 */
		private final String valString_;
		
		public static final SelectionType ASSET = new SelectionType("ASSET");
		public static final SelectionType SET = new SelectionType("SET");
		public static final SelectionType GROUP = new SelectionType("GROUP");
		public static final SelectionType METAGROUP = new SelectionType("METAGROUP");
		public static final SelectionType ACCOUNT = new SelectionType("ACCOUNT");
		public static final SelectionType OTHER = new SelectionType("OTHER");
		public static final SelectionType FILL_FROM_FILE = new SelectionType("FILL_FROM_FILE");
		
		/**
		 * Protected, so subclasses can create further instances; valueOf will not return them.
		 */
		protected SelectionType(String val) {
			valString_ = val;
		}
		
		public String toString() {
			return valString_;
		}
		
		/** Returns the constant of this type with the specified name (ignoring case),
         * or null if the name is null.
         * Throws IllegalArgumentException if name is not one of ASSET, SET,
         * GROUP or METAGROUP.
         * @param string name of the SelectionType to return
         * @exception IllegalArgumentException 
         */
		public static SelectionType valueOf(String string) {
			// Only four names are recognised, case-insensitively: "group" returns GROUP, while
			// "ACCOUNT", "OTHER" or "FILL_FROM_FILE" reach the else branch and throw; a null name
			// returns null.
			SelectionType pt = null;
			if(string != null) {
				if(string.equalsIgnoreCase(ASSET.toString())) {
					pt = ASSET;
				} else if(string.equalsIgnoreCase(SET.toString())) {
					pt = SET;
				} else if(string.equalsIgnoreCase(GROUP.toString())){
					pt = GROUP;
				} else if(string.equalsIgnoreCase(METAGROUP.toString())) {
					pt = METAGROUP;
				} else {
					throw new IllegalArgumentException("invalid Selection Type: " + string);
				}
			}
			return pt;
		}

	}
	
	/**
	 * Each map holds one list per supported type, created in initialize. Position i in every list
	 * of a type belongs to the same selection, so every add and remove must touch all of them at
	 * the same index. The first five maps keep the types in insertion order.
	 */
	private Map<SelectionType, ArrayList<Object>>			typeSelections = new LinkedHashMap<SelectionType, ArrayList<Object>>();
	private Map<SelectionType, ArrayList<ConstraintProperties>> typeProperties = new LinkedHashMap<SelectionType, ArrayList<ConstraintProperties>>();
	private Map<SelectionType, ArrayList<ReferencedElement>>    typeQualifications = new LinkedHashMap<SelectionType, ArrayList<ReferencedElement>>();
	private Map<SelectionType, ArrayList<String>>         typePeriods = new LinkedHashMap<SelectionType, ArrayList<String>>();
	/**
	 * Save-by-reference flag per selection, exposed as a live map by getSelectionsSavebyrefs.
	 */
	private Map<SelectionType, ArrayList<Boolean>>		typeSelectionSaveref = new LinkedHashMap<SelectionType, ArrayList<Boolean>>();
	/**
	 * Resolved min/max groups and metagroups per selection; null where the property is absent or
	 * unsupported for the type.
	 */
	private Map<SelectionType, ArrayList<Group>>          typeMinGps = new HashMap<SelectionType, ArrayList<Group>>();
	private Map<SelectionType, ArrayList<Group>>          typeMaxGps = new HashMap<SelectionType, ArrayList<Group>>();
	private Map<SelectionType, ArrayList<Metagroup>>			typeMinMetaGps = new HashMap<SelectionType, ArrayList<Metagroup>>();
	private Map<SelectionType, ArrayList<Metagroup>>			typeMaxMetaGps = new HashMap<SelectionType, ArrayList<Metagroup>>();
	/**
	 * Given by the subclass; its key set decides which types get lists at all, so a type missing
	 * here has no entry in any of the maps above.
	 */
	private Map<SelectionType, Set<Property>> supportedSelectionProperties = null;
	
	private Workspace ws_;
	
	/**
	 * The workspace is taken from the owner so that group, metagroup and qualification ids can be
	 * resolved when selections are added or replaced.
	 */
	SelectionConstraint(Strategy strategy, String id, String desc, boolean enabled,
			            Set<Property> suppProps, Map<SelectionType, 
			            Set<Property>>suppSelProps) {
		
		super(strategy, id, desc, enabled, suppProps);
		ws_ = strategy.getWorkspace();
		
		initialize(suppSelProps);
	}
	
	SelectionConstraint(ComplianceAccount ca, String id, String desc, boolean enabled,
            Set<Property> suppProps, Map<SelectionType, 
            Set<Property>>suppSelProps) {

		super(ca, id, desc, enabled, suppProps);
		ws_ = ca.getWorkspace();
		
		initialize(suppSelProps);
	}
	
	SelectionConstraint(ComplianceAccountGroup ca, String id, String desc, boolean enabled,
            Set<Property> suppProps, Map<SelectionType, 
            Set<Property>>suppSelProps) {
		
		super(ca, id, desc, enabled, suppProps);
		ws_ = ca.getWorkspace();
		
		initialize(suppSelProps);
	}
	
	
	/**
	 * The map is stored as given, and each of its keys gets a fresh empty list in all nine maps,
	 * so list lookups for supported types never return null.
	 */
	private void initialize(Map<SelectionType, Set<Property>>suppSelProps) {
		supportedSelectionProperties = suppSelProps;
		
		for(SelectionType selectionType: suppSelProps.keySet()){
			typeSelections.put(selectionType, new ArrayList<Object>());
			typeProperties.put(selectionType, new ArrayList<ConstraintProperties>());
			typeQualifications.put(selectionType, new ArrayList<ReferencedElement>());
			typePeriods.put(selectionType, new ArrayList<String>());
			typeSelectionSaveref.put(selectionType, new ArrayList<Boolean>());
			typeMinGps.put(selectionType, new ArrayList<Group>());
			typeMaxGps.put(selectionType, new ArrayList<Group>());
			typeMinMetaGps.put(selectionType, new ArrayList<Metagroup>());
			typeMaxMetaGps.put(selectionType, new ArrayList<Metagroup>());
		}
	}
	
	/**
	 * removeAllSelections runs before the maps are cleared because it needs the lists to find and
	 * release each selection's references; afterwards the maps are nulled, so later calls that use
	 * them fail.
	 */
	public void destroy() {
		super.destroy();
		removeAllSelections();
		typeSelections.clear();
		typeProperties.clear();
		typeQualifications.clear();
		typePeriods.clear();
		typeSelectionSaveref.clear();
		typeMinGps.clear();
		typeMaxGps.clear();
		typeMinMetaGps.clear();
		typeMaxMetaGps.clear();
		typeSelections = null;
		typeProperties = null;
		typeQualifications = null;
		typePeriods = null;
		typeMinGps = null;
		typeMaxGps = null;
		typeMinMetaGps = null;
		typeMaxMetaGps = null;
		typeSelectionSaveref = null;
		supportedSelectionProperties = null;
	}
	         
	  
	/**
	 * Resolves the QUALIFICATION id through Strategy.getQualification. It throws only when an id
	 * was given, could not be resolved, and the type supports the property; otherwise an
	 * unresolved id yields null.
	 */
	private ReferencedElement getQualification(SelectionType type, ConstraintProperties cp) {
		String qId = (String) cp.getProperty(Property.QUALIFICATION);
		ReferencedElement re = Strategy.getQualification(ws_, qId);
		if(qId != null && re==null && supportsSelectionProperty(type, ConstraintProperties.Property.QUALIFICATION)) {
			throw new IllegalArgumentException("invalid qualification specified " + qId);
		}
		
		return re;
	}
	
	/**
	 * Throws whenever the type's supported set lacks PERIOD, whether or not a value is given, so
	 * any non-file type that is added or set must list PERIOD. The value is kept as the raw
	 * string, not resolved.
	 */
	private String getPeriod(SelectionType type, ConstraintProperties cp) {
		String pId = (String) cp.getProperty(Property.PERIOD);
		
		if(!supportsSelectionProperty(type, ConstraintProperties.Property.PERIOD)) {
			throw new IllegalArgumentException("invalid period specified " + pId);
		}
		return pId;
	}
	
	/**
	 * Returns null when the type does not support the property, so an unsupported key is ignored
	 * here. A given id that the workspace does not know throws; a missing id gives whatever the
	 * workspace returns for null.
	 */
	private Group getMinValuesGroup(SelectionType type, ConstraintProperties cp) {
		if(!supportsSelectionProperty(type, ConstraintProperties.Property.MIN_VALUES_GROUP)) {
			return null;
		}
		
		String minId = (String) cp.getProperty(Property.MIN_VALUES_GROUP);
		Group re = ws_.getGroup(minId);
		if(minId != null && re==null) {
			throw new IllegalArgumentException("invalid min values group " + minId);
		}
			
		return re;
	}
	
	/**
	 * Same pattern as the min group, for MAX_VALUES_GROUP.
	 */
	private Group getMaxValuesGroup(SelectionType type, ConstraintProperties cp) {
		if(!supportsSelectionProperty(type, ConstraintProperties.Property.MAX_VALUES_GROUP)){
			return null;
		}

		String maxId = (String) cp.getProperty(Property.MAX_VALUES_GROUP);
		Group re = ws_.getGroup(maxId);
		if(maxId != null && re==null) {
			throw new IllegalArgumentException("invalid max values group " + maxId);
		}
		
		return re;
	}
	
	/**
	 * Same pattern, resolved through the workspace's metagroups.
	 */
	private Metagroup getMinValuesMetagroup(SelectionType type, ConstraintProperties cp) {
		if(!supportsSelectionProperty(type, ConstraintProperties.Property.MIN_VALUES_METAGROUP)) {
			return null;
		}
		
		String minId = (String) cp.getProperty(Property.MIN_VALUES_METAGROUP);
		Metagroup re = ws_.getMetagroup(minId);
		if(minId != null && re==null) {
			throw new IllegalArgumentException("invalid min values metagroup " + minId);
		}
			
		return re;
	}
	
	/**
	 * Same pattern, for MAX_VALUES_METAGROUP.
	 */
	private Metagroup getMaxValuesMetagroup(SelectionType type, ConstraintProperties cp) {
		if(!supportsSelectionProperty(type, ConstraintProperties.Property.MAX_VALUES_METAGROUP)){
			return null;
		}

		String maxId = (String) cp.getProperty(Property.MAX_VALUES_METAGROUP);
		Metagroup re = ws_.getMetagroup(maxId);
		if(maxId != null && re==null) {
			throw new IllegalArgumentException("invalid max values metagroup " + maxId);
		}
		
		return re;
	}

	/**
	 * Adds with saveref false; copySettingsTo uses this form.
	 */
	private boolean addSelection(Object o, ConstraintProperties props) {
		return addSelection(o, props, false);
	}
	
	/**    Add a selection with properties.
	 * @param o selection object
	 * @param props selection properties, may be null
	 * @param saveref whether the selection is saved by reference
	 * @return true if all given properties are supported for the selection type
	 */                      
	private boolean addSelection(Object o, ConstraintProperties props, boolean saveref) {
		// Base-class checks run before any list is touched.
		super.validityCheck();
		super.referenceCheck();
		// The type comes from the runtime class: an Asset maps to ASSET, the FILL_FROM_FILE
		// constant to itself, and anything else to null, which is rejected here.
		SelectionType type = getSelectionType(o);
		if (type==null) 
			throw new IllegalArgumentException("unsupported selection object");                                                            
		
		// A null argument becomes the shared EMPTY_PROPERTIES; otherwise a copy is stored, so
		// later changes by the caller do not reach the stored entry.
		ConstraintProperties cp = (props==null)?ConstraintProperties.EMPTY_PROPERTIES: new ConstraintProperties(props);
		// False means some property key is not supported for the type, but the selection is still
		// added. A type with no supported set throws inside checkSelection.
		boolean chkSel = checkSelection(type, cp);
		
		// File-fill entries only append their properties; the other eight lists stay untouched for
		// this type.
		if(type==SelectionType.FILL_FROM_FILE) {
			List<ConstraintProperties> tp = typeProperties.get(type);
			tp.add(cp);
			return chkSel;
		}

		// Everything is resolved before any list changes, so an invalid id throws with nothing
		// added and the lists stay aligned.
		Group  minGroup = getMinValuesGroup(type, cp);		
		Group maxGroup  = getMaxValuesGroup(type, cp);
		Metagroup  minMetagroup = getMinValuesMetagroup(type, cp);		
		Metagroup maxMetagroup  = getMaxValuesMetagroup(type, cp);
		ReferencedElement qual = getQualification(type, cp);
		String period = getPeriod(type, cp);

		List<Object> ts = typeSelections.get(type);
		List<ConstraintProperties> tp = typeProperties.get(type);
		List<ReferencedElement> tq = typeQualifications.get(type);
		List<String> tpd = typePeriods.get(type); 
		List<Boolean> tr = typeSelectionSaveref.get(type);
		List<Group> tmingps = typeMinGps.get(type);
		List<Group> tmaxgps = typeMaxGps.get(type);	
		List<Metagroup> tminmetagps = typeMinMetaGps.get(type);
		List<Metagroup> tmaxmetagps = typeMaxMetaGps.get(type);	

		// One entry is appended to each of the nine lists, keeping index alignment; references are
		// registered only for non-null resolved elements.
		ts.add(o);
		tp.add(cp);
		tq.add(qual);
		tpd.add(period);
		tr.add(Boolean.valueOf(saveref)); 
		tmingps.add(minGroup);
		tmaxgps.add(maxGroup);
		if(minGroup!=null)
			super.addReference(minGroup);
		if(maxGroup!=null)
			super.addReference(maxGroup);
		tminmetagps.add(minMetagroup);
		tmaxmetagps.add(maxMetagroup);
		if(minMetagroup!=null)
			super.addReference(minMetagroup);
		if(maxMetagroup!=null)
			super.addReference(maxMetagroup);
		if(qual!=null) 
			super.addReference(qual);			
		// The selected object itself is also referenced when it is a ReferencedElement, matching
		// the release in removeSelection.
		if(o instanceof ReferencedElement) {
			ReferencedElement re = (ReferencedElement)o;
			super.addReference(re);
		}
		return chkSel;
	}
	
	/**
	 * Only the upper bound is checked; a negative i reaches List.get, which throws
	 * IndexOutOfBoundsException.
	 */
	Object getSelection(SelectionType type, int i) {
		super.validityCheck();
		if (type==null)
			throw new IllegalArgumentException("unsupported selection type");
		List<Object> ts = typeSelections.get(type);

		if (i>=ts.size())  {
			throw new ArrayIndexOutOfBoundsException("selection object index out of bounds");
		}
			        
		return ts.get(i);
	}
	
	ConstraintProperties getSelectionProperties(SelectionType type, int i) {
		if (type==null)
			throw new IllegalArgumentException("unsupported selection type");
		List<ConstraintProperties> tp = typeProperties.get(type);

		if (i>=tp.size())  {
			throw new ArrayIndexOutOfBoundsException("properties object index out of bounds");	
		}
		
		// File-fill entries have no resolved lists, so a copy of the stored properties is returned
		// as is.
		if(type==SelectionType.FILL_FROM_FILE) {
			return new ConstraintProperties(tp.get(i));
		}
		List<ReferencedElement> tq = typeQualifications.get(type);
		List<String> tpd = typePeriods.get(type);
		List<Group> tmingps = typeMinGps.get(type);
		List<Group> tmaxgps = typeMaxGps.get(type);			
		List<Metagroup> tminmetagps = typeMinMetaGps.get(type);
		List<Metagroup> tmaxmetagps = typeMaxMetaGps.get(type);	

		// The identities of the resolved elements are written back into the stored properties
		// object itself before a copy is returned. Keys whose resolved element is null keep
		// whatever value was stored.
		ConstraintProperties cp = tp.get(i);
		ReferencedElement qual = tq.get(i);
		String period = tpd.get(i);
		Group minGp = tmingps.get(i);
		Group maxGp = tmaxgps.get(i);
		Metagroup minMetaGp = tminmetagps.get(i);
		Metagroup maxMetaGp = tmaxmetagps.get(i);
		if(qual!=null) cp.setProperty(Property.QUALIFICATION, qual.getIdentity());
		if(period!=null) cp.setProperty(Property.PERIOD, period);
		if(minGp!=null) cp.setProperty(Property.MIN_VALUES_GROUP, minGp.getIdentity());
		if(maxGp!=null) cp.setProperty(Property.MAX_VALUES_GROUP, maxGp.getIdentity());
		if(minMetaGp!=null) cp.setProperty(Property.MIN_VALUES_METAGROUP, minMetaGp.getIdentity());
		if(maxMetaGp!=null) cp.setProperty(Property.MAX_VALUES_METAGROUP, maxMetaGp.getIdentity());
        return new ConstraintProperties(cp);
	}
	
	/**
	 * The list is chosen by the new object's type, so i indexes that type's list. For example,
	 * setting a Group replaces group entry i.
	 */
	private void setSelection(int i, Object o, ConstraintProperties cp) {		
		super.validityCheck();
		super.referenceCheck();
		SelectionType type = getSelectionType(o);
		if (type==null) 
			throw new IllegalArgumentException("unsupported selection object");
		
		cp = (cp==null)?ConstraintProperties.EMPTY_PROPERTIES: new ConstraintProperties(cp);
		
		// The support check's result is discarded, so unsupported keys do not stop a replacement.
		checkSelection(type, cp);
		
		List<Object> ts = typeSelections.get(type);
				
		if (i>=ts.size()) 
			throw new ArrayIndexOutOfBoundsException("selection index out of bounds");
		
		List<ConstraintProperties> tp = typeProperties.get(type);
		List<ReferencedElement> tq = typeQualifications.get(type);
		List<String> tpd = typePeriods.get(type);
		List<Group> tmingps = typeMinGps.get(type);
		List<Group> tmaxgps = typeMaxGps.get(type);			
		List<Metagroup> tminmetagps = typeMinMetaGps.get(type);
		List<Metagroup> tmaxmetagps = typeMaxMetaGps.get(type);	
		
		// All ids are resolved before any reference is swapped, so an invalid id throws with the
		// entry and its references unchanged.
		Group  minGroup = getMinValuesGroup(type, cp);		
		Group maxGroup  = getMaxValuesGroup(type, cp);
		Metagroup  minMetagroup = getMinValuesMetagroup(type, cp);		
		Metagroup maxMetagroup  = getMaxValuesMetagroup(type, cp);
		ReferencedElement qual = getQualification(type, cp);
		String period = getPeriod(type, cp);
		
		Object old = ts.get(i);
		
        // Identity comparison: re-setting the same object keeps its single reference. Replacing
        // group A with group B removes A's reference and adds B's.
        if(old!=o) {
        	if(old instanceof ReferencedElement) {
				ReferencedElement re = (ReferencedElement)old;
				super.removeReference(re);
        	}

			if(o instanceof ReferencedElement) {
				ReferencedElement re = (ReferencedElement)o;
				super.addReference(re);
			}
        }
        
        // The qualification and each min/max element below are swapped the same way, only when the
        // resolved instance differs.
        ReferencedElement oldQual = tq.get(i);
        if(qual!=oldQual) {
        	if(oldQual!=null) 
				super.removeReference(oldQual);
			if(qual!=null) 
				super.addReference(qual);			

        }
        


        ReferencedElement oldMinGp = (ReferencedElement)tmingps.get(i);
        if(minGroup!=oldMinGp) {
        	if(oldMinGp!=null) 
				super.removeReference(oldMinGp);
			if(minGroup!=null) 
				super.addReference(minGroup);			

        }
        
        ReferencedElement oldMaxGp = (ReferencedElement)tmaxgps.get(i);
        if(maxGroup!=oldMaxGp) {
        	if(oldMaxGp!=null) 
				super.removeReference(oldMaxGp);
			if(maxGroup!=null) 
				super.addReference(maxGroup);			

        }
        

        ReferencedElement oldMinMetaGp = (ReferencedElement)tminmetagps.get(i);
        if(minMetagroup!=oldMinMetaGp) {
        	if(oldMinMetaGp!=null) 
				super.removeReference(oldMinMetaGp);
			if(minMetagroup!=null) 
				super.addReference(minMetagroup);			

        }
        
        ReferencedElement oldMaxMetaGp = (ReferencedElement)tmaxmetagps.get(i);
        if(maxMetagroup!=oldMaxMetaGp) {
        	if(oldMaxMetaGp!=null) 
				super.removeReference(oldMaxMetaGp);
			if(maxMetagroup!=null) 
				super.addReference(maxMetagroup);			

        }
        
		// Eight lists are overwritten at i; the save-by-reference flag at i keeps its earlier
		// value.
		ts.set(i, o);
		tp.set(i, cp);
		tq.set(i, qual);
		tpd.set(i, period);
		tmingps.set(i, minGroup);
		tmaxgps.set(i, maxGroup);
		tminmetagps.set(i, minMetagroup);
		tmaxmetagps.set(i, maxMetagroup);

	}
	
	private void removeSelection(SelectionType type, int i) {
		super.validityCheck();
		super.referenceCheck();
		if (type==null)
			throw new IllegalArgumentException("unsupported selection type");
		
		List<Object> ts = typeSelections.get(type);
		// The bounds check reads typeSelections for every type, including the file-fill type.
		if (i>=ts.size()) {
			throw new ArrayIndexOutOfBoundsException("selection index out of bounds: " +i);				
		}	
		
		List<ConstraintProperties> tp = typeProperties.get(type);
		List<ReferencedElement> tq = typeQualifications.get(type);
		List<String> tpd = typePeriods.get(type);
		List<Boolean> tr = typeSelectionSaveref.get(type);
		List<Group> tmingps = typeMinGps.get(type);
		List<Group> tmaxgps = typeMaxGps.get(type);
		List<Metagroup> tminmetagps = typeMinMetaGps.get(type);
		List<Metagroup> tmaxmetagps = typeMaxMetaGps.get(type);

		// For the file-fill type, all stored file properties are cleared regardless of i.
		if(type==SelectionType.FILL_FROM_FILE) {
			tp.clear();
			return;
		}
		Object old = ts.get(i);
		        
		// Each reference that addSelection or setSelection registered for this entry is released,
		// mirroring the add side.
		if(old instanceof ReferencedElement) {
			ReferencedElement re = (ReferencedElement)old;
			super.removeReference(re);
		}
        
		ReferencedElement qual = tq.get(i);
        if(qual!=null) {
			super.removeReference(qual);			

        }
        
		Group minGp = tmingps.get(i);
		if(minGp!=null) {
			super.removeReference(minGp);			
		}
        
		Group maxGp = tmaxgps.get(i);
		if(maxGp!=null) {
			super.removeReference(maxGp);			
		}
        
		Metagroup minMetaGp = tminmetagps.get(i);
		if(minMetaGp!=null) {
			super.removeReference(minMetaGp);	
		}
        
		Metagroup maxMetaGp = tmaxmetagps.get(i);
		if(maxMetaGp!=null) {
			super.removeReference(maxMetaGp);
		}
       
		
		// Removing index i from all nine lists keeps them aligned; later entries shift down by
		// one.
		ts.remove(i);
		tp.remove(i);
		tq.remove(i);
		tpd.remove(i);
		tr.remove(i);
		tmingps.remove(i);
		tmaxgps.remove(i);
		tminmetagps.remove(i);
		tmaxmetagps.remove(i);

	}
	
	/**
	 * Matching is by identity (==), not equals, and stops at the first hit. With selections [A, B,
	 * A] and key A, start 1 returns 2; start 3 returns -1.
	 */
	private int findSelectionIndex(SelectionType type, Object key, int start) {
		super.validityCheck();
		int found = -1;
		List<Object> ts = typeSelections.get(type); 
		       
		int i=start;
		while(i<ts.size() && found<0) {
			if (ts.get(i)==key) 
				found=i;
			i++;
		}
		
		return found;
	}

	/**
	 * Returns -1 when the type has no lists, meaning it is unsupported, and 0 when it is supported
	 * but empty.
	 */
	int getSelectionCount(SelectionType type) {
		int s = -1;
		
		if(typeProperties.get(type) != null) {
			List<Object> ts = typeSelections.get(type); 
			s = ts.size();
		}
		return s;
	}
	
	// group selections
	public boolean addGroupSelection(Group g, ConstraintProperties cp) {
		return addGroupSelection(g, cp, false);
	}

	/**    Add group selection with properties
	 * @param g group
	 * @param cp properties
	 * @param saveref whether the selection is saved by reference
	 * @return true if all given properties are supported for group selections
	 */    
	public boolean addGroupSelection(Group g, ConstraintProperties cp, boolean saveref) {        
		// Text-unit groups are rejected before anything is stored.
		if(Group.isTextUnitGroup(g)) {
			throw new IllegalStateException(ErrorMessageHandler.getCannotBeTextGroupError(null, g));
		}
		return addSelection(g, cp, saveref);
	}
	
	// asset set selections
	public boolean addAssetSetSelection(AssetSet as, ConstraintProperties cp) {
		return addAssetSetSelection(as,cp,false);
	}

	/**    Add AssetSet selection with properties
	 * @param as asset set
	 * @param cp properties
	 * @param saveref whether the selection is saved by reference
	 * @return true if all given properties are supported for asset set selections
	 */                                                                                             
	public boolean addAssetSetSelection(AssetSet as, ConstraintProperties cp, boolean saveref) {
		return addSelection(as, cp, saveref);
	}

	// metagroup selections
	public boolean addMetagroupSelection(Metagroup mg, ConstraintProperties cp) {
		return addMetagroupSelection(mg, cp, false);
	}
	/**    Add metagroup selection with properties
	 * @param mg metagroup
	 * @param cp properties
	 * @param saveref whether the selection is saved by reference
	 * @return true if all given properties are supported for metagroup selections
	 */                                                                                    
	public boolean addMetagroupSelection(Metagroup mg, ConstraintProperties cp, boolean saveref) {
		return addSelection(mg, cp, saveref);
	}

	// asset selections
	public boolean addAssetSelection(Asset a, ConstraintProperties cp) {
		return addAssetSelection(a, cp, false);
	}

	/**    Add asset selection with properties
	 * @param a asset
	 * @param cp properties
	 * @param saveref whether the selection is saved by reference
	 * @return true if all given properties are supported for asset selections
	 */                                                              
	public boolean addAssetSelection(Asset a, ConstraintProperties cp, boolean saveref) {
		return addSelection(a, cp, saveref);
	}

	// group selection methods
	public int getGroupSelectionCount() {
		return getSelectionCount(SelectionType.GROUP);
	}

	// asset selection methods
	public int getAssetSelectionCount() {
		return getSelectionCount(SelectionType.ASSET);
	}

	// assetset selection methods
	public int getAssetSetSelectionCount() {
		return getSelectionCount(SelectionType.SET);
	}

	// metagroup selection methods
	public int getMetagroupSelectionCount() {
		return getSelectionCount(SelectionType.METAGROUP);
	}

	// group selection methods
	/**    Remove a group selection at a specified location
	 * @param i position index
	 */                                            
	public void removeGroupSelection(int i) {                            
		removeSelection(SelectionType.GROUP, i);
	}

	/**
	 * Walks each type from the last index down, so removals never shift an index still to be
	 * visited: a count of 3 removes 2, then 1, then 0. An unsupported type counts -1 and is
	 * skipped; file-fill properties are not touched here.
	 */
	void removeAllSelections() {
		int count = getAssetSelectionCount();
		while(count>0) {
			--count;
			removeAssetSelection(count);
		}

		count = getGroupSelectionCount();
		while(count>0) {
			--count;
			removeGroupSelection(count);
		}

		count = getAssetSetSelectionCount();
		while(count>0) {
			--count;
			removeAssetSetSelection(count);
		}

		count = getMetagroupSelectionCount();
		while(count>0) {
			--count;
			removeMetagroupSelection(count);
		}

	}
	// asset selection methods

	/**    Remove a asset selection at a specified location
	 * @param i position index
	 */                                            
	public void removeAssetSelection(int i) {
		removeSelection(SelectionType.ASSET, i);
	}

	// assetset selection methods
	/**    Remove a assetset selection at a specified location
	 * @param i position index
	 */                                            
	public void removeAssetSetSelection(int i) {
		removeSelection(SelectionType.SET, i);
	}

	// metagroup selection methods
	/**    Remove a metagroup selection at a specified location
	 * @param i position index
	 */                                            
	public void removeMetagroupSelection(int i) {
		removeSelection(SelectionType.METAGROUP, i);
	}

	// group selection methods
	public void setGroupSelection(int i, Group g, ConstraintProperties cp) {
		// The same text-unit group rejection applies to replacement.
		if(Group.isTextUnitGroup(g)){
			throw new IllegalStateException(ErrorMessageHandler.getCannotBeTextGroupError(null, g));
		}
		
		setSelection(i, g, cp);
	}

	// asset selection methods
	public void setAssetSelection(int i, Asset a, ConstraintProperties cp) {
		setSelection(i, a, cp);
	}

	// metagroup selection methods
	public void setMetagroupSelection(int i, Metagroup mg, ConstraintProperties cp) {
		setSelection(i, mg, cp);
	}

	// assetset selection methods
	public void setAssetSetSelection(int i, AssetSet as, ConstraintProperties cp) {
		setSelection(i, as, cp);
	}

	// group selection methods
	public Group getGroupSelection(int i) {
		return (Group)getSelection(SelectionType.GROUP, i);
	}

	// Asset selection methods
	public Asset getAssetSelection(int i) {
		return (Asset)getSelection(SelectionType.ASSET, i);
	}

	// assetset selection methods
	public AssetSet getAssetSetSelection(int i) {
		return (AssetSet)getSelection(SelectionType.SET, i);
	}

	// metagroup selection methods
	public Metagroup getMetagroupSelection(int i) {
		return (Metagroup)getSelection(SelectionType.METAGROUP, i);
	}

	// group selection methods
	public ConstraintProperties getGroupSelectionProperties(int i) {
		return getSelectionProperties(SelectionType.GROUP, i);
	}

	// asset selection methods
	public ConstraintProperties getAssetSelectionProperties(int i) {
		return getSelectionProperties(SelectionType.ASSET, i);
	}

	// metagroup selection methods
	public ConstraintProperties getMetagroupSelectionProperties(int i) {
		return getSelectionProperties(SelectionType.METAGROUP, i);
	}

	// assetset selection methods
	public ConstraintProperties getAssetSetSelectionProperties(int i) {
		return getSelectionProperties(SelectionType.SET, i);
	}

	// group selection methods
	public int getGroupNextIndex(Group g, int start) {
		// Lookups reject text-unit groups too, before searching.
		if(Group.isTextUnitGroup(g)){
			throw new IllegalStateException(ErrorMessageHandler.getCannotBeTextGroupError(null, g));
		}
		
		return findSelectionIndex(SelectionType.GROUP, g, start);
	}

	// asset selection methods
	public int getAssetNextIndex(Asset a, int start) {
		return findSelectionIndex(SelectionType.ASSET, a, start);
	}

	// assetset selection methods
	public int getAssetSetNextIndex(AssetSet as, int start) {
		return findSelectionIndex(SelectionType.SET, as, start);
	}

	// metagroup selection methods
	public int getMetagroupNextIndex(Metagroup mg, int start) {
		return findSelectionIndex(SelectionType.METAGROUP, mg, start);
	}


	/**
	 * An empty properties object passes. With supported {PERIOD} and keys {PERIOD, QUALIFICATION},
	 * the loop returns false at QUALIFICATION.
	 */
	private boolean checkSelection(SelectionType selection, ConstraintProperties cp) {
		Set<Property> s = supportedSelectionProperties.get(selection);
		if(s==null) 
			throw new IllegalArgumentException("selection not supported");
		
		/* iterate through all of the keys and ensure they are supported */
		for(Property prop: cp.getPropertyKeys()) {
			if(!s.contains(prop)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Each stored selection is re-added to con through addSelection with its stored properties, so
	 * con re-checks them and resolves ids against its own workspace. The copies get saveref false.
	 * The loop is driven by typeSelections, which stays empty for the file-fill type.
	 */
	protected void copySettingsTo(SelectionConstraint con) {
		super.copySettingsTo(con);
		
		for(SelectionType st: supportedSelectionProperties.keySet()) {
			 ArrayList<Object> selections = typeSelections.get(st);
			 ArrayList<ConstraintProperties> properties = typeProperties.get(st);
			 assert(selections.size()==properties.size());
			 
			 for(int idx=0; idx<selections.size(); idx++) {
				 con.addSelection(selections.get(idx), properties.get(idx));
			 }
		}
	}

	public boolean supportsSelection(SelectionType selectionType) {
		return supportedSelectionProperties.keySet().contains(selectionType);
	}

	/**
	 * False for any type without a supported set, as well as for a missing property.
	 */
	public boolean supportsSelectionProperty(SelectionType selectionType, Property property) {
		Set<Property> sp = supportedSelectionProperties.get(selectionType);
		return (sp == null) ? false : sp.contains(property);
	}

	/**
	 * Only the FILL_FROM_FILE constant itself maps to that type; any other unmatched object yields
	 * null, which callers turn into an exception.
	 */
	final static SelectionType getSelectionType(Object o) {
		SelectionType type = null;
		if(o instanceof Asset) 
			type = SelectionType.ASSET;
		else if(o instanceof Group) 
			type = SelectionType.GROUP;
		else if(o instanceof Metagroup) 
			type = SelectionType.METAGROUP;
		else if(o instanceof AssetSet) 
			type = SelectionType.SET;
		else if (o==SelectionType.FILL_FROM_FILE)
			type = SelectionType.FILL_FROM_FILE;
		return type;
	}

	/**
	 * These static accessors return null once destroy has cleared the supported map.
	 */
	static public Set<SelectionType> getSupportedSelectionTypes(SelectionConstraint constraint) {
		return ((constraint.supportedSelectionProperties != null) ? constraint.supportedSelectionProperties.keySet() : null);
	}

	/**
	 * Returns the live map rather than a copy.
	 */
	static public Map<SelectionType, Set<Property>> getSupportedSelectionsProperties(SelectionConstraint constraint) {
		return (constraint.supportedSelectionProperties != null) ? constraint.supportedSelectionProperties : null;
	}

	static public Set<Property> getSupportedSelectionProperties(SelectionConstraint constraint, SelectionType type) {
		return (constraint.supportedSelectionProperties != null) ? constraint.supportedSelectionProperties.get(type) : null;
	}

	/**
	 * Math.max turns the -1 returned for unsupported types into 0. With 2 assets, groups
	 * unsupported, no sets or metagroups, and an empty file entry, the sum is 2+0+0+0+0, giving
	 * true. The file-fill part counts the property keys of the first file entry.
	 */
	public boolean hasSelection() {
		int selcnt = Math.max(0, getAssetSelectionCount()) + Math.max(0, getGroupSelectionCount())
					+ Math.max(0, getAssetSetSelectionCount()) + Math.max(0, getMetagroupSelectionCount()) 
					+ getFileRefSelection().getPropertyKeys().size();
		return (selcnt!=0);
	}

	/**
	 * Searches the stored period strings of all types with equals. A null periodName matches any
	 * selection stored without a period.
	 */
	public boolean hasPeriod(String periodName) {
		for(ArrayList<String> array : typePeriods.values()){
			if( array.contains(periodName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Exposes the live internal map, so changes by the caller alter this constraint's flags.
	 */
	public Map<SelectionType, ArrayList<Boolean>> getSelectionsSavebyrefs() {
		return typeSelectionSaveref;
	}

	/**
	 * The FILL_FROM_FILE constant is passed as the selection object so getSelectionType maps it to
	 * the file type. The saveref flag is not recorded, and the support-check result is discarded.
	 */
	public void addFileRefSelection(ConstraintProperties cp) {
		super.validityCheck();
		super.referenceCheck();
		addSelection(SelectionType.FILL_FROM_FILE, cp, true);
	}

	/**
	 * Drops every stored file entry at once.
	 */
	public void removeFileRefSelection() {
		super.validityCheck();
		super.referenceCheck();
		typeProperties.get(SelectionType.FILL_FROM_FILE).clear();
	}

	/**
	 * Only the first stored file entry is returned; with none stored, a fresh empty properties
	 * object is returned.
	 */
	public ConstraintProperties getFileRefSelection() {
		return (typeProperties.get(SelectionType.FILL_FROM_FILE).isEmpty()) ? new ConstraintProperties() 
			: getSelectionProperties(SelectionType.FILL_FROM_FILE, 0);
	}

	/**
	 * Merges the selections of all types into a hash set, so duplicates under equals collapse and
	 * list order is lost.
	 */
	Collection<Object> getSelections() {
		Collection<Object> result = Sets.newHashSet();
		for(List<Object> l: typeSelections.values()) {
			result.addAll(l);
		}
		return result;
	}
}
