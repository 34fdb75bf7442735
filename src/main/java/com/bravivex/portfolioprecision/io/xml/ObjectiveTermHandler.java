/*
 * Reads and writes the objective terms of one optimization strategy as XML. As a SAX handler, it
 * turns each term start tag into a term object built against the strategy. Group, asset set,
 * model, account and metagroup names are resolved through the workspace, and failures are reported
 * through the base handler's error methods. A RISK or VARIANCE term is remembered in oterm_, so
 * the FACTORS, FACTOR_REF and METAGROUP_REF elements after it build a name list that endElement
 * hands to the term when FACTORS closes. currentTerm names the term destroy() removes under
 * RECOVER, and currentTermOk lets destroy() make startElement skip one element; the static writers
 * emit the same tag and attribute names from the shared constant tables.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.SelectedFactors;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.objectives.CustomNetTaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.ExpectedReturnTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeBuyCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeSellCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GoldmanSachsShortfallTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearBuyTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearLongTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxLiabilityTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the OBJECTIVE_TERMS section of a workspace file, together with the static
 * writers that produce the same XML. Each term is built into the given strategy as its start tag
 * is read. Only RISK and VARIANCE may have children, and those children form the FACTORS block.
 */
class ObjectiveTermHandler extends WorkspaceElementHandler {
    @SuppressWarnings("unused") 
    private final static Logger LOG = Logger.getLogger(ObjectiveTermHandler.class);
    /**
     * Element names of the term kinds as they appear in the XML. The same strings drive both the
     * parsing in startElement and the writers.
     */
    static final class ObjectiveTermType {
        static final String EXPECTED_RETURN = "EXPECTED_RETURN";
		static final String MARKET_IMPACT = "MARKET_IMPACT";
		static final String GENERIC_MARKET_IMPACT = "GENERIC_MARKET_IMPACT";
		static final String RISK = "RISK";
		static final String ROBUST = "ROBUST";
		static final String TAX_GAINS = "TAX_GAINS";
		/**
		 * The XML tag for the custom net tax gains term is TAX_GENERIC, not the constant's name.
		 * Reading and writing both use this value, so changing it breaks existing files.
		 */
		static final String CUSTOM_NET_TAX_GAINS = "TAX_GENERIC";
		static final String TAX_LIABILITY = "TAX_LIABILITY";
		static final String TRANSACTION_COST = "TRANSACTION_COST";
		static final String VARIANCE = "VARIANCE";
		/**
		 * Tags are compared with equals on the whole qName, so LINEAR matches only itself and
		 * never LINEAR_LONG, LINEAR_SHORT or the other tags that share its prefix.
		 */
		static final String LINEAR = "LINEAR";   
        static final String LINEAR_LONG = "LINEAR_LONG";
        static final String LINEAR_SHORT = "LINEAR_SHORT";
        /**
         * The tag has no underscore between SHORT and SELL.
         */
        static final String LINEAR_SHORT_SELL = "LINEAR_SHORTSELL";
        static final String LINEAR_BUY = "LINEAR_BUY";
        static final String LINEAR_SELL = "LINEAR_SELL";
        static final String LINEAR_TRANSACTION_COST = "LINEAR_TRANSACTION_COST";
        static final String FIXED_CHARGE_TRANSACTION_COST = "FIXED_CHARGE_TRANSACTION_COST";
        static final String FIXED_CHARGE_BUY_COST = "FIXED_CHARGE_BUY_COST";
        static final String FIXED_CHARGE_SELL_COST = "FIXED_CHARGE_SELL_COST";
        /**
         * Tag of the shortfall term; its model is referenced through the gssmodel-ref attribute
         * and must already exist in the workspace.
         */
        static final String GS_SHORTFALL = "GS_SHORTFALL";
        /**
         * The private constructor keeps this class a holder of constants that cannot be
         * instantiated; Element and Attribute below follow the same rule.
         */
        private ObjectiveTermType() { }
    }
    /**
     * Structural elements: the wrapper around all terms, and the factor selection children of RISK
     * and VARIANCE.
     */
    static final class Element {
    	/**
    	 * The start tag of this wrapper matches no branch in startElement, while its end tag makes
    	 * endElement reset the handler and end the section.
    	 */
    	static final String OBJECTIVE_TERMS = "OBJECTIVE_TERMS";
    	/**
    	 * FACTORS is meaningful only after a RISK or VARIANCE start tag, because the names it
    	 * collects are checked against the risk model of the term held in oterm_.
    	 */
    	static final String FACTORS = "FACTORS";
    	/**
    	 * A FACTOR_REF name is kept only when it equals the identity of one of the risk factor
    	 * groups of that model.
    	 */
    	static final String FACTOR_REF = "FACTOR_REF";
    	/**
    	 * A METAGROUP_REF name is checked against the workspace's metagroups instead, and it lands
    	 * in the same list as factor names.
    	 */
    	static final String METAGROUP_REF = "METAGROUP_REF";
        private Element() { }
    }
	/**
	 * Attribute names of the XML format, shared by reader and writer. The reader treats a missing
	 * attribute as "not set", so renaming one makes files written earlier lose that value without
	 * any error.
	 */
	static final class Attribute {
        /**
         * name is read only from FACTOR_REF and METAGROUP_REF elements; term elements carry their
         * identity in objective-term-id instead.
         */
        static final String NAME = "name";
        /**
         * desc is read for every term kind and passed to the constructor next to the identity; the
         * writer emits it for every term through writeTermAttributes.
         */
        static final String DESCRIPTION = "desc";
        /**
         * Read with atts.getValue, so an absent id reaches the term constructor as null; what
         * happens then is decided by the constructor.
         */
        static final String OBJECTIVE_TERM_ID = "objective-term-id";
        /**
         * Parsed with Double.parseDouble when present: "2.5" gives 2.5, while "abc" throws
         * NumberFormatException. When the attribute is absent, setDefaultWeight is not called at
         * all.
         */
        static final String DEFAULT_WEIGHT = "default-weight";
        /**
         * Used by EXPECTED_RETURN and ROBUST, and resolved through the workspace's group lookup.
         */
        static final String ALPHA_GROUP = "alpha-group";
        /**
         * Used by RISK, VARIANCE and ROBUST; resolved as a workspace group and independent of
         * group-ref and set-ref.
         */
        static final String BENCHMARK_REF = "benchmark-ref"; 
        /**
         * Used by RISK and VARIANCE; the model it names is also the one FACTORS later reads back
         * from the term.
         */
        static final String RISKMODEL_REF = "riskmodel-ref"; 
        /**
         * Tried first as a workspace model and then, if the workspace does not know it, as an
         * encoded name through createRum.
         */
        static final String RISK_UNCERTAINTY_MODEL_REF = "risk-uncertainty-model-ref";
        /**
         * Read and written only for ROBUST terms.
         */
        static final String ALPHAUNCERTAINTYMODEL_REF = "alpha-uncertainty-model-ref"; 
        /**
         * Read and written only for ROBUST terms; the reader reports an error when it is absent.
         */
        static final String KAPPA = "kappa"; 
        /**
         * Used by RISK and VARIANCE; the writer leaves it out when the weight is exactly 1.0.
         */
        static final String FACTOR_WEIGHT = "factor-weight"; 
        /**
         * The buy and sell impact groups are used only by MARKET_IMPACT, and each one is optional
         * on its own.
         */
        static final String BUY_MARKET_IMPACT_GROUP = "buy-market-impact-group"; 
        static final String SELL_MARKET_IMPACT_GROUP = "sell-market-impact-group"; 
        /**
         * The single impact group of GENERIC_MARKET_IMPACT, used in place of the separate buy and
         * sell groups.
         */
        static final String GENERIC_MARKET_IMPACT_GROUP = "generic-market-impact-group"; 
        /**
         * Parsed as doubles into the generic term's buy and sell lambdas.
         */
        static final String WEIGHT_ON_BUYS = "weight-on-buys"; 
        static final String WEIGHT_ON_SELLS = "weight-on-sells"; 
        /**
         * Buy and sell group references of LINEAR_TRANSACTION_COST; each side has a matching set
         * attribute that fills the same slot.
         */
        static final String BUY_GROUP_REF = "buy-group-ref";
        static final String SELL_GROUP_REF = "sell-group-ref";
        /**
         * Converted with MarketImpactType.valueOf, so the text must equal a constant name exactly,
         * letter case included.
         */
        static final String MARKET_IMPACT_TYPE = "market-impact-type";
        /**
         * Used only by TAX_GAINS, where it is required.
         */
        static final String WEIGHTED = "weighted";
        /**
         * Resolved as a workspace asset set and stored in the same slot as group-ref, so a term
         * carries one or the other.
         */
        static final String SET_REF = "set-ref";
        /**
         * Set-based alternatives to buy-group-ref and sell-group-ref for LINEAR_TRANSACTION_COST.
         */
        static final String BUY_SET_REF = "buy-set-ref"; 
        static final String SELL_SET_REF = "sell-set-ref";
        /**
         * Follows the same rule as factor-weight: used by RISK and VARIANCE only, and omitted when
         * exactly 1.0.
         */
        static final String SPECIFIC_WEIGHT = "specific-weight";
        /**
         * Resolved through the workspace's group lookup by RISK, VARIANCE and the single-slot
         * linear and fixed-charge kinds.
         */
        static final String GROUP_REF = "group-ref";
        /**
         * Resolved as a workspace asset set by ROBUST, TRANSACTION_COST and GS_SHORTFALL.
         */
        static final String BASE_SET = "base-set";
		/**
		 * Resolved only against shortfall models that already exist in the workspace.
		 */
		static final String GS_SHORTFALL_MODEL_REF = "gssmodel-ref";
		/**
		 * Accepted by every term kind except the three tax terms. The name is looked up first
		 * among accounts and then among account groups.
		 */
		static final String QUALIFICATION = "qualification";
        /**
         * Stored as the raw string through setPeriod, without parsing or validation here; it is
         * read by the same term kinds as qualification.
         */
        static final String PERIOD = "period";
        /**
         * The four rate coefficients belong to TAX_GENERIC only. Each is optional on read, and all
         * four are always written.
         */
        static final String LONG_TERM_GAIN_RATE= "ltg-coeff";
        static final String LONG_TERM_LOSS_RATE= "ltl-coeff";
        static final String SHORT_TERM_GAIN_RATE= "stg-coeff";
        static final String SHORT_TERM_LOSS_RATE= "stl-coeff";
        /**
         * In this handler, liability-coeff is read only by the TAX_GENERIC branch, which rejects
         * it, and no writer here emits it.
         */
        static final String LIABILITY_COEFF = "liability-coeff";
        private Attribute() { }
    }
	/**
	 * The term whose start tag is being handled; it is the target of RECOVER in destroy() and is
	 * cleared by endElement.
	 */
	private ObjectiveTerm currentTerm = null;
	/**
	 * False right after destroy(); it makes startElement ignore exactly one element.
	 */
	private boolean currentTermOk = true;
	/**
	 * Fixed at construction and passed to every term constructor; the handler never replaces it.
	 */
	private Strategy strategy;
	/**
	 * Names accepted for the FACTORS element being read, in document order; it stays null until
	 * the first FACTORS start tag is handled.
	 */
	private ArrayList<String> selectedfactors_;
	/**
	 * The last RISK or VARIANCE term read, to which the factor selection elements attach. It is
	 * not cleared between terms.
	 */
	private ObjectiveTerm oterm_;
	/**
	 * Identities of the risk factor groups of oterm_'s model, rebuilt for each FACTORS element.
	 */
	private ArrayList<String> riskfactornames_;
	/**
	 * Name taken from the FACTOR_REF element handled most recently.
	 */
	private String factorname_;

