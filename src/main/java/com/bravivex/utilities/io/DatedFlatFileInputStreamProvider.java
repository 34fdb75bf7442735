package com.bravivex.utilities.io;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Picks one date's data out of a delimited file that holds data for many dates. After the top lines
 * to ignore, each line starts with its date (in the given date format) followed by the delimiter
 * and the line's data, e.g. {@code 20240131,IBM,100}. The date used is the latest one on or before
 * the workspace date and at most the look-back days before it. The stream returned holds that
 * date's lines, in file order and without their date field. Lines whose first field is not a date
 * are skipped. The lines of one date are expected to be next to each other, so that the file's
 * line numbers continue from {@link #getStartingLineNumber()}.
 */
public class DatedFlatFileInputStreamProvider {

    private final String delimiter_;
    private final int lookBackDays_;
    private final int ignoreTopLines_;
    private final SimpleDateFormat dateFormat_;
    private final Date workspaceDate_;
    private int startingLineNumber_;
    private Date date_;
    private final StringBuilder warnings_ = new StringBuilder();

    /** One dated line of the file: its line number, its date and the text after the date field. */
    private record DatedLine(int number, LocalDate day, String rest) {
    }

    /**
     * @param delimiter the cell delimiter; null means ","
     * @param lookBackDays how many days before the workspace date a date may lie
     * @param ignoreTopLines the number of leading lines that hold no data
     * @param dateFormat the format of the date field
     * @param workspaceDate the date the data is wanted for
     */
    public DatedFlatFileInputStreamProvider(String delimiter, int lookBackDays, int ignoreTopLines,
            SimpleDateFormat dateFormat, Date workspaceDate) {
        delimiter_ = delimiter == null || delimiter.isEmpty() ? "," : delimiter;
        lookBackDays_ = lookBackDays;
        ignoreTopLines_ = ignoreTopLines;
        dateFormat_ = (SimpleDateFormat) dateFormat.clone();
        dateFormat_.setLenient(false);
        workspaceDate_ = workspaceDate;
        startingLineNumber_ = ignoreTopLines;
    }

    /**
     * Reads the file named by a property and returns the lines of the date picked.
     *
     * @param props the properties holding the location and any HTTP settings
     * @param urlPropertyKey the key of the location property
     * @return the lines of the date picked, without their date field, as UTF-8 text
     * @throws IOException if the file cannot be read or holds no date within the look-back days
     */
    public InputStream getInputStream(Properties props, String urlPropertyKey) throws IOException {
        LocalDate wanted = toDay(workspaceDate_ == null ? new Date() : workspaceDate_);
        LocalDate earliest = wanted.minusDays(lookBackDays_);
        warnings_.setLength(0);
        List<DatedLine> dated = new ArrayList<DatedLine>();
        LocalDate best = null;
        int lineNumber = 0;
        int undated = 0;
        try (BufferedReader reader = new BufferedReader(InputStreamFactory.createAutodetectEncodingInputStreamReader(
                InputStreamFactory.createAutoDetectCompressionInputStream(props, urlPropertyKey)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (lineNumber <= ignoreTopLines_ || line.trim().isEmpty()) {
                    continue;
                }
                int cut = line.indexOf(delimiter_);
                Date date = parseDate(cut < 0 ? line : line.substring(0, cut));
                if (date == null) {
                    undated++;
                    continue;
                }
                LocalDate day = toDay(date);
                String rest = cut < 0 ? "" : line.substring(cut + delimiter_.length());
                dated.add(new DatedLine(lineNumber, day, rest));
                if (!day.isAfter(wanted) && !day.isBefore(earliest) && (best == null || day.isAfter(best))) {
                    best = day;
                }
            }
        }
        String location = props.getProperty(urlPropertyKey);
        if (best == null) {
            throw new IOException("no data dated between " + earliest + " and " + wanted + " in " + location);
        }
        StringBuilder text = new StringBuilder();
        startingLineNumber_ = -1;
        for (DatedLine entry : dated) {
            if (best.equals(entry.day())) {
                if (startingLineNumber_ < 0) {
                    startingLineNumber_ = entry.number() - 1;
                }
                text.append(entry.rest()).append('\n');
            }
        }
        date_ = Date.from(best.atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (best.isBefore(wanted)) {
            warn("no data dated " + wanted + " in " + location + "; the data dated " + best + " was used");
        }
        if (undated > 0) {
            warn(undated + " line(s) without a valid date in " + location + " were skipped");
        }
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the file line number just before the first line returned; the top lines to ignore
     *         before any stream was opened
     */
    public int getStartingLineNumber() {
        return startingLineNumber_;
    }

    /**
     * @return the date picked, at the start of that day, or null before a stream was opened
     */
    public Date getDate() {
        return date_;
    }

    /**
     * @return the warnings of the last {@link #getInputStream(Properties, String)}, one per line;
     *         empty if there are none
     */
    public String getWarnings() {
        return warnings_.toString();
    }

    private void warn(String message) {
        if (warnings_.length() > 0) {
            warnings_.append(System.lineSeparator());
        }
        warnings_.append(message);
    }

    private Date parseDate(String field) {
        String text = field.trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        ParsePosition position = new ParsePosition(0);
        Date date = dateFormat_.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
