package com.bribeno.esec.exception;

import java.io.OutputStream;
import java.util.Calendar;

/** Interface to define Loggable, Chainable exceptions.
 *  Defined as an interface, because some loggable, chainable exceptions
 *  need to extend RuntimeException (unchecked), and some need to extend
 *  java.lang.Exception (checked).
 *  Java has no multiple inheritance, so the simplest way to handle this
 *  is to define the Log/Chain functionality in an interface.
 */
public interface LoggableChainableException
{
    public void addMessage(String message);
    public void addUserMessage(String userMessage);
    public String asString();
    /**
     * Appends at the end of the chain, not directly after this node.
     */
    public void chain(LoggableChainableException e);
    public void chain(Exception e, String userMessage);
    public String getCreatingThread();
    public Calendar getCreationTime();
    public String[] getMessagesAsStrings();
    public LoggableChainableException getNext();
    public String[] getUserMessagesAsStrings();
    public boolean isLogEnabled();
    public boolean isShowStackTraceEnabled();
    public void log(OutputStream outputStream);
    /**
     * Implementations pass the value on to every later node in the chain.
     */
    public void logEnabled(boolean value);
    public void showStackTrace(boolean value);
}
