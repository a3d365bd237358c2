/*
 * Starts EsecVersion in a new JVM whose class path is only the jar named by the esec.jar system
 * property, and captures its standard output in a temporary file. Only the shape of the single
 * printed line is checked, not the values in it.
 */
package com.bribeno.esec.pvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Runs EsecVersion from the packaged jar, whose manifest carries the version. */
public class EsecVersionIT
{
    @Test
    public void printsTheThreeManifestFields() throws Exception
    {
        File out = File.createTempFile("version", ".out");
        out.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("esec.jar"), "com.bribeno.esec.pvt.EsecVersion").redirectOutput(out).start();
        assertEquals(0, p.waitFor());
        String line = new String(Files.readAllBytes(out.toPath()), "UTF-8").trim();
        // Fields cannot contain a comma or semicolon, so each value stops at its separator, and
        // the build date must be digits in year-month-day form.
        assertTrue(line, line.matches("ESEC version: [^,;]+, JDK version: [^,;]+, Build date: \\d{4}-\\d{2}-\\d{2}"));
    }

}
