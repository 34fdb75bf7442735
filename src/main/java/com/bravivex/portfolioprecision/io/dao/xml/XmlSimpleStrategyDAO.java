/*
 * Parses strategy template documents with one SimpleStrategyHandler kept for the life of the DAO,
 * then answers queries about the strategy id, active objective terms, constraint ids and the
 * properties each constraint or objective term supports. Frontier constraint ids are the handler's
 * constraint ids filtered by a predicate built on the same handler. The typed property query
 * narrows a constraint's supported properties to those whose value class fits a requested class,
 * and also admits the risk uncertainty model for the two risk-limit constraint classes.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;
import com.bravivex.portfolioprecision.io.xml.SimpleStrategyHandler;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.FrontierConstraintPredicate;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.xml.sax.XMLReader;

/**
 * An XML DAO for reading strategy templates.
 * 
 * Parsing is done by a {@link SimpleStrategyHandler}; the getXXX methods
 * return what that handler collected.
 */
public class XmlSimpleStrategyDAO extends AbstractDataDAO {

	/**
	 * Kept as a field, unlike the other readers, so the query methods can reach the parser's
	 * results; assigned once in the constructor.
	 */
	private SimpleStrategyHandler simpleStrategyHandler_;

	public XmlSimpleStrategyDAO(XMLReader reader, ClassLoader cl) {
		super(reader, cl);
		// The same instance is both installed as the parser and read by every query method.
		simpleStrategyHandler_ = new SimpleStrategyHandler(this);
		setHandler(simpleStrategyHandler_);
	}

	public XmlSimpleStrategyDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlSimpleStrategyDAO() {
		this((XMLReader) null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource("/xsd/strategy.xsd");
	}

	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}

	public void process(InputStream is, boolean validate) throws DAOProcessingException {
		// Forwards with null as the base method's middle argument, so callers supply only the
		// stream and the validate flag.
		super.process(is, null, validate);
	}

	public String getStrategyId() {
		return simpleStrategyHandler_.getStrategyId();
	}

	public Collection<String> getActiveObjectiveTermIds() {
		return simpleStrategyHandler_.getActiveObjectiveTermIds();
	}

	public Collection<String> getConstraintIds() {
		return simpleStrategyHandler_.getConstraintIds();
	}

	public Collection<String> getFrontierConstraintIds() {
		// Example: constraint ids A, B, C where only B passes FrontierConstraintPredicate give a
		// new list [B], in the handler's iteration order.
		Collection<String> constraintIds = simpleStrategyHandler_.getConstraintIds();
		// Lists.newArrayList copies the lazy filtered view, so the result does not track later
		// changes to the handler's collection.
		return Lists.newArrayList(Iterables.filter(constraintIds, new FrontierConstraintPredicate(simpleStrategyHandler_)));
	}

	public Collection<ConstraintProperties.Property> getSupportedPropertiesByConstraint(
			String frontierConstraintId) {
		// Delegates to the handler; the typed overload below builds on this result.
		return simpleStrategyHandler_.getSupportedPropertiesByConstraint(frontierConstraintId);
	}

	public Collection<String> getSupportedPropertiesByObjectiveTerm(String frontierObjectiveTermId) {
		return simpleStrategyHandler_.getSupportedPropertiesByObjectiveTerm(frontierObjectiveTermId);
	}

	/**
	 * valueClass is the target of isAssignableFrom, so Object admits every property, a narrow
	 * class admits fewer, and a null valueClass throws once any property is checked.
	 */
	public Collection<ConstraintProperties.Property> getSupportedPropertiesByConstraint(
			String constraintId, Class<?> valueClass) {
		Collection<ConstraintProperties.Property> frontierSupportedConstraintProperty = new ArrayList<ConstraintProperties.Property>();

		// properties both supported by the constraint property set
		Collection<ConstraintProperties.Property> allSupportedProperty = getSupportedPropertiesByConstraint(constraintId);
		// Looked up once before the loop and consulted only in the risk uncertainty model branch.
		Class<? extends Constraint> constraintClass = simpleStrategyHandler_.getConstraintClass(constraintId);

		for (ConstraintProperties.Property prop : allSupportedProperty) {
			// if value classes are assignable between property value class and
			// the desired value class
			// that means this property is supported by this constraint with the
			// given desired value class
			if (valueClass.isAssignableFrom(prop.getValueClass())) {
				frontierSupportedConstraintProperty.add(prop);
			} else if (prop == ConstraintProperties.Property.RISK_UNCERTAINTY_MODEL && isRiskConstraint(constraintClass)) {
				// The risk uncertainty model can only be applied to Risk
				// Constraints
				frontierSupportedConstraintProperty.add(prop);
			}
		}

		// A new list in the order the handler supplied the properties; empty if none match.
		return frontierSupportedConstraintProperty;
	}

	/**
	 * Compares exact class identity, so subclasses of the two risk constraint classes, and a null
	 * class, give false.
	 */
	private boolean isRiskConstraint(Class<? extends Constraint> consClass) {
		if (consClass == LimitTotalRiskConstraint.class || consClass == LimitRelativeMarginalContributionToRiskConstraint.class) {
			return true;
		}

		return false;
	}
}
