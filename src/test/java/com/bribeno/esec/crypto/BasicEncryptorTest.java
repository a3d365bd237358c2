/*
 * Exercises BasicEncryptor with each key form: a char password with a key size, a raw byte key
 * with and without a nonce, and a SecretKey. Each CipherText is sent through its Base64 encoded
 * string and decrypted by an encryptor built from the received CipherText. Further tests check
 * that the serialized form keeps the key name and refuses another class's data. They also check
 * that a wrong key or a changed integrity code is refused unless the MIC check is off, and which
 * transformations and key sizes are accepted.
 */
package com.bribeno.esec.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.bribeno.esec.exception.BasicRuntimeException;

import java.io.InvalidClassException;
import java.security.InvalidKeyException;
import java.security.KeyException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class BasicEncryptorTest
{
    private static final String TEXT = "attack at dawn";

    // The encryptor overwrites keys and clear text after use, so each call gets fresh arrays.
    private static char[] charKey()
    {
        // Sixteen characters. By contrast, the five-character "short" is refused with key size 128
        // in transformationsAndKeySizes.
        return "0123456789abcdef".toCharArray();
    }

    private static byte[] byteKey()
    {
        // Sixteen bytes, passed to the byte-key overloads.
        return "fedcba9876543210".getBytes();
    }

    /** As a receiver does: the Base64 serialized form, then an encryptor built from it. */
    private static CipherText transport(CipherText sent) throws Exception
    {
        // The receiver rebuilds the CipherText from the string alone, so every field that
        // decryption needs must survive toEncodedString.
        return new CipherText(sent.toEncodedString());
    }

    @Test
    public void eachKeyFormRoundTripsThroughTheSerializedForm() throws Exception
    {
        // A char password with a key size gives a CipherText that carries a nonce.
        CipherText ct = transport(new BasicEncryptor().encrypt(TEXT.toCharArray(), charKey(), 128));
        assertNotNull(ct.getNonce());
        assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, charKey(), 128));

        // The false flag gives a CipherText with no nonce, as the next line asserts.
        ct = transport(new BasicEncryptor().encrypt(TEXT.getBytes(), byteKey(), false));
        assertNull(ct.getNonce());
        assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, byteKey()));

        // Without the flag, the byte-key overload does include a nonce.
        ct = transport(new BasicEncryptor().encrypt(TEXT.getBytes(), byteKey()));
        assertNotNull(ct.getNonce());
        assertEquals(TEXT, new String(new BasicEncryptor(ct).decryptAsBytes(ct, byteKey())));

        // For this generated key the CipherText is expected to report a key size of 128.
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        ct = transport(new BasicEncryptor().encrypt(TEXT.toCharArray(), key));
        assertEquals(128, ct.getKeySize());
        assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, key));
    }

    @Test
    public void serializedFormKeepsTheKeyNameAndHoldsNothingElse() throws Exception
    {
        CipherText sent = new BasicEncryptor().encrypt(TEXT.getBytes(), byteKey());
        // The key name is set after encryption and must still be present once the CipherText has
        // been through its encoded string.
        sent.setKeyName("payroll key");
        assertEquals("payroll key", transport(sent).getKeyName());

        GeneralizedMac mac = new GeneralizedMac();
        mac.setAttribute("a", "1");
        mac.signMac("k".toCharArray());
        // A GeneralizedMac's serialized string is a valid serialized object, yet the CipherText
        // constructor rejects it with InvalidClassException.
        assertThrows(InvalidClassException.class, () -> new CipherText(mac.getSerializedEncodedString()));
    }

    @Test
    public void wrongKeyOrChangedIntegrityCodeIsRefused() throws Exception
    {
        BasicEncryptor enc = new BasicEncryptor();
        // Encrypted without a nonce, so the copy built further down can pass null in that argument
        // and match the original apart from the MIC.
        CipherText ct = enc.encrypt(TEXT.getBytes(), byteKey(), false);
        try
        {
            // almost always a padding error; otherwise the text is wrong
            assertNotEquals(TEXT, enc.decrypt(ct, "wrongwrongwrong!".getBytes()));
        }
        catch (BasicRuntimeException expected)
        {
        }
        // The clone leaves ct's own MIC intact. XOR with 1 flips the lowest bit of the first byte.
        byte[] mic = ct.getMessageIntegrityCode().clone();
        mic[0] ^= 1;
        CipherText changed = new CipherText(ct.getRawCipherText(), mic, ct.getMessageDigestAlgorithm(),
            ct.getCipherAlgorithm(), ct.getCipherAlgorithmProvider(), ct.getInitializationVector(), null, 16);
        // The flipped MIC makes decryption throw KeyException even though the key is right.
        assertThrows(KeyException.class, () -> enc.decrypt(changed, byteKey()));
        // without the check the same data decrypts
        enc.setMICDecryptionCheck(false);
        // With the MIC check turned off, the same altered CipherText decrypts to the original
        // text, so only the MIC comparison caused the refusal above.
        assertEquals(TEXT, enc.decrypt(changed, byteKey()));
    }

    @Test
    public void transformationsAndKeySizes() throws Exception
    {
        BasicEncryptor enc = new BasicEncryptor();
        // Key size 100 and a five-character password are both refused with InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> enc.encrypt(TEXT.toCharArray(), charKey(), 100));
        assertThrows(InvalidKeyException.class, () -> enc.encrypt(TEXT.toCharArray(), "short".toCharArray(), 128));
        // A bare algorithm name without mode and padding is refused at construction, and so is OFB
        // with NoPadding.
        assertThrows(IllegalArgumentException.class, () -> new BasicEncryptor("AES"));
        assertThrows(IllegalArgumentException.class, () -> new BasicEncryptor("AES/OFB/NoPadding"));

        // In ECB mode the CipherText carries no IV, as the line after the next shows, and it still
        // survives transport and decrypts.
        BasicEncryptor ecb = new BasicEncryptor("AES/ECB/PKCS5Padding");
        CipherText ct = transport(ecb.encrypt(TEXT.getBytes(), byteKey(), false));
        assertNull(ct.getInitializationVector());
        assertEquals(TEXT, new BasicEncryptor(ct).decrypt(ct, byteKey()));
    }
}
