/*
 * Stores constraint settings as a map from Property to value, kept in insertion order by a
 * LinkedHashMap. Property is a set of named keys, each bound to one value class. The constants
 * register in a static name table, so text can be turned back into a key with valueOf and into a
 * typed value with parseValueObject. The typed setters funnel into setProperty(Property, Object),
 * which rejects nulls, NaN and infinite doubles, and any value whose class is not exactly the
 * key's class. The exception is a WorkspaceElement, which is stored by its identity under String
 * keys. A read-only view is available through unmodifiableConstraintProperties.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.optimization.Constraint;

import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Class ConstraintProperties
 *  Holds constraint property values keyed by Property, in insertion order
 */
public class ConstraintProperties
{
	public static final class Property {
		/**
		 * Declared before the constants so the table exists when their constructors register in
		 * it; static fields initialize in text order, and placing it below them would make the
		 * first registration throw NullPointerException.
		 */
		private static TreeMap<String,Property> nameMap_ = new TreeMap<String,Property>();

		public static final Property GRANDFATHER_BOUNDS = new Property("grandfather-bounds", Boolean.class);
		public static final Property BASE_SET = new Property("base-set", String.class);
		public static final Property KAPPA = new Property("kappa", Double.class);
		public static final Property MAX = new Property("max", Double.class);
		public static final Property MAX_VIOLATION = new Property("max-violation", Double.class);
		public static final Property MIN = new Property("min", Double.class);
		public static final Property PENALTY = new Property("penalty", Double.class);
		public static final Property PENALTY_TYPE = new Property("penalty-type", Constraint.PenaltyType.class);
		public static final Property WEIGHT = new Property("weight", Double.class);
		public static final Property TEXT = new Property("text", String.class);
		public static final Property WEIGHTED = new Property("weighted", Boolean.class);
		public static final Property UNIT = new Property("unit", Unit.class);
		public static final Property SCOPE = new Property("scope", Constraint.Scope.class);
		public static final Property BENCHMARK = new Property("benchmark-ref",String.class);
		public static final Property BUY_ATTRIBUTE = new Property("buy-attr-ref", String.class);
		public static final Property SELL_ATTRIBUTE = new Property("sell-attr-ref", String.class);
		public static final Property ALPHA_UNCERTAINTY_MODEL = new Property("alpha-uncertainty-model-ref", String.class);
		public static final Property RISKMODEL = new Property("riskmodel-ref", String.class);
		public static final Property GS_SHORTFALL_MODEL = new Property("gssmodel-ref", String.class);
		public static final Property RISK_UNCERTAINTY_MODEL = new Property("risk-uncertainty-model-ref",String.class);
		public static final Property EXCLUDE_CAP_GAINS = new Property("exclude-cap-gains", Boolean.class);
		public static final Property INCLUDE_SHORT_TERM = new Property("include-short-term", Boolean.class);
		public static final Property INCLUDE_LONG_TERM = new Property("include-long-term", Boolean.class);
		public static final Property FACTOR_WEIGHT = new Property("factor-weight",Double.class);
		public static final Property SPECIFIC_WEIGHT = new Property("specific-weight",Double.class);
		public static final Property USE_BUDGET_VALUE = new Property("use-budget-value", Boolean.class);
		public static final Property ISSUER_THRESHOLD = new Property("issuer-threshold",Double.class);
		public static final Property ISSUER_TOTAL_MAX = new Property("issuer-total-max",Double.class);
		public static final Property ISSUER_METAGROUP = new Property("issuer-metagroup",String.class);
		public static final Property SINGLE_ISSUE_SET = new Property("single-issue-set",String.class);
		public static final Property MIN_VALUES_GROUP =  new Property("min-group-ref",String.class);
		public static final Property MAX_VALUES_GROUP =  new Property("max-group-ref",String.class);
		public static final Property MIN_VALUES_METAGROUP =  new Property("min-metagroup-ref",String.class);
		public static final Property MAX_VALUES_METAGROUP =  new Property("max-metagroup-ref",String.class);
		public static final Property QUALIFICATION =  new Property("qualification",String.class);
		public static final Property PERIOD = new Property("period", String.class);
		public static final Property NUM_OF_DAYS = new Property("num-of-days",Integer.class);
		// file manipulation
		public static final Property FILE_NAME = new Property("file-name",String.class);
		public static final Property FILE_DELIMITER = new Property("file-delimiter",String.class);
		public static final Property FILE_ASSETMAP_ID = new Property("file-assetmap-id",String.class);
		
