/*
 * Runs the PropertyEncryptor command-line tool in a child JVM on temporary properties files and
 * reads its output back with the PropertyEncryptor class. With no option, only properties whose
 * names end in ".sensitive" are encrypted, with either '=' or ':' as the delimiter. Other runs
 * list names, rerun the tool on its own output, encrypt named properties and pass an unknown
 * option to check the exit status. One check reads a file in which a line has no delimiter.
 */
package com.bribeno.esec.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribeno.esec.ToolRun;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class PropertyEncryptorTest
{
    private static final String TOOL = "com.bribeno.esec.crypto.PropertyEncryptor";

    private static File write(String text) throws Exception
    {
        // Each call makes a separate file, removed when the JVM exits.
        File f = File.createTempFile("app", ".properties");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void toolEncryptsAndTheLibraryReadsBack() throws Exception
    {
        // The file holds a comment, a plain property, a sensitive property with '=', and a
        // sensitive property with ':'.
        File plain = write("# settings\ndb.user=scott\ndb.password.sensitive=tiger\napi.key.sensitive: s3cr3t\n");

        ToolRun sensitive = ToolRun.run(TOOL, plain.getPath());
        assertEquals(0, sensitive.status);
        // The comment and the plain property stay as they were. Each sensitive value becomes the
        // {vNo Version:base64_encoded_value} prefix followed by Base64 text.
        String[] lines = sensitive.out.split("\n");
        assertEquals("# settings", lines[0]);
        assertEquals("db.user=scott", lines[1]);
        assertTrue(lines[2].matches("db\\.password\\.sensitive=\\{vNo Version:base64_encoded_value\\}[A-Za-z0-9+/=]+"));
        // The ':' delimiter is kept in the output.
        assertTrue(lines[3].startsWith("api.key.sensitive:{vNo Version:base64_encoded_value}"));

        File encrypted = write(sensitive.out);
        PropertyEncryptor props = new PropertyEncryptor(encrypted.getPath());
        // getSensitiveProperty decrypts an encrypted value, and returns a plain value such as
        // db.user as it stands.
        assertEquals("tiger", props.getSensitiveProperty("db.password.sensitive"));
        assertEquals("s3cr3t", props.getSensitiveProperty("api.key.sensitive"));
        // getProperty returns the stored text after the prefix, without decrypting it. The prefix
        // has only one '}', so indexOf finds its end.
        assertEquals(lines[2].substring(lines[2].indexOf('}') + 1), props.getProperty("db.password.sensitive"));
        assertEquals("scott", props.getSensitiveProperty("db.user"));
        assertEquals("none", props.getProperty("no.such", "none"));

        ToolRun list = ToolRun.run(TOOL, encrypted.getPath(), "--listnames");
        // With --listnames, the tool prints the comment and each property name, and marks the
        // encrypted ones.
        assertEquals("# settings\ndb.user\ndb.password.sensitive    (has encrypted property)\n"
            + "api.key.sensitive    (has encrypted property)\n", list.out);

        // already encrypted values are written back unchanged, with a warning
        ToolRun again = ToolRun.run(TOOL, encrypted.getPath(), "--sensitive");
        // With --sensitive, a rerun on already encrypted output writes identical output and warns
        // on standard error.
        assertEquals(sensitive.out, again.out);
        assertTrue(again.err.contains("WARNING: Property for db.password.sensitive is already encrypted."));

        // With --propnames, only the named db.user is encrypted, even db.password.sensitive stays
        // plain, and the unknown name is reported on standard error.
        ToolRun named = ToolRun.run(TOOL, plain.getPath(), "--propnames", "db.user", "nosuch");
        assertTrue(named.out.contains("db.user={vNo Version:base64_encoded_value}"));
        assertTrue(named.out.contains("db.password.sensitive=tiger"));
        assertTrue(named.err.contains("\"nosuch\" does not exist"));

        // a line without a delimiter is skipped, not the whole file
        assertEquals("scott", new PropertyEncryptor(write("lonely\ndb.user=scott\n").getPath()).getProperty("db.user"));

        ToolRun bad = ToolRun.run(TOOL, plain.getPath(), "--bogus");
        // An unknown option exits with status 4 and prints the usage text on standard output.
        assertEquals(4, bad.status);
        assertTrue(bad.out.startsWith("Usage:"));
    }
}
