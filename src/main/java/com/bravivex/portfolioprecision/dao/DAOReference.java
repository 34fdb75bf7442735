/*
 * Holds the settings of an external reference: its ID, its own copy of the properties, whether it
 * is active, which element IDs it refers to, and whether it should be saved.
 * setReferenceProperties, called by the constructor and on any later change, pulls the enable flag
 * and element entries out of the properties so that only the remaining keys are kept.
 * isSaveReference combines the inline flag, the save-reference property and the default given at
 * construction.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.providers.ExternalReference;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DAOReference extends ExternalReference {
	
	private final static String PROP_OPT_SAVE_REFERENCE = "save-reference";
	
	private Properties props_;
	private String refId_;
	private boolean inlineResource_;
	private boolean defSaveRef_;
	
	/** @param props reference specific properties, may be null
	 * @param refId reference id
	 * @param defSaveRef default save reference property, if not in properties
	 */
	public DAOReference(Properties props, String refId, boolean defSaveRef) {
		refId_ = refId;
		defSaveRef_ = defSaveRef;
		setReferenceProperties(props);
	}
	
	/**
	 * Rebuilds the stored properties from scratch, so earlier entries not in props are lost; a
	 * null props yields an active reference with no elements.
	 */
	public void setReferenceProperties(Properties props) {
		props_ = new Properties();
		if (props != null) {
			// propertyNames also returns keys the passed object inherits from its defaults, so
			// those become plain entries in the copy.
			@SuppressWarnings("unchecked")
			Enumeration<String> names = (Enumeration<String>) props.propertyNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				props_.setProperty(name, props.getProperty(name));
			}
		}
		String enable = props_.getProperty("provider-enabled");
		// Active unless the flag is "false" in any letter case; a missing or other value leaves it
		// active.
		setReferenceActive(!"false".equalsIgnoreCase(enable));
		props_.remove("provider-enabled");
		HashSet<String> hs = new HashSet<>();
		for (Iterator<Map.Entry<Object, Object>> it = props_.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Object> me = it.next();
			// Each key starting with provider-element- contributes its value as a referenced
			// element ID; beyond the prefix the key does not matter, and duplicate values collapse
			// into one.
			if (((String) me.getKey()).startsWith("provider-element-")) {
				hs.add((String) me.getValue());
				it.remove();
			}
		}
		setReferencedElementIds(hs);
	}
	
	@Override
	public Properties getReferenceProperties() {
		// The stored properties become the defaults of a new object, so getProperty on the result
		// sees them, while setting values on it leaves this reference unchanged.
		return new Properties(props_);
	}
	
	@Override
	public String getReferenceId() {
		return refId_;
	}
	
	public void setInlineResource(boolean inlineResource) {
		inlineResource_ = inlineResource;
	}
	
	@Override
	public boolean isSaveReference() {
		// Inline resources are never saved as references, whatever the properties say.
		if (inlineResource_)
			return false;
		boolean saveReference = defSaveRef_;
		if (props_ == null)
			return defSaveRef_;
		String strSaveRef = props_.getProperty(PROP_OPT_SAVE_REFERENCE);
		if (strSaveRef != null)
			saveReference = strSaveRef.equalsIgnoreCase("true");
		return saveReference;
	}
	
	/**
	 * Removes the key from the stored properties directly, so it no longer shows through
	 * getReferenceProperties.
	 */
	public void removeReferencePropertyKey(String key) {
		props_.remove(key);
	}
}
