/*
 * Declares a deferred processing step that can report whether it has completed.
 */
package com.bravivex.portfolioprecision.io.xml;

import org.xml.sax.SAXException;

public interface IDynamicWorkspaceElementProcessor
{
   boolean isProcessed();
   void process () throws SAXException;
}
