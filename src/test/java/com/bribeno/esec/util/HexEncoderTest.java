/*
 * Covers HexEncoder's static encode and decode, with and without a pad placed after every byte,
 * and the arguments they refuse. It also runs the command-line main in a separate JVM through
 * ToolRun and checks its report.
 */
package com.bribeno.esec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bribeno.esec.ToolRun;

import org.junit.Test;

public class HexEncoderTest
{
    /**
     * One byte needs a leading zero, one has a letter digit, and one has the sign bit set. The
     * last must print as ff and not as a negative value.
     */
    private static final byte[] DATA = { 2, 10, (byte) 0xff };

    @Test
    public void padFollowsEveryByteAndDecodesBack()
    {
        assertEquals("020aff", HexEncoder.encode(DATA));
        assertEquals("02--0a--ff--", HexEncoder.encode(DATA, "--"));
        assertArrayEquals(DATA, HexEncoder.decode("02--0a--ff--", "--"));
        // A 0X prefix is skipped when decoding, in either letter case.
        assertArrayEquals(DATA, HexEncoder.decode("0X020aff"));
    }

    @Test
    public void badArgumentsAreRefused()
    {
        // The pad ":a" contains the hex digit a and so could not be told apart from the data.
        // Empty input and a prefix with no digits are refused as well.
        assertThrows(IllegalArgumentException.class, () -> HexEncoder.encode(DATA, "x"));
        assertThrows(IllegalArgumentException.class, () -> HexEncoder.decode("02:a", ":a"));
        assertThrows(IllegalArgumentException.class, () -> HexEncoder.encode(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> HexEncoder.decode("0x"));
    }

    @Test
    public void toolEncodesAndDecodes() throws Exception
    {
        ToolRun enc = ToolRun.run("com.bribeno.esec.util.HexEncoder", "-e", "Fast car");
        assertEquals(0, enc.status);
        // "Fast car" is eight bytes, so eight pairs each followed by "--". The tool then decodes
        // its own output and reports a match.
        assertTrue(enc.out.contains("Hex string w/ 2 dashes: 46--61--73--74--20--63--61--72--"));
        assertTrue(enc.out.contains("String decoded correctly"));
        ToolRun dec = ToolRun.run("com.bribeno.esec.util.HexEncoder", "-d", "46::61::73::74::", "::");
        assertEquals(0, dec.status);
        assertTrue(dec.out.contains("Hex decoded (as UTF8 String): Fast"));
        // 0x46 decodes to byte 70, the letter F.
        assertTrue(dec.out.contains("byte[0] = '70'"));
    }
}
