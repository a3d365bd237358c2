/*
 * Exercises GeneralizedMac: setting attributes, signing with a char key, and validating with the
 * right and a wrong key, after which the MAC is read-only. It then round-trips the MAC through its
 * Base64 serialized string and through XML located by an XPath expression. Changed, extra, missing
 * or unsupported XML elements must be refused or fail validation. The helper signed() builds a
 * signed MAC holding a string with angle brackets, an Integer and a Double.
 */
package com.bribeno.esec.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bribeno.esec.exception.XmlValidationException;
import com.bribeno.esec.util.CloneableString;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class GeneralizedMacTest
{
    private static final char[] KEY = "mac secret".toCharArray();

    private static GeneralizedMac signed() throws Exception
    {
        GeneralizedMac mac = new GeneralizedMac();
        // The angle brackets must be escaped in the XML and come back unchanged, as the XML round
        // trip asserts.
        mac.setAttribute("account", "12345 <main>");
        mac.setAttribute("amount", Integer.valueOf(250));
        mac.setAttribute("rate", Double.valueOf(1.5));
        mac.signMac(KEY);
        return mac;
    }

    @Test
    public void signValidateAndFreeze() throws Exception
    {
        GeneralizedMac mac = signed();
        assertTrue(mac.validateMac(KEY));
        assertFalse(mac.validateMac("other".toCharArray()));
        // Once signed, adding an attribute raises ReadOnlyMacException and signing again raises
        // BasicEncryptionException.
        assertThrows(ReadOnlyMacException.class, () -> mac.setAttribute("late", "x"));
        assertThrows(BasicEncryptionException.class, () -> mac.signMac(KEY));

        GeneralizedMac open = new GeneralizedMac();
        open.setAttribute("a", "1");
        // Before signing, a name can be set only once; setting it a second time raises
        // FrozenObjectAttributeException.
        assertThrows(FrozenObjectAttributeException.class, () -> open.setAttribute("a", "2"));
        // XML output is refused until the MAC has been signed.
        assertThrows(BasicEncryptionException.class, () -> open.getXmlString());
        // a cloneable attribute is copied in
        CloneableString s = new CloneableString("c");
        open.setAttribute("c", s);
        // The stored attribute is a different instance from the one passed in.
        assertTrue(open.getAttributeByName("c") != s);
        // an unsigned MAC can be kept in a set
        Set<GeneralizedMac> set = new HashSet<GeneralizedMac>();
        // The unsigned MAC is found again by the set after being added, so its hash and equality
        // are consistent.
        set.add(open);
        assertTrue(set.contains(open));
    }

    @Test
    public void serializedStringRoundTrip() throws Exception
    {
        GeneralizedMac mac = new GeneralizedMac();
        mac.setAttribute("amount", Integer.valueOf(250));
        mac.setAttribute("note", new CloneableString("c"));
        mac.signMac(KEY);
        // The decoded MAC equals the original, validates with the same key and returns both
        // attribute types intact.
        GeneralizedMac back = GeneralizedMac.createFromString(mac.getSerializedEncodedString());
        assertEquals(mac, back);
        assertTrue(back.validateMac(KEY));
        assertEquals(Integer.valueOf(250), back.getAttributeByName("amount"));
        assertEquals(new CloneableString("c"), back.getAttributeByName("note"));
        // the serialized form of another class is not read
        String other = new BasicEncryptor().encrypt("x".getBytes(), "0123456789abcdef".getBytes()).toEncodedString();
        // A CipherText's encoded string is refused with IOException.
        assertThrows(IOException.class, () -> GeneralizedMac.createFromString(other));
    }

    @Test
    public void xmlRoundTripThroughAnXPath() throws Exception
    {
        String xml = signed().getXmlString();
        // The XML carries a version element whose value here is "No Version".
        assertTrue(xml.contains("<ESECVersion>No Version</ESECVersion>"));
        // The MAC XML is embedded in an Envelope element and located with the XPath expression
        // given.
        GeneralizedMac back = GeneralizedMac.createFromXmlString("<Envelope>" + xml + "</Envelope>", "/Envelope");
        // A MAC read from XML comes back already frozen.
        assertTrue(back.isMacFrozen());
        assertEquals("12345 <main>", back.getAttributeByName("account"));
        assertEquals(Double.valueOf(1.5), back.getAttributeByName("rate"));
        assertTrue(back.validateMac(KEY));
        assertFalse(back.validateMac("other".toCharArray()));
    }

    @Test
    public void tamperedOrUnsupportedXmlIsRefused() throws Exception
    {
        String xml = signed().getXmlString();
        // Adding an element after MACName breaks validation of the XML.
        String extra = xml.replace("</MACName>", "</MACName><Note>x</Note>");
        assertThrows(XmlValidationException.class, () -> GeneralizedMac.createFromXmlString(extra, "/GeneralizedMacInfo"));
        // The regular expression removes the whole AlgorithmProvider element, which validation
        // then reports as missing.
        String missing = xml.replaceAll("<AlgorithmProvider>.*</AlgorithmProvider>", "");
        assertThrows(XmlValidationException.class, () -> GeneralizedMac.createFromXmlString(missing, "/GeneralizedMacInfo"));
        // Replacing HmacSHA1 with HmacSHA256 is refused with NoSuchAlgorithmException.
        String sha256 = xml.replace("<MACAlgorithm>HmacSHA1<", "<MACAlgorithm>HmacSHA256<");
        assertThrows(NoSuchAlgorithmException.class, () -> GeneralizedMac.createFromXmlString(sha256, "/GeneralizedMacInfo"));
        // a changed value reads back but no longer validates
        String changed = xml.replace("amount=250;", "amount=251;");
        // The attributes appear in the XML as name=value; text. Changing 250 to 251 still parses,
        // but the MAC no longer validates.
        assertFalse(GeneralizedMac.createFromXmlString(changed, "/GeneralizedMacInfo").validateMac(KEY));
    }

    @Test
    public void nullAndBigNumberAttributesTravelAsXml() throws Exception
    {
        GeneralizedMac mac = new GeneralizedMac();
        mac.setAttribute("name", "x");
        // A null attribute value is accepted and comes back as null from XML.
        mac.setAttribute("nothing", null);
        mac.setAttribute("big", new BigInteger("123456789012345678901234567890"));
        mac.setAttribute("price", new BigDecimal("19.99"));
        mac.signMac(KEY);
        GeneralizedMac back = GeneralizedMac.createFromXmlString(mac.getXmlString(), "/GeneralizedMacInfo");
        assertNull(back.getAttributeByName("nothing"));
        // BigInteger and BigDecimal values come back with every digit and the scale of 19.99
        // intact.
        assertEquals(new BigInteger("123456789012345678901234567890"), back.getAttributeByName("big"));
        assertEquals(new BigDecimal("19.99"), back.getAttributeByName("price"));
        assertTrue(back.validateMac(KEY));
    }
}
