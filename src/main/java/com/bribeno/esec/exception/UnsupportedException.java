/*
 * Declares a distinct unchecked exception type that adds nothing to BasicRuntimeException; all
 * message, chaining and logging calls go to the inherited delegate.
 */
package com.bribeno.esec.exception;

public class UnsupportedException
    extends BasicRuntimeException
{
    public final static transient String RCS_ID = "$Id: UnsupportedException.java,v 1.1 2013/08/30 15:33:15 devuser Exp $";

    private static final long serialVersionUID = 20051031L;

    public UnsupportedException()
    {
        super();
    }

    public UnsupportedException(String message)
    {
        super(message);
    }

    public UnsupportedException(String message, String userMessage)
    {
        super(message, userMessage);
    }
}
