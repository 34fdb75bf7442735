package com.bravivex.portfolioprecision.io;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This utility supports analysis and processing of dropped assets/asset factor exposures that occurred during the data
 * import. Extracts this information from the log output and captures it in a manner that can be viewed by the client.
 */
public class DroppedAssetsLog
{

    /**
     * Provides the reported dropped assets and assets with dropped factor exposures from the log message.
     *
     * @param log
     *            text containing dropped asset information.
     * @param logIdentity
     *            name or identification of the data used to form the log
     * @param date
     *            associated with dropped assets.
     * @return SortedSet of DroppedAssetsInfo's containing the relevant information about dropped assets.
     */

    public static SortedSet<DroppedAssetInfo> getMissingAssetLog(
            final String log, final String logIdentity, final Date date)
    {
        // Null or empty input returns null, not an empty set, so callers must check for null.
        // Non-empty input with no matching lines returns an empty set.
        if ((log == null) || (log.length() == 0))
        {
            return null;
        }
        // Without a date, each info is stamped with the current day.
        Date d = date;
        if (date == null)
        {
            d = new Date();
        }
        String linesep = System.getProperty("line.separator");
        // The platform line separator is used as a regex. Lines joined by any other separator stay
        // in one element, and only one info is built per element.
        String[] logs = log.split(linesep);

        // get errors - errors of interest are code 1000, 1001, 1002, 1003

        Logger LOG = Logger.getLogger(Workspace.class);
        SortedSet<DroppedAssetInfo> droppedAssetInfos = new TreeSet<DroppedAssetInfo>();

        // Without the error-code table, nothing is matched and the set comes back empty.
        if (DAOMessages.ERROR_CODE_NUMBERS != null)
        {
            LOG.info("Setting dropped assets error codes.");

            for (int i = 0; i < logs.length; i++)
            {
                // All four keys must be present. getProperty returns null for a missing key, and
                // contains(null) throws NullPointerException.
                if ((logs[i].contains(DAOMessages.ERROR_CODE_NUMBERS.getProperty("1000")))
                        || (logs[i].contains(DAOMessages.ERROR_CODE_NUMBERS.getProperty("1001")))
                        || (logs[i].contains(DAOMessages.ERROR_CODE_NUMBERS.getProperty("1002")))
                        || (logs[i].contains(DAOMessages.ERROR_CODE_NUMBERS.getProperty("1003"))))
                {
                    DroppedAssetInfo dropinfo = new DroppedAssetInfo(logIdentity, logs[i], d);
                    // The set is ordered by asset id, so a later line for the same asset is
                    // discarded.
                    droppedAssetInfos.add(dropinfo);
                }
            }
        }

        return droppedAssetInfos;
    }

    /**
     * Writes the dropped assets as comma separated rows of asset identifier, file name and line number.
     *
     * @param droppedAssetInfos
     *            the information about the dropped assets.
     * @param fileName
     *            Name of the file that is being written to.
     * @param createNewFile
     *            if true, delete an existing file before writing.
     * @throws IOException
     *             If an error occurs.
     * @return Number of dropped assets
     */
    @SuppressFBWarnings
    public static synchronized int writeDroppedAssetFile(
            final SortedSet<DroppedAssetInfo> droppedAssetInfos, final String fileName, final boolean createNewFile)
            throws IOException
    {
        // Both null checks throw NullPointerException with these messages. Both writers are
        // synchronized on the class, so their appends never interleave within one JVM.
        Preconditions.checkNotNull(droppedAssetInfos, "DroppedAssetsLog's dropped assets Infos cannot be null.");
        Preconditions.checkNotNull(fileName, "DroppedAssetsLog's fileName cannot be null.");

        BufferedWriter missingAssetWriter = null;
        int droppedAssetsCount = 0;
        try
        {
            if (createNewFile)
            {
                // Deleting first makes append false below, so a fresh header is written.
                clearDroppedAssetFile(fileName);
            }
            File outputFile = new File(fileName);
            // If the file already exists, rows are appended without another header. A new file
            // gets the header first.
            boolean append = outputFile.exists();
            missingAssetWriter = new BufferedWriter(new FileWriter(outputFile, append));
            String lineSep = System.getProperty("line.separator");
            if (!append)
            {
                missingAssetWriter.write("\"Asset Identifier\",\"Filename\",\"Line number\"");
                missingAssetWriter.write(lineSep);
            }

            for (DroppedAssetInfo droppedAssetInfo : droppedAssetInfos)
            {
                StringBuffer rowBuf = new StringBuffer();
                rowBuf.append(droppedAssetInfo.getDroppedAssetId());
                rowBuf.append(",");
                // Only the header is quoted. A row for asset "A1" with no file and no line number
                // is written as "A1,,".
                if (droppedAssetInfo.getFileName() != null)
                {
                    rowBuf.append(droppedAssetInfo.getFileName());
                }

                rowBuf.append(",");
                if (droppedAssetInfo.getLineNumber() > -1)
                {
                    rowBuf.append(droppedAssetInfo.getLineNumber());
                }
                String row = rowBuf.toString();
                missingAssetWriter.write(row);
                missingAssetWriter.write(lineSep);
                // An IOException while opening or writing is logged, not thrown, and the count of
                // rows written so far is returned. Only a failure in close() reaches the caller.
                droppedAssetsCount++;
            }
        }
        catch (IOException e1)
        {
            Logger.getLogger(DroppedAssetsLog.class).error(e1);
        }
        finally
        {
            if (missingAssetWriter != null)
            {
                missingAssetWriter.close();
            }
        }
        return droppedAssetsCount;
    }

