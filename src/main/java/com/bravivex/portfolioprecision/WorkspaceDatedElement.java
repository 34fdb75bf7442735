package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.Date;

/**
 * WorkspaceDatedElement is the parent class for all workspace elements
 * that will require a date to further qualify their data.
 *
 */
public abstract class WorkspaceDatedElement extends WorkspaceElement {
	
	// date is the date that the associated element
	// represents. If null, then getDate will return the
	// workspace date.
	private Date date; 
	
	protected WorkspaceDatedElement(		
			Workspace ws, 
			String id, /*PP identifier*/
			String desc,
			Date d) {
		super(ws, id, desc);
		// The date is cloned so that later changes to the caller's Date do not affect this
		// element. A null date keeps getDate falling back to the workspace date.
		if(d!=null)
			date = (Date)d.clone();
	}
    
	protected void destroy(){
		super.destroy();
		date = null;
	}

    /**
     * @category dated
     * Get the date of the object.
     * 
     * @return the date of the object
     */
    public Date getDate(){
    	validityCheck();
    	// Returns a copy; an unset date yields the workspace date.
    	return date==null?getWorkspace().getDate():(Date)date.clone();
    }
    
    /**
     * @category dated
     * <p>Set the date of the object.</p>
     * 
     *
     * <p>Calling this method on most elements whose data is
     * provided by an external provider will cause them to become
     * inactive.</p>
     *
     * @param date A {@link Date} representing the new date.
     */
    public void setDate(Date date){
    	validityCheck();
    	if(date==null)
    		this.date=null;
    	else{
            this.date = (Date)date.clone();
              if(getWorkspace().getLogger().isDebugEnabled())
                getWorkspace().getLogger().debug(
                        "set Date for " + toString()+" to " + 
                        date.toString());
              
    	}
    	// Any date change, including clearing it, deactivates the provider reference. The
    	// exceptions are an Account backed by a simple provider and a Strategy backed by a
    	// database provider.
    	boolean check = (this instanceof Account && isSimpeDataProvider()) ||
    						(this instanceof Strategy && isDatabaseProvider());
    	if (!check)
    		setProviderActive(false);
    }
    
    

}