    /**
     * Every term created by this handler is constructed against this strategy.
     */
    ObjectiveTermHandler(BaseHandler bh, Strategy st) {
        // The base handler supplies the workspace lookups, the parent handler, the on-error action
        // and the error reporting methods this class calls.
        super(bh);
        strategy = st;
    }
    
    /**
     * Runs for every end tag while this handler is active and makes three independent checks, so
     * one tag may trigger more than one of them.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Selected factors are pushed onto the term only when FACTORS closes, and only if at least
        // one accepted name was collected. An empty FACTORS block, or one whose names were all
        // rejected, leaves the term's selection untouched.
        if (qName.equals(Element.FACTORS) && oterm_ instanceof SelectedFactors) {
       		// The null check matters for a FACTORS end tag whose start tag was skipped before any
       		// list was created. Each FACTORS start tag assigns fresh lists instead of clearing the
       		// old ones, so later FACTORS elements do not alter a list already handed to a term.
       		if (selectedfactors_ != null && selectedfactors_.size() > 0) {
       			((SelectedFactors)oterm_).setSelectedFactors(selectedfactors_);
       		}
        }
        // currentTerm stays set through the FACTORS and FACTOR_REF children of a RISK or VARIANCE
        // element, so an error inside them can still be recovered against that term. Closing any
        // other element forgets it, including the term element itself and METAGROUP_REF.
        if (!qName.equals(Element.FACTORS) && !qName.equals(Element.FACTOR_REF))
            currentTerm = null;
        // Closing the OBJECTIVE_TERMS wrapper ends this handler's section. currentTerm is cleared
        // before the base-class reset.
        if (qName.equals(Element.OBJECTIVE_TERMS)) {
            currentTerm = null;
            super.resetHandler();
        }
    }
    
    /**
     * Called when an error has to abort the current element; the action that applies is read from
     * the base handler on each call.
     */
    @Override
    void destroy() {
    	// Makes the next startElement call skip its element; see the check at the top of
    	// startElement.
    	currentTermOk = false;
        // NEXT passes the error up to the parent handler and RESUME resets this handler. RECOVER
        // removes only the term under construction, first from the workspace and then as an
        // object. Under RECOVER with no term in progress, nothing else happens.
        if (super.getOnErrorAction() == BaseHandler.OnErrorAction.NEXT) {
            // Under NEXT, this handler removes nothing itself; the parent's destroy() then applies
            // the parent's own on-error action.
            super.getParentHandler().destroy();
        }
        else if (super.getOnErrorAction() == BaseHandler.OnErrorAction.RESUME) {
            // Under RESUME, the handler is reset and the term under construction is left in place.
            super.resetHandler();
        }
        else if (super.getOnErrorAction() == BaseHandler.OnErrorAction.RECOVER && currentTerm != null) {
            super.destroyElement(currentTerm.getIdentity());
            currentTerm.destroy();
            // Forgetting the term here means a second error before the next term cannot destroy it
            // twice.
            currentTerm = null;
        }
    }
    
