package com.bravivex.portfolioprecision.io;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This utility supports analysis and processing of dropped asset information from the log output.
 */
public class DroppedAssetInfo implements Comparable<DroppedAssetInfo>
{
    private String droppedAsset_;
    private String daoId_;
    private String dateAsString_;

    /**
     * -1 stands for "no line number". The writers test for a value greater than -1 before printing
     * it.
     */
    private int droppedLineNumber_ = -1;
    /**
     * This starts empty rather than null, so it stays "" when the log line names no file.
     */
    private String filename_ = "";

    /**
     * SimpleDateFormat is not thread-safe. This instance belongs to one object and is only used in
     * the constructor.
     */
    private final SimpleDateFormat isodateformat_ = new SimpleDateFormat("yyyy-MM-dd");


    /**
     *
     * @param daoId
     *            used to identify the data where the asset was dropped or removed.
     * @param log
     *            used to indicate the dropped asset, language, line number
     * @param date
     *            is used to indicate if the asset is removed from this period because only the previous period exists.
     */
    DroppedAssetInfo(final String daoId, final String log, final Date date)
    {
        int lastindex = log.indexOf(',');
        // The +2 skips the colon and the single space after it, so the asset id starts at the next
        // character.
        int startindex = log.indexOf(':') + 2;
        String templog = log.substring(startindex);
        // The asset id ends at whichever comes first, a space or a comma. If one of them is
        // missing, the other one is used. If both are missing, indexOf gives -1, and the next step
        // falls back to the rest of the line.
        lastindex = templog.indexOf(',') < 0 || (templog.indexOf(' ') > -1 && templog.indexOf(' ') < templog.indexOf(','))
            ? templog.indexOf(' ') : templog.indexOf(',');
        // only occurs if in last spot filename is provided
        lastindex = lastindex < 0 ? templog.length() : lastindex;
        // the end index is exclusive, so the delimiter is left out
        droppedAsset_ = log.substring(startindex, startindex + lastindex);
        // get line number if exists
        lastindex = templog.indexOf(' ');
        // A space after the id means a "line N " part must follow. If the number has no space
        // after it, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        // Non-digits there throw NumberFormatException.
        if (lastindex > 0)
        {
            templog = templog.substring(templog.indexOf("line") + "line".length() + 1);
            lastindex = templog.indexOf(' ');
            droppedLineNumber_ = Integer.parseInt(templog.substring(0, lastindex));

        }

        // The file name is everything after "file " up to the end of the line.
        if (templog.indexOf("file") > -1)
        {
            filename_ = templog.substring(templog.indexOf("file") + "file".length() + 1);
        }
        daoId_ = daoId;
        // The date is stored as text with a four-digit year and two-digit month and day. The
        // timezone is the JVM default.
        dateAsString_ = isodateformat_.format(date);

    }

    /**
     * Get the identity of the Data Object from which the asset was dropped
     *
     * @return the identity.
     */
    public String getDAOIdentity()
    {
        return daoId_;
    }

    /**
     * If an error occured from parsing a file, get the name
     *
     * @return the Name of the file from which the asset was dropped
     */
    public String getFileName()
    {
        return filename_;
    }

    /**
     * Get the identity of the asset dropped
     *
     * @return the identity of the asset dropped.
     */
    public String getDroppedAssetId()
    {
        return droppedAsset_;
    }

    /**
     * Get the date from which the asset was dropped in ISO8601 form as YYYY-MM-DD
     *
     * @return the date on which the asset was dropped.
     */
    public String getDateAsString()
    {
        return dateAsString_;
    }

    /**
     * If available, the line number where the asset was dropped
     *
     * @return the number of the line or -1 for indicating no line number if line number is not relevant.
     */
    public int getLineNumber()
    {
        return droppedLineNumber_;
    }

    /**
     * Compare the DroppedAssetInfo's and order them by asset identifier.
     *
     * @param otherDroppedAssetInfo
     *            the dropped asset info to compare with
     *
     * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the
     *         specified object.
     *
     */
    @SuppressFBWarnings
    @Override
    public int compareTo(final DroppedAssetInfo otherDroppedAssetInfo)
    {

        // The order depends on the asset id alone. A TreeSet therefore treats two infos with the
        // same id as duplicates and keeps only the first.
        return getDroppedAssetId().compareTo(otherDroppedAssetInfo.getDroppedAssetId());
    }
}
