package com.bravivex.portfolioprecision;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/******************************************************************************
   * A base class for implementing a set of SubElements. This manages that set
   *
   *
   ******************************************************************************/

  public class SubElementSet<T extends SubElement> {

    ReferencedElement parent;
    Map<String, T> subElements = new LinkedHashMap<String, T>();

	public SubElementSet(ReferencedElement re) {
		parent = re;
	}
    
    ReferencedElement getParent(){
      return parent;
    }
    
    /**
	 * add a sub element
	 * @param se 
	 */
	void addSubElement(T se){
		validityCheck();
		parent.referenceCheck();
		String id = se.getIdentity();
        if (subElements.keySet().contains(id)){
        	String message = "Non-unique identifier \"" + id + "\"";
        	throw new IllegalArgumentException(message);
        }
        subElements.put(id, se);
	}
	
	public Set<T> getSubElements() {
		// Returns a copy in insertion order, so changes to the result do not affect this set.
		return new LinkedHashSet<T>(subElements.values());
	}
	
	public boolean isUniqueIdentifier(String id){
		validityCheck();
		return ! subElements.containsKey(id);
	}
	
	/**
	 * Removes a sub element
	 * @param se 
	 */
	public void removeSubElement(T se){
		validityCheck();
		parent.referenceCheck();
		if (containsSubElement(se))
			subElements.remove(se.getIdentity());
	}
	
	 /**
	 * Re-keys the sub element stored under oldId by its current identifier.
	 * @param oldId
	 */
	void updateIdentifier(String oldId) {
		T se = subElements.remove(oldId);
        subElements.put(se.getIdentity(), se);
	}
	 
	 protected Workspace getWorkspace() {
		validityCheck();
        return parent.getWorkspace();
	 }
	 
	 public boolean containsSubElement(T se) {
		validityCheck();
		// Matches by identity: a different element stored under the same id does not count.
		return subElements.get(se.getIdentity()) == se;
	}
	 
	 public T getSubElement(String id){
		 return subElements.get(id);
	 }
	 
    public boolean isValid(){
    	return parent != null;
    }
    
    public void validityCheck(){
    	if (parent == null)
    		throw new IllegalStateException("state invalid");
    }
    
    /**
     * Destroys all sub elements and invalidates this set.
     */
    public void destroy(){
      validityCheck();
      // The values are copied to an array first, because each SubElement.destroy() removes itself
      // from the map during the loop.
      Object[] se = subElements.values().toArray();
      for (int i = 0 ; i < se.length; i++)
        ((SubElement)se[i]).destroy();
      // parent is cleared only after the loop, because removeSubElement runs validityCheck, which
      // needs it.
      parent = null;
      subElements.clear();
      subElements = null;
    }
    
    /**
     * Moves the given sub element to the front of the iteration order.
     * @param se 
     */
    void setFirstElement(T se){
    	if (containsSubElement(se)){
    		Map<String, T> newSubs = new LinkedHashMap<String, T>();
    		newSubs.put(se.getIdentity(), se);
    		// putAll does not move a key that is already present, so se stays first and the others
    		// keep their order.
    		newSubs.putAll(subElements);
    		subElements = newSubs;
    	}
    }
  
}
