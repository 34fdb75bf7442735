/*
 * Builds the standard error text used when a group parameter turns out to be a TextGroup. One
 * general method assembles the text from an optional parameter-type prefix and the group's
 * identity, and each named method only supplies a fixed prefix such as "Alpha" or "Round Lot". All
 * methods are static and share no state.
 */
package com.bravivex.portfolioprecision.utils;

import com.bravivex.portfolioprecision.Group;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides a way of generating standard error messages across the whole system.
 * 
 */
public class ErrorMessageHandler {

    ////////////////////GROUP CANNOT BE TEXT GROUP ERRORS////////////////////
    // Builds the message, prefixing the parameter type when one is given.
    public static String getCannotBeTextGroupError(String paramType, Group g) {
        final StringBuffer buf = new StringBuffer();
        // isBlank treats null, empty and whitespace-only types alike, so
        // getCannotBeTextGroupError(null, g) yields "Group parameter cannot be a TextGroup: " plus
        // g's identity, with no leading space.
        if (!StringUtils.isBlank(paramType)) {
            buf.append(paramType).append(" ");
        }
        // A null group is reported as "empty group" instead of being dereferenced; for example
        // getAlphaCannotBeTextGroupError(null) gives "Alpha Group parameter cannot be a TextGroup:
        // empty group".
        buf.append("Group").append(" parameter cannot be a TextGroup: ")
            .append(g == null ? "empty group" : g.getIdentity());
        return buf.toString();
    }

    public static String getAlphaCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Alpha", g);
    }

    public static String getAssetCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Asset", g);
    }

    public static String getBetaCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Beta", g);
    }

    public static String getBenchmarkCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Benchmark", g);
    }

    /**
     * Multi-word prefixes are inserted verbatim, giving "Buy Impacts Group parameter cannot be a
     * TextGroup: " followed by the identity.
     */
    public static String getBuyImpactsCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Buy Impacts", g);
    }

    public static String getCompositionCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Composition", g);
    }

    public static String getExcludeCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Exclude", g);
    }

    public static String getHoldingsCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Holdings", g);
    }

    public static String getImpactCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Impact", g);
    }

    public static String getIncludeCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Include", g);
    }

    public static String getMarketCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Market", g);
    }

    public static String getPricesCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Prices", g);
    }

    public static String getRoundLotCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Round Lot", g);
    }

    public static String getSellImpactsCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Sell Impacts", g);
    }

    public static String getShortSellCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Short Sell", g);
    }

    /**
     * Like every wrapper here, this passes the group through unchanged, so null handling comes
     * from the general method.
     */
    public static String getUncertaintyCannotBeTextGroupError(Group g) {
        return getCannotBeTextGroupError("Uncertainty", g);
    }
}
