/*
 * Writes a map of report tables into one HSSF (.xls) workbook, with one sheet per map entry named
 * by the report's short name. persist first lets ReportPersisterUtil settle the target file, fills
 * each sheet row by row through exportLine, then writes the workbook and closes the stream.
 * getFileName returns the target file, which after persist is the file ReportPersisterUtil
 * returned.
 */
package com.bravivex.portfolioprecision.job.reports;

import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.ReportName;
import com.bravivex.utilities.reportformatting.ReportPersisterUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Persist report to xls file
 */

public class XLSPersister implements ReportPersister {

  private static final Logger log = Logger.getLogger(XLSPersister.class);

  private File fileToSave;
  /**
   * Keys give the sheet names. Each String[] is one row, and the first row of each list is written
   * as a header.
   */
  private Map<ReportName, List<String[]>> reportsData;

  public XLSPersister (File fileToSave, Map <ReportName, List<String[]>> reportsData){
    this.fileToSave=fileToSave;
    this.reportsData=reportsData;

  }

  @Override
  public void persist () throws IOException {

    HSSFWorkbook workBook = new HSSFWorkbook();

    fileToSave=ReportPersisterUtil.fileToSave(fileToSave);

    for (Map.Entry<ReportName, List <String[]>> reportData : reportsData.entrySet()) {
      String sheetName = reportData.getKey().getShortName();
      List<String[]> content = reportData.getValue();
      try {

        // POI rejects duplicate or invalid sheet names with an exception; that sheet is then
        // logged and skipped, and the rest of the workbook is still written.
        HSSFSheet sheet = workBook.createSheet(sheetName);

        for (int row = 0; row < content.size(); row++) {

          String[] contentLine = content.get(row);

          HSSFRow hssfrow = sheet.createRow(row);

          exportLine(row, contentLine, hssfrow);

        }

      }  catch (Exception e) {
        log.error("Error persisting report sheet: \""+sheetName+"\". Error message:"+e.getMessage());
      }

    }

    FileOutputStream stream = new FileOutputStream(fileToSave);

    try {

      workBook.write(stream);

    } finally {

      // Closed in finally so the file handle is released even when writing fails; the IOException
      // still propagates to the caller.
      stream.close();

    }
  }

  private void exportLine(int row, String[] contentLine, HSSFRow hssfrow) {

    for (int col = 0; col < contentLine.length; col++) {

      String cellValue = contentLine[col];

      HSSFCell cell = hssfrow.createCell(col);

      // A null value leaves the created cell empty.
      if (cellValue!=null) {

        // Row 0 is always stored as text, so a header that looks numeric stays a label.
        if (row==0) {

          // update header
          cell.setCellValue(new HSSFRichTextString(cellValue));

        } else {

          try {

            // Other rows become numeric cells when parseable, e.g. "12.5" is stored as the number
            // 12.5, while "n/a" throws and is kept as text.
            cell.setCellValue(Double.parseDouble(cellValue));

          } catch (NumberFormatException e) {

            cell.setCellValue(new HSSFRichTextString(cellValue));
          }
        }
      }
    }
  }

  @Override
  public File getFileName () {
    return fileToSave;
  }

}
