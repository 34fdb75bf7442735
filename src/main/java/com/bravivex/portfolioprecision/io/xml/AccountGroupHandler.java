/*
 * Reads one ACCOUNT_GROUP element from a SAX stream into an AccountGroup and writes a group back
 * out in the same layout. The caller passes the group element's attributes to setAccountAttributes
 * first. startElement then collects ACCOUNT_REF weights into an ordered map and passes
 * REBALANCING_DEFAULTS to a defaults handler. The group is built at the closing tag, or as soon as
 * a COMPLIANCE child starts, so that a ConstraintHandler can fill in that compliance group.
 * writeAccountGroup emits the attributes, the defaults, the account refs and then the compliance,
 * and writes nothing for InternalRef groups.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * AccountGroupHandler instances are used in workspace file serialization to read the account group from an xml file.
 */
class AccountGroupHandler extends WorkspaceElementHandler {

    /*
     * CONSTANTS
     */

    /**
     * Elements used in account group xml file.
     */
    static final class Element {
        /**
         * Element names that startElement and endElement compare against qName, and that
         * writeAccountGroup writes back out.
         */
        static final String ACCOUNT_GROUP = "ACCOUNT_GROUP";
        static final String ASSET_REF = "ASSET_REF";
        static final String ACCOUNT_REF = "ACCOUNT_REF";
        static final String COMPLIANCE = "COMPLIANCE";
        static final String REBALANCING_DEFAULTS = "REBALANCING_DEFAULTS";

        private Element() {
        }
    }

    /**
     * Attributes of each element in the account group xml file.
     */
    static final class Attribute {
        /**
         * Of these names, this class's own code reads only the id, description, date, reference,
         * budget, name and weight attributes.
         */
        static final String ACCOUNT_GROUP_ID = "account-group-id"; // xml setter for identity
        static final String DESCRIPTION = "desc"; // xml setter for description
        static final String DATE = "date"; // xml setter for date
        static final String BUDGET_VALUE = "budget-value";
        static final String REFERENCE_VALUE = "reference-value";
        static final String PRICE_GROUP = "price-group";
        static final String ALPHA_GROUP = "alpha-group";
        static final String BETA_GROUP = "beta-group";
        static final String BENCHMARK_GROUP = "benchmark-group";
        static final String LOT_SIZE_GROUP = "lot-size-group";
        static final String LOT_SIZE_VALUE = "lot-size-value";
        static final String RISK_MODEL = "risk-model";
        static final String TRANSACTION_COST_MODEL = "transaction-cost-model";
        static final String NAME = "name"; // for account ref
        static final String WEIGHT = "weight"; // for account ref

        private Attribute() {
        }
    }

    /*
     * FIELDS
     */

    private Date accountGroupDate;
    /**
     * LinkedHashMap keeps account refs in document order for addAccount; a repeated account
     * replaces the earlier weight but keeps its first position.
     */
    private Map<Account, Double> accounts;
    /**
     * The has-flags tell a missing or unparsable attribute apart from a parsed 0.0, so only values
     * that were actually read reach the group's setters.
     */
    private boolean hasBudgetValue;
    private double budgetValue;
    /**
     * Set when a COMPLIANCE child starts, which tells endElement that the group already exists.
     */
    private boolean containsCompliance = false;
    /**
     * Holds the group handed to ConstraintHandler so that constraints attach to it; it stays null
     * for ordinary groups.
     */
    private ComplianceAccountGroup complianceAccountGroup = null;
    private String desc;
    private String accountGroupId;
    private boolean hasRefValue;
    private double refValue;
    /**
     * Gathers REBALANCING_DEFAULTS values; a getter that returns null means the value was absent,
     * and the matching group setter is then skipped.
     */
    private RebalancingDefaultsHandler defaults = new RebalancingDefaultsHandler();

    /*
     * CONSTRUCTORS
     */

    AccountGroupHandler(BaseHandler wh) {
        super(wh);
        accounts = new LinkedHashMap<Account, Double>();
    }

