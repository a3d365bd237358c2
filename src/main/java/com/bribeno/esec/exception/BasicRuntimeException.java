/*
 * Provides an unchecked exception with the message, chaining and logging behavior of
 * BasicException by delegating every interface method to an inner BasicException made in each
 * constructor. Messages, the chain link and both flags live only in that inner object.
 * chain(Exception, String) differs in one case: a plain RuntimeException is wrapped as a
 * BasicRuntimeException, while other non-loggable exceptions become BasicException.
 */
package com.bribeno.esec.exception;

import java.io.OutputStream;
import java.util.Calendar;

/** Chainable RuntimeException.
 * See the LoggableChainableException interface documentation for more details.
 * 
 * @see com.bribeno.esec.exception.LoggableChainableException
 */
public class BasicRuntimeException
    extends RuntimeException
    implements LoggableChainableException
{
    public final static transient String RCS_ID = "$Id: BasicRuntimeException.java,v 1.1 2013/08/30 15:33:09 devuser Exp $";

    private static final long serialVersionUID = 20051031L;

    /**
     * Holds all of this exception's state. Its creation time and thread come from this
     * constructor's run, and asString reports its class, BasicException, as the type in the first
     * block.
     */
    private com.bribeno.esec.exception.BasicException ex = null;

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    public BasicRuntimeException()
    {
        super();
        ex = new com.bribeno.esec.exception.BasicException();
    }

    public BasicRuntimeException(String message)
    {
        super(message);
        ex = new com.bribeno.esec.exception.BasicException(message);
    }

    public BasicRuntimeException(String message, String userMessage)
    {
        super(message);
        ex = new com.bribeno.esec.exception.BasicException(message, userMessage);
    }

    //--------------------------------------------------------------------------
    // Used to convert a ***Geeky*** exception into a BasicRuntimeException.
    //--------------------------------------------------------------------------

    private BasicRuntimeException(Exception e, String userMessage)
    {
        // Turns an exception into text, for example "java.lang.IllegalStateException: bad"; chain
        // uses it only for unchecked inputs.
        this(e.getClass().getName() + ": " + e.getMessage(), userMessage);
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Other methods.
    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    public void addMessage(String message)
    {
        ex.addMessage(message);
    }

    public void addUserMessage(String userMessage)
    {
        ex.addUserMessage(userMessage);
    }

    public String asString()
    {
        return ex.asString();
    }

    public void chain(LoggableChainableException e)
    {
        ex.chain(e);
    }

    public void chain(Exception e, String userMessage)
    {
        // A null e fails every instanceof test, reaches e.getClass() in the checked branch and
        // throws NullPointerException.
        if (e instanceof LoggableChainableException)
        {
            // Add new.
            chain((LoggableChainableException)e);
            // Also attach the new user message.
            addUserMessage(userMessage);
        }
        else
        {
            // BasicRuntimeException extends RuntimeException, so if the incoming 
            // exception extends RuntimeException, then we will also upgrade
            // this exception.
            if (e instanceof RuntimeException)
            {
                // Upgrade.
                chain(new BasicRuntimeException(e, userMessage));
            }
            else
            {
                // Convert.
                chain(new com.bribeno.esec.exception.BasicException(e.getClass().getName() + ": " + e.getMessage(), userMessage));
            }
        }
    }

    public String getCreatingThread()
    {
        return ex.getCreatingThread();
    }

    public Calendar getCreationTime()
    {
        return ex.getCreationTime();
    }

    public String getDisplayableUserMessage()
    {
        return ex.getDisplayableUserMessage();
    }

    public String[] getMessagesAsStrings()
    {
        return ex.getMessagesAsStrings();
    }

    public String getMessage()
    {
        // Returns the inner object's message, which in every constructor is the same text passed
        // to super.
        return ex.getMessage();
    }

    public LoggableChainableException getNext()
    {
        return ex.getNext();
    }

    public String[] getUserMessagesAsStrings()
    {
        return ex.getUserMessagesAsStrings();
    }

    public boolean isLogEnabled()
    {
        return ex.isLogEnabled();
    }

    public boolean isShowStackTraceEnabled()
    {
        return ex.isShowStackTraceEnabled();
    }

    public void log(OutputStream outputStream)
    {
        // Any stack trace printed belongs to the inner object, captured inside this class's
        // constructor, not to this exception object.
        ex.log(outputStream);
    }

    public void logEnabled(boolean value)
    {
        // Flags reach the rest of the chain through the inner exception's recursion.
        ex.logEnabled(value);
    }

    public void showStackTrace(boolean value)
    {
        ex.showStackTrace(value);
    }
}
