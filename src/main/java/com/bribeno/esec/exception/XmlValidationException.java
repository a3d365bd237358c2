/*
 * Declares a distinct checked exception type that adds nothing to BasicException; its constructors
 * forward their arguments, so messages are stamped and stored the same way.
 */
package com.bribeno.esec.exception;

public class XmlValidationException
    extends com.bribeno.esec.exception.BasicException
{
    public final static transient String RCS_ID = "$Id: XmlValidationException.java,v 1.1 2013/08/30 15:33:17 devuser Exp $";

    private static final long serialVersionUID = 20051031L;

    public XmlValidationException()
    {
        super();
    }

    public XmlValidationException(String message)
    {
        super(message);
    }

    public XmlValidationException(String message, String userMessage)
    {
        super(message, userMessage);
    }
}
