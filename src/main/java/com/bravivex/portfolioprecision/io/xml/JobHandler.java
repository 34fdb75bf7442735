/*
 * Restores and saves the results of batch jobs as JOB elements. setAttributes reads a JOB's id,
 * type, start and finish times and status into fields. setBatchJob then uses those fields to
 * attach a BatchResult to the matching account, rebalancing or frontier in the workspace, so
 * setAttributes has to run first. writeJob goes the other way, emitting one self-closing JOB per
 * entry in a batch job's results, with a type string that setBatchJob later branches on.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountBatchJob;
import com.bravivex.portfolioprecision.RebalancingBatchJob;
import com.bravivex.portfolioprecision.job.BatchJob;
import com.bravivex.portfolioprecision.job.BatchResult;
import com.bravivex.portfolioprecision.job.JobItem;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class JobHandler extends WorkspaceElementHandler {
   static final class Element {
      static final String JOB = "JOB";
      private Element() {
      }
   }
   
   static final class Attribute {
      static final String JOB_ID = "job-id";
      static final String JOB_START_TIME = "start-time";
      static final String JOB_FINISH_TIME = "finish-time";
      static final String JOB_STATUS = "job-status";
      static final String JOB_TYPE = "job-type";
      
      private Attribute() {
      }
   }
   
   public JobHandler(BaseHandler bh) {
      super(bh);
   }
   
   /**
    * A batch job whose getType is "Account" is cast to AccountBatchJob, and any other to
    * RebalancingBatchJob. In the second case the stored job type picks the target: "Rebalancing"
    * in any letter case looks up a rebalancing, and anything else a frontier. When the id matches
    * nothing in the workspace, no result is added and no error is raised.
    */
   protected void setBatchJob(BatchJob bj) {
      if (bj.getType().equals("Account")) {
         accountBatchJob_ = (AccountBatchJob)bj;
         if(super.getWorkspace().getAccount(id_) != null) {
            BatchResult br = new BatchResult(id_, startTime_, finishTime_, status_);
            accountBatchJob_.addJobWithResult(super.getWorkspace().getAccount(id_), br);
         }
      }
      else {
         rebalancingBatchJob_ = (RebalancingBatchJob)bj;
         if (type_.equalsIgnoreCase("Rebalancing")) { 
            if(super.getWorkspace().getRebalancing(id_) != null) {
               BatchResult br = new BatchResult(id_, startTime_, finishTime_, status_);
               rebalancingBatchJob_.addJobWithResult(super.getWorkspace().getRebalancing(id_), br);
            }
         }
         
         else {
            if(super.getWorkspace().getFrontier(id_) != null) {
               BatchResult br = new BatchResult(id_, startTime_, finishTime_, status_);
               rebalancingBatchJob_.addJobWithResult(super.getWorkspace().getFrontier(id_), br);
            }
         }
      }
   }
   
   void setAttributes(Attributes atts) 
      throws SAXException
   {
      id_ = atts.getValue(Attribute.JOB_ID);
      
      type_ = atts.getValue(Attribute.JOB_TYPE);
      
      String startValueStr = atts.getValue(Attribute.JOB_START_TIME);
      // A missing time stays zero. An unparseable one is reported through handleError and also
      // stays zero, because parseLong throws before the assignment.
      startTime_ = 0;
      if (startValueStr != null) {
         try {
            startTime_ = Long.parseLong(startValueStr);
         } catch (NumberFormatException nfe) {
            handleError(nfe.getMessage());
         }
      }
      
      String endValueStr = atts.getValue(Attribute.JOB_FINISH_TIME);
      finishTime_ = 0;
      if(endValueStr != null) {
         try {
            finishTime_ = Long.parseLong(endValueStr);
         } catch (NumberFormatException nfe) {
            handleError(nfe.getMessage());
         }
      }
      
      status_ = atts.getValue(Attribute.JOB_STATUS);
   }
   
   /**
    * JOB elements carry all their data in attributes, so no child elements are handled here.
    */
   public void startElement (String namespaceURI, String localName,
                             String qName, Attributes atts)
      throws SAXException
   {
      
   }
   
   public void endElement (String namespaceURI, String localName,
                           String qName) 
   {
      if(qName.equals(Element.JOB))
         super.resetHandler(); 
   }
   
   protected String id_;
   protected long startTime_;
   protected long finishTime_;
   protected String status_;
   protected RebalancingBatchJob rebalancingBatchJob_;
   protected AccountBatchJob accountBatchJob_;
   protected String type_;
   
   /**
    * Each entry's type comes from the item's class: an Account gives "Account", a Rebalancing
    * gives "Rebalancing", and any other item gives "Frontier". A null job status is written as an
    * empty string, so the attribute is always present.
    */
   static void writeJob(BatchJob bj, IndentedWriter iw)
      throws IOException
   { 
      for(JobItem job : bj.getBatchResults().keySet()) {
         BatchResult br = bj.getBatchResult(job);
         
         iw.writeIndents();
         iw.write("<");
         iw.write(Element.JOB);
         
         WorkspaceWriter.writeAttribute(Attribute.JOB_ID, br.getId(), iw);
         
         String type;
         if (job instanceof Account)
            type = "Account";
            else if (job instanceof com.bravivex.portfolioprecision.optimization.Rebalancing) 
               type = "Rebalancing";
               else
                  type = "Frontier"; 
         WorkspaceWriter.writeAttribute(Attribute.JOB_TYPE, type, iw);
         WorkspaceWriter.writeAttribute(Attribute.JOB_START_TIME, br.getStartTime(), iw);
         WorkspaceWriter.writeAttribute(Attribute.JOB_FINISH_TIME, br.getFinishTime(), iw);         
         String status;
 		 if (br.getJobStatus() != null)
        	 status = br.getJobStatus().toString();
         else
        	 status = "";
         WorkspaceWriter.writeAttribute(Attribute.JOB_STATUS, status, iw);
         
         iw.write("/>");
         iw.write(WorkspaceWriter.NEWLINE);
      }
   }
}
