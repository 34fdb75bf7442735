/*
 * Reads constraint definitions from workspace XML through SAX callbacks and writes constraints
 * back out as XML. Each handler serves one owner, chosen by its constructor: a strategy, a
 * compliance account or an account group. startElement builds the constraint from its opening
 * element and then adds the selection and factor references nested inside it. endElement warns
 * about selection constraints left empty and resets the state for the next constraint. The flags
 * newConstraint, constraintOk and isSelectionConstraint decide which branch each later element
 * takes, and destroy changes them when an error is handled. The static write methods map each
 * constraint class back to an element name and emit its attributes, selected factors and
 * selections.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.InternalAssetSetFromGroup;
import com.bravivex.portfolioprecision.InternalUnWeightedMetagroup;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.Workspace.ElementType;
import com.bravivex.portfolioprecision.io.FillFromFile;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SelectedFactors;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.AfterTransactionCostBudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitCustomNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGSShortfallConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongShortRatioConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitModelDeviationConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumBuyTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumSellTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNumTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitRelativeMarginalContributionToRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortNamesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortSellConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTaxLiabilityConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTotalRiskConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTransactionCostConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdBuyTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdLongHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdSellTradeConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdShortHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The handler is tied to one owner for its whole life. Every constraint it builds, every
 * uniqueness check and every debug count picks that owner by testing useStrategy first and
 * useAccount second.
 */
class ConstraintHandler extends WorkspaceElementHandler
{

   /**
    * Qualified name of the element that opened the current constraint. endElement compares each
    * closing tag against it to know when the constraint is finished.
    */
   private String currentConstraintElement;
   /**
    * Null between constraints. startElement clears it before building a new constraint, and
    * endElement, or destroy under RECOVER, clears it again afterwards.
    */
   Constraint currentConstraint;
   /**
    * The same object as currentConstraint, typed as a selection constraint, while one is being
    * parsed. The reference branches in startElement add their selections to it.
    */
   SelectionConstraint currentSelectionConstraint;
   /**
    * Gates every child-element branch of startElement, so nested references are only processed
    * inside a selection constraint.
    */
   private boolean isSelectionConstraint = false;
   /**
    * True when the next start tag opens a new constraint. Selection constraints and unsupported
    * ones set it false so their child elements are not read as new constraints. endElement sets it
    * true again at the constraint's closing tag.
    */
   private boolean newConstraint = true;
   /**
    * Only one of the three owner fields is set, by whichever constructor was used; the other two
    * stay null.
    */
   private Strategy strategy;
   private ComplianceAccount account;
   private ComplianceAccountGroup accountGroup;
   /**
    * Together with useAccount this selects the owner: both true means strategy, only useAccount
    * true means account, and both false means account group.
    */
   private boolean useStrategy = true;
   /**
    * While false, startElement ignores every element. endElement sets it true again when the
    * constraint's closing tag arrives.
    */
   private boolean constraintOk = true;
   /**
    * Stays true for strategy-owned handlers as well, so code that means "owned by an account" also
    * tests account != null.
    */
   private boolean useAccount = true;

   /**
    * Names collected inside a FACTORS element. It is null until the first FACTORS element and is
    * replaced by a new list at each one.
    */
   private List<String> selectedfactors_ = null;
   /**
    * Identities of the risk factor groups of the constraint's factor risk model. Each FACTOR_REF
    * name is checked against this list.
    */
   private List<String> riskfactornames_;
   /**
    * Name attribute of the most recent FACTOR_REF element, used in the error message when the name
    * is not found.
    */
   private String factorname_;
   /**
    * True between the start and end of a FACTORS element, so a METAGROUP_REF inside it is read as
    * a selected factor rather than as a metagroup selection.
    */
   private boolean isSelectedFactor_;

   /**
    * Used by the static writer methods, which have no handler instance and so no instance logger.
    */
   private static final Logger LOG = Logger.getLogger(ConstraintHandler.class);

   /**
    * Properties parsed from the opening element of the latest constraint. The SET_REF and
    * METAGROUP_REF branches and getSelectionProperties declare local variables named cp that hide
    * this field.
    */
   private ConstraintProperties cp;
   
   
   /**
    * Strategy owner: useStrategy keeps its default true, so every constraint is built and checked
    * against this strategy.
    */
   ConstraintHandler(BaseHandler wh, Strategy str){
      super(wh);
      strategy=str;
   }

   /**
    * Account owner: useAccount stays true, which also lets missing references be queued with the
    * delayed processor under this account's identity.
    */
   ConstraintHandler(BaseHandler wh, ComplianceAccount ca){
      super(wh);
      account = ca;
      useStrategy=false;
   }

