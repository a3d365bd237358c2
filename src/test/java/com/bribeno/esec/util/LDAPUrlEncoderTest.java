/*
 * Checks that LDAPUrlEncoder's encodeURL and decodeURL round trip, and that its main encodes,
 * decodes and reports each argument on standard error.
 */
package com.bribeno.esec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribeno.esec.ToolRun;

import org.junit.Test;

public class LDAPUrlEncoderTest
{
    @Test
    public void spacesBecomePercent20AndDecodeBack()
    {
        String url = "cn=John Smith+Co,o=Example";
        String encoded = LDAPUrlEncoder.encodeURL(url);
        // Reserved characters become uppercase %XX and a space becomes %20, not "+". A literal "+"
        // thus stays distinct as %2B.
        assertEquals("cn%3DJohn%20Smith%2BCo%2Co%3DExample", encoded);
        assertEquals(url, LDAPUrlEncoder.decodeURL(encoded));
        assertNull(LDAPUrlEncoder.encodeURL((String) null));
        // Both null and empty input give null, not an empty string.
        assertNull(LDAPUrlEncoder.encodeURL(""));
    }

    @Test
    public void toolReportsEachArgument() throws Exception
    {
        ToolRun r = ToolRun.run("com.bribeno.esec.util.LDAPUrlEncoder", "ldap://host/cn=A B", "x");
        assertEquals(0, r.status);
        assertTrue(r.err.contains("Encoded URL 0: 'ldap%3A%2F%2Fhost%2Fcn%3DA%20B'"));
        // Results are numbered by argument position, counting from 0.
        assertTrue(r.err.contains("0: SUCCESS!"));
        assertTrue(r.err.contains("1: SUCCESS!"));
    }
}
