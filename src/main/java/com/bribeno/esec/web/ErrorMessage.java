package com.bribeno.esec.web;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP tag that prints the session error message once, HTML-encoded, and never evaluates its body.
 */
public class ErrorMessage extends TagSupport {
    /** revision info */
    public static final transient String RCS_ID = "$Id: ErrorMessage.java,v 1.1 2013/08/30 15:34:34 devuser Exp $";
                                   
    /** Version id for serialization */
    private static final long serialVersionUID = 20090428L;
    
    /** attribute that the erroMessage is stored in on the session */
    private static final String messageName = "ESEC_ERROR_MSG";
    
    /** message shown when no error message is stored */
    private static final String defaultMessage = "No Error Message Available";
    
    /**
     * Writes the error message stored in the session to the page and resets
     * the session attribute to the default message.
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    @Override
    public int doStartTag() throws JspException {
        
        // grab the session and check to see it's null
        HttpSession session = pageContext.getSession();
        // Without a session the tag fails instead of printing the default text.
        if ( null == session) {
            throw new JspException( "No Session returned fom pageContext.");
        }
        
        // grab the current attribute
        String key = ( String)session.getAttribute( messageName);
        
        // A missing attribute shows the default text. A non-String value fails with
        // ClassCastException at the cast above.
        if ( null == key) {
            key = defaultMessage;
        }
                              
        // reset to the place holder so it shows in next round
        session.setAttribute( messageName, defaultMessage);
        
        // set the output body to be the format message and make it so!
        try {
            // The attribute is reset before writing, so a message is shown at most once even if
            // the write fails. An IOException is only logged, and the tag still skips its body.
            this.pageContext.getOut().write( escapeHtml( key));
        } catch (IOException e) {
            pageContext.getServletContext().log( e.getLocalizedMessage(), e);
        }
        return SKIP_BODY;
    }

    /**
     * Encodes the HTML special characters of the given text.
     * @param text the text to encode
     * @return the encoded text
     */
    private static String escapeHtml( String text) {
        // Only the five HTML special characters are replaced, e.g. "a<b & c" becomes "a&lt;b &amp;
        // c". The capacity is a starting size, and the builder grows for the longer entities.
        StringBuilder sb = new StringBuilder( text.length());
        for ( int i = 0; i < text.length(); i++) {
            char c = text.charAt( i);
            switch ( c) {
                case '&': sb.append( "&amp;"); break;
                case '<': sb.append( "&lt;"); break;
                case '>': sb.append( "&gt;"); break;
                case '"': sb.append( "&quot;"); break;
                case '\'': sb.append( "&#39;"); break;
                default: sb.append( c);
            }
        }
        return sb.toString();
    }

} // class ErrorMessage
