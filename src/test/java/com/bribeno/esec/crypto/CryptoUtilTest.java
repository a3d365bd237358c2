/*
 * Checks CryptoUtil's helpers that turn chars and bytes into encrypted strings and back, using a
 * sixteen-byte key. It also checks that creating a CryptoUtil does not stop BasicEncryptor
 * instances from drawing a fresh IV for each encryption. Finally it checks that a short key, empty
 * input or a blank encrypted string raise BasicRuntimeException.
 */
package com.bribeno.esec.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.bribeno.esec.exception.BasicRuntimeException;

import java.util.Arrays;

import org.junit.Test;

public class CryptoUtilTest
{
    private static byte[] key()
    {
        return "0123456789abcdef".getBytes();
    }

    @Test
    public void charsAndBytesRoundTrip()
    {
        CryptoUtil util = new CryptoUtil();
        String encrypted = util.encryptChars("tiger".toCharArray(), key());
        assertEquals("tiger", util.decryptString(encrypted, key()));
        // The bytes 0 and 0xff cover both ends of the byte range.
        byte[] data = { 0, 1, 2, (byte) 0xff };
        // A clone is encrypted, so data stays unchanged for the comparison even if the helper
        // overwrites its input.
        assertArrayEquals(data, util.decryptToBytes(util.encryptBytes(data.clone(), key()), key()));
    }

    @Test
    public void otherEncryptorsStillTakeAFreshIVForEachEncryption() throws Exception
    {
        BasicEncryptor before = new BasicEncryptor();
        // The CryptoUtil is created only for its side effects, between one encryptor made before
        // it and one made after it.
        new CryptoUtil();
        BasicEncryptor after = new BasicEncryptor();
        // One encryption by the earlier instance, then two by the later one, whose two IVs must
        // differ.
        before.encrypt("text".getBytes(), key(), false);
        CipherText one = after.encrypt("text".getBytes(), key(), false);
        CipherText two = after.encrypt("text".getBytes(), key(), false);
        assertFalse(Arrays.equals(one.getInitializationVector(), two.getInitializationVector()));
    }

    @Test
    public void wrongKeyLengthAndEmptyDataAreRefused()
    {
        CryptoUtil util = new CryptoUtil();
        assertThrows(BasicRuntimeException.class, () -> util.encryptChars("x".toCharArray(), "short".getBytes()));
        assertThrows(BasicRuntimeException.class, () -> util.encryptChars(new char[0], key()));
        assertThrows(BasicRuntimeException.class, () -> util.encryptBytes(new byte[0], key()));
        // A string of spaces counts as empty encrypted text and is refused.
        assertThrows(BasicRuntimeException.class, () -> util.decryptString("  ", key()));
    }
}
