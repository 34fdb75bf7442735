/*
 * Computes the portfolio that results from applying a sell list and then a buy list to the account
 * held by a Rebalancing. Non-taxable accounts are handled as net share counts per asset. Taxable
 * accounts are handled as individual holding lots closed in the account's lot-selection order,
 * producing transaction lots and enforcing wash-sale windows. Both paths end by checking the
 * strategy's shorting and crossover permissions. The public entry point sets the shared cutoff
 * calendar and asset map that the helper methods read, so the helpers are only meaningful during a
 * call to getFinalHoldings.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.Strategy;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class modifies an initial portfolio based on a buy list and sell list,
 * and determines the final portfolio.
 */
public class PortfolioEditor
{
   /**
    * Holds the start of the wash-sale window (transaction date minus wash days); both wash-rule
    * checks compare dates against it, so it must be set before any lot is opened or closed.
    */
   private GregorianCalendar cal_;
   /**
    * Used only to render asset names in exception messages; may be null.
    */
   private AssetMap assetMap_;

   /**
    * Constructs the final portfolio based on initial portfolio within
    * rebalancing, buy list and sell list.
    * 
    * @param rb rebalancing object corresponding to initial portfolio. This
    *           object can't be null, otherwise exception is thrown. Also the
    *           output of {@code isValid()} method in it must return true.
    * @param buyList AssetValue object containing buy assets and their number of
    *           shares. Number of shares for any asset in buy/sell list can't be
    *           negative, otherwise exception is thrown.
    * @param sellList AssetValue object containing sell assets and their number
    *           of shares. Number of shares for any asset in buy/sell list can't
    *           be negative, otherwise exception is thrown.
    * @param assetMap asset map for converting identities in exception
    *           messages.
    * @return the final portfolio
    */
   public Holdings getFinalHoldings(Rebalancing rb, Collection<AssetValue> buyList,
                                    Collection<AssetValue> sellList, AssetMap assetMap)
   {
      if(rb == null)
         throw new IllegalArgumentException("Rebalancing can't be null");

      if(!rb.isValid())
         throw new IllegalArgumentException("Invalid rebalancing");

      // A fresh calendar per call keeps an earlier call's cutoff from leaking in; the taxable path
      // moves it to the wash cutoff.
      cal_ = new GregorianCalendar();
      assetMap_ = assetMap;
      Account initialAccount = rb.getAccount();
      Holdings newHoldings = null;
      
      // Non-taxable accounts need no lots or prices, so they take the simpler net-share path.
      if(!initialAccount.isTaxable()) {
         newHoldings = createFinalNonTaxableHoldings(rb, initialAccount, buyList, sellList);
      } else {
         newHoldings = createFinalTaxableHoldings(rb, initialAccount, rb.getPriceGroup(),
                                                  buyList, sellList);
      }
      return newHoldings;
   }

   private NontaxableHoldings createFinalNonTaxableHoldings(Rebalancing rb,
                                                            Account initialAccount,
                                                            Collection<AssetValue> buyList,
                                                            Collection<AssetValue> sellList)
   {
      Set<AssetValue> initialHoldings = initialAccount.getHoldings();
      // initialHoldingsMap is kept unchanged for the crossover check, while finalHoldingsMap is a
      // mutable copy that receives the trades.
      Map<Asset, Double> initialHoldingsMap = getAssetValueMap(initialHoldings);
      Map<Asset, Double> finalHoldingsMap = new LinkedHashMap<>(initialHoldingsMap);
      
      // Sells are applied before buys. An asset not held starts from 0, so selling it yields a
      // negative count; e.g. initial 100, sell 30, buy 10 gives 80, while selling 20 of an unheld
      // asset gives -20.
      for(AssetValue av : sellList) {
         Asset asset = av.getAsset();
         double shares = av.getValue();

         if(shares < 0) {
            throw new IllegalArgumentException("Asset " + getAssetMapping(asset)
                                               + " has negative shares in sell list");
         }

         double origShares = 0;
         if(finalHoldingsMap.containsKey(asset))
            origShares = finalHoldingsMap.get(asset);
         finalHoldingsMap.put(asset, origShares - shares);
      }
      
      for(AssetValue av : buyList) {
         Asset asset = av.getAsset();
         double shares = av.getValue();

         if(shares < 0) {
            throw new IllegalArgumentException("Asset " + getAssetMapping(asset)
                                               + " has negative shares in buy list");
         }

         double origShares = 0;
         if(finalHoldingsMap.containsKey(asset))
            origShares = finalHoldingsMap.get(asset);
         finalHoldingsMap.put(asset, origShares + shares);
      }

      // Runs after all trades so only the net result matters; an intermediate negative that a
      // later buy cancels does not fail.
      checkShortingCrossover(rb.getStrategy(), initialHoldingsMap, finalHoldingsMap);
      return new NontaxableHoldings(getHoldings(finalHoldingsMap));
   }