    /**
     * Dispatches on qName alone; namespaceURI and localName are not consulted. Each term branch
     * follows one pattern: read id and desc, construct the term against the strategy, store it in
     * currentTerm, then apply the optional attributes, reporting parse errors and rule violations
     * through handleError. A tag that matches no branch, such as the OBJECTIVE_TERMS start tag,
     * only reaches the final assignment of currentTermOk.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    	// an element skipped after an error re-enables handling of the next one
    	if (! currentTermOk) {
    		currentTermOk = true;
    		return;
    	}
        // EXPECTED_RETURN reads default-weight, alpha-group, qualification and period, and its
        // writer emits the same set.
        if (qName.equals(ObjectiveTermType.EXPECTED_RETURN)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                ExpectedReturnTerm ert = new ExpectedReturnTerm(strategy, id, desc);
                // currentTerm is set before any attribute is applied, so an error raised by a
                // later attribute can still be recovered against this partly configured term.
                currentTerm = ert;
                // An unparsable weight throws NumberFormatException, which the catch below reports
                // as an error for this term only.
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    ert.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                // An absent alpha-group leaves the term's group unset; a present one must name an
                // existing workspace group.
                String alphaGroup = atts.getValue(Attribute.ALPHA_GROUP);
                if (alphaGroup != null) {
                    // super.getWorkspace() and the plain getWorkspace() used for qualification
                    // call the same inherited method.
                    Group g = super.getWorkspace().getGroup(alphaGroup);
                    if(g == null) {
                        // Group, set and model references that do not resolve are reported as
                        // fatal, and the term keeps no value for them.
                        handleFatalInvalidReference(Attribute.ALPHA_GROUP, alphaGroup);
                    } else {
                        ert.setAlphaGroup(g);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	// Qualification may name an account or an account group. The account lookup
                	// runs first, so a name that matches both resolves to the account. An
                	// unresolved name is a non-fatal invalid reference, unlike the fatal one used
                	// for groups, sets and models.
                	if (getWorkspace().getAccount(qual) != null)
                		ert.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		ert.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	ert.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                // NumberFormatException is a subclass of IllegalArgumentException, so Java
                // requires its catch to come first. Both catches report the same prefix followed
                // by the exception text.
                handleError("error creating ER objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating ER objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.MARKET_IMPACT)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // MARKET_IMPACT reads buy and sell impact groups and a market-impact-type in
                // addition to the common attributes.
                MarketImpactTerm mit = new MarketImpactTerm(strategy, id, desc);
                currentTerm = mit;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    mit.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String miTypeStr = atts.getValue(Attribute.MARKET_IMPACT_TYPE);
                // A type name that is not a MarketImpactType constant makes Enum.valueOf throw
                // IllegalArgumentException, which the catch below reports as an ordinary error.
                if (miTypeStr != null)
                    mit.setType(MarketImpactType.valueOf(miTypeStr));
                // Both names are read before either is resolved; the two groups are independent,
                // so either may be absent.
                String bmig = atts.getValue(Attribute.BUY_MARKET_IMPACT_GROUP);
                String smig = atts.getValue(Attribute.SELL_MARKET_IMPACT_GROUP);
                if (bmig != null) {
                    Group g = super.getWorkspace().getGroup(bmig);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.BUY_MARKET_IMPACT_GROUP, bmig);
                    } else {
                        mit.setBuyImpactGroup(g);
                    }
                }

                if (smig != null) {
                    Group g = super.getWorkspace().getGroup(smig);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.SELL_MARKET_IMPACT_GROUP, smig);
                    } else {
                        mit.setSellImpactGroup(g);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		mit.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		mit.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	mit.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating MI objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating MI objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.GENERIC_MARKET_IMPACT)) {
            // Cleared before construction, so a failing constructor cannot leave an earlier term
            // as the target of RECOVER.
            currentTerm = null;
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                GenericMarketImpactTerm gmit = new GenericMarketImpactTerm(strategy, id, desc);
                currentTerm = gmit;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    gmit.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                // Uses the same valueOf conversion as MARKET_IMPACT, so the accepted names are the
                // MarketImpactType constants.
                String miTypeStr = atts.getValue(Attribute.MARKET_IMPACT_TYPE);
                if (miTypeStr != null)
                    gmit.setType(MarketImpactType.valueOf(miTypeStr));
                String gmig = atts.getValue(Attribute.GENERIC_MARKET_IMPACT_GROUP);
                if (gmig != null) {
                    Group g = super.getWorkspace().getGroup(gmig);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GENERIC_MARKET_IMPACT_GROUP, gmig);
                    } else {
                        gmit.setImpactGroup(g);
                    }
                }
                
                // weight-on-buys and weight-on-sells set the term's buy and sell lambdas. An
                // absent attribute leaves the value the term was constructed with.
                String weightOnBuys = atts.getValue(Attribute.WEIGHT_ON_BUYS);
                if(weightOnBuys != null) {
                	gmit.setLambdaBuy(Double.parseDouble(weightOnBuys));
                }
                
                String weightOnSells = atts.getValue(Attribute.WEIGHT_ON_SELLS);
                if(weightOnSells != null) {
                	gmit.setLambdaSell(Double.parseDouble(weightOnSells));
                }
                
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		gmit.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		gmit.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	gmit.setPeriod(period);
                }
                // Cleared once every attribute has been applied. For this term kind, currentTerm
                // is therefore already null after the start tag is handled, and a later RECOVER in
                // destroy() does not remove it.
                currentTerm = null;
            } catch(NumberFormatException e) {
                handleError("error creating Generic MI objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Generic MI objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.RISK)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // RISK reads the widest attribute set of all the kinds: benchmark, group or set,
                // risk model, risk uncertainty model, factor and specific weights, qualification
                // and period.
                RiskTerm rt = new RiskTerm(strategy, id, desc);
                currentTerm = rt;
                // oterm_ is set alongside currentTerm but is not cleared by any end tag. FACTORS
                // children can therefore still reach the term after a METAGROUP_REF end tag has
                // cleared currentTerm.
                oterm_ = rt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    rt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                // benchmark-ref is independent of group-ref and set-ref and is resolved first.
                String bm = atts.getValue(Attribute.BENCHMARK_REF);
                if (bm != null) {
                    Group g = super.getWorkspace().getGroup(bm);
                    if(g == null) {
                        handleFatalInvalidReference(Attribute.BENCHMARK_REF, bm);
                    } else {
                        rt.setBenchmark(g);
                    }                    
                }
               String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        rt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    // group-ref is read before set-ref, and both fill the same slot, so supplying
                    // both throws here. The catch below turns that into an ordinary error for this
                    // term.
                    if (rt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    // The slot is still empty here when group-ref was absent, or when it did not
                    // resolve and handleFatalInvalidReference returned. In either case set-ref is
                    // looked up as usual.
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        rt.setGroup(as);
                    }
                }
                String riskModel = atts.getValue(Attribute.RISKMODEL_REF);
                if (riskModel != null) {
                    // FACTORS reads the risk model back from the term. If this name does not
                    // resolve, a later FACTORS element finds no model and reports that instead of
                    // checking names.
                    RiskModel rm = super.getWorkspace().getRiskModel(riskModel);
                    if(rm == null) {
                        handleFatalInvalidReference(Attribute.RISKMODEL_REF, riskModel);
                    } else {
                        rt.setRiskModel(rm);
                    }                    
                }
                String riskUncertaintyModel = atts.getValue(Attribute.RISK_UNCERTAINTY_MODEL_REF);
                if (riskUncertaintyModel != null) {
                    // Workspace models take precedence, so a stored model whose name happens to
                    // end in an underscore and a number is used as stored, and its suffix is never
                    // parsed.
                    RiskUncertaintyModel rum = super.getWorkspace().getRiskUncertaintyModel(riskUncertaintyModel);
                    // A name that is not in the workspace is tried as an encoded model name by
                    // createRum before it is reported as invalid.
                    if (rum == null)
                    	rum = createRum(riskUncertaintyModel);
                    if(rum == null) {
                        handleFatalInvalidReference(Attribute.RISK_UNCERTAINTY_MODEL_REF, riskUncertaintyModel);
                    } else {
                        rt.setRiskUncertaintyModel(rum);
                    }                    
                }
                // Example: factor-weight="0.5" sets 0.5, while factor-weight="half" throws
                // NumberFormatException. The element is then reported as a Risk term error, and
                // the attributes after it in this list are left unapplied.
                String factorWeight = atts.getValue(Attribute.FACTOR_WEIGHT);
                if (factorWeight != null) {
                    rt.setFactorWeight(Double.parseDouble(factorWeight));
                }
                String specificWeight = atts.getValue(Attribute.SPECIFIC_WEIGHT);
                if (specificWeight != null) {
                    rt.setSpecificWeight(Double.parseDouble(specificWeight));
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		rt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		rt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	rt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating Risk objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Risk objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.ROBUST)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
            	// Declared outside the inner try so that the attribute code after it can use the
            	// term built there.
            	RobustTerm rt = null;
            	try {
            		rt = new RobustTerm(strategy, id, desc);
            	} catch (Exception e) {
            		// A constructor failure is reported as fatal, unlike the attribute errors
            		// below, which go through handleError.
            		handleFatalError(e.getMessage());
            	}
                // Unlike the other branches, currentTerm is assigned after the inner try rather
                // than straight after construction inside the main try.
                currentTerm = rt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    rt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                // kappa has no default. A missing value is reported as an error, while an
                // unparsable one falls to the NumberFormatException catch.
                String kappa = atts.getValue(Attribute.KAPPA);
                if (kappa != null)
                    rt.setKappa(Double.parseDouble(kappa));
                else
                    handleError("kappa value required");
                // ROBUST resolves alpha-group, base-set, the alpha uncertainty model and
                // benchmark-ref in that order. XML attribute order does not matter, since each
                // value is fetched by name.
                String ag = atts.getValue(Attribute.ALPHA_GROUP);
                if (ag != null) {
                    Group g = super.getWorkspace().getGroup(ag);
                    if(g == null) {
                        handleFatalInvalidReference(Attribute.ALPHA_GROUP, ag);
                    } else {
                        rt.setAlphaGroup(g);
                    }                    
                }
                String base = atts.getValue(Attribute.BASE_SET);
                if (base != null) {
                    AssetSet as = super.getWorkspace().getAssetSet(base);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.BASE_SET, base);
                    } else {
                        rt.setBaseAssetSet(as);
                    }
                }
                String auModel = atts.getValue(Attribute.ALPHAUNCERTAINTYMODEL_REF);
                if (auModel != null) {
                    // The alpha uncertainty model must exist in the workspace; unlike risk
                    // uncertainty models, it is never built from an encoded name.
                    AlphaUncertaintyModel am = getWorkspace().getAlphaUncertaintyModel(auModel);
                    if (am == null) {
                        handleFatalInvalidReference(Attribute.ALPHAUNCERTAINTYMODEL_REF, auModel);
                    } else {
                        rt.setAlphaUncertaintyModel(am);
                    }
                }
                String bmref = atts.getValue(Attribute.BENCHMARK_REF);
                if (bmref != null) {
                    Group bm = getWorkspace().getGroup(bmref);
                    if (bm == null) {
                        handleFatalInvalidReference(Attribute.BENCHMARK_REF, bmref);
                    } else {
                        rt.setBenchmark(bm);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		rt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		rt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	rt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating Robust objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Robust objective term: " + e.getMessage());
            }
        }
		else if (qName.equals(ObjectiveTermType.TAX_GAINS)) {
			    String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
			    String desc = atts.getValue(Attribute.DESCRIPTION);
			    try {
			        // TAX_GAINS reads only default-weight and weighted. Qualification and period
			        // are not read for it, and writeTaxGainsTerm does not emit them.
			        TaxGainsTerm tgt = new TaxGainsTerm(strategy, id, desc);
			        currentTerm = tgt;
			        String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
			        if (defWeightStr != null) {
			            tgt.setDefaultWeight(Double.parseDouble(defWeightStr));
			        }
			        String weighted = atts.getValue(Attribute.WEIGHTED);
			        // weighted has no default; a missing value is an error.
			        if (weighted == null) {
			            handleError("weighted attribute required");
			        } else {
			            // Any value other than "true" in any letter case, such as "yes" or "1",
			            // sets weighted to false.
			            tgt.setWeighted(weighted.equalsIgnoreCase("true"));
			        }
			    } catch(NumberFormatException e) {
			        handleError("error creating Tax gains objective term: " + e.getMessage());
			    } catch(IllegalArgumentException e) {
			        handleError("error creating Tax gains objective term: " + e.getMessage());
			    }
			}
		else if (qName.equals(ObjectiveTermType.CUSTOM_NET_TAX_GAINS)) {
			    String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
			    String desc = atts.getValue(Attribute.DESCRIPTION);
			    try {
			        // TAX_GENERIC reads default-weight and four optional rates; qualification and
			        // period are not read for it.
			        CustomNetTaxGainsTerm tgt = new CustomNetTaxGainsTerm(strategy, id, desc);
			        currentTerm = tgt;
			        String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
			        if (defWeightStr != null) {
			            tgt.setDefaultWeight(Double.parseDouble(defWeightStr));
			        }
			        // Example: ltg-coeff="0.2" calls setLongTermGainTaxRate(0.2). An absent rate
			        // leaves the value the term was constructed with.
			        String longGainRate= atts.getValue(Attribute.LONG_TERM_GAIN_RATE);
			        if (longGainRate != null) {
			            tgt.setLongTermGainTaxRate(Double.parseDouble(longGainRate));
			        }
			        String longLossRate= atts.getValue(Attribute.LONG_TERM_LOSS_RATE);
			        if (longLossRate != null) {
			            tgt.setLongTermLossTaxRate(Double.parseDouble(longLossRate));
			        }
			        String shortGainRate= atts.getValue(Attribute.SHORT_TERM_GAIN_RATE);
			        if (shortGainRate != null) {
			            tgt.setShortTermGainTaxRate(Double.parseDouble(shortGainRate));
			        }
			        String shortLossRate= atts.getValue(Attribute.SHORT_TERM_LOSS_RATE);
			        if (shortLossRate != null) {
			            tgt.setShortTermLossTaxRate(Double.parseDouble(shortLossRate));
			        }
			        String liabilityCoeff = atts.getValue(Attribute.LIABILITY_COEFF);
			        if (liabilityCoeff != null) {
			        	// liability-coeff is defined in the attribute table but refused for this
			        	// term kind. Any value at all triggers the error, and rates already set on
			        	// the term are left in place.
			        	throw new IllegalArgumentException("liability-coeff attribute is not supported in Custom Net Tax Gains term");
			        }
			        
			    } catch(IllegalArgumentException e) {
			        // No separate NumberFormatException catch is needed, because it extends
			        // IllegalArgumentException. Unparsable rates and the rejected liability-coeff
			        // both land here.
			        handleError("error creating Custom Net Tax gains objective term: " + e.getMessage());
			    } 
			}
		else if (qName.equals(ObjectiveTermType.TAX_LIABILITY)) 
		{
		    String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
		    String desc = atts.getValue(Attribute.DESCRIPTION);
		    try {
		        // Only default-weight is read beyond id and desc, matching writeTaxLiabilityTerm,
		        // which writes only the common attributes.
		        TaxLiabilityTerm tlt = new TaxLiabilityTerm(strategy, id, desc);
		        currentTerm = tlt;
		        String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
		        if (defWeightStr != null) {
		            tlt.setDefaultWeight(Double.parseDouble(defWeightStr));
		        }
		    } catch(NumberFormatException e) {
		        handleError("error creating Tax liability objective term: " + e.getMessage());
		    } catch(IllegalArgumentException e) {
		        handleError("error creating Tax liability objective term: " + e.getMessage());
		    }
		}
        else if (qName.equals(ObjectiveTermType.TRANSACTION_COST)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // TRANSACTION_COST reads base-set, qualification and period in addition to the
                // common attributes.
                TransactionCostTerm tct = new TransactionCostTerm(strategy, id, desc);
                currentTerm = tct;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    tct.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                // base-set names an asset set, not a group, and is looked up with getAssetSet.
                String base = atts.getValue(Attribute.BASE_SET);
                if (base != null) {
                    AssetSet as = super.getWorkspace().getAssetSet(base);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.BASE_SET, base);
                    } else {
                        tct.setBaseAssetSet(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		tct.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		tct.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	tct.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating Transaction cost objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Transaction cost objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.VARIANCE)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // VARIANCE mirrors RISK attribute for attribute, and both set oterm_ so they can
                // carry FACTORS children; writeVarianceTerm mirrors writeRiskTerm in the same way.
                VarianceTerm vt = new VarianceTerm(strategy, id, desc);
                currentTerm = vt;
                oterm_ = vt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    vt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String bm = atts.getValue(Attribute.BENCHMARK_REF);
                if (bm != null) {
                    Group g = super.getWorkspace().getGroup(bm);
                    if(g == null) {
                        handleFatalInvalidReference(Attribute.BENCHMARK_REF, bm);
                    } else {
                        vt.setBenchmark(g);
                    }                    
                }
               String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        vt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (vt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        vt.setGroup(as);
                    }
                }
                String riskModel = atts.getValue(Attribute.RISKMODEL_REF);
                if (riskModel != null) {
                    RiskModel rm = super.getWorkspace().getRiskModel(riskModel);
                    if(rm == null) {
                        handleFatalInvalidReference(Attribute.RISKMODEL_REF, riskModel);
                    } else {
                        vt.setRiskModel(rm);
                    }                    
                }
                String riskUncertaintyModel = atts.getValue(Attribute.RISK_UNCERTAINTY_MODEL_REF);
                if (riskUncertaintyModel != null) {
                    RiskUncertaintyModel rum = super.getWorkspace().getRiskUncertaintyModel(riskUncertaintyModel);
                    if (rum == null)
                    	rum = createRum(riskUncertaintyModel);
                    if(rum == null) {
                        handleFatalInvalidReference(Attribute.RISK_UNCERTAINTY_MODEL_REF, riskUncertaintyModel);
                    } else {
                        vt.setRiskUncertaintyModel(rum);
                    }                    
                }
                String factorWeight = atts.getValue(Attribute.FACTOR_WEIGHT);
                if (factorWeight != null) {
                	vt.setFactorWeight(Double.parseDouble(factorWeight));
                }
                String specificWeight = atts.getValue(Attribute.SPECIFIC_WEIGHT);
                if (specificWeight != null) {
                	vt.setSpecificWeight(Double.parseDouble(specificWeight));
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		vt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		vt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	vt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating MI objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating MI objective term: " + e.getMessage());
            }
        }
		else if (qName.equals(ObjectiveTermType.LINEAR)) {
		    String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
		    String desc = atts.getValue(Attribute.DESCRIPTION);
		    try {
		        // LINEAR, LINEAR_LONG, LINEAR_SHORT, LINEAR_BUY, LINEAR_SELL, LINEAR_SHORTSELL and
		        // the three fixed-charge branches share one layout: common attributes, one
		        // group-or-set slot, qualification and period.
		        LinearTerm lt = new LinearTerm(strategy, id, desc);
		        currentTerm = lt;
		        String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
		        if (defWeightStr != null) {
		            lt.setDefaultWeight(Double.parseDouble(defWeightStr));
		        }
		        String group = atts.getValue(Attribute.GROUP_REF);
		        if (group != null) {
		            Group g = super.getWorkspace().getGroup(group);
		            if (g == null) {
		                handleFatalInvalidReference(Attribute.GROUP_REF, group);
		            } else {
		                lt.setGroup(g);
		            }
		        }
		        // The same one-slot rule as RISK applies: when both group-ref and set-ref are
		        // present and the group resolved, the thrown IllegalArgumentException is reported
		        // as a Linear term error.
		        String set = atts.getValue(Attribute.SET_REF);
		        if (set != null) {
		            if (lt.getGroup() != null)
		                throw new IllegalArgumentException("can't use group if set is used");
		            AssetSet as = super.getWorkspace().getAssetSet(set);
		            if (as == null) {
		                handleFatalInvalidReference(Attribute.SET_REF, set);
		            } else {
		                lt.setGroup(as);
		            }
		        }
		        String qual = atts.getValue(Attribute.QUALIFICATION);
		        if (qual != null) {
		        	if (getWorkspace().getAccount(qual) != null)
		        		lt.setQualification(getWorkspace().getAccount(qual));
		        	else if (getWorkspace().getAccountGroup(qual) != null)
		        		lt.setQualification(getWorkspace().getAccountGroup(qual));
		        	else
		        		handleInvalidReference(Attribute.QUALIFICATION, qual);
		        }
		        String period = atts.getValue(Attribute.PERIOD);
		        if (period != null) {
		        	lt.setPeriod(period);
		        }
		    } catch(NumberFormatException e) {
		        handleError("error creating Linear objective term: " + e.getMessage());
		    } catch(IllegalArgumentException e) {
		        handleError("error creating Linear objective term: " + e.getMessage());
		    }
		}
        else if (qName.equals(ObjectiveTermType.LINEAR_LONG)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Mirrored by writeLinearLongTerm, which writes the slot back as group-ref or
                // set-ref according to its runtime type.
                LinearLongTerm lt = new LinearLongTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        lt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (lt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        lt.setGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating Linear Long objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Linear Long objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.LINEAR_SHORT)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Mirrored by writeLinearShortTerm, with the same single group-or-set slot.
                LinearShortTerm lt = new LinearShortTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        lt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (lt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        lt.setGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating Linear Short objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Linear Short objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.LINEAR_BUY)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Mirrored by writeLinearBuyTerm, with the same single group-or-set slot.
                LinearBuyTerm lt = new LinearBuyTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        lt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (lt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        lt.setGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("Error creating Linear Buy objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("Error creating Linear Buy objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.LINEAR_SELL)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Mirrored by writeLinearSellTerm, with the same single group-or-set slot.
                LinearSellTerm lt = new LinearSellTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        lt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (lt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        lt.setGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating Linear Sell objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Linear Sell objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.LINEAR_TRANSACTION_COST)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // LINEAR_TRANSACTION_COST has two slots, buy and sell, each filled by a group or
                // an asset set; it reads no plain group-ref or set-ref.
                LinearTransactionCostTerm lt = new LinearTransactionCostTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                // The two sides are checked independently, so a buy group combined with a sell set
                // is accepted; only a group and a set on the same side conflict.
                String buyGroup = atts.getValue(Attribute.BUY_GROUP_REF);
                if (buyGroup != null) {
                    Group g = super.getWorkspace().getGroup(buyGroup);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, buyGroup);
                    } else {
                        lt.setBuyGroup(g);
                    }
                }
                String sellGroup = atts.getValue(Attribute.SELL_GROUP_REF);
                if (sellGroup != null) {
                    Group g = super.getWorkspace().getGroup(sellGroup);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, sellGroup);
                    } else {
                        lt.setSellGroup(g);
                    }
                }
                
                String buySet = atts.getValue(Attribute.BUY_SET_REF);
                if (buySet != null) {
				    // As with set-ref, the buy group is read first, so supplying both
				    // buy-group-ref and buy-set-ref throws. The sell side below follows the same
				    // rule.
				    if (lt.getBuyGroup() != null)
				        throw new IllegalArgumentException("can't use buy group if buy set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(buySet);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.BUY_SET_REF, buySet);
                    } else {
                        lt.setBuyGroup(as);
                    }
                }
                
                String sellSet = atts.getValue(Attribute.SELL_SET_REF);
                if (sellSet != null) {
				    if (lt.getSellGroup() != null)
				        throw new IllegalArgumentException("can't use sell group if sell set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(sellSet);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SELL_SET_REF, sellSet);
                    } else {
                        lt.setSellGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating Linear Transaction Cost objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Linear Transaction Cost objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.LINEAR_SHORT_SELL)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Note the LINEAR_SHORTSELL tag without a second underscore; mirrored by
                // writeLinearShortSellTerm.
                LinearShortSellTerm lt = new LinearShortSellTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        lt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (lt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        lt.setGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating Linear short sell objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating Linear short sell objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.FIXED_CHARGE_TRANSACTION_COST)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Mirrored by writeFixedChargeTerm, with the same single group-or-set slot as the
                // linear kinds.
                FixedChargeTransactionCostTerm lt = new FixedChargeTransactionCostTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        lt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (lt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        lt.setGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating FixedChargeTransactionCost objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating FixedChargeTransactionCost objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.FIXED_CHARGE_BUY_COST)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Mirrored by writeFixedChargeBuyTerm, with the same single group-or-set slot.
                FixedChargeBuyCostTerm lt = new FixedChargeBuyCostTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        lt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (lt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        lt.setGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating FixedChargeBuyCostTerm objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating FixedChargeBuyCostTerm objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.FIXED_CHARGE_SELL_COST)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // Mirrored by writeFixedChargeSellTerm, with the same single group-or-set slot.
                FixedChargeSellCostTerm lt = new FixedChargeSellCostTerm(strategy, id, desc);
                currentTerm = lt;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    lt.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                String group = atts.getValue(Attribute.GROUP_REF);
                if (group != null) {
                    Group g = super.getWorkspace().getGroup(group);
                    if (g == null) {
                        handleFatalInvalidReference(Attribute.GROUP_REF, group);
                    } else {
                        lt.setGroup(g);
                    }
                }
                String set = atts.getValue(Attribute.SET_REF);
                if (set != null) {
                    if (lt.getGroup() != null)
                        throw new IllegalArgumentException("can't use group if set is used");
                    AssetSet as = super.getWorkspace().getAssetSet(set);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.SET_REF, set);
                    } else {
                        lt.setGroup(as);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		lt.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		lt.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	lt.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating FixedChargeSellCost objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating FixedChargeSellCost objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(ObjectiveTermType.GS_SHORTFALL)) {
            String id = atts.getValue(Attribute.OBJECTIVE_TERM_ID);
            String desc = atts.getValue(Attribute.DESCRIPTION);
            try {
                // The shortfall term reads base-set and gssmodel-ref in addition to the common
                // attributes, qualification and period.
                GoldmanSachsShortfallTerm gstct = new GoldmanSachsShortfallTerm(strategy, id, desc);
                currentTerm = gstct;
                String defWeightStr = atts.getValue(Attribute.DEFAULT_WEIGHT);
                if (defWeightStr != null) {
                    gstct.setDefaultWeight(Double.parseDouble(defWeightStr));
                }
                // base-set is optional here; when present it must name an existing workspace asset
                // set.
                String base = atts.getValue(Attribute.BASE_SET);
                if (base != null) {
                    AssetSet as = super.getWorkspace().getAssetSet(base);
                    if (as == null) {
                        handleFatalInvalidReference(Attribute.BASE_SET, base);
                    } else {
                        gstct.setBaseAssetSet(as);
                    }
                }
                String model = atts.getValue(Attribute.GS_SHORTFALL_MODEL_REF);
                if (model != null) {
                    // Unlike risk uncertainty models, a shortfall model name is never created on
                    // the fly; it must already exist in the workspace.
                    GoldmanSachsShortfallModel gstcm = super.getWorkspace().getGoldmanSachsShortfallModel(model);
                    if (gstcm == null) {
                        handleFatalInvalidReference(Attribute.GS_SHORTFALL_MODEL_REF, model);
                    } else {
                        gstct.setGoldmanSachsShortfallModel(gstcm);
                    }
                }
                String qual = atts.getValue(Attribute.QUALIFICATION);
                if (qual != null) {
                	if (getWorkspace().getAccount(qual) != null)
                		gstct.setQualification(getWorkspace().getAccount(qual));
                	else if (getWorkspace().getAccountGroup(qual) != null)
                		gstct.setQualification(getWorkspace().getAccountGroup(qual));
                	else
                		handleInvalidReference(Attribute.QUALIFICATION, qual);
                }
                String period = atts.getValue(Attribute.PERIOD);
                if (period != null) {
                	gstct.setPeriod(period);
                }
            } catch(NumberFormatException e) {
                handleError("error creating goldman sachs transaction cost objective term: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                handleError("error creating goldman sachs transaction cost objective term: " + e.getMessage());
            }
        }
        else if (qName.equals(Element.FACTORS)) {
        	// FACTORS is legal only inside a term that implements SelectedFactors. When
        	// currentTerm is null the check passes, and the last RISK or VARIANCE term held in
        	// oterm_ is used instead.
        	if (currentTerm != null && !(currentTerm instanceof SelectedFactors)) {
        		handleFatalError(currentTerm.getIdentity() +" - cannot have selected factors of the factor riskmodel");
        		return;
        	}
    		// The list of valid names is replaced before the risk model is checked. When the model
    		// is missing or is not a factor model, the list therefore stays empty, and every
    		// following FACTOR_REF is reported as invalid.
    		riskfactornames_ = new ArrayList<String>();
    		// selectedfactors_ is also emptied here, before the model checks. After an early
    		// return below, the list is empty, and endElement applies nothing when FACTORS closes.
    		selectedfactors_ = new ArrayList<String>();
        	RiskModel rm = null;
        	// The risk model is read from the term, so riskmodel-ref on the enclosing RISK or
        	// VARIANCE element must have resolved for factor selection to work.
        	if (oterm_ instanceof VarianceTerm) {
        		// The model is read from oterm_, not currentTerm, so the term is found even after
        		// currentTerm was cleared.
        		rm = ((VarianceTerm) oterm_).getRiskModel();
        	}
        	else if (oterm_ instanceof RiskTerm) {
        		rm = ((RiskTerm) oterm_).getRiskModel();
        	}
        	if (rm == null) {
        		// A missing model is a non-fatal error; the term is kept without a factor
        		// selection.
        		handleError(oterm_.getIdentity() + " - does not have a risk model");
        		return;
        	}
        	if (!(rm instanceof FactorRiskModel)) {
        		// Only factor risk models expose risk factors to select from; any other model is a
        		// non-fatal error.
        		handleError(oterm_.getIdentity() + " - cannot select factors for the non factor riskmodel '" + rm.getIdentity() + "'");
        		return;
        	}
        	// Valid factor names are the identities of the model's risk factor groups.
        	Set<RiskfactorGroup> riskfactorgps = ((FactorRiskModel)rm).getRiskfactors();
        	// Only membership matters later, through contains, so the iteration order of the set
        	// has no effect on the result.
        	for (RiskfactorGroup rfg : riskfactorgps) {
        		riskfactornames_.add(rfg.getIdentity());
        	}
        	// A fresh list is made for each FACTORS element. FACTOR_REF and METAGROUP_REF append
        	// to it in document order, and duplicates are kept as given.
        	selectedfactors_ = new ArrayList<String>();
        }
        else if (qName.equals(Element.FACTOR_REF)) {
    		// The check uses oterm_, not currentTerm, so it tests the last RISK or VARIANCE term
    		// read.
    		if (!(oterm_ instanceof SelectedFactors)) {
    			// A FACTOR_REF whose last RISK or VARIANCE term cannot select factors is fatal.
    			handleFatalError(oterm_.getIdentity() + " - cannot have selected factors for the factor risk model");
        		return;
        	}
        	// An absent name attribute gives null. Unless some factor group identity is null, it
        	// is then reported as invalid factor name 'null'.
        	factorname_ = atts.getValue(Attribute.NAME);
        	// Only names known to the risk model are kept. An unknown name is a non-fatal error
        	// and is dropped, while the other names are still applied when FACTORS closes.
        	if (riskfactornames_.contains(factorname_)) {
        		// Example: with factor groups Size and Value, name="Size" is appended but
        		// name="size" is rejected, because contains compares with String.equals, which is
        		// case-sensitive.
        		selectedfactors_.add(factorname_);
        	}
        	else {
        		handleError(oterm_.getIdentity() + " - objective holds invalid factor name '" + factorname_+"'");
        	}
        }    
        else if (qName.equals(Element.METAGROUP_REF)) {
    		// As with FACTOR_REF, the check looks at oterm_, the last RISK or VARIANCE term read.
    		if (!(oterm_ instanceof SelectedFactors)) {
    			handleFatalError(oterm_.getIdentity() + " - cannot have selected factors for the factor risk model");
        		return;
        	}
        	// Metagroup names are checked against the workspace, not the risk model, and go into
        	// the same list as factor names. The writer tells them apart again by the same
        	// workspace lookup.
        	String name = atts.getValue(Attribute.NAME);
        	// A metagroup name is kept even when it names no factor of the risk model; only its
        	// presence in the workspace is checked.
        	Metagroup mg = getWorkspace().getMetagroup(name);
        	if (mg == null) {
        		handleError(oterm_.getIdentity() + " - invalid metagroup '" + name+"'");
        		return;
        	}
        	// Example: FACTOR_REF name="Size" followed by METAGROUP_REF name="Value" yields the
        	// list [Size, Value], which endElement passes on at the FACTORS end tag.
        	selectedfactors_.add(name);
        }
    	// Reached only when no early return was taken. If destroy() ran while this element was
    	// handled, this clears the skip flag again, so the next element is still processed. The
    	// early returns in the FACTORS, FACTOR_REF and METAGROUP_REF branches bypass this line and
    	// leave any pending skip in place.
    	currentTermOk = true;
    }
    
	/**
	 * Writes all terms of the strategy inside one OBJECTIVE_TERMS element, in the iteration order
	 * of the strategy's term set. An empty set writes the self-closing form, so the section is
	 * still present in the file.
	 */
	public static void writeObjectiveTerms(Strategy s, IndentedWriter iw) throws IOException {
    	// getObjectiveTerms is used without a null check, so the strategy must return a set,
    	// possibly an empty one.
    	Set<ObjectiveTerm> otz = s.getObjectiveTerms();
    	if (!otz.isEmpty()) {
			// In the non-empty case, the open tag goes at the current indent, the terms one level
			// deeper, and the close tag back at the current indent.
			iw.writeIndents();
    		iw.write("<");
    		iw.write(Element.OBJECTIVE_TERMS);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
            // addIndent before the loop makes each writer's own writeIndents call place its
            // element one level deeper; removeIndent restores the level before the end tag.
            iw.addIndent();
        	Iterator<ObjectiveTerm> it = otz.iterator();
        	while (it.hasNext()) {
        		ObjectiveTerm ot = it.next();
        		// Each writer handles its own leading indent and trailing newline, so the loop
        		// adds nothing between terms.
        		writeTerm(ot, iw);
        	}
            iw.removeIndent();
			iw.writeIndents();
    		iw.write("</");
    		iw.write(Element.OBJECTIVE_TERMS);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
    	}
		else {
			// For example, "<OBJECTIVE_TERMS/>" at the current indent.
			iw.writeIndents();
	    	iw.write("<");
	    	iw.write(Element.OBJECTIVE_TERMS);
	        iw.write("/>");
	        iw.write(WorkspaceWriter.NEWLINE);
		}
	}

