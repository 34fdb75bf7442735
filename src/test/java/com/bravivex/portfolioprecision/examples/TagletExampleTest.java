/*
 * Runs TagletExample in a child JVM whose working directory is a temporary folder, feeding it one
 * comment text with two inline formulas and one display formula. It then checks the .tex file
 * written for each formula, the LaTeXFormulas.txt index, and the generated HTML page, where each
 * formula is replaced by its image.
 */
package com.bravivex.portfolioprecision.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagletExampleTest {

    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** The taglets write into the working directory, so the example runs in its own JVM in a temporary folder. */
    @Test
    public void tagletsWriteFormulasIndexAndHtml() throws Exception {
        File dir = tmp_.getRoot();
        // The child uses the running JVM's java binary and classpath; its combined output goes to
        // out.txt in the folder.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TagletExample.class.getName(),
                "a {@LaTeXIL x_<-i->^2} b {@LaTeXDP [a]<-b->} c {@LaTeXIL y}")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        assertEquals(0, p.waitFor());
        // Formulas are numbered in the order they appear, across both kinds: 1 inline, 2 display,
        // 3 inline. As the expected text shows, <-i-> is written as [i] and [a] as {a}.
        assertEquals("$x_[i]^2$\n", Files.readString(new File(dir, "LaTeXILFormula1.tex").toPath()));
        assertEquals("\\[{a}[b]\\]\n", Files.readString(new File(dir, "LaTeXDPFormula2.tex").toPath()));
        assertEquals("com/example\tLaTeXILFormula1\ncom/example\tLaTeXDPFormula2\ncom/example\tLaTeXILFormula3\n",
                Files.readString(new File(dir, "LaTeXFormulas.txt").toPath()));
        String html = Files.readString(new File(dir, "com/example/Calc.html").toPath());
        // The display formula sits in a blockquote, while the inline ones stay in the running
        // text.
        assertTrue(html, html.contains("a <img src=\"LaTeXILFormula1.png\"> b <blockquote><img src=\"LaTeXDPFormula2.png\"></blockquote> c <img src=\"LaTeXILFormula3.png\">"));
    }
}
