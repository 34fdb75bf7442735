/*
 * Reads the action elements of a dynamic group from SAX events and writes the same structure back
 * out. startElement counts the start tags this handler sees: the first becomes the action, the
 * second its primary source and the third its secondary source. A source can be a named reference,
 * a CONSTANT, or a nested action; a nested action is handed to a child ActionHandler that takes
 * over the content handler. Each source becomes an ActionProcessor registered for deferred
 * linking. endElement records groups whose chain leads to a composite action in the shared
 * composite map, and writeAction emits the tags in the same order startElement reads them.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.actions.AbsoluteAction;
import com.bravivex.portfolioprecision.actions.AccountAction;
import com.bravivex.portfolioprecision.actions.AddAction;
import com.bravivex.portfolioprecision.actions.BinaryAction;
import com.bravivex.portfolioprecision.actions.CompositeAction;
import com.bravivex.portfolioprecision.actions.FilterAction;
import com.bravivex.portfolioprecision.actions.InverseAction;
import com.bravivex.portfolioprecision.actions.MultiplyAction;
import com.bravivex.portfolioprecision.actions.PredictedBetaAction;
import com.bravivex.portfolioprecision.actions.RangeAction;
import com.bravivex.portfolioprecision.actions.RemoveAction;
import com.bravivex.portfolioprecision.actions.RestrictAction;
import com.bravivex.portfolioprecision.actions.SetAction;
import com.bravivex.portfolioprecision.actions.SumToAction;
import com.bravivex.portfolioprecision.actions.TextFilterAction;
import com.bravivex.portfolioprecision.actions.UnaryAction;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ActionHandler extends WorkspaceElementHandler {
	
	/**
	 * Set from outside through setCompositeMap and filled in insertion order with groups whose
	 * action chain leads to a composite action; hasCompositeAction dereferences it when a source
	 * is a group, so it must be set before parsing.
	 */
	private LinkedHashMap<DynamicGroup, EmptyAction> compositeMap_;
	/**
	 * Groups with a composite distribution method; hasCompositeAction consults it next to
	 * compositeMap_ for group sources, so it also has to be set first.
	 */
	private Map<SimpleGroup, SimpleGroup.CompositeDistributionMethod> cdmGroups_;
	
	/**
	 * Group the parsed action belongs to; startElement copies it into each nested child handler so
	 * nested actions share the same owner.
	 */
	private DynamicGroup ownerGroup_;
	private EmptyAction action_;
	
	/**
	 * Processor for the most recent source; when the secondary source arrives, this value is
	 * passed in as the primary processor before the field is overwritten.
	 */
	private ActionProcessor actionProcessor_;

	/**
	 * Start tags seen so far: 0 means the next tag is the action element, 1 its primary source, 2
	 * its secondary source; later tags only raise the count.
	 */
	private int currentSource = 0;

	ActionHandler(BaseHandler ach) {
		super(ach);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
				
		// The composite check runs when the enclosing group closes, after every nested element of
		// that group has been read.
		if (qName.equals("DYNAMIC_GROUP")) {
			if (hasCompositeAction(action_)) {
				compositeMap_.put(ownerGroup_, action_);
			}		
			super.resetHandler();
		} else if (qName.equals(getActionType(action_))) 
			super.resetHandler();

		// Only a handler whose parent is a GroupsHandler registers the group-level processor, and
		// only when its own action element closes after a source was parsed; nested handlers have
		// an ActionHandler parent and skip this.
		if (getParentHandler() instanceof GroupsHandler) {
			if (actionProcessor_ != null)
				if (getActionType(action_).equals(qName))
					addDynamicWorkspaceElementProcessor(new DynamicGroupSourceProcessor(ownerGroup_, action_));
		}
		
		// With no source parsed, nothing above was registered, so a PredictedBetaAction is
		// attached to its owner group directly.
		if (actionProcessor_ == null && action_ instanceof PredictedBetaAction)
			ownerGroup_.setAction(action_);

	}

	/**
	 * For workspace reading
	 * @return has a map of dynamic groups and their actions
	 */
	LinkedHashMap<DynamicGroup, EmptyAction> getCompositeMap() {
		return compositeMap_;
	}
	
	DynamicGroup getOwnerGroup() {
		return ownerGroup_;
	}
	
	void setCompositeMap(LinkedHashMap<DynamicGroup, EmptyAction> map) {
		compositeMap_  = map;
	}
	
	void setOwnerGroup(DynamicGroup g) {
		ownerGroup_ = g;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		
		try {
			// The action element itself; each XML attribute is copied verbatim into the action's
			// properties, which writeAction later writes back as attributes. An unknown tag name
			// makes getAction return null.
			if (currentSource == 0) {
				action_ = getAction(qName, ownerGroup_);

				for (int i = 0; i < atts.getLength(); i++) 
					action_.setProperty(atts.getQName(i), atts.getValue(i));
			
			} else if (currentSource == 1) {
				// A reference carries only a name; the workspace lookup is deferred to
				// ActionProcessor.process.
				if (qName.equals(Element.GROUP_REF) || qName.equals(Element.ACCOUNT_REF) 
						|| qName.equals(Element.ASSETSET_REF) || qName.equals(Element.METAGROUP_REF)) {
					String elementId = atts.getValue(Attribute.NAME);
					actionProcessor_ = new ActionProcessor((UnaryAction) action_, elementId, qName, getWorkspace(),
					                                       this);
				} else {
					// Any other tag is a nested action: a child handler with the same owner takes
					// over the stream and is fed this start tag directly, because the parser has
					// already delivered it here, so the child's action_ exists right after the
					// call.
					ActionHandler stepDown = new ActionHandler(this);
					stepDown.ownerGroup_ = ownerGroup_;
					super.setContentHandler(stepDown);
					stepDown.startElement(namespaceURI, localName, qName, atts);
					
					actionProcessor_ = new ActionProcessor((UnaryAction) action_
					                                       , stepDown.action_, getWorkspace()
					                                       , this);
				}
			} else if (currentSource == 2) {
				// Secondary source of a binary action; RISKMODEL_REF is accepted only here, and
				// the primary's processor in actionProcessor_ is handed in before being replaced.
				if (qName.equals(Element.GROUP_REF) || qName.equals(Element.ACCOUNT_REF) || qName.equals(Element.ASSETSET_REF)
						|| qName.equals(Element.METAGROUP_REF) || qName.equals(Element.RISKMODEL_REF)) {

					String elementId = atts.getValue(Attribute.NAME);
					actionProcessor_ = new ActionProcessor((BinaryAction) action_, elementId, qName, getWorkspace(),
					                                       actionProcessor_, this);
				} else if (qName.equals(Element.CONSTANT)) {

					// A malformed value throws NumberFormatException, an IllegalArgumentException,
					// so it reaches handleError below.
					Double d = new Double(atts.getValue(Attribute.VALUE));
					actionProcessor_ = new ActionProcessor((BinaryAction) action_, d, getWorkspace(), actionProcessor_,
					                                       this);
				} else {
					ActionHandler stepDown = new ActionHandler(this);
					stepDown.ownerGroup_ = ownerGroup_;
					super.setContentHandler(stepDown);
					stepDown.startElement(namespaceURI, localName, qName, atts);
					
					actionProcessor_ = new ActionProcessor(ownerGroup_, (BinaryAction) action_, stepDown.action_,
					                                       getWorkspace(), actionProcessor_, this);
				}
			}
			
			// Processors are registered instead of run, so linking happens later; before any
			// source tag the field is still null and nothing is added.
			if (actionProcessor_ != null)
				addDynamicWorkspaceElementProcessor(actionProcessor_);

		} catch (java.lang.IllegalArgumentException iae){
			handleError("can't create group : " + iae.getMessage());
		}

		// Advanced even when an error was reported, so the next tag is still read as the next
		// source.
		currentSource++;
	}

	/**
	 * Takes in a string and returns the corresponding action
	 * @param action 
	 * @param owner is the dynamic group owning the action
	 * @return corresponding action
	 */
	static EmptyAction getAction(String action, DynamicGroup owner) {
		// Maps a tag name to a new action bound to owner; a name outside the list leaves expr
		// null. The names are distinct, so at most one branch matches even though the first two
		// tests are separate ifs.
		EmptyAction expr = null;

		if ("FILTER_ACTION".equals(action))
			expr = new FilterAction(owner);

		if ("TEXT_FILTER_ACTION".equals(action))
			expr = new TextFilterAction(owner);
		
		if ("RANGE_ACTION".equals(action))
			expr = new RangeAction(owner);
		else if ("EMPTY_ACTION".equals(action))
			expr = new EmptyAction(owner);
		else if ("ADD_ACTION".equals(action))
			expr = new AddAction(owner);
		else if ("MULTIPLY_ACTION".equals(action))
			expr = new MultiplyAction(owner);
		else if ("ABSOLUTE_ACTION".equals(action))
			expr = new AbsoluteAction(owner);
		else if ("SET_ACTION".equals(action))
			expr = new SetAction(owner);
		else if ("SUMTO_ACTION".equals(action))
			expr = new SumToAction(owner);
		else if ("INVERSE_ACTION".equals(action))
			expr = new InverseAction(owner);
		else if ("REMOVE_ACTION".equals(action))
			expr = new RemoveAction(owner);
		else if ("RESTRICT_ACTION".equals(action))
			expr = new RestrictAction(owner);
		else if ("COMPOSITE_ACTION".equals(action))
			expr = new CompositeAction(owner);
		else if ("PREDICTED_BETA_ACTION".equals(action))
			expr = new PredictedBetaAction(owner);
		else if ("ACCOUNT_ACTION".equals(action))
			expr = new AccountAction(owner);
		return expr;
	}

	/**
	 * @param ea is an empty action
	 * @return String denoting the action
	 */
	private static String getActionType(EmptyAction ea){
		// Inverse of getAction, used both when reading and when writing; a null or unmatched
		// action yields EMPTY_ACTION. The first matching instanceof wins, so the order of the
		// tests decides the name of any class that matches more than one.
		String action = "EMPTY_ACTION";
		if (ea instanceof FilterAction) {
			action = "FILTER_ACTION";
		} else if (ea instanceof RangeAction) {
			action = "RANGE_ACTION";
		} else if(ea instanceof AddAction) {
			action = "ADD_ACTION";
		}else if(ea instanceof MultiplyAction) {
			action = "MULTIPLY_ACTION";
		}else if(ea instanceof AbsoluteAction) {
			action = "ABSOLUTE_ACTION";
		}else if(ea instanceof SumToAction) {
			action = "SUMTO_ACTION";
		}else if(ea instanceof SetAction) {
			action = "SET_ACTION";
		}else if (ea instanceof InverseAction) {
			action = "INVERSE_ACTION";
		} else if (ea instanceof RemoveAction) {
			action = "REMOVE_ACTION";
		} else if (ea instanceof RestrictAction) {
			action = "RESTRICT_ACTION";
		} else if (ea instanceof CompositeAction) {
			action = "COMPOSITE_ACTION";
		} else if (ea instanceof PredictedBetaAction) {
			action = "PREDICTED_BETA_ACTION";
		} else if (ea instanceof TextFilterAction) {
			action = "TEXT_FILTER_ACTION";
		} else if (ea instanceof AccountAction) {
			action = "ACCOUNT_ACTION";
		}
		return action;
	}

	/**
	 * Returns true if the action chain contains a CompositeAction.
	 */
	boolean hasCompositeAction(EmptyAction ea) {
		// Searches depth-first, primary source before secondary, and stops at the first hit. It
		// only sees sources already linked into the action. Example: an action whose source is
		// group G returns true when G is already a key of compositeMap_ or cdmGroups_.
		if (ea == null)
			return false;
		if (ea instanceof CompositeAction)
			return true;

		Object src1 = null;
		Object src2 = null;
		
		// A BinaryAction is also a UnaryAction, so a binary action passes both tests and fills
		// src1 and src2.
		if (ea instanceof UnaryAction)
			src1 = ((UnaryAction) ea).getSource();
		if (ea instanceof BinaryAction)
			src2 = ((BinaryAction) ea).getSecondarySource();
		
		boolean hasit = false;
		
		if (src1 instanceof EmptyAction)
			hasit = hasCompositeAction((EmptyAction) src1);
		
		if (!hasit && src2 instanceof EmptyAction)
			hasit =  hasCompositeAction((EmptyAction) src2);
		
		if (!hasit &&  src1 instanceof Group)
			hasit =  compositeMap_.containsKey((Group)src1) || cdmGroups_.containsKey((Group)src1);

		if (!hasit &&  src2 instanceof Group)
			hasit =  compositeMap_.containsKey((Group)src2) || cdmGroups_.containsKey((Group)src2);
	
		return hasit;
	}

	/**
	 * Writes group actions
	 * @param ea         is the action to write
	 * @param iw         is the IndentedWriter
	 * @param ns         is a boolean (true or false)
	 * @throws IOException
	 */
	static void writeAction(EmptyAction ea, IndentedWriter iw, boolean ns) throws IOException {
		// Writes the opening tag with the action type and properties as attributes, then child
		// elements one indent deeper, then the closing tag.
		iw.writeIndents();
		iw.write("<");
		iw.write(getActionType(ea));
		// ns is passed unchanged into each recursive call, so nested actions also carry the
		// namespace when it is requested.
		if (ns)
			WorkspaceWriter.writeNameSpace(iw);
				
		for (Map.Entry<String, String> me : ea.getProperties().entrySet()) {
			WorkspaceWriter.writeAttribute(me.getKey(), me.getValue(), iw);
		}

		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		
		// Binary actions also take this branch, so the primary source is written before the
		// secondary, the order startElement reads them in.
		if (ea instanceof UnaryAction) {
			final UnaryAction ua = (UnaryAction) ea;
			if (ua.getSource() instanceof Group) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.GROUP_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((Group)ua.getSource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
			} else if (ua.getSource() instanceof Account) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.ACCOUNT_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((Account)ua.getSource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
			} else if (ua.getSource() instanceof AssetSet) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.ASSETSET_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((AssetSet)ua.getSource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
				
			} else if (ua.getSource() instanceof Metagroup) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.METAGROUP_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((Metagroup)ua.getSource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
				
			} else {
				// Any other source is written as a nested action, recursing one indent level
				// deeper.
				writeAction((EmptyAction)ua.getSource(), iw, ns);
			}
		}
		
		if (ea instanceof BinaryAction) {
			final BinaryAction ba =  (BinaryAction) ea;
			if (ba.getSecondarySource() instanceof Group) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.GROUP_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((Group)ba.getSecondarySource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
			} else if (ba.getSecondarySource() instanceof Account) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.ACCOUNT_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((Account)ba.getSecondarySource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
			} else if (ba.getSecondarySource() instanceof AssetSet) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.ASSETSET_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((AssetSet)ba.getSecondarySource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
				
			} else if (ba.getSecondarySource() instanceof Metagroup) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.METAGROUP_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((Metagroup)ba.getSecondarySource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);

			} else if (ba.getSecondarySource() instanceof Number) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.CONSTANT);
				WorkspaceWriter.writeAttribute(Attribute.VALUE, ((Number)ba.getSecondarySource()).doubleValue(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
			} else if (ba.getSecondarySource() instanceof RiskModel) {
				iw.writeIndents();
				iw.write("<");
				iw.write(Element.RISKMODEL_REF);
				WorkspaceWriter.writeAttribute(Attribute.NAME, ((RiskModel)ba.getSecondarySource()).getIdentity(), iw);
				iw.write("/>");
				iw.write(WorkspaceWriter.NEWLINE);
			} else {
				writeAction((EmptyAction)ba.getSecondarySource(), iw, ns);
			}
		}
		
		iw.removeIndent();
		iw.writeIndents();
		iw.write("</");
		iw.write(getActionType(ea));
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}

	/**
	 * Attribute names shared by the reader and writer.
	 */
	static final class Attribute {
		static final String NAME = "name";
		static final String DESCRIPTION = "desc";
		static final String CONDITION = "condition";
		static final String DATE = "date";
		static final String VALUE = "value";
		static final String ON_ERROR = "on-error";

		private Attribute() {
		}
	}
	
	/**
	 * Tag names; the action names match the literals in getAction and getActionType, and
	 * ActionProcessor switches on the *_REF names.
	 */
	static final class Element {
		static final String EMPTY_ACTION = "EMPTY_ACTION";
		static final String FILTER_ACTION = "FILTER_ACTION";
		static final String RANGE_ACTION = "RANGE_ACTION";
		static final String ADD_ACTION = "ADD_ACTION";
		static final String MULTIPLY_ACTION = "MULTIPLY_ACTION";
		static final String ABSOLUTE_ACTION = "ABSOLUTE_ACTION";
		static final String CONSTANT = "CONSTANT";
		static final String SUMTO_ACTION = "SUMTO_ACTION";
		static final String SET_ACTION = "SET_ACTION";
		static final String INVERSE_ACTION = "INVERSE_ACTION";
		static final String GROUP_REF = "GROUP_REF";
		static final String ASSETSET_REF = "ASSETSET_REF";
		static final String ACCOUNT_REF = "ACCOUNT_REF";
		static final String REMOVE_ACTION = "REMOVE_ACTION";
		static final String RESTRICT_ACTION = "RESTRICT_ACTION";
		static final String COMPOSITE_ACTION = "COMPOSITE_ACTION";
		static final String PREDICTED_BETA_ACTION = "PREDICTED_BETA_ACTION";
		static final String TEXT_FILTER_ACTION = "TEXT_FILTER_ACTION";
		static final String ACCOUNT_ACTION = "ACCOUNT_ACTION";
		static final String METAGROUP_REF = "METAGROUP_REF";
		static final String RISKMODEL_REF = "RISKMODEL_REF";
	}

	/**
	 * @return the cdmGroups_ map
	 */
	Map<SimpleGroup, SimpleGroup.CompositeDistributionMethod> getCdmGroups() {
		return cdmGroups_;
	}

	/**
	 * @param cdmGroups level CDM map
	 */
	void setCdmGroups(Map<SimpleGroup, SimpleGroup.CompositeDistributionMethod> cdmGroups) {
		this.cdmGroups_ = cdmGroups;
	}
}