   /**
    * Account-group owner: both flags false. Missing references are reported as invalid at once,
    * because only account-owned handlers queue them.
    */
   ConstraintHandler(BaseHandler wh, ComplianceAccountGroup ca){
      super(wh);
      accountGroup = ca;
      useStrategy=false;
      useAccount=false;
   }


   
   /** 
    * Create a new instance of the constraint specified by element name.
    * 
    * @param name The name of the element that specifies the constraint.
    * @param id The constraint identifier.
    * @param desc The constraint description.
    * @return The constraint.
    * @throws SAXException
    * @throws IllegalArgumentException
    */
   protected Constraint getConstraint(String name, String id, String desc)
   throws SAXException, IllegalArgumentException
   {
      // Only the ROBUST branch catches a constructor failure. If handleFatalError returns instead
      // of throwing, the method returns null from that branch; every other matched name assigns a
      // constraint.
      Constraint c=null;
      // Names are matched exactly and case-sensitively against the ConstraintType constants. Each
      // branch makes the same three-way owner choice: the strategy constructor, then the account
      // constructor, then the group constructor.
      if (name.equals(ConstraintType.LIMIT_HOLDING)){
         c= useStrategy? new LimitHoldingConstraint(strategy,id,desc): (useAccount?new LimitHoldingConstraint(account,id,desc) : new LimitHoldingConstraint(accountGroup,id,desc));
      }
      else if (name.equals(ConstraintType.LIMIT_EXPOSURE))
         c= useStrategy? new LimitExposureConstraint(strategy,id,desc) : (useAccount?new LimitExposureConstraint(account,id,desc) : new LimitExposureConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_LONG_EXPOSURE))
         c= useStrategy? new LimitLongExposureConstraint(strategy,id,desc) : (useAccount ?new LimitLongExposureConstraint(account,id,desc) : new LimitLongExposureConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_SHORT_EXPOSURE))
         c= useStrategy?new LimitShortExposureConstraint(strategy,id,desc) : (useAccount?new LimitShortExposureConstraint(account,id,desc) : new LimitShortExposureConstraint(accountGroup,id,desc));
         else if (name.equals(ConstraintType.LIMIT_ABSOLUTE_EXPOSURE))
            c= useStrategy?new LimitAbsoluteExposureConstraint(strategy,id,desc) : (useAccount ?new LimitAbsoluteExposureConstraint(account,id,desc) : new LimitAbsoluteExposureConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_LONG_HOLDING))
         c= useStrategy?new LimitLongHoldingConstraint(strategy,id,desc) : (useAccount?new LimitLongHoldingConstraint(account,id,desc) : new LimitLongHoldingConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_SHORT_HOLDING))
         c= useStrategy? new LimitShortHoldingConstraint(strategy,id,desc) : (useAccount ?new LimitShortHoldingConstraint(account,id,desc) : new LimitShortHoldingConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_NAMES))
         c= useStrategy?new LimitNamesConstraint(strategy,id,desc) : (useAccount ?new LimitNamesConstraint(account,id,desc) : new LimitNamesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_LONG_NAMES))
         c= useStrategy?new LimitLongNamesConstraint(strategy,id,desc) : (useAccount ?new LimitLongNamesConstraint(account,id,desc) : new LimitLongNamesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_SHORT_NAMES))
         c= useStrategy?new LimitShortNamesConstraint(strategy,id,desc) : (useAccount?new LimitShortNamesConstraint(account,id,desc) : new LimitShortNamesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_NUM_TRADES))
         c= useStrategy ? new LimitNumTradesConstraint(strategy,id,desc): (useAccount? new LimitNumTradesConstraint(account,id,desc): new LimitNumTradesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_NUM_BUY_TRADES))
         c= useStrategy? new LimitNumBuyTradesConstraint(strategy,id,desc): (useAccount? new LimitNumBuyTradesConstraint(account,id,desc): new LimitNumBuyTradesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_NUM_SELL_TRADES))
         c= useStrategy? new LimitNumSellTradesConstraint(strategy,id,desc): (useAccount? new LimitNumSellTradesConstraint(account,id,desc): new LimitNumSellTradesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_LONG_SHORT_RATIO))
         c= useStrategy? new LimitLongShortRatioConstraint(strategy,id,desc): (useAccount? new LimitLongShortRatioConstraint(account,id,desc): new LimitLongShortRatioConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_TRADE))
         c= useStrategy? new LimitTradeConstraint(strategy,id,desc): (useAccount? new LimitTradeConstraint(account,id,desc): new LimitTradeConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_TURNOVER))
         c= useStrategy? new LimitTurnoverConstraint(strategy,id,desc): (useAccount? new LimitTurnoverConstraint(account,id,desc): new LimitTurnoverConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.THRESHOLD_BUY_TRADE))
         c= useStrategy? new ThresholdBuyTradeConstraint(strategy,id,desc): (useAccount? new ThresholdBuyTradeConstraint(account,id,desc): new ThresholdBuyTradeConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.THRESHOLD_SELL_TRADE))
         c= useStrategy? new ThresholdSellTradeConstraint(strategy,id,desc): (useAccount? new ThresholdSellTradeConstraint(account,id,desc): new ThresholdSellTradeConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.THRESHOLD_TRADE))
         c= useStrategy? new ThresholdTradeConstraint(strategy,id,desc): (useAccount? new ThresholdTradeConstraint(account,id,desc): new ThresholdTradeConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.THRESHOLD_LONG_HOLDING))
         c= useStrategy ? new ThresholdLongHoldingConstraint(strategy,id,desc) : (useAccount ? new ThresholdLongHoldingConstraint(account,id,desc) : new ThresholdLongHoldingConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.THRESHOLD_SHORT_HOLDING))
         c= useStrategy ? new ThresholdShortHoldingConstraint(strategy,id,desc) : (useAccount ? new ThresholdShortHoldingConstraint(account,id,desc) : new ThresholdShortHoldingConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.THRESHOLD_HOLDING))
         c= useStrategy ? new ThresholdHoldingConstraint(strategy,id,desc) : (useAccount ? new ThresholdHoldingConstraint(account,id,desc) : new ThresholdHoldingConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_ABSOLUTE_HOLDING))
         c = useStrategy ? new LimitAbsoluteHoldingConstraint(strategy,id,desc): (useAccount? new LimitAbsoluteHoldingConstraint(account,id,desc) : new LimitAbsoluteHoldingConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_MODEL_DEVIATION)){
         c = useStrategy ? new LimitModelDeviationConstraint(strategy,id,desc): (useAccount ? new LimitModelDeviationConstraint(account,id,desc): new LimitModelDeviationConstraint(accountGroup,id,desc));
      }
      else if (name.equals(ConstraintType.LIMIT_WEIGHTED_AVG_HOLDING))
         c= useStrategy?new LimitWeightedAvgConstraint(strategy,id,desc) : (useAccount? new LimitWeightedAvgConstraint(account,id,desc) : new LimitWeightedAvgConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_TOTAL_RISK))
         c= useStrategy? new LimitTotalRiskConstraint(strategy,id,desc) : (useAccount ?new LimitTotalRiskConstraint(account,id,desc) : new LimitTotalRiskConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK))
         c= useStrategy? new LimitRelativeMarginalContributionToRiskConstraint(strategy,id,desc) : (useAccount ?new LimitRelativeMarginalContributionToRiskConstraint(account,id,desc) : new LimitRelativeMarginalContributionToRiskConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_TAX_LIABILITY))
         c= useStrategy ? new LimitTaxLiabilityConstraint(strategy,id,desc) : (useAccount? new LimitTaxLiabilityConstraint(account,id,desc) : new LimitTaxLiabilityConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_CUSTOM_NET_TAX_GAINS))
         c= useStrategy ? new LimitCustomNetTaxGainsConstraint(strategy,id,desc) : (useAccount? new LimitCustomNetTaxGainsConstraint(account,id,desc) : new LimitCustomNetTaxGainsConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_NET_TAX_GAINS))
         c= useStrategy ? new LimitNetTaxGainsConstraint(strategy,id,desc) : (useAccount? new LimitNetTaxGainsConstraint(account,id,desc) : new LimitNetTaxGainsConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_NET_TAX_LOSSES))
         c= useStrategy ? new LimitNetTaxLossesConstraint(strategy,id,desc) : (useAccount? new LimitNetTaxLossesConstraint(account,id,desc) : new LimitNetTaxLossesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_GROSS_TAX_GAINS))
         c= useStrategy ? new LimitGrossTaxGainsConstraint(strategy,id,desc) : (useAccount? new LimitGrossTaxGainsConstraint(account,id,desc) : new LimitGrossTaxGainsConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_GROSS_TAX_LOSSES))
         c= useStrategy ? new LimitGrossTaxLossesConstraint(strategy,id,desc) : (useAccount ? new LimitGrossTaxLossesConstraint(account,id,desc): new LimitGrossTaxLossesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_BUY))
         c= useStrategy ? new LimitBuyConstraint(strategy,id,desc) : (useAccount ? new LimitBuyConstraint(account,id,desc) : new LimitBuyConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_SELL))
         c= useStrategy ? new LimitSellConstraint(strategy,id,desc) : (useAccount? new LimitSellConstraint(account,id,desc) : new LimitSellConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_SHORT_SELL))
         c= useStrategy ? new LimitShortSellConstraint(strategy,id,desc) : (useAccount? new LimitShortSellConstraint(account,id,desc) : new LimitShortSellConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.BUDGET))
         c= useStrategy ? new BudgetConstraint(strategy,id,desc) : (useAccount? new BudgetConstraint(account,id,desc) : new BudgetConstraint(accountGroup,id,desc));
      else if(name.equals(ConstraintType.AFTER_TRANSACTION_COST_BUDGET)) 
         c = useStrategy? new AfterTransactionCostBudgetConstraint(strategy,id,desc) : (useAccount? new AfterTransactionCostBudgetConstraint(account,id,desc) : new AfterTransactionCostBudgetConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.ROBUST)){
         // Any exception from building a ROBUST constraint goes to handleFatalError with its
         // message. It does not reach the IllegalArgumentException catch in startElement.
         try{
            c= useStrategy ? new RobustConstraint(strategy,id,desc) : (useAccount? new RobustConstraint(account,id,desc) : new RobustConstraint(accountGroup,id,desc));
         }catch(Exception e){
            handleFatalError(e.getMessage());
         }
      }
      else if (name.equals(ConstraintType.LIMIT_TRANSACTION_COST)){
         c= useStrategy?new LimitTransactionCostConstraint(strategy,id,desc) : (useAccount?new LimitTransactionCostConstraint(account,id,desc) : new LimitTransactionCostConstraint(accountGroup,id,desc));
      }
      else if (name.equals(ConstraintType.LIMIT_GS_SHORTFALL))
         c = useStrategy? new LimitGSShortfallConstraint(strategy,id,desc) : (useAccount ? new LimitGSShortfallConstraint(account,id,desc) : new LimitGSShortfallConstraint(accountGroup,id,desc));
      else if ((name.equals(ConstraintType.LIMIT_ISSUER_HOLDING))){
         c = useStrategy? new LimitIssuerHoldingConstraint(strategy,id,desc):(useAccount ? new LimitIssuerHoldingConstraint(account,id,desc): new LimitIssuerHoldingConstraint(accountGroup,id,desc));
      }
      else if (name.equals(ConstraintType.LIMIT_ISSUER_EXPOSURE))
         c = useStrategy ? new LimitIssuerExposureConstraint(strategy,id,desc) : (useAccount? new LimitIssuerExposureConstraint(account,id,desc): new LimitIssuerExposureConstraint(accountGroup,id,desc));
         else if (name.equals(ConstraintType.LIMIT_ISSUER_TRADES))
            c = useStrategy? new LimitIssuerTradesConstraint(strategy,id,desc): (useAccount? new LimitIssuerTradesConstraint(account,id,desc) : new LimitIssuerTradesConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_ALMOST_LONG_TERM_GAINS))
         c = useStrategy? new LimitAlmostLongTermGainsConstraint(strategy,id,desc): (useAccount ? new LimitAlmostLongTermGainsConstraint(account,id,desc): new LimitAlmostLongTermGainsConstraint(accountGroup,id,desc));
      else if (name.equals(ConstraintType.LIMIT_MINIMUM_HOLDING_PERIOD))
         c = useStrategy ? new LimitMinimumHoldingPeriodConstraint(strategy,id,desc) : (useAccount? new LimitMinimumHoldingPeriodConstraint(account,id,desc) : new LimitMinimumHoldingPeriodConstraint(accountGroup,id,desc));
      else  throw new IllegalArgumentException("invalid constraint type:"+name);
      // Names with no branch, LOGICAL_OR and GENERIC among them, end in the
      // IllegalArgumentException above. startElement catches it and passes its message to
      // handleError.
      return c;
   }

   /**
    * Called when an error is handled. The configured on-error action decides what happens: NEXT
    * passes the call to the parent handler, RESUME resets this handler, and RECOVER removes only
    * the constraint being parsed.
    */
   void destroy() {
	   if(this.getOnErrorAction() == OnErrorAction.NEXT) {
		   getParentHandler().destroy();
	   }  else if (this.getOnErrorAction() == OnErrorAction.RESUME) {
		   this.resetHandler();
	   } else if (this.getOnErrorAction() == OnErrorAction.RECOVER) {
		   // destroy faulty constraint object and continue parsing
		   if(currentConstraint != null) {
			   // The identity is read for the workspace removal and for the warning before destroy
			   // runs on the object. Nulling the field afterwards keeps later callbacks from
			   // touching the destroyed constraint.
			   destroyElement(currentConstraint.getIdentity());
			   handleWarning("destroying constraint: " + currentConstraint.getIdentity());
			   currentConstraint.destroy(); 
			   currentConstraint = null;
		   }
	   } 
	   // Applies to every on-error action, so the remaining child elements of the failed
	   // constraint are ignored until endElement sees its closing tag.
	   constraintOk = false;
   }
   
   /**
    * Reads a fixed list of attributes by name. WEIGHT, MAX, MIN, MAX_VIOLATION and PENALTY are
    * parsed as doubles; all the others are kept as raw strings. An absent attribute has index -1
    * and leaves its property unset. For example max="0.05" is stored as 0.05, while max="5%"
    * throws NumberFormatException.
    */
   protected ConstraintProperties getSelectionProperties(Attributes atts) throws SAXException
   {
      int i;
      // A fresh properties object for each reference element, so values never carry over from one
      // ASSET_REF or GROUP_REF to the next.
      ConstraintProperties cp = new ConstraintProperties();
      try {
         // Parsing stops at the first malformed number. Properties read before it stay set, and
         // the ones after it are never read.
         i = atts.getIndex(ConstraintProperties.Property.WEIGHT.toString());
         if (i!=-1)
            cp.setProperty(ConstraintProperties.Property.WEIGHT,Double.parseDouble(atts.getValue(i)));

         i = atts.getIndex(ConstraintProperties.Property.MAX.toString());
         if (i!=-1)
            cp.setProperty(ConstraintProperties.Property.MAX,Double.parseDouble(atts.getValue(i)));

         i = atts.getIndex(ConstraintProperties.Property.MIN.toString());
         if (i!=-1)
            cp.setProperty(ConstraintProperties.Property.MIN,Double.parseDouble(atts.getValue(i)));

         i = atts.getIndex(ConstraintProperties.Property.MAX_VIOLATION.toString());
         if (i!=-1)
            cp.setProperty(ConstraintProperties.Property.MAX_VIOLATION,Double.parseDouble(atts.getValue(i)));

         i = atts.getIndex(ConstraintProperties.Property.PENALTY.toString());
         if (i!=-1)
            cp.setProperty(ConstraintProperties.Property.PENALTY,Double.parseDouble(atts.getValue(i)));

         //qualification
         i = atts.getIndex(ConstraintProperties.Property.QUALIFICATION.toString());
         // Qualification and period are stored as text, with no parsing or checking here.
         if(i!=-1){
        	 cp.setProperty(ConstraintProperties.Property.QUALIFICATION, atts.getValue(i));
         }
         //period
         i = atts.getIndex(ConstraintProperties.Property.PERIOD.toString());
         if(i!=-1){
        	 cp.setProperty(ConstraintProperties.Property.PERIOD, atts.getValue(i));
         }

         //group min/max values
         i = atts.getIndex(ConstraintProperties.Property.MIN_VALUES_GROUP.toString());
         if(i!=-1){
        	 cp.setProperty(ConstraintProperties.Property.MIN_VALUES_GROUP, atts.getValue(i));
         }
         i = atts.getIndex(ConstraintProperties.Property.MAX_VALUES_GROUP.toString());
         if(i!=-1){
        	 cp.setProperty(ConstraintProperties.Property.MAX_VALUES_GROUP, atts.getValue(i));
         }

         //metagroup min/max values
         i = atts.getIndex(ConstraintProperties.Property.MIN_VALUES_METAGROUP.toString());
         if(i!=-1){
        	 cp.setProperty(ConstraintProperties.Property.MIN_VALUES_METAGROUP, atts.getValue(i));
         }
         i = atts.getIndex(ConstraintProperties.Property.MAX_VALUES_METAGROUP.toString());
         if(i!=-1){
        	 cp.setProperty(ConstraintProperties.Property.MAX_VALUES_METAGROUP, atts.getValue(i));
         }
         //buy and sell attributes
         i = atts.getIndex(ConstraintProperties.Property.BUY_ATTRIBUTE.toString());
         // Buy and sell attributes are stored as the attribute text.
         if(i!=-1){
        	 cp.setProperty(ConstraintProperties.Property.BUY_ATTRIBUTE, atts.getValue(i));
         }
         i = atts.getIndex(ConstraintProperties.Property.SELL_ATTRIBUTE.toString());
         if(i!=-1){
        	 cp.setProperty(ConstraintProperties.Property.SELL_ATTRIBUTE, atts.getValue(i));
         }

         //file properties
         i = atts.getIndex(Property.FILE_NAME.toString());
         if (i!=-1) cp.setProperty(Property.FILE_NAME, atts.getValue(i));
         i = atts.getIndex(Property.FILE_DELIMITER.toString());
         if (i!=-1) cp.setProperty(Property.FILE_DELIMITER, atts.getValue(i));
         i = atts.getIndex(Property.FILE_ASSETMAP_ID.toString());
         if (i!=-1) cp.setProperty(Property.FILE_ASSETMAP_ID, atts.getValue(i));

      } catch(NumberFormatException ex) {
         // If handleError returns, the partly filled properties are returned, holding everything
         // parsed before the bad number.
         handleError(ex.getMessage());
      }
      return cp;
   }

   /**
    * Unlike getSelectionProperties, this takes every attribute on the element. Each local name is
    * mapped to a Property through valueOf, a null result skips the attribute, and parseValueObject
    * converts the text to that property's type. It must run after currentConstraint is set,
    * because the liability-coeff rule tests the constraint's type.
    */
   protected ConstraintProperties getConstraintProperties(Attributes atts) throws SAXException
   {
      ConstraintProperties cp=new ConstraintProperties();
      String attvalue;
      for (int i=0;i<atts.getLength();i++){
    	  // The attribute name is compared ignoring case. The IllegalArgumentException rejects the
    	  // whole constraint element through the catch in startElement.
    	  if(currentConstraint instanceof LimitCustomNetTaxGainsConstraint && StringUtils.equalsIgnoreCase(atts.getLocalName(i), "liability-coeff"))
    		  throw new IllegalArgumentException("liability-coeff attribute is not supported in Limit Custom Net Tax Gains constraint");
    	  ConstraintProperties.Property prop = ConstraintProperties.Property.valueOf(atts.getLocalName(i));
         if (prop!=null){
            attvalue = atts.getValue(i);
            try {
               // A value that fails to parse is reported through handleError and left unset. If
               // handleError returns, the loop goes on to the next attribute.
               cp.setProperty(prop,prop.parseValueObject(attvalue));
            } catch (ParseException ex) {
               handleError(ex.getMessage());
            }
         }
      }
      return cp;
   }


   /**
    * Called for every start tag under this handler. While constraintOk is false the element is
    * only noted. When newConstraint is true the element opens a constraint; otherwise it is
    * matched as a child reference of a selection constraint. IllegalArgumentException from any
    * branch is caught at the end and passed to handleError, so the configured on-error action
    * decides what happens next.
    */
   @Override
   public void startElement (String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException
   {
      // This branch is skipped after a duplicate identifier, an unsupported constraint or a
      // destroy, until endElement sets constraintOk true again.
      if (constraintOk) {
         try {
            if (newConstraint){
               // Cleared first so that if building fails, destroy under RECOVER finds null and
               // leaves the previous, finished constraint alone.
               currentConstraint=null;
               // Recorded before the constraint is built, so endElement can still recognise the
               // closing tag even if building fails.
               currentConstraintElement=qName;

               //parse atts as constraint
               String id=atts.getValue(Attribute.CONSTRAINT_ID);
               // The identifier is checked against the constraints already held by the owner. A
               // duplicate marks the constraint not ok and returns before anything is built, so
               // its content is skipped.
               boolean unique=useStrategy?strategy.isUniqueConstraintIdentifier(id):(useAccount ? account.isUniqueConstraintIdentifier(id):accountGroup.isUniqueConstraintIdentifier(id));
               if (!unique) {
                  constraintOk = false;
                  handleNonUniqueIdentifier(Attribute.CONSTRAINT_ID, id);
                  return;
               }
               // Attributes.getValue returns null when the attribute is absent, so a constraint
               // without desc is built with a null description.
               String desc=atts.getValue(Attribute.DESCRIPTION);
               currentConstraint = getConstraint(currentConstraintElement,id,desc);

               //enabled status
               int i=atts.getIndex(Attribute.ENABLED);
               // Boolean.valueOf gives true only for "true" in any case. Any other value, for
               // example "yes", disables the constraint.
               if (i!=-1) currentConstraint.setEnabled(Boolean.valueOf(atts.getValue(i)));

               if(isDebug()) getClassLogger().debug("created: " + (useStrategy?strategy.getConstraints().size():(useAccount ? account.getCompliance().size() : accountGroup.getCompliance().size()))+ " " + currentConstraint.getIdentity() +" "+ currentConstraint.getClass().getName());

               // Selection constraints set newConstraint false so that the following start tags go
               // to the reference branches below rather than opening new constraints.
               if (currentConstraint instanceof SelectionConstraint){
                  currentSelectionConstraint=(SelectionConstraint)currentConstraint;
                  isSelectionConstraint=true;
                  newConstraint=false;
                  //calls startElement for each element of constraint
               } else if (currentConstraint instanceof GenericConstraint) { 
                  // Unsupported constraints are marked not ok so their children are ignored.
                  // Execution still continues below, so their attributes are still parsed and set
                  // as properties.
                  handleWarning("Constraint "+qName+" not supported in this release");
                  constraintOk=false;
                  newConstraint = false;
               }
               else if(currentConstraint instanceof LogicalOrConstraint ){
            	   handleWarning("Constraint "+qName+" not supported in this release");
            	   constraintOk=false;
            	   newConstraint=false;
               }
               else {
                  // Constraints without selections keep newConstraint true and clear the selection
                  // state left from any earlier selection constraint.
                  newConstraint=true;
                  constraintOk=true;
                  currentSelectionConstraint=null;
                  isSelectionConstraint=false;
               }

               //set the attributes as properties
               this.cp =this.getConstraintProperties(atts);
               currentConstraint.setProperties(cp);

               //disable constraints that carry group min/max value properties
               if(cp.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP) != null || cp.getProperty(ConstraintProperties.Property.MAX_VALUES_GROUP) != null){
            	   // A constraint with group min/max value attributes stays with its owner but is
            	   // disabled, so the writer later saves it with enabled set to false.
            	   currentConstraint.setEnabled(false);
            	   handleWarning(currentConstraint.getIdentity() + " constraint is disabled because it has unsupported properties");
               }
            } else if (isSelectionConstraint && qName.equals(Element.FACTORS)){
               //parse factors
               isSelectedFactor_ = true;

               // Only constraints that implement SelectedFactors accept a FACTORS block. If
               // handleFatalError returns, parsing goes on with the risk model check.
               if(!(currentConstraint instanceof SelectedFactors))
                  handleFatalError(currentConstraint.getIdentity() + " - cannot have selected factors of the factor riskmodel");

               // The risk model name comes from the RISKMODEL property parsed from the
               // constraint's opening element, so that attribute has to be on the constraint.
               String riskModel = (String) currentConstraint.getProperties().getProperty(ConstraintProperties.Property.RISKMODEL);
               Workspace ws = this.getWorkspace();

               // For a missing or non-factor risk model the error is reported and the method
               // returns without preparing the name lists.
               if (!(ws.getRiskModel(riskModel) instanceof FactorRiskModel)) {
                  handleError(currentConstraint.getIdentity() + " - cannot select factors for the non factor riskmodel '" + riskModel+"'");
                  return;
               }

               // Builds the list of valid names from the identities of the risk factor groups of
               // the factor risk model.
               Set<RiskfactorGroup> riskfactorgps = ((FactorRiskModel) ws.getRiskModel(riskModel)).getRiskfactors();
               riskfactornames_ = new ArrayList<String>();
               for (RiskfactorGroup rfg : riskfactorgps) {
                  riskfactornames_.add(rfg.getIdentity());	    
               }

               // A new list for each FACTORS element, so a second FACTORS block replaces the first
               // one's names when endElement stores them.
               selectedfactors_ = new ArrayList<String>();

            }
            //parse factor reference
            else if (isSelectionConstraint && qName.equals(Element.FACTOR_REF))
            {
               // Same type check as for FACTORS, but here the method returns after the fatal error
               // if handleFatalError returns.
               if(!(currentConstraint instanceof SelectedFactors)) {
                  handleFatalError(currentConstraint.getIdentity() + " cannot have selected factors for the factor risk model");
                  return;
               }

               factorname_ = atts.getValue("name");
               // Only names of the model's risk factor groups are kept. For example, with groups
               // "Value" and "Momentum", name="Value" is added and name="Size" goes to
               // handleError.
               if (riskfactornames_.contains(factorname_)) {
                  selectedfactors_.add(atts.getValue("name"));
               }
               else {
                  handleError(currentConstraint.getIdentity() + " - constraint holds invalid factor name '" + factorname_+"'");
               }
            }
            //parse fill from file
            else if(isSelectionConstraint && qName.equals(Element.FILL_FROM_FILE_REF)){
               // The file name, delimiter and asset map id come from the attributes of this
               // FILL_FROM_FILE_REF element.
               importSelections(getSelectionProperties(atts));
            }
            //parse asset reference
            else if (isSelectionConstraint && qName.equals(Element.ASSET_REF)) {

               // The selection properties are parsed before the lookup result is checked, so they
               // are kept both for an immediate selection and for a deferred one.
               String name=atts.getValue("name");
               Asset a=getAsset(name);
               ConstraintProperties props=getSelectionProperties(atts);

               if (a==null) {
                  // For an account owner, an asset not defined yet is queued with the delayed
                  // processor together with its properties. Strategy and group owners report an
                  // invalid reference instead.
                  if (useAccount && account != null){
                     //a ref to an element that was not defined yet
                     //add it to delayed elements list
                     getDelayedProcessor().addDelayedComplianceAccounts(account.getIdentity(),null,currentSelectionConstraint,ElementType.ASSET,name,props);
                  } else {
                     handleInvalidReference("name", name);
                  }
               }
               else {
                  currentSelectionConstraint.addAssetSelection(a, props);
               }
            }
            //parse group reference
            else if (isSelectionConstraint && qName.equals(Element.GROUP_REF)) {

               String name=atts.getValue("name");
               // Group references follow the asset pattern: add the group at once if it exists,
               // queue it for an account owner, or report it as an invalid reference.
               Group g=getWorkspace().getGroup(name);
               ConstraintProperties props=getSelectionProperties(atts);

               if(g==null){

                  if (useAccount && account != null){
                     //add it to delayed elements list
                     getDelayedProcessor().addDelayedComplianceAccounts(account.getIdentity(),null,currentSelectionConstraint,ElementType.GROUP,name,props);
                  } else {
                     handleInvalidReference("name", name);
                  }
               } else {
                  currentSelectionConstraint.addGroupSelection(g, props);
               }
            }
            //parse set reference
            else if (isSelectionConstraint && qName.equals(Element.SET_REF)) {

               // When no asset set has this name, the selection may be built from the group named
               // in the group min/max value attributes, and only then deferred or reported.
               String name=atts.getValue("name");
               AssetSet as=getWorkspace().getAssetSet(name);
               ConstraintProperties cp=getSelectionProperties(atts);

               if(as==null){
                  //the set may instead be built from the group named in the
                  //group min/max value attributes
                  String minGroup=(String) cp.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP);
                  // The two names are read from the local properties of this reference, not from
                  // the constraint's own properties.
                  String maxGroup=(String) cp.getProperty(ConstraintProperties.Property.MAX_VALUES_GROUP);
                  // Without either attribute no set is built, and the code goes straight to the
                  // deferral or error step below.
                  if(minGroup != null||  maxGroup != null ){
                	  // && binds tighter than ||, so this is true when either named group is
                	  // missing from the workspace.
                	  boolean nullGroup = minGroup != null && getWorkspace().getGroup(minGroup)==null || maxGroup != null && getWorkspace().getGroup(maxGroup) == null;
                	  // For an account owner a missing group skips the build, so the reference is
                	  // queued below. Otherwise the build is tried.
                	  if(!(useAccount && account != null && nullGroup)){
                		  try{
                			  as = InternalAssetSetFromGroup.getInternalAssetSetFromGroup(getWorkspace(),minGroup!=null ? getWorkspace().getGroup(minGroup):getWorkspace().getGroup(maxGroup));
                			  // The min group wins when both names are given: minGroup "A" with
                			  // maxGroup "B" builds from A. The built set is added with this
                			  // reference's properties.
                			  currentSelectionConstraint.addAssetSetSelection(as, cp);
                		  }catch(IllegalArgumentException ex){
                			  // A failed build is rethrown with the constraint's identity, so the
                			  // outer catch reports it through handleError.
                			  throw new IllegalArgumentException("Unable to create InternalAssetSet for contraint: "+currentSelectionConstraint.getIdentity());
                		  }
                	  }
                  }
                  // The set is still null when there were no group attributes or the build was
                  // skipped, and it is then queued or reported like a plain missing reference.
                  if(as==null){
                	  if (useAccount && account != null){
                		  //add it to delayed elements list
                		  getDelayedProcessor().addDelayedComplianceAccounts(account.getIdentity(),null,currentSelectionConstraint,ElementType.SET,name,cp);
                	  } else {
                		  handleInvalidReference("name", name);
                	  }
                  }
               } else {
                  currentSelectionConstraint.addAssetSetSelection(as,cp);
               }
            }
            //parse metagroup reference
            //note that for factor-riskmodel, selected factor may be metagroup
            else if (isSelectionConstraint && qName.equals(Element.METAGROUP_REF)){

               // A METAGROUP_REF has two meanings. Outside FACTORS it is a selection built like
               // SET_REF, with the metagroup min/max attributes in place of the group ones. Inside
               // FACTORS an existing metagroup's name is added to the selected factors without
               // checking the risk factor list, and an unknown name is reported.
               String name=atts.getValue("name");
               Metagroup mg=getWorkspace().getMetagroup(name);
               if (!isSelectedFactor_){
                  //parse selection from metagroup
                  ConstraintProperties cp = getSelectionProperties(atts);

                  if(mg==null) {
                     //the metagroup may instead be built from the metagroup named in the
                     //metagroup min/max value attributes
                     String minMetagroup=(String) cp.getProperty(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
                     // As in the set case, the min metagroup is preferred when both are named, and
                     // an account owner with a missing metagroup skips the build so the reference
                     // can be queued.
                     String maxMetagroup=(String) cp.getProperty(ConstraintProperties.Property.MAX_VALUES_METAGROUP);
                     if(minMetagroup != null||  maxMetagroup != null ){
                        boolean nullMetagroup = minMetagroup != null && getWorkspace().getMetagroup(minMetagroup)==null || maxMetagroup != null && getWorkspace().getMetagroup(maxMetagroup) == null;
                        if(!(useAccount && account != null && nullMetagroup)){
                           try{
                              // The built metagroup is added to the constraint with this
                              // reference's properties.
                              mg = InternalUnWeightedMetagroup.getInternalUnWeightedMetagroup(getWorkspace(),minMetagroup!=null ? getWorkspace().getMetagroup(minMetagroup):getWorkspace().getMetagroup(maxMetagroup));
                              currentSelectionConstraint.addMetagroupSelection(mg, cp);
                           }catch(IllegalArgumentException ex){
                              throw new IllegalArgumentException("Unable to create InternalUnWeightedMetagroup for contraint: "+currentSelectionConstraint.getIdentity());
                           }
                        }
                     }
                     // Reached with a null metagroup when no min/max names were given or the build
                     // was skipped.
                     if(mg==null){
                        if (useAccount && account != null){
                           //add it to delayed elements list
                           getDelayedProcessor().addDelayedComplianceAccounts(account.getIdentity(),null,currentSelectionConstraint,ElementType.METAGROUP,name,cp);
                        } else {
                           handleInvalidReference("name", name);
                        }
                     }
                  } else {
                     currentSelectionConstraint.addMetagroupSelection(mg,cp);
                  }
               } else {
                  //parse factor selection
                  
               if(mg!=null)
                  selectedfactors_.add(name);
               else
                  handleError(currentConstraint.getIdentity() + " - invalid metagroup '" + name + "'"); 
               }
            }
            else{
               //other elements
               if (isDebug()) getClassLogger().debug("don't know what to do with element "+qName);
            }
         } catch(IllegalArgumentException ex) {
            //catch any exceptions thrown from the constraint object and
            // use the onError action to handle the errors according to
            // the user specification
            handleError(ex.getMessage());
         }
      } else {
         //constraint not ok
         if (newConstraint){
            //first element in constraints element
            currentConstraintElement=qName;
            // When the first element after a reset arrives while the constraint is not ok, its
            // name becomes the closing tag that endElement waits for before clearing the skipped
            // state.
            newConstraint=false;
         }
         // Logged only when debug is on. Every element inside a rejected constraint is dropped
         // here.
         if(isDebug()) getClassLogger().debug("constraint destroyed, ignoring element:" +qName);
      }
   }
   
   /**
    * Builds a FillFromFile on the workspace for the named file and tells it which selection types
    * and properties the constraint supports. It imports the file using the given delimiter,
    * reports any non-empty import log as info, and adds the imported elements to the constraint.
    * An IOException is reported as a fatal file-not-found error.
    */
   private void importSelections(ConstraintProperties cp) throws SAXException {
		String reffile = (String) cp
				.getProperty(ConstraintProperties.Property.FILE_NAME);
		String delim = (String) cp
				.getProperty(ConstraintProperties.Property.FILE_DELIMITER);
		String assetmapid = (String) cp
				.getProperty(ConstraintProperties.Property.FILE_ASSETMAP_ID);

		// The file name is used exactly as given in the attribute.
		FillFromFile fill = new FillFromFile(this.getWorkspace(), new File(
				reffile), true);
		// Called only from the isSelectionConstraint branch of startElement, where
		// currentConstraint is a selection constraint.
		SelectionConstraint constraint = (SelectionConstraint) currentConstraint;

		// add supported selections to filler (exclude selections from fill file)
		Map<SelectionType, Set<ConstraintProperties.Property>> supportedTypesProperties_ = SelectionConstraint
				.getSupportedSelectionsProperties(constraint);
		// Union of the properties supported by every selection type except FILL_FROM_FILE. For
		// example, if ASSET supports MIN and MAX and GROUP supports MIN, MAX and WEIGHT, the set
		// holds MIN, MAX and WEIGHT.
		HashSet<Property> selectionProps = new HashSet<ConstraintProperties.Property>();
		for (Map.Entry<SelectionType, Set<Property>> entry : supportedTypesProperties_
				.entrySet()) {
			if (!entry.getKey().equals(SelectionType.FILL_FROM_FILE))
				selectionProps.addAll(entry.getValue());
		}
		// The filler gets both the per-type map and a copy of the merged property set.
		fill.setSupportedSelectionProperties(supportedTypesProperties_);
		fill.setSelectionProperties(new HashSet<Property>(selectionProps));
		// The asset map is looked up by the id from the attributes.
		fill.setAssetMapId(this.getWorkspace().getAssetMap(assetmapid));
		fill.setElementSaveRef(true);
		try {
			// import selections from file
			StringBuffer log = fill.importStream(delim);
			// An empty log produces no message, so only imports that recorded something are
			// reported.
			if(log.toString().length()>0) {
				handleInfo(constraint.getIdentity()+" - "+log.toString());
			}
			// add elements from file to contraint. 
			fill.addElementsToConstraint(constraint);
		} catch (IOException e) {
			// Every IOException from the import is reported with the same "not found" message
			// naming the file.
			handleFatalError("Constraint " + constraint.getIdentity()
					+ " - fill from file " + reffile + " not found");
		}
	}

   /**
    * Handles three kinds of closing tag: FACTORS stores the selected factors, the constraint's own
    * tag finishes the constraint, and CONSTRAINTS or COMPLIANCE resets the handler.
    */
   @Override
   public void endElement(String namespaceURI, String localName, String qName)
   {
      // This literal has the same value as Element.FACTORS.
      if (qName.equals("FACTORS")){

         // Cleared first, so METAGROUP_REF elements after the block are read as selections again.
         isSelectedFactor_ = false;
         //set the names of the selected factors
         if (currentConstraint instanceof SelectedFactors && selectedfactors_ != null && selectedfactors_.size()>0)
            ((SelectedFactors)currentConstraint).setSelectedFactors(selectedfactors_);
      }
      // The constraint's own closing tag. Warnings and flag resets happen only here, not at the
      // closing tags of its children.
      if (qName.equals(currentConstraintElement)){

         if (isSelectionConstraint && constraintOk) {
            // A selection constraint that parsed cleanly but gained no selection gets a warning,
            // unless its selections are waiting in the delayed processor.
            if (!currentSelectionConstraint.hasSelection()){
               
               // no warning when the constraint still has delayed selections pending
               boolean ignoreWarning = useAccount && account != null && getDelayedProcessor().getDelayedAccounts().get(account.getIdentity()).getConstraints().containsKey(currentSelectionConstraint);
               
               // For an account owner, a constraint listed among the account's delayed constraints
               // is expected to get its selections later, so no warning is given.
               if (!ignoreWarning){
                  handleWarning("constraint "+currentSelectionConstraint.getIdentity()+" has no selection");
               }
            }
         }

         //parsed constraint, reset
         if (!newConstraint){
            // Prepares for the next constraint: the next start tag is read as a new constraint
            // element.
            isSelectionConstraint=false;
            newConstraint=true;
         }
         if (!constraintOk){
            //clear status
            constraintOk=true;
         }
         // currentSelectionConstraint is not cleared here, but isSelectionConstraint is now false,
         // and that flag gates every use of it.
         currentConstraint=null;

      } else if (qName.equals(Element.CONSTRAINTS)) {
          // Reaching the end of the enclosing CONSTRAINTS or COMPLIANCE element resets the handler
          // for whatever comes next.
          resetHandler();
      } else if (qName.equals(Element.COMPLIANCE)) {
          resetHandler();
      }
   }

   /**
    * Writes without a namespace declaration.
    */
   public static void writeConstraints(Strategy str, IndentedWriter iw) throws IOException{
      writeConstraints(str,iw,false);
   }

   /**
    * Writes a CONSTRAINTS element for the strategy's constraints: a self-closing tag when there
    * are none, otherwise an open tag, each constraint one indent deeper, and a close tag. When ns
    * is true the namespace is written on the opening tag.
    */
   public static void writeConstraints(Strategy str, IndentedWriter iw, boolean ns) throws IOException{
      Set<Constraint> c=str.getConstraints();

      // An empty set gives a single self-closing tag.
      if(c.isEmpty()){
         iw.writeIndents();
         iw.write("<");
         iw.write(Element.CONSTRAINTS);
         if(ns) WorkspaceWriter.writeNameSpace(iw);
         iw.write("/>");
         iw.write(WorkspaceWriter.NEWLINE);
      }else{
         iw.writeIndents();
         iw.write("<");
         iw.write(Element.CONSTRAINTS);
         if(ns) WorkspaceWriter.writeNameSpace(iw);
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
         // The indent is added before and removed after the children, so each constraint line sits
         // one level deeper than the container tags.
         iw.addIndent();
         ConstraintHandler.writeConstraints(c,iw);
         iw.removeIndent();
         iw.writeIndents();
         iw.write("</");
         iw.write(Element.CONSTRAINTS);
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
      }
   }
   
   /**
    * Same layout as writeConstraints, but uses the COMPLIANCE element name and never writes a
    * namespace.
    */
   public static void writeCompliance(Set<Constraint> c, IndentedWriter iw) throws IOException{
      if(c.isEmpty()){
         iw.writeIndents();
         iw.write("<");
         iw.write(Element.COMPLIANCE);
         iw.write("/>");
         iw.write(WorkspaceWriter.NEWLINE);
      }else{
         iw.writeIndents();
         iw.write("<");
         iw.write(Element.COMPLIANCE);
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
         iw.addIndent();
         ConstraintHandler.writeConstraints(c,iw);
         iw.removeIndent();
         iw.writeIndents();
         iw.write("</");
         iw.write(Element.COMPLIANCE);
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
      }
   }


   /**
    * Constraints are written in the set's iteration order.
    */
   static void writeConstraints(Set<Constraint> c, IndentedWriter iw) throws IOException {
      for (Constraint con: c){
         writeConstraint(con, iw);
      }      
   }

   /**
    * A selection constraint with no selections is not written at all, only logged at debug level,
    * so it is absent when the file is read again. Other constraints are written as one
    * self-closing element.
    */
   static void writeConstraint(Constraint c, IndentedWriter iw) throws IOException {
      boolean isSelection=c instanceof SelectionConstraint;
      String CONSTRAINT=getConstraintType(c);

      // constraint contain selections, write them if exist
      if(isSelection) {
         // Selection constraints get an open tag, their children and a matching close tag using
         // the same element name.
         SelectionConstraint sc=(SelectionConstraint)c;
         if (sc.hasSelection()) {
            // hasChildren is true here, so the opening tag ends with ">" and the closing tag is
            // written below.
            writeConstraintElement(c,CONSTRAINT,isSelection,iw);
            //write selected factors if factor constraint
            if(c instanceof SelectedFactors) {
               // Selected factors are written before the selections, matching the order in which
               // startElement reads a FACTORS block.
               List<String> selectedFactors = ((SelectedFactors)sc).getSelectedFactors();
               if(selectedFactors != null) {
                  iw.addIndent();
                  writeSelectedFactors(sc,selectedFactors,iw);
                  iw.removeIndent();
               }
            }
            //write the selection
            iw.addIndent();
            // Selections go one indent deeper than the constraint's own tag.
            writeSelection(sc,iw);
            iw.removeIndent();
            iw.writeIndents();
            iw.write("</");
            iw.write(CONSTRAINT);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
         } else if (LOG.isDebugEnabled()) LOG.debug("no selection, constraint ignored: "+c.getIdentity());
      } else {
         // hasChildren is false, so the element ends with "/>".
         writeConstraintElement(c,CONSTRAINT,isSelection,iw);
      }
   }

   /**
    * Writes a FACTORS element with one reference per selected name.
    */
   private static void writeSelectedFactors(SelectionConstraint sc, List<String> selectedfactors, IndentedWriter iw) throws IOException
   {
      // The workspace is reached through the constraint's strategy and used to tell metagroup
      // names from factor names.
      Workspace ws = sc.getStrategy().getWorkspace();
      iw.addIndent();
      iw.writeIndents();
      iw.write("<");
      iw.write(Element.FACTORS);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
      iw.addIndent();
      for (String selectedfactor : selectedfactors) {
         iw.writeIndents();
         iw.write("<");
         // A name that matches a workspace metagroup is written as METAGROUP_REF, and anything
         // else as FACTOR_REF. These are the two forms startElement accepts inside FACTORS.
         if (ws.getMetagroup(selectedfactor)!=null) //is metagroup
            iw.write(Element.METAGROUP_REF);
         else	//is factor
            iw.write(Element.FACTOR_REF);
         WorkspaceWriter.writeAttribute("name", selectedfactor, iw);
         iw.write("/>");
         iw.write(WorkspaceWriter.NEWLINE);
      }
      iw.removeIndent();
      iw.writeIndents();
      iw.write("</");
      iw.write(Element.FACTORS);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
   }

   /**
    * Writes, in order: an optional FILL_FROM_FILE_REF, then the asset, asset set, group and
    * metagroup references, each with the properties supported for its selection type. Constraints
    * with selected factors get the whole list wrapped in a SELECTION element.
    */
   private static void writeSelection(SelectionConstraint sc, IndentedWriter iw) throws IOException {            
      int i,c;
      Asset a;
      AssetSet as;
      Group g;
      Metagroup mg;
      // For each selection type, a list of flags parallel to that type's selections; index i
      // belongs to selection i.
      Map<SelectionType, ArrayList<Boolean>> selectionsavebyref = sc.getSelectionsSavebyrefs();
      ArrayList<Boolean> sr;

      // for SelectedFactors, add SELECTION element
      if(sc instanceof SelectedFactors) {
        // Opens SELECTION and adds an indent that the matching close at the end removes.
        iw.writeIndents();
         iw.write("<");
         iw.write(Element.SELECTION);
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
         iw.addIndent();
      }
      
      // The file reference is written only when the writer saves strategies with references.
      if(iw.isSaveStrategyWithReference()){
         // add fillfromfile element
         ConstraintProperties fileref = sc.getFileRefSelection();
         // Written only if the file reference holds at least one property.
         if(fileref.getPropertyKeys().size()>0) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.FILL_FROM_FILE_REF);
            // Only properties supported for FILL_FROM_FILE are written, with no integer rounding.
            writeProperties(SelectionConstraint.getSupportedSelectionProperties(sc, SelectionType.FILL_FROM_FILE),sc.getFileRefSelection(),false,iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
         }
      }
      
      //write asset selections
      i = 0; c = sc.getAssetSelectionCount();
      // The asset flags are fetched once and indexed alongside the asset selections.
      sr = selectionsavebyref.get(SelectionType.ASSET);
      if (c>0){
         for (;i<c;i++){
            a=sc.getAssetSelection(i); 
            // A selection is skipped only when its flag is set and the writer saves with
            // references. For example, flags false, true, false write assets 0 and 2 with
            // references on, and all three with references off.
            if(!(sr.get(i)&&iw.isSaveStrategyWithReference())){
               iw.writeIndents();
               iw.write("<");
               iw.write(Element.ASSET_REF);
               WorkspaceWriter.writeAttribute("name", a.getIdentity(), iw);
               // When the constraint requires integer min/max, double property values are rounded
               // to whole numbers.
               writeProperties(SelectionConstraint.getSupportedSelectionProperties(sc, SelectionType.ASSET),sc.getAssetSelectionProperties(i),Constraint.requiresIntegerMinMax(sc),iw);
               iw.write("/>");
               iw.write(WorkspaceWriter.NEWLINE);
            }
         }
      }

      //write assetset selections
      i=0;
      c=sc.getAssetSetSelectionCount();
      sr = selectionsavebyref.get(SelectionType.SET);
      if (c>0){
         for (;i<c;i++){
            as=sc.getAssetSetSelection(i);
            if(!(sr.get(i)&&iw.isSaveStrategyWithReference())){
               iw.writeIndents();
               iw.write("<");
               iw.write(Element.SET_REF);
               WorkspaceWriter.writeAttribute("name", as.getIdentity(), iw);
               writeProperties(SelectionConstraint.getSupportedSelectionProperties(sc, SelectionType.SET),sc.getAssetSetSelectionProperties(i),Constraint.requiresIntegerMinMax(sc),iw);
               iw.write("/>");
               iw.write(WorkspaceWriter.NEWLINE);
            }
         }
      }

      //write group selections
      i=0;
      c=sc.getGroupSelectionCount();
      sr = selectionsavebyref.get(SelectionType.GROUP);
      if (c>0){
         for (;i<c;i++){
            g= sc.getGroupSelection(i);
            if(!(sr.get(i)&&iw.isSaveStrategyWithReference())){
               iw.writeIndents();
               iw.write("<");
               iw.write(Element.GROUP_REF);
               WorkspaceWriter.writeAttribute("name", g.getIdentity(), iw);
               writeProperties(SelectionConstraint.getSupportedSelectionProperties(sc, SelectionType.GROUP),sc.getGroupSelectionProperties(i),Constraint.requiresIntegerMinMax(sc),iw);
               iw.write("/>");
               iw.write(WorkspaceWriter.NEWLINE);
            }
         }
      }
      //write metagroup selections
      i=0;
      c=sc.getMetagroupSelectionCount();
      sr = selectionsavebyref.get(SelectionType.METAGROUP);
      if (c>0){
         for (;i<c;i++){
            mg= sc.getMetagroupSelection(i);
            if(!(sr.get(i)&&iw.isSaveStrategyWithReference())){
               iw.writeIndents();
               iw.write("<");
               iw.write(Element.METAGROUP_REF);
               WorkspaceWriter.writeAttribute("name", mg.getIdentity(), iw);
               writeProperties(SelectionConstraint.getSupportedSelectionProperties(sc, SelectionType.METAGROUP),sc.getMetagroupSelectionProperties(i),Constraint.requiresIntegerMinMax(sc),iw);
               iw.write("/>");
               iw.write(WorkspaceWriter.NEWLINE);
            }
         }
      }
      
      // for SelectedFactors, close SELECTION element
      if(sc instanceof SelectedFactors) { 
         // Removes the indent added when SELECTION was opened, so the closing tag lines up with
         // the opening one.
         iw.removeIndent();
         iw.writeIndents();
         iw.write("</"); 
         iw.write(Element.SELECTION);
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
      }
   }


   /**
    * Writes the opening tag with the constraint id, description, enabled flag and every supported
    * property that has a value. hasChildren decides between ">" and "/>".
    */
   private static void writeConstraintElement(Constraint c, String element, boolean hasChildren, IndentedWriter iw) throws IOException {
      iw.writeIndents();
      iw.write("<");
      iw.write(element);
      WorkspaceWriter.writeAttribute(Attribute.CONSTRAINT_ID, c.getIdentity(), iw);
      WorkspaceWriter.writeAttribute(Attribute.DESCRIPTION, c.getDescription(), iw);
      // Always written, so a disabled constraint reads back disabled through the enabled attribute
      // handling in startElement.
      WorkspaceWriter.writeAttribute(Attribute.ENABLED, c.isEnabled(), iw);
      // Only properties listed as supported for this constraint class are written, even if others
      // are set.
      writeProperties(Constraint.getSupportedProperties(c),c.getProperties(),Constraint.requiresIntegerMinMax(c),iw);

      // Callers with children must write the matching closing tag themselves.
      iw.write(hasChildren?">":"/>");
      iw.write(WorkspaceWriter.NEWLINE);
   }

   /**
    * Writes each supported property that has a value as an attribute, turning the value into text
    * by the property's value class. Properties with a null value are skipped.
    */
   private static void writeProperties(Set<Property> props, ConstraintProperties propValues, boolean useIntegers, IndentedWriter iw) throws IOException
   {
      String value;
      for(Property prop: props){
         Object obj= propValues.getProperty(prop);
         if(obj!=null){
            value=null;
            // The conversion depends on the property's declared value class, not on the runtime
            // class of the stored object.
            Class<?> cl=prop.getValueClass();
            if(cl==String.class){
               value=(String)obj;
            }
            else if(cl==Double.class){
                    // Math.round rounds halves up: 2.5 becomes 3, 2.4 becomes 2, and -2.5 becomes
                    // -2.
                    if (useIntegers)
                        value = Long.toString(Math.round((Double)obj));
                    else
                        value=((Double)obj).toString();
            }
            else if(cl==Integer.class){
               value=((Integer)obj).toString();
            }
            else if(cl==Boolean.class){
               // Booleans are written as lowercase "true" or "false".
               value= ((Boolean)obj).booleanValue()?"true":"false";
            }
            else if(cl==Constraint.PenaltyType.class){
                    value=((Constraint.PenaltyType)obj).toString();
            }
            else if(cl== com.bravivex.portfolioprecision.optimization.Constraint.Scope.class){
                    value=((com.bravivex.portfolioprecision.optimization.Constraint.Scope)obj).toString();
            }
            else if(cl==Unit.class){
               value=((Unit)obj).toString();
            }
           // The attribute is named by prop.toString(), the same name getSelectionProperties looks
           // up when reading.
           WorkspaceWriter.writeAttribute(prop.toString(), value, iw); 
         }
      }
   }

   /**
    * Maps a constraint to the element name getConstraint reads back, using instanceof tests.
    * instanceof also matches subclasses, so the order of the tests decides the name a subclass
    * gets.
    */
   private static String getConstraintType(Constraint c){
      String constraint=null;

      // The first chain covers most types. A second, separate chain follows, and a match there
      // replaces whatever the first chain chose.
      if (c instanceof LimitAbsoluteHoldingConstraint){
         constraint = ConstraintType.LIMIT_ABSOLUTE_HOLDING;
      } else if (c instanceof LimitExposureConstraint)
         constraint = ConstraintType.LIMIT_EXPOSURE;
      else if (c instanceof LimitLongExposureConstraint)
         constraint = ConstraintType.LIMIT_LONG_EXPOSURE;
      else if (c instanceof LimitShortExposureConstraint)
         constraint = ConstraintType.LIMIT_SHORT_EXPOSURE;
         else if (c instanceof LimitAbsoluteExposureConstraint)
            constraint = ConstraintType.LIMIT_ABSOLUTE_EXPOSURE;
      else if (c instanceof LimitBuyConstraint)
         constraint = ConstraintType.LIMIT_BUY;
      else if (c instanceof LimitHoldingConstraint)
         constraint = ConstraintType.LIMIT_HOLDING;
      else if (c instanceof LimitLongHoldingConstraint)
         constraint = ConstraintType.LIMIT_LONG_HOLDING;
      else if (c instanceof LimitLongNamesConstraint)
         constraint = ConstraintType.LIMIT_LONG_NAMES;
      else if (c instanceof LimitLongShortRatioConstraint)
         constraint = ConstraintType.LIMIT_LONG_SHORT_RATIO;
      else if (c instanceof LimitModelDeviationConstraint)
         constraint = ConstraintType.LIMIT_MODEL_DEVIATION;
      else if (c instanceof LimitNamesConstraint)
         constraint = ConstraintType.LIMIT_NAMES;
      else if (c instanceof LimitNetTaxGainsConstraint)
         constraint = ConstraintType.LIMIT_NET_TAX_GAINS;
      else if (c instanceof LimitCustomNetTaxGainsConstraint)
    	  constraint = ConstraintType.LIMIT_CUSTOM_NET_TAX_GAINS;
      else if (c instanceof LimitNetTaxLossesConstraint)
         constraint = ConstraintType.LIMIT_NET_TAX_LOSSES;
      else if (c instanceof LimitGrossTaxGainsConstraint)
         constraint = ConstraintType.LIMIT_GROSS_TAX_GAINS;
      else if (c instanceof LimitGrossTaxLossesConstraint)
         constraint = ConstraintType.LIMIT_GROSS_TAX_LOSSES;
      else if (c instanceof LimitNumBuyTradesConstraint)
         constraint = ConstraintType.LIMIT_NUM_BUY_TRADES;
      else if (c instanceof LimitNumSellTradesConstraint)
         constraint = ConstraintType.LIMIT_NUM_SELL_TRADES;
      else if (c instanceof LimitNumTradesConstraint)
         constraint = ConstraintType.LIMIT_NUM_TRADES;
      else if (c instanceof LimitRelativeMarginalContributionToRiskConstraint)
         constraint = ConstraintType.LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK;
      else if (c instanceof LimitSellConstraint)
         constraint = ConstraintType.LIMIT_SELL;
      else if (c instanceof LimitShortSellConstraint)
         constraint = ConstraintType.LIMIT_SHORT_SELL;
      else if (c instanceof LimitShortHoldingConstraint)
         constraint = ConstraintType.LIMIT_SHORT_HOLDING;
      else if (c instanceof LimitShortNamesConstraint)
         constraint = ConstraintType.LIMIT_SHORT_NAMES;
      else if (c instanceof LimitTaxLiabilityConstraint)
         constraint = ConstraintType.LIMIT_TAX_LIABILITY;
      else if (c instanceof LimitTotalRiskConstraint)
         constraint = ConstraintType.LIMIT_TOTAL_RISK;
      else if (c instanceof LimitTradeConstraint)
         constraint = ConstraintType.LIMIT_TRADE;
      else if (c instanceof LimitTurnoverConstraint)
         constraint = ConstraintType.LIMIT_TURNOVER;
      else if (c instanceof ThresholdBuyTradeConstraint)
         constraint = ConstraintType.THRESHOLD_BUY_TRADE;
      else if (c instanceof ThresholdSellTradeConstraint)
         constraint = ConstraintType.THRESHOLD_SELL_TRADE;
      else if (c instanceof ThresholdTradeConstraint)
         constraint = ConstraintType.THRESHOLD_TRADE;
      else if (c instanceof ThresholdLongHoldingConstraint)
         constraint = ConstraintType.THRESHOLD_LONG_HOLDING;
      else if (c instanceof ThresholdShortHoldingConstraint)
         constraint = ConstraintType.THRESHOLD_SHORT_HOLDING;
      else if (c instanceof ThresholdHoldingConstraint)
         constraint = ConstraintType.THRESHOLD_HOLDING;
      else if (c instanceof LimitWeightedAvgConstraint)
         constraint = ConstraintType.LIMIT_WEIGHTED_AVG_HOLDING;
      else if (c instanceof RobustConstraint)
         constraint = ConstraintType.ROBUST;
      
      else if (c instanceof LimitTransactionCostConstraint) 
         constraint = ConstraintType.LIMIT_TRANSACTION_COST;
      else if (c instanceof LimitGSShortfallConstraint)
         constraint = ConstraintType.LIMIT_GS_SHORTFALL;

      // This chain starts with a plain if, so it runs even after the first chain matched, and
      // LOGICAL_OR and GENERIC names are produced only here.
      if (c instanceof LogicalOrConstraint)
    	  constraint = ConstraintType.LOGICAL_OR;
      else if (c instanceof GenericConstraint)
    	  constraint = ConstraintType.GENERIC;
      else if(c instanceof BudgetConstraint)
    	  constraint = ConstraintType.BUDGET;
      else if(c instanceof LimitIssuerHoldingConstraint)
    	  constraint = ConstraintType.LIMIT_ISSUER_HOLDING;
      else if(c instanceof LimitIssuerExposureConstraint)
    	  constraint = ConstraintType.LIMIT_ISSUER_EXPOSURE;
      else if(c instanceof LimitIssuerTradesConstraint)
    	  constraint = ConstraintType.LIMIT_ISSUER_TRADES;
      else if(c instanceof LimitAlmostLongTermGainsConstraint)
    	  constraint = ConstraintType.LIMIT_ALMOST_LONG_TERM_GAINS;
      else if(c instanceof LimitMinimumHoldingPeriodConstraint)
    	  constraint = ConstraintType.LIMIT_MINIMUM_HOLDING_PERIOD;
      else if (c instanceof AfterTransactionCostBudgetConstraint)
    	  constraint = ConstraintType.AFTER_TRANSACTION_COST_BUDGET;
      
      // Null when neither chain matches.
      return constraint;
   }

   /**
    * Element names, compared case-sensitively with the qualified names the SAX parser delivers.
    */
   static final class Element {
	   /**
	    * The private constructor stops this constant holder from being instantiated.
	    */
	   private Element() {}
	   
       static final String CONSTRAINTS = "CONSTRAINTS";
       static final String COMPLIANCE = "COMPLIANCE";

       static final String METAGROUP_REF = "METAGROUP_REF";
       static final String SET_REF = "SET_REF";
       static final String GROUP_REF = "GROUP_REF";
       static final String ASSET_REF = "ASSET_REF";
       static final String FILL_FROM_FILE_REF = "FILL_FROM_FILE_REF";
       static final String SELECTION = "SELECTION";
       
       static final String FACTORS = "FACTORS";
       static final String FACTOR_REF = "FACTOR_REF";

   }
   
   /**
    * Attribute names read from the constraint's opening element and written back by
    * writeConstraintElement.
    */
   static final class Attribute {
	   /**
	    * The private constructor stops this constant holder from being instantiated.
	    */
	   private Attribute() {}
	   
       static final String ON_ERROR = "on-error";
       static final String NAME = "name";
       static final String DESCRIPTION = "desc";
       static final String CONSTRAINT_ID = "constraint-id";
       static final String ENABLED = "enabled";
   }
 
   /**
    * Element names shared by getConstraint for reading and getConstraintType for writing, so a
    * written constraint reads back as the same type. Some values differ from their constant names.
    */
   static final class ConstraintType {
       /**
        * The private constructor stops this constant holder from being instantiated.
        */
       private ConstraintType() {}
       
       static final String LIMIT_ALMOST_LONG_TERM_GAINS = "LIMIT_ALMOST_LONG_TERM_GAINS";
       static final String LIMIT_MINIMUM_HOLDING_PERIOD = "LIMIT_MINIMUM_HOLDING_PERIOD";
	   static final String LIMIT_HOLDING = "LIMIT_HOLDING";
	   static final String LIMIT_EXPOSURE = "LIMIT_EXPOSURE";
	   static final String LIMIT_LONG_EXPOSURE = "LIMIT_LONG_EXPOSURE";
	   static final String LIMIT_LONG_HOLDING = "LIMIT_LONG_HOLDING";
	   static final String LIMIT_SHORT_EXPOSURE = "LIMIT_SHORT_EXPOSURE";
	   static final String LIMIT_SHORT_HOLDING = "LIMIT_SHORT_HOLDING";
	   static final String LIMIT_NAMES = "LIMIT_NAMES";
	   static final String LIMIT_LONG_NAMES = "LIMIT_LONG_NAMES";
	   static final String LIMIT_SHORT_NAMES = "LIMIT_SHORT_NAMES";
	   static final String LIMIT_NUM_TRADES = "LIMIT_NUM_TRADES";
	   static final String LIMIT_NUM_BUY_TRADES = "LIMIT_NUM_BUY_TRADES";
	   static final String LIMIT_NUM_SELL_TRADES = "LIMIT_NUM_SELL_TRADES";
	   static final String LIMIT_LONG_SHORT_RATIO = "LIMIT_LONG_SHORT_RATIO";
	   static final String LIMIT_TRADE = "LIMIT_TRADE";
	   static final String LIMIT_TURNOVER = "LIMIT_TURNOVER";
	   static final String THRESHOLD_TRADE = "THRESHOLD_TRADE";
	   static final String THRESHOLD_BUY_TRADE = "THRESHOLD_BUY_TRADE";
	   static final String THRESHOLD_SELL_TRADE = "THRESHOLD_SELL_TRADE";
	   static final String THRESHOLD_HOLDING = "THRESHOLD_HOLDING";
	   static final String THRESHOLD_LONG_HOLDING = "THRESHOLD_LONG_HOLDING";
	   static final String THRESHOLD_SHORT_HOLDING = "THRESHOLD_SHORT_HOLDING";
	   static final String LIMIT_ABSOLUTE_EXPOSURE = "LIMIT_ABSOLUTE_EXPOSURE";
	   static final String LIMIT_ABSOLUTE_HOLDING = "LIMIT_ABSOLUTE_HOLDING";
	   static final String LIMIT_MODEL_DEVIATION = "LIMIT_MODEL_DEVIATION";
	   static final String LIMIT_WEIGHTED_AVG_HOLDING = "LIMIT_WEIGHTED_AVG_HOLDING";
	   static final String LIMIT_TOTAL_RISK = "LIMIT_TOTAL_RISK";
	   static final String LIMIT_TAX_LIABILITY = "LIMIT_TAX_LIABILITY";
	   static final String LIMIT_NET_TAX_GAINS = "LIMIT_NET_TAX_GAINS";
	   /**
	    * The element for a custom net tax gains constraint is written and read as
	    * LIMIT_TAX_GENERIC.
	    */
	   static final String LIMIT_CUSTOM_NET_TAX_GAINS = "LIMIT_TAX_GENERIC";
	   static final String LIMIT_NET_TAX_LOSSES = "LIMIT_NET_TAX_LOSSES";
	   static final String LIMIT_GROSS_TAX_GAINS = "LIMIT_GROSS_TAX_GAINS";
	   static final String LIMIT_GROSS_TAX_LOSSES = "LIMIT_GROSS_TAX_LOSSES";
	   static final String LIMIT_BUY = "LIMIT_BUY";
	   static final String LIMIT_SELL = "LIMIT_SELL";
	   /**
	    * The element value has no underscore between SHORT and SELL, unlike the constant's name.
	    */
	   static final String LIMIT_SHORT_SELL = "LIMIT_SHORTSELL";
	   static final String BUDGET = "BUDGET";
	   static final String ROBUST = "ROBUST";
	   static final String LOGICAL_OR = "LOGICAL_OR";
	   static final String GENERIC = "GENERIC";
	   static final String LIMIT_TRANSACTION_COST = "LIMIT_TRANSACTION_COST";
	   static final String LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK = "LIMIT_RELATIVE_MARGINAL_CONTRIBUTION_TO_RISK";
	   static final String LIMIT_ISSUER_HOLDING = "LIMIT_ISSUER_HOLDING";
	   static final String LIMIT_ISSUER_EXPOSURE = "LIMIT_ISSUER_EXPOSURE";
	   static final String LIMIT_ISSUER_TRADES = "LIMIT_ISSUER_TRADES";
	   static final String LIMIT_GS_SHORTFALL = "LIMIT_GS_SHORTFALL";
       static final String AFTER_TRANSACTION_COST_BUDGET = "AFTER_TRANSACTION_COST_BUDGET";
   }
}
