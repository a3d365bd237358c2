/*
 * Declares a distinct checked exception type that adds nothing to BasicException, so callers can
 * catch it separately; each constructor passes its arguments straight through.
 */
package com.bribeno.esec.exception;

public class NoSuchKeyException
    extends com.bribeno.esec.exception.BasicException
{
    public final static transient String RCS_ID = "$Id: NoSuchKeyException.java,v 1.1 2013/08/30 15:33:13 devuser Exp $";

    private static final long serialVersionUID = 20051031L;

    public NoSuchKeyException()
    {
        super();
    }

    public NoSuchKeyException(String message)
    {
        super(message);
    }

    public NoSuchKeyException(String message, String userMessage)
    {
        super(message, userMessage);
    }
}
