package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceDatedElement;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dbdao.DataConnectionMode;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.job.BatchJob;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.portfolioprecision.providers.Provider;
import com.bravivex.utilities.xml.Encode;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a static class whose methods define the use
 * of the custom indent writer, {@link IndentedWriter}.
 * Methods in this class call methods in the handler classes,
 * which write the workspace elements as XML through the
 * {@link IndentedWriter} custom writer.
 */
public class WorkspaceWriter {

  /**
   * The platform line separator is used, so line endings in the output depend on the OS.
   */
  public static final String NEWLINE = System.getProperty("line.separator");
  public static final String ENCODING = "UTF8";

  private static final String XML_VERSION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
  /**
   * Built once when the class is loaded, from Workspace.getVersion().
   */
  private static final String MEDUSA_COMMENT = "<!-- saved with AxiomaPortfolio API "
      + Workspace.getVersion() + " -->";
  private static final String XML_NAMESPACE = "http://bravivex.com/portfolioprecision";

  /**
   * Get an indented writer over a stream, with the XML declaration
   * and the version comment already written.
   */
  public static IndentedWriter getIndentedWriter(OutputStream os)
      throws UnsupportedEncodingException, IOException {
    // The stream is buffered, so every caller must flush the writer. The underlying stream is
    // never closed here.
    IndentedWriter iw = new IndentedWriter(new BufferedOutputStream(os));
    writeXmlVersion(iw);

    return iw;
  }

  static void writeAttribute(String name, String value, IndentedWriter iw)
      throws IOException {
    // A null name or value writes nothing. The leading space separates this attribute from the tag
    // name or the previous attribute, and the value is escaped by writeEncoded.
    if ((name != null) && (value != null)) {
      iw.write(" ");
      iw.write(name);
      iw.write("=\"");
      iw.writeEncoded(value);
      iw.write("\"");
    }
  }

  static void writeIdentityAttributes(String idAtt, WorkspaceElement we,
      IndentedWriter iw) throws IOException {

    // A null attribute name or element writes no attributes at all.
    if (idAtt == null || we == null) {
      return;
    }

    // Always writes identity attribute
    iw.write(" ");
    iw.write(idAtt);
    iw.write("=\"");
    iw.writeEncoded(we.getIdentity());
    iw.write("\"");

    // Description attribute is written only if non-null
    String desc = we.getDescription();
    if (desc != null) {
      iw.write(" ");
      iw.write("desc");
      iw.write("=\"");
      iw.writeEncoded(we.getDescription());
      iw.write("\"");
    }

    // Date attribute is written only if non-null and different from the workspace date
    if (we instanceof WorkspaceDatedElement) {
      WorkspaceDatedElement wde = (WorkspaceDatedElement) we;
      Date wdeDate = wde.getDate();
      Date wsDate = we.getWorkspace().getDate();
      // The date is left out when it equals the workspace date, which keeps dated elements
      // compact. A dated element must have a workspace here.
      if (wdeDate != null && !wdeDate.equals(wsDate)) {
        iw.write(" ");
        iw.write("date");
        iw.write("=\"");
        // The formatted date is written without going through writeEncoded.
        iw.write(Encode.getXmlDate(wdeDate));
        iw.write("\"");
      }

    }

  }

  /**
   * Writes a reference to another element by its encoded identity.
   */
  static void writeAttribute(String name, WorkspaceElement we, IndentedWriter iw)
      throws IOException {
    if ((name != null) && (we != null)) {
      iw.write(" ");
      iw.write(name);
      iw.write("=\"");
      iw.writeEncoded(we.getIdentity());
      iw.write("\"");
    }
  }

  static void writeAttribute(String name, Account.LotSelection lotSelection, IndentedWriter iw)
      throws IOException {
    if ((name != null) && (lotSelection != null)) {
      iw.write(" ");
      iw.write(name);
      iw.write("=\"");
      // The enum's toString is written without going through writeEncoded.
      iw.write(lotSelection.toString());
      iw.write("\"");
    }
  }

  static void writeAttribute(String name, boolean value, IndentedWriter iw)
      throws IOException {
    writeAttribute(name, Boolean.toString(value), iw);
  }

  static void writeAttribute(String name, Date date, IndentedWriter iw)
      throws IOException {
    writeAttribute(name, Encode.getXmlDate(date), iw);
  }

  static void writeAttribute(String name, double value, IndentedWriter iw)
      throws IOException {
    writeAttribute(name, Double.toString(value), iw);
  }

