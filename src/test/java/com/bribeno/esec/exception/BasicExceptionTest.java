/*
 * Exercises BasicException and BasicRuntimeException. It covers chaining causes, with or without a
 * user message, and the text dump that asString builds. It also checks log, which writes that dump
 * to a stream unless logging is off.
 */
package com.bribeno.esec.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class BasicExceptionTest
{
    @Test
    public void chainAndDumpWithAndWithoutUserMessages() throws Exception
    {
        BasicException top = new BasicException("top failure", "Please try again.");
        // Chained exceptions appear in the dump indented four spaces. A plain IOException shows by
        // its toString form, with the user message given to chain listed under it.
        top.chain(new BasicRuntimeException("inner failure"));
        top.chain(new IOException("disk full"), "Disk problem.");
        String dump = top.asString();
        assertTrue(dump.contains("Exception Type      : com.bribeno.esec.exception.BasicException"));
        assertTrue(dump.contains("[0] Please try again."));
        assertTrue(dump.contains("    Exception Type      : com.bribeno.esec.exception.BasicRuntimeException"));
        assertTrue(dump.contains("    User Messages       : 0"));
        assertTrue(dump.contains("java.io.IOException: disk full"));
        assertTrue(dump.contains("[0] Disk problem."));
        // Only the top exception's own user message is displayable, framed by newlines. "Disk
        // problem." belongs to the chained entry and is left out.
        assertEquals("\nPlease try again.\n", top.getDisplayableUserMessage());

        String plain = new BasicRuntimeException("x").asString();
        // A text-only exception counts one message and no user messages, and the no-argument
        // constructor counts no messages.
        assertTrue(plain.contains("Messages            : 1"));
        assertTrue(plain.contains("User Messages       : 0"));
        assertTrue(new BasicException().asString().contains("Messages            : 0"));
    }

    @Test
    public void logWritesTheDumpUnlessDisabled()
    {
        BasicRuntimeException e = new BasicRuntimeException("logged");
        // With stack traces on, a marked trace section follows the header in the logged dump.
        e.showStackTrace(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.log(out);
        assertTrue(out.toString().startsWith(BasicException.EXCEPTION_HEADER));
        assertTrue(out.toString().contains("####### Exception Stack Trace #######"));

        BasicException quiet = new BasicException("quiet");
        quiet.chain(new BasicException("chained"));
        // Turning logging off on the top exception also turns it off on the exception already
        // chained, and log then writes nothing at all.
        quiet.logEnabled(false);
        assertFalse(quiet.getNext().isLogEnabled());
        out.reset();
        quiet.log(out);
        assertEquals(0, out.size());
    }
}
