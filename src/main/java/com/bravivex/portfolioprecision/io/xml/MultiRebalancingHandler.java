/*
 * Reads and writes the MULTI_REBALANCING element of the workspace XML. During parsing,
 * setAttributes records the id and creates a fresh solution handler. The ACCOUNT_GROUPS tag then
 * builds the MultiRebalancing, and the reference tags attach existing workspace accounts and
 * groups to it. MULTI_SOLUTION loads the objective figures. Each SOLUTION tag records its target
 * and passes the following events to the solution handler, and addSolution attaches final holdings
 * to the target that the most recent SOLUTION named. The static writer emits the same structure in
 * the order the reader relies on.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.optimization.MultiRebalancing;
import com.bravivex.portfolioprecision.optimization.MultiRebalancingSolution;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class MultiRebalancingHandler extends RebalancingBaseHandler {

    /**
     * The rebalancing is created when this tag opens, and on write the account and group
     * references are wrapped inside it, so reference elements always follow it.
     */
    static final String ACCOUNT_GROUPS = "ACCOUNT_GROUPS";
    /**
     * Recreated in setAttributes, so it exists only after the opening tag's attributes are
     * processed; the MULTI_SOLUTION and SOLUTION branches dereference it.
     */
    private QualSolutionHandler solutionHandler;
    /**
     * Target of the current SOLUTION element, overwritten by every SOLUTION tag; an absent
     * attribute gives null, so a SOLUTION with no references clears both.
     */
    private String accName_, accGrpName_;

    static final class Attribute {
        static final String NAME = "name";
        static final String MULTI_REBALANCING_ID = "multi-rebalancing-id";
        static final String BEST_OBJECTIVE_BOUND = "best-objective-bound";
        static final String BEST_OBJECTIVE_VALUE_WITH_PENALTY = "best-objective-value-with-penalty";

        private Attribute() {
        }
    }

    MultiRebalancingHandler(BaseHandler bh) {
        super(bh);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Only the closing MULTI_REBALANCING tag hands control back to the parent; all other end
        // tags inside the element are ignored here.
        if (qName.equals("MULTI_REBALANCING")) {
            super.resetHandler();
        }
    }

    /**
     * Picks the target by precedence: an account name wins over a group name, and with neither the
     * holdings go to the solution as a whole. Names are looked up in the workspace again, so a
     * reference reported invalid earlier yields a null target here.
     */
    void addSolution(Holdings finalHoldings) {
        if (accName_ != null)
            ((MultiRebalancing) rebalancing_).getSolution().setFinalHoldings(
                    finalHoldings, getWorkspace().getAccount(accName_));
        else if (accGrpName_ != null)
            ((MultiRebalancing) rebalancing_).getSolution().setFinalHoldings(
                    finalHoldings,
                    getWorkspace().getAccountGroup(accGrpName_));
        else
            ((MultiRebalancing) rebalancing_).getSolution()
                    .setFinalHoldings(finalHoldings);
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        // The rebalancing is built here rather than at MULTI_REBALANCING, so ACCOUNT_REF and
        // ACCOUNT_GROUP_REF only reach this element's object after this tag. The account argument
        // is null because accounts come from the reference tags.
        if (qName.equals(ACCOUNT_GROUPS)) {
            // account is null
            buildRebalancing(null, id_, desc_, date_);
        } else if (qName.equals("ACCOUNT_REF")) {
            final String name = atts.getValue(Attribute.NAME);
            final Account a = super.getWorkspace().getAccount(name);
            // An unknown name is reported through handleInvalidReference and nothing is added.
            if (a == null)
                handleInvalidReference("ACCOUNT_REF", name);
            else
                ((MultiRebalancing) rebalancing_).addAccount(a);
        } else if (qName.equals("ACCOUNT_GROUP_REF")) {
            final String name = atts.getValue(Attribute.NAME);
            final AccountGroup a = super.getWorkspace().getAccountGroup(name);
            if (a == null)
                handleInvalidReference("ACCOUNT_GROUP_REF", name);
            else
                ((MultiRebalancing) rebalancing_).addAccountGroup(a);
        } else if (qName.equals("MULTI_SOLUTION")) {
            // The taxable flag comes from the rebalancing built at ACCOUNT_GROUPS and is set
            // before any SOLUTION content reaches the solution handler.
            solutionHandler.setTaxable(((MultiRebalancing)rebalancing_).isTaxable());
            // Any failure here, including a missing best-objective-bound (parseDouble of null
            // throws), is only logged, and the setters after the failing step are skipped; the
            // load continues.
            try {
                MultiRebalancingSolution rbs = ((MultiRebalancing) rebalancing_)
                        .getSolution();
                String bestObjBound = atts
                        .getValue(Attribute.BEST_OBJECTIVE_BOUND);
                rbs.setBestObjectiveBound(Double.parseDouble(bestObjBound));
                final String objValueWithPenalty = atts
                        .getValue(Attribute.BEST_OBJECTIVE_VALUE_WITH_PENALTY);
                // Falls back to the bound when the penalty value is absent:
                // best-objective-bound="12.5" with no penalty attribute sets both figures to 12.5.
                final Double finalObjValWithPenalty = objValueWithPenalty != null ? Double
                        .parseDouble(objValueWithPenalty) : Double
                        .parseDouble(bestObjBound);
                rbs.setFinalObjectiveValueWithPenalty(finalObjValWithPenalty);
            } catch (Exception e) {
                Logger.getLogger(getClass())
                        .error(e);
            }
        } else if (qName.equals("SOLUTION")) {
            accName_ = atts.getValue("account-ref");
            accGrpName_ = atts.getValue("account-group-ref");
            // Each reference is checked on its own. When both are present, a warning is raised,
            // and addSolution later uses the account.
            if (accName_ != null) {
                if (getWorkspace().getAccount(accName_)==null)
                    handleInvalidReference("account-ref", accName_);
            }
            if (accGrpName_ != null) {
                if (getWorkspace().getAccountGroup(accGrpName_)==null)
                    handleInvalidReference("account-group-ref", accGrpName_);
            }
            if (accName_ != null  && accGrpName_ != null) {
                handleWarning("solution using accout"+accName_);
            } 
            // Subsequent SAX events go to the solution handler until it hands control back.
            setContentHandler(solutionHandler);
        } else
            super.startElement(namespaceURI, localName, qName, atts);
    }

    /**
     * The account parameter is not used. The new object is registered as created before the shared
     * setup in buildBasicRebalancing runs.
     */
    @Override
    protected void buildRebalancing(Account a, String id, String desc, Date date)
            throws SAXException {

        rebalancing_ = new MultiRebalancing(super.getWorkspace(), id, desc,
                date);
        addCreatedObject(rebalancing_);
        buildBasicRebalancing();
    }

    @Override
    void setAttributes(Attributes atts) throws SAXException {
        id_ = atts.getValue(Attribute.MULTI_REBALANCING_ID);
        // A new solution handler per MULTI_REBALANCING element means no solution state carries
        // over from a previous one.
        solutionHandler = new QualSolutionHandler(this);
        super.setAttributes(atts);
    }

    static void writeMultiRebalancing(MultiRebalancing rb, IndentedWriter iw)
            throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write("MULTI_REBALANCING");
        WorkspaceWriter.writeIdentityAttributes(Attribute.MULTI_REBALANCING_ID, rb, iw);
        // Each size attribute is written only when the rebalancing has a specific value for it;
        // otherwise the attribute is omitted.
        if (rb.hasSpecificBudgetSize())
            WorkspaceWriter.writeAttribute("budget-value", rb.getBudgetSize(),iw);
        if (rb.hasSpecificReferenceSize())
            WorkspaceWriter.writeAttribute("reference-value", rb.getReferenceSize(), iw);
        if (rb.hasSpecificBenchmarkSize())
            WorkspaceWriter.writeAttribute("benchmark-value", rb.getBenchmarkSize(), iw);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        // Write the common settings.

        SettingsHandler.writeSettings(rb, iw);

        // Write accounts and account groups

        iw.writeIndents();
        iw.write("<");
        iw.write(ACCOUNT_GROUPS);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();

        // Accounts are written before groups; the reader handles each reference tag independently,
        // so their order inside ACCOUNT_GROUPS does not matter to it.
        for (Account acc : rb.getAccounts()) {
            iw.writeIndents();
            iw.write("<");
            iw.write("ACCOUNT_REF");
            WorkspaceWriter.writeAttribute(Attribute.NAME, acc.getIdentity(), iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        for (AccountGroup acc : rb.getAccountGroups()) {
            iw.writeIndents();
            iw.write("<");
            iw.write("ACCOUNT_GROUP_REF");
            WorkspaceWriter.writeAttribute(Attribute.NAME, acc.getIdentity(), iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write(ACCOUNT_GROUPS);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);

        // The strategy reference is optional and written only when a strategy is set.
        if (rb.getStrategy() != null) {
            iw.writeIndents();
            iw.write("<");
            iw.write("STRATEGY_REF");
            WorkspaceWriter.writeAttribute(Attribute.NAME, rb.getStrategy().getIdentity(), iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }

        // Written after ACCOUNT_GROUPS, so on read the rebalancing already exists when
        // MULTI_SOLUTION and SOLUTION are met.
        QualSolutionHandler.writeMultiSolution(rb.getSolution(), iw);

        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write("MULTI_REBALANCING");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }
}