    /**
     * Writes the date the asset was dropped, the DAO identity that dropped the asset and the asset
     *
     * @param droppedAssetInfos
     *            the information about the dropped assets from the daos.
     * @param fileName
     *            the fully qualified name of the file that contains the dropped asset log information
     * @param writeHeader
     *            indicates whether or not a header should be written to the dropped asset log
     * @param createNewFile
     *            if true, force a new file to be written to.
     */
    @SuppressFBWarnings
    public static synchronized void writeDroppedAssetFileWithDateAndDao(
            final SortedSet<DroppedAssetInfo> droppedAssetInfos, final String fileName, final boolean writeHeader,
            final boolean createNewFile)
    {
        // With nothing to write, the method returns before touching the file, so even
        // createNewFile does not clear it.
        if ((droppedAssetInfos == null) || (droppedAssetInfos.size() == 0))
        {
            return;
        }
        // An IOException is logged and never thrown to the caller.
        try
        {
            if (createNewFile)
            {
                clearDroppedAssetFile(fileName);
            }

            File outputFile = new File(fileName);
            boolean append = outputFile.exists();
            BufferedWriter missingAssetWriter = new BufferedWriter(new FileWriter(outputFile, append));
            try
            {
            String lineSep = System.getProperty("line.separator");

            // A header needs both a new file and writeHeader. An appended file never gets one.
            if (!append && writeHeader)
            {
                missingAssetWriter
                        .write("\"Date\",\"DAO Name\",\"Filename\",\"Line number\",\"Asset Identifier\"");
                missingAssetWriter.write(lineSep);
            }

            for (DroppedAssetInfo droppedAssetInfo : droppedAssetInfos)
            {
                // Unlike writeDroppedAssetFile, this writes the file name and line number raw, so
                // a missing line number shows as -1.
                String row = droppedAssetInfo.getDateAsString() + ","
                        + droppedAssetInfo.getDAOIdentity() + ","
                        + droppedAssetInfo.getFileName()
                        + "," + droppedAssetInfo.getLineNumber() + "," + droppedAssetInfo.getDroppedAssetId();
                missingAssetWriter.write(row);
                missingAssetWriter.write(lineSep);
            }
            }
            finally
            {
                missingAssetWriter.close();
            }
        }
        catch (IOException e1)
        {
            Logger.getLogger(DroppedAssetsLog.class).error(e1);
        }
    }

    private static void clearDroppedAssetFile(final String fileName)
    {
        File file = new File(fileName);
        // The file is only deleted if it exists and is writable. A failed delete is logged at
        // debug level, and the writer then appends to the old file.
        if ((file != null) && file.exists() && file.canWrite())
        {
            if (!file.delete())
            {
                Logger.getLogger(DroppedAssetsLog.class)
                        .debug(
                                String.format(
                                        "Error creating workspace model: Could not delete existing dropped assets file(%s).",
                                        fileName));
            }
        }
    }

}
