/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): debug dump of a Portfolio as
 * XML. */
package com.bravivex.portfolioprecision2;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes a Portfolio's asset data as XML, for debugging; nothing reads the file back.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * @param folio the portfolio
     * @param fileName the file written
     * @throws PortfolioException when the file cannot be written
     */
    public static void printXML(Portfolio folio, String fileName) {
        try (PrintWriter w = new PrintWriter(fileName, StandardCharsets.UTF_8.name())) {
            w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            w.println("<Portfolio>");
            for (Asset a : folio.getAssets()) {
                w.println("  <Asset id=\"" + escape(a.getID()) + "\" initialHoldings=\"" + a.getInitialHoldings()
                        + "\" price=\"" + a.getPrice() + "\" alpha=\"" + a.getAlpha() + "\" lotSize=\""
                        + a.getLotSize() + "\" optimizedHoldings=\"" + a.getOptimizedHoldings() + "\"/>");
            }
            w.println("</Portfolio>");
            if (w.checkError()) {
                throw new PortfolioException("Error writing " + fileName);
            }
        } catch (IOException ex) {
            throw new PortfolioException("Cannot write " + fileName + ": " + ex.getMessage());
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
