/*
 * Defers linking one source into an action until process is called. Each processor holds one
 * source description: a workspace element name with its tag type, a constant, or an already-built
 * nested action. process resolves that description and sets it on the action. A processor built
 * with a primary processor handles a binary action's secondary source and runs the primary first,
 * so the primary source is set before the secondary; isProcessed stops the same processor from
 * linking twice.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.actions.BinaryAction;
import com.bravivex.portfolioprecision.actions.UnaryAction;

import org.xml.sax.SAXException;

/**
 * Creates and links actions together. This object is stored as an instance variable in the ActionHandler class which
 * allows multiple actions to be linked together.
 */
class ActionProcessor implements IDynamicWorkspaceElementProcessor {
	/**
	 * Receives the source; the binary constructors store their BinaryAction here too, and
	 * setSecondarySource casts it back.
	 */
	private final UnaryAction action_;
	private final String sourceElementName_;
	/**
	 * Reference tag name such as GROUP_REF, or the internal ACTION or CONSTANT type; it picks the
	 * lookup in process.
	 */
	private final String sourceElementType_;
	private final EmptyAction sourceAction_;
	private final Workspace workspace_;
	/**
	 * Non-null only for a secondary-source processor; its presence chooses setSecondarySource over
	 * setSource.
	 */
	private final ActionProcessor primaryActionProcessor_;
	private final BaseHandler handler_;
	private final Double constant_;

	/**
	 * Internal source types; they differ from every element name, so the switch cases don't
	 * collide.
	 */
	private static final String ACTION = "ACTION";
	private static final String CONSTANT = "CONSTANT";

	private boolean isProcessed_ = false;

	/**
	 * Primary source given by a workspace element name and its reference tag.
	 */
	ActionProcessor(UnaryAction action,
					String sourceElementName,
					String sourceElementType,
					Workspace workspace,
					BaseHandler handler){
							action_ = action;
							sourceAction_ = null;
							constant_ = null;
							sourceElementName_ = sourceElementName;
							sourceElementType_ = sourceElementType;
							primaryActionProcessor_ = null;
							workspace_ = workspace;
							handler_ = handler;
					}

	/**
	 * Primary source given by a nested action already built by a child handler.
	 */
	ActionProcessor(UnaryAction action,
					EmptyAction sourceAction,
					Workspace workspace,
					BaseHandler handler){
							action_ = action;
							sourceAction_ = sourceAction;
							constant_ = null;
							sourceElementName_ = null;
							sourceElementType_ = ACTION;
							primaryActionProcessor_ = null;
							workspace_ = workspace;
							handler_ = handler; 
					}

	/**
	 * Secondary source given by name; a missing primary processor is reported through handleError.
	 */
	ActionProcessor(BinaryAction action,
					String sourceElementName,
					String sourceElementType,
					Workspace workspace,
					ActionProcessor primaryActionProcessor,
					BaseHandler handler) throws SAXException {
							if (primaryActionProcessor == null) {
								final String msg = "The primaryActionProcessor cannot be null." +
										"  Either use a different constructor for a unary action" +
										", or provide a primary action processor for the primary source of a binary action." ;
								handler.handleError(msg);
							}
							action_ = action;
							sourceAction_ = null;
							constant_ = null;
							sourceElementName_ = sourceElementName;
							sourceElementType_ = sourceElementType;
							primaryActionProcessor_ = primaryActionProcessor;
							workspace_ = workspace;
							handler_ = handler; 
					}
	
	/**
	 * Secondary source given by a nested action built by a child handler.
	 */
	ActionProcessor(DynamicGroup ownerGroup, BinaryAction action
            ,EmptyAction sourceAction
            ,Workspace workspace
            ,ActionProcessor primaryActionProcessor, BaseHandler handler) throws SAXException {
                    if (primaryActionProcessor == null) {
                            final String msg = "The primaryActionProcessor cannot be null." +
                                "  Either use a different constructor for a unary action" +
                                ", or provide a primary action processor for the primary source of a binary action." ;
                            handler.handleError(msg);
                    }
                    action_ = action;
                    sourceAction_ = sourceAction; 
                    constant_ = null;
                    sourceElementName_ = null;
                    sourceElementType_ = ACTION;
                    primaryActionProcessor_ = primaryActionProcessor;
                    workspace_ = workspace;
                    handler_ = handler;
            }

