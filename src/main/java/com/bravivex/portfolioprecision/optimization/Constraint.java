package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SanityCheck;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base class for constraints that belong to a strategy, a compliance account or a compliance account group.
 * A constraint carries an enabled flag and a set of properties, restricted to the properties it supports.
 */
public abstract class Constraint extends SubElement {
	/**
	 * Whether sanity checks are performed.
	 */
	final static boolean PERFORM_SANITY_CHECK = true;

	/**
	 * The type of penalty applied by a constraint.
	 */
	public static class PenaltyType {
		/**
		 * Linear penalty.
		 */
		public final static PenaltyType LINEAR=new PenaltyType("LINEAR");

		/**
		 * Quadratic penalty.
		 */
		public final static PenaltyType QUADRATIC=new PenaltyType("QUADRATIC");

		/**
		 * Scaled quadratic penalty.
		 */
		public final static PenaltyType SCALED_QUADRATIC=new PenaltyType("SCALED_QUADRATIC");

		private final String valString_;

		private PenaltyType(String value) {
			valString_=value;
		}

		/**
		 * Returns the name of this penalty type.
		 * @return the name of this penalty type
		 */
		public String toString() {
			return valString_;
		}

		/**
		 * Returns the penalty type for the given name, ignoring case.
		 * @param valString the name of the requested penalty type
		 * @return the penalty type corresponding to the name, or null if the name is null
		 * @throws IllegalArgumentException if the name is not a known penalty type
		 */
		public static PenaltyType valueOf(String valString) {
			PenaltyType pt=null;
			if(valString!=null) {
				if(valString.equalsIgnoreCase(LINEAR.toString())) {
					pt=LINEAR;
				} else if(valString.equalsIgnoreCase(QUADRATIC.toString())) {
					pt=QUADRATIC;
				} else if(valString.equalsIgnoreCase(SCALED_QUADRATIC.toString())) {
					pt=SCALED_QUADRATIC;
				} else {
					throw new IllegalArgumentException("invalid Penalty Type: "+valString);
				}
			}
			return pt;
		}
	}


	/**
	 * Checks whether the PERIOD property of this constraint equals the given period name.
	 * @param periodName the period name to compare with (may be null)
	 * @return true if both are equal, including both being null
	 */
	public boolean hasPeriod(String periodName) {
		String period=(String)properties.get(Property.PERIOD);
		return StringUtils.equals(period, periodName);
	}

	/**
	 * The scope of a constraint, identified by an integer level. Scopes are cached by level.
	 */
	public static class Scope {
		public final static Scope ASSET=createScope(-1,"ASSET");

		public final static Scope AGGREGATE=createScope(0,"AGGREGATE");

		public final static Scope SELECTION=createScope(1,"SELECTION");

		public final static Scope MEMBER=createScope(2,"MEMBER");

		// no initializer: it is filled while the constants above are created
        private static HashMap<Integer,Scope> cache_;

		/**
		 * Static initializers run in textual order, so the constants above call this before cache_
		 * is reached. Because cache_ has no initializer it is never reset afterwards; adding "=
		 * new HashMap" would wipe the four constants from the cache.
		 */
		private static Scope createScope(int level, String valString) {
            if(cache_==null) {
				cache_=new HashMap<Integer,Scope>();
			}
			Integer valInteger=Integer.valueOf(level);
			Scope scope=cache_.get(valInteger);
			// Exactly one Scope exists per level. Later lookups of a level return the instance
			// that was cached first, along with its name.
			if(scope==null) {
				scope=new Scope(level,valString);
				cache_.put(valInteger,scope);
			}
			return scope;
		}

		/**
		 * Returns the scope for the given level, creating and caching one named after the level if none exists.
		 * @param level the value representing the scope
		 * @return the scope for the level
		 */
		public static Scope getScope(int level) {
			// A level that already has a constant returns that constant. For example, getScope(1)
			// returns SELECTION, not a scope named "1".
			return createScope(level,Integer.toString(level));
		}

		private final int intLevel_;

		private Scope(int level, String valString) {
			intLevel_=level;
			valString_=valString;
		}

		/**
		 * Returns the integer level of this scope.
		 * @return the integer level of this scope
		 */
		public int intLevel() {
			return intLevel_;
		}

		private final String valString_;