    /**
     * Chooses the writer by runtime type; every writer produces a complete element, from the
     * leading indent to the trailing newline.
     */
    static void writeTerm(ObjectiveTerm ot, IndentedWriter iw) throws IOException {
        // The first matching instanceof wins. If any of these term types extends another, the
        // subtype's branch must come before its supertype's, or it is written under the
        // supertype's element name. A term whose type is not listed here writes nothing at all.
        if (ot instanceof ExpectedReturnTerm) {
        	writeExpectedReturnTerm((ExpectedReturnTerm)ot, iw);
        }
		else if (ot instanceof LinearLongTerm) {
        	writeLinearLongTerm((LinearLongTerm)ot, iw);
        }
		else if (ot instanceof LinearShortTerm) {
        	writeLinearShortTerm((LinearShortTerm)ot, iw);
        }
		else if (ot instanceof LinearBuyTerm) {
        	writeLinearBuyTerm((LinearBuyTerm)ot, iw);
        }
		else if (ot instanceof LinearSellTerm) {
        	writeLinearSellTerm((LinearSellTerm)ot, iw);
        }
		else if (ot instanceof LinearTransactionCostTerm) {
        	writeLinearTransactionCostTerm((LinearTransactionCostTerm)ot, iw);
        }
		else if (ot instanceof LinearTerm) {
        	writeLinearTerm((LinearTerm)ot, iw);
        }
		else if (ot instanceof LinearShortSellTerm) {
        	writeLinearShortSellTerm((LinearShortSellTerm)ot, iw);
        }
        else if (ot instanceof MarketImpactTerm) {
        	writeMarketImpactTerm((MarketImpactTerm)ot, iw);
        }
        else if (ot instanceof GenericMarketImpactTerm) {
        	writeGenericMarketImpactTerm((GenericMarketImpactTerm)ot, iw);
        }
        else if (ot instanceof RiskTerm) {
        	writeRiskTerm((RiskTerm)ot, iw);
        }
        else if (ot instanceof RobustTerm) {
        	writeRobustTerm((RobustTerm)ot, iw);
        }
		else if (ot instanceof TaxGainsTerm) {
			writeTaxGainsTerm((TaxGainsTerm) ot, iw);
		}
		else if (ot instanceof CustomNetTaxGainsTerm) {
			writeCustomNetTaxGainsTerm((CustomNetTaxGainsTerm) ot, iw);
		}
		else if (ot instanceof TaxLiabilityTerm) {
			writeTaxLiabilityTerm((TaxLiabilityTerm) ot, iw);
		}
		else if (ot instanceof TransactionCostTerm) {
        	writeTransactionCostTerm((TransactionCostTerm)ot, iw);
        }
        else if (ot instanceof VarianceTerm) {
        	writeVarianceTerm((VarianceTerm)ot, iw);
        }
		else if (ot instanceof FixedChargeTransactionCostTerm) {
			writeFixedChargeTerm((FixedChargeTransactionCostTerm) ot, iw);
		}
		else if (ot instanceof FixedChargeBuyCostTerm) {
			writeFixedChargeBuyTerm((FixedChargeBuyCostTerm) ot, iw);
		}
		else if (ot instanceof FixedChargeSellCostTerm) {
			writeFixedChargeSellTerm((FixedChargeSellCostTerm) ot, iw);
		}
        else if (ot instanceof GoldmanSachsShortfallTerm) {
        	writeGSTransactionCostTerm((GoldmanSachsShortfallTerm)ot, iw);
        }
    }
        
