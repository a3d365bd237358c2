/*
 * Runs EsecLogger's main in a separate JVM through ToolRun and counts its log lines on standard
 * output and standard error. The counts show which log4j setup was active for each round of
 * messages.
 */
package com.bribeno.esec.crypto.pvt;

import static org.junit.Assert.assertEquals;

import com.bribeno.esec.ToolRun;

import java.util.Arrays;

import org.junit.Test;

public class EsecLoggerTest
{
    private static int count(String text, String word)
    {
        // The word is a regular expression. A split limit of -1 keeps trailing empty pieces, so
        // pieces minus one is the match count even when the text ends in a match.
        return text.split(word, -1).length - 1;
    }

    /** Run as the README does: no log4j configuration until the tool loads sample.properties. */
    @Test
    public void firstRoundUsesTheConsoleAppenderThenSamplePropertiesTakesOver() throws Exception
    {
        ToolRun r = ToolRun.run(Arrays.<String>asList(), "com.bribeno.esec.crypto.pvt.EsecLogger");
        assertEquals(0, r.status);
        // Round 1 goes to stdout with caller location, five times. Round 2 never reaches stdout
        // and appears five times on stderr in the other layout.
        assertEquals(5, count(r.out, "ERROR .*\\(com.bribeno.esec.crypto.pvt.EsecLogger.main\\(EsecLogger.java:\\d+\\)\\) - logger test 1"));
        assertEquals(0, count(r.out, "logger test 2"));
        assertEquals(5, count(r.err, "ERROR .* com.bribeno.esec.crypto.pvt.EsecLogger - logger test 2"));
    }
}