   /**
    * A later entry for the same asset overwrites an earlier one; insertion order is preserved so
    * the output order follows the input holdings.
    */
   private Map<Asset, Double> getAssetValueMap(Collection<AssetValue> values)
   {
      Map<Asset, Double> map = new LinkedHashMap<>();

      for(AssetValue av : values) {
         map.put(av.getAsset(), av.getValue());
      }

      return map;
   }

   private Collection<AssetValue> getHoldings(Map<Asset, Double> holdingsMap)
   {
      Collection<AssetValue> holdingValues = new ArrayList<>();

      for(Map.Entry<Asset, Double> entry : holdingsMap.entrySet()) {
         holdingValues.add(new AssetValue(entry.getKey(), entry.getValue()));
      }

      return holdingValues;
   }
   
   /**
    * Skips the loop entirely when both shorting and crossover are allowed. Crossover is only
    * judged for assets present initially, and a move to exactly zero is not a crossover; e.g.
    * initial 50 to final -10 throws, 50 to 0 does not.
    */
   private void checkShortingCrossover(Strategy stgy, Map<Asset, Double> initialHoldingsMap,
                                      Map<Asset, Double> finalHoldingsMap)
   {
      boolean allowShorting = stgy.isAllowShorting();
      boolean allowCrossover = stgy.isAllowCrossover();
      
      if(!allowShorting || !allowCrossover) {
         for(Map.Entry<Asset, Double> entry : finalHoldingsMap.entrySet()) {
            Asset asset = entry.getKey();
            double finalValue = entry.getValue();
            
            if(!allowShorting && finalValue < 0) {
               throw new IllegalStateException("Asset " + getAssetMapping(asset) +
                                               " has short position in final portfolio");
            }
            if(!allowCrossover && initialHoldingsMap.get(asset) != null) {
               double initialValue = initialHoldingsMap.get(asset);
               
               if((initialValue < 0 && finalValue > 0) ||
                  (initialValue > 0 && finalValue < 0)) {
                  throw new IllegalStateException("Asset " + getAssetMapping(asset) +
                                                  " has crossover");
               }
            }
         }
      }
   }

