package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.providers.DataProvider;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * AccountGroupsHandler instances are used in workspace file serialization to read one or more account groups from xml.
 */
class AccountGroupsHandler extends WorkspaceElementHandler {

    /*
     * CONSTANTS
     */

    /**
     * Elements in the group file.
     */
    static final class Element {
        static final String ACCOUNT_GROUPS = "ACCOUNT_GROUPS";
        static final String ACCOUNT_GROUP = "ACCOUNT_GROUP";
        static final String ACCOUNT = "ACCOUNT";
        static final String DAO_ACCOUNT_GROUP = "DAO_ACCOUNT_GROUP";

        private Element() {
        }
    }


    /*
     * FIELDS
     */

    private AccountGroupHandler accountGroupHandler;

    /*
     * CONSTRUCTORS
     */

    AccountGroupsHandler(BaseHandler wh) {
        super(wh);
        // Replaced by a new instance at every ACCOUNT_GROUP element.
        accountGroupHandler = new AccountGroupHandler(this);
    }

    /*
     * INHERITING METHODS
     */

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (qName.equals(Element.ACCOUNT_GROUPS)) {
            resetHandler();
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (qName.equals(Element.ACCOUNT_GROUP)) {
            // A fresh handler per group keeps accounts, defaults and the compliance flag of the
            // previous group from leaking into this one.
            accountGroupHandler = new AccountGroupHandler(this);
            // The group's attributes are read before the child handler takes over, since it
            // receives only the elements nested inside ACCOUNT_GROUP.
            accountGroupHandler.setAccountAttributes(atts);
            setContentHandler(accountGroupHandler);
        }

        else if (qName.equals(Element.DAO_ACCOUNT_GROUP)) {
            DAOHandler dataDao = new DAOHandler(this, Element.DAO_ACCOUNT_GROUP);
            // The object-id attribute supplies the class name of the data provider.
            dataDao.setClassName(atts.getValue("object-id"));
            setContentHandler(dataDao);
        }
    }

    /*
     * HELPERS
     */

    /**
     * Handles the serialization of a single account group to an xml file without the default namespace.
     * @param accountGroup The account group.
     * @param iw The xml writer.
     * 
     * @throws IOException If an {@link IOException} occurs.
     */
    static void writeAccountGroup(AccountGroup accountGroup, IndentedWriter iw) throws IOException {
        AccountGroupHandler.writeAccountGroup(accountGroup, iw, false);
    }
    
    /**
     * Handles the serialization of a single account group to an xml file with an optional default namespace.
     * @param accountGroup The account group.
     * @param iw The xml writer.
     * @param ns If the default namespace should be printed.
     * 
     * @throws IOException If an {@link IOException} occurs.
     */
    static void writeAccountGroup(AccountGroup accountGroup, IndentedWriter iw, boolean ns) throws IOException {
        AccountGroupHandler.writeAccountGroup(accountGroup, iw, ns);
    }

    /**
     * Handles the serialization of the account groups of the workspace to an xml file, writing each
     * group or its data provider.
     * @param ws The workspace.
     * @param iw The xml writer.
     * 
     * @throws IOException If an {@link IOException} occurs.
     */
    static void writeAccountGroups(Workspace ws, IndentedWriter iw) throws IOException {
        
        Collection<AccountGroup> ags = ws.getAccountGroups();
        // Without any account groups, no ACCOUNT_GROUPS element is written at all.
        if (!ags.isEmpty()) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.ACCOUNT_GROUPS);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
            iw.addIndent();
            for (AccountGroup accountGroup : ags) {
                DataProvider provider = DaoHelper.getDataProvider(accountGroup);
                // Depending on the writer and the group's data provider, a group is written
                // inline, as a DAO_ACCOUNT_GROUP provider element, as both, or not at all.
                // markElement records each group that was written.
                if (iw.isWriteElement(provider)) {
                    // Inline groups are written without the default namespace, because it is
                    // declared on an enclosing element.
                    writeAccountGroup(accountGroup, iw);
                    iw.markElement(provider, accountGroup);
                }
                if (iw.isWriteProvider(provider, ws)) {
                    WorkspaceWriter.writeElementProvider(Element.DAO_ACCOUNT_GROUP, provider, ws, iw);
                    iw.markElement(provider, accountGroup);
                }
            }

            iw.removeIndent();
            iw.writeIndents();
            iw.write("</");
            iw.write(Element.ACCOUNT_GROUPS);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
        }
    }
}
