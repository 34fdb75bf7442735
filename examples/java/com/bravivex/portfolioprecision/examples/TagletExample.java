package com.bravivex.portfolioprecision.examples;

import com.bravivex.portfolioprecision.LaTeXDPTaglet;
import com.bravivex.portfolioprecision.LaTeXILTaglet;
import com.sun.javadoc.Doc;
import com.sun.javadoc.ProgramElementDoc;
import com.sun.javadoc.Tag;
import com.sun.tools.doclets.Taglet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Javadoc's part for the LaTeX taglets: registers them, hands each inline tag of a method comment to
 * its taglet and writes the resulting HTML page where javadoc would (package folder/Class.html).
 * The taglets write the formula files (LaTeXILFormula1.tex, ...) and the formula index
 * LaTeXFormulas.txt into the working directory; the pictures the page refers to (.png) are made from
 * them by a later step outside this project.
 * <p>
 * Usage: {@code TagletExample ["comment with {@LaTeXIL ...} and {@LaTeXDP ...} tags"]}
 */
public class TagletExample {

    private static final String PACKAGE = "com.example";
    private static final String CLASS = "Calc";

    /**
     * @param args the comment to render (optional)
     * @throws Exception if the page cannot be written
     */
    public static void main(String[] args) throws Exception {
        Map<String, Taglet> taglets = new HashMap<>();
        LaTeXILTaglet.register(taglets);
        LaTeXDPTaglet.register(taglets);

        String comment = args.length > 0 ? args[0]
                : "Doubles <code>x</code>: {@LaTeXIL y = 2x}, so {@LaTeXDP \\|y\\| = \\sqrt<-2->[4x^2]}";
        ProgramElementDoc holder = new ProgramElementDoc() {
            @Override
            public String toString() {
                return PACKAGE + "." + CLASS + ".twice(double)";
            }
        };

        // Inline tags as javadoc finds them; the taglets' formulas use [] for braces.
        Matcher m = Pattern.compile("\\{@(\\w+)\\s+([^}]*)\\}").matcher(comment);
        StringBuffer html = new StringBuffer("<html><body><h3>twice(double)</h3>\n<div>");
        while (m.find()) {
            Taglet taglet = taglets.get(m.group(1));
            String text = taglet == null ? m.group() : taglet.toString(new ExampleTag(m.group(2), holder));
            m.appendReplacement(html, Matcher.quoteReplacement(text));
        }
        m.appendTail(html).append("</div></body></html>\n");

        File page = new File(PACKAGE.replace('.', File.separatorChar), CLASS + ".html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Formula index LaTeXFormulas.txt:");
        System.out.print(new String(Files.readAllBytes(new File("LaTeXFormulas.txt").toPath()), StandardCharsets.UTF_8));
        System.out.println("Page " + page + ":");
        System.out.print(html);
    }

    /** One occurrence of an inline tag. */
    private static final class ExampleTag implements Tag {
        private final String text_;
        private final Doc holder_;

        ExampleTag(String text, Doc holder) {
            text_ = text;
            holder_ = holder;
        }

        @Override
        public String text() {
            return text_;
        }

        @Override
        public Doc holder() {
            return holder_;
        }
    }
}
