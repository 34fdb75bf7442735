package com.bravivex.portfolioprecision.utils;

import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.actions.BinaryAction;
import com.bravivex.portfolioprecision.actions.PredictedBetaAction;
import com.bravivex.portfolioprecision.actions.UnaryAction;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A class for making a dynamic group (and its input groups) independent from another group that it
 * derives from and temporarily disconnect them from each other.
 * 
 * This is meant to be used in situations where the incoming dynamic group uses the output of a
 * group (or sequence of groups) as its input, but we only want to see what that dynamic group does
 * with some new input group in its place.
 * 
 */
public class DynamicGroupUtils {

    // Though referenced elements are nodes and groups derivable from nodes
    // this logic requires only the replacement of nodes (not derived groups)
    private final Map<UnaryAction, ReferencedElement> replacedPrimarySourceRefs_ =
            Maps.newHashMap();

    /**
     * Each changed action maps to its original source so restoreSourceRefs can undo the change;
     * entries persist until that call.
     */
    private final Map<BinaryAction, ReferencedElement> replacedSecondarySourceRefs_ =
            Maps.newHashMap();

    /**
     * Changes the source ref of any dynamic groups in the workspace derived from the given element.
     * 
     * @param ws
     * @param from
     * @param to
     */
    public void replaceAllSourceRefs(Workspace ws, ReferencedElement from, ReferencedElement to) {
        // Single-element form of the collection overload.
        this.replaceAllSourceRefs(ws, Collections.singletonList(from), to);
    }

    /**
     * Changes the source ref of any dynamic groups in the workspace derived from the given elements.
     * 
     * @param ws
     * @param from
     * @param to
     */
    public void replaceAllSourceRefs(Workspace ws,
        Collection<? extends ReferencedElement> from, ReferencedElement to) {
        // Only dynamic groups carry actions; other groups are left untouched. Each group's action
        // is searched through its whole chain of nested actions.
        for (final Group g : ws.getGroups()) {
            if (g instanceof DynamicGroup) {
                replaceAllSourceRefs(((DynamicGroup) g).getAction(), Lists.<ReferencedElement>newArrayList(from), to);
            }
        }
    }

    /**
     * Actions that are not UnaryAction have no source and are skipped. A BinaryAction is handled
     * as unary first, then its secondary source.
     */
    private void replaceAllSourceRefs(EmptyAction ea, Collection<ReferencedElement> from,
        ReferencedElement to) {
        // Enter only if unary or extension thereof
        if (ea instanceof UnaryAction) {
            replacePrimarySourceRef((UnaryAction) ea, from, to);
            
            // Can only have secondary source ref if binary
            if (ea instanceof BinaryAction) {
                replaceSecondarySourceRef((BinaryAction) ea, from, to);
            }
        }
    }

    // Recurses on the primary source ref as if it were the top ea
    // Finds and replaces the source ref if it matches 'from' elements
    private void replacePrimarySourceRef(UnaryAction ua, Collection<ReferencedElement> from,
            ReferencedElement to) {
        // A source that is itself an action is descended into, not compared, so only node or group
        // sources are ever replaced.
        final Object source = ua.getSource();

        // Recurse down - ua may have a source ref that is a ua
        if (source instanceof EmptyAction) {
            replaceAllSourceRefs((EmptyAction) source, from, to);
        } else {
            // ua's source ref is a node or group
            for (ReferencedElement re : from) {
                // Matches by identity, not equals: only that very object is replaced. The original
                // is recorded before it is overwritten.
                if (source == re) {
                    replacedPrimarySourceRefs_.put(ua, re);
                    ua.setSource(to);
                }
            }
        }
    }

    // Recurses on the secondary source ref as if it were the top ea
    // Finds and replaces the source ref if it matches 'from' elements
    private void replaceSecondarySourceRef(BinaryAction ba, Collection<ReferencedElement> from,
            ReferencedElement to) {
        // Same rules as the primary source: nested actions are descended into, and leaves are
        // matched by identity and recorded before replacing.
        final Object source = ba.getSecondarySource();

        // Recurse down - ba may have a secondary source ref that is an ea
        if (source instanceof EmptyAction) {
            replaceAllSourceRefs((EmptyAction) source, from, to);
        } else {
            // ba's secondary source ref is a node or group
            for (final ReferencedElement re : from) {
                if (source == re) {
                    replacedSecondarySourceRefs_.put(ba, re);
                    ba.setSecondarySource(to);
                }
            }
        }
    }

