package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Loads the workspace files of src/test/resources/daovendor, in which ${dir} names that folder.
 */
final class DaoVendorLoader {

    private DaoVendorLoader() {
    }

    /**
     * Loads a workspace file as XmlSolve does; given replacements (pairs of old and new text), the
     * file's text with them is loaded instead.
     */
    static Workspace load(String name, ProcessingInfo pi, String... replacements) throws Exception {
        URL url = DaoVendorLoader.class.getResource("/daovendor/" + name);
        Properties params = new Properties();
        params.setProperty("dir", new URL(url, ".").toString());
        WorkspaceReader wsr = new WorkspaceReader(false);
        if (replacements.length == 0) {
            wsr.loadWorkspace(url, pi, params);
        } else {
            String xml = IOUtils.toString(url, StandardCharsets.UTF_8);
            for (int i = 0; i < replacements.length; i += 2) {
                xml = xml.replace(replacements[i], replacements[i + 1]);
            }
            wsr.loadWorkspace(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), pi, params);
        }
        return wsr.getWorkspace();
    }

    /**
     * Loads a workspace file with replacements that make it fail; the workspace left behind is
     * destroyed.
     *
     * @return the failure
     */
    static RuntimeException loadFails(String name, String wsName, String... replacements) throws Exception {
        try {
            load(name, new ProcessingInfo(), replacements);
        } catch (RuntimeException e) {
            return e;
        } finally {
            Workspace ws = Workspace.getInstance(wsName);
            if (ws != null) {
                ws.destroy();
            }
        }
        throw new AssertionError(name + " loaded");
    }
}
