/*
 * Builds an XML trade list for one solved rebalancing in a workspace and writes it to a configured
 * output location. process looks up the rebalancing named in the properties and gathers default
 * root attributes, the trade-type map and the initial and final holdings. writeTradesXml then
 * turns each traded asset into one or more TRADE elements through writeTrade, optionally runs the
 * result through an XSL transform, and processFinalXml hands it to the writer. process keeps the
 * properties, workspace and processing info in instance fields, and getTradeTypeMap and
 * processTradesXsl read the stored properties, so they rely on process having run first. Static
 * maps describe the accepted properties and their types to the base processor.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.TradeType;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.AbstractDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.types.AnyUrl;
import com.bravivex.portfolioprecision.io.dao.types.PositiveInteger;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;
import com.bravivex.utilities.io.AxiomaWriter;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.xml.Encode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * Writes minimal information about trades required to rebalance a portfolio to an XML document.
 *
 *
 */

public class ProcessXmlTradeListDAO extends AbstractDAOProcessor {
  
  /**
   * Classpath resource read by getDefaultOutputURL; its "url" entry supplies the preset output
   * location.
   */
  private static final String DEFAULT_OUTPUT_URL_RESOURCE_URL = "/xml-trade-output-url.txt";
  /**
   * This is declared above the static block on purpose, because field initializers and static
   * blocks run in source order. If it were moved below the block, the url-trade-type-map entry in
   * the static block would always see null and the trade-type map would lose its default.
   */
  private static final String defaultUrl = getDefaultMapUrl();
  
  /**
   * Required property keys; the rebalancing named here must exist in the workspace and be solved,
   * or process reports a fatal error.
   */
  public static final String PROP_REQ_REBALANCING_ID        = "rebalancing-id"; 
  public static final String PROP_REQ_SPLIT_XTRADES         = "split-crossover-trades";
  public static final String PROP_REQ_USE_NEGATIVE          = "use-negatives"; 
  public static final String PROP_REQ_DECIMAL_ROUNDING      = "decimal-rounding";

  /**
   * Key of the property holding the output location; it contains a space, so it must be given
   * exactly so in the properties.
   */
  public static final String PROP_RES_OUTPUT_URL            = "output Url";
   
  /**
   * Optional property keys; each may be absent, and writeTradesXml skips the matching feature when
   * it is.
   */
  public static final String PROP_OPT_ON_ERROR              = "on-error";
  public static final String PROP_OPT_USE_MAP               = "use-map";
  public static final String PROP_OPT_URL_TRADETYPE_MAP     = "url-trade-type-map";
  public static final String PROP_OPT_URL_XSL               = "url-xsl";
  public static final String PROP_OPT_DATE_FORMAT           = "date-format";
  public static final String PROP_OPT_TCOST_MODEL           = "costmodel-id";
  public static final String PROP_OPT_TEXT_ATTRIBUTE_ID     = "text-attribute-id";
  public static final String PROP_OPT_HTTP_AUTHENTICATION   = "http-authentication";
  public static final String PROP_OPT_HTTP_USER             = "http-username";
  public static final String PROP_OPT_HTTP_PASSWORD         = "http-password";
  public static final String PROP_OPT_HTTP_HEADERS          = "http-headers";
  public static final String PROP_OPT_HTTP_WRITE_VERB       = "http-write-verb";
  
  /**
   * Maps each property key to its DAOPropertyType for the base processor; this map is only looked
   * up by key, so its order does not matter.
   */
  private static final Map propTypes      = new HashMap();
  /**
   * Required, result and optional keys mapped to display labels; the linked maps keep the
   * insertion order used in the static block.
   */
  private static final Map propsReq       = new LinkedHashMap();
  private static final Map propsRes       = new LinkedHashMap();
  private static final Map propsOpt       = new LinkedHashMap();
  
