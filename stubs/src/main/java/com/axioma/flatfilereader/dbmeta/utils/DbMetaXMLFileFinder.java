/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): locates DbMeta.xml. */
package com.axioma.flatfilereader.dbmeta.utils;

import java.io.File;

/** Finds the DbMeta.xml catalogue of a data directory. */
public final class DbMetaXMLFileFinder {

    /** File name of the catalogue. */
    private static final String FILE_NAME = "DbMeta.xml";

    private DbMetaXMLFileFinder() {
    }

    /**
     * Looks for DbMeta.xml in the given directory, or, when the path is not a directory (for example a
     * file-name prefix such as {@code /data/DbMaster}), in its parent; then in each parent directory in turn.
     *
     * @param path a data directory, or a path inside one
     * @return the nearest DbMeta.xml, or null if there is none
     */
    public static File getDbMetaXMLFile(String path) {
        if (path == null) {
            return null;
        }
        File start = new File(path).getAbsoluteFile();
        for (File dir = start.isDirectory() ? start : start.getParentFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, FILE_NAME);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }
}
