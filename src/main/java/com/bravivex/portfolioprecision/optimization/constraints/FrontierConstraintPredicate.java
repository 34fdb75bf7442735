/*
 * Decides whether a constraint may be used when building a frontier. The check accepts a
 * constraint object, or a String holding an id or class name, and returns false only when the
 * resolved class appears in a fixed static exclusion list shared by all instances. A String is
 * resolved through the strategy handler when one was supplied, and otherwise through
 * Class.forName.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.io.xml.SimpleStrategyHandler;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

@SuppressFBWarnings
public class FrontierConstraintPredicate<T> implements Predicate<T> {
    private final SimpleStrategyHandler strategyHandler_;
    protected final static List<Class<? extends Constraint>> INVALID_FRONTIER_CONSTRAINTS;
    static {
        INVALID_FRONTIER_CONSTRAINTS = Lists.newArrayList();
        INVALID_FRONTIER_CONSTRAINTS.add(LimitIssuerTradesConstraint.class);
    }

    /**
     * Creates a predicate without a strategy handler. String arguments are then
     * only accepted if they are class names; otherwise prefer
     * {@link FrontierConstraintPredicate#FrontierConstraintPredicate(SimpleStrategyHandler)}
     */
    public FrontierConstraintPredicate() {
        this(null);
    }

    public FrontierConstraintPredicate(final SimpleStrategyHandler strategyHandler) {
        this.strategyHandler_ = strategyHandler;
    }

    @Override
    public boolean apply(final T constraint) {
        // A String is looked up as an id or class name, and any other value is judged by its
        // runtime class. A null argument fails on getClass with a NullPointerException.
        return constraint instanceof String ? apply( (String) constraint) : apply(constraint.getClass());
    }

    private boolean apply(final String idOrClassName) {
        boolean result = false;
        if(strategyHandler_ != null) {
            result = apply(strategyHandler_.getConstraintClass(idOrClassName));
        } else {
            try {
                result = apply(Class.forName(idOrClassName));
            } catch (final ClassNotFoundException e) {
                // Predicate.apply cannot declare checked exceptions, so an unresolvable name is
                // rethrown unchecked.
                throw new RuntimeException("Cannot apply predicate to a String, unless it is a class name or the strategy handler is set.", e);
            }
        }
        return result;
    }

    private boolean apply(final Class<?> constraintClass) {
        // Class equality is identity, so only the exact listed classes are rejected. A subclass of
        // LimitIssuerTradesConstraint would still be accepted.
        return !INVALID_FRONTIER_CONSTRAINTS.contains(constraintClass);
    }
}
