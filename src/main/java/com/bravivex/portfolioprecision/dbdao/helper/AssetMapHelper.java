/*
 * Normalises asset-map identifier names. TRANSFORM_MAP_NAMES keeps any dotted prefix and swaps the
 * rest for a fixed map name, chosen by the first identifier keyword found in the string.
 * get6xTo7xAssepMapIdMapping applies it across a set, and the other helpers build or search sets
 * of the bare keyword names.
 */
package com.bravivex.portfolioprecision.dbdao.helper;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AssetMapHelper
{
    public final static String TICKER = "Ticker";
    public final static String SEDOL6 = "6 Digit SEDOL";
    public final static String SEDOL = "SEDOL";
    public final static String CUSIP8 = "8 Digit CUSIP";
    public final static String CUSIP  = "CUSIP";
    public final static String ISIN   = "ISIN";

    /**
     * Holds the six identifier keywords and is the base set that
     * get7xAxiomaAssetpMapIdWithMarketPrefix copies.
     */
    public final static Set<String> AXIOMA_ASSET_MAPS = Sets.newHashSet(TICKER, SEDOL6, SEDOL, CUSIP8, CUSIP, ISIN);

    public static Set<String> get6xTo7xAssepMapIdMapping(Set<String> attrdtoDesc)
    {
        // A null input gives null, not an empty set, so callers must check for it.
        if (attrdtoDesc == null)
        {
            return null;
        }
        // Results go into a set, so inputs that map to the same name collapse; "Ticker" and "my
        // ticker" both give "Ticker Map".
        return attrdtoDesc.stream().map(TRANSFORM_MAP_NAMES).collect(Collectors.toSet());
    }

    public static Set<String> get7xAxiomaAssetpMapIdWithMarketPrefix()
    {
        Set<String> assetMap7xIds = Sets.newHashSet();
        assetMap7xIds.addAll(AXIOMA_ASSET_MAPS);
        // Each keyword is added again with "market." in front, so the result has twelve entries.
        assetMap7xIds.addAll(AXIOMA_ASSET_MAPS.stream().map(m -> "market." + m).collect(Collectors.toSet()));
        return assetMap7xIds;
    }

    public static final Function<String, String> TRANSFORM_MAP_NAMES = new Function<String, String>()
    {
        @Override
        public String apply(String s)
        {
            int index = s.lastIndexOf(".");
            // The prefix runs through the last dot, so "user.ISIN" keeps "user." and becomes
            // "user.Isin Map". A string whose only dot is at index 0 gets no prefix.
            String userMapPrefix = index > 0 ? s.substring(0, index + 1) : "";
            // Matching runs case-insensitively over the whole string, prefix included. The longer
            // "6 Digit SEDOL" and "8 Digit CUSIP" are tested before "SEDOL" and "CUSIP", because
            // the longer names contain the shorter ones and would otherwise get the shorter map
            // name.
            if (StringUtils.containsIgnoreCase(s, TICKER))
                return userMapPrefix + "Ticker Map";
            else if (StringUtils.containsIgnoreCase(s, SEDOL6))
                return userMapPrefix + "6 Digit SEDOL Map";
            else if (StringUtils.containsIgnoreCase(s, SEDOL))
                return userMapPrefix + "SEDOL Map";
            else if (StringUtils.containsIgnoreCase(s, CUSIP8))
                return userMapPrefix + "8 Digit Cusip Map";
            else if (StringUtils.containsIgnoreCase(s, CUSIP))
                return userMapPrefix + "Cusip Map";
            else if (StringUtils.containsIgnoreCase(s, ISIN))
                return userMapPrefix + "Isin Map";
            // A string with none of the keywords comes back unchanged, prefix included.
            return s;
        }
    };

    public static boolean matchesStringInSet(Set<String> set, String name)
    {
        // This test is a case-sensitive substring match, unlike TRANSFORM_MAP_NAMES. An empty set
        // returns false, and a null name throws NullPointerException once the set has an element.
        for (String s : set)
        {
            if (name.contains(s))
            {
                return true;
            }
        }
        return false;
    }
}
