/*
 * Reads and writes the BATCH_JOBS container element. On input, each start tag it receives is
 * treated as a batch job: the single BatchJobHandler gets the attributes and takes over until its
 * BATCH_JOB closes. The closing BATCH_JOBS tag returns control via resetHandler. On output it
 * wraps every workspace batch job, written by BatchJobHandler, in BATCH_JOBS, and writes nothing
 * when the workspace has none.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.job.BatchJob;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handler class to parse XML for a BatchJobs object
 *
 *
 */
public class BatchJobsHandler extends WorkspaceElementHandler {

	static final class Element {
		private Element() {
		}

		final static String BATCH_JOBS = "BATCH_JOBS";
		final static String BATCH_JOB = "BATCH_JOB";
		final static String JOB = "JOB";
	}
	
	private BatchJobHandler batchJobHandler_;
	
	BatchJobsHandler(BaseHandler bh) {
		
		super(bh);
		
		batchJobHandler_ = new BatchJobHandler(this);
	}

	/**
	 * Cleared by destroy so that the next start tag is skipped instead of parsed as a batch job;
	 * the skip sets it back to true, so one start tag is dropped per destroy call.
	 */
	private boolean bjOk = true;
	@Override
	public void destroy() {
		bjOk = false;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// Any element name reaching this handler is parsed as a batch job, not only BATCH_JOB.
		if (bjOk) {
			batchJobHandler_.setErrorBehavior(atts);
			batchJobHandler_.setAttributes(atts);
			setContentHandler(batchJobHandler_);
		} else {
			bjOk = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		
		if (qName.equals(Element.BATCH_JOBS)) {
			super.resetHandler();
		}
	}
	
	static void writeBatchJobs(Workspace ws, com.bravivex.portfolioprecision.io.xml.IndentedWriter iw) throws IOException {

		Collection<BatchJob> batchjobs = ws.getBatchJobs();

		if (!batchjobs.isEmpty()) {

			iw.writeIndents();
			iw.write("<");
			iw.write(Element.BATCH_JOBS);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			iw.addIndent();

			for (BatchJob bj : batchjobs) {
				BatchJobHandler.writeBatchJob(bj, iw);
			}

			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write(Element.BATCH_JOBS);
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		} else if (!ws.getBatchJobs().isEmpty()) {

			iw.writeIndents();
			iw.write("<");
			iw.write(Element.BATCH_JOBS);
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}
	
	static void writeBatchJob(BatchJob bj, com.bravivex.portfolioprecision.io.xml.IndentedWriter iw) throws IOException {

		BatchJobHandler.writeBatchJob(bj, iw);
		
	}
}