    /**
     * Reads the attributes of the account group element.
     */
    void setAccountAttributes(Attributes atts) throws SAXException {
        // The identity is checked for uniqueness among account groups before anything else is
        // read; on a duplicate, no other field is set from these attributes.
        accountGroupId = atts.getValue(Attribute.ACCOUNT_GROUP_ID);
        if (!getWorkspace().isUniqueIdentifier(Workspace.ElementType.ACCOUNTGROUP, accountGroupId)) {
            handleNonUniqueIdentifier(Attribute.ACCOUNT_GROUP_ID, accountGroupId);
        } else {
            desc = atts.getValue(Attribute.DESCRIPTION);
            accountGroupDate = Encode.getXmlDate(atts.getValue(Attribute.DATE));
            setErrorBehavior(atts);
            String refValueStr = atts.getValue(Attribute.REFERENCE_VALUE);
            String budgetValueStr = atts.getValue(Attribute.BUDGET_VALUE);
            // Flags are cleared before parsing; for example, budget-value="abc" goes to
            // handleError and hasBudgetValue stays false, so setBudgetSize is not called.
            hasRefValue = false;
            hasBudgetValue = false;
            if (refValueStr != null) {
                try {
                    refValue = Double.parseDouble(refValueStr);
                    hasRefValue = true;
                } catch (NumberFormatException nfe) {
                    handleError(nfe.getMessage());
                }
            }
            if (budgetValueStr != null) {
                try {
                    budgetValue = Double.parseDouble(budgetValueStr);
                    hasBudgetValue = true;
                } catch (NumberFormatException nfe) {
                    handleError(nfe.getMessage());
                }
            }
        }
    }

