/*
 * A deferred step: process gives its dynamic group the stored empty action and marks itself
 * processed, and a second call simply sets the same action again.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;

import org.xml.sax.SAXException;

class DynamicGroupSourceProcessor implements IDynamicWorkspaceElementProcessor {
	public DynamicGroupSourceProcessor(DynamicGroup ownerGroup, EmptyAction sourceAction)
	{
		ownerGroup_ = ownerGroup;
		sourceAction_ = sourceAction;
	}

	@Override
	public void process() throws SAXException {
		ownerGroup_.setAction(sourceAction_);
		isProcessed_ = true;
	}

	@Override
	public boolean isProcessed() {
		return isProcessed_;
	}

	private boolean isProcessed_ = false;
	private final DynamicGroup ownerGroup_;
	private final EmptyAction sourceAction_;
}