		/**
		 * Returns the name of this scope level.
		 * @return the name of this scope level
		 */
		public String toString() {
			return valString_;
		}

		/**
		 * Returns the scope level for the named level
		 * @param valString the name of the requested level
		 * @return the scope level corresponding to the name
		 */
		public static Scope valueOf(String valString) {
			Scope sc=null;
			if(valString!=null) {
				if(valString.equalsIgnoreCase(ASSET.toString())) {
					sc=ASSET;
				} else if(valString.equalsIgnoreCase(AGGREGATE.toString())) {
					sc=AGGREGATE;
				} else if(valString.equalsIgnoreCase(SELECTION.toString())) {
					sc=SELECTION;
				} else if(valString.equalsIgnoreCase(MEMBER.toString())) {
					sc=MEMBER;
				} else if(valString.equalsIgnoreCase("GROUP")) {
					sc=getScope(-2);
				} else {
					// Any other name must be an integer, such as "5", which becomes level 5 named
					// "5". Non-numeric names throw NumberFormatException.
					sc=getScope(Integer.parseInt(valString));
				}
			}
			return sc;
		}
	}

	/**
	 * Basic constructor that merely connects the name and description to a parent uniquely
	 * @param str the parent to which this is associated
	 * @param id the identity of the constraint
	 * @param desc the description of the constraint
	 */
	protected Constraint(Strategy str, String id, String desc, boolean enable, Set<Property> supported) {
		// The id must be known before super() runs, so a generated one comes from the static
		// helper. Exactly one of strategy_, ca_ and caGp_ is set, depending on the constructor
		// used.
		super(str.getConstraintSubElementSet(),id==null ? getUniqueConstraintId(str) : id,desc);
		// Field initializers run after super() returns and before this line, so enabled and
		// supportedProperties must be set here and not earlier.
		initialize(enable,supported);
		strategy_=str;
	}

	/**
	 * Creates a constraint belonging to a compliance account; a unique id is generated if id is null.
	 */
	protected Constraint(ComplianceAccount ca, String id, String desc, boolean enable, Set<Property> supported) {
        super(ca.getConstraintSubElementSet(),id==null ? getUniqueConstraintId(ca) : id,desc);
        initialize(enable,supported);
        ca_=ca;
    }

	/**
	 * Creates a constraint belonging to a compliance account group; a unique id is generated if id is null.
	 */
	protected Constraint(ComplianceAccountGroup caGp, String id, String desc, boolean enable, Set<Property> supported) {
        super(caGp.getConstraintSubElementSet(),id==null ? getUniqueConstraintId(caGp) : id,desc);
        initialize(enable,supported);
        caGp_=caGp;
    }

    private void initialize(boolean enable, Set<Property> supported) {
		enabled=enable;
		supportedProperties=supported;
	}

	private Map<Property,Object> properties=new LinkedHashMap<Property,Object>();
    private boolean enabled=true;

	private Set<Property> supportedProperties=null;

	/**
	 * Returns whether the constraint is enabled.
	 *
	 * @return <code>true</code> if the constraint is enabled
	 */
	public boolean isEnabled() {
      validityCheck();
	  return enabled;
	}

	/**
	 * Enables or disables the constraint.
	 *
	 * @param option <code>true</code> to enable the constraint
	 */
	public void setEnabled(boolean option) {
	   validityCheck();
	   // referenceCheck also rejects the change when this constraint is contained in another one.
	   referenceCheck();
	   enabled=option;
	}

    /**
     * Provides a more readable description of what the constraint represents.
     */
    public abstract String toString();

	/**
	 * Teardown order matters. A use by the decomposition is checked first, so a refused destroy
	 * leaves everything intact. The priority is removed while strategy_ is still set and the
	 * constraint is still valid, because unsetPriority validates both.
	 */
	public void destroy() {
		if(strategy_!=null) {
		// clean references to object
		if(strategy_.getDecomposition()!=null) {
			boolean referenced=strategy_.getDecomposition().isReferenced(this);
			if(referenced) {
				throw new IllegalStateException("Cannot destroy since it is used by decomposition");
			}
		}
		strategy_.getConstraintHierarchy().unsetPriority(this);
		}
		clearProperties();
		properties=null;
		supportedProperties=null;
		strategy_=null;
		ca_=null;
		caGp_=null;
		super.destroy();
	}

