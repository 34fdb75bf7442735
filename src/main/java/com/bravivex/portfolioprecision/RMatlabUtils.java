package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Utilities to make interacting with R and/or Matlab easier.  In particular,
 * these methods convert AXscorer data into arrays of Java primitives so those
 * arrays can be bound to R or Matlab variables.
 */
public class RMatlabUtils {
  
  /**
   * Name of the feature which must be checked out to use R/Matlab functionality
   */
  public static String R_MATLAB_FEATURE = "Axioma_API_RMAT";

  
  /**
   * Creates assets in <code>ws</code> using the identifiers provided in
   * <code>symbols</code> and the descriptions provided in
   * <code>desc</code>.<br>
   * <br>
   * This utility is intended to make interaction with R and/or Matlab simpler
   * because internally, the APIs of those pacakges do not handle Java Objects.
   * 
   * @param ws the workspace containing the assets
   * @param symbols a String[] of unique identifiers
   * @param desc a String[] of descriptions, parallel to <code>symbols</code>
   */
  public static void createAssets(Workspace ws, String symbols[], String desc[]) {
    // The license check runs before any asset is made, so a missing feature creates nothing.
    initializeRMatlab();
    // desc must be at least as long as symbols. A shorter desc throws partway through, after the
    // earlier assets already exist. Extra desc entries are ignored.
    for (int i=0; i<symbols.length; i++) {
      new SimpleAsset(ws, symbols[i], desc[i]);
    }
  }
  
  /**
   * Creates assets in <code>ws</code> using the identifiers provided in
   * <code>symbols</code>, where description is set to be the same as
   * symbol.<br>
   * <br>
   * This utility is intended to make interaction with R and/or Matlab simpler
   * because internally, the APIs of those packages do not handle Java Objects.
   * 
   * @param ws the workspace containing the assets
   * @param symbols a String[] of unique identifiers
   */
  public static void createAssets(Workspace ws, String symbols[]) {
    initializeRMatlab();
    // The same array serves as both identifiers and descriptions, so each asset's description
    // equals its symbol.
    createAssets(ws, symbols, symbols);
  }

  /**
   * Reads a workspace located at <code>fileName</code>, using no parameters to
   * be substituted in place of any symbols inside the file.
   * 
   * @param fileName the workspace to load
   * @return a WorkspaceReader which contains the loaded data
   */
  public static WorkspaceReader readWorkspace(String fileName)
      throws MalformedURLException, IOException, SAXException {
    // Passing nulls means no substitution properties reach the reader; the license check happens
    // in the delegate.
    return readWorkspace(fileName, null, null);
  }

  /**
   * Convenience method for reading a workspace into R<br>
   * <br>
   * A parameter is only passed to the WorkspaceReader when both
   * <code>paramKeys</code> and <code>paramValues</code> are non-null.
   * 
   * @param fileName full path to XML filename
   * @param paramKeys name of the parameter to use
   * @param paramValues its substitution value within the workspace XML
   */
  public static WorkspaceReader readWorkspace(String fileName, String paramKeys,
      String paramValues) throws MalformedURLException, IOException, SAXException {
    initializeRMatlab();
    Properties params = null;
    // Only one key/value pair is supported. If either argument is null, params stays null and the
    // file is loaded without substitutions.
    if (paramKeys != null && paramValues != null) {
      params = new Properties();
      params.put(paramKeys, paramValues);
    }
    WorkspaceReader wsr = new WorkspaceReader(false);
    ProcessingInfo pi = new ProcessingInfo();
    // A relative fileName is resolved against the JVM working directory when converted to a file
    // URL.
    wsr.loadWorkspace(new File(fileName).toURI().toURL(), pi, params);
    return wsr;
  }
  
  /**
   * Extracts the composition of <code>g</code>, translated into an array ready
   * for interacting with R or Matlab.  Assets missing from the workspace will
   * be represented by <code>defaultValueForMissingAssets</code>.
   * 
   * @param g the group to extract
   * @param assets an array of sorted asset identifiers to search <code>g</code>
   *  for
   * @param defaultValueForMissingAssets is set as default value for assets
   *  which do not exist in the workspace
   * @return an array of the corresponding holdings values as doubles
   */
  public static double[] extractGroup(Workspace ws, Group g, String[] assets, double defaultValueForMissingAssets) {
    // values[i] always corresponds to assets[i]; the order of assets is used as given. An empty
    // assets array yields an empty result. This overload does no license check.
    double[] values = new double[assets.length];
    for (int i = 0; i < assets.length; i++) {
      if (ws.getAsset(assets[i])!=null) {
        values[i] = g.getComposition(ws.getAsset(assets[i]));
      } else {
        // A missing identifier gets the default, so with a default of 0.0 it cannot be told apart
        // from a zero holding.
        values[i] = defaultValueForMissingAssets;
      }
    }
    return values;
  }
  
