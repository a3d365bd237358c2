/*
 * Builds a checked exception that keeps timestamped developer messages, plain user messages, the
 * creating thread and a UTC creation time, and links further exceptions into a singly linked chain
 * through next. chain appends at the tail by recursing along next, while logEnabled and
 * showStackTrace push a flag from this node to every later node. asString walks the chain through
 * dumpException, giving one indented block per node. log writes that text, optionally followed by
 * this object's stack trace, as UTF-8 bytes to a caller's stream. Exceptions passed to chain that
 * are not loggable are first wrapped in a new BasicException.
 */
package com.bribeno.esec.exception;

import com.bribeno.esec.util.BasicStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/** Chainable checked exception.
 * See the LoggableChainableException interface documentation for more details.
 * 
 * @see com.bribeno.esec.exception.LoggableChainableException
 */
public class BasicException
    extends Exception
    implements LoggableChainableException
{
    public final static transient String RCS_ID = "$Id: BasicException.java,v 1.1 2013/08/30 15:33:07 devuser Exp $";

    /**
     * Fixed serialization version; each exception class here uses the same value.
     */
    private static final long serialVersionUID = 20051031L;

    /**
     * Header and footer frame each node's block in dumpException; both end in a newline and are
     * prefixed by that node's indentation.
     */
    protected static final String EXCEPTION_HEADER = "* * * *   E X C E P T I O N   * * * *\n";
    protected static final String EXCEPTION_FOOTER = "* * * * * * * * * * * * * * * * * * *\n";

    //--------------------------------------------------------------------------
    // We always want the creation time to be UTC time.
    //--------------------------------------------------------------------------
    
    private static TimeZone tz = null;
    static
    {
        try
        {
            tz = TimeZone.getTimeZone("UTC");
        }
        finally
        {
            // If the lookup leaves tz null, the default zone is used, so creationTime always gets
            // a zone.
            if (null == tz)
            {
                tz = TimeZone.getDefault();
            }
        }
    }

    /**
     * Set when the object is built, so it records construction time rather than throw time.
     */
    protected Calendar creationTime = new GregorianCalendar(tz);
    /**
     * Name of the thread that ran the constructor; later addMessage calls stamp their own thread's
     * name instead.
     */
    protected String creatingThread = Thread.currentThread().getName();

    /**
     * Each developer entry is prefixed by addMessage with a timestamp and a thread name;
     * userMessages holds text exactly as given.
     */
    protected Vector<String> messages = new Vector<String>();
    protected Vector<String> userMessages = new Vector<String>();

    /**
     * Link to the next exception in the chain; null marks the tail.
     */
    protected LoggableChainableException next = null;

    /**
     * New exceptions log by default and omit stack traces.
     */
    protected boolean logEnabled = true;
    protected boolean showStackTrace = false;

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    public BasicException()
    {
        super();
    }
    
    public BasicException(String message)
    {
        // getMessage returns the raw text, while messages stores a stamped copy such as
        // "<date>:main:disk full".
        super(message);
        addMessage(message);
    }

    public BasicException(String message, String userMessage)
    {
        super(message);
        addMessage(message);
        addUserMessage(userMessage);
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Other methods.
    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    public void addMessage(String message)
    {
        // Entry format is time:thread:message, with the time from Date.toString in the JVM default
        // zone rather than tz; a null message is stored as the text null.
        messages.addElement(new GregorianCalendar().getTime().toString() + ":" + Thread.currentThread().getName() + ":" + message);
    }

    public void addUserMessage(String userMessage)
    {
        userMessages.addElement(userMessage);
    }

    public String asString()
    {
        StringBuffer buffer = new StringBuffer();
        // Starts at nesting level 0 and recurses, so the text covers this node and every later
        // one.
        dumpException(buffer, this, 0);
        return new String(buffer);
    }

    public void chain(LoggableChainableException e)
    {
        // Insert at the end of the chain.
        if (null == next)
        {
            if (null != e)
            {
                // A newly attached exception takes this node's log flag, but its showStackTrace
                // flag is left unchanged.
                e.logEnabled(isLogEnabled());
            }
            // Passing null while this node is the tail leaves the chain as it was.
            next = e;
        }
        else
        {
            // With A->B, chain(C) on A calls B.chain(C), giving A->B->C.
            next.chain(e);
        }
    }

    public void chain(Exception e, String userMessage)
    {
        // For an exception that is already loggable, the user message goes onto this node; for one
        // that must be converted, it goes onto the wrapper. A null e fails the instanceof test and
        // then throws NullPointerException at e.getClass() in the private constructor.
        if (e instanceof LoggableChainableException)
        {
            // Add new.
            chain((LoggableChainableException)e);
            // Also attach the new user message.
            addUserMessage(userMessage);
        }
        else
        {
            // Convert.
            chain(new com.bribeno.esec.exception.BasicException(e, userMessage));
        }
    }

    //--------------------------------------------------------------------------
    // ++NOT IN INTERFACE
    //--------------------------------------------------------------------------

    private BasicException(Exception e, String userMessage)
    {
        // Keeps only text: an IOException with message "x" becomes the developer message
        // "java.io.IOException: x". Neither the original object nor its stack trace is kept.
        this(e.getClass().getName() + ": " + e.getMessage(), userMessage);
    }

    private void dumpException(StringBuffer buffer, LoggableChainableException e, int nestingLevel)
    {
        // Four spaces per nesting level, so a node two links deep is indented eight spaces.
        // Message lines get a further four spaces before that.
        StringBuffer spacer = new StringBuffer();
        for (int counter = 0; counter < nestingLevel; ++counter)
        {
            spacer.append("    ");
        }

        buffer.append(spacer + EXCEPTION_HEADER);
        buffer.append(spacer + "Exception Type      : " + e.getClass().getName() + "\n");
        buffer.append(spacer + "Creating Thread     : " + e.getCreatingThread() + "\n");
        buffer.append(spacer + "Creation Time       : " + e.getCreationTime().getTime().toString() + "\n");
        buffer.append(spacer + "Log Enabled         : " + e.isLogEnabled() + "\n");

        // vectorToStringArray gives null for an empty list, which is shown as no messages.
        String[] m = e.getMessagesAsStrings();
        if (null == m)
        {
            m = new String[0];
        }
        buffer.append(spacer + "Messages            : " + m.length + "\n");
        for (int counter = 0; counter < m.length; ++counter)
        {
            buffer.append("    ");
            buffer.append(spacer + "[" + counter + "] " + m[counter] + "\n");
        }

        // User messages get the same null-to-empty handling, so a node with none prints a count of
        // 0.
        m = e.getUserMessagesAsStrings();
        if (null == m)
        {
            m = new String[0];
        }
        buffer.append(spacer + "User Messages       : " + m.length + "\n");
        for (int counter = 0; counter < m.length; ++counter)
        {
            buffer.append("    ");
            buffer.append(spacer + "[" + counter + "] " + m[counter] + "\n");
        }

        LoggableChainableException next = e.getNext();
        if (null != next)
        {
            buffer.append(spacer + "Chained Exceptions  : \n");
            // Only the next node is dumped here; it dumps its own successor, so indentation grows
            // by one level per link.
            dumpException(buffer, next, nestingLevel + 1);
        }
        // The footer is written after any nested block, so each child block closes inside its
        // parent's.
        buffer.append(spacer + EXCEPTION_FOOTER);
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Methods from Basic Exception.
    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    public String getCreatingThread()
    {
        return creatingThread;
    }

    public Calendar getCreationTime()
    {
        // Returns the stored Calendar itself, so a caller that changes it also changes this
        // exception's recorded time.
        return creationTime;
    }

    public String getDisplayableUserMessage()
    {
        // The result always starts with a newline. User messages "a" and "b" give "\na\nb\n", and
        // none gives "\nNo user messages available.\n". Chained nodes are not included.
        StringBuffer result = new StringBuffer("\n");

        String[] messages = getUserMessagesAsStrings();
        if ((null == messages) || (messages.length == 0))
        {
            result.append("No user messages available.\n");
        }
        else
        {
            for (int counter = 0; counter < messages.length; ++counter)
            {
                result.append(messages[counter] + "\n");
            }
        }

        return new String(result);
    }

    public String[] getMessagesAsStrings()
    {
        // Covers this node only; chained exceptions keep their own lists.
        return BasicStringUtils.vectorToStringArray(messages);
    }

    public LoggableChainableException getNext()
    {
        return next;
    }

    public String[] getUserMessagesAsStrings()
    {
        return BasicStringUtils.vectorToStringArray(userMessages);
    }

    public boolean isLogEnabled()
    {
        return logEnabled;
    }

    public boolean isShowStackTraceEnabled()
    {
        return showStackTrace;
    }

    public void log(OutputStream outputStream)
    {
        // When logging is off nothing is written, not even for chained nodes, because their text
        // is part of this node's output.
        if (isLogEnabled())
        {
            try
            {
                // Holds the text for the whole chain, but the optional stack trace added below
                // belongs to this object only.
                StringBuffer message = new StringBuffer(asString());
                
                if (isShowStackTraceEnabled())
                {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
                    // PrintWriter encodes into byteStream with the platform default charset, and
                    // toString decodes with the same default.
                    PrintWriter pw = new PrintWriter(byteStream);
                    printStackTrace(pw);
                    pw.flush();
    
                    message.append("\n");
                    message.append("####### Exception Stack Trace #######\n");
                    message.append(byteStream.toString());
                    message.append("*************************************\n");
                }
                
                try
                {
                    // The stream gets one UTF-8 write and is neither flushed nor closed here; the
                    // caller owns it.
                    outputStream.write(message.toString().getBytes("UTF8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new com.bribeno.esec.exception.BasicRuntimeException(
                        "Shouldn't happen; UTF-8 encoding not supported in JDK: " +
                            com.bribeno.esec.exception.BasicException.standardGeekMessage(e),
                        e.getMessage());
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public void logEnabled(boolean value)
    {
        // Sets the flag on this node and then, by recursion, on every later node, but never on
        // earlier nodes that link to this one.
        this.logEnabled = value;
        if (null != next)
        {
            next.logEnabled(value);
        }
    }

    public void showStackTrace(boolean value)
    {
        // Same downward propagation as logEnabled.
        this.showStackTrace = value;
        if (null != next)
        {
            next.showStackTrace(value);
        }
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Static utility methods.
    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    public static String standardGeekMessage(Exception e)
    {
        // Example: a NullPointerException with no message yields "Caught exception
        // 'java.lang.NullPointerException'; message was: null".
        return "Caught exception '" + e.getClass().getName() + "'; message was: " + e.getMessage();
    }

    // --------------------------------------------------------------------------
    // Convenience methods.
    // --------------------------------------------------------------------------

    public StringBuffer getMessagesAsStringBuffer(String separator)
    {
        // Passes this node's developer messages and the caller's separator to BasicStringUtils;
        // chained nodes are not included.
        return BasicStringUtils.stringArrayToStringBuffer(getMessagesAsStrings(), separator);
    }
    
    public StringBuffer getUserMessagesAsStringBuffer(String separator)
    {
        // Same as above for user messages, again for this node only.
        return BasicStringUtils.stringArrayToStringBuffer(getUserMessagesAsStrings(), separator);
    }
}
