/*
 * Builds the Trades report table from a rebalancing, with a header row, then one row per traded
 * asset, then a footer. The constructor creates a TradesAssetCollector first, because the
 * TradesContentCalculator is built from the assets it collected. createContent writes the header,
 * keeps it in headerRow_, and only then adds data rows, since each row looks up its risk-model
 * columns through that stored header. Assets with zero traded shares get no row. In taxable
 * accounts a SELL asset is split into one row per transaction lot, and a Lot ID column is added at
 * the end.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.IdentifiableObjectComparator;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.TradesAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.ContentCalculator;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.TradesContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.List;

public class TradesReportContentCreator extends ReportInformationContentCreator implements ReportContentCreator {
  /**
   * Supplies every number and text shown in the report. It is built over the collector's asset
   * list, so the assets it prices are the ones iterated in createContent.
   */
  private TradesContentCalculator calculator_;
  private AssetCollector assetsCollector;
  /**
   * Set by createContent and read by addSectorandFactorDataToRow. Rows can only be built after the
   * header row exists in the same call.
   */
  private ReportRow headerRow_;

  /**
   * Returned by getReportName. IncludeAllReportsInListIfPossibleReportFilter matches this name's
   * getName() against its requested ids.
   */
  public static final ReportName REPORT_NAME = new ReportName("Trades", "Trades");

  public TradesReportContentCreator(Rebalancing rebalancing, 
                                    Group beta, 
                                    Double initialReferenceSize, 
                                    Double initialBenchmarSize, 
                                    Double riskAversion, 
                                    AssetMap idAssetMap) {
    // Created before the calculator, because the calculator's constructor takes the assets this
    // collector gathered.
    assetsCollector = new TradesAssetCollector(rebalancing);
    calculator_ = new TradesContentCalculator(rebalancing, 
                                              assetsCollector.getCollectedAssets(), 
                                              beta,
                                              initialReferenceSize, 
                                              initialBenchmarSize, 
                                              riskAversion, 
                                              idAssetMap);
  }

  @Override
  public boolean shouldCreateContent() {
    // Always true, so a filter that defers to shouldCreateContent, such as
    // IncludeAllIfPossibleReportFilter, always includes this report.
    return true;
  }

  @Override
  public ReportName getReportName() {
    return REPORT_NAME;
  }

  @Override
  public void createContent(final ReportTable content) {
    // Kept in a field so the risk-model cells added later can be matched to the columns created
    // here.
    headerRow_ = content.addRow();

    ReportCell rCell = new ReportCell("Symbol", 
                                      DataTypes.TEXT,
                                      false,
                                      true);
    headerRow_.addHeaderCell(rCell, 0);

    rCell = new ReportCell("Description",
                           DataTypes.TEXT,
                           false,
                           true);                     
    headerRow_.addHeaderCell(rCell, 0);

    rCell = new ReportCell("Shares",
                           DataTypes.TEXT, 
                           true,
                           true);
    headerRow_.addHeaderCell(rCell, 10);

    rCell = new ReportCell(HEADER_PRICE, 
                           DataTypes.TEXT, 
                           true,
                           true);
    headerRow_.addHeaderCell(rCell, 10);

    rCell = new ReportCell(HEADER_TRADE_VALUE, 
                           DataTypes.TEXT, 
                           true,
                           true);
    headerRow_.addHeaderCell(rCell, 15);

    rCell = new ReportCell("Trade Value (%)", 
                           DataTypes.TEXT, 
                           true,
                           true);
    headerRow_.addHeaderCell(rCell, 10);


    rCell = new ReportCell("Transaction Cost", 
                           DataTypes.TEXT, 
                           true,
                           true);
    headerRow_.addHeaderCell(rCell, 10);

    rCell = new ReportCell("Trade Type", 
                           DataTypes.TEXT, 
                           true,
                           true);
    headerRow_.addHeaderCell(rCell, 10);

    rCell = new ReportCell("Action", 
                           DataTypes.TEXT, 
                           true,
                           true);
    headerRow_.addHeaderCell(rCell, 10);

    // Risk-model classification columns appear only when the calculator has a risk model. Each of
    // the four is added only if its text group exists, so the header can have zero to four extra
    // columns.
    if (calculator_.getRiskmodel() != null) {
      final String riskModelId = calculator_.getRiskmodel().getIdentity();
      // Runs before the existTextGroup checks below, which read the inherited classification
      // attribute ids.
      setClassificationAttributes(riskModelId);
      if (calculator_.existTextGroup(riskmodelIndustryTextAttributeId)) {
        // The header text is the factor name for the attribute id. addSectorandFactorDataToRow
        // passes the same text when filling rows, so the two must stay in step.
        rCell = new ReportCell(getFactorName(riskmodelIndustryTextAttributeId), 
                               DataTypes.TEXT, 
                               true,
                               true);
        headerRow_.addHeaderCell(rCell, 0);
      }

      if (calculator_.existTextGroup(riskmodelSectorsTextAttributeId)) {
        rCell = new ReportCell(getFactorName(riskmodelSectorsTextAttributeId), 
                               DataTypes.TEXT, 
                               true,
                               true);
        headerRow_.addHeaderCell(rCell, 0);
      }

      if (calculator_.existTextGroup(riskmodelCountryTextAttributeId)) {
        rCell = new ReportCell(getFactorName(riskmodelCountryTextAttributeId), 
                               DataTypes.TEXT, 
                               true,
                               true);
        headerRow_.addHeaderCell(rCell, 0);
      }

      if (calculator_.existTextGroup(riskmodelCurrencyTextAttributeId)) {
        rCell = new ReportCell(getFactorName(riskmodelCurrencyTextAttributeId), 
                               DataTypes.TEXT, 
                               true,
                               true);
        headerRow_.addHeaderCell(rCell, 0);
      }
    }

    // Read once here to decide on the Lot ID column and lot splitting. The row builders call
    // isTaxable() again to decide whether to append the matching cell.
    final boolean isTaxable = isTaxable();

    if (isTaxable) {
      rCell = new ReportCell("Lot ID", 
                             DataTypes.TEXT, 
                             true,
                             true);

      headerRow_.addHeaderCell(rCell, 10);
    }

    // Ordering.sortedCopy returns a new list ordered by IdentifiableObjectComparator, which leaves
    // the collector's collection unchanged and keeps row order stable between runs.
    List<Asset> collectedAssets = Ordering.from(new IdentifiableObjectComparator())
                                          .sortedCopy(assetsCollector.getCollectedAssets());

    for (Asset asset : collectedAssets) {
      if (showCurrentRow(asset)) {
        // Only taxable sells are broken into lots. Buys, and every trade in a non-taxable account,
        // get a single asset-level row.
        if (isTaxable &&
            getTradeAction(asset).equals("SELL")) {
          // show the independent lots of the asset
          final Collection<TransactionLot> lots = getTransactionLots(asset);
          for (TransactionLot lot : lots) {
            createTransactionLotLine(content, lot);
          }
        } else {
          createAssetLine(content, asset);
        }  
      }
    }

    // The blank row separates the trade rows from the footer, which is built from the calculator's
    // initial holdings.
    content.addRow("");
    getFooterContent(calculator_.getInitialHoldingsCalculator(), content);
  }
  
  /**
   * Filters out assets the rebalancing did not trade. ContentCalculator.isZero decides on the
   * traded share count, so an asset with 0 traded shares is skipped entirely.
   */
  private boolean showCurrentRow(Asset asset) {
    double tradedShares = calculator_.getTradedShares(asset); 
    return !ContentCalculator.isZero(tradedShares);
  }

  /**
   * Cells are added in the same order as the header cells in createContent: nine fixed columns,
   * then the risk-model columns, then Lot ID. Changing the order here without changing the header
   * would shift values under the wrong headings.
   */
  private void createAssetLine(final ReportTable table, final Asset asset) {
    final ReportRow row = table.addRow();
    ReportCell rCell = new ReportCell(getSymbol(asset), DataTypes.TEXT);
    row.addCell(rCell);

    rCell = new ReportCell(getDescription(asset), DataTypes.TEXT);
    row.addCell(rCell);

    rCell = new ReportCell(getShares(asset), DataTypes.SHARES);
    row.addCell(rCell);

    rCell = new ReportCell(getPrice(asset), DataTypes.CURRENCY);
    row.addCell(rCell);

    rCell = new ReportCell(getTradeValue(asset), DataTypes.CURRENCY);
    row.addCell(rCell);

    rCell = new ReportCell(getTradeValueRatio(asset), DataTypes.PERCENT);
    row.addCell(rCell);

    rCell = new ReportCell(getTransactionCost(asset), DataTypes.CURRENCY);
    row.addCell(rCell);

    rCell = new ReportCell(getTradeType(asset), DataTypes.TEXT);
    row.addCell(rCell);

    rCell = new ReportCell(getTradeAction(asset), DataTypes.TEXT);
    row.addCell(rCell);

    addSectorandFactorDataToRow(row, asset);

    // Asset-level rows have no lot, but a null cell still fills the Lot ID column so the row keeps
    // the same cell count as the header.
    if (isTaxable()) {
      rCell = new ReportCell(null, DataTypes.TEXT);
      row.addCell(rCell);
    }
  }

  /**
   * Mirrors createAssetLine column for column. The numeric cells come from the lot overloads,
   * while symbol, description, trade type, action and the risk-model values come from the lot's
   * asset.
   */
  private void createTransactionLotLine(final ReportTable table, final TransactionLot lot) {
    final ReportRow row = table.addRow();

    ReportCell rCell = new ReportCell(getSymbol(lot.getAsset()), DataTypes.TEXT);
    row.addCell(rCell);

    rCell = new ReportCell(getDescription(lot.getAsset()), DataTypes.TEXT);
    row.addCell(rCell);

    rCell = new ReportCell(getShares(lot), DataTypes.SHARES);
    row.addCell(rCell);

    rCell = new ReportCell(getPrice(lot), DataTypes.CURRENCY);
    row.addCell(rCell);

    rCell = new ReportCell(getTradeValue(lot), DataTypes.CURRENCY);
    row.addCell(rCell);

    rCell = new ReportCell(getTradeValueRatio(lot), DataTypes.PERCENT);
    row.addCell(rCell);

    rCell = new ReportCell(getTransactionCost(lot), DataTypes.CURRENCY);
    row.addCell(rCell);

    rCell = new ReportCell(getTradeType(lot.getAsset()), DataTypes.TEXT);
    row.addCell(rCell);

    rCell = new ReportCell(getTradeAction(lot.getAsset()), DataTypes.TEXT);
    row.addCell(rCell);

    addSectorandFactorDataToRow(row, lot.getAsset());

    // In practice this is only reached for taxable sells, so the check holds. It keeps the cell
    // aligned with the Lot ID header added under the same condition.
    if (isTaxable()) {
      rCell = new ReportCell(lot.getIdentity(), DataTypes.TEXT);
      row.addCell(rCell);
    }
  }


  /**
   * Repeats the four existTextGroup conditions from createContent, so a value is written only for
   * a column that was created. Each value is the factor name of the asset's composition in that
   * text group. It is placed through ContentCreatorUtils.addValueInColumn using headerRow_ and the
   * same factor-name header text.
   */
  private void addSectorandFactorDataToRow(ReportRow row, Asset asset) {
    if (calculator_.getRiskmodel() != null) {
      if (calculator_.existTextGroup(riskmodelIndustryTextAttributeId)) {
        ContentCreatorUtils.addValueInColumn(headerRow_, row, 
                                             getFactorName(riskmodelIndustryTextAttributeId),
                                             getFactorName(getTextGroupComposition(riskmodelIndustryTextAttributeId,asset)));
      }

      if (calculator_.existTextGroup(riskmodelSectorsTextAttributeId)) {
        ContentCreatorUtils.addValueInColumn(headerRow_, row, 
                                             getFactorName(riskmodelSectorsTextAttributeId),
                                             getFactorName(getTextGroupComposition(riskmodelSectorsTextAttributeId,asset)));
      }

      if (calculator_.existTextGroup(riskmodelCountryTextAttributeId)) {
        ContentCreatorUtils.addValueInColumn(headerRow_, row, 
                                             getFactorName(riskmodelCountryTextAttributeId),
                                             getFactorName(getTextGroupComposition(riskmodelCountryTextAttributeId,asset)));
      }

      if (calculator_.existTextGroup(riskmodelCurrencyTextAttributeId)) {
        ContentCreatorUtils.addValueInColumn(headerRow_, row, 
                                             getFactorName(riskmodelCurrencyTextAttributeId),
                                             getFactorName(getTextGroupComposition(riskmodelCurrencyTextAttributeId,asset)));
      }
    }
  }

  private String getSymbol(Asset asset) {
    return calculator_.getAssetSymbol(asset);
  }  

  private String getDescription(Asset asset) {
    return asset.getDescription();
  }

  private double getTransactionCost(Asset asset) {
    return calculator_.getTransactionCost(asset);
  }

  private double getTransactionCost(TransactionLot lot) {
    return calculator_.getTransactionCost(lot);
  }

  private String getTradeType(Asset asset) {
    return calculator_.getTradeType(asset);
  }

  private String getTradeAction(Asset asset) {
    return calculator_.getTradeAction(asset); 
  }

  private double getTradeValue(Asset asset) {
    return calculator_.getTradeValue(asset);
  }

  private double getTradeValue(TransactionLot lot) {
    return calculator_.getTradeValue(lot);
  }

  private double getTradeValueRatio(Asset asset) {
    return calculator_.getTradeValueRatio(asset);
  }

  private double getTradeValueRatio(TransactionLot lot) {
    return calculator_.getTradeValueRatio(lot);
  }

  private double getPrice(Asset asset) {
    return calculator_.getPrice(asset);
  }

  private double getPrice(TransactionLot lot) {
    return calculator_.getPrice(lot);
  }

  /**
   * Shares shown are the traded shares, the same figure showCurrentRow tests for zero, not the
   * held position.
   */
  private double getShares(Asset asset) {
    return calculator_.getTradedShares(asset);
  }

  private double getShares(TransactionLot lot) {
    return calculator_.getTradedShares(lot);
  }

  private String getTextGroupComposition(String groupId, Asset asset) {
    return calculator_.getTextGroupComposition(groupId, asset);
  }

  private boolean isTaxable() {
    return calculator_.isTaxable();
  }

  private Collection<TransactionLot> getTransactionLots(Asset asset) {
    return calculator_.getTransactionLots(asset);
  }

  /**
   * Resolves both group ids, for headers, and group compositions, for cell values, through the
   * inherited lookup against the calculator's risk model.
   */
  private String getFactorName(final String name) {
    return super.getFactorName(name, calculator_.getRiskmodel());
  }



}
