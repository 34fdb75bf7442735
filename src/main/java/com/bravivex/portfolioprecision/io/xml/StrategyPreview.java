/*
 * Reads a workspace file only far enough to learn a strategy id. startElement stores the
 * strategy-id of a STRATEGY element, and endElement, on the matching close, throws the unchecked
 * StrategyDone so the SAX parse stops there. The handler is built with no workspace, getWorkspace
 * always throws, and rollback does nothing because no objects are created. Fatal parse errors are
 * logged, counted and rethrown.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.LocatorImpl;

/**
 * SAX handler used for peeking at the strategy when loading a file
 */
class StrategyPreview extends BaseHandler {
    private XMLReader reader_;
    private Logger logger_;
    private Locator locator_;
    private ClassLoader classLoader_;
    private String strategyId_;
    
    static final class Attribute {
        private Attribute() {}
        static final String IDENTITY   = "strategy-id";
    }
    static final class Element {
        private Element() {}
        static final String STRATEGY = "STRATEGY";
    }
    
    /**
     * A null logger falls back to the class's own logger; the LocatorImpl is replaced if the
     * parser later supplies its own locator through setDocumentLocator.
     */
    StrategyPreview(XMLReader r, Logger l, ClassLoader cl) {
        super(null); // no use for a workspace in the peeker.
        classLoader_ = cl;
        reader_ = r;
        logger_ = l == null ? Logger.getLogger(StrategyPreview.class) : l;
        setDocumentLocator(new LocatorImpl());
        // The preview handles its own events rather than delegating to a child handler.
        setContentHandler(this);
    }
    
    @Override
    ClassLoader getClassLoader() {
        return classLoader_;
    }
    
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        // The error is logged and counted before being rethrown as a SAXException, which stops
        // parsing.
        getTargetLogger().error("Fatal Error: " + e.getMessage());
        addError();
        throw new SAXException(e);
    }

    @Override
    public void setDocumentLocator(Locator l) {
        locator_ = l;
    }

    public String getStrategyId() {
        return strategyId_;
    }
    @Override
    public Workspace getWorkspace() {
        // Any code path that needs a workspace fails at once instead of working on null.
        throw new UnsupportedOperationException("This handler doesn't create a workspace");
    }
    
    @Override
    public XMLReader getReader() {
        return reader_;
    }
    
    @Override
    public Logger getTargetLogger() {
        return logger_;
    }
    
    @Override
    Locator getLocator() {
        return locator_;
    }

    @Override
    void destroy() {}
    /**
     * Nothing is created while peeking, so there is nothing to roll back.
     */
    public boolean supportsRollBack() { return false; }
    public void rollBack() { }
    
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException
    {
        if (qName.equals(Element.STRATEGY)) {
            // If a STRATEGY element is missing strategy-id, getStrategyId returns null.
            strategyId_ = atts.getValue(Attribute.IDENTITY);
        }
    }
    
    @Override
    public void endElement(String uri, String localName,
                           String name) throws SAXException
    {
        // Closing the first STRATEGY element ends the parse, so no later element is ever read.
        if (name.equals(Element.STRATEGY)) {
            // stops parsing once the strategy element is complete
            throw new StrategyDone("Strategy Done");
        }
    }
    
    /**
     * Unchecked so it can pass through SAX callbacks that are declared to throw only SAXException.
     */
    static class StrategyDone extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public StrategyDone() {}
        public StrategyDone(String s) { super(s); }
    }
    
}