   private TaxableHoldings createFinalTaxableHoldings(Rebalancing rb, Account initialAccount,
                                                      Group prices,
                                                      Collection<AssetValue> buyList,
                                                      Collection<AssetValue> sellList)
   {
      // Copies so the account's own collections are not modified; every later step edits these
      // lists, and a later trade for the same asset sees lots changed by an earlier one.
      Collection<HoldingLot> newHoldingLots =
         new ArrayList<>(initialAccount.getHoldingLots());
      Collection<TransactionLot> newTxLots =
         new ArrayList<>(initialAccount.getTransactionLots());
      int washDays = initialAccount.getTaxCode().getWashDays();
      Account.LotSelection ls = initialAccount.getLotSelection();

      // OPTIMAL has no ordering of its own here and is treated as highest-price-first.
      if(ls.equals(Account.LotSelection.OPTIMAL)) {
         ls = Account.LotSelection.HIFO;
      }

      // The calendar is rewound by washDays so checks can compare against the window start; e.g.
      // washDays 30 puts the cutoff 30 days before the transaction date.
      Date txDate = getTxDate(rb);
      cal_.setTime(txDate);
      cal_.add(Calendar.DATE, -washDays);

      for(AssetValue av : sellList) {
         Asset asset = av.getAsset();
         double shares = av.getValue();
         
         if(shares < 0) {
            throw new IllegalArgumentException("Asset " + getAssetMapping(asset)
                                               + " has negative shares in sell list");
         }
         if(!prices.containsAsset(asset)) {
            throw new IllegalArgumentException("Missing price of Asset " + getAssetMapping(asset));
         }
         
         double price = prices.getComposition(asset);
         // Lots are looked up in the working list, not the initial account, so two sells of one
         // asset in the list act on already reduced lots.
         ArrayList<HoldingLot> hLots = getAssetHoldingLots(asset, newHoldingLots);
         
         if(!hLots.isEmpty()) {
            // The side of the position is judged from the first lot found for the asset.
            boolean positiveLots = isPositiveLots(hLots);
            
            if(!positiveLots) {
               // If the current positions are all short, this transaction will add to the short
               checkOpenWashRule(asset, newTxLots, washDays);
               newHoldingLots.add(new HoldingLot(asset, txDate, -shares, price));
               continue;
            }
            
            // On a long position the sell closes lots in selection order; any shares beyond the
            // long total open a short. E.g. lots of 60 and 50, FIFO, sell 80: the 60 lot closes
            // fully, 20 comes from the 50 lot, leaving a 30 lot; selling 150 closes both and opens
            // a 40-share short.
            TradeInfo ti = getHoldingLotsToSell(asset, shares, price, hLots, ls, washDays);
            Map<HoldingLot, Double> lotsToSell = ti.lotsToClose;
            Collection<HoldingLot> addLots = new ArrayList<>();
            Collection<HoldingLot> removeLots = new ArrayList<>();

            for(HoldingLot hl : newHoldingLots) {
               // Only lots chosen by the selection step are touched; each one is replaced rather
               // than edited, so removal and re-adding happen after the loop to avoid changing the
               // list while iterating it.
               if(lotsToSell.get(hl) != null) {
                  removeLots.add(hl);
                  double sharesToSell = lotsToSell.get(hl);
                  double remainingShares = hl.getShares() - sharesToSell;
                  
                  // A partially sold lot is rebuilt with its original identity, buy date and price
                  // so its tax basis carries over.
                  if(remainingShares > 0) {
                     addLots.add(new HoldingLot(hl.getIdentity(), hl.getAsset(), hl.getBuyDate(),
                                                remainingShares, hl.getPrice()));
                  }

                  // Negative shares mark the closing of a long lot; isLossTransaction relies on
                  // this sign.
                  newTxLots.add(new TransactionLot(hl.getIdentity(), hl.getAsset(),
                                                   -sharesToSell,
                                                   hl.getBuyDate(), hl.getPrice(), txDate,
                                                   price));
               }
            }
            
            newHoldingLots.removeAll(removeLots);
            newHoldingLots.addAll(addLots);
            
            // Opening the short on the leftover counts as a new position, so it is subject to the
            // open-side wash check.
            if(ti.excessShares > 0) {
               checkOpenWashRule(asset, newTxLots, washDays);
               newHoldingLots.add(new HoldingLot(asset, txDate, -ti.excessShares, price));
            }
         } else {
            checkOpenWashRule(asset, newTxLots, washDays);
            newHoldingLots.add(new HoldingLot(asset, txDate, -shares, price));
         }
      }
      
      for(AssetValue av : buyList) {
         Asset asset = av.getAsset();
         double shares = av.getValue();
         
         if(shares < 0) {
            throw new IllegalArgumentException("Asset " + getAssetMapping(asset)
                                               + " has negative shares in buy list");
         }

         if(!prices.containsAsset(asset)) {
            throw new IllegalArgumentException("Missing price of Asset " + getAssetMapping(asset));
         }

         double price = prices.getComposition(asset);
         ArrayList<HoldingLot> hLots = getAssetHoldingLots(asset, newHoldingLots);
         
         if(!hLots.isEmpty()) {
            boolean positiveLots = isPositiveLots(hLots);
            
            // Mirrors the sell loop with the signs reversed: buys add to a long position, or cover
            // short lots first and open a long with any excess.
            if(positiveLots) {
               // If the current positions are all long, this transaction will add to the long
               checkOpenWashRule(asset, newTxLots, washDays);
               newHoldingLots.add(new HoldingLot(asset, txDate, shares, price));
               continue;
            }
            
            TradeInfo ti = getHoldingLotsToBuyCover(asset, shares, price, hLots, ls, washDays);
            Map<HoldingLot, Double> lotsToBuy = ti.lotsToClose;
            Collection<HoldingLot> addLots = new ArrayList<>();
            Collection<HoldingLot> removeLots = new ArrayList<>();
            
            for(HoldingLot hl : newHoldingLots) {
               if(lotsToBuy.get(hl) != null) {
                  removeLots.add(hl);
                  double sharesToBuy = lotsToBuy.get(hl);
                  // Short lots store negative shares, so the absolute value is compared with the
                  // positive cover amount; e.g. a -50 lot covered by 20 leaves a -30 lot.
                  double remainingShares = Math.abs(hl.getShares()) - sharesToBuy;
                  
                  if(remainingShares > 0) {
                     addLots.add(new HoldingLot(hl.getIdentity(), hl.getAsset(),
                                                hl.getBuyDate(), -remainingShares, hl.getPrice()));
                  }
                  
                  // Positive shares mark a short cover; the lot's price is recorded as the buy
                  // price and the cover price as the sell price.
                  newTxLots.add(new TransactionLot(hl.getIdentity(), hl.getAsset(), sharesToBuy,
                                                   hl.getBuyDate(), hl.getPrice(), txDate, price));
               }
            }
            
            newHoldingLots.removeAll(removeLots);
            newHoldingLots.addAll(addLots);
            
            if(ti.excessShares > 0) {
               checkOpenWashRule(asset, newTxLots, washDays);
               newHoldingLots.add(new HoldingLot(asset, txDate, ti.excessShares, price));
            }
         } else {
            checkOpenWashRule(asset, newTxLots, washDays);
            newHoldingLots.add(new HoldingLot(asset, txDate, shares, price));
         }
      }
      
      // Compares against the account's original lots, not the working copies.
      checkShortingCrossover(rb.getStrategy(), initialAccount.getHoldingLots(),
                             newHoldingLots);
      return new TaxableHoldings(newHoldingLots, newTxLots);
   }

