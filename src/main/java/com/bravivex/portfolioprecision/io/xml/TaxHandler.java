/*
 * Collects one account's tax settings while a TAX element is parsed. The POLICY, RATES and GAINS
 * child elements overwrite fields that start at Account.Defaults values, with gains and losses
 * starting at zero, and the getters expose the result once parsing is done. Reaching the end of
 * TAX hands control back through resetHandler. writeTaxInfo writes the same three child elements
 * from an Account, using the attribute names that startElement reads.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.TaxCode;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for the tax policy & gains data
 */
class TaxHandler extends WorkspaceElementHandler {
    /**
     * These defaults survive for any element or attribute that is absent or fails to parse.
     */
    private double               stRate   = Account.Defaults.TAX_RATE_SHORT_TERM;
    private double               ltRate   = Account.Defaults.TAX_RATE_LONG_TERM;
    private double               stGain   = 0.0;  // initial gains losses
    private double               ltGain   = 0.0;
    private double               stLoss   = 0.0;
    private double               ltLoss   = 0.0;
    /**
     * Day counts are parsed as doubles and truncated by the getters, so short-term-days="30.9"
     * gives 30.
     */
    private double               stDays   = Account.Defaults.SHORT_TERM_DAYS;
    private double               washDays = Account.Defaults.WASH_DAYS; 
    private boolean              washesPolicyDisallow = Account.Defaults.DISALLOW_WASHES;
    private Account.LotSelection lotSelection         = Account.Defaults.LOT_SELECTION; 
   
    TaxHandler(BaseHandler wh) {
        super(wh);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes atts) throws SAXException
    {
        if (qName.equals("POLICY")) {
            try {
                // The two values are parsed in order, so if short-term-days is not a number the
                // exception skips wash-days, which keeps its previous value.
                stDays  = Double.parseDouble(atts.getValue("short-term-days"));
                washDays = Double.parseDouble(atts.getValue("wash-days"));
            } catch (NumberFormatException nfe) {
                handleError(nfe.getMessage());
            }
            String washPolicy = atts.getValue("washes-policy");
            if (washPolicy != null) {
                // The comparison is exact and case-sensitive: "DISALLOW" gives true, while
                // "disallow" or "ALLOW" gives false; a missing attribute keeps the default.
                this.washesPolicyDisallow = washPolicy.equals("DISALLOW");    
            }
            String lotSelectionName = atts.getValue("lot-selection");
            if (lotSelectionName != null) {
                // valueOf needs the exact enum constant name; any other name throws
                // IllegalArgumentException, which is not caught here.
                lotSelection = Account.LotSelection.valueOf(lotSelectionName);
            }
        } else if (qName.equals("RATES")) {
            try {
                // A bad short-term rate skips the long-term rate too, leaving it at its default.
                stRate = Double.parseDouble(atts.getValue("short-term-taxrate"));
                ltRate = Double.parseDouble(atts.getValue("long-term-taxrate"));
            } catch (NumberFormatException nfe) {
                handleError(nfe.getMessage());
            }
        } else if (qName.equals("GAINS")) {
            try {
                // Parsed in the order short-term gain, long-term gain, short-term loss, long-term
                // loss; a parse failure keeps the value in effect for the failing field and every
                // field after it.
                stGain = Double.parseDouble(atts.getValue("short-term-gain"));
                ltGain = Double.parseDouble(atts.getValue("long-term-gain"));
                stLoss = Double.parseDouble(atts.getValue("short-term-loss"));
                ltLoss = Double.parseDouble(atts.getValue("long-term-loss"));
            } catch (NumberFormatException nfe) {
                handleError(nfe.getMessage());
            }
        }
    }
    
    @Override
    public void endElement(String namespaceURI, String localName,
                           String qName)  
    {
        // The child elements carry only attributes, so closing TAX is the only end event that
        // needs handling.
        if (qName.equals("TAX")) {
           super.resetHandler();
        }
    }
    
    public double getShortTermGain() { return stGain; }
    public double getShortTermLoss() { return stLoss; }
    public double getLongTermGain() { return ltGain; }
    public double getLongTermLoss() { return ltLoss; }
    public double getShortTermRate() { return stRate; }
    public double getLongTermRate() { return ltRate; }
    /**
     * The cast truncates toward zero, so a stored 45.7 is returned as 45.
     */
    public int    getShortTermDays() { return (int) stDays; }
    public int    getWashDays() { return (int) washDays; }
    public boolean isWashPolicyDisallow() { return washesPolicyDisallow; }
    public Account.LotSelection getLotSelection() { return lotSelection; }
    
    /**
     * Writes TAX holding three self-closed children: RATES from the account's tax code, POLICY
     * with day counts and wash and lot settings, and GAINS with the initial realized gains and
     * losses.
     */
    static void writeTaxInfo(Account a, IndentedWriter iw)
    throws IOException
    {
        iw.writeIndents();
        iw.write("<"); iw.write("TAX"); iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        iw.writeIndents(); iw.write("<"); iw.write("RATES");
        TaxCode tc = a.getTaxCode();
        WorkspaceWriter.writeAttribute("long-term-taxrate", tc.getTaxRateLongTerm(), iw);
        WorkspaceWriter.writeAttribute("short-term-taxrate", tc.getTaxRateShortTerm(), iw);
        iw.write("/>"); iw.write(WorkspaceWriter.NEWLINE);
        iw.writeIndents(); iw.write("<"); iw.write("POLICY");
        // The short-term day count is taken from the tax code as of the workspace date, so the
        // value written can depend on that date.
        WorkspaceWriter.writeAttribute("short-term-days",tc.getShortTermDays(a.getWorkspace().getDate()), iw);
        WorkspaceWriter.writeAttribute("wash-days",tc.getWashDays(), iw);
        // washes-policy is written for both settings, with ALLOW for false, so the reader never
        // has to fall back to its default.
        if (a.getDisallowWashes() ) {  // the attribute is written for both policies
            WorkspaceWriter.writeAttribute("washes-policy","DISALLOW",iw);
        } else {
            WorkspaceWriter.writeAttribute("washes-policy","ALLOW",iw);
        }
        WorkspaceWriter.writeAttribute("lot-selection",a.getLotSelection(),iw);
        iw.write("/>"); iw.write(WorkspaceWriter.NEWLINE);
        iw.writeIndents(); iw.write("<"); iw.write("GAINS");
        TaxCode.TaxGainLossInfo gl = a.getInitialRealizedGainsLosses();
        WorkspaceWriter.writeAttribute("long-term-gain", gl.getTaxLongTermGains(), iw);
        WorkspaceWriter.writeAttribute("short-term-gain", gl.getTaxShortTermGains(), iw);
        WorkspaceWriter.writeAttribute("long-term-loss", gl.getTaxLongTermLosses(), iw);
        WorkspaceWriter.writeAttribute("short-term-loss", gl.getTaxShortTermLosses(), iw);
        iw.write("/>"); iw.write(WorkspaceWriter.NEWLINE);
        iw.removeIndent();
        iw.writeIndents(); iw.write("</"); iw.write("TAX"); iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }
}