  static void writeAttribute(String name, long value, IndentedWriter iw)
      throws IOException {
    writeAttribute(name, Long.toString(value), iw);
  }

  static void writeAttribute(String name, int value, IndentedWriter iw)
      throws IOException {
    writeAttribute(name, Integer.toString(value), iw);
  }

  static void writeElementProvider(String name, Provider provider, Workspace ws,
      IndentedWriter iw) throws IOException {
    writeElementProvider(name, provider, ws, iw, null);
  }

  /**
   * Builds a fixed-order signature of connection and lookback settings, joined with ';', so that
   * two providers can be compared as plain strings. Missing values become "". acct-editable is
   * lowercased and defaults to "true", so an absent value, "TRUE" and "true" all compare equal.
   * Providers that differ only in riskmodel-id or strategies give the same signature.
   */
  private static String getRequiredDatabasePropertiesAsString(Properties props) {
    List<String> propValues = new ArrayList<>();

    propValues.add(getStringValue(props.getProperty("data-connection-type")));
    propValues.add(getStringValue(props.getProperty("db-host")));
    propValues.add(getStringValue(props.getProperty("db-port")));
    propValues.add(getStringValue(props.getProperty("db-vendor")));
    propValues.add(getStringValue(props.getProperty("db-database-name")));
    propValues.add(getStringValue(props.getProperty("db-pwd")));
    propValues.add(getStringValue(props.getProperty("db-app-userid")));
    propValues.add(getStringValue(props.getProperty("db-app-pwd")));
    propValues.add(getStringValue(props.getProperty("data-connection-type")));
    propValues.add(getStringValue(props.getProperty("webservice-host")));
    propValues.add(getStringValue(props.getProperty("webservice-port")));
    propValues.add(getStringValue(props.getProperty("webservice-context")));
    propValues.add(getStringValue(props.getProperty("webservice-userid")));
    propValues.add(getStringValue(props.getProperty("webservice-pwd")));
    propValues.add(getStringValue(props.getProperty("do-lookback")));
    propValues.add(getStringValue(props.getProperty("lookback-days")));
    propValues.add(getStringValue(props.getProperty("lookback-returns-strategy")));
    propValues.add(getStringValue(props.getProperty("date")));
    propValues.add(getStringValue(props.getProperty("next-pd-date")));
    Object acct_editable = props.getProperty("acct-editable");
    propValues.add(acct_editable != null ? acct_editable.toString().toLowerCase() : "true");

    return Joiner.on(";").join(propValues);
  }

  private static String getStringValue(Object obj) {
    return obj != null ? obj.toString() : "";
  }

  // Connection properties are collected only for the master; association properties always
  private static void databaseAttributesData(Properties props, Multimap<String, String> multiMap,
      boolean isMaster) {
    Set<String> propKeys = props.stringPropertyNames();

    if (isMaster) {
      populateMulitmap("data-connection-type", multiMap, props, propKeys);
      populateMulitmap("db-host", multiMap, props, propKeys);
      populateMulitmap("db-port", multiMap, props, propKeys);
      populateMulitmap("db-vendor", multiMap, props, propKeys);
      populateMulitmap("db-database-name", multiMap, props, propKeys);
      populateMulitmap("db-pwd", multiMap, props, propKeys);
      populateMulitmap("db-app-userid", multiMap, props, propKeys);
      populateMulitmap("db-app-pwd", multiMap, props, propKeys);

      populateMulitmap("data-connection-type", multiMap, props, propKeys);
      populateMulitmap("webservice-host", multiMap, props, propKeys);
      populateMulitmap("webservice-port", multiMap, props, propKeys);
      populateMulitmap("webservice-context", multiMap, props, propKeys);

      populateMulitmap("webservice-userid", multiMap, props, propKeys);
      populateMulitmap("webservice-pwd", multiMap, props, propKeys);

      populateMulitmap("do-lookback", multiMap, props, propKeys);
      populateMulitmap("lookback-days", multiMap, props, propKeys);
      populateMulitmap("lookback-returns-strategy", multiMap, props, propKeys);

      populateMulitmap("date", multiMap, props, propKeys);
      populateMulitmap("next-pd-date", multiMap, props, propKeys);
      populateMulitmap("acct-editable", multiMap, props, propKeys);
    }

    populateMulitmap("riskmodel-id", multiMap, props, propKeys);

    populateMulitmap("benchmark-ids", multiMap, props, propKeys);
    populateMulitmap("user-atts", multiMap, props, propKeys);
    populateMulitmap("account-id", multiMap, props, propKeys);

    populateMulitmap("custom-classifications", multiMap, props, propKeys);
    populateMulitmap("market-classifications", multiMap, props, propKeys);
    populateMulitmap("rtns-gp", multiMap, props, propKeys);
    populateMulitmap("rtns-mgp", multiMap, props, propKeys);
    populateMulitmap("strategies", multiMap, props, propKeys);

  }

