/*
 * Reads and writes the BATCH_JOB element of the workspace XML. A parent handler calls
 * setErrorBehavior and setAttributes at the BATCH_JOB start tag, and setAttributes parses the
 * attributes, builds a RebalancingBatchJob or AccountBatchJob on the workspace and passes it to
 * addCreatedObject. startElement then hands each nested JOB element to the shared JobHandler
 * together with that batch job. endElement on the closing BATCH_JOB returns control through
 * resetHandler. writeBatchJob emits the same element with the same attribute names, so a written
 * file reads back through this handler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AccountBatchJob;
import com.bravivex.portfolioprecision.RebalancingBatchJob;
import com.bravivex.portfolioprecision.job.BatchJob;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handler class to parse XML for a BatchJob object
 *
 *
 */
class BatchJobHandler extends WorkspaceElementHandler {

	protected String id_;
	protected String type_;
	protected String desc_;
	protected String reportDir_;
	protected Date date_;
	protected long startTime_;
	protected long finishTime_;
	/**
	 * One JobHandler is created per BatchJobHandler and reused for every JOB element; startElement
	 * repoints it at the current batch job before each use.
	 */
	protected JobHandler jobHandler_;
	/**
	 * Batch job built by the latest setAttributes call; JOB children are attached to it, so
	 * setAttributes must run before any JOB start tag.
	 */
	protected BatchJob bj_;
	protected boolean timeStamp_;
	protected boolean makeXls_;
	protected boolean makeCsv_;

	public BatchJobHandler(BaseHandler bh) {
		super(bh);
		jobHandler_ = new JobHandler(this);
	}

	static final class Element {
		private Element() {
		}

		final static String BATCH_JOB = "BATCH_JOB";
		final static String JOB = "JOB";
	}

	final static class Attribute {
		private Attribute() {
		}

