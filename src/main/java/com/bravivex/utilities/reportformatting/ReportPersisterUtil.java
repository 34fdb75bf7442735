package com.bravivex.utilities.reportformatting;

import java.io.File;
import java.io.IOException;

/**
 * Chooses the file a report is saved to.
 */
public final class ReportPersisterUtil {

    private ReportPersisterUtil() {
    }

    /**
     * Creates the missing parent directories and returns the requested file, or, if that file
     * exists and cannot be written (for example while another program has it open), the first
     * free sibling "name (1).ext", "name (2).ext", ...
     *
     * @param requested the file wanted
     * @return the file to write
     * @throws IOException if the parent directory cannot be created
     */
    public static File fileToSave(File requested) throws IOException {
        File parent = requested.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create directory " + parent);
        }
        if (!requested.exists() || requested.canWrite()) {
            return requested;
        }
        String name = requested.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File candidate;
        int n = 1;
        do {
            candidate = new File(parent, stem + " (" + n++ + ")" + extension);
        } while (candidate.exists());
        return candidate;
    }
}