	/**
	 * Writes a self-closing EXPECTED_RETURN with the common attributes, alpha-group, qualification
	 * and period, the same set its reader branch accepts.
	 */
	static void writeExpectedReturnTerm(ExpectedReturnTerm ert, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.EXPECTED_RETURN);
        writeTermAttributes(ert, iw);
        // A null alpha group writes no attribute, so the term reads back without one.
        writeReferencedElementAttribute(Attribute.ALPHA_GROUP, ert.getAlphaGroup(), iw);
        // Qualification is written directly through WorkspaceWriter.writeAttribute. On reading, it
        // is resolved as an account first and then as an account group.
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, ert.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, ert.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes a self-closing MARKET_IMPACT with the buy and sell impact groups and the type,
	 * mirroring its reader branch.
	 */
	static void writeMarketImpactTerm(MarketImpactTerm mit, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.MARKET_IMPACT);
        writeTermAttributes(mit, iw);
        // Each group is written by identity and omitted when null, matching the reader, which
        // treats each side as optional.
        writeReferencedElementAttribute(Attribute.BUY_MARKET_IMPACT_GROUP, mit.getBuyImpactGroup(), iw);
        writeReferencedElementAttribute(Attribute.SELL_MARKET_IMPACT_GROUP, mit.getSellImpactGroup(), iw);
        // market-impact-type is always written; the reader keeps QUADRATIC when it is missing.
        WorkspaceWriter.writeAttribute(Attribute.MARKET_IMPACT_TYPE, mit.getType().toString(), iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, mit.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, mit.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes a self-closing GENERIC_MARKET_IMPACT, where the single impact group replaces the buy
	 * and sell groups of MARKET_IMPACT.
	 */
	static void writeGenericMarketImpactTerm(GenericMarketImpactTerm gmit, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.GENERIC_MARKET_IMPACT);
        writeTermAttributes(gmit, iw);
        writeReferencedElementAttribute(Attribute.GENERIC_MARKET_IMPACT_GROUP, gmit.getImpactGroup(), iw);
        // Both lambdas are written unconditionally, so a read-then-write cycle makes them explicit
        // even where they were absent.
        WorkspaceWriter.writeAttribute(Attribute.WEIGHT_ON_BUYS, gmit.getLambdaBuy(), iw);
        WorkspaceWriter.writeAttribute(Attribute.WEIGHT_ON_SELLS, gmit.getLambdaSell(), iw);
        // The reader passes this toString text to MarketImpactType.valueOf, so the two must agree.
        WorkspaceWriter.writeAttribute(Attribute.MARKET_IMPACT_TYPE, gmit.getType().toString(), iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, gmit.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, gmit.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes RISK as a start tag, an optional FACTORS child and an end tag, with every reference
	 * written by identity.
	 */
	static void writeRiskTerm(RiskTerm rt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.RISK);
        writeTermAttributes(rt, iw);
        // Each reference goes out as the identity of the referenced element, which the reader
        // resolves back through the matching workspace lookup.
        writeReferencedElementAttribute(Attribute.BENCHMARK_REF, rt.getBenchmark(), iw);
        writeReferencedElementAttribute(Attribute.RISKMODEL_REF, rt.getRiskModel(), iw);
        // A risk uncertainty model that createRum built during reading is written by its identity,
        // like any other model.
        writeReferencedElementAttribute(Attribute.RISK_UNCERTAINTY_MODEL_REF, rt.getRiskUncertaintyModel(), iw);
        // Groups and asset sets share the term's single group slot, so the attribute name is
        // picked from the runtime type. Anything that is not a Group goes out as set-ref. A null
        // slot writes nothing, because the helper skips nulls.
        ReferencedElement re = rt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        // This is an exact comparison, unlike the default weight: a factor or specific weight that
        // differs from 1.0 by any amount is written.
        if (rt.getFactorWeight() != 1.0)
        	WorkspaceWriter.writeAttribute(Attribute.FACTOR_WEIGHT, rt.getFactorWeight(), iw);
        if (rt.getSpecificWeight() != 1.0)
        	WorkspaceWriter.writeAttribute(Attribute.SPECIFIC_WEIGHT, rt.getSpecificWeight(), iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, rt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, rt.getPeriod(), iw);
        // The start tag is always closed with ">" and given a matching end tag, even when there
        // are no selected factors. RISK and VARIANCE are therefore never written self-closing.
        iw.write(">");
        // Indent layout at level n: the start tag sits at n, FACTORS at n+1, each FACTOR_REF or
        // METAGROUP_REF at n+2, the closing FACTORS at n+1 and the closing RISK back at n. With no
        // factors, the output is the start tag line followed by the end tag line at n.
        iw.addIndent();
        writeSelectedFactors(rt, iw);
        iw.write(WorkspaceWriter.NEWLINE);
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write(ObjectiveTermType.RISK);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes a self-closing ROBUST with kappa, base set, benchmark, alpha group and alpha
	 * uncertainty model.
	 */
	static void writeRobustTerm(RobustTerm rt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.ROBUST);
        writeTermAttributes(rt, iw);
        // kappa is always written, unlike the optional references that follow it.
        WorkspaceWriter.writeAttribute(Attribute.KAPPA, rt.getKappa().doubleValue(), iw);
        writeReferencedElementAttribute(Attribute.BASE_SET, rt.getBaseAssetSet(), iw);
        writeReferencedElementAttribute(Attribute.BENCHMARK_REF, rt.getBenchmark(), iw);
        writeReferencedElementAttribute(Attribute.ALPHA_GROUP, rt.getAlphaGroup(), iw);
        writeReferencedElementAttribute(Attribute.ALPHAUNCERTAINTYMODEL_REF, rt.getAlphaUncertaintyModel(), iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, rt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, rt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes a self-closing TAX_GAINS with the common attributes and weighted.
	 */
	static void writeTaxGainsTerm(TaxGainsTerm tgt, IndentedWriter iw) throws IOException {
		iw.writeIndents();
		iw.write("<");
		iw.write(ObjectiveTermType.TAX_GAINS);
		writeTermAttributes(tgt, iw);
		// Written unconditionally because the reader requires it; the reader maps the text back
		// with equalsIgnoreCase("true").
		WorkspaceWriter.writeAttribute(Attribute.WEIGHTED, tgt.isWeighted(), iw);
		iw.write("/>");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	
	/**
	 * Writes the TAX_GENERIC tag, not the constant's name, followed by all four rate coefficients.
	 */
	static void writeCustomNetTaxGainsTerm(CustomNetTaxGainsTerm tgt, IndentedWriter iw) throws IOException {
		iw.writeIndents();
		iw.write("<");
		iw.write(ObjectiveTermType.CUSTOM_NET_TAX_GAINS);
		writeTermAttributes(tgt, iw);
		// All four rates are written even when the file that was read omitted them, so after a
		// round trip each rate appears explicitly.
		WorkspaceWriter.writeAttribute(Attribute.LONG_TERM_GAIN_RATE, tgt.getLongTermGainTaxRate(), iw);
		WorkspaceWriter.writeAttribute(Attribute.LONG_TERM_LOSS_RATE, tgt.getLongTermLossTaxRate(), iw);
		WorkspaceWriter.writeAttribute(Attribute.SHORT_TERM_GAIN_RATE, tgt.getShortTermGainTaxRate(), iw);
		WorkspaceWriter.writeAttribute(Attribute.SHORT_TERM_LOSS_RATE, tgt.getShortTermLossTaxRate(), iw);
		iw.write("/>");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	
	/**
	 * Writes only the common attributes, since the reader accepts nothing more for this kind.
	 */
	static void writeTaxLiabilityTerm(TaxLiabilityTerm tlt, IndentedWriter iw) throws IOException {
		iw.writeIndents();
		iw.write("<");
		iw.write(ObjectiveTermType.TAX_LIABILITY);
		writeTermAttributes(tlt, iw);
		iw.write("/>");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	
	/**
	 * Writes a self-closing TRANSACTION_COST with base-set, qualification and period, mirroring
	 * its reader branch.
	 */
	static void writeTransactionCostTerm(TransactionCostTerm tct, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.TRANSACTION_COST);
        writeTermAttributes(tct, iw);
        writeReferencedElementAttribute(Attribute.BASE_SET, tct.getBaseAssetSet(), iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, tct.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, tct.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Uses the same layout and attribute rules as writeRiskTerm, under the VARIANCE tag.
	 */
	static void writeVarianceTerm(VarianceTerm vt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.VARIANCE);
        writeTermAttributes(vt, iw);
        writeReferencedElementAttribute(Attribute.BENCHMARK_REF, vt.getBenchmark(), iw);
        writeReferencedElementAttribute(Attribute.RISKMODEL_REF, vt.getRiskModel(), iw);
        writeReferencedElementAttribute(Attribute.RISK_UNCERTAINTY_MODEL_REF, vt.getRiskUncertaintyModel(), iw);
        ReferencedElement re = vt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        // The comparison with 1.0 is exact, so a weight of 1.0 is omitted and the reader then
        // never calls setFactorWeight.
        if (vt.getFactorWeight() != 1.0)
        	WorkspaceWriter.writeAttribute(Attribute.FACTOR_WEIGHT, vt.getFactorWeight(), iw);
        if (vt.getSpecificWeight() != 1.0)
        	WorkspaceWriter.writeAttribute(Attribute.SPECIFIC_WEIGHT, vt.getSpecificWeight(), iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, vt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, vt.getPeriod(), iw);
        iw.write(">");
        iw.addIndent();
        writeSelectedFactors(vt, iw);
        iw.write(WorkspaceWriter.NEWLINE);
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write(ObjectiveTermType.VARIANCE);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes the FACTORS child of a RISK or VARIANCE element, with each entry on its own line one
	 * indent deeper. Example for the names "Size" and "Value", where only "Value" is a metagroup:
	 * FACTORS holding FACTOR_REF name="Size" followed by METAGROUP_REF name="Value", in list
	 * order.
	 */
	private static void writeSelectedFactors(ObjectiveTerm oterm, IndentedWriter iw) throws IOException {
		// Only SelectedFactors terms can carry a selection. For any other term nothing is written
		// here, and the caller still writes its end tag.
		if (!(oterm instanceof SelectedFactors)) 
			return;
		// A null or empty selection writes nothing, so the enclosing element ends up with no
		// children.
		if (((SelectedFactors)oterm).getSelectedFactors() == null || ((SelectedFactors)oterm).getSelectedFactors().size() == 0) 
			return;
		// The workspace is reached through the term's strategy and is needed for the metagroup
		// lookups below.
		Workspace ws = oterm.getStrategy().getWorkspace();
        // The removeIndent, newline and addIndent sequence leaves the level unchanged, so FACTORS
        // starts on a new line at the caller's inner indent.
        iw.removeIndent();
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
		iw.writeIndents();
        iw.write("<");
        iw.write(Element.FACTORS);
        iw.write(">");
        // Entries go one level deeper than FACTORS.
        iw.addIndent();
		// The list is fetched again after the empty check, and its order is the order in which
		// entries are written.
		List<String> selectedfactors = ((SelectedFactors)oterm).getSelectedFactors();
		for (String selectedfactor : selectedfactors) {
			 // Each entry starts with its own newline, so after the loop the output stops at the
			 // end of the last entry until the closing newline below.
			 iw.write(WorkspaceWriter.NEWLINE);
			 iw.writeIndents();
			 iw.write("<");
			 // Selected names are stored untagged, so the element kind is chosen here by a
			 // workspace lookup. A name matching a metagroup is written as METAGROUP_REF and
			 // everything else as FACTOR_REF. A risk factor that shares its name with a metagroup
			 // is therefore written back as a metagroup reference.
			 if (ws.getMetagroup(selectedfactor) != null) {
				 iw.write(Element.METAGROUP_REF);
			 }
			 else {
			     iw.write(Element.FACTOR_REF);
			 }
			 // The name is written unchanged. Reading it back puts it in the selected list again,
			 // subject to the same risk-model and metagroup checks.
			 WorkspaceWriter.writeAttribute(Attribute.NAME, selectedfactor, iw);
			 iw.write("/>");
		}
        // The closing FACTORS tag goes on its own line at the FACTORS indent. The caller then
        // writes the newline before its own end tag.
        iw.write(WorkspaceWriter.NEWLINE);
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write(Element.FACTORS);
        iw.write(">");
	}
    
	/**
	 * Writes a self-closing LINEAR with the single group-or-set slot, qualification and period.
	 */
	static void writeLinearTerm(LinearTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.LINEAR);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes LINEAR_LONG with the same layout as writeLinearTerm.
	 */
	static void writeLinearLongTerm(LinearLongTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.LINEAR_LONG);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes LINEAR_SHORT with the same layout as writeLinearTerm.
	 */
	static void writeLinearShortTerm(LinearShortTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.LINEAR_SHORT);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes LINEAR_BUY with the same layout as writeLinearTerm.
	 */
	static void writeLinearBuyTerm(LinearBuyTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.LINEAR_BUY);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes LINEAR_SELL with the same layout as writeLinearTerm.
	 */
	static void writeLinearSellTerm(LinearSellTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.LINEAR_SELL);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes a self-closing LINEAR_TRANSACTION_COST with separate buy and sell slots, each written
	 * as a group or a set attribute.
	 */
	static void writeLinearTransactionCostTerm(LinearTransactionCostTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.LINEAR_TRANSACTION_COST);
        writeTermAttributes(lt, iw);
        // The buy and sell sides each choose their group or set attribute independently by runtime
        // type. This mirrors buy-group-ref/buy-set-ref and sell-group-ref/sell-set-ref on the
        // reading side.
        ReferencedElement re = lt.getBuyGroup();
        ReferencedElement re2 = lt.getSellGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.BUY_GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.BUY_SET_REF, re, iw);
        // Example: a buy Group and a sell value that is not a Group write buy-group-ref and
        // sell-set-ref, a combination the reader accepts.
        if (re2 instanceof Group)
            writeReferencedElementAttribute(Attribute.SELL_GROUP_REF, re2, iw);
        else
            writeReferencedElementAttribute(Attribute.SELL_SET_REF, re2, iw);        
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
	

	/**
	 * Writes the LINEAR_SHORTSELL tag with the same layout as writeLinearTerm.
	 */
	static void writeLinearShortSellTerm(LinearShortSellTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.LINEAR_SHORT_SELL);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes FIXED_CHARGE_TRANSACTION_COST with the same single-slot layout as the linear writers.
	 */
	static void writeFixedChargeTerm(FixedChargeTransactionCostTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.FIXED_CHARGE_TRANSACTION_COST);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes FIXED_CHARGE_BUY_COST with the same single-slot layout.
	 */
	static void writeFixedChargeBuyTerm(FixedChargeBuyCostTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.FIXED_CHARGE_BUY_COST);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes FIXED_CHARGE_SELL_COST with the same single-slot layout.
	 */
	static void writeFixedChargeSellTerm(FixedChargeSellCostTerm lt, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.FIXED_CHARGE_SELL_COST);
        writeTermAttributes(lt, iw);
        ReferencedElement re = lt.getGroup();
        if (re instanceof Group)
            writeReferencedElementAttribute(Attribute.GROUP_REF, re, iw);
        else
            writeReferencedElementAttribute(Attribute.SET_REF, re, iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, lt.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, lt.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Writes a self-closing GS_SHORTFALL with base-set and the shortfall model reference,
	 * mirroring its reader branch.
	 */
	static void writeGSTransactionCostTerm(GoldmanSachsShortfallTerm gstct, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write(ObjectiveTermType.GS_SHORTFALL);
        writeTermAttributes(gstct, iw);
        writeReferencedElementAttribute(Attribute.BASE_SET, gstct.getBaseAssetSet(), iw);
        // The model is written by identity and must already exist in the workspace when read back,
        // since the reader never creates one.
        writeReferencedElementAttribute(Attribute.GS_SHORTFALL_MODEL_REF, gstct.getGoldmanSachsShortfallModel(), iw);
        WorkspaceWriter.writeAttribute(Attribute.QUALIFICATION, gstct.getQualification(), iw);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD, gstct.getPeriod(), iw);
        iw.write("/>");
        iw.write(WorkspaceWriter.NEWLINE);
    }
    
	/**
	 * Attributes common to every term, written straight after the element name and before the
	 * kind-specific ones.
	 */
	static void writeTermAttributes(ObjectiveTerm ot, IndentedWriter iw) throws IOException {
        // The identity is always written first, and the reader passes it back to the term
        // constructor.
        WorkspaceWriter.writeAttribute(Attribute.OBJECTIVE_TERM_ID, ot.getIdentity(), iw);
        WorkspaceWriter.writeAttribute(Attribute.DESCRIPTION, ot.getDescription(), iw);
        double dw = ot.getDefaultWeight();
        // The default weight is written only when it differs from 1.0 by more than Unit.isNotZero
        // tolerates. A weight of 1.0 round-trips by omission, and the reader then never calls
        // setDefaultWeight. A weight of 2.5 is written as default-weight="2.5".
        if (Unit.isNotZero(dw - 1.0))
            WorkspaceWriter.writeAttribute(Attribute.DEFAULT_WEIGHT, ot.getDefaultWeight(), iw);
    }        

    /**
     * Optional references are omitted entirely when null. On reading, the null attribute then
     * leaves them unset.
     */
    static void writeReferencedElementAttribute(String att, ReferencedElement re, IndentedWriter iw) throws IOException { 
    	// The identity is the name the reader passes to the matching workspace lookup to get the
    	// element back.
    	if (re != null)
            WorkspaceWriter.writeAttribute(att, re.getIdentity(), iw);
    }

	/**
	 * Builds a risk uncertainty model on the fly when the workspace has none by the given name.
	 * The name itself carries the extra factor variance after its last underscore: "rum_0.25"
	 * yields a model named "rum_0.25" with extra factor variance 0.25. Returns null when the name
	 * has no underscore or the suffix does not parse, and the callers then report a fatal invalid
	 * reference.
	 */
	private RiskUncertaintyModel createRum(String riskUncertaintyModel) {
		// Returned unchanged on every failure path, so callers see null whenever no model was
		// built.
		RiskUncertaintyModel rum = null;
		// lastIndexOf, not indexOf, so earlier underscores stay part of the name: "a_b_1.5" gives
		// the suffix "1.5".
		int index = riskUncertaintyModel.lastIndexOf("_");
		// A name with no underscore, such as "rum", returns null at once without logging anything.
		if (index == -1)
			return rum;
		try {
			// The suffix is parsed before the model is constructed. A bad suffix such as the empty
			// one in "a_", or "a_x", throws here and leaves rum null, so no model is created for
			// it.
			String factorVariance = riskUncertaintyModel.substring(index+1);
			// parseDouble trims surrounding whitespace and accepts exponent forms, so "rum_1e-3"
			// yields an extra factor variance of 0.001.
			double fv = Double.parseDouble(factorVariance);
			// The model takes the whole string, prefix and suffix together, as its name.
			rum = new RiskUncertaintyModel(getWorkspace(), riskUncertaintyModel, null, null);
			rum.setExtraFactorVariance(fv);
		} catch (Exception ex) {
			// Any exception in the try, whether from parsing, construction or
			// setExtraFactorVariance, is logged at error level and not rethrown. rum is null if
			// parsing or construction failed, but it holds the new model if only the setter threw.
			Logger.getLogger(getClass()).error(ex);
		}
	     return rum;
    }

}