	/**
	 * Secondary source given by a numeric constant.
	 */
	ActionProcessor(BinaryAction action,
					Double constantValue,
					Workspace workspace,
					ActionProcessor primaryActionProcessor,
					BaseHandler handler) throws SAXException {
							if (primaryActionProcessor == null) {
								final String msg = "The primaryActionProcessor cannot be null." +
										"  Either use a different constructor for a unary action" +
										", or provide a primary action processor for the primary source of a binary action." ;
								handler.handleError(msg);
							}
							action_ = action;
							sourceAction_ = null;
							constant_ = constantValue;
							sourceElementName_ = null;
							sourceElementType_ = CONSTANT;
							primaryActionProcessor_ = primaryActionProcessor;
							workspace_ = workspace;
							handler_ = handler; 
					}
	
	@Override
	public boolean isProcessed() {
		return isProcessed_;
	}

	@Override
	public void process() throws SAXException {
		// link the action to the appropriate element
		Object source = null;
		// Example: a CONSTANT processor holding 2.5 with a GROUP_REF primary named A; the switch
		// picks 2.5, the primary links group A first, then 2.5 is set as the secondary source.
		switch (sourceElementType_) {
			case ActionHandler.Element.ACCOUNT_REF : 
				source = workspace_.getAccount(sourceElementName_);  
				break;
			case ActionHandler.Element.GROUP_REF :
				source = workspace_.getGroup(sourceElementName_);
				break; 
			case ActionHandler.Element.ASSETSET_REF :
				source = workspace_.getAssetSet(sourceElementName_); 
				break;
			case ActionHandler.Element.METAGROUP_REF :
				source = workspace_.getMetagroup(sourceElementName_);
				break;
			case ActionHandler.Element.RISKMODEL_REF :
				source = workspace_.getRiskModel(sourceElementName_);
				break;
			case CONSTANT :
				source = constant_;
				break;
			case ACTION :
				source = sourceAction_;
				break;
			default :
				// Reached when a reference tag type has no workspace lookup here.
				throw new IllegalArgumentException(String.format("Unsupported source element type [%s]", sourceElementType_));
		}
		if (source == null) {
			// For constant and action sources the name is null, so the message shows null.
			handler_.handleError("Source " + sourceElementName_ + " is not in the workspace");
		}
		// the secondary source can be a constant, action chain or element not available until after workspace file is read
		if (this.primaryActionProcessor_ != null) {
			// Running the primary here sets the primary source before the secondary in whatever
			// order the registered processors run; the flag check stops the primary from linking
			// twice.
			if (!primaryActionProcessor_.isProcessed())
				primaryActionProcessor_.process();
			setSecondarySource(source);
		} else {
			setSource(source);
		}
		isProcessed_ = true;
	}
	
	/**
	 * A null source was already reported in process, so it is skipped here.
	 */
	private void setSource(Object source) { 
		if (source != null) {
			if (source instanceof EmptyAction)  
				action_.setSource((EmptyAction) source);
			else 
				action_.setSource((ReferencedElement) source);
		}
	}
	
	private void setSecondarySource(Object source) throws SAXException {
		// A Double is unboxed for the primitive overload; null and any other type fall through to
		// the error branch.
		if (source instanceof Double)
			((BinaryAction) action_).setSecondarySource(((Double) source).doubleValue());
		else if (source instanceof ReferencedElement)
			((BinaryAction) action_).setSecondarySource((ReferencedElement) source);
		else if (source instanceof EmptyAction)
			((BinaryAction) action_).setSecondarySource((EmptyAction) source);
		else 
			handler_.handleError("invalid source for binary action");
	}
}