   /**
    * Each asset is checked once, using the first lot met for it in the final collection and the
    * first lot for it in the initial collection; the sign of those single lots stands for the
    * position.
    */
   private void checkShortingCrossover(Strategy stgy, Collection<HoldingLot> initialHoldingLots,
                                       Collection<HoldingLot> finalHoldingLots)
   {
      boolean allowShorting = stgy.isAllowShorting();
      boolean allowCrossover = stgy.isAllowCrossover();
      ArrayList<Asset> coveredAssets = new ArrayList<Asset>();
      
      if(!allowShorting || !allowCrossover) {
         for(HoldingLot hl : finalHoldingLots) {
            Asset asset = hl.getAsset();
            
            if(coveredAssets.contains(asset))
               continue;
            
            coveredAssets.add(asset);
            double finalValue = hl.getShares();
            
            if(!allowShorting && finalValue < 0) {
               throw new IllegalStateException("Asset " + getAssetMapping(asset) +
                                               " has short position in final portfolio");
            }

            ArrayList<HoldingLot> assetInitialHoldingLots =
               getAssetHoldingLots(asset, initialHoldingLots);

            if(!allowCrossover && assetInitialHoldingLots.size() > 0) {
               HoldingLot assetInitialLot = assetInitialHoldingLots.get(0);
               double initialValue = assetInitialLot.getShares();
               
               if((initialValue < 0 && finalValue > 0) ||
                  (initialValue > 0 && finalValue < 0)) {
                  throw new IllegalStateException("Asset " + getAssetMapping(asset) +
                                                  " has crossover");
               }
            }
         }
      }
   }

   /**
    * Matches by reference equality, so only the same Asset instance is collected. Returns a new
    * list, so sorting it later does not reorder the working lot list.
    */
   private ArrayList<HoldingLot> getAssetHoldingLots(Asset asset, Collection<HoldingLot> holdingLots)
   {
      ArrayList<HoldingLot> hLots = new ArrayList<>();

      for(HoldingLot hl : holdingLots) {
         if(hl.getAsset() == asset)
            hLots.add(hl);
      }

      return hLots;
   }

   /* Returns true if the first holding lot is for a positive number of shares */
   private boolean isPositiveLots(Collection<HoldingLot> holdingLots)
   {
      // Throws if the collection is empty; both callers only reach here after checking the lot
      // list is non-empty.
      HoldingLot hl = holdingLots.iterator().next();

      return hl.getShares() > 0;
   }

   /**
    * Orders lots by buy date, oldest first when ascending; equal dates compare as 0, and since
    * Collections.sort is stable such lots keep their list order.
    */
   private static class HoldingLotDateSorter implements Comparator<HoldingLot>, Serializable
   {
      private static final long serialVersionUID = 1L;
      private boolean ascending_;