  /**
   * Platform line separator, so the line endings in the output depend on the running JVM.
   */
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  
  static {
     // Computed once at class load; if the resource is absent or unreadable this is null and the
     // output property gets the plain URL type with no preset value.
     String outputUrl = getDefaultOutputURL();
     propTypes.put(PROP_RES_OUTPUT_URL, outputUrl == null ? DAOPropertyType.DefaultTypes.URL : new AnyUrl(outputUrl));
     propTypes.put(PROP_REQ_SPLIT_XTRADES, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
     propTypes.put(PROP_REQ_REBALANCING_ID, DAOPropertyType.DefaultTypes.REBALANCING_SOLVED);
     propTypes.put(PROP_REQ_USE_NEGATIVE, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
     // The rounding property is typed as a positive integer; writeTrade rounds quantities and
     // costs to that many decimal places.
     propTypes.put(PROP_REQ_DECIMAL_ROUNDING, new PositiveInteger(6));
     propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
     propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
     // Same pattern as the output URL: a readable DefaultTradeTypeMap.txt under the working
     // directory becomes the preset trade-type map URL.
     propTypes.put(PROP_OPT_URL_TRADETYPE_MAP, defaultUrl == null ? DAOPropertyType.DefaultTypes.URL : new AnyUrl(defaultUrl));
     propTypes.put(PROP_OPT_URL_XSL, DAOPropertyType.DefaultTypes.URL);
     propTypes.put(PROP_OPT_DATE_FORMAT, DAOPropertyType.DefaultTypes.DATE_FORMAT);
     propTypes.put(PROP_OPT_TCOST_MODEL, DAOPropertyType.DefaultTypes.TRANSACTION_COST_MODEL);
     propTypes.put(PROP_OPT_TEXT_ATTRIBUTE_ID, DAOPropertyType.DefaultTypes.TEXT_GROUP);
     propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
     propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
     propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
     propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
     propTypes.put(PROP_OPT_HTTP_WRITE_VERB, DAOPropertyType.DefaultTypes.HTTP_VERB);
     
     propsRes.put(PROP_RES_OUTPUT_URL, "Output URL");
     propsReq.put(PROP_REQ_REBALANCING_ID, "Rebalancing");
     propsReq.put(PROP_REQ_USE_NEGATIVE, "Sales are negative");
     propsReq.put(PROP_REQ_SPLIT_XTRADES, "Split crossover trades");
     propsReq.put(PROP_REQ_DECIMAL_ROUNDING, "Decimals to use in rounding");

     propsOpt.put(PROP_OPT_URL_TRADETYPE_MAP, "Trade Type Map");
     propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
     propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
     propsOpt.put(PROP_OPT_URL_XSL, "XSL Transform URL");
     propsOpt.put(PROP_OPT_DATE_FORMAT, "Date Format");
     propsOpt.put(PROP_OPT_TCOST_MODEL, "Transaction Cost Model Id");
     propsOpt.put(PROP_OPT_TEXT_ATTRIBUTE_ID, "Text Attribute Id");
     propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
     propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
     propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
     propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
     propsOpt.put(PROP_OPT_HTTP_WRITE_VERB, "Http Verb");
  }
  
  /**
   * Constructor that registers the types of the properties associated with the DAO.
   */
  public ProcessXmlTradeListDAO() {
    // Registers the class-wide static maps; the protected constructor lets subclasses register
    // their own property sets instead.
    super(propTypes, propsReq, propsRes, propsOpt);
  }
  
  protected ProcessXmlTradeListDAO(Map<String, DAOPropertyType> propTypes, Map<String, String> reqProps, Map<String, String> resProps, Map<String, String> optProps) {
    super(propTypes, reqProps, resProps, optProps);
  }
  
  /**
   * Nothing is created in the workspace, only an output document is written, so there is nothing
   * to roll back and no created objects to report.
   */
  public boolean supportsRollBack() {
    return false;
  }

  public List getCreatedObjects() {
    return Collections.EMPTY_LIST;
  }

  public void rollBack() { }

  /**
   * Set at the start of process and read later by getTradeTypeMap and processTradesXsl, which
   * therefore must not be called before process.
   */
  private Properties props_;
  protected Workspace ws_;
  protected ProcessingInfo pi_;
  
  @Override
  public void process(Properties props, Workspace ws, ProcessingInfo pi) {
    long start = System.currentTimeMillis();
    props_ = props;
    ws_ = ws;
    pi_ = pi;
    // A missing ProcessingInfo is replaced so the logger below can still be set; statistics,
    // however, go back only to a caller-supplied one.
    if(pi_ == null) pi_ = new ProcessingInfo();
    super.setTargetLogger(pi_.getLogger());
    
    try {
      Rebalancing rb = ws_.getRebalancing(props_.getProperty(PROP_REQ_REBALANCING_ID));
      if (rb == null) {
        // Checked in order: a missing rebalancing, then an unsolved one; only a solved rebalancing
        // reaches the writing step.
        handleFatalError("rebalancing \"" + props_.getProperty(PROP_REQ_REBALANCING_ID) + "\" not found in workspace");
      }
      else if (!rb.getSolution().isSolved()) {
        handleFatalError("rebalancing \"" + props_.getProperty(PROP_REQ_REBALANCING_ID) + "\" is unsolved");
      }
      else {
        // These become attributes of the TRADES root; an overriding subclass may return null, in
        // which case neither root attributes nor a timestamp are written.
        Properties atts = getDefaultTradeAttributes(rb);        
        String dateFormatString = props.getProperty(PROP_OPT_DATE_FORMAT);
        SimpleDateFormat sdf = null;
        if (dateFormatString != null) {
          sdf = new SimpleDateFormat(dateFormatString);
        }
        if(atts != null) {
          // With no date format set, the timestamp attribute is still written but left empty.
          atts.setProperty("timestamp", (sdf == null ? "" : sdf.format(new Date())));                                                        
        }
        
        Group priceGroup = rb.getPriceGroup();
        RebalancingSolution rbs = rb.getSolution();
        // Only assets in the solution's traded set produce trades; their share counts are read
        // from the initial and final holdings.
        Collection<Asset> tradedAssets = rbs.getTradedAssets();
        Holdings initHold = rbs.getInitialHoldings();
        Holdings finHold = rbs.getFinalHoldings();
        
        // Loaded before writing so writeTrade can rename trade types; it is null when no map URL
        // is set.
        Properties ttMap = getTradeTypeMap(props_);
        String xml = writeTradesXml(ws_, initHold, finHold, tradedAssets, priceGroup, props_, atts, ttMap);        
        processFinalXml(props_, xml);
      }
    } catch (DAOProcessingException e) {
      // Only the message is carried into the RuntimeException; the original exception and its
      // stack trace are not attached.
      throw new RuntimeException(e.getMessage());
    } finally {
      // Uses the parameter rather than pi_, so counts and timing reach only a caller-supplied
      // ProcessingInfo; the time is in seconds, e.g. 2500 ms becomes 2.5.
      if (pi != null) {
        pi.setErrors(super.getErrorCount());
        pi.setWarnings(super.getWarningCount());
        pi.setProcessingTime((System.currentTimeMillis() - start) / 1000.);
      }
    }
  }
  
  /**
   * Root attributes: account and rebalancing identities plus the reference and budget sizes as
   * Double.toString text.
   */
  protected Properties getDefaultTradeAttributes(Rebalancing rb) {
    Properties atts = new Properties();
    atts.setProperty("account-id", rb.getAccount().getIdentity());
    atts.setProperty("rebalancing-id", rb.getIdentity());
    atts.setProperty("ref-size", Double.toString(rb.getReferenceSize()));
    atts.setProperty("budget-size", Double.toString(rb.getBudgetSize()));
    return atts;
  }
  
  /**
   * Returns the final transaction lots that are not among the initial ones, compared with equals,
   * in the iteration order of fTLots.
   */
  private Collection<TransactionLot> getTransactionLotsGeneratedByRebalancing(Collection<TransactionLot> iTLots, Collection<TransactionLot> fTLots) {
    List<TransactionLot> lots = new ArrayList<TransactionLot>();
    
    for(TransactionLot tLot : fTLots) {
      if(!iTLots.contains(tLot)) {
        lots.add(tLot);
      }
    }
    
    return lots;
  }
  
  
  /**
   * Produces the whole TRADES document as a string. Optional inputs are resolved first: an asset
   * map for identifiers, an XSL URL, a text classification group and a transaction cost model,
   * with a missing map or malformed XSL URL reported as fatal. Each traded asset then yields one
   * TRADE line, or several when lots or crossover splitting apply, and the result may be replaced
   * by its XSL transform.
   */
  protected String writeTradesXml(Workspace ws, Holdings initHold, Holdings finHold, Collection<Asset> tradedAssets,
      Group prices, Properties props, Properties atts, Properties ttMap)  throws DAOProcessingException {

    AssetMap map = null;
    // Required; a missing or non-numeric value makes parseInt throw NumberFormatException before
    // anything is written.
    int round = Integer.parseInt(props.getProperty(PROP_REQ_DECIMAL_ROUNDING));
    String mapId = props.getProperty(PROP_OPT_USE_MAP);
    
    if(mapId != null) {
      map = ws.getAssetMap(mapId);
      
      if(map == null) {
        handleFatalError("Asset Map \"" + mapId + "\" not found in workspace");
      }
    }
    
    String xslUrlString = props.getProperty(PROP_OPT_URL_XSL);
    URL urlXsl = null;
    boolean doXsl = false;
    
    if(xslUrlString != null) {
      try {
        urlXsl = new URL(props.getProperty(PROP_OPT_URL_XSL));
        doXsl = true;
      } catch (MalformedURLException e) {
        handleFatalError("invalid url for xsl: " + xslUrlString);
      }  
    }

    // Both properties must be set, and only the exact lowercase string "true" turns either on.
    boolean splitXOver = props.getProperty(PROP_REQ_SPLIT_XTRADES).equals("true"); 
    boolean useNegs = props.getProperty(PROP_REQ_USE_NEGATIVE).equals("true");
    
    String classId = props.getProperty(PROP_OPT_TEXT_ATTRIBUTE_ID);
    // The text attribute is used only when the group exists and is a text-unit group; otherwise no
    // text-attribute is written.
    Group g = (classId == null ? null : ws.getGroup(classId));
    
    ITextGroup classification = null;
    if(g != null && Group.isTextUnitGroup(g)) {
      classification = (ITextGroup) g;
    }

    String tcostId = props.getProperty(PROP_OPT_TCOST_MODEL);
    // With no cost model id, tcm stays null and trades carry no tcost attribute.
    TransactionCostModel tcm = (tcostId == null ? null : ws.getTransactionCostModel(tcostId));
    
    String xml = null;
    Writer w = null;
    
    try {      
      w = new StringWriter();
      w.write("<TRADES");
      
      if(atts != null) {
        // Properties does not define an order for stringPropertyNames, so root attribute order may
        // vary between runs; each value is entity-encoded.
        for(String att : atts.stringPropertyNames()) {                  
          w.write(" ");
          w.write(att);
          w.write("=\"");
          w.write(Encode.encodeXmlEntities(atts.getProperty(att)));
          w.write("\"");
        }          
      }      
      w.write(">");
      w.write(LINE_SEPARATOR);
      
      /* 
       * For taxable holdings, sales are written per transaction lot, and split crossovers
       * are written per combined holding lot (initial lots first, then final lots).
       * For non-taxable holdings, trades are written per asset, optionally splitting crossovers.
      */
      boolean taxable = finHold.isTaxable();
      
      for(Asset a : tradedAssets) {
        // sharesTraded is final minus initial, e.g. 100 to 60 gives -40, written as -40 with
        // use-negatives or 40 without.
        double initialShares = initHold.getShares(a);
        double finalShares = finHold.getShares(a);
        double sharesTraded = finalShares - initialShares;
        
        TradeType tradeType =  TradeType.getTradeType(initialShares, finalShares);
        double value = (useNegs ? sharesTraded : Math.abs(sharesTraded));
        if(taxable) {
          // Taxable sales are written per lot: final transaction lots absent from the initial
          // holdings are merged by asset and lot id. Each merged lot becomes a trade with that
          // lot's shares and the original trade type. Its initial value is the shares of the
          // same-id initial holding lot, or the whole initial position when none matches.
          if(tradeType.equals(TradeType.SELL_ALL) || tradeType.equals(TradeType.SELL_SOME)) {

              Collection<TransactionLot> tlots = combineSimilarTransactionLots(getTransactionLotsGeneratedByRebalancing(initHold.getTransactionLots(a), finHold.getTransactionLots(a)));
            Collection<HoldingLot> iHLots = initHold.getHoldingLots(a);
            for(TransactionLot tl : tlots) {
              sharesTraded = tl.getShares();
              value = (useNegs ? sharesTraded : Math.abs(sharesTraded));
              String lotId = tl.getIdentity();
              double initialValue = getSharesInHoldingLot(iHLots, tl.getIdentity(), initialShares);
              writeTrade(w, a, tradeType, value, initialValue, map, ttMap, round, prices, classification, tcm, lotId);
            }
          } else if(splitXOver && tradeType.equals(TradeType.SELL_ALLSHORT)) {
            Collection<HoldingLot> hlots = combineSimilarHoldingLots(initHold.getHoldingLots(a));
            for(HoldingLot h : hlots) {
              sharesTraded = h.getShares();
              value =  (useNegs ? -1 : 1) * Math.abs(sharesTraded);
              String lotId = h.getIdentity();
              tradeType = TradeType.SELL_ALL;
              writeTrade(w, a, tradeType, value, h.getShares(), map, ttMap, round, prices, classification, tcm, lotId);
            }

            hlots = combineSimilarHoldingLots(finHold.getHoldingLots(a));
            for(HoldingLot h : hlots) {
              sharesTraded = h.getShares();
              value = (useNegs ? -1 : 1) * Math.abs(sharesTraded);
              String lotId = h.getIdentity();
              tradeType = TradeType.SELL_SHORT;
              // Final lots did not exist before the rebalancing, so their initial value is written
              // as 0.
              writeTrade(w, a, tradeType, value, 0, map, ttMap, round, prices, classification, tcm, lotId);
            }
          } else if(splitXOver && tradeType.equals(TradeType.BUY_COVERMORE)) {
            Collection<HoldingLot> hlots = combineSimilarHoldingLots(initHold.getHoldingLots(a));
            for(HoldingLot h : hlots) {
              sharesTraded = h.getShares();
              value = Math.abs(sharesTraded);
              String lotId = h.getIdentity();
              tradeType = TradeType.BUY_COVER;
              writeTrade(w, a, tradeType, value, h.getShares(), map, ttMap, round, prices, classification, tcm, lotId);
            }

            hlots = combineSimilarHoldingLots(finHold.getHoldingLots(a));
            for(HoldingLot h : hlots) {
              sharesTraded = h.getShares();
              value = Math.abs(sharesTraded);
              String lotId = h.getIdentity();
              tradeType = TradeType.BUY_NEW;
              writeTrade(w, a, tradeType, value, 0, map, ttMap, round, prices, classification, tcm, lotId);
            }
          } else {
            // no lot information used, so generate a single trade only.
            writeTrade(w, a, tradeType, value, initialShares, map, ttMap, round, prices, classification, tcm, null);
          }
          
        } else {
          // Non-taxable crossovers are split using the position totals, e.g. SELL_ALLSHORT from
          // 100 to -40 with use-negatives writes SELL_ALL -100 with initial 100, then SELL_SHORT
          // -40 with initial 0. Without splitting it is a single trade of -140.
          if(splitXOver && !taxable) {
            if((tradeType != TradeType.BUY_COVERMORE) && (tradeType != TradeType.SELL_ALLSHORT)) {
              writeTrade(w, a, tradeType, value, initialShares, map, ttMap, round, prices, classification, tcm, null);              
            } else if(tradeType == TradeType.BUY_COVERMORE) {
              // For BUY_COVERMORE both parts are positive: the cover equals the short being closed
              // and the new buy equals the final long position.
              value = Math.abs(initHold.getShares(a));
              tradeType = TradeType.BUY_COVER;
              writeTrade(w, a, tradeType, value, initialShares, map, ttMap, round, prices, classification, tcm, null);              
              value = Math.abs(finHold.getShares(a));
              tradeType = TradeType.BUY_NEW;
              writeTrade(w, a, tradeType, value, 0, map, ttMap, round, prices, classification, tcm, null);
            } else if(tradeType == TradeType.SELL_ALLSHORT) {
              value = (useNegs ? -1 : 1) * Math.abs(initHold.getShares(a));
              tradeType = TradeType.SELL_ALL;
              writeTrade(w, a, tradeType, value, initialShares, map, ttMap, round, prices, classification, tcm, null);              
              value = (useNegs ? -1 : 1) * Math.abs(finHold.getShares(a));
              tradeType = TradeType.SELL_SHORT;              
              writeTrade(w, a, tradeType, value, 0, map, ttMap, round, prices, classification, tcm, null);              
            }
          } else {
            // non-taxable, so just write the trade without lot information
            writeTrade(w, a, tradeType, value, initialShares, map, ttMap, round, prices, classification, tcm, null);              
          }          
        }
      }
      w.write("</TRADES>");
      w.write(LINE_SEPARATOR);
      // The raw document is captured here, before any XSL step.
      w.flush();
      xml = w.toString();
      
      // When an XSL URL is set, the transformed output replaces the raw XML;
      // ByteArrayOutputStream.toString decodes it with the platform default charset.
      if(urlXsl != null) {
        OutputStream os = null;
        try {
          os = new java.io.ByteArrayOutputStream();
          processTradesXsl(xml, urlXsl, props, os);
          xml = os.toString();
        } catch (IOException e) {
          // Rethrown so the outer catch reports it as a fatal I/O problem.
          throw e;
        } finally {
          if(os != null) {
            try {
              os.close();
            } catch (IOException e ) {
              throw e;
            }
          }
        }
      }
      
    } catch (IOException e) {
      handleFatalError("I/O Problem: " + e.getMessage());
    } finally {
      try {
        if(w != null) {
          w.close();
        }
      } catch (IOException e) {
        handleFatalError("I/O Problem: " + e.getMessage());
      }
    }
    
    return xml;
  }
  
  /**
   * Finds the shares an initial holding lot held. A null lotId sums all lots without identity;
   * otherwise the first lot with that identity is used, and initialShares is the fallback when
   * none matches. E.g. lots A=30 and B=20 with lotId B give 20, while lotId C gives the whole
   * initial position.
   */
  private double getSharesInHoldingLot(Collection<HoldingLot> hLots, String lotId, double initialShares) {
    if(lotId == null) {
      return hLots.stream().filter(hlot -> hlot.getIdentity() == null).mapToDouble(hlot -> hlot.getShares()).sum();
    }
   Optional<HoldingLot> optional = hLots.stream().filter(hlot -> lotId.equals(hlot.getIdentity())).findFirst(); 
    
   if(optional.isPresent()) {
     return optional.get().getShares();
   }
   
   return initialShares;
  }
  
  /**
   * Passes the XML and the output-URL property key to AxiomaWriter; an IOException becomes a fatal
   * error.
   */
  private void processFinalXml(Properties props, String xml) throws DAOProcessingException {
    try {
      AxiomaWriter.write(props, PROP_RES_OUTPUT_URL, xml, true);
    } catch (IOException e) {
      handleFatalError("I/O Exception: " + e.getMessage());
    }
  }

  /**
   * Returns null when no trade-type map URL is set, so writeTrade falls back to brief
   * descriptions. Otherwise the file is loaded as key=value Properties through a stream that
   * auto-detects compression. The stream is opened from the stored props_, not the argument, so
   * process must have set it.
   */
  protected Properties getTradeTypeMap(Properties props) throws DAOProcessingException {
    Properties ttMap = null;

    try {
      String ttUrl = props.getProperty(PROP_OPT_URL_TRADETYPE_MAP);
      if(ttUrl != null) {
        ttMap = new Properties();
        try (InputStream ttStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_OPT_URL_TRADETYPE_MAP)) {
          ttMap.load(ttStream);
        }
      }
    } catch (IOException e) {
      handleFatalError("I/O Exception: " + e.getMessage());
    }

    return ttMap;
  }

  /**
   * Compiles the stylesheet at the given URL, passes it any xsl-param name and value pairs found
   * in props, and writes the transformed XML to os; transformer errors become fatal errors.
   */
  private void processTradesXsl(String xml, URL xsl, Properties props, OutputStream os)  throws IOException, DAOProcessingException {

    try {
      Properties xslProps = new Properties();
      // Every stored property is copied and the XSL location added under a temporary key, because
      // InputStreamFactory reads its URL from a named property alongside the other settings.
      props_.entrySet().stream().forEach(p -> xslProps.setProperty((String) p.getKey(), (String) p.getValue()));
      String xslPropKey = "temp-xsl-url";
      xslProps.setProperty(xslPropKey, xsl.toExternalForm());
      InputStream xslStream = InputStreamFactory.createAutoDetectCompressionInputStream(xslProps, xslPropKey);
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer trans;
      try {
        trans = factory.newTransformer(new StreamSource(xslStream));
      } finally {
        // The stylesheet stream is closed once the transformer is built, whether or not building
        // succeeded.
        xslStream.close();
      }

      Map<String,String> xslParamNames = new HashMap<String,String>();
      Map<String,String> xslParamValues = new HashMap<String,String>();

      // Parameters come in pairs keyed by the text between "xsl-param" and the suffix.
      // "xsl-param1-name" (length 15, minus 14) and "xsl-param1-value" (length 16, minus 15) both
      // yield key "1". The length checks require a non-empty key.
      for(Object o1 : props.keySet()) {
        String prop = (String) o1;
        if(prop.startsWith("xsl-param")) {
          int len = prop.length();
          if(prop.endsWith("-name") && len > 14) {
            String key = prop.substring(9).substring(0, len-14);
            xslParamNames.put(key, props.getProperty(prop));
          }
          if(prop.endsWith("-value") && len > 15) {
            String key = prop.substring(9).substring(0, len-15);
            xslParamValues.put(key, props.getProperty(prop));
          }
        }
      }

      // A name without a matching value, or a value without a name, is ignored.
      for(String key : xslParamNames.keySet()) {
        String name = xslParamNames.get(key);
        String value = xslParamValues.get(key);
        if(name != null && value != null) {
          trans.setParameter(name, value);
        }
      }

      trans.transform(new StreamSource(new StringReader(xml)), new StreamResult(os));

    } catch (TransformerException e) {
      handleFatalError("Transformer Exception: " + e.getMessage());
    }
  }
  
  /**
   * With a map, the first mapped identifier is used; an asset with no mapping is written as
   * UNKNOWN and a warning is logged. Without a map, the asset's own identity is used.
   */
  private String getId(Asset a, AssetMap map) {
    String id = a.getIdentity();
    
    if(map != null) {
      String idz[] = map.getAssetMappings(a);
  
      if(idz.length == 0) {
        id = "UNKNOWN";
        handleWarning("No identifier available for asset \"" + a.getIdentity() + "\" in map \"" + map.getIdentity() + "\"");
      } else {
        id = idz[0];
      }
    }
    
    return id;
  }
  
  /**
   * Writes one self-closing TRADE element on its own line, with optional tcost, text-attribute and
   * lot-id attributes appended before the closing quote.
   */
  private void writeTrade(Writer w, Asset a, TradeType tt, double quantity, double initial, AssetMap map, Properties ttProp, int round, Group price,
      ITextGroup classification, TransactionCostModel tcost, String lotId) throws IOException {
    w.write("<TRADE id=\"");
    w.write(Encode.encodeXmlEntities(getId(a, map)));
    w.write("\" desc=\"");
    w.write(Encode.encodeXmlEntities(a.getDescription()));
    w.write("\" type=\"");
    // The trade-type map is keyed by brief description; with no map or no matching key, the brief
    // description itself is written.
    String tts = (ttProp == null ? tt.getBriefDescription() : ttProp.getProperty(tt.getBriefDescription()));  
    w.write(Encode.encodeXmlEntities(tts == null ? tt.getBriefDescription() : tts));
    w.write("\" quantity=\"");
    // With round 6, a quantity of 12.3456789 becomes 12345678.9, rounds to 12345679 and is written
    // as 12.345679. Initial and price are written unrounded, and Double.toString may use exponent
    // form such as 1.0E7.
    double roundValue = Math.pow(10., round);
    double qty = (Math.round(quantity * roundValue) / roundValue);
    w.write(Double.toString(qty));
    w.write("\" initial=\"");
    w.write(Double.toString(initial));
    w.write("\" price=\"");
    w.write(Double.toString(price.getComposition(a)));
    
    if(tcost != null) {
      w.write("\" tcost=\"");
      Unit u = tcost.getUnit();
      double p = price.getComposition(a);
      // With a currency unit the cost model receives quantity times price; otherwise the price is
      // passed in that position. The unrounded quantity is used, and the cost is rounded like the
      // quantity.
      double tc = tcost.getTransactionCost(a, u == Unit.CURRENCY ? quantity * p : p, p );
      double tcr = Math.round(tc * roundValue) / roundValue;
      w.write(Double.toString(tcr));
    }
    
    if(classification != null) {
      w.write("\" text-attribute=\"");
      w.write(Encode.encodeXmlEntities(classification.getTextComposition(a)));
    }
    
    // A null or blank lot id, as in every single-trade case, produces no lot-id attribute.
    if(StringUtils.isNotBlank(lotId)) {
      w.write("\" lot-id=\"");
      w.write(Encode.encodeXmlEntities(lotId));
    }
    w.write("\"/>");
    w.write(LINE_SEPARATOR);
  }
  
  /**
   * Returns the file URI of a readable DefaultTradeTypeMap.txt in tools/trade-list/resources under
   * the working directory, or null. It runs during class initialisation through the defaultUrl
   * field.
   */
  static String getDefaultMapUrl() {
    URI uri = null;
    String fs = System.getProperty("file.separator");
    String file = System.getProperty("user.dir") + fs + "tools" + fs + "trade-list" + fs + "resources" + fs + "DefaultTradeTypeMap.txt";

    try {
      File f = new File(file);
      if(f.exists() && f.canRead()) {
        uri = f.toURI();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return (uri == null ? null : uri.toASCIIString());
  }

  /**
   * Reads the "url" entry of the classpath resource, trying the class and then its class loader. A
   * value starting with file: or http: is kept as is. Any other value is treated as the name of a
   * system property holding a directory, and trades.xml in it becomes the URL. Exceptions are
   * printed rather than thrown.
   */
  static String getDefaultOutputURL() {
    String defaultOutputUrl = null;
    InputStream is = null;
    try {
      URL url = ProcessXmlTradeListDAO.class.getResource(DEFAULT_OUTPUT_URL_RESOURCE_URL);
      if(url == null) {
        // fall back to the class loader
        url = ProcessXmlTradeListDAO.class.getClassLoader().getResource(DEFAULT_OUTPUT_URL_RESOURCE_URL);
      }
      if(url != null) {
        Properties props = new Properties();            
        is = url.openStream();
        props.load(is);            
        defaultOutputUrl = props.getProperty("url");
        if(!defaultOutputUrl.startsWith("file:") && !defaultOutputUrl.startsWith("http:")) {
          defaultOutputUrl = new File(System.getProperty(defaultOutputUrl) + "/" + "trades.xml").toURI().toURL().toExternalForm();
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      if(is != null) {
        try {
          is.close();
        } catch(IOException e) {
          e.printStackTrace();
        }
      }
    }

    return defaultOutputUrl;
  }
  
  /**
   * Examine the specified lots and combine the ones that have an
   * identity and asset to a single lot per identity/asset combination.
   * 
   * @param hlots Holding lots to combine
   * @return The combined holding lots
   */
  private static Collection<HoldingLot> combineSimilarHoldingLots(Collection<HoldingLot> hlots) {
    // Keyed by asset identity and lot identity; lots with a null identity share one key per asset
    // and are merged as well. E.g. two L1 lots of 30 and 20 become one L1 lot of 50. The values
    // come from a HashMap, so the returned lots, and the trade lines built from them, have no
    // fixed order.
    Map<Pair<String, String>, HoldingLot> combinedHLots = Maps.newHashMap();
    for (HoldingLot hlot : hlots) {
      Pair<String, String> pair = new ImmutablePair<>(hlot.getAsset().getIdentity(), hlot.getIdentity());
      if (combinedHLots.containsKey(pair)) {
        combinedHLots.put(pair, combineHoldingLot(combinedHLots.get(pair), hlot));
      } else {
        combinedHLots.put(pair, hlot);
      }
    }

    return combinedHLots.values();    
  }
  
  /**
   * Creates a new holding lot based on two lots.
   * 
   * @param lot1 One lot to combine
   * @param lot2 The other lot to combine
   * @return The newly combined lot
   */
  private static HoldingLot combineHoldingLot(HoldingLot lot1, HoldingLot lot2) {
    Preconditions.checkNotNull(lot1, "lot1");
    Preconditions.checkNotNull(lot2, "lot2");
    // Guava throws NullPointerException or IllegalArgumentException when a check fails.
    Preconditions.checkArgument(lot1.getAsset().equals(lot2.getAsset()), "Cannot combine lots of different Assets.");
    Preconditions.checkArgument(StringUtils.equals(lot1.getIdentity(), lot2.getIdentity()), "Cannot combine lots with different tax lot ids.");
    
    // The merged lot takes lot1's identity, asset and price, sums the shares and is dated with the
    // current time.
    return new HoldingLot(lot1.getIdentity(), lot1.getAsset(), new Date(), lot1.getShares() + lot2.getShares(), lot1.getPrice());
  }
  
  /**
   * Examine the specified lots and combine the ones that have an
   * identity and asset to a single lot per identity/asset combination.
   * 
   * @param tlots Transaction lots to combine
   * @return The combined transaction lots
   */
  private static Collection<TransactionLot> combineSimilarTransactionLots(Collection<TransactionLot> tlots) {
    // Same merge as for holding lots, keyed by asset identity and lot identity, with the same
    // unordered result.
    Map<Pair<String, String>, TransactionLot> combinedTLots = Maps.newHashMap();
    for (TransactionLot tlot : tlots) {
      Pair<String, String> pair = new ImmutablePair<>(tlot.getAsset().getIdentity(), tlot.getIdentity());
      if (combinedTLots.containsKey(pair)) {
        combinedTLots.put(pair, combineTransactionLot(combinedTLots.get(pair), tlot));
      } else {
        combinedTLots.put(pair, tlot);
      }
    }

    return combinedTLots.values();    
  }


  /**
   * Creates a new Transaction lot based on two lots.
   * 
   * @param lot1 One lot to combine
   * @param lot2 The other lot to combine
   * @return The newly combined lot
   */
  private static TransactionLot combineTransactionLot(TransactionLot lot1, TransactionLot lot2) {
    Preconditions.checkNotNull(lot1, "lot1");
    Preconditions.checkNotNull(lot2, "lot2");
    Preconditions.checkArgument(lot1.getAsset().equals(lot2.getAsset()), "Cannot combine lots of different Assets.");
    Preconditions.checkArgument(StringUtils.equals(lot1.getIdentity(), lot2.getIdentity()), "Cannot combine lots with different tax lot ids.");
    
    // Shares are summed, identity, asset and sell price come from lot1, both dates are set to the
    // current time, and 0 is passed for the remaining numeric argument.
    return new TransactionLot(lot1.getIdentity(), lot1.getAsset(), lot1.getShares() + lot2.getShares(), new Date(), 0., new Date(), lot1.getSellPrice());
  }
}
