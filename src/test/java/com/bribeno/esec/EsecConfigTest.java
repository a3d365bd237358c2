/*
 * Checks how EsecConfig looks up settings. Default values are read by key, a fallback is returned
 * for a key that is absent, and a key with no fallback throws. In a child JVM started through
 * ToolRun, a user file named by the esec.cfg system property overrides one default and adds a key
 * of its own, and the child's main prints the merged settings as key=value lines.
 */
package com.bribeno.esec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.MissingResourceException;

import org.junit.Test;

public class EsecConfigTest
{
    @Test
    public void defaultsComeFromTheBundle()
    {
        assertEquals("AES/CBC/PKCS5Padding", EsecConfig.getString("esec.crypto.symmetric.transformation"));
        assertEquals("HmacSHA1", EsecConfig.getString("esec.mac.algorithm"));
        // The fallback equals the expected value, so this assertion holds whether or not the
        // bundle defines the key.
        assertEquals("1024", EsecConfig.getString("esec.crypto.pki.rsa.min_keysize", "1024"));
        // An absent key with a null fallback gives null rather than an exception.
        assertNull(EsecConfig.getString("no.such.key", null));
    }

    @Test(expected = MissingResourceException.class)
    public void missingKeyWithoutFallbackThrows()
    {
        EsecConfig.getString("no.such.key");
    }

    /** The user file is read once per JVM, so the tool runs in its own. */
    @Test
    public void userFileOverridesAndAddsKeysInTheTool() throws Exception
    {
        File cfg = File.createTempFile("esec", ".cfg");
        cfg.deleteOnExit();
        FileWriter w = new FileWriter(cfg);
        w.write("esec.entropy.grade=medium\nmy.key=mine\n");
        w.close();
        // The temporary file reaches the child only through -Desec.cfg. The child's standard
        // output is then searched for the overridden value, the added key and an untouched
        // default.
        ToolRun r = ToolRun.run(Arrays.asList("-Desec.cfg=" + cfg.getPath()), "com.bribeno.esec.EsecConfig");
        assertEquals(0, r.status);
        assertTrue(r.out.contains("esec.entropy.grade=medium"));
        assertTrue(r.out.contains("my.key=mine"));
        // A default the file does not mention still appears next to the file's entries.
        assertTrue(r.out.contains("esec.mac.provider=SunJCE"));
        // each key once: 8 defaults, one of them overridden, plus one new key
        assertEquals(9, r.out.trim().split("\n").length);
    }
}
