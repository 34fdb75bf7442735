/*
 * Writes a user factor risk model as one self-closing USER_FACTOR_MODEL element that holds the
 * XML-encoded identities of the model, its base factor risk model and its metagroup. On reading,
 * startElement ignores every tag, and the handler only resets itself when USER_FACTOR_MODEL
 * closes.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.UserFactorRiskModel;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserFactorRiskModelsHandler extends WorkspaceElementHandler 
{

    private String rm_ref;
    private String mg;

    public UserFactorRiskModelsHandler(BaseHandler bh)
    {
	super(bh);
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    throws SAXException 
    {}

    public void endElement(String namespaceURI, String localName, String qName)
    {	
	if (qName.equals("USER_FACTOR_MODEL")) {
	    super.resetHandler();
	}
    }

    /**
     * The base factor risk model and the metagroup must both be non-null, since their identities
     * are read without checks.
     */
    static void writeUserRiskModel(UserFactorRiskModel ufrm, IndentedWriter iw) throws IOException
    {
	iw.writeIndents();
	iw.write("<");
	iw.write("USER_FACTOR_MODEL");
	iw.write(" ");
	iw.write("riskmodel-id");
	iw.write("=\"");
	iw.writeEncoded(ufrm.getIdentity());
	iw.write("\"");
	iw.write(" ");
	iw.write(" ");
	iw.write("factor-riskmodel-ref");
	iw.write("=\"");
	iw.writeEncoded(ufrm.getBaseFactorRiskModel().getIdentity());
	iw.write("\"");
	iw.write(" ");
	iw.write(" ");
	iw.write("factor-metagroup");
	iw.write("=\"");
	iw.writeEncoded(ufrm.getMetagroup().getIdentity());
	iw.write("\"");
	iw.write(" ");
	iw.write("/>");
	iw.write(WorkspaceWriter.NEWLINE);
    }

    /**
     * An unresolved reference in this section only gives a warning by default.
     */
    OnInvalidReference getDefaultOnInvalidReference()
    {
	return OnInvalidReference.WARN;
    }

    void destroy()
    {
	resetHandler();
    }

    /**
     * Stores the two references and logs them with the id at info level.
     */
    void setUserFactorRiskModelProperties(String id, String fr_ref, String fmg){
	rm_ref = fr_ref;
	mg = fmg;
	Logger.getLogger(getClass()).info(id+" "+rm_ref+" "+mg);
    }


}