    /*
     * INHERITING METHODS
     */

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals(Element.ACCOUNT_GROUP)) {
            // With compliance, the group was already built when COMPLIANCE started, and building
            // again here would create a second group.
            if (!this.containsCompliance) {
                buildAccountGroup();
            }
            resetHandler();
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (qName.equals(Element.ACCOUNT_REF)) {
            String name = atts.getValue(Attribute.NAME);
            String weightStr = atts.getValue(Attribute.WEIGHT);
            Double weight;
            try {
                // A missing weight defaults to 1.0, and " 0.5 " is trimmed and parsed to 0.5; on a
                // parse error the return skips the lookup, so the ref is not added.
                weight = (weightStr == null) ? 1 : Double.parseDouble(weightStr.trim());
            } catch (NumberFormatException nfe) {
                handleError(nfe.getMessage());
                return;
            }
            if (isDebug()) {
                getClassLogger().debug("finding account: " + name);
            }
            // Accounts are resolved by name at parse time, so the workspace must already hold
            // them; an unknown name is reported and the ref is dropped.
            Account account = getWorkspace().getAccount(name);
            if (account == null) {
                handleInvalidReference(Attribute.NAME, name);
            } else {
                accounts.put(account, weight);
            }
        }

        else if (qName.equals(Element.REBALANCING_DEFAULTS)) {
            defaults.parseElement(this, atts);
        }
        else if (qName.equals(Element.COMPLIANCE)) {
            // The group is built here, so only account refs and defaults read before COMPLIANCE
            // are applied to it; any that follow are not. Then ConstraintHandler takes over the
            // stream.
            this.containsCompliance = true;
            buildAccountGroup();
            setContentHandler(new ConstraintHandler(this, this.complianceAccountGroup));
        }
    }

    @Override
    void destroy() {
        // Clears the handler's state in the same way as the end of an ACCOUNT_GROUP element does.
        resetHandler();
    }

    /*
     * HELPERS
     */

    /**
     * Constructs and initializes account group using information collected in the xml file.
     */
    private void buildAccountGroup() throws SAXException {

        AccountGroup accountGroup = null;
        try {
            if (this.containsCompliance) {
                this.complianceAccountGroup = new ComplianceAccountGroup(getWorkspace(), accountGroupId, desc, accountGroupDate);
                accountGroup = this.complianceAccountGroup;
            }
            else {
                accountGroup = new AccountGroup(getWorkspace(), accountGroupId, desc, accountGroupDate);
            }
            // The group is registered through addCreatedObject before its sizes, accounts and
            // defaults are set.
            super.addCreatedObject(accountGroup);
            if (hasBudgetValue) accountGroup.setBudgetSize(budgetValue);
            if (hasRefValue) accountGroup.setReferenceSize(refValue);
            // Accounts are added in document order with their parsed or default weights.
            for (Map.Entry<Account, Double> entry:accounts.entrySet()) {
                accountGroup.addAccount(entry.getKey(), entry.getValue());
            }
            // Each default is applied only when the element supplied it; otherwise the group keeps
            // whatever it has on its own.
            if (defaults.getAlphas() != null) {
                accountGroup.setAlphaGroup(defaults.getAlphas());
            }
            if (defaults.getBetas() != null) {
                accountGroup.setBetaGroup(defaults.getBetas());
            }
            if (defaults.getBenchmark() != null) {
                accountGroup.setBenchmark(defaults.getBenchmark());
            }
            if (defaults.getRoundLots() != null) {
                accountGroup.setRoundLotGroup(defaults.getRoundLots());
            }
            if (defaults.getRoundLotSize() != null) {
                accountGroup.setRoundLotSize(defaults.getRoundLotSize());
            }
            if (defaults.getCostModel() != null) {
                accountGroup.setTransactionCostModel(defaults.getCostModel());
            } 
            if (defaults.getRiskModel() != null) {
                accountGroup.setRiskModel(defaults.getRiskModel());
            } 
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the constructor or any setter ends the build; for
            // example, if the second addAccount throws, later accounts and all defaults are
            // skipped.
            handleError(e.getMessage());
        }
    }

    /**
     * Handles the serialization of an account group to an xml file with an optional default namespace.
     * <p>
     * @param ag The accountGroup.
     * @param iw The xml writer.
     * @param ns If the default namespace should be printed. 
     * @throws IOException If an {@link IOException} occurs.
     */
    static void writeAccountGroup(AccountGroup ag, IndentedWriter iw, boolean ns) throws IOException {

        // Groups that are InternalRef instances produce no output at all.
        if (ag instanceof InternalRef) return;
        iw.writeIndents();
        iw.write("<");
        iw.write(Element.ACCOUNT_GROUP);
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        WorkspaceWriter.writeIdentityAttributes(Attribute.ACCOUNT_GROUP_ID, ag, iw);
        
        // Only sizes specific to this group are written, so on reading, an absent attribute leaves
        // the flag false and the setter uncalled.
        if (ag.hasSpecificBudgetSize()) {
            WorkspaceWriter.writeAttribute(Attribute.BUDGET_VALUE, ag.getBudgetSize(), iw);
        }
        if (ag.hasSpecificReferenceSize()) {
            WorkspaceWriter.writeAttribute(Attribute.REFERENCE_VALUE, ag.getReferenceSize(), iw);
        }
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);

        iw.addIndent();
        
        // The defaults element is written only when at least one setting is specific to the group;
        // the fifth argument is always null here.
        if (ag.hasSpecificAlphas() || ag.hasSpecificBetas() || ag.hasSpecificRoundLots() || ag.hasSpecificTransactionCostModel() 
             || ag.hasSpecificBenchmark() || ag.hasSpecificRiskModel() || ag.hasSpecificRoundLotSize()) {
            WorkspaceHandler.writeDefaults(
                    ag.hasSpecificAlphas() ? ag.getAlphaGroup() : null, 
                    ag.hasSpecificBetas() ? ag.getBetaGroup() : null, 
                    ag.hasSpecificBenchmark() ? ag.getBenchmark() : null,
                    ag.hasSpecificRoundLots() ? ag.getRoundLotGroup() : null,
                    null,
                    ag.hasSpecificTransactionCostModel() ? ag.getTransactionCostModel() : null,
                    ag.hasSpecificRiskModel() ? ag.getRiskModel() : null,
                    ag.hasSpecificRoundLotSize() ? Integer.valueOf(ag.getRoundLotSize()) : null,
                    iw);
        }
        
        // Each account becomes one self-closing ACCOUNT_REF that always carries a weight, even
        // though the reader would default a missing weight to 1.
        for (Account a:ag.getAccounts()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.ACCOUNT_REF);
            WorkspaceWriter.writeAttribute(Attribute.NAME, a.getIdentity(), iw);
            iw.write(" ");
            WorkspaceWriter.writeAttribute(Attribute.WEIGHT, ag.getAccountWeight(a).doubleValue(), iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        // Compliance is written after the account refs, which suits the reader because it builds
        // the group when COMPLIANCE starts and so needs the refs first.
        if (ag instanceof ComplianceAccountGroup) {
            ConstraintHandler.writeCompliance(((ComplianceAccountGroup)ag).getCompliance(), iw);
        }
        // The indent is removed before the closing tag so that it lines up with the opening tag.
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write(Element.ACCOUNT_GROUP);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }
}