    /**
     * Restores the source ref of any actions that were changed within replaceAllSourceRefs.
     */
    public void restoreSourceRefs() {
        // put the primary back
        for (final Map.Entry<UnaryAction, ReferencedElement> entry : replacedPrimarySourceRefs_
            .entrySet()) {
            // Puts each recorded original back. Clearing afterwards makes a second call do
            // nothing.
            entry.getKey().setSource(entry.getValue());
        }
        replacedPrimarySourceRefs_.clear();

        // put the secondary back
        for (final Map.Entry<BinaryAction, ReferencedElement> entry : replacedSecondarySourceRefs_
            .entrySet()) {
            entry.getKey().setSecondarySource(entry.getValue());
        }
        replacedSecondarySourceRefs_.clear();
    }

    /**
     * Uses recursion to loop over and find all source refs that match following a dynamic group to
     * its inputs. Returns true if one of the source refs matches the given elements.
     * 
     * @param Group g
     * @param srcs
     * @return boolean
     */
    public static boolean hasSource(Group g, Collection<? extends ReferencedElement> srcs) {
        // A group that is not dynamic has no inputs to chase, so it gives false even when g itself
        // is in srcs.
        if (g instanceof DynamicGroup) {
            return hasSource((DynamicGroup) g, srcs);
        } else {
            return false;
        }
    }

    /**
     * Uses recursion to loop over and find all source refs that match following a dynamic group to
     * its inputs. Returns true if one of the source refs matches the given elements.
     * 
     * @param DynamicGroup dg
     * @param srcs
     * @return boolean
     */
    public static boolean hasSource(DynamicGroup dg, Collection<? extends ReferencedElement> srcs) {
        return hasSource(dg.getAction(), srcs);
    }

    /**
     * Uses recursion to loop over and find all source refs that match following an emptyAction to
     * its inputs. Returns true if one of the source refs matches the given elements.
     * 
     * @param EmptyAction ea
     * @param srcs
     * @return
     */
    public static boolean hasSource(EmptyAction ea, Collection<? extends ReferencedElement> srcs) {
        // Depth-first; returns as soon as any source matches, checking primary, then secondary,
        // then benchmark and price.
        Object src;

        // Check sources if the given action extends unary action
        if (ea instanceof UnaryAction) {
            UnaryAction ua = (UnaryAction) ea;

            // Check ua
            src = ua.getSource();
            if (hasSource(src, srcs)) {
                return true;
            }

            // Check optional secondary source ref
            if (ea instanceof BinaryAction) {
                BinaryAction ba = (BinaryAction) ea;
                src = ba.getSecondarySource();
                if (hasSource(src, srcs)) {
                    return true;
                }
            }
        }

        // Additional sources for aggregation actions
        if (ea instanceof PredictedBetaAction) {
            // bm and price are checked as plain objects, so a dynamic group is followed and the
            // group itself is also matched against srcs.
            PredictedBetaAction pba = (PredictedBetaAction) ea;
            Group bm, price;

            // Get bm and price groups
            bm = pba.getBenchmark();
            price = pba.getPriceGroup();

            // Check benchmark ref
            if (hasSource((Object) bm, srcs)) {
                return true;
            }

            // Check price ref
            if (hasSource((Object) price, srcs)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the given source is the incoming element, or if the element itself is a dynamic
     * group or ea which might point to the incoming element, checks its inputs.
     * 
     * @param Object src
     * @param srcs
     * @return
     */
    public static boolean hasSource(Object src, Collection<? extends ReferencedElement> srcs) {
        // If source part way down the tree is a dynamic group or action
        // then chase it as well
        if (src instanceof DynamicGroup) {
            // src is typed Object here, so a dynamic group or action found part way down is chased
            // before src itself is tested.
            if (hasSource((DynamicGroup) src, srcs)) {
                return true;
            }
        }
        if (src instanceof EmptyAction) {
            if (hasSource((EmptyAction) src, srcs)) {
                return true;
            }
        }

        // Matched through srcs.contains, so the collection's own equality applies, unlike the ==
        // match used when replacing.
        if (srcs.contains(src)) {
            return true;
        }
        return false;
    }
}