  /**
   * Only keys that are actually present are added, so absent properties leave no empty entry to
   * merge.
   */
  private static void populateMulitmap(String property, Multimap<String, String> multiMap,
      Properties props, Set<String> propKeys) {
    if (propKeys.contains(property)) {
      multiMap.put(property, props.getProperty(property));
    }
  }

  static void writeElementProvider(String name, Provider provider, Workspace ws,
      IndentedWriter iw, Account account) throws IOException {

    // A non-master database provider is skipped when its connection signature matches that of the
    // workspace's asset provider. Its association properties are written instead inside the
    // DAO_MASTER element, where they are merged below. This check applies only when the asset
    // provider is itself a DatabaseProviderDAO.
    if (provider instanceof DatabaseProviderDAO
        && !StringUtils.equals(name, "DAO_MASTER")
        && ws.getAssetProvider() instanceof DatabaseProviderDAO) {
      Properties masterProps =
          ws.getAssetProvider().getExternalReference().getReferenceProperties();
      Properties dataProps = provider.getExternalReference().getReferenceProperties();

      String masterPropVal = getRequiredDatabasePropertiesAsString(masterProps);
      String providerPropVal = getRequiredDatabasePropertiesAsString(dataProps);

      // Don't Write Data Provider if Same as Master , will write during master , for other providers
      if (StringUtils.equals(masterPropVal, providerPropVal)) {
        return;
      }
    }

    ExternalReference exref = provider.getExternalReference();

    iw.writeIndents();
    iw.write("<");
    iw.write(name);
    // A null reference id leaves out object-id, because writeAttribute skips null values.
    writeAttribute("object-id", exref.getReferenceId(), iw);
    iw.write(">");

    iw.write(NEWLINE);


    // Account-specific defaults are written inside the database provider element
    if ((provider instanceof DatabaseProviderDAO) && (account != null)
        && (account.hasSpecificAlphas() || account.hasSpecificRoundLots()
            || account.hasSpecificTransactionCostModel() || account.hasSpecificBenchmark()
            || account.hasSpecificRiskModel() || account.hasSpecificRoundLotSize()
            || account.hasSpecificBetas())) {
      iw.addIndent();
      // Each default is passed only when the account overrides it. Otherwise null is passed, so
      // only account-specific values appear inside the provider element.
      WorkspaceHandler.writeDefaults(account.hasSpecificAlphas() ? account.getAlphaGroup()
          : null, account.hasSpecificBetas() ? account.getBetaGroup() : null,
          account.hasSpecificBenchmark() ? account.getBenchmark() : null,
          account.hasSpecificRoundLots() ? account.getRoundLotGroup() : null, null,
          account.hasSpecificTransactionCostModel() ? account.getTransactionCostModel()
              : null,
          account.hasSpecificRiskModel() ? account.getRiskModel() : null,
          account.hasSpecificRoundLotSize() ? account.getRoundLotSize() : null, iw);
      iw.removeIndent();
    }

    Properties pr = exref.getReferenceProperties();
    Multimap<String, String> databaseAttrs = ArrayListMultimap.create();
    // Special Case for Master Properties for Database , need to merge all  the other providers properties associations to the master provider
    if (name.equals("DAO_MASTER")
        && (provider instanceof DatabaseProviderDAO)) {
      // The toSet order is unspecified, so when several providers share the master's connection,
      // the order of merged values can differ between writes. If the master is among these
      // providers, its associations are collected again and removed as repeats.
      Set<DataProvider> dataProviders = ws.getDataProviders().stream()
          .filter(p -> p instanceof DatabaseProviderDAO).collect(Collectors.toSet());
      String masterPropVal = getRequiredDatabasePropertiesAsString(pr);

      databaseAttributesData(pr, databaseAttrs, true);

      for (DataProvider dataprovider : dataProviders) {
        Properties dataProviderProps =
            dataprovider.getExternalReference().getReferenceProperties();
        String providerPropVal = getRequiredDatabasePropertiesAsString(dataProviderProps);

        // Providers sharing the master's connection are merged into the master
        if (StringUtils.equals(masterPropVal, providerPropVal)) {
          // Get association attributes only, without the connection attributes
          databaseAttributesData(dataProviderProps, databaseAttrs, false);
        }

      }

      // Now that all data appended just need to go through and get distinct Strings to write
      Properties tmpProps = new Properties();

      // Each key's collected values are joined with ',' and split again, so comma lists from
      // several providers flatten into one list. The LinkedHashSet drops repeats and keeps
      // first-seen order. For example, "A,B" and "B,,C" become "A,B,C". A key collected twice from
      // the same provider collapses to one value.
      for (String key : databaseAttrs.keySet()) {
        String propStr = Joiner.on(",").join(databaseAttrs.get(key));

        Set<String> tempValues =
            new LinkedHashSet<>(Arrays.asList(propStr.split(",")));

        // Filter out Blank Strings
        Set<String> values = tempValues.stream().filter(p -> StringUtils.isNotBlank(p))
            .collect(Collectors.toCollection(LinkedHashSet<String>::new));

        // Merge Strings and Replace
        tmpProps.setProperty(key, Joiner.on(",").join(values));
      }

      // Accounts default to editable when account data is present
      if (tmpProps.getProperty("account-id") != null
          && tmpProps.getProperty("acct-editable") == null) {
        tmpProps.setProperty("acct-editable", "true");
      }

      // From here the master writes only the merged keys listed in databaseAttributesData. Any
      // other master property is not written. pr is never null on this path.
      pr = tmpProps;
    }

    if (pr != null) {

      iw.addIndent();
      iw.writeIndents();
      iw.write("<PROPERTIES>");
      iw.write(NEWLINE);

      iw.addIndent();

      // A DAO that supports web services but has no explicit connection type is written as a
      // database connection. This makes the mode explicit in the saved file.
      if ((provider instanceof DatabaseProviderDAO)
          && ((DatabaseProviderDAO) provider).isWebServiceSupported()
          && !pr.stringPropertyNames().contains("data-connection-type")) {
        pr.put("data-connection-type",
            DataConnectionMode.DATABASE_CONNECTION.getKey());
      }
      // Properties iteration order is hash-based, so PROPERTY elements are not written in
      // insertion order.
      Enumeration<String> pnames = (Enumeration<String>) pr.propertyNames();
      while (pnames.hasMoreElements()) {
        String pname = pnames.nextElement();
        // These keys are never written. The enabled state is written separately as
        // provider-enabled.
        if (pname.equals("enabled") || pname.equals("dbmeta")) {
          continue;
        }
        iw.writeIndents();
        iw.write("<");
        iw.write("PROPERTY");
        writeAttribute("name", pname, iw);
        String value = pr.getProperty(pname);
        // Only when date parameterization is on: URL properties, except NEXT ones, and properties
        // ending in IDENTITY are passed to DAOParameters together with the workspace date. A URL
        // that fails to parse is written unchanged.
        if (iw.isParameterizeDateFields()) {
          if (pname.contains(DAOParameters.ParameterizationField.URL.toString())
              && !pname.contains(DAOParameters.ParameterizationField.NEXT.toString())) {
            try {
              value = DAOParameters.getDateParameterizedUrl(pr.getProperty(pname), ws.getDate());
            } catch (URISyntaxException e) {
              value = pr.getProperty(pname);
            }
          }

          if (pname.endsWith(DAOParameters.ParameterizationField.IDENTITY.toString())) {
            value = DAOParameters.getDateParameterizedIdentity(pr.getProperty(pname), ws.getDate());
          }
        }
        writeAttribute("value", value, iw);
        iw.write("/>");
        iw.write(NEWLINE);
      }

      // For an inactive provider, the file records provider-enabled=false and the identities of
      // its external elements. These are numbered provider-element-1, provider-element-2 and so
      // on, in the order the workspace returns them.
      if (!exref.isReferenceActive()) {
        iw.writeIndents();
        iw.write("<");
        iw.write("PROPERTY");
        writeAttribute("name", "provider-enabled", iw);
        writeAttribute("value", exref.isReferenceActive(), iw);
        iw.write("/>");
        iw.write(NEWLINE);

        int count = 0;
        for (WorkspaceElement we : ws.getExternalElements(provider)) {
          count++;
          iw.writeIndents();
          iw.write("<");
          iw.write("PROPERTY");
          writeAttribute("name", "provider-element-" + count, iw);
          writeAttribute("value", we.getIdentity(), iw);
          iw.write("/>");
          iw.write(NEWLINE);
        }
      }

      iw.removeIndent();
      iw.writeIndents();
      iw.write("</PROPERTIES>");
      iw.write(NEWLINE);
    }

    iw.removeIndent();
    iw.writeIndents();
    iw.write("</");
    iw.write(name);
    iw.write(">");
    iw.write(NEWLINE);
  }

