package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.FactorRiskModel;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX Handler for the COVARIANCES element of a factor model
 */
class CovariancesHandler extends WorkspaceElementHandler  
{
 
	private Map<String, FactorModelHandler.FactorInfo> factors = null;
	private double[][] covariances = null; 
	private String currentFactor = null;
	private int currentFactorIndex;

	
	/**
	 * Constructor
	 *
	 * @param wh workspace handler
	 */
	CovariancesHandler(BaseHandler wh)
	{
		super(wh);
	}
	
	/**
	 * Provide the handler with the factors that are used in the construction of the
	 * covariance matrix
	 * @param f the factors by name
	 */
	void setFactors(Map<String, FactorModelHandler.FactorInfo> f) {
		this.factors = f;
		// The matrix is square, sized by the number of factors, so every FactorInfo index_ must
		// lie in 0..size-1. Pairs the document never mentions stay 0.
		this.covariances = new double[f.size()][f.size()];
	}
	
	/**
	 * Return a fully constructed Covariance matrix;
	 * @return the covariance matrix
	 */
	double[][] getCovariances() {
		return this.covariances;
	}
	
    void destroy() 
    {
    	getParentHandler().destroy();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException  
    {
    	if (qName.equals("FACTOR_REF")) {
    		currentFactor = atts.getValue("name");
    		// Sets the row that every following COVARIANCE fills, until the next FACTOR_REF.
    		currentFactorIndex = factors.get(currentFactor) == null ? -1 : factors.get(currentFactor).index_;
    		
    		if (currentFactorIndex < 0)
                handleFatalInvalidReference("name", currentFactor);

    	}
        if (qName.equals("COVARIANCE"))  
        {
        	String factor = atts.getValue("factor-ref");
        	int index = factors.get(factor ) == null ? -1 : factors.get(factor ).index_; 	
            
            if (index < 0)
                handleFatalInvalidReference("factor-ref", factor);
            else  
            {
                try  
                {
                	double value = Double.parseDouble(atts.getValue("value"));
                	// the matrix is symmetric
                	covariances[currentFactorIndex][index] = value;
                	// Both cells are written because writeCovariances emits only the upper
                	// triangle, so each pair arrives once and must be mirrored.
                	covariances[index][currentFactorIndex] = value;
                	
                    if(isDebug())
                    	;
                } 
                catch(NumberFormatException e)  
                {
                    // A bad value is recoverable: the cell keeps its previous value, 0 if never
                    // set, and parsing continues.
                    handleRecoverableError("error adding factor covariance : " + e.getMessage());
                }
            } 
        } 
    }

    public void endElement(String namespaceURI, String localName, String qName) 
    {
        if(qName.equals("COVARIANCES")) 
        {
            // Closing COVARIANCES hands control back to the parent handler.
            super.resetHandler();
        }
    }
    
	/**
	 * Write the non-zero covariances of the upper triangle of the factor covariance matrix.
     *
	 * @param frm a FactorRiskModel
	 * @param iw  IndentedWriter to which the document content is written
	 * @throws IOException if unable to write to stream
	 */
	static void writeCovariances(FactorRiskModel frm, IndentedWriter iw) throws IOException
	{

		iw.writeIndents();
		iw.write("<");  
        iw.write("COVARIANCES");  
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);  
        iw.addIndent();
    
        String[] factors = frm.getFactorNames();
        for (int i=0; i < factors.length; i++) {
        	
        	String factorX = factors[i];
    		iw.writeIndents();
    		iw.write("<"); 
    		iw.write("FACTOR_REF");
            WorkspaceWriter.writeAttribute("name", factorX, iw);
            iw.write(">");  
            iw.write(WorkspaceWriter.NEWLINE);  
            iw.addIndent();
        
            // j starts at i, so each unordered pair is written once, diagonal included; the reader
            // mirrors it.
            for (int j = i; j < factors.length; j++) {
        	
        		String factorY = factors[j];
        
        		double covarianceValue = frm.getCovariance(frm.getRiskfactorGroup(factorX), frm.getRiskfactorGroup(factorY));
        		// Zero entries are omitted. The reader's matrix starts at zero, so they read back
        		// as 0. A FACTOR_REF with no children is still written.
        		if (covarianceValue == 0) continue;
        		
        		iw.writeIndents();
        		iw.write("<"); 
        		iw.write("COVARIANCE");
                WorkspaceWriter.writeAttribute("factor-ref", factorY, iw);
                WorkspaceWriter.writeAttribute("value", covarianceValue, iw);
                iw.write("/>");  
                iw.write(WorkspaceWriter.NEWLINE);
        	
        	} 
            iw.removeIndent();
            iw.writeIndents();
            iw.write("</"); 
            iw.write("FACTOR_REF");
            iw.write(">");  
            iw.write(WorkspaceWriter.NEWLINE);
        
        }       
        
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</"); 
        iw.write("COVARIANCES");
        iw.write(">");
  	    iw.write(WorkspaceWriter.NEWLINE);
	}
    
}
