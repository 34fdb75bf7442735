/*
 * Parses the STRATEGIES element and writes it back out. A STRATEGY child passes the use-map check
 * and a check that its strategy-id is not already in the workspace, and is then parsed by one
 * shared StrategyHandler. A DAO_STRATEGY child is parsed by a new DAOHandler named by its
 * object-id. When destroy is called, the next start element is ignored, whatever it is.
 * writeStrategies writes each strategy either inline or as a DAO_STRATEGY provider reference,
 * depending on its provider and the writer's settings.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.providers.Provider;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses and writes the STRATEGIES element.
 * 
 *
 */
class StrategiesHandler extends WorkspaceElementHandler {
	
	static final class Element {
		private Element(){};
		static final String	STRATEGIES = "STRATEGIES";
		static final String STRATEGY = "STRATEGY";
		static final String DAO_STRATEGY = "DAO_STRATEGY";
	}
	
	/**
	 * Created once and reused for every STRATEGY; its error behaviour and attributes are set again
	 * from each element before it takes over.
	 */
	private StrategyHandler strategyHandler;
	/**
	 * Holds the most recent DAO handler, whose error and warning counts endElement logs when
	 * DAO_STRATEGY closes.
	 */
	private DAOHandler strDao;
	/**
	 * False after destroy, until one start element has been skipped.
	 */
	private boolean strOk = true;

	StrategiesHandler(BaseHandler bh) {
		super(bh);
		this.strategyHandler = new StrategyHandler(this);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if ( qName.equals(Element.STRATEGIES) ) {
			this.resetHandler();
		}
		else if ( qName.equals(Element.DAO_STRATEGY) ) {
			// The debug check avoids building the message string when debug logging is off.
			if ( Logger.getLogger(getClass()).isDebugEnabled() ) {
				Logger.getLogger(getClass()).debug("errors: " + this.strDao.getErrorCount() + " warnings: " + this.strDao.getWarningCount());
			}
		}
	}
	
	@Override
	public void destroy() {
		// Unlike the other handlers, this does not forward to the parent; it only marks the next
		// start element to be skipped.
		this.strOk = false;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
			
		if ( this.strOk ) {
			if ( qName.equals(Element.STRATEGY) ) {
				// When setAssetMapRequired returns false for the use-map value, the STRATEGY
				// element is not handled and no handler is installed.
				if (this.setAssetMapRequired(atts.getValue("use-map"))) {
					String id = atts.getValue("strategy-id");
					// A duplicate strategy-id is reported and the strategy is not parsed, so the
					// existing strategy stays.
					if ( this.getWorkspace().getStrategy(id) != null ) {
						this.handleNonUniqueIdentifier("strategy-id",id);
					} else {
						this.strategyHandler.setErrorBehavior(atts);
						this.strategyHandler.setStrategyAttributes(atts);
						this.setContentHandler(this.strategyHandler);
					}
				}
			}	
			else if ( qName.equals(Element.DAO_STRATEGY) ) {
				this.strDao = new DAOHandler(this,Element.DAO_STRATEGY);
				this.strDao.setClassName(atts.getValue("object-id"));
				this.setContentHandler(this.strDao);
			}	
		} else {
			// Exactly one start element is dropped per destroy call; after this, parsing resumes
			// normally.
			this.strOk = true;
		}
	}

	static void writeStrategies(Workspace ws, IndentedWriter iw) throws IOException {
		Collection<Strategy> strategies = ws.getStrategies();
		// With no strategies, a self-closing STRATEGIES element is still written.
		if ( !strategies.isEmpty() ) {
			iw.writeIndents();
			iw.write("<");
			iw.write(Element.STRATEGIES);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			iw.addIndent();
			for (Strategy strat : strategies) {
				Provider provider = strat.getProvider();
				// Defaults to true when there is no provider or the provider has no external
				// reference.
				boolean isReferenceActive = true;
				if ( provider != null && provider.getExternalReference() != null) {
					isReferenceActive = provider.getExternalReference().isReferenceActive();
				}
				// When providers are being saved, a strategy whose DatabaseProviderDAO provider is
				// the workspace's asset provider writes nothing here.
				if ( provider != null && (provider instanceof DatabaseProviderDAO) && provider == ws.getAssetProvider() && iw.isSaveProviders() ) {
					continue;
				}
				// Examples: a null provider, a DatabaseProviderDAO with an inactive reference, or
				// isSaveProviders being false all lead to inline writing. An active database
				// provider writes DAO_STRATEGY only when isWriteProvider allows it; otherwise
				// nothing is written for that strategy.
				if ( provider != null && (provider instanceof DatabaseProviderDAO) && isReferenceActive && iw.isSaveProviders() ) {
					if ( iw.isWriteProvider(provider,ws) ) {
						WorkspaceWriter.writeElementProvider(Element.DAO_STRATEGY, provider, ws, iw);
						iw.markElement(provider, strat);
					}
				} else {
					writeStrategy(strat, iw);
				}
			}
			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write(Element.STRATEGIES);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		} else {
			iw.writeIndents();
			iw.write("<");
			iw.write(Element.STRATEGIES);
			iw.write("/>"); // empty element when no strategies
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}


	/**
	 * This overload passes false for the namespace flag.
	 */
	static void writeStrategy(Strategy s, IndentedWriter iw) throws IOException {
		StrategyHandler.writeStrategy(s,iw,false);
	}
	
	static void writeStrategy(Strategy s, IndentedWriter iw, boolean includeNs) throws IOException {
		StrategyHandler.writeStrategy(s,iw,includeNs);
	}
}
