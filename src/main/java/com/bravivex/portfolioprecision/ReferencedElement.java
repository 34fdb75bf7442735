package com.bravivex.portfolioprecision;

import java.util.ArrayList;
import java.util.Date;

/**
 * The basic workspace element with isReferenced functionality.
 */
public abstract class ReferencedElement extends WorkspaceDatedElement{

	//Data------------------------------------------------------------------
		
	/** List of dependents on this object */
	private ArrayList<WorkspaceElement> dependents_ ;

	/** Maintains count of dependencies on such object */
	private int referenceCount;
	
	//Con/Destructors-------------------------------------------------------
	
	/**
	 * The Constructor.
	 * @param ws
	 * @param id
	 * @param desc
	 * @param d
	 */
	public ReferencedElement(Workspace ws, String id,
			String desc, Date d) {
		super(ws, id, desc, d);
		referenceCount = 0 ;
		dependents_ = new ArrayList<WorkspaceElement>();
	}
		
	//Methods---------------------------------------------------------------
	
	/**
	 * Add the WorkspaceElement to the list of dependent WorkspaceElements maintained by this object.
	 * @param we
	 */
	protected void addDependent(WorkspaceElement we) {
		// Each dependent adds one reference; removeDependent takes it away.
		dependents_.add(we) ;
		addReference() ;
	}

	/**
	 * This method increments the reference count by one.
	 */
	protected void addReference() {
		referenceCount++ ;
	}

	@Override
	protected void destroy() {
		destroyCheck() ;
		super.destroy() ;
		// -1 marks the object as destroyed; getReferenceCount reports it as 0.
		referenceCount = -1 ;
	}
	
	/**
	 * Ensures that this object can be destroyed.
	 */
	protected void destroyCheck() {
		if(isReferenced()||!isEditable()) {
			// The four %s are filled by String.format below with the identity, class name and the
			// two flags.
			StringBuffer errMsg = new StringBuffer("Can't delete [%s] of type [%s] when referenced because isReferenced is [%s] and isEditable is [%s]. ") ;
			if(isReferenced()) {
				errMsg.append(" It is referenced in ");
				for(WorkspaceElement wse : dependents_) {
					errMsg.append(wse.getIdentity().replace("%", "%%")).append(", ");
				}
			}
			throw new IllegalStateException(String.format(errMsg.toString(), getIdentity(), this.getClass().getSimpleName(), isReferenced(), isEditable()));
		}
	}
	/** If reference counting is off in the workspace, updates are pushed to all dependents. */
	protected void fireUpdated() {
		// With counting on, dependents are not pushed updates.
		if(!getWorkspace().isReferenceCountOn()) {
			updateDependents();
		}
	}
	
	/**
	 * Returns this elements reference count.
	 */
	int getReferenceCount() {
		return referenceCount > 0 ? referenceCount : 0 ;
	}
	
	/**
	 * Returns true if passed WorkspaceElement is in the list of dependents.
	 * @param we
	 */
	protected boolean hasDependent(WorkspaceElement we) {
		// contains compares by equals. The loop also matches by identity and searches dependents
		// of dependents.
		if(dependents_.contains(we)) {
			return true ;
		}
		int depSize = dependents_.size() ;
		for(int i=0;i<depSize;i++) {
			Object o = dependents_.get(i) ;
			if(o==we) {
				return true ;
			}
			if(o instanceof ReferencedElement) {
				ReferencedElement ro = (ReferencedElement)o ;
				if(ro.hasDependent(we)) {
					return true ;
				}
			}
		}
		return false ;
	}
	
	/**
	 * Returns true if depWe is in the dependency list of re.
	 * @param re
	 * @param depWe
	 */
	protected static boolean hasDependent(ReferencedElement re, WorkspaceElement depWe) {
		return re.hasDependent(depWe) ;
	}
	
	/** 
	 * Tests to see if the value of this object can be altered safely.
	 */
	@Override
	public boolean isEditable() {
		validityCheck() ;
		// Editable only when unreferenced, or when the workspace does not count references.
		return super.isEditable()&&(referenceCount==0||!getWorkspace().isReferenceCountOn()) ;
	}
	
	/** 
	 * Tests to see if the values of this object can be altered safely.
	 */
	@Override
	boolean isElementValuesEditable() {
		validityCheck() ;
		return super.isElementValuesEditable()&&(referenceCount==0||!getWorkspace().isReferenceCountOn()) ;
	}
	
	
	/**
	 * Returns true if there are WorkspaceElements referencing this object.
	 */
	public boolean isReferenced() {
		validityCheck() ;
		return referenceCount>0 ;
	}
	
	/**
	 * Ensures that this object can be safely altered.
	 */
	protected void referenceCheck() {
		super.editableCheck();
	}

	void removeAllReferences() {
		// Only the count is reset; dependents_ keeps its entries.
		referenceCount = 0 ;		
	}
	
	/**
	 * Removes WorkspaceElement from the list of dependent WorkspaceElements maintained by this object.
	 * @param we
	 */
	protected void removeDependent(WorkspaceElement we) {
		// If removeReference throws, the dependent stays listed.
		removeReference() ;
		dependents_.remove(we) ;
	}
	
	/**
	 * Cause the reference count to be decremented by one.
	 */
	protected void removeReference() {
		// On an invalid object the call is silently ignored. Otherwise the count must be at least
		// 1.
		if(isValid()) {
			if(referenceCount<1) {
				throw new IllegalStateException("Can't remove reference on unreferenced object,  id:"+getIdentity()+" class:"+getClass().getName()) ;
			}
			referenceCount-- ;
		}
	}
	
	@Override
	public void setDate(Date date) {
		// Accounts are exempt from the reference check, here and in setDescription and
		// setIdentity.
		if(!(this instanceof Account)){
			referenceCheck() ;
		}
		super.setDate(date) ;
	}
	
	@Override
	public void setDescription(String desc) {
		if(!(this instanceof Account)){
			referenceCheck() ;
		}
		super.setDescription(desc) ;
	}

	
	@Override
	public void setIdentity(String id) {
		setIdentity(id, true) ;
	}
	
	@Override
	void setIdentity(String id, boolean update) {
		if(!(this instanceof Account)){
			referenceCheck() ;
		}
		super.setIdentity(id, update) ;
	}

	/** The current object has been updated, update all dependents. */
	protected void updateDependents() {
		int depSize = dependents_.size() ;
		for(int i=0;i<depSize;i++) {
			WorkspaceElement we = dependents_.get(i) ;
			we.updateElement();
		}
	}
	
	@Override
	protected void updateElement() {
		updateDependents() ;
	}
	
	@Override
	protected void editableCheck() {
		referenceCheck();
	}

	@Override
	public String toString() {
		return getIdentity();
	}

}