  static void writeNameSpace(IndentedWriter iw) throws IOException {
    writeAttribute("xmlns", XML_NAMESPACE, iw);
  }

  /**
   * The declaration must be the first output for the result to be well-formed XML. The version
   * comment follows it.
   */
  static void writeXmlVersion(IndentedWriter iw) throws IOException {

    iw.write(XML_VERSION);
    iw.write(NEWLINE);
    iw.write(MEDUSA_COMMENT);
    iw.write(NEWLINE);
  }

  /****
   * write the whole workspace into a file
   *
   * @param ws A workspace.
   * @param filename The file.
   * @param withReference a boolean to identify whether to write the reference provider.
   */
  public static void write(Workspace ws, String filename, boolean withReference,
      boolean saveStrategyWithReference) throws IOException {
    // The stream is closed in finally even when writing throws. An existing file is overwritten.
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(filename);
      write(ws, fos, withReference, saveStrategyWithReference);
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }

  /**
   * Writes the results using the provide write options.
   * @param ws the workspace to write
   * @param filename The file to write to
   * @param options The {@link WriterOptions} to use
   * @throws IOException if the file cannot be written.
   */
  public static void write(Workspace ws, String filename, WriterOptions options) throws IOException {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(filename);
      write(ws, fos, options);
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }

