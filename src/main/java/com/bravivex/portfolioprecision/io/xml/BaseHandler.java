package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.optimization.Frontier;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract handler for xml import processing, providing common methods for
 * general error processing and import object creation.
 */
public abstract class BaseHandler extends DefaultHandler implements ErrorHandler {
	/**
	 * The root falls back to these whenever no valid on-error or on-invalid-ref value is given,
	 * even if a subclass overrides the default getters.
	 */
	static final OnErrorAction defaultRootOnErrorAction = OnErrorAction.RECOVER;
	static final OnInvalidReference defaultRootOnInvalidReference = OnInvalidReference.ERROR;

	static final boolean DEBUG = false;

	/**
	 * Only the root holds these counts. Every other handler forwards to its parent.
	 */
	private int errorCount = 0;
	private int warningCount = 0;
	private Properties params = null;
	private OnErrorAction onErrorAction;
	private OnInvalidReference onInvalidRef;
	private boolean isRoot = false;
	/**
	 * This starts as the shared immutable empty list. The add methods recognise it by identity and
	 * swap in an ArrayList on first use.
	 */
	private List<WorkspaceElement> createdObjects = Collections.<WorkspaceElement> emptyList();
	private BaseHandler parentHandler;
	private Logger myLogger;
    private Boolean scanFiles;
    private DelayedProcessor customDelayedProcessor;

	/**
	 * Instantiate the handler.
	 * 
	 * @param parent the parent handler to associate with
	 */
	BaseHandler(BaseHandler parent) {
		this.parentHandler = parent;
		this.isRoot = parentHandler == null;
		this.onErrorAction = getDefaultOnErrorAction();
		this.onInvalidRef = getDefaultOnInvalidReference();
		this.myLogger = Logger.getLogger(getClass());
	}

	/**
	 * Default constructor, with no parent handler.
	 */
	BaseHandler() {
		this(null);
	}

	/**
	 * @return the parameters set for this handler
	 */
	public Properties getParameters() {
		// A handler without its own parameters uses the nearest ancestor's, or null if none has
		// any.
		return params == null  ?
				(parentHandler == null ? null : parentHandler.getParameters())
				: params;
	}
	
    protected Properties getPropertiesReplacements() {
        return getPropertiesReplacements(getParameters());
    }
    
    /**
     * Only keys starting with "append." are kept, with that prefix removed, so append.path=x
     * becomes path=x. Other keys are dropped, and null input gives an empty Properties.
     */
    Properties getPropertiesReplacements(Properties props)  {
        Properties propertiesReplacements = new Properties();
        if (props != null) {
            String append = "append.";
            Enumeration<?> names = props.propertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (name.startsWith(append)) {
                    String newValue = props.getProperty(name);
                    name = name.replaceFirst("append\\.", "");
                    propertiesReplacements.setProperty(name, newValue);
                }
            }
        }
        
