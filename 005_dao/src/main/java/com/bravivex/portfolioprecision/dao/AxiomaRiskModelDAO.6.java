package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class provides read and import functionality of risk model data, such as factor returns,
 * cumulative factor returns and factor hierarchies.
 *
 */
public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider {
  /**
   * Holds the file locations read here under "url-next-factor-ret" and "url-hry".
   */
  private Properties props_; // properties on the import object

  /**
   * When true, files are parsed and checked but no values or metagroups are stored.
   */
  private boolean isPreProcess_;

  /**
   *
   * next period factor cumulative returns.
   */
  private Map<String, Double> nextPeriodFactorCumRtn_;
  /**
   * factor cumulative return map. factor name, cumulative return
   */
  private Map<String, Double> factorCumRtn_;

  /**
   * Every metagroup created while parsing is appended here, so the list must be set before any
   * parse that is not pre-process.
   */
  private List<ReferencedElement> createdObjects_ = null;
  private boolean bDebug_;

  /**
   * Read the factor cumulative return from a line of the factor returns file.
   * @param fileURL file URL
   * @param factorName factor name
   * @param line file line
   * @param lineNum line index
   * @param cumulativeColumn cumulative return column index
   * @throws DAOProcessingException
   */
  private void findFactorCumulativeReturns(String fileURL, String factorName,
    DelimitedLine line, int lineNum, int cumulativeColumn) throws DAOProcessingException {
    // only read when a next period factor returns file is configured and the cumulative column is the last cell
    String urlNextFR = props_.getProperty("url-next-factor-ret");
    // Also requires a known cell count and a non-blank cell, so blank cumulative cells are skipped
    // without an error.
    if(urlNextFR!=null && (line.getNumCells()!=-1 && ((line.getNumCells()-1) == cumulativeColumn)) && !line.getCellTrim(cumulativeColumn).equals("")) {
        try {
          final double cumrtn = line.getCellAsDouble(cumulativeColumn);
          // In pre-process mode the value is parsed only to validate it, and nothing is stored.
          if (!isPreProcess_) {
            factorCumRtn_.put(factorName, cumrtn);
          }
        }
        catch (NumberFormatException e) {
          String message = "invalid cumulative returns in returns file: " + line.getCell(cumulativeColumn) +
              DAOMessages.getLineText(lineNum, fileURL);
          handleAxiomaError(message, isPreProcess_, bDebug_);
        }
    }
  }

  /**
   * Find factor return for the given line of the file.
   * @param fileURL file URL
   * @param rm factor risk model
   * @param factorReturns factor returns metagroup
   * @param factorName factor name
   * @param line input line
   * @param lineNum lineIndex
   * @param returnColumn return column number
   * @throws DAOProcessingException
   */
  private void findFactorReturns(String fileURL, FactorRiskModel rm, Metagroup factorReturns,
      String factorName, DelimitedLine line, int lineNum, int returnColumn) throws DAOProcessingException {
    try {
      final double weight = line.getCellAsDouble(returnColumn);
      if (!isPreProcess_) {
        final RiskfactorGroup rfg = rm.getRiskfactorGroup(factorName);
        factorReturns.addGroup(rfg, weight);
      }
    }
    catch (NumberFormatException e) {
      final String message = "invalid factor weight in returns file: " + line.getCell(returnColumn) + DAOMessages.
          getLineText(lineNum, fileURL);
      handleAxiomaError(message, isPreProcess_, bDebug_);
    }
  }

  /**
   * Parse factor cumulative returns from the next period factor returns file.
   * @param is input stream
   * @param rm factor risk model
   * @throws IOException
   * @throws DAOProcessingException
   */
  private void parseNextPeriodFactorReturns(InputStream is, FactorRiskModel rm) throws IOException,
          DAOProcessingException {
    String fileURL = props_.getProperty("url-next-factor-ret");

    DelimitedLine line = null;
    int lineCount = 1;
    int cumcolumn=-1;

    // Each parse starts from a fresh map, dropping values from any earlier file.
    nextPeriodFactorCumRtn_ = new HashMap<String, Double>();

    LineParser lp = new LineParser(is);
    lp.setDelimiter("|");
    lp.setTextQualifier("\"");

    isDebugEnabled();

    while ((line = lp.getNextLine()) != null) {
      // Line 1 is skipped, line 2 holds the column names and data starts on line 3, so cumcolumn
      // is always set before any data line is read.
      if (lineCount == 2) {
        // second line consists of the column names.
        final String[] cells = line.getCells();

        // parse number columns, check validity
        for(int i=0; i<cells.length; i++) {
          // If the name appears more than once, the last matching column wins.
          if(cells[i].equals("Cumulative Return")) cumcolumn=i;
        }
        if(cumcolumn==-1) {
          preProcessSuccess_ = false;
          handleWarning("Missing 'Cumulative Return' column in " + fileURL);
          // Returning here stops reading the file, so the map stays empty.
          return;
        }
      }
      // Factor name followed by cumulative returns in the 'Cumulative Return' column
      else if (lineCount > 2) {
        String factorName = line.getCellTrim(0);
        String cumrtn = null;
        try {
          cumrtn = line.getCellTrim(cumcolumn);
          // A non-numeric or blank cell only raises a warning. That line is skipped and parsing
          // continues.
          final double weight = Double.parseDouble(cumrtn);
          if (!isPreProcess_) {
            // A factor listed twice keeps the value from its later line.
            nextPeriodFactorCumRtn_.put(factorName, weight);
          }
        }
        catch (NumberFormatException e) {
          String message = "invalid cumulative return in returns file: " + cumrtn +
                                  DAOMessages.getLineText(lineCount, fileURL);
          handleWarning(message);
        }
      }
      lineCount++;
    }
  }

  /**
   * Parse factor cumulative returns from the next period factor returns file for version 3 files.
   * @param is input stream
   * @param rm factor risk model
   * @throws IOException
   * @throws DAOProcessingException
   */
  private void parseNextPeriodFactorReturnsV3(InputStream is, FactorRiskModel rm) throws IOException,
          DAOProcessingException {

    DelimitedLine line = null;
    // Incremented before use, so messages report 1-based line numbers.
    int lineNum = 0;
    boolean inDataSection = false;
    String fileURL = props_.getProperty("url-next-factor-ret");

    nextPeriodFactorCumRtn_ = new HashMap<String, Double>();

    int factorColumn = -1;
    int cumulativeColumn = -1;
    LineParser lp = new LineParser(is);
    lp.setDelimiter("|");
    lp.setTextQualifier("\"");

    while ((line = lp.getNextLine()) != null) {
      lineNum++;

      // Once the first data line is seen, later lines starting with "#" are no longer treated as
      // headers.
      if(!inDataSection && line.getLine().startsWith("#")) { // header section
        String headerItem = line.getCell(0);
        int separator = headerItem.indexOf(":");
        // Header lines have the form "# Name: Value". The value starts two characters after the
        // colon, which skips ": ". For "# Columns: FactorName" this gives headerValue "FactorName"
        // and headerItem "Columns". A header line must contain a colon for these substrings to be
        // valid.
        String headerValue = headerItem.substring(separator+2); // # Name:[space]Value
        // Starts at index 1 to drop the leading "#".
        headerItem = headerItem.substring(1,separator); // Name

        if(headerItem.equals("Columns")) {
          // parse number columns, check validity
          String[] cells = line.getCells();
          // The first cell still holds the whole "# Columns: ..." text, so it is replaced by the
          // value to let column 0 match like the others. For "# Columns: FactorName|Cumulative
          // Return" the factor column becomes 0 and the cumulative column 1.
          cells[0] = headerValue;
          for(int i=0; i<cells.length; i++) {
            if(cells[i].equals("FactorName")) factorColumn = i;
            else if(cells[i].equals("Cumulative Return")) cumulativeColumn = i;
          }

          // A missing FactorName column only warns and parsing continues, while a missing
          // cumulative column ends the parse.
          if(factorColumn<0) {
            preProcessSuccess_ = false;
            handleWarning("FactorName column is missing in factor return file " + fileURL);
          }
          if(cumulativeColumn==-1) {
            handleWarning("Cumulative return column is missing in factor return file " + fileURL);
            return;
          }
        }
      } // end if, header
      else if (line.getNumCells()>0) { // data section
        inDataSection = true;
        findNextPeriodFactorReturnsV3(line, fileURL, factorColumn, cumulativeColumn);
      }
    }
  }

  /**
   * Find the next period cumulative factor return in a data line of a version 3 file.
   * @param line input line
   * @param fileURL file URL
   * @param factorColumn factor column number
   * @param cumulativeColumn cumulative return column number
   * @throws DAOProcessingException
   */
  private void findNextPeriodFactorReturnsV3(DelimitedLine line, String fileURL, int factorColumn, int cumulativeColumn) throws DAOProcessingException {
    // Data lines that come before any Columns header arrive here with -1, and each one is
    // reported.
    if(cumulativeColumn==-1) {
      handleError("Missing cumulative column in file " + fileURL);
    }
    else {
      final String factorName = line.getCellTrim(factorColumn);
      // Blank cumulative cells are skipped without an error.
      if(!line.getCellTrim(cumulativeColumn).equals("")) {
        final double factorcumrtn = line.getCellAsDouble(cumulativeColumn);
        if (!isPreProcess_) {
          nextPeriodFactorCumRtn_.put(factorName, factorcumrtn);
        }
      }
    }
  }

  /**
   * Parse factor hierarchy.
   * @param is input stream
   * @param ws workspace instance
   * @param rm risk model instance
   * @param idPrefix ID prefix
   * @param covarianceDate covariance date
   * @param isPreProcess true if pre process
   * @throws IOException
   */
  private void parseFactorHierarchy(InputStream is, Workspace ws, FactorRiskModel rm,
                                    String idPrefix, Date covarianceDate, boolean isPreProcess)
          throws IOException, DAOProcessingException{
    String fileURL = props_.getProperty("url-hry");
    int lineCount = 1;
    // Both hierarchy formats need exactly three cells per data line. In the old format these are
    // sector, industry group and factor; in the new one they are name, parent and type.
    int numColumns = 3;
    DelimitedLine line = null;
    Metagroup sectors = null;
    Metagroup industryGroups = null;
    Metagroup industries = null;
    boolean newFormat = true;

    LineParser lp = new LineParser(is);
    lp.setDelimiter("|");
    lp.setTextQualifier("\"");

    // Saved before the try so the finally block restores the caller's setting even when parsing
    // throws.
    final boolean origRefCount = workspace_.isReferenceCountOn();
    // disable the ref count feature while building the model to reduce overhead
    workspace_.setReferenceCountOn(false);
    final boolean bDebug = isDebugEnabled();

    try {
      while ((line = lp.getNextLine()) != null) {
        // handle the first line - this file has the date as the 'first line'
        if (lineCount == 1) {
          try {
            final String firstLine = line.getLine();
            // The whole first line is the date and must match the covariance date.
            if (!AxiomaUtilities.getDate(firstLine).equals(covarianceDate)) {
              String message = "The date in hierarchy file is different from the date in covariance file" +
                                      DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e) {
            final String message = DAOMessages.getMessage(1012, line.getCell(0), lineCount,
                fileURL);
            handleAxiomaError(message, isPreProcess, bDebug);
          }
        }
        else if (lineCount == 2) {
          // If file is not of new format then,
          // check for sectors, industry groups, and industries
          if (line.getCellTrim(0).equalsIgnoreCase("Sector")) {
            newFormat = false;
          }
          // Check for hierarchy
          else if (line.getCellTrim(0).equalsIgnoreCase("Name")) {
            newFormat = true;
          }
          else {
            String message = "Invalid hierarchy file format" + DAOMessages.getFileText(fileURL);
            handleAxiomaError(message, isPreProcess, bDebug);
          }
          // If file is not in new format then create the metagroups
          // for sectors, industry groups and industries
          if (!newFormat) {
            // For a prefix "X." these IDs are "X.Sectors", "X.Industry Groups" and "X.Industries".
            final String sectorsID = idPrefix + "Sectors";
            final String industryGroupsID = idPrefix + "Industry Groups";
            final String industriesID = idPrefix + "Industries";
            if (!isPreProcess) {
              // These three metagroups are only created outside pre-process. In pre-process they
              // stay null, which parseOldHierarchyFile tolerates because it dereferences them only
              // when not pre-processing.
              sectors = new Metagroup(ws, sectorsID, null, covarianceDate, false);
              ( (List) createdObjects_).add(sectors);

              industryGroups = new Metagroup(ws, industryGroupsID, null, covarianceDate, false);
              ( (List) createdObjects_).add(industryGroups);
              industries = new Metagroup(ws, industriesID, null, covarianceDate, false);
              ( (List) createdObjects_).add(industries);
            }
            else if(isPreProcess){
              preProceesMetagroupCheck(sectorsID);
              preProceesMetagroupCheck(industryGroupsID);
              preProceesMetagroupCheck(industriesID);
            }
          }
        }
        else if (lineCount > 2) {
          if (!newFormat) { // old format
            // Data lines start on line 3, after the date line and the header line.
            parseOldHierarchyFile(line, numColumns, lineCount, fileURL, ws, rm, idPrefix, sectors, industryGroups,
                                  industries, covarianceDate, isPreProcess);
          }
          else {
            parseNewHierarchyFile(line, numColumns, lineCount, fileURL, ws, rm, idPrefix, covarianceDate, isPreProcess);
          }
        }
        lineCount++;
      }
    }
    finally {
      // always ensure that the reference count feature is set back to its original state
      workspace_.setReferenceCountOn(origRefCount);
    }
  }

  /**
   * Parse hierarchy file in version 3 format.
   * @param is input stream
   * @param ws workspace instance
   * @param rm FactorRiskModel instance
   * @param idPrefix ID prefix
   * @param fileURL file URL
   * @param covarianceDate covariance data
   * @param isPreProcess true if pre process
   * @throws IOException
   * @throws DAOProcessingException
   */
  private void parseFactorHierarchyV3(InputStream is, Workspace ws, FactorRiskModel rm,
          String idPrefix, String fileURL, Date covarianceDate, boolean isPreProcess) throws IOException, DAOProcessingException {

    DelimitedLine line = null;
    int lineNum = 0;
    boolean inDataSection = false;
    int nameColumn = -1;
    int parentColumn = -1;
    int levelColumn = -1;
    LineParser lp = new LineParser(is);
    lp.setDelimiter("|");
    lp.setTextQualifier("\"");

    final boolean bDebug = isDebugEnabled();

    while ((line = lp.getNextLine()) != null) {
      lineNum++;

      // Once the first data line is seen, later lines starting with "#" are read as data, not
      // headers.
      if(!inDataSection && line.getLine().startsWith("#")) { // header section
        String headerItem = line.getCell(0);
        int separator = headerItem.indexOf(":");
        String headerValue = headerItem.substring(separator+2); // # Name:[space]Value
        headerItem = headerItem.substring(1,separator); // Name

        if(headerItem.equals("DataDate")) {
          try {
            if (!AxiomaUtilities.getDate(headerValue).equals(covarianceDate)) {
              String message = "The date in hierarchy file is different from the date in covariance file" +
                                      DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e) {
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(1012, lineNum, fileURL));
          }
        }
        else if(headerItem.equals("Columns")) {
          // parse number columns, check validity
          String[] cells = line.getCells();
          // Same replacement as in the cumulative return file. For "# Columns: Name|Parent|Level"
          // the indices become 0, 1 and 2.
          cells[0] = headerValue;
          for(int i=0; i<cells.length; i++) {
            if(cells[i].equals("Name")) nameColumn = i;
            else if(cells[i].equals("Parent")) parentColumn = i;
            else if(cells[i].equals("Level")) levelColumn = i;
          }

          if(nameColumn<0) {
            preProcessSuccess_ = false;
            handleFatalError("Name column is missing in factor hierarchy file " + fileURL);
          }
          if(parentColumn<0) {
            preProcessSuccess_ = false;
            handleFatalError("Parent column is missing in factor hierarchy file " + fileURL);
          }
        }
      } // end if, header section
      // data section
      else if (line.getNumCells()>0) {
        inDataSection = true;
        // Every column index found in the header must exist in the row. The Level column is
        // optional and only checked when present. With Name at 0 and Parent at 1, a row needs at
        // least two cells.
        if(line.getNumCells() <= nameColumn || line.getNumCells() <= parentColumn || (levelColumn >= 0 && line.getNumCells() <= levelColumn)) {
          preProcessSuccess_ = false;
          handleFatalError("invalid column count in returns file: " + line.getNumCells()
                  + DAOMessages.getLineText(lineNum, fileURL));
        }

        String name = line.getCellTrim(nameColumn);
        String parentName = line.getCellTrim(parentColumn);

        Metagroup typeMG = null;
        // The type metagroup is created only when it does not exist yet. In pre-process it may
        // stay null, and then nothing is added to it.
        if(levelColumn>=0) {
          final String mgTypeName = idPrefix + line.getCellTrim(levelColumn);
          typeMG = ws.getMetagroup(mgTypeName);
          if(typeMG==null) {
            if(!isPreProcess) {
              typeMG = new Metagroup(ws, mgTypeName, null, covarianceDate, false);
              ((List) createdObjects_).add(typeMG);
            }
          }
        }// end if

        if (!isPreProcess) {

          final String levelName = line.getCellTrim(levelColumn);
          // The risk factor group is looked up by the bare name, so this must run before the
          // prefix is added. Metagroup IDs always carry the prefix.
          final RiskfactorGroup rfg = rm.getRiskfactorGroup(name);
          name = idPrefix + name;
          // A name that is a risk factor group is a leaf attached to its parent and type. Any
          // other name becomes a metagroup, created on first sight and reused for later lines.
          if (rfg != null) {
            if(parentName.length()==0) {
              final String message = "Parent name cannot be empty for risk factor group " + name + DAOMessages.getLineText(lineNum, fileURL);
              if(bDebug)debug(message);
              handleError(message);
            }
            parentName = idPrefix + parentName;
            Metagroup parentMG = ws.getMetagroup(parentName);
            if (parentMG == null) {
              parentMG = new Metagroup(ws, parentName, null, covarianceDate, false);
              ( (List) createdObjects_).add(parentMG);
            }
            rfg.setLevelName(levelName);
            // Hierarchy memberships always carry a weight of 1.
            parentMG.addGroup(rfg, 1);
            if(typeMG!=null) typeMG.addGroup(rfg, 1);

          }
          else {
            Metagroup mg = ws.getMetagroup(name);
            if(mg==null) {
                mg = new Metagroup(ws, name, null, covarianceDate, false, levelName);
                ( (List) createdObjects_).add(mg);
            }
            // A metagroup with an empty parent is a root and is only added to its type metagroup.
            if(parentName.length()>0) {
              parentName = idPrefix + parentName;
              Metagroup parentMG = ws.getMetagroup(parentName);
              if (parentMG == null && !isPreProcess) {
                parentMG = new Metagroup(ws, parentName, null, covarianceDate, false);
                ((List) createdObjects_).add(parentMG);
              }
              parentMG.addMetagroup(mg, 1);
            }

            if(typeMG!=null) typeMG.addMetagroup(mg, 1);
          }
        }
      }
    }
  }

  /**
   * This method parses the hierarchy with old format.
   * @param line input line
   * @param numColumns number of columns
   * @param lineCount line number
   * @param fileURL file URL
   * @param ws workspace instance
   * @param rm factor risk model insatnce
   * @param idPrefix name prefix
   * @param sectors sectors metagroup
   * @param industryGroups industry group metagroup
   * @param industries industries metagroup
   * @throws DAOProcessingException
   */
  private void parseOldHierarchyFile(DelimitedLine line, int numColumns, int lineCount, String fileURL,
                                     Workspace ws, FactorRiskModel rm, String idPrefix, Metagroup sectors,
                                     Metagroup industryGroups, Metagroup industries, Date covarianceDate,
                                     boolean isPreProcess) throws DAOProcessingException {
    // Exactly numColumns cells are required. Any other count is fatal and marks pre-processing as
    // failed.
    if (line.getNumCells() != numColumns) {
      preProcessSuccess_ = false;
      handleFatalError("invalid column count in hierarchy file: " + line.getNumCells() +
                              DAOMessages.getLineText(lineCount, fileURL));
    }
    // Old format columns are 0 sector, 1 industry group and 2 factor name.
    String factorName = line.getCellTrim(2);
    RiskfactorGroup rfg = null;
    if (!isPreProcess) {
      rfg = rm.getRiskfactorGroup(factorName);
      // Every factor is also a direct member of the Industries metagroup.
      industries.addGroup(rfg, 1);
      final String industryGroup = line.getCellTrim(1);
      String mgName = idPrefix + industryGroup;
      Metagroup indgpMG = ws.getMetagroup(mgName);
      if (indgpMG == null) {
        indgpMG = new Metagroup(ws, mgName, null, covarianceDate, false);
        ( (List) createdObjects_).add(indgpMG);
      }
      // add the current rfg to indgpMG
      indgpMG.addGroup(rfg, 1);
      // add the indgpMG to industryGroups 'Industry Groups'
      if (!industryGroups.getMetagroups().contains(indgpMG)) {
        industryGroups.addMetagroup(indgpMG, 1);
      }
      String sector = line.getCellTrim(0);
      String sectorName = idPrefix + sector;
      Metagroup sectorMG = ws.getMetagroup(sectorName);
      if (sectorMG == null) {
        sectorMG = new Metagroup(ws, sectorName, null, covarianceDate, false);
        ( (List) createdObjects_).add(sectorMG);
      }
      // add the indgpMG to sectorMG
      if (!sectorMG.getMetagroups().contains(indgpMG)) {
        sectorMG.addMetagroup(indgpMG, 1);
      }
      // add the sectorMG to sectors 'Sectors'
      if (!sectors.getMetagroups().contains(sectorMG)) {
        sectors.addMetagroup(sectorMG, 1);
      }
    }
  }

  /**
   * This method parses the hierarchy with new format.
   * @param line input line
   * @param numColumns number of columns
   * @param lineCount line number
   * @param fileURL file URL
   * @param ws workspace object
   * @param rm factor risk model
   * @param idPrefix id prefix
   * @throws DAOProcessingException
   */
  private void parseNewHierarchyFile(DelimitedLine line, int numColumns, int lineCount, String fileURL,
                                     Workspace ws, FactorRiskModel rm, String idPrefix, Date covarianceDate,
                                     boolean isPreProcess)
          throws DAOProcessingException {
    if (line.getNumCells() != numColumns) {
      preProcessSuccess_ = false;
      handleFatalError("invalid column count in hierarchy file: " + line.getNumCells() +
                              DAOMessages.getLineText(lineCount, fileURL));
    }

    // New format columns are 0 name, 1 parent and 2 type.
    String name = line.getCellTrim(0);
    String parentName = line.getCellTrim(1);
    String mgTypeName = line.getCellTrim(2);

    // Type metagroups are prefixed like all other IDs. A type "Sector" with prefix "X." becomes
    // "X.Sector".
    mgTypeName = idPrefix + mgTypeName;
    Metagroup typeMG = ws.getMetagroup(mgTypeName);
    if(typeMG==null) {
      if (!isPreProcess) {
          typeMG = new Metagroup(ws, mgTypeName, null, covarianceDate, false);
          ((List) createdObjects_).add(typeMG);
      }
      else if(isPreProcess) {
        preProceesMetagroupCheck(mgTypeName);
      }
    }

    if (!isPreProcess) {

      // The lookup uses the bare name and must come before the prefix is added.
      final RiskfactorGroup rfg = rm.getRiskfactorGroup(name);
      name = idPrefix + name;
      if(rfg!=null) {
        if(parentName.trim().equals("")) {
          final String message = "Parent name cannot be empty for risk factor group " + name + DAOMessages.getLineText(lineCount, fileURL);
          debug(message);
          handleError(message);

        }
        parentName = idPrefix + parentName;
        Metagroup parentMG = ws.getMetagroup(parentName);
        if (parentMG == null){
          parentMG = new Metagroup(ws, parentName, null, covarianceDate, false);
          ((List) createdObjects_).add(parentMG);
        }

        parentMG.addGroup(rfg, 1);
        // typeMG is non-null here because, outside pre-process, it was created above when missing.
        typeMG.addGroup(rfg, 1);
      }
      else {
        Metagroup mg = ws.getMetagroup(name);
        if (mg == null) {
          mg = new Metagroup(ws, name, null, covarianceDate, false);
          ( (List) createdObjects_).add(mg);
        }
        if(!parentName.trim().equals("")) {
          parentName = idPrefix + parentName;
          Metagroup parentMG = ws.getMetagroup(parentName);
          if(parentMG == null){
            parentMG = new Metagroup(ws, parentName, null, covarianceDate, false);
            ((List) createdObjects_).add(parentMG);
          }
          parentMG.addMetagroup(mg, 1);
        }
        typeMG.addMetagroup(mg, 1);
      }
    }
  }

}
