package com.bravivex.utilities.io;

import java.io.FileInputStream;
import java.io.FilterReader;
import java.io.IOException;

/**
 * Reads a UTF-8 text file. A leading byte order mark is skipped (a UTF-16 mark selects UTF-16).
 */
public class UTF8Reader extends FilterReader {

    /**
     * @param fileName the path of the file
     * @throws java.io.FileNotFoundException if the file cannot be opened
     * @throws IOException if its first bytes cannot be read
     */
    public UTF8Reader(String fileName) throws IOException {
        super(InputStreamFactory.createAutodetectEncodingInputStreamReader(new FileInputStream(fileName)));
    }
}
