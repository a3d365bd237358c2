/*
 * Checks the static BASE64Encoder and BASE64Decoder pair with a known encoding, a round trip of
 * every byte value, and refusal of characters outside the alphabet.
 */
package com.bribeno.esec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class Base64Test
{
    @Test
    public void encodesOnOneLineAndDecodesBack()
    {
        assertEquals("RmFzdCBjYXI=", BASE64Encoder.encode("Fast car".getBytes()));
        byte[] data = new byte[300];
        // 300 bytes cover 0 to 255 and wrap around, giving 400 output characters, well past common
        // line widths such as 76. Any inserted line break would therefore show.
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) i;
        }
        String encoded = BASE64Encoder.encode(data);
        assertFalse(encoded.contains("\n"));
        assertArrayEquals(data, BASE64Decoder.decodeBuffer(encoded));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedInputIsRefused()
    {
        BASE64Decoder.decodeBuffer("not*base64!");
    }
}