      private HoldingLotDateSorter(boolean ascending)
      {
         ascending_ = ascending;
      }

      @Override
      public int compare(HoldingLot first, HoldingLot second)
      {
         if(first.getBuyDate().before(second.getBuyDate()))
            return ascending_ ? -1 : 1;
         else if(first.getBuyDate().after(second.getBuyDate()))
            return ascending_ ? 1 : -1;

         return 0;
      }
   }

   /**
    * Orders lots by purchase price; descending is used for HIFO sells, ascending for HIFO covers.
    */
   private static class HoldingLotPriceSorter implements Comparator<HoldingLot>, Serializable
   {
      private static final long serialVersionUID = 1L;
      private boolean ascending_;

      private HoldingLotPriceSorter(boolean ascending)
      {
         ascending_ = ascending;
      }

      @Override
      @SuppressFBWarnings
      public int compare(HoldingLot first, HoldingLot second)
      {
         int compare = Double.compare(first.getPrice(), second.getPrice());

         // Only the results -1 and 1 from Double.compare are translated; any other value falls
         // through to 0.
         if(compare == -1)
            return ascending_ ? -1 : 1;
         else if(compare == 1)
            return ascending_ ? 1 : -1;

         return 0;
      }
   }

   private TradeInfo getHoldingLotsToSell(Asset asset, double sharesToSell, double price,
                                          ArrayList<HoldingLot> assetHoldingLots, Account.LotSelection ls,
                                          int washDays)
   {
      // Sorts the caller's per-asset list in place; a selection other than FIFO, LIFO or HIFO
      // leaves the lookup order unchanged.
      if(ls.equals(Account.LotSelection.FIFO)) {
         Collections.sort(assetHoldingLots, new HoldingLotDateSorter(true));
      } else if(ls.equals(Account.LotSelection.LIFO)) {
         Collections.sort(assetHoldingLots, new HoldingLotDateSorter(false));
      } else if(ls.equals(Account.LotSelection.HIFO)) {
         Collections.sort(assetHoldingLots, new HoldingLotPriceSorter(false));
      }

      double shares = sharesToSell;
      Map<HoldingLot, Double> lotsToSell = new LinkedHashMap<>();
      // Holds the lots not yet reached, so a loss on the current lot is checked against the lots
      // that would remain.
      ArrayList<HoldingLot> remainingLots = new ArrayList<>(assetHoldingLots);

      for(HoldingLot lot : assetHoldingLots) {
         remainingLots.remove(lot);

         // Selling below the lot's purchase price is a loss, which fails if any remaining lot was
         // bought inside the wash window; e.g. with lots priced 12 and 9 and a sale at 10, the 12
         // lot is a loss and the 9 lot's buy date is checked.
         if(lot.getPrice() > price) {
            // We are selling at a loss
            checkCloseWashRule(asset, remainingLots, washDays);
         }
     
         if(lot.getShares() <= shares) {
            lotsToSell.put(lot, lot.getShares());
            shares -= lot.getShares();
            
            // Treats float residue below 1e-6 as fully filled so a tiny leftover does not open a
            // spurious opposite position.
            if(shares < 1e-6) {
               shares = 0.0;
               break;
            }
         } else {
            lotsToSell.put(lot, shares);
            shares = 0.0;
            break;
         }
      }

      TradeInfo ti = new TradeInfo();
      ti.lotsToClose = lotsToSell;
      ti.excessShares = shares;

      // Same tolerance applied to the final leftover, which can also come from exhausting every
      // lot.
      if(ti.excessShares < 1e-6)
         ti.excessShares = 0.0;
      
      return ti;
   }