        return propertiesReplacements;
    }
	
	/**
	 * Set the parameters for this handler.
	 * 
	 * @param params the <code>Properties</code> to use
	 */
	public void setParameters(Properties params) {
		this.params = params;
	}

	/**
	 * Get the workspace objects that were created from this handler.
	 * 
	 * @return the <code>List</code> of objects created
	 * @see #addCreatedObject(WorkspaceElement)
	 */
	public List<WorkspaceElement> getCreatedObjects() {
		// This returns the live list, not a copy. resetHandler relies on the parent copying it
		// before it is cleared.
		return createdObjects;
	}
	
	/**
	 * Destroys created elements newest first, skipping those already invalid or still referenced.
	 * Only destroyed elements leave createdObjects; the rest stay, including types not listed
	 * below. The loop works on a copy that replaces the field at the end.
	 */
	void rollBackCreatedObjects() {
		final List<WorkspaceElement> o = new ArrayList<WorkspaceElement>(createdObjects);
		final Set<WorkspaceElement> remove = new HashSet<WorkspaceElement>();
		final boolean bDebug = myLogger.isDebugEnabled();

		for(int i = o.size(); i > 0; i--) {
			final WorkspaceElement we = o.get(i - 1);
			
			myLogger.info("processing rollback element: " + we.getIdentity());
			
			if(we.isValid()) {
				boolean continueDestroy = true;
				
				if(we instanceof ReferencedElement) {
					continueDestroy = !((ReferencedElement)we).isReferenced();
				}
			
				if(continueDestroy) {	
					if(we instanceof Group) {
						if (bDebug)myLogger.debug("destroying group: " + we.getIdentity());
						((Group)we).destroy();
						remove.add(we);
					} else if(we instanceof Metagroup) {
						if (bDebug)myLogger.debug("destroying metagroup: " + we.getIdentity());
						((Metagroup)we).destroy();
						remove.add(we);
					} else if(we instanceof RiskModel) {
						if (bDebug)myLogger.debug("destroying risk model: " + we.getIdentity());
						((RiskModel)we).destroy();
						remove.add(we);
					}
	
					if(we instanceof TransactionCostModel) {
						if (bDebug)myLogger.debug("destroying costmodel: " + we.getIdentity());
						((TransactionCostModel)we).destroy();
						remove.add(we);
					} else if(we instanceof AssetSet) {
						if (bDebug)myLogger.debug("destroying set: " + we.getIdentity());
						((AssetSet)we).destroy();
						remove.add(we);
					} else if(we instanceof AssetMap) {
						if (bDebug)myLogger.debug("destroying map: " + we.getIdentity());
						((AssetMap)we).destroy();
						remove.add(we);
					} else if(we instanceof AlphaUncertaintyModel) {
						if (bDebug)myLogger.debug("destroying alpha uncertainty model: " + we.getIdentity());
						((AlphaUncertaintyModel)we).destroy();
						remove.add(we);
					} else if(we instanceof Account) {
						if (bDebug)myLogger.debug("destroying account: " + we.getIdentity());
						((Account)we).destroy();
						remove.add(we);
					} else if(we instanceof Strategy) {
						if (bDebug)myLogger.debug("destroying strategy: " + we.getIdentity());
						((Strategy)we).destroy();
						remove.add(we);
					} else if(we instanceof Rebalancing) {
						if (bDebug)myLogger.debug("destroying rebalancing: " + we.getIdentity());
						((Rebalancing)we).destroy();
						remove.add(we);
					} else if(we instanceof Frontier) {
						if (bDebug)myLogger.debug("destroying frontier: " + we.getIdentity());
						((Frontier)we).destroy();
						remove.add(we);
					} else if(we instanceof GoldmanSachsShortfallModel) {
						if (bDebug)myLogger.debug("destroying goldman sachs transaction cost model: " + we.getIdentity());
						((GoldmanSachsShortfallModel)we).destroy();
						remove.add(we);
					}
				} else myLogger.info("failed to destroy in-use element: " + we.getIdentity());
			}
		}	
		o.removeAll(remove);
		createdObjects = o;
	}

	/**
	 * Record a portfolio object created from an xml import handler.
	 * 
	 * @param we the portfolio object that was created
	 */
	protected void addCreatedObject(WorkspaceElement we) {
		// This is an identity test: the shared empty list cannot take elements, so the first add
		// replaces it.
		if(createdObjects == Collections.<WorkspaceElement> emptyList())
			createdObjects = new ArrayList<WorkspaceElement>();
		createdObjects.add(we);
	}
	
	protected void addCreatedObjects(List<WorkspaceElement> l) {
		if(l.size() > 0) {
			if(createdObjects == Collections.<WorkspaceElement> emptyList())
				createdObjects = new ArrayList<WorkspaceElement>();
			createdObjects.addAll(l);
		}
	}

	/**
	 * The shared empty list is left alone. A filled list is cleared in place, so anyone holding
	 * the reference sees it empty.
	 */
	protected void resetCreatedObjects() {
		if(createdObjects != Collections.<WorkspaceElement> emptyList())
			createdObjects.clear();
	}

	/**
	 * @return <code>true</code> if logging at the DEBUG level
	 */
	boolean isDebug() {
		return myLogger.isDebugEnabled();
	}

	/**
	 * @return this class's logger
	 */
	Logger getLogger() {
		return myLogger;
	}
	
	/**
	 * @return the default error action for the sub class.
	 */
	OnErrorAction getDefaultOnErrorAction() {
		return defaultRootOnErrorAction;
	}

	/**
	 * @return the default on invalid reference for the sub class.
	 */
	OnInvalidReference getDefaultOnInvalidReference() {
		return defaultRootOnInvalidReference;
	}

	/**
	 * If no parent handler, the this, otherwise the parent.
	 * 
	 * @return the current parent handler
	 */
	BaseHandler getParentHandler() {
		return parentHandler != null ? parentHandler : this;
	}

	/**
	 * Add an error.
	 */
	public void addError() {
		if(isRoot) errorCount++;
		else getParentHandler().addError();
	}

	/**
	 * Add number of errors.
	 * 
	 * @param e the number of errors to add
	 */
	public void addErrors(int e) {
		if(isRoot) errorCount += e;
		else getParentHandler().addErrors(e);
	}
	
	/**
	 * Add number of warnings.
	 * 
	 * @param w the number of warnings to add
	 */
	public void addWarnings(int w) {
		if(isRoot) warningCount += w;
		else getParentHandler().addWarnings(w);
	}

	/**
	 * Add a warning.
	 */
	public void addWarning() {
		if(isRoot) warningCount++;
		else getParentHandler().addWarning();
	}

	/**
	 * Get the error count.
	 * 
	 * @return the error count
	 */
	public int getErrorCount() {
		return isRoot ? errorCount : getParentHandler().getErrorCount();
	}

	/**
	 * Get the warning count.
	 * 
	 * @return the warning count
	 */
	public int getWarningCount() {
		return isRoot ? warningCount : getParentHandler().getWarningCount();
	}
	
	/**
	 * If this handler is not the root, passes its created objects to the parent
	 * handler and makes the parent the xml reader's content handler again.
	 */
	void resetHandler() {
		// The parent copies the objects before they are cleared, because getCreatedObjects returns
		// the live list. A root handler keeps its objects and stays installed.
		if(!isRoot) {
			parentHandler.addCreatedObjects(getCreatedObjects());
			resetCreatedObjects();
			setContentHandler(parentHandler);
		}
	}

	/**
	 * Reset the error count.
	 */
	public void resetErrorCount() {
		errorCount = warningCount = 0;
	}

	/**
	 * Sets the content handler and error handler of the xml reader.
	 * 
	 * @param ch the content handler to use
	 */
	void setContentHandler(BaseHandler ch) {
		// Both are set so that SAX warnings and errors reach the handler that is reading at that
		// point.
		getReader().setContentHandler(ch);
		getReader().setErrorHandler(ch);
	}

	/**
	 * Set the error action to use with the sub class.
	 * 
	 * @param oea the error action for the sub class to use
	 */
	void setOnErrorAction(OnErrorAction oea) {
		if(oea == null) {
			// A null action, as from an absent or unknown attribute, restores the default. The
			// root always uses the static default.
			onErrorAction = isRoot ? defaultRootOnErrorAction : getDefaultOnErrorAction();
		} else onErrorAction = oea;
	}
	
	void setErrorBehavior(Attributes atts) {
		// valueOf gives null for a missing or unrecognised attribute, and the setters turn null
		// into the default.
		setOnInvalidReference(OnInvalidReference.valueOf(atts.getValue(Attribute.ON_INVALID_REFERENCE)));
		setOnErrorAction(OnErrorAction.valueOf(atts.getValue(Attribute.ON_ERROR)));
	}

	/**
	 * @return the current error action to use with the sub class.
	 */
	OnErrorAction getOnErrorAction() {
		return onErrorAction;
	}

	/**
	 * Sets the behavior when encountering invalid reference for the sub class.
	 * 
	 * @param oir the behavior when encountering invalid reference for the sub class
	 */
	void setOnInvalidReference(OnInvalidReference oir) {
		if(oir == null) {
			onInvalidRef = isRoot ? defaultRootOnInvalidReference : getDefaultOnInvalidReference();
		} else onInvalidRef = oir;
	}

	/**
	 * @return the behavior when encountering invalid reference for the sub class
	 */
	OnInvalidReference getOnInvalidReference() {
		return onInvalidRef;
	}

	/**
	 * Log that the element is being processed.
	 * 
	 * @param s the name to log label the element processed
	 */
	void startElement(String s) {
		if(myLogger.isDebugEnabled())
			myLogger.debug("start element:" + s + " (" + getLocator().getLineNumber() + ")");
	}

	/**
	 * Log that the element processing has ended.
	 * 
	 * @param s the name to log label the element processed
	 */
	void endElement(String s) {
		if(myLogger.isDebugEnabled())
			myLogger.debug("end element:" + s + " (" + getLocator().getLineNumber() + ")");
	}
	
	/**
	 * Log the current element added to the workspace
	 * 
	 * @param s the identity of the added element
	 */
	void elementAdded(String s) {
		if(myLogger.isDebugEnabled())
			myLogger.debug("added element with id:" + s);
	}

	/**
	 * Hook for an element removed from the workspace; does nothing here.
	 * 
	 * @param s the identity of the removed element
	 */
	void destroyElement(String s) {
	}

	void handleNonUniqueIdentifier(String attrib, String val) throws SAXException {
		// A duplicate id passes skipDestroy, so the handler is not put through destroy().
		handleError("Non-unique identifier specified for attribute \"" + attrib + "\" value \"" + val + "\"", true);
	}

	void handleError(String s) throws SAXException {
		handleError(s, false);
	}

	/**
	 * ABORT escalates to the root's fatalError. Any other action, RECOVER included, counts the
	 * error, logs it with the current line, and calls destroy() unless skipDestroy is set.
	 */
	void handleError(String s, boolean skipDestroy) throws SAXException {
		if(getOnErrorAction() == OnErrorAction.ABORT) {
			handleFatalError(s);
		} else {
			addError();
			int line = getLocator().getLineNumber();
			getTargetLogger().error(s + " ( line: " + line + " )");
			if(!skipDestroy) destroy();
		}
	}

	void handleRecoverableError(String s) throws SAXException {
		// Only RECOVER just counts and logs. Every other action goes through handleError, which
		// may abort or destroy.
		if(getOnErrorAction() == OnErrorAction.RECOVER) {
			addError();
			getTargetLogger().error(s + " ( line: " + getLocator().getLineNumber() + " )");
		} else handleError(s);
	}
	
	void handleWarning(String s) {
		addWarning();
		getTargetLogger().warn(s + " ( line: " + getLocator().getLineNumber() + " )");
	}
	
	void handleInfo(String s) {
		getTargetLogger().info(s);
	}
	
	void handleInvalidReference(String attribute, String value) throws SAXException {
		// IGNORE falls through with no count and no log.
		if(getOnInvalidReference() == OnInvalidReference.ERROR)
			handleRecoverableError("invalid identity reference for attribute \"" + attribute + "\", value \"" + value + "\"");
		else if(getOnInvalidReference() == OnInvalidReference.WARN)
			handleWarning("invalid identity reference for attribute \"" + attribute + "\", value \"" + value + "\"");
	}
	
	void handleFatalError(String s) throws SAXException {
		// Fatal errors always climb to the root, which reports them with its own locator.
		if(isRoot)
			fatalError(new SAXParseException(s, getLocator()));
		else parentHandler.handleFatalError(s);
	}
	
	void handleFatalInvalidReference(String attribute, String value) throws SAXException {
		handleError("fatal invalid identity reference for attribute \"" + attribute + "\", value \"" + value + "\"");
	}
	
	public void warning(SAXParseException e) throws SAXException {
		handleWarning(e.getMessage());
	}
	
	Logger getClassLogger() {
		return myLogger;
	}

	public void error(SAXParseException e) throws SAXException {
		// Parser errors follow this handler's on-error action, so they can call destroy() or
		// abort.
		handleError(e.getMessage());
	}

	public abstract void fatalError(SAXParseException e) throws SAXException;
	
	abstract Logger getTargetLogger();
	
	abstract Locator getLocator();
	
	abstract XMLReader getReader();
	
	abstract void destroy();
	
	abstract Workspace getWorkspace();

	/**
	 * A class for specifying supported attributes.
	 */
	static final class Attribute {
		static final String ON_ERROR = "on-error";
		static final String ON_INVALID_REFERENCE = "on-invalid-ref";
		
		private Attribute() { }
	}

	/**
	 * A class for specifying action on a parsing error.
	 */
	public static class OnErrorAction {

		/**
		 * Recover the error and increase the error count.
		 */
		public static final OnErrorAction RECOVER = new OnErrorAction("RECOVER");

		/**
		 * Resume the parsing.
		 */
		public static final OnErrorAction RESUME = new OnErrorAction("RESUME");

		/**
		 * Go to the next element being parsed, increment the error count.
		 */
		public static final OnErrorAction NEXT = new OnErrorAction("NEXT");

		/**
		 * Abort the parsing.
		 */
		public static final OnErrorAction ABORT = new OnErrorAction("ABORT");

		private String value;

		private OnErrorAction(String v) {
			value = v;
		}

		public String toString() {
			return value;
		}

		/**
		 * Get the OnError instance corresponding to the given string.
		 * 
		 * @param str the error action to convert
		 * @return the instance matching the given string
		 */
		public static OnErrorAction valueOf(String str) {
			// Matching ignores case. Null or an unrecognised string gives null rather than an
			// exception.
			OnErrorAction oea = null;

			if(str != null) {
				if(str.equalsIgnoreCase(RECOVER.toString()))
					oea = RECOVER;
				else if(str.equalsIgnoreCase(RESUME.toString()))
					oea = RESUME;
				else if(str.equalsIgnoreCase(NEXT.toString()))
					oea = NEXT;
				else if(str.equalsIgnoreCase(ABORT.toString()))
					oea = ABORT;
			}

			return oea;
		}
	}

	/**
	 * A class for specifying action on finding an invalid reference.
	 * Invalid reference means that the current element being parsed
	 * refers to another element not found in the workspace.
	 */
	public static class OnInvalidReference {

		/**
		 * Ignore and continue processing.
		 */
		public static final OnInvalidReference IGNORE = new OnInvalidReference("IGNORE");

		/**
		 * Log warning and continue processing.
		 */
		public static final OnInvalidReference WARN = new OnInvalidReference("WARN");

		/**
		 * Log error and attempt to continue processing.
		 */
		public static final OnInvalidReference ERROR = new OnInvalidReference("ERROR");

		private String value;

		private OnInvalidReference(String v) {
			value = v;
		}

		public String toString() {
			return value;
		}

		/**
		 * Get the OnInvalidReference instance corresponding to the given string.
		 * 
		 * @param str the reference behavior string to convert
		 * @return the instance matching the given string
		 */
		public static OnInvalidReference valueOf(String str) {
			// Matching works as in OnErrorAction.valueOf: case ignored, null for anything unknown.
			OnInvalidReference oir = null;

			if(str != null) {
				if(str.equalsIgnoreCase(IGNORE.toString()))
					oir = IGNORE;
				else if(str.equalsIgnoreCase(WARN.toString()))
					oir = WARN;
				else if(str.equalsIgnoreCase(ERROR.toString()))
					oir = ERROR;
			}

			return oir;
		}
	}

	/**
	 * For a root handler getParentHandler returns this, so a root subclass must override this
	 * method and the two below, or the call never returns.
	 */
	ClassLoader getClassLoader() {
		return getParentHandler().getClassLoader();
	}

	public String getDroppedAssetFilename() {
		return getParentHandler().getDroppedAssetFilename();
	}

	CompositeProcessor getCompositeProcessor() {
		return getParentHandler().getCompositeProcessor();
	}
	
	/**
	 * Only the root creates the processor. It does so once and returns the cached one afterwards,
	 * while child handlers always ask their parent.
	 */
	DelayedProcessor getDelayedProcessor() {
		if(parentHandler == null) {
			// A subclass that returns true here must also override getDelayedProcessor, or this
			// call keeps calling itself.
			if(isDelayedProcessorInitialized()) 
				return getDelayedProcessor();
			if (customDelayedProcessor != null)
	            return customDelayedProcessor;
			DelayedProcessor processor = new DelayedProcessor(getWorkspace());
			// scanFiles is a Boolean and may still be null when it is passed on.
			processor.setScanFiles(isScanFiles());
			processor.setFinalAttemptTrue();
			customDelayedProcessor = processor;
			return processor;
		}
		else return getParentHandler().getDelayedProcessor();
	}
	
	boolean isDelayedProcessorInitialized() {
		return false;
	}
	
	public Boolean isScanFiles() {
        return scanFiles;
    }
    
    public void setScanFiles(Boolean scanFiles) {
        this.scanFiles = scanFiles;
    }


}
