/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): one decision variable of a Portfolio. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * One asset of a Portfolio: holdings are currency values (shares times price). Ordered by symbol ID.
 */
public class Asset implements Comparable<Asset> {

    private final Portfolio folio_;
    private final AssetSymbol symbol_;
    private final boolean heldShortTaxedAsLong_;
    private double initialHoldings_;
    private double price_;
    private double alpha_;
    private int lotSize_;
    private double[] buySlopes_ = new double[0];
    private double[] buyBreaks_ = new double[0];
    private double[] sellSlopes_ = new double[0];
    private double[] sellBreaks_ = new double[0];
    private AssetSet dependencies_;
    private final List<TaxHoldingLot> holdingLots_ = new ArrayList<TaxHoldingLot>();
    private final List<TaxTransactionLot> transactionLots_ = new ArrayList<TaxTransactionLot>();
    private final List<TaxTransactionLot> sales_ = new ArrayList<TaxTransactionLot>();
    private TaxHoldingLot bought_;
    private double optimizedHoldings_;
    private boolean optimized_;

    /**
     * Creates the asset and registers it in the portfolio.
     * @param folio the portfolio
     * @param symbol the symbol
     * @param initialHoldings initial holdings value
     * @param price price
     * @param alpha alpha
     * @param lotSize lot size
     */
    public Asset(Portfolio folio, AssetSymbol symbol, double initialHoldings, double price, double alpha,
            double lotSize) {
        this(folio, symbol, initialHoldings, price, alpha, lotSize, false);
    }

    /**
     * Creates the asset and registers it in the portfolio.
     * @param folio the portfolio
     * @param symbol the symbol
     * @param initialHoldings initial holdings value
     * @param price price
     * @param alpha alpha
     * @param lotSize lot size
     * @param heldShortTaxedAsLong whether a short position is taxed as long
     */
    public Asset(Portfolio folio, AssetSymbol symbol, double initialHoldings, double price, double alpha,
            double lotSize, boolean heldShortTaxedAsLong) {
        folio_ = folio;
        symbol_ = symbol;
        initialHoldings_ = initialHoldings;
        price_ = price;
        alpha_ = alpha;
        lotSize_ = (int) lotSize;
        heldShortTaxedAsLong_ = heldShortTaxedAsLong;
        folio.addAsset(this);
    }

    /**
     * @param id lot ID
     * @param shares shares held
     * @param date purchase date (copied)
     * @param price purchase price
     */
    public void addHoldingLot(String id, double shares, GregorianCalendar date, double price) {
        holdingLots_.add(new TaxHoldingLot(id, shares, date, price));
    }

    /**
     * @param id lot ID
     * @param shares shares sold
     * @param date purchase date (copied)
     * @param price purchase price
     * @param transactionDate sale date (copied)
     * @param transactionPrice sale price
     */
    public void addTransactionLot(String id, double shares, GregorianCalendar date, double price,
            GregorianCalendar transactionDate, double transactionPrice) {
        transactionLots_.add(new TaxTransactionLot(id, shares, date, price, transactionDate, transactionPrice));
    }

    /**
     * @return the symbol
     */
    public AssetSymbol getAssetSymbol() {
        return symbol_;
    }

    /**
     * @return the holding lots
     */
    public TaxHoldingLot[] getHoldingLots() {
        return holdingLots_.toArray(new TaxHoldingLot[0]);
    }

    /**
     * @return the symbol ID
     */
    public String getID() {
        return symbol_.getID();
    }

    /**
     * @return the initial holdings value
     */
    public double getInitialHoldings() {
        return initialHoldings_;
    }

    /**
     * @return the optimized holdings in shares (value over price), the initial ones before a solve
     */
    public double getOptimizedShares() {
        return price_ == 0 ? 0.0 : getOptimizedHoldings() / price_;
    }

    /**
     * @return the price
     */
    public double getPrice() {
        return price_;
    }

    /**
     * @return the transaction lots
     */
    public TaxTransactionLot[] getTransactionLots() {
        List<TaxTransactionLot> l = new ArrayList<TaxTransactionLot>(transactionLots_);
        l.addAll(sales_);
        return l.toArray(new TaxTransactionLot[0]);
    }

    /**
     * @param alpha the alpha
     */
    public void setAlpha(double alpha) {
        alpha_ = alpha;
    }

    /**
     * @param set the assets this one depends on (wash-sale dependencies)
     */
    public void setAssetDependencies(AssetSet set) {
        dependencies_ = set;
    }

    /**
     * @param value the initial holdings value
     */
    public void setInitialHoldings(double value) {
        initialHoldings_ = value;
    }

    /**
     * @param lotSize the lot size in shares
     */
    public void setLotSize(int lotSize) {
        lotSize_ = lotSize;
    }

    /**
     * @param price the price
     */
    public void setPrice(double price) {
        price_ = price;
    }

    /**
     * Piecewise-linear transaction cost: n slopes and n-1 breakpoints per side.
     * @param buySlopes buy slopes
     * @param buyBreaks buy breakpoints
     * @param sellSlopes sell slopes
     * @param sellBreaks sell breakpoints
     */
    public void setTCost(double[] buySlopes, double[] buyBreaks, double[] sellSlopes, double[] sellBreaks) {
        buySlopes_ = buySlopes.clone();
        buyBreaks_ = buyBreaks.clone();
        sellSlopes_ = sellSlopes.clone();
        sellBreaks_ = sellBreaks.clone();
    }

    @Override
    public int compareTo(Asset o) {
        return getID().compareTo(o.getID());
    }

    @Override
    public String toString() {
        return getID();
    }

    /**
     * Records a solution's trades: s[i] shares sold from holding lot i (each sale a transaction lot), b shares
     * bought into a lot of its own (held with 0 shares before the solution, so the models never sell from it).
     */
    void trade(double[] s, double b, GregorianCalendar d) {
        sales_.clear();
        for (int i = 0; i < s.length; i++) {
            TaxHoldingLot l = holdingLots_.get(i);
            l.setOptimizedShares(l.getShares() - s[i]);
            if (s[i] > 0) {
                sales_.add(new TaxTransactionLot(l.getID(), -s[i], l.getDate(), l.getPrice(), d, price_));
            }
        }
        if (bought_ == null && b > 0) {
            bought_ = new TaxHoldingLot(null, 0, d, price_);
            holdingLots_.add(bought_);
        }
        if (bought_ != null) {
            bought_.setOptimizedShares(Math.max(b, 0));
        }
    }

    Portfolio getPortfolio() {
        return folio_;
    }

    double getAlpha() {
        return alpha_;
    }

    int getLotSize() {
        return lotSize_;
    }

    boolean isHeldShortTaxedAsLong() {
        return heldShortTaxedAsLong_;
    }

    double[] getBuySlopes() {
        return buySlopes_;
    }

    double[] getBuyBreaks() {
        return buyBreaks_;
    }

    double[] getSellSlopes() {
        return sellSlopes_;
    }

    double[] getSellBreaks() {
        return sellBreaks_;
    }

    AssetSet getAssetDependencies() {
        return dependencies_;
    }

    /** The optimized holdings value; the initial one until setOptimizedHoldings is called. */
    double getOptimizedHoldings() {
        return optimized_ ? optimizedHoldings_ : initialHoldings_;
    }

    /** Sets the optimized holdings value (the solver's result). */
    void setOptimizedHoldings(double value) {
        optimizedHoldings_ = value;
        optimized_ = true;
    }
}
