/*
 * Reads one ACCOUNT element of a workspace XML stream through SAX and writes an Account back out
 * as XML. The parent handler calls setAccountAttributes on the opening tag, and startElement then
 * hands nested HOLDINGS, HOLDING_LOTS, TRANSACTION_LOTS, TAX and COMPLIANCE content to child
 * handlers while setting the taxable, taxImplied and holdingsPresent flags. The Account is built
 * from the child handlers' results, either when COMPLIANCE opens, so constraints can attach to a
 * ComplianceAccount, or else at the closing ACCOUNT tag. Rebalancing-default names are posted to
 * the delayed processor for later resolution. writeAccount emits the same structure in the order
 * the reader expects.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class AccountHandler extends WorkspaceElementHandler {
	AccountHandler(BaseHandler wh) {
		super(wh);
	}

	/**
	 * Called by AccountsHandler before this handler receives content. If the workspace already
	 * holds the account-id, handleNonUniqueIdentifier is called and no other attribute is read, so
	 * no TaxHandler is created in that case.
	 */
	void setAccountAttributes(Attributes atts) throws SAXException {
		accountId = atts.getValue(Attribute.ACCOUNT_ID);

		if (super.getWorkspace().getAccount(accountId) != null) {
			handleNonUniqueIdentifier(Attribute.ACCOUNT_ID, accountId);
		} else {
			desc = atts.getValue(Attribute.DESCRIPTION);

			// The date goes through DAOParameters substitution only when both a date and parser
			// parameters exist; it is wrapped in a Properties object because that is the type the
			// substitution method takes and returns.
			String date = atts.getValue(Attribute.DATE);
			if (date != null && super.getParameters() != null) {
				Properties props = new Properties();
				props.put(Attribute.DATE, date);
				props = DAOParameters.getSubstitutedProperties(props,
						super.getParameters());
				date = props.getProperty(Attribute.DATE);
			}

			accountDate = Encode.getXmlDate(date);
			
			setErrorBehavior(atts);

			String refValueStr = atts.getValue(Attribute.REFERENCE_VALUE);
			String budgetValueStr = atts.getValue(Attribute.BUDGET_VALUE);
			String excludeFuturesFromReferenceValue = atts.getValue(Attribute.EXCLUDE_FUTURES_FROM_REFERENCE_SIZE);
			// Both flags start false so that buildAccount applies a budget or reference size only
			// when one parsed. For example, reference-value="1e6" gives refValue 1000000.0 with
			// hasRefValue true, while "abc" throws NumberFormatException, goes to handleError, and
			// leaves the flag false.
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
			if (excludeFuturesFromReferenceValue != null) {
				// Boolean.parseBoolean yields true only for "true" in any case, so any other text
				// sets false; when the attribute is absent the field keeps its value, false on a
				// new handler.
				excludeFuturesFromRefSize = Boolean.parseBoolean(excludeFuturesFromReferenceValue);
			}

			// Each account gets its own TaxHandler, and buildAccount later reads its rates, gains,
			// days and policies.
			taxHandler = new TaxHandler(this);
		}
		// Reset on both branches; the HOLDINGS, HOLDING_LOTS and TAX branches of startElement set
		// them again.
		taxable = false;
		taxImplied = false;
		holdingsPresent = false;
	}

	/**
	 * XML attribute names used by this handler; the private constructor keeps it a constants
	 * holder.
	 */
	static final class Attribute {
		static final String ACCOUNT_ID = "account-id";
		static final String DESCRIPTION = "desc";
		static final String DATE = "date";
		static final String USE_MAP = "use-map";
		static final String BUDGET_VALUE = "budget-value";
		static final String REFERENCE_VALUE = "reference-value";
		static final String EXCLUDE_FUTURES_FROM_REFERENCE_SIZE = "exclude-futures-from-ref-size";
		static final String PRICE_GROUP = "price-group";
		static final String ALPHA_GROUP = "alpha-group";
		static final String BETA_GROUP = "beta-group";
		static final String BENCHMARK_GROUP = "benchmark-group";
		static final String LOT_SIZE_GROUP = "lot-size-group";
		static final String LOT_SIZE_VALUE = "lot-size-value";
		static final String RISK_MODEL = "risk-model";
		static final String TRANSACTION_COST_MODEL = "transaction-cost-model";

		private Attribute() {
			// block instantiation
		}

		static final String NAME = "name";
		static final String SHARES = "shares";
		static final String GAIN_ST = "short-term-gain";
		static final String GAIN_LT = "long-term-gain";
		static final String LOSS_ST = "short-term-loss";
		static final String LOSS_LT = "long-term-loss";
		static final String RATE_ST = "short-term-taxrate";
		static final String RATE_LT = "long-term-taxrate";
		static final String POLICY_WASHES = "washes-policy";
		static final String POLICY_DAYS_WASH = "wash-days";
		static final String POLICY_DAYS_ST = "short-term-days";
		static final String POLICY_LOT_SELECTION = "lot-selection";
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// HOLDINGS marks the account non-taxable and HOLDING_LOTS marks it taxable. Both child
		// handlers use the asset map set on this handler by AccountsHandler.
		if (qName.equals(Element.HOLDINGS)) {

			taxable = false;
			holdingsPresent = true;
			holdingsHandler = new HoldingsHandler(this, true,
					accountId);
			holdingsHandler
					.setAssetMapWithoutWarning(mapName);
			setContentHandler(holdingsHandler);
		} else if (qName.equals(Element.HOLDING_LOTS)) {
			taxable = true;
			holdingsPresent = true;
			hlotsHandler = new HoldingLotsHandler(this, true,
					accountId);
			hlotsHandler.setAssetMapWithoutWarning(mapName);
			setContentHandler(hlotsHandler);
		} else if (qName.equals(Element.TRANSACTION_LOTS)) {
			// TRANSACTION_LOTS is accepted only after HOLDING_LOTS has set taxable, so it must
			// follow HOLDING_LOTS inside ACCOUNT.
			if (!taxable) {
				handleError("TRANSACTION_LOTS is not valid for non-taxable account");
			} else {
				tlotsHandler = new TransactionLotsHandler(this, true, accountId);
				tlotsHandler.setAssetMapWithoutWarning(mapName);
				setContentHandler(tlotsHandler);
			}
		} else if (qName.equals(Element.TAX)) {
			// Records that tax data was seen, which buildAccount uses as the holdings type when
			// neither holdings element appears.
			taxImplied = true;
			setContentHandler(taxHandler);
		} else if (qName.equals(Element.REBALANCING_DEFAULTS)) {
			// Only the names are stored here; buildAccount posts them to the delayed processor for
			// resolution.
			defaults.parseElementNames(atts);
		} else if(qName.equals(Element.COMPLIANCE)){
			// The account is built right away so ConstraintHandler gets the ComplianceAccount.
			// Holdings and tax elements must therefore come before COMPLIANCE to be included, and
			// the flag stops endElement from building a second account.
			containsCompliance = true;
			buildAccount();
			setContentHandler(new ConstraintHandler(this,complianceAccount));
		}
	}

	@Override
	void destroy() {
		super.resetHandler();

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals(Element.ACCOUNT)) {
			// Pairs with the stopAutoNotify call that AccountsHandler makes when ACCOUNT opens.
			resumeAutoNotify();

			if(!containsCompliance){
				buildAccount();
			}

			getDelayedProcessor().processDelayedDataOrDAOs(this);
			super.resetHandler();
		}
	}
	
	/**
	 * Example: with no holdings element but a TAX element, taxable becomes true and the holdings
	 * are a TaxableHoldings built from two empty lists. With neither element, a new
	 * NontaxableHoldings is used.
	 */
	private void buildAccount() throws SAXException{
		Account account = null;
		// build the account from the information collected so far
		try {
			Holdings holdings = null;
			// if weren't given either HOLDINGS or HOLDING_LOTS, then default to
			// what the type of TAX indicated
			if (!holdingsPresent)
				taxable = taxImplied;

			if (!taxable) {
				holdings =  holdingsPresent ? holdingsHandler.getHoldings() : new NontaxableHoldings();
				// The child handler references are cleared once their results are taken.
				holdingsHandler = null;
			} else {
				holdings =  new TaxableHoldings(hlotsHandler != null ? hlotsHandler
						.getHoldingLots() : new ArrayList(), tlotsHandler != null ? tlotsHandler
						.getTransactionLots() : new ArrayList());
				hlotsHandler = null;
				tlotsHandler = null;
			}

			// The ComplianceAccount is kept in a field because ConstraintHandler receives it after
			// this method returns.
			if(containsCompliance){
				complianceAccount = new ComplianceAccount(getWorkspace(), accountId, desc, accountDate, holdings);
				account = complianceAccount;
			}else{
				account = new Account(getWorkspace(), accountId, desc, accountDate, holdings);
			}
			super.addCreatedObject(account);

			if (hasBudgetValue) {
				account.setBudgetSize(budgetValue);
			}
			if (hasRefValue) {
				account.setReferenceSize(refValue);
			}
			account.setExcludeFuturesFromRefSize(excludeFuturesFromRefSize);

			// The TaxCode is set whether or not the account is taxable. Its arguments are
			// long-term rate, short-term rate, short-term days and wash days, in that order.
			account
					.setTaxCode(new TaxCode(taxHandler.getLongTermRate(),
							taxHandler.getShortTermRate(),
							taxHandler.getShortTermDays(),
							taxHandler.getWashDays()));

			account.setInitialRealizedGainsLosses(new TaxCode.TaxGainLossInfo(
					taxHandler.getLongTermGain(), taxHandler
							.getLongTermLoss(), taxHandler
							.getShortTermGain(), taxHandler
							.getShortTermLoss()));

			account.setLotSelection(taxHandler.getLotSelection());

			account.setDisallowWashes(taxHandler.isWashPolicyDisallow());

			// post a delayed call to set the rebalancing defaults
			// we have to do the factories and name resolution which is
			// all handled in the processor
			for (Map.Entry<String, String> entry : defaults
					.getRebalancingDefaultNames().entrySet())
				getDelayedProcessor()
						.addDelayedAccounts(
								accountId,
								null,
								null,
								mapName,
								entry.getKey(),
								entry.getValue(),
								RebalancingDefaultsHandler.RebalancingDefaultTypes
										.get(entry.getKey()), null, null);
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException from the constructors or setters goes to handleError,
			// and the steps after the failing one are skipped.
			handleError(e.getMessage());
		}
	}

	/**
	 * Element tag names matched by qName in the parse methods and written by writeAccount.
	 */
	static final class Element {
		static final String ACCOUNTS = "ACCOUNTS";
		static final String ACCOUNT = "ACCOUNT";
		static final String ASSET_REF = "ASSET_REF";
		static final String COMPLIANCE = "COMPLIANCE";
		static final String REBALANCING_DEFAULTS = "REBALANCING_DEFAULTS";

		static final String HOLDINGS = "HOLDINGS";
		static final String HOLDING_LOTS = "HOLDING_LOTS";
		static final String TRANSACTION_LOTS = "TRANSACTION_LOTS";
		static final String TAX = "TAX";

		static final String POLICY = "POLICY";
		static final String RATES = "RATES";
		static final String GAINS = "GAINS";

		private Element() {
			// block instantiation
		}
	}

	/**
	 * True after HOLDING_LOTS and false after HOLDINGS; it picks TaxableHoldings or the holdings
	 * handler's result.
	 */
	private boolean taxable = false;

	private boolean taxImplied = false;

	private boolean holdingsPresent = false;
	
	/**
	 * Set in setAccountAttributes only when the matching attribute parsed as a double.
	 */
	private boolean hasBudgetValue;

	private boolean hasRefValue;

	private double budgetValue;

	private double refValue;
	
	private boolean excludeFuturesFromRefSize;

	private String desc;

	private String accountId;

	/**
	 * The child handlers whose results buildAccount collects; each is null when its element did
	 * not appear.
	 */
	private HoldingLotsHandler hlotsHandler;

	private TransactionLotsHandler tlotsHandler;

	private HoldingsHandler holdingsHandler;

	private TaxHandler taxHandler;

	private Date accountDate;
	
	/**
	 * True once COMPLIANCE has been seen; the account is then built early and kept in
	 * complianceAccount.
	 */
	private boolean containsCompliance = false;
	private ComplianceAccount complianceAccount = null;
	//<REBALANCING_DEFAULTS>
	private RebalancingDefaultsHandler defaults = new RebalancingDefaultsHandler();

	/**
	 * InternalRef accounts produce no output. Budget and reference attributes are written only for
	 * account-specific values, and the futures flag only when true, which matches the reader's
	 * default of false.
	 */
	static void writeAccount(Account account, IndentedWriter iw,
			boolean withNamespace) throws IOException {
		if(account instanceof InternalRef)
			return;
		
		iw.writeIndents();
		iw.write("<");
		iw.write(Element.ACCOUNT);
		if(withNamespace)
			WorkspaceWriter.writeNameSpace(iw);
		WorkspaceWriter.writeIdentityAttributes(
				Attribute.ACCOUNT_ID, account, iw);
		if (account.hasSpecificBudgetSize()) {
			WorkspaceWriter.writeAttribute(Attribute.BUDGET_VALUE, account.getBudgetSize(), iw);
		}
		if (account.hasSpecificReferenceSize()) {
			WorkspaceWriter.writeAttribute(Attribute.REFERENCE_VALUE, account.getReferenceSize(), iw);
		}
		if(account.getExcludeFuturesFromRefSize()){
			WorkspaceWriter.writeAttribute(Attribute.EXCLUDE_FUTURES_FROM_REFERENCE_SIZE, account.getExcludeFuturesFromRefSize(), iw);
		}
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);

		iw.addIndent();
		// The defaults block is written only when at least one default is account-specific; each
		// value that is not specific is passed as null.
		if (account.hasSpecificAlphas() || account.hasSpecificBetas()
				|| account.hasSpecificRoundLots()
				|| account.hasSpecificTransactionCostModel()
				|| account.hasSpecificBenchmark()
				|| account.hasSpecificRiskModel()
				|| account.hasSpecificRoundLotSize()) {
			WorkspaceHandler.writeDefaults(
					account.hasSpecificAlphas() ? account.getAlphaGroup() : null,
					account.hasSpecificBetas() ? account.getBetaGroup() : null,
					account.hasSpecificBenchmark() ? account.getBenchmark() : null,
					account.hasSpecificRoundLots()
							? account.getRoundLotGroup() : null, null,
					account.hasSpecificTransactionCostModel() ? account.getTransactionCostModel() : null,
					account.hasSpecificRiskModel() ? account.getRiskModel() : null,
					account.hasSpecificRoundLotSize() ? account.getRoundLotSize() : null,
					iw);
		}
		// Holding lots come before transaction lots so that the reader has set taxable before
		// TRANSACTION_LOTS. A TAX element is written only for taxable accounts.
		if (account.isTaxable()) {
			HoldingLotsHandler.writeHoldingLots(account, iw);
			TransactionLotsHandler.writeTransactionLots(account, iw);
		} else
			HoldingsHandler.writeHoldings(account, iw);
		if (account.isTaxable())
			TaxHandler.writeTaxInfo(account, iw);
		// Compliance is written last because the reader builds the account when COMPLIANCE opens,
		// so holdings and tax must already have been read.
		if(account instanceof ComplianceAccount){
			ComplianceAccount complianceAccount = (ComplianceAccount)account;
			ConstraintHandler.writeCompliance(complianceAccount.getCompliance(), iw);
		}
		// Matches the addIndent above, so the closing tag lines up with the opening one.
		iw.removeIndent();

		iw.writeIndents();
		iw.write("</");
		iw.write(Element.ACCOUNT);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
}