  /****
   * write the whole workspace into a file, without saving strategies with reference
   *
   * @param ws A workspace.
   * @param filename The file.
   * @param withReference a boolean to identify whether to write the reference provider.
   */
  public static void write(Workspace ws, String filename, boolean withReference)
      throws IOException {
    WorkspaceWriter.write(ws, filename, withReference, false);
  }

  /**
   * write the whole workspace into a file with all writer options turned off
   *
   * @param ws A workspace.
   * @param filename The file.
   */
  public static void write(Workspace ws, String filename) throws IOException {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(filename);
      // All three options are off: no provider references, no strategy details and no date
      // parameterization.
      WriterOptions options = new WriterOptions(false, false, false);
      write(ws, fos, options);
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }

  /****
   * write the whole portfolio into a stream
   *
   * @param ws A workspace.
   * @param os The output stream.
   * @param saveProviderReferences either a provider-xml may be written as reference, else simply a
   *        reference to a "outside" provider.
   * @param saveStrategyWithReference should the writer save strategy details with the strategy?
   */
  public static void write(Workspace ws, OutputStream os, boolean saveProviderReferences,
      boolean saveStrategyWithReference) throws IOException {
    // Date parameterization is always off on this path.
    WriterOptions options = new WriterOptions(saveProviderReferences, saveStrategyWithReference, false);
    write(ws, os, options);
  }

  /**
   * write the whole portfolio into a stream
   *
   * @param ws A workspace.
   * @param os The output stream.
   */
  public static void write(Workspace ws, OutputStream os, WriterOptions options) throws IOException {

    // Sorting changes the workspace itself and fixes the order in which elements are written.
    ws.sortAllElements();
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);

    iw.setSaveProviders(options.isSaveProviderReferences());
    iw.setSaveStrategyWithReference(options.isSaveStrategyWithReference());
    iw.setParameterizeDateFields(options.isDateParameterizeDaos());
    WorkspaceHandler.writeWorkspace(ws, iw);

