package com.bravivex.portfolioprecision.utils;

import com.bravivex.portfolioprecision.IIdentifiableObject;
import com.bravivex.portfolioprecision.InternalRef;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtils {
    private CollectionUtils() {}

    /**
     * <p>
     * The only "problem" with Guava collections in this domain, is that
     * they cannot contain nulls for convenience.
     * </p>
     * 
     * <p>
     * The best approach is to sanitize inputs on the fly before insertion
     * into Guava caching collections like so, and then forget about nulls at runtime.
     * Elements that are InternalRef instances are dropped as well.
     * </p>
     *
     */
    public static <T> LinkedHashSet<T> sanitizedLinkedHashSetOf(Collection<T> elements) {
        // The filter is lazy and the copy is taken here. First-occurrence order is kept and
        // duplicates are dropped, e.g. [a, null, b, a] gives [a, b]; InternalRef elements are
        // removed too.
        LinkedHashSet<T> sanitizedElements = Sets.newLinkedHashSet(
            Collections2.filter(
                elements,
                Predicates.and(
                    Predicates.notNull(),
                    Predicates.not(Predicates.instanceOf(InternalRef.class))
                )
            )
        );
        return sanitizedElements;
    }
    
    /**
     * <p>
     * This is the equivalent of the Guava version that creates an <code>ArrayList</code> first,
     * and then allows someone to refer to them as a collection.
     * </p>
     * 
     * <p>
     * In this case we get the same convenience plus an arbitrarily long collection of
     * objects to follow a method call.
     * </p>
     */
    public static <T> LinkedHashSet<T> sanitizedLinkedHashSetOf(T... elements) {
        // Copies the varargs into a list so both overloads share one filter.
        ArrayList<T> result = Lists.<T>newArrayList(elements);
        return sanitizedLinkedHashSetOf(result);
    }

    /**
     * Keeps input order. Two objects with the same identity yield one id, so the result can be
     * smaller than the input.
     */
    public static LinkedHashSet<String> toIds(LinkedHashSet<? extends IIdentifiableObject> idObjs) {
        return Sets.newLinkedHashSet(Collections2.transform(idObjs, new IdentityExtractor()));
    }
    
    /**
     * Hash set with no order. A set statically typed as LinkedHashSet goes to the ordered overload
     * above; one typed as Set comes here. A null element fails in getIdentity.
     */
    public static Set<String> toIds(Set<? extends IIdentifiableObject> idObjs) {
        return Sets.newHashSet(Collections2.transform(idObjs, new IdentityExtractor()));
    }
    
    private static class IdentityExtractor implements Function<IIdentifiableObject, String> {
        @Override
        public String apply(IIdentifiableObject idObj) {
            return idObj.getIdentity();
        }
    }
}
