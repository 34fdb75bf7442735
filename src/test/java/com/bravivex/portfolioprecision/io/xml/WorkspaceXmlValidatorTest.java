/*
 * Runs XmlValidator on streams and SchemaValidator on urls against rich.xml and a broken copy of
 * it. The broken copy has an unknown BOGUS element and no name on WORKSPACE, and both validators
 * must count exactly those two errors. A truncated document and a workspace checked as a strategy
 * must also fail.
 */
package com.bravivex.portfolioprecision.io.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkspaceXmlValidatorTest {

    private static final Logger LOG = Logger.getLogger(WorkspaceXmlValidatorTest.class);

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** Both validators pass a good workspace and count the errors of one the schemas reject. */
    @Test
    public void validatesGoodAndRejectsBad() throws Exception {
        // Read as text so the broken variant can be made by string replacement.
        String good = new String(Files.readAllBytes(new File(getClass().getResource("/wsxml/rich.xml").toURI()).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(new XmlValidator(LOG).validateWorkspace(in(good)));
        // an unknown section and a WORKSPACE without its required name
        String bad = good.replace("<STRATEGIES>", "<BOGUS/><STRATEGIES>").replace(" name=\"Rich\"", "");
        XmlValidator xv = new XmlValidator(LOG);
        assertFalse(xv.validateWorkspace(in(bad)));
        // One error each for the BOGUS element and the missing name.
        assertEquals(2, xv.getErrorCount());
        // The first 300 characters do not form a complete document, so validation fails.
        assertFalse(new XmlValidator(LOG).validateWorkspace(in(good.substring(0, 300))));
        // a workspace is no strategy document
        assertFalse(new XmlValidator(LOG).validateStrategy(in(good)));

        // Reused for the bad file below. Its count is 0 after the good file, so the 2 there are
        // the bad file's own errors.
        SchemaValidator sv = new SchemaValidator(LOG);
        sv.validateWorkspace(getClass().getResource("/wsxml/rich.xml"));
        assertEquals(0, sv.getErrorCount());
        File f = tmp_.newFile("bad.xml");
        Files.write(f.toPath(), bad.getBytes(StandardCharsets.UTF_8));
        sv.validateWorkspace(f.toURI().toURL());
        assertEquals(2, sv.getErrorCount());
    }

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