	/**
	 * Returns the sanity checks that are run by <code>sanityCheck()</code>.
	 * @return the sanity checks for this constraint
	 */
	protected abstract List<SanityCheck> getSanityChecks();

	private static final Logger LOG=Logger.getLogger(Constraint.class);

	/**
	 * Checks run in list order, and the first one that throws SanityCheckException stops the
	 * remaining checks.
	 */
	public void sanityCheck() throws SanityCheckException {
		// first get the world (as best as we know it)
		Workspace ws=getParent().getWorkspace();

		// now run through all the sanity check
		for(SanityCheck sc : getSanityChecks()) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("Performing Sanity Check: "+sc.toString());
			}
			sc.checkSanity(ws,this);
		}
	}

	/**
	 * Returns the parent strategy.
	 * @return the parent strategy
	 */
	public Strategy getStrategy() {
	  validityCheck();
	  return strategy_;
	}

	private Constraint container_=null;
	private Strategy strategy_=null;
	public ComplianceAccount getComplianceAccount() {
		validityCheck();
		return ca_;
	}

	public ComplianceAccountGroup getComplianceAccountGroup() {
		validityCheck();
		return caGp_;
	}

	private ComplianceAccount ca_=null;

	private ComplianceAccountGroup caGp_=null;

	protected void setProperty(Property key, Object o) {
		// Null values are never stored, so a property set to null ends up absent from the map.
		if(o!=null) {
			properties.put(key,o);
		}
	}

	/**
	 * Replaces all existing properties, so keys not present in cp are dropped. Returns false if
	 * any key is unsupported. PERIOD is stored even when unsupported, yet it still makes the
	 * result false.
	 */
	public boolean setProperties(ConstraintProperties cp) {
		validityCheck();
		referenceCheck();
		boolean debug=getParent().getWorkspace().getLogger().isDebugEnabled();
		clearProperties();
		boolean allSet=true;
		for(Property p : cp.getPropertyKeys()) {
			if(supportsProperty(p)) {
				// Both the debug trace and the error below are written only when debug logging is
				// enabled.
				if(debug) {
					getParent().getWorkspace().getLogger().debug("setting property "+p.toString()+" value="+cp.getProperty(p));
				}
				setProperty(p,cp.getProperty(p));
			} else {
				allSet=false;
				if(Objects.equal(p,Property.PERIOD)) {
					setProperty(p,cp.getProperty(p));
				}
				if(debug) {
					getParent().getWorkspace().getLogger().error("invalid property "+p.toString()+" value="+cp.getProperty(p));
				}
			}
		}
		return allSet;
	}

	public ConstraintProperties getProperties() {
		validityCheck();
		return new ConstraintProperties(properties);
	}

	public Map<Property,Object> getPropertiesMap() {
		validityCheck();
		// A read-only view, so it reflects later changes to the properties.
		return Collections.unmodifiableMap(properties);
	}

	/**
	 * Checks whether this constraint supports a particular property.
	 * @param p the property key
	 * @return true if the property is supported
	 */
	public boolean supportsProperty(Property p) {
		validityCheck();
		return supportedProperties.contains(p);
	}

	/**
	 * Returns the properties supported by a constraint.
	 * @param c the constraint to check
	 * @return <code>Property</code> keys that are valid for this constraint
	 */
	public static Set<Property> getSupportedProperties(Constraint c) {
		// No validity check here. After destroy this returns null.
		return c.supportedProperties;
	}

	static ReferencedElement getParent(Constraint c) {
		return c.getParent();
	}

	static void addReference(Constraint c, ReferencedElement element) {
		c.addReference(element);
	}

	static void removeReference(Constraint c, ReferencedElement element) {
		c.removeReference(element);
	}

	/**
	 * container_ is set through setContainer. While it is set, every change that goes through
	 * referenceCheck throws.
	 */
	protected void containerCheck() {
		if(container_!=null) {
			throw new IllegalStateException("changes not allowed when used in other constraints");
		}
	}
    protected void copySettingsTo(Constraint con) {
    	con.enabled=enabled;
    	con.container_=null;
		con.setProperties(getProperties());
    }

    protected static Constraint getContainer(Constraint con) {
    	return con.container_;
    }

    public Constraint makeCopy(Strategy strat) {
    	// The copy keeps this constraint's identity.
    	return makeCopy(strat, getIdentity());
    }

	public abstract Constraint makeCopy(Strategy strat, String identity) ;


	@Override
	protected void referenceCheck() {
		super.referenceCheck();
		containerCheck();
	}

	protected static void setContainer(Constraint con, Constraint container) {
		con.container_=container;
	}

	/**
	 * Generates an id of the form "Constraint&lt;n&gt;" not yet used in the strategy.
	 */
	public static String getUniqueConstraintId(Strategy str) {
    	String elementName="Constraint";
    	//need to ensure elementName doesn't clash with existing ConstraintSubElement
    	String uniqueName=null;
    	int i=0;
    	boolean unique=false;
    	while(!unique) {
    		i++;
    		StringBuffer nextName=new StringBuffer(elementName);
    		nextName.append(i);
    		uniqueName=nextName.toString();
    		if(str.getConstraint(uniqueName)==null) {
    			unique=true;
    		}
    	}
    	return uniqueName;
	}

	/**
	 * Generates an id of the form "Constraint&lt;n&gt;" not yet used in the compliance account group.
	 */
	public static String getUniqueConstraintId(ComplianceAccountGroup group) {
		String elementName="Constraint";
    	//need to ensure elementName doesn't clash with existing ConstraintSubElement
    	String uniqueName=null;
    	int i=0;
    	boolean unique=false;
    	while(!unique) {
    		i++;
    		StringBuffer nextName=new StringBuffer(elementName);
    		nextName.append(i);
    		uniqueName=nextName.toString();
    		if(group.getConstraint(uniqueName)==null) {
    			unique=true;
    		}
    	}
    	return uniqueName;
	}

	/**
	 * Generates an id of the form "Constraint&lt;n&gt;" not yet used in the compliance account.
	 */
	public static String getUniqueConstraintId(ComplianceAccount account) {
		String elementName="Constraint";
    	//need to ensure elementName doesn't clash with existing ConstraintSubElement
    	String uniqueName=null;
    	int i=0;
    	boolean unique=false;
    	while(!unique) {
    		i++;
    		StringBuffer nextName=new StringBuffer(elementName);
    		nextName.append(i);
    		uniqueName=nextName.toString();
    		if(account.getConstraint(uniqueName)==null) {
    			unique=true;
    		}
    	}
    	return uniqueName;
	}

	/**
	 * True only for the six trade and name count types below. Because instanceof is used, their
	 * subclasses match as well.
	 */
	public static boolean requiresIntegerMinMax(Constraint c){
		boolean reqd=false;
		if (c instanceof LimitNumBuyTradesConstraint ||
				c instanceof LimitNumSellTradesConstraint ||
				c instanceof LimitNumTradesConstraint ||
				c instanceof LimitLongNamesConstraint ||
				c instanceof LimitShortNamesConstraint ||
				c instanceof LimitNamesConstraint) {
			reqd=true;
		}
		return reqd;
	}

	protected void clearProperties(){
		properties.clear();
	}

	public static Collection<Scope> getAvailableScopes(LinkedHashMap<Scope,List<Unit>> scopesAndUnits){
		Set<Scope> scopes=scopesAndUnits.keySet();
		// The keys are copied in insertion order, so later changes to the map do not affect the
		// result.
		return new LinkedHashSet(scopes);
	}

	/**
	 * Collects the distinct units of all scopes, in order of first appearance.
	 */
	public static Collection<Unit> getAvailableUnits(LinkedHashMap<Scope,List<Unit>> scopesAndUnits){
		// Duplicates are detected with Unit.equals. The contains call on the list makes this
		// quadratic in the number of units.
		Collection<List<Unit>> units=scopesAndUnits.values();
		ArrayList<Unit> availableUnits=new ArrayList<Unit>();
		for (Iterator<List<Unit>> it=units.iterator();it.hasNext();) {
			List<Unit> ar=it.next();
			for (Iterator<Unit> it2=ar.iterator();it2.hasNext();) {
				Unit unit=it2.next();
				if (!availableUnits.contains(unit)) {
					availableUnits.add(unit);
				}
			}
		}
		return new ArrayList<Unit>(availableUnits);
	}

	public static PenaltyType getPenaltyTypes(){
		return new PenaltyType("");
	}

	public static Scope getScopeTypes(){
		return new Scope(0,"");
	}
}