  /**
   * Extracts the composition of <code>avs</code>, translated into an array ready
   * for interacting with R or Matlab.  Assets missing from the workspace will
   * be represented by <code>defaultValueForMissingAssets</code>.
   * 
   * @param ws the workspace making up the input assets
   * @param avs the asset-values to extract
   * @param assets an array of sorted asset identifiers to search <code>avs</code
   *  for
   * @param defaultValueForMissingAssets is set as default value for assets
   *  which do not exist in the workspace
   * @return an array of the corresponding holdings values as doubles
   */
  public static double[] extractAssetValue(Workspace ws, Set<AssetValue> avs, String[] assets,
      double defaultValueForMissingAssets) {
    // A temporary group lets the lookup in extractGroup be reused. The result follows the order of
    // assets, not the iteration order of avs.
    SimpleGroup group = new SimpleGroup(ws, "temp", "temp", Unit.NUMBER);
    Iterator<AssetValue> it = avs.iterator();
    while (it.hasNext()) {
      AssetValue av = it.next();
      group.setComposition(av);	   
    }
    double[] values = extractGroup(ws, group, assets, defaultValueForMissingAssets);
    // The values are already copied into the array, so the group can be destroyed before
    // returning.
    group.destroy();
	   
    return values;
  }
  
  /**
   * Extracts the composition of <code>h</code>, translated into an array ready
   * for interacting with R or Matlab.  Assets missing from the workspace will
   * be represented by <code>defaultValueForMissingAssets</code>.
   * 
   * @param ws the workspace making up the input assets
   * @param h the Holdings to extract
   * @param assets an array of sorted asset identifiers to search <code>h</code
   *  for
   * @param defaultValueForMissingAssets is set as default value for assets
   *  which do not exist in the workspace
   * @return an array of the corresponding holdings values as doubles
   */
  public static double[] extractHoldings(Workspace ws, Holdings h, String[] assets,
      double defaultValueForMissingAssets) {
    // Same temporary-group approach as extractAssetValue, fed from the holdings' asset values.
    SimpleGroup group = new SimpleGroup(ws, "temp", "temp", Unit.NUMBER);
	   Iterator<AssetValue> it = h.getHoldings().iterator();
	   while (it.hasNext()) {
    AssetValue av = it.next();
    group.setComposition(av);	   
	   }
	  double[] values = extractGroup(ws, group, assets, defaultValueForMissingAssets);
	  
	  group.destroy();
	  
	  return values;
  }
  
  /**
   * Extracts the composition of <code>g</code>, translated into an array ready
   * for interacting with R or Matlab.  Missing holdings will be represented as
   * 0.
   * 
   * @param g the group to extract
   * @param assets an array of sorted asset identifiers to search <code>g</code
   *  for
   * @return an array of the corresponding holdings values as doubles
   */
  public static double[] extractGroup(Workspace ws, Group g, String[] assets) {
    return extractGroup(ws, g, assets, 0.0);
  }
  
  /**
   * Extracts the composition of <code>avs</code>, translated into an array ready
   * for interacting with R or Matlab.  Missing holdings will be represented as
   * 0.
   * 
   * @param ws the workspace making up the input assets
   * @param avs the asset values to extract
   * @param assets an array of sorted asset identifiers to search <code>avs</code
   *  for
   * @return an array of the corresponding holdings values as doubles
   */
  public static double[] extractAssetValue(Workspace ws, Set<AssetValue> avs, String[] assets) {
    return extractAssetValue(ws, avs, assets, 0.0);
  }
  
  /**
   * Extracts the composition of <code>h</code>, translated into an array ready
   * for interacting with R or Matlab.  Missing holdings will be represented as
   * 0.
   * 
   * @param ws the workspace making up the input assets
   * @param h the Holdings to extract
   * @param assets an array of sorted asset identifiers to search <code>h</code
   *  for
   * @return an array of the corresponding holdings values as doubles
   */
  public static double[] extractHoldings(Workspace ws, Holdings h, String[] assets) {
    return extractHoldings(ws, h, assets, 0.0);
  }
  
  /**
   * Retrieves the IDs of the assets in <code>as</code>
   * 
   * @param as the AssetSet to process
   * @return a String[] containing the asset IDs
   */
  public static String[] extractAssetSet(AssetSet as) {
    // The array is sized from getAssetCount, which must equal the number of assets getAssets
    // returns.
    String ids[] = new String[as.getAssetCount()];
    int count = 0;
    for (Asset asset : as.getAssets()) {
      ids[count] = asset.getIdentity();
      count++;
    }
    return ids;
  }
  
  /**
   * Called at the start of asset creation and workspace reading; extraction methods do not call
   * it.
   */
  public static void initializeRMatlab() {
    try {
      License.checkValidLicense(R_MATLAB_FEATURE);
    } catch (IllegalArgumentException ex) {
      // Rethrows with the message only, so the cause and its stack trace are not carried. Other
      // exception types pass through unchanged.
      throw new IllegalArgumentException(ex.getMessage());
    }
  }

}
