/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): shortfall model whose per-asset
 * data arrives encrypted by its vendor. The stand-in cannot decode it: it keeps the data for copying, and every
 * shortfall figure it gives is zero. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Shortfall model: encrypted per-asset data, kept as given. Its shortfall figures are zero.
 */
public class GSShortfallModel {

    private final String name_;
    private final double numeraireToUSD_;
    private final TreeMap<String, AssetSymbol> symbols_ = new TreeMap<String, AssetSymbol>();
    private final TreeMap<String, AssetInfo> data_ = new TreeMap<String, AssetInfo>();

    /**
     * @param env the environment
     * @param name the model's name
     * @param numeraireToUSD conversion rate of the numeraire to USD
     */
    public GSShortfallModel(Environment env, String name, double numeraireToUSD) {
        name_ = name;
        numeraireToUSD_ = numeraireToUSD;
    }

    /**
     * @return the symbols with data, in ascending ID
     */
    public Iterable<AssetSymbol> getAssetSymbols() {
        return new ArrayList<AssetSymbol>(symbols_.values());
    }

    /**
     * @param s the symbol
     * @return its data as inserted
     * @throws PortfolioException when the symbol has no data
     */
    public AssetInfo getEncryptedAssetInfo(AssetSymbol s) {
        AssetInfo i = data_.get(s.getID());
        if (i == null) {
            throw new PortfolioException("No shortfall data for asset " + s.getID());
        }
        return new AssetInfo(i.encryptedData, i.checksum);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name_;
    }

    /**
     * @return the numeraire to USD rate
     */
    public double getNumeraireToUSD() {
        return numeraireToUSD_;
    }

    /**
     * Stores (or replaces) the encrypted data of a symbol.
     * @param s the symbol
     * @param encryptedData the vendor's encrypted data
     * @param checksum its checksum
     */
    public void insert(AssetSymbol s, String encryptedData, long checksum) {
        symbols_.put(s.getID(), s);
        data_.put(s.getID(), new AssetInfo(encryptedData, checksum));
    }

    /**
     * Frees the model; the memory goes to the garbage collector, so this may be called twice.
     */
    public void release() {
    }

    /** Whether the symbol has data. */
    boolean contains(AssetSymbol s) {
        return data_.containsKey(s.getID());
    }

    /**
     * Encrypted data of one asset.
     */
    public static class AssetInfo {
        /** The vendor's encrypted data. */
        public String encryptedData;
        /** Its checksum. */
        public long checksum;

        AssetInfo(String encryptedData, long checksum) {
            this.encryptedData = encryptedData;
            this.checksum = checksum;
        }
    }
}