    // This only flushes. The caller owns the stream and must close it.
    iw.flush();
  }

  /****
   * write the whole portfolio into a stream
   *
   * @param ws A workspace.
   * @param os The output stream.
   * @param saveProviderReferences either a provider-xml may be written as reference, else simply a
   *        reference to a "outside" provider.
   */
  public static void write(Workspace ws, OutputStream os, boolean saveProviderReferences)
      throws IOException {
    WorkspaceWriter.write(ws, os, saveProviderReferences, false);
  }

  /**
   * Write the whole portfolio into a stream without saving provider references.
   *
   * @param ws A workspace.
   * @param os The output stream.
   */
  public static void write(Workspace ws, OutputStream os) throws IOException {
    WorkspaceWriter.write(ws, os, false);
  }

  public static void writeStrategy(final Strategy s, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    // Each single-object writer starts with the XML declaration and ends with a flush.
    StrategiesHandler.writeStrategy(s, iw, true);

    iw.flush();
  }

  public static void writeConstraints(final Strategy s, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    ConstraintHandler.writeConstraints(s, iw, true);

    iw.flush();
  }

  public static void writeAccount(final Account a, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    AccountsHandler.writeAccount(a, iw, true);

    iw.flush();
  }

  /**
   * Write external data only.
   * 
   * @param ws The workspace
   * @param os The output stream.
   * @throws IOException
   */
  public static void writeData(Workspace ws, OutputStream os) throws IOException {
    ws.sortAllElements();
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    DataHandler.writeData(ws, iw, true);

    iw.flush();
  }

  /**
   * Write diff data for the workspace.
   *
   * @param ws The workspace with diff data
   * @param os The output stream.
   * @throws IOException
   */
  public static void writeDiffData(Workspace ws, OutputStream os) throws IOException {
    ws.sortAllElements();
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    DiffDataHandler.writeDiffData(ws, iw, true);
    iw.flush();
  }

  public static void write(Group g, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    GroupsHandler.writeGroup(g, iw, true);

    iw.flush();
  }

  public static void write(AssetMap am, Workspace ws, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    MapsHandler.writeMap(am, ws, iw, true);

    iw.flush();
  }

  public static void write(Metagroup mg, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    MetagroupsHandler.writeMetagroup(mg, iw, true);

    iw.flush();
  }

  public static void write(AssetSet assetSet, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    AssetSetsHandler.writeAssetSet(assetSet, iw, true);

    iw.flush();
  }

  public static void write(TransactionCostModel tcm, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    TransactionCostModelsHandler.writeTransactionCostModel(tcm, iw, true);

    iw.flush();
  }

  public static void write(RiskModel rm, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    RiskModelsHandler.writeRiskModel(rm, iw, true);

    iw.flush();
  }

  public static void write(AlphaUncertaintyModel aum, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    AlphaUncertaintyModelsHandler.writeAUModel(aum, iw, true);

    iw.flush();
  }

  public static void write(GoldmanSachsShortfallModel gstcm, OutputStream os)
      throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    GSShortfallModelsHandler.writeGSShortfallModel(gstcm, iw, true);

    iw.flush();
  }

  public static void write(BatchJob bj, OutputStream os) throws IOException {
    IndentedWriter iw = null;
    iw = getIndentedWriter(os);
    BatchJobHandler.writeBatchJob(bj, iw);

    iw.flush();
  }

  /**
   * This class is provided to <code>WorkspaceWriter.write</code> so that the caller can
   * specify the parameters in a single argument. This is more readable and extensible
   * than a list of booleans.
   *
   */
  public static class WriterOptions {

    private boolean saveProviderReferences = false;
    private boolean saveStrategyWithReference = false;
    private boolean saveDaosWithDateParameterization = false;

    public WriterOptions(boolean saveProviderReferences, boolean saveStrategyWithReference, boolean saveDaosWithDateParameterization) {
      this.setSaveProviderReferences(saveProviderReferences);
      this.setSaveStrategyWithReference(saveStrategyWithReference);
      this.setDateParameterizeDaos(saveDaosWithDateParameterization);
    }

    /**
     * All options default to false.
     */
    public WriterOptions() {
    }

    public final boolean isSaveProviderReferences() {
      return saveProviderReferences;
    }

    public final void setSaveProviderReferences(boolean saveProviderReferences) {
      this.saveProviderReferences = saveProviderReferences;
    }

    public final boolean isSaveStrategyWithReference() {
      return saveStrategyWithReference;
    }

    public final void setSaveStrategyWithReference(boolean saveStrategyWithReference) {
      this.saveStrategyWithReference = saveStrategyWithReference;
    }

    public final boolean isDateParameterizeDaos() {
      return saveDaosWithDateParameterization;
    }

    public final void setDateParameterizeDaos(boolean saveDaosWithDateParameterization) {
      this.saveDaosWithDateParameterization = saveDaosWithDateParameterization;
    }
  }
}
