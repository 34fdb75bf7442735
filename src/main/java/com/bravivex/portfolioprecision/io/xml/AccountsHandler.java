/*
 * Handles the ACCOUNTS container element. Each ACCOUNT opening tag gets a fresh AccountHandler,
 * given the use-map asset map before its attributes are read, and each DAO_ACCOUNT gets a
 * DAOHandler carrying the replacement properties. At the closing ACCOUNTS tag the delayed
 * processor's final pass runs in a fixed order: composites, DAOs, asset maps, groups, metagroups
 * and combined classifications, asset sets, then diff terms. After those come dynamic processors,
 * rebuilding combined classifications, delayed accounts and workspace rebalancing defaults.
 * writeAccounts writes each account inline or as a DAO_ACCOUNT provider reference, as the
 * IndentedWriter decides.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.CombinedClassification;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.providers.DataProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class AccountsHandler extends WorkspaceElementHandler {
	AccountsHandler(BaseHandler wh) {
		this(wh, null, false);
	}

	/**
	 * The replacement properties may be null through the one-argument constructor; they are passed
	 * unchanged to every DAOHandler.
	 */
	AccountsHandler(BaseHandler wh,
			Properties replacementProperties, boolean replaceInsteadOfAppend) {
		super(wh);
		accountHandler = new AccountHandler(this);
		replacementProperties_ = replacementProperties;
		replaceInsteadOfAppend_ = replaceInsteadOfAppend;
	}

	static final class Attribute {
		static final String USE_MAP = "use-map";

		private Attribute() {
			//block instantiation
		}
	}

	static final class Element {
		static final String ACCOUNT = "ACCOUNT";
		static final String DAO_ACCOUNT = "DAO_ACCOUNT";
		static final String ACCOUNTS = "ACCOUNTS";

		private Element() {
			//block instantiation
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Processes delayed data and resumes the auto-notify that startElement paused for this
		// account.
		if (qName.equals(Element.ACCOUNT)) {
			getDelayedProcessor().processDelayedDataOrDAOs(this);
			resumeAutoNotify();
		}
		if (qName.equals(Element.ACCOUNTS)) {
			getCompositeProcessor().processComposites(this, false);
			// The delayed processor is marked as on its final attempt before the passes below.
			getDelayedProcessor().setFinalAttemptTrue();
			getDelayedProcessor().processDelayedDAOs(this);
			getDelayedProcessor().processDelayedAssetMaps(this);
			getDelayedProcessor().processDelayedGroups(this);
			getDelayedProcessor().processDelayedMetagroupsAndCombinedClassifications(this);
			getDelayedProcessor().processDelayedAssetSets(this);

			getDelayedProcessor().processDelayedDiffTerms(this);

			// Dynamic workspace element processors run only when the parent is a WorkspaceHandler.
			if (getParentHandler() instanceof WorkspaceHandler)
				((WorkspaceHandler) getParentHandler()).dataHandler.processDynamicWorkspaceElementProcessors();

			for (CombinedClassification cc : getWorkspace().getCombinedClassifications()) {
				cc.rebuildCombinedClassification(false);
			}

			// Delayed accounts, including the rebalancing defaults AccountHandler posted, run
			// after groups, classifications and asset sets, so the names they use are processed
			// first.
			getDelayedProcessor().processDelayedAccounts(this);

			getDelayedProcessor().processWorkspaceRebalancingDefaults(this);
			super.resetHandler();
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (qName.equals(Element.ACCOUNT)) {

			// default map must be set before calls to set the attributes
			accountHandler = new AccountHandler(this);
			// Auto-notify is paused for the whole account, and the original setting is handed to
			// the child handler.
			stopAutoNotify();
			accountHandler.setOriginalAutoNotify(originalNotify_);

			accountHandler
					.setAssetMapWithoutWarning(atts.getValue(Attribute.USE_MAP));
			accountHandler.setAccountAttributes(atts);
			setContentHandler(accountHandler);
		} else if (qName.equals(Element.DAO_ACCOUNT)) {
			DAOHandler dataDao = new DAOHandler(this,
					Element.DAO_ACCOUNT);
			dataDao
					.setPropertiesReplacements(replacementProperties_,
							replaceInsteadOfAppend_);
			// The DAO class name comes from the object-id attribute.
			dataDao.setClassName(atts.getValue("object-id"));
			setContentHandler(dataDao);
		}
	}

	private Properties replacementProperties_;

	private boolean replaceInsteadOfAppend_;

	private AccountHandler accountHandler;

	static void writeAccounts(Workspace workspace, IndentedWriter iw) throws IOException {
		// An empty collection produces a self-closing ACCOUNTS element.
		Collection<Account> accounts = workspace.getNonInternalAccounts();
		if (!accounts.isEmpty()) {
			iw.writeIndents();
			iw.write("<");
			iw.write(Element.ACCOUNTS);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
	
			iw.addIndent();
			for (Account ac : accounts) {
				DataProvider provider = DaoHelper.getDataProvider(ac);
				// An account written neither inline nor as a provider element is skipped; each one
				// written is recorded with markElement.
				if (iw.isWriteElement(provider)) {
					writeAccount(ac, iw);
					iw.markElement(provider, ac);
				}else if (iw.isWriteProvider(provider, workspace)) {
					WorkspaceWriter.writeElementProvider(
						Element.DAO_ACCOUNT, provider, 
						workspace, iw, ac);
					iw.markElement(provider, ac);
				}
			}
	
			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write(Element.ACCOUNTS);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);	
		} else {
			iw.writeIndents();
			iw.write("<");
			iw.write(Element.ACCOUNTS);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}
	
	/**
	 * Writes without the namespace declaration.
	 */
	static void writeAccount(Account account, IndentedWriter iw) throws IOException{
		AccountHandler.writeAccount(account, iw, false);
	}

	static void writeAccount(Account account, IndentedWriter iw, boolean withNamespace)throws IOException{
		AccountHandler.writeAccount(account, iw, withNamespace);
	}
}