		public static final Property LONG_TERM_GAIN_TAXRATE = new Property("ltg-coeff", Double.class);
		public static final Property LONG_TERM_LOSS_TAXRATE = new Property("ltl-coeff", Double.class);
		public static final Property SHORT_TERM_GAIN_TAXRATE = new Property("stg-coeff", Double.class);
		public static final Property SHORT_TERM_LOSS_TAXRATE = new Property("stl-coeff", Double.class);
		
		
		private final String name_;
		private final Class<?> valueClass_;
		private Property(String name, Class<?> valueClass) {
			this.name_ = name;
			this.valueClass_ = valueClass;
			// A null name or class skips registration, as getPropertyTypes relies on. Otherwise a
			// repeated name, such as a second "max", throws IllegalArgumentException, which during
			// static initialization fails the class load.
			if((name_ == null) || (valueClass_ ==null)) return;
			if(nameMap_.containsKey(name_)) { throw new IllegalArgumentException("Duplicate Property "+name_); }
			nameMap_.put(name_, this);
		}
		@Override
		public String toString() {
			return name_;
		}
		public Class<?> getValueClass() {
			return valueClass_;
		}
		/**
		 * Picks the parser by exact value class: for a Double key "0.25" gives 0.25, and a Boolean
		 * key gives true only for "true" in any letter case and false for any other text. Bad
		 * numeric text surfaces as NumberFormatException from Double.valueOf or Integer.valueOf;
		 * ParseException is thrown only when no branch matches the value class.
		 */
		public Object parseValueObject(String text) throws ParseException {
			Object obj = null;
			if(valueClass_ == String.class) 		obj = text;
			else if(valueClass_ == Double.class) 		obj = Double.valueOf(text);
			else if(valueClass_ == Integer.class) 		obj = Integer.valueOf(text);
			else if(valueClass_ == Boolean.class) 		obj =  Boolean.valueOf(text);
			else if(valueClass_ == Constraint.Scope.class) 	obj =  Constraint.Scope.valueOf(text);
			else if(valueClass_ == Constraint.PenaltyType.class) obj = Constraint.PenaltyType.valueOf(text);
			else if(valueClass_ == Unit.class)		obj = Unit.valueOf(text);			
			else throw new ParseException("Unknow property value class "+valueClass_, 0);
			return obj;
		}
		/**
		 * Looks up by text name, such as "max-violation"; an unknown name returns null rather than
		 * throwing.
		 */
		public static Property valueOf(String name) {
			return nameMap_.get(name);
		}
	}
	
	/**
	 * One shared instance, created with an empty map.
	 */
	public static final ConstraintProperties EMPTY_PROPERTIES = new ConstraintProperties();

	/**
	 * Insertion order here decides the order in which toString prints entries.
	 */
	private Map<Property,Object> props = null;

	//
	// Construction
	//

	public ConstraintProperties(Map<Property,Object> m) {
		// Copies the entries in the given map's iteration order; the value objects themselves are
		// shared, not cloned.
		this.props = new LinkedHashMap<Property,Object>(m);
	}

	public ConstraintProperties() {
		this.props = new LinkedHashMap<Property,Object>();
	}

	public ConstraintProperties(ConstraintProperties cp) {
		// The source's live map is copied into a new one, so later additions or removals on either
		// instance do not show in the other.
		this(cp.getConstraintPropertiesMap());
	}

	protected Map<Property,Object> getConstraintPropertiesMap() {
		// Returns the live map, not a copy; the copy constructor reads through it.
		return this.props;
	}
	
	protected static Property createProperty(String name, Class<?> type) {
		return new Property(name,type);
	}

	public void setProperty(Property p,boolean v) { 	
		if(p.getValueClass() == Boolean.class) setProperty(p,Boolean.valueOf(v)); 
		else throw new IllegalArgumentException("invalid boolean property "+p.toString()+" "+v);
	}

	public void setProperty(Property p,double v)   {   
		// Boxes the value and leaves type checking to setProperty(Property, Object), so a
		// non-Double key such as NUM_OF_DAYS throws there.
		setProperty(p,new Double(v)); 
	}

	public void clear() {
		this.props.clear();

	}

