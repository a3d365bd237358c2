package com.bribeno.esec.crypto.pvt;

import com.bribeno.esec.exception.BasicRuntimeException;
import com.bribeno.esec.exception.XmlValidationException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtils
{
	public static final transient String RCS_ID =
    "$Id: XmlUtils.java,v 1.1 2013/08/30 15:04:11 jdoe Exp $";
    private static final long serialVersionUID = 20051031L;
    
    /** <p>Used to validate XML documents against the W3C XML Schema
     * specification.  W3C XSD Specification: http://www.w3.org/TR/xmlschema-1/
     */
    private static final String JAXP_SCHEMA_LANGUAGE =
    	"http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    /** <p>XML property indicating the location of the xsd.
     */
    private static final String JAXP_SCHEMA_SOURCE =
    "http://java.sun.com/xml/jaxp/properties/schemaSource";
    /** <p>Used to validate XML documents against the W3C XML Schema
     * specification.  W3C XSD Specification: http://www.w3.org/TR/xmlschema-1 /
     */
    private static final String W3C_XML_SCHEMA =
        "http://www.w3.org/2001/XMLSchema";

    /** <p>The header tag for the ESEC certificate which is used to when
     * validating XML cryptographic documents against the xsd.
     */
    private static final String xmlStub = " xmlns=\"http://www.schemas.example/XMLSchema/BIM\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

    /**<p>Enable logging.
     */
    static Logger elog = EsecLogger.getLogger(XmlUtils.class);
    
    /** <p>Perform XML document validation against the xsd file which describes
     * the tags in the ESEC certificate XML.
     * @param xmlStr the XML string to be validated.
     * @param xsdFileName the xsd file that describes the tags in the XML
     * for which the XML should be validated against.
     * @param headerTag the header tag of the XML String.
     * @param theClassObj the class next to which the xsd file is located.
     * @return the Document Object of the XML String.
     * @throws XmlValidationException thrown for the following cases,
     * 1) It is unable to set the DocumentBuilderFactory setAttribute
     * to the JAXP_SCHEMA_LANGUAGE.
     * 2) It was unable to load the XSD file. 3) There are additional problems
     * with the XML string, IO exception, etc.
     */
    public static Document doXmlValidation(final String xmlStr,
    							final String xsdFileName,
    							final String headerTag,
                                final Class<?> theClassObj
    							)
								throws XmlValidationException
	{
    	Document doc = null;
        DocumentBuilder db = null;
        
        final String xmlString = xmlStr;

        if(elog.isDebugEnabled()) elog.debug("Create DocumentBuilderFactory.");
        // A fresh factory per call keeps the schema source and features of one call from carrying
        // into another.
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The JAXP schema attributes below take effect only on a validating factory.
        dbf.setValidating(true);
        
        try
        {
            if(elog.isDebugEnabled())
            	elog.debug("Call dbf.setAttribute, to set attribute:\n" +
            			"\"http://java.sun.com/xml/jaxp/properties/schemaLanguage"
						+ "\" to\n\"http://www.w3.org/2001/XMLSchema\"\n");
            // An IllegalArgumentException here means the parser implementation in use does not
            // recognise the JAXP schemaLanguage property.
            dbf.
            	setAttribute(
            			JAXP_SCHEMA_LANGUAGE,
            			W3C_XML_SCHEMA);
        }
        
        catch (IllegalArgumentException ex)
        {
        	if(elog.isDebugEnabled())
                elog.debug("Illegal argument exception. Check CLASSPATH.");
            throw new XmlValidationException(
            		"Caught IllegalArugmentException msg="
					+ ex.getMessage()
					+ "\nPossible problem is that ESEC supplied jars "
					+ "(in 3rdParty) are not being picked up. They should be "
					+ "first in your classpath.\n");
        }

        if (elog.isDebugEnabled())
        	elog.debug("Find and load XSD file.");
        
        BufferedInputStream bis = null; 
        try
        {
            // Every Exception from the lookup is wrapped in XmlValidationException, including the
            // argument checks and FileNotFoundException. An Error is not caught and passes
            // straight through.
            bis= new FindXSD().loadXSDFile(xsdFileName,theClassObj);
        }
        catch (Exception ex)
        {
        	if(elog.isDebugEnabled()) elog.debug("Could not find the XSD file " +
        			"\"" + xsdFileName + " in the ESEC jar.");
        	throw new XmlValidationException(
        			"Exception attempting to find the xsd file " +
        			"\"" + xsdFileName + "\" in the jar file for " +
        			"com.bribeno.esec.crypto. Message is: " + ex.getMessage());
        }
           
        // This call sits outside any try, so an IllegalArgumentException from it reaches the
        // caller unwrapped. The stream is handed to the factory, and closed once the parse is
        // done.
        dbf.setAttribute(
        		JAXP_SCHEMA_SOURCE,
        		bis);

        if (elog.isDebugEnabled()) elog.debug(
        		"Create a DocumentBuilder that fits constraints.");
        // External entity features are set on the factory before newDocumentBuilder, because a
        // builder takes its settings from the factory when it is created. A parser lacking either
        // feature throws ParserConfigurationException here.
        try
        {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            db = dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException pce)
        {
        	if(elog.isDebugEnabled()) elog.debug("Parser configuration exception.");
        	throw new XmlValidationException(
        			"ParserConfigurationException, msg="
					+ pce.getMessage());
        }

        // error and fatalError in this handler both throw, so the first parse error ends db.parse
        // with a SAXException. Warnings are dropped silently.
        db.setErrorHandler(new xmlErrorHandler());

        if(elog.isDebugEnabled()) elog.debug("infoTag is: " + headerTag);
        
		// The opening tag must be the very first characters and carry no attributes. A leading XML
		// declaration, leading whitespace or "<info a=\"1\">" fails this test, and the method
		// throws instead of parsing.
		if(xmlString.startsWith("<"+headerTag+">"))
		{
			// add more info to stub and add relevant esec xml back.
			// expected esecXml is <info>content</info>
			// We want <info blahblahblah>content</info>
		    final String infoString = xmlString.substring(("<"+headerTag+">").length());
			
			// put the kit back together,
			// add a namespace and xsi element after <info
			final String newInfoString = "<"+headerTag+xmlStub+infoString;
			
			// Example: with headerTag "info", "<info><a/></info>" becomes "<info xmlns=...
			// xmlns:xsi=...><a/></info>". xmlStub starts with a space and ends with the '>' that
			// the substring dropped, so the content and the closing tag are untouched.
			InputSource errSource = new
				InputSource(new StringReader(newInfoString));
			
			if(elog.isDebugEnabled()) elog.debug("Validate the XML.");

			try
			{
				// The SAXException caught below passes on only its message. The
				// XmlValidationException wrapped inside it by the handler, with its line and URI
				// detail, is not forwarded.
				doc = db.parse(errSource);
			}
			catch (SAXException e)
			{
				if(elog.isDebugEnabled())
					elog.debug("Validation failed. The XML " +
						"String being validated is: " + newInfoString + "\n");
				throw new XmlValidationException(
						"SAXException, msg=" + e.getMessage());
			}
			catch (IOException e)
		    {
			    if(elog.isDebugEnabled()) elog.debug("IO exception.");
		        throw new XmlValidationException(
		        		"IOException, msg=" + e.getMessage());
			}
			finally
			{
				try { bis.close(); }
				catch (IOException ignore) {}
			}
		}
		else
		{	
			throw new XmlValidationException(
					"XML String is malformed, it is missing the " +
					headerTag + " tag.");
		}

		if(elog.isDebugEnabled()) elog.debug("Return the document.");
		return doc;

	}


    /** <p>Use the input source xmlStr and extract the nodeName String
     * using the XPath statement contained in param xPathString.
     * @param xmlStr the XML String to extract nodeName String from.
     * @param xPathString the xPathString that is used to extract the
     * @param nodeName The node name to be pulled out of the XML at.
     * @return String a String of the XML node (value), somewhat malformed,
     * that was extracted using the argument xPathString
     * @throws BasicRuntimeException if there is an IO exception
     * @throws XmlValidationException if there is a problem parsing the
     * XML String or extracting using the XPath String
     */
    public static String getNodeString (final String xmlStr,
                                            final String xPathString,
    		                                final String nodeName)
    		                       throws BasicRuntimeException,
                					XmlValidationException
    {
        String xmlNodeString = null;
        String tmpXPath = xPathString;
        
        Document doc = null;

        final InputSource is =
        	new InputSource(
        			new StringReader(xmlStr));

        DocumentBuilder db = null;
        
        if(elog.isDebugEnabled()) elog.debug("Create a DocumentBuilderFactory.");
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        if (elog.isDebugEnabled()) elog.debug("Set namespaceAware to true.");
        dbf.setNamespaceAware(true);
        
        try
        {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            db = dbf.newDocumentBuilder();
            // An IO failure maps to BasicRuntimeException. Parse and configuration failures map to
            // XmlValidationException.
            doc = db.parse(is);
        }
        catch (SAXException se)
        {
        	if(elog.isDebugEnabled()) elog.debug("SAX exception. The XML String" +
        			" being used was: " + xmlStr);
		    throw new XmlValidationException(
		    		"Caught SAX Exception " + se.getMessage());
        }
        catch (IOException ioe)
        {
        	if(elog.isDebugEnabled()) elog.debug("IO exception.");
        	throw new BasicRuntimeException(
            		"Caught IO Exception " + ioe.getMessage());
        }
        catch (ParserConfigurationException pce)
        {
        	if(elog.isDebugEnabled()) elog.debug("Parser configuration exception.");
        	throw new XmlValidationException(
            		"Caught Parser Config Exception " + pce.getMessage());
        }

        // Example: xPathString "/info/cert" with nodeName "key" becomes "/info/cert/key", while
        // "/info/cert/key" is left as is. Callers may pass either form.
        if(!tmpXPath.endsWith("/"+nodeName))
            {
              tmpXPath = tmpXPath.concat("/"+nodeName);
            }

        if (elog.isDebugEnabled()) elog.debug(
        		"The XPath String that is being looked for is: \'" + tmpXPath+"\"");

        try
        {
            // Only the first matching node in document order is used. No match throws rather than
            // returning null.
            Node node =
                XPathAPI.selectSingleNode(
                							doc,
                							tmpXPath
                						);
            
           if (null == node)
            {
            	if(elog.isDebugEnabled())
            		{
               		elog.debug("The XPath String that is being looked for is: "
                        + tmpXPath);
                   	elog.debug("The XML String that is being used is: " + xmlStr);
            		}
                throw new XmlValidationException(
                		"Extraction of XPath String resulted in " +
						"a null Node. Possible problem is that the " +
						"XML String or the XPath String are malformed.");
            }

            xmlNodeString = getNodeString(node);

        }
        catch (TransformerException te)
        {
        	if(elog.isDebugEnabled()) elog.debug("Transfomer exception.");
            throw new XmlValidationException(
            		"Transformer Exception " + te.getMessage());
        }

        if(elog.isDebugEnabled()) elog.debug(
                            "The XML String found, based on the XPath string is: "
                            + xmlNodeString );

        return xmlNodeString;

    }

    /** <p>Returns a String representation of a DOM node. This string <b>should
     * not be used to create XML</b> It is somewhat malformed XML.
     * 
     * @param theNode the node to serialise.
     * @return a String representation of a DOM node.
     * @throws XmlValidationException if the node can't be serialised
     */
    public static String getNodeString (final Node theNode)
                                                  throws XmlValidationException
    {
        final StringWriter sw = new StringWriter() ; 
        Transformer serializer = null;
        try
        {
          // The default transformer copies the node unchanged. A new one is built per call because
          // Transformer instances are not safe to share between threads.
          serializer =
          		TransformerFactory.newInstance().newTransformer();
          // Without this the output would begin with an "<?xml ...?>" declaration, which a node
          // fragment placed inside other text cannot carry.
          serializer.setOutputProperty
            (
              javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION,
              "yes"
            );
            
          serializer.transform(
          						new DOMSource(theNode),
          						new StreamResult(sw)
          					   );
        }
        catch (TransformerConfigurationException tce)
        {
        	if(elog.isDebugEnabled()) elog.debug(
        			"Transformer configuration exception.");
        	throw new XmlValidationException(
        			"Caught Transformer Config Exception " + tce.getMessage());
        }
        catch (TransformerException te)
        {
        	if(elog.isDebugEnabled()) elog.debug("Transformer exception.");
        	throw new XmlValidationException(
        			"Transformer Exception " + te.getMessage());
        }
        
        return sw.toString();
    }
    
    private static class FindXSD
    {
    	public FindXSD()
		{}
    	
    	/**
    	 * <p>Load the xsd file given the parameter xsfFile.
    	 * @param xsdFile the xsd file to be found in the class path. It is to be
    	 * relative to the class object, theClass is a part of.
         * @param theClass which identifies the location of the xsd file in the jar.
    	 * @return an input stream representation of the xsd file requested.
    	 * @throws Exception if there's a problem finding the xsd file.
    	 */
		BufferedInputStream loadXSDFile(final String xsdFile,
                                        final Class<?> theClass)
                                throws Exception
		{
			// Checks run in this order: null, then blank after trim, then a case-sensitive ".xsd"
			// suffix, so "schema.XSD" is rejected.
			if(null == xsdFile)
            {
                throw new NullPointerException("loadXSDFile: xsdFile is null");
            }
            
			if(0 == xsdFile.trim().length())
            {
				throw new IllegalArgumentException("loadXSDFile: xsdFile can't be "
						+ "an empty filename.");
            }
			
			//if it doesn't end in .xsd, throw an exception.
			if(!xsdFile.endsWith(".xsd"))
            {
				throw new IllegalArgumentException("loadXSDFile: xsdFile must have "
						+ ".xsd suffix. File name was: " + xsdFile);
            }

			InputStream is = null;
            final ClassLoader cl;

            try
            {
            	cl = theClass.getClassLoader();
                // A class with a null loader raises an Error here. Neither catch below handles it,
                // so it propagates to the caller.
                if(null == cl)
                    throw new Error("Someone errored and didn't put this "
                    		+ "into the object's class.");


            }
            catch (Exception e)
            {
                if(elog.isDebugEnabled())
                    elog.debug("Exception, msg: " + e.getMessage());
                throw new BasicRuntimeException("loadXSDFile(): exception "
                                                   + e.getClass().getName()
                                                   + "; message was: "
                                                   + e.getMessage());
            }
            catch(LinkageError le)
            {
                if(elog.isDebugEnabled())
                elog.debug("Linkage error.");
                throw new BasicRuntimeException("loadXSDFile(): LinkageError ; message was: "
                                        + le.getMessage());
            }
            
            // the xsd file is looked up in the package directory of theClass
            final StringBuffer dotFilename =
                new StringBuffer(theClass.getName().replace('.','/'));
        
            // Example: theClass com.bribeno.esec.crypto.pvt.XmlUtils with xsdFile "cert.xsd" gives
            // "com/bribeno/esec/crypto/pvt/cert.xsd". theClass must be in a named package: with no
            // '/', lastIndexOf returns -1 and the String constructor throws
            // StringIndexOutOfBoundsException.
            final String res = new String( dotFilename.toString().toCharArray(),
           		 0,dotFilename.toString().lastIndexOf('/')) + "/" + xsdFile;
        
            is = (InputStream) AccessController.doPrivileged(new PrivilegedAction<Object>()
            {
                // The lookup runs inside doPrivileged so that only this code's protection domain,
                // not every caller's, needs permission to read the resource.
                public Object run()
                {
                    if (null!=cl)
                        return cl.getResourceAsStream(res);
                    return ClassLoader.getSystemResourceAsStream(res);
                }
            });
            
            // A missing resource comes back as null rather than an exception, and is turned into
            // FileNotFoundException here.
            if(null != is)
            	return new BufferedInputStream(is);
            else
            	throw new FileNotFoundException("loadXSDFile: Can't find "
            			+ "XSD file " + xsdFile);

		} 
    }
    
    /** 
	 *  <p>An error handler class is used when validating XML documents.
	 */
	private static class xmlErrorHandler implements ErrorHandler
	{
	    xmlErrorHandler() 
	    {}
	
	    /** <p>Returns general error message about XML exception.
	     * @param spe Receive notification of a parser exception
	     * @return A String XML Exception message.
	     */
	    private String getParseExceptionInfo(final SAXParseException spe)
	    {
	    	// The text is fixed and ignores spe. Location and parser message go only into the
	    	// detail string.
	    	return "Validation of XML failed! It may have been tampered with!";
	    }
	    
	    /** 
	     * <p>Returns detailed error message about XML exception.
	     * @param spe Receive notification of a parser exception
	     * @return String Error message about XML exception.
	     */
	    private String getDetailParseExceptionInfo(final SAXParseException spe)
	    {
	        String systemId = spe.getSystemId();
	
	        if (null == systemId)
	            systemId = "null";
	
	        // No separator comes before "Line=", so an error on line 3 with no system id reads
	        // "URI=nullLine=3: " followed by the parser message.
	        final String info = "URI=" + systemId + "Line=" + spe.getLineNumber() +
	                   ": " + spe.getMessage();
	
	        return info;
	    }
	
	    /** <p>Receive notification of a parser warning; warnings are ignored.
	     * @param spe a parser exception to be reported
	     * @throws SAXException 
	     */
	    public void warning(final SAXParseException spe) throws SAXException
	    {
	    }
	
	    /** 
	     * <p>Receive notification of a recoverable parser error.
	     * @param spe a parser exception to be reported. 
	     * @throws SAXException
	     */
	    public void error(final SAXParseException spe) throws SAXException
	    {
	        final String infoString = "Error: " + getParseExceptionInfo(spe);
	        final String detailedInfo =
	        	"Error: " + getDetailParseExceptionInfo(spe);
	        
	        // ErrorHandler methods may only throw SAXException, so the XmlValidationException
	        // travels as the exception embedded in it.
	        throw new SAXException(
	        		new XmlValidationException(
	        				infoString,
	        				detailedInfo));
	    }
	
	    /** 
	     * <p>Receive notification of a non-recoverable parser error.
	     * @param spe a parser exception to be reported 
	     * @throws SAXException
	     */
	    public void fatalError(final SAXParseException spe)
	        throws SAXException
	    {
	    	final String infoString =
	    		"Fatal Error: " + getParseExceptionInfo(spe);
	        final String detailedInfo =
	        	"Fatal Error: " + getDetailParseExceptionInfo(spe);
	        
	        throw new SAXException(
	        		new XmlValidationException(
	        				infoString,
	        				detailedInfo));

	    }

	}  //end class xmlErrorHandler
    
}