		final static String BATCH_JOB_ID = "batchjob-id";
		final static String BATCH_JOB_TYPE = "batchjob-type";
		final static String BATCH_START_TIME = "start-time";
		final static String BATCH_FINISH_TIME = "finish-time";
		final static String BATCH_REPORT_DIR = "report-dir";
		final static String BATCH_REPORT_TIME_STAMP = "report-time-stamp";
		final static String BATCH_REPORT_MAKE_XLS = "make-xls";
		final static String BATCH_REPORT_MAKE_CSV = "make-csv";
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {

		if (qName.equals(Element.BATCH_JOB)) {

			super.resetHandler();

			return;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// Only JOB start tags are acted on; any other child element under BATCH_JOB is ignored.
		if (qName.equals(Element.JOB)) {
			jobHandler_.setErrorBehavior(atts);
			jobHandler_.setAttributes(atts);
			jobHandler_.setBatchJob(bj_);
			setContentHandler(jobHandler_);
		}
	}

	/**
	 * Called by the parent handler at the BATCH_JOB start tag, before this handler takes over the
	 * event stream.
	 */
	void setAttributes(Attributes atts) throws SAXException {

		id_ = atts.getValue(Attribute.BATCH_JOB_ID);
		type_ = atts.getValue(Attribute.BATCH_JOB_TYPE);
		desc_ = atts.getValue("desc");
		date_ = Encode.getXmlDate(atts.getValue("date"));
		
		String prePendTimeStamp = atts.getValue(Attribute.BATCH_REPORT_TIME_STAMP);
		String checkedXls = atts.getValue(Attribute.BATCH_REPORT_MAKE_XLS);
		String checkedCsv = atts.getValue(Attribute.BATCH_REPORT_MAKE_CSV);
		reportDir_ = atts.getValue(Attribute.BATCH_REPORT_DIR);
		String startValueStr = atts.getValue(Attribute.BATCH_START_TIME);
		
		// Missing boolean attributes default to true; a present value goes through
		// Boolean.parseBoolean, so anything but a case-insensitive "true" gives false, e.g. "yes"
		// yields false.
		timeStamp_ = true;
		if(prePendTimeStamp != null){
			timeStamp_ = Boolean.parseBoolean(prePendTimeStamp);
		}
		
		// Times default to 0 when absent; an unparsable value such as "12:30" is reported through
		// handleError and the field keeps 0.
		startTime_ = 0l;
		
		if (startValueStr != null) {
			try {
				startTime_ = Long.parseLong(startValueStr);
			} catch (NumberFormatException nfe) {
				handleError(nfe.getMessage());
			}
		}
		
		makeXls_ = true;
		if(checkedXls != null){
			makeXls_ = Boolean.parseBoolean(checkedXls);
		}
		
		makeCsv_ = true;
		if(checkedCsv != null){
			makeCsv_ = Boolean.parseBoolean(checkedCsv);
		}
		
		String endValueStr = atts.getValue(Attribute.BATCH_FINISH_TIME);
		finishTime_ = 0l;
		
		if (endValueStr != null) {
			try{
				finishTime_ = Long.parseLong(endValueStr);
			} catch (NumberFormatException nfe) {
				handleError(nfe.getMessage());
			}
		}
		
			
		// Type "Optimization" builds a RebalancingBatchJob and "Account" an AccountBatchJob; the
		// comparison is case-sensitive.
		if (type_.equals("Optimization")) {
			
			bj_ = new RebalancingBatchJob(super.getWorkspace(),
							id_, desc_, date_);
			
		} else if (type_.equals("Account")) {
			
			bj_ = new AccountBatchJob(super.getWorkspace(), id_, desc_, date_);
		}
		
		
		bj_.setStartTime(startTime_);
		bj_.setFinishTime(finishTime_);
		bj_.setReportDir(reportDir_);
		bj_.setPrependTimeStampInReportFileName(timeStamp_);
		bj_.setMakeXls(makeXls_);
		bj_.setMakeCsv(makeCsv_);
		
		addCreatedObject(bj_);
	}

	/**
	 * Writes the start tag with identity, type, times, report flags and directory. JOB children
	 * are written one level deeper via JobHandler.writeJob only when the batch job has job items.
	 * The matching close tag follows.
	 */
	static void writeBatchJob(
			BatchJob bj,
			com.bravivex.portfolioprecision.io.xml.IndentedWriter iw)
			throws IOException {
		
		iw.writeIndents();
		iw.write("<");
		iw.write(Element.BATCH_JOB);

		WorkspaceWriter.writeIdentityAttributes(Attribute.BATCH_JOB_ID, bj, iw);
		
		WorkspaceWriter.writeAttribute(Attribute.BATCH_JOB_TYPE, bj.getType(), iw);
		WorkspaceWriter.writeAttribute(Attribute.BATCH_START_TIME, bj.getStartTime(), iw);
		WorkspaceWriter.writeAttribute(Attribute.BATCH_FINISH_TIME, bj.getFinishTime(), iw);
		WorkspaceWriter.writeAttribute(Attribute.BATCH_REPORT_TIME_STAMP, bj.getPrependTimeStampInReportFileName(), iw);
		WorkspaceWriter.writeAttribute(Attribute.BATCH_REPORT_MAKE_XLS, bj.getMakeXls(), iw);
		WorkspaceWriter.writeAttribute(Attribute.BATCH_REPORT_MAKE_CSV, bj.getMakeCsv(), iw);
		WorkspaceWriter.writeAttribute(Attribute.BATCH_REPORT_DIR, bj.getReportDir(), iw);

		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
		iw.addIndent();
		
		if(!bj.getJobItems().isEmpty()) {
			
			writeBatchJobs(bj, iw);
		}
		
		iw.removeIndent();
		iw.writeIndents();
		
		iw.write("</");
		iw.write(Element.BATCH_JOB);
		iw.write(">");
		iw.write(WorkspaceWriter.NEWLINE);
	}
	
	static void writeBatchJobs(
			BatchJob bj,
			com.bravivex.portfolioprecision.io.xml.IndentedWriter iw)
	throws IOException{

		JobHandler.writeJob(bj, iw);
	}
	

}