	public void setProperty(Property p,int v) { 
		// An int widens for Double keys: setProperty(MAX, 5) stores 5.0, while NUM_OF_DAYS keeps 5
		// as an Integer; any other key type throws.
		if(p.getValueClass() == Integer.class) setProperty(p, Integer.valueOf(v)); 
		else if(p.getValueClass() == Double.class) 	setProperty(p,(double) v); 
		else throw new IllegalArgumentException("invalid integer property "+p.toString()+" "+v);
	}

	public void setPenaltyType(Constraint.PenaltyType pt) { 
		setProperty(Property.PENALTY_TYPE,pt); 
	}

	public void setUnit(Unit u) { 
		setProperty(Property.UNIT,u); 
	}
	
	public Unit getUnit( ) { 
		return (Unit) getProperty(Property.UNIT); 
	}

	public void setScope(Constraint.Scope s) { 
		setProperty(Property.SCOPE,s);   
	}

	public Constraint.PenaltyType getPenaltyType() { 
		return (Constraint.PenaltyType) props.get(Property.PENALTY_TYPE); 
	}

	public Constraint.Scope getScope() { 
		return (Constraint.Scope) props.get(Property.SCOPE); 
	}

	/** 
	 * setProperty - validates a value and stores it for the given property
	 * @param key - property to set
	 * @param value - value to store; a WorkspaceElement is stored by its identity for String properties
	 */
	public void setProperty(Property key, Object value) {
		
		// input validation
		if(key==null) {
			throw new IllegalArgumentException("property key can't be null");
		}
		if(value == null) {
			throw new IllegalArgumentException("property value can't be null");
		}
		
		// Only Double values for Double keys are range-checked, so every stored double is finite.
		if(value instanceof Double && Double .class.isAssignableFrom(key.getValueClass())) {
			Double val = (Double) value;
			if(Double.isNaN( val.doubleValue())) throw new IllegalArgumentException("property value can't be NaN");
			if(Double.isInfinite( val.doubleValue())) throw new IllegalArgumentException("property value can't be Infinite");
		}
		
		
		// Requires an exact class match, so a value whose class is a subclass of the key's class
		// falls through to the later branches.
		if(value.getClass() == key.getValueClass() ) {
			props.put(key, value);
		}
		else if(value instanceof WorkspaceElement && key.getValueClass() == String.class) {
			// store the identity;
			String id =  ((WorkspaceElement) value).getIdentity();
			// The element is reduced to its identity string, and getProperty later returns that
			// String rather than the element.
			props.put(key,id);
		}
		else {
			throw new IllegalArgumentException("invalid type for property "+key.toString()+" "+value.toString());
		}		
	}

	public void unsetProperty(Property p) { 
		props.remove(p); 
	}

	public void resetProperties() {
		props.clear();
	}

	public Object getProperty(Property p) { 
		return props.get(p); 
	}

	public Set<Property> getPropertyKeys() { 
		// Returns the live key set: it reflects later changes, and removing through it removes
		// entries.
		return props.keySet(); 
	}

	public String toString() {
		// Each entry prints as name=value on its own line, e.g. "max=0.5\nmin=0.1\n"; a null
		// value, which can only arrive through the map constructor, prints as NULL.
		StringBuffer buf = new StringBuffer();
		Iterator<Map.Entry<Property,Object>> it = props.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Property,Object> entry = it.next();
			buf.append(entry.getKey().toString());
			buf.append("=");
			Object p = entry.getValue();
			if(p == null) buf.append("NULL");
			else buf.append(p.toString());
			buf.append("\n");
		}
		return buf.toString();
	}

	public ConstraintProperties unmodifiableConstraintProperties() {
		// The wrapper views this instance's live map, so later changes made here still show
		// through it, while puts through the wrapper throw UnsupportedOperationException from the
		// unmodifiable map.
		UnmodifiableCP cp = new UnmodifiableCP(this);
		return cp;
	}
   /**
    * UnmodifiableCP represents unmodifiable version of CP
    */
	class UnmodifiableCP extends ConstraintProperties {
		UnmodifiableCP(ConstraintProperties cp) {
			// super() builds an empty map, which is immediately replaced by a read-only view of
			// the source map.
			super();
			super.props = Collections.unmodifiableMap(cp.props);
		}
		public void setProperty(String s, Object o) {
			throw new UnsupportedOperationException();
		}
	}
	
	public static Property getPropertyTypes() {
		// The null name and class skip registration, so the returned key cannot be reached through
		// valueOf.
		return new Property(null,null);
	}
}
