package com.bravivex.utilities.txt;

import com.bravivex.utilities.io.InputStreamFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads a delimited text file line by line. Every physical line is returned, blank lines
 * included, as a {@link DelimitedLine}. The delimiter is "," until set, there is no text qualifier
 * until set, and empty trailing cells are dropped unless asked to keep them.
 */
public class LineParser {

    private final InputStream in_;
    private final String charsetName_;
    private final TextNumberFormat numberFormat_;
    private BufferedReader reader_;
    private String delimiter_ = ",";
    private String textQualifier_;
    private boolean includeEmptyTrailingFields_;
    private int lineNumber_;

    /**
     * Reads UTF-8 text (or the encoding of a byte order mark) with numbers in the US format.
     *
     * @param in the text
     */
    public LineParser(InputStream in) {
        this(in, null, null);
    }

    /**
     * @param in the text
     * @param charsetName the encoding; null for UTF-8, or the encoding of a byte order mark
     * @param numberFormat a {@code number-format} value such as "1234,56 or 1.234,56"; null or an
     *            unknown value gives "1234.56 or 1,234.56"
     */
    public LineParser(InputStream in, String charsetName, String numberFormat) {
        in_ = in;
        charsetName_ = charsetName;
        numberFormat_ = TextNumberFormat.forLabel(numberFormat);
    }

    /**
     * @param delimiter the delimiter, taken literally
     */
    public void setDelimiter(String delimiter) {
        delimiter_ = delimiter;
    }

    /**
     * @param textQualifier the text qualifier, null or empty for none
     */
    public void setTextQualifier(String textQualifier) {
        textQualifier_ = textQualifier;
    }

    /**
     * @return the text qualifier, null if none was set
     */
    public String getTextQualifier() {
        return textQualifier_;
    }

    /**
     * @param include true to keep empty cells at the end of a line, so that cell indices match the
     *            header columns
     */
    public void setIncludeEmptyTrailingFields(boolean include) {
        includeEmptyTrailingFields_ = include;
    }

    /**
     * @return the next line, or null at the end of the text
     * @throws IOException if the text cannot be read
     */
    public DelimitedLine getNextLine() throws IOException {
        return getNextLine(false);
    }

    /**
     * @param keepQualifiers true to keep the text qualifier characters in the cells
     * @return the next line, or null at the end of the text
     * @throws IOException if the text cannot be read
     */
    public DelimitedLine getNextLine(boolean keepQualifiers) throws IOException {
        if (reader_ == null) {
            reader_ = new BufferedReader(charsetName_ == null ? InputStreamFactory.createAutodetectEncodingInputStreamReader(in_)
                    : new InputStreamReader(in_, Charset.forName(charsetName_)));
        }
        String line = reader_.readLine();
        if (line == null) {
            return null;
        }
        lineNumber_++;
        return new DelimitedLine(line, delimiter_, textQualifier_, includeEmptyTrailingFields_,
                numberFormat_.getGroupingSeparators(), numberFormat_.getDecimalSeparator(), keepQualifiers);
    }

    /**
     * @return the 1-based number of the line last returned; 0 before the first
     */
    public int getLineNumber() {
        return lineNumber_;
    }
}