   /**
    * Mirror of getHoldingLotsToSell for short lots, whose shares are negative; HIFO here takes the
    * lowest-priced short first.
    */
   private TradeInfo getHoldingLotsToBuyCover(Asset asset, double sharesToBuyCover, double price,
                                              ArrayList<HoldingLot> assetHoldingLots, Account.LotSelection ls,
                                              int washDays)
   {
      if(ls.equals(Account.LotSelection.FIFO)) {
         Collections.sort(assetHoldingLots, new HoldingLotDateSorter(true));
      } else if(ls.equals(Account.LotSelection.LIFO)) {
         Collections.sort(assetHoldingLots, new HoldingLotDateSorter(false));
      } else if(ls.equals(Account.LotSelection.HIFO)) {
         Collections.sort(assetHoldingLots, new HoldingLotPriceSorter(true));
      }

      double shares = sharesToBuyCover;
      Map<HoldingLot, Double> lotsToBuyCover = new LinkedHashMap<>();
      ArrayList<HoldingLot> remainingLots = new ArrayList<>(assetHoldingLots);
      
      for(HoldingLot lot : assetHoldingLots) {
         remainingLots.remove(lot);

         // For a short, covering above the lot's opening price is the loss case.
         if(lot.getPrice() < price) {
            // We are covering at a loss
            checkCloseWashRule(asset, remainingLots, washDays);
         }
     
         if(Math.abs(lot.getShares()) <= shares) {
            lotsToBuyCover.put(lot, Math.abs(lot.getShares()));
            shares -= Math.abs(lot.getShares());

            if(shares < 1e-6) {
               shares = 0.0;
               break;
            }
         } else {
            lotsToBuyCover.put(lot, shares);
            shares = 0.0;
            break;
         }
      }

      TradeInfo ti = new TradeInfo();
      ti.lotsToClose = lotsToBuyCover;
      ti.excessShares = shares;

      if(ti.excessShares < 1e-6)
         ti.excessShares = 0.0;
      
      return ti;
   }

   /**
    * Fails when any of the given lots has a buy date after the window start; the dates are
    * compared against cal_, so it must already hold the cutoff.
    */
   private void checkCloseWashRule(Asset asset, ArrayList<HoldingLot> assetHoldingLots,
                                   int washDays)
   {
      for(HoldingLot lot : assetHoldingLots) {
         if(lot.getBuyDate().after(cal_.getTime())) {
            throw new IllegalArgumentException("Wash rule is violated by closing position " +
                                               "in asset " + getAssetMapping(asset));
         }
      }
   }

   private void checkOpenWashRule(Asset asset, Collection<TransactionLot> allTxLots,
                                  int washDays)
   {
      // only loss transaction lots are checked
      for(TransactionLot tl : allTxLots) {
         // Scans every transaction lot, including those created earlier in this call, so a loss
         // realized by one trade in the list can block a later trade in the same asset.
         if(tl.getAsset() == asset && isLossTransaction(tl)) {
            if(tl.getSellDate().after(cal_.getTime())) {
               throw new IllegalArgumentException("Wash rule is violated by opening position " +
                                                  "in asset " + getAssetMapping(asset));
            }
         }
      }
   }

   private boolean isLossTransaction(TransactionLot tl)
   {
      // Negative shares close a long, a loss when the price paid exceeds the sale price; positive
      // shares cover a short, a loss when the opening price is below the cover price. E.g. -10
      // shares bought at 12 and sold at 10 is a loss.
      if(tl.getShares() < 0 && tl.getBuyPrice() > tl.getSellPrice())
         return true;
      if(tl.getShares() > 0 && tl.getBuyPrice() < tl.getSellPrice())
         return true;
      return false;
   }

   /**
    * Result of lot selection: lotsToClose maps each chosen lot to the positive share count closed
    * from it, in closing order, and excessShares is what is left to open in the opposite
    * direction.
    */
   private static class TradeInfo
   {
      private Map<HoldingLot, Double> lotsToClose;
      private double excessShares;
   }

   /**
    * Falls back from the rebalancing date to the account date, then the workspace date, then the
    * current time, so a date is always returned.
    */
   private Date getTxDate(Rebalancing rb)
   {
      Workspace ws = rb.getWorkspace();
      Account acc = rb.getAccount();
      Date txDate = rb.getDate();
      
      if(txDate == null) {
         txDate = acc.getDate();
         
         if(txDate ==  null) {
            txDate = ws.getDate();
            
            if(txDate == null)
               txDate = new Date();
         }
      }

      return txDate;
   }

   /**
    * Without a map the asset's own identity is used; with a map, the first mapped id, or an empty
    * string if there is none.
    */
   private String getAssetMapping(Asset asset)
   {
      if(assetMap_ == null)
         return asset.getIdentity();

      String[] ids = assetMap_.getAssetMappings(asset);
   
      return ids.length == 0 ? "" : ids[0];
   }
}
