/*
 * Checks RSAEncryptor against keystores that Keystores generates with keytool on first use. It
 * covers round trips with an alias the constructor finds by itself, the OAEP size limit of a
 * 2048-bit key, and the stores and settings the constructor refuses. Every store is reached
 * through Keystores.path, so the first test to run pays for building the whole folder. Stores open
 * with PWD and private keys with KEY_PWD.
 */
package com.bribeno.esec.crypto.pki;

import static com.bribeno.esec.crypto.pki.Keystores.KEY_PWD;
import static com.bribeno.esec.crypto.pki.Keystores.PWD;
import static com.bribeno.esec.crypto.pki.Keystores.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.cert.Certificate;

import org.junit.Test;

public class RSAEncryptorTest
{
    /**
     * Repeats one ASCII letter, so the length fixes the plaintext size exactly for the limit
     * checks below.
     */
    private static String text(int length)
    {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length)
        {
            sb.append('m');
        }
        return sb.toString();
    }

    @Test
    public void roundTripWithTheAliasGuessed() throws Exception
    {
        // rsa.jks holds a single key entry, so the two-argument constructor picks its alias
        // unaided and uses the default transformation.
        RSAEncryptor byName = new RSAEncryptor(path("rsa.jks"), PWD.toCharArray());
        assertEquals("rsa", byName.getKeyStoreAlias());
        assertEquals(RSAEncryptor.CIPHER_XFORM_DEFAULT, byName.getCipherTransformation());
        String encrypted = byName.encrypt("secret", byName.getPublicKey("rsa"));
        assertEquals("secret", byName.decrypt(encrypted, KEY_PWD.toCharArray()));

        // single.jks has one entry under another alias, so the alias comes from the store and not
        // from a fixed name.
        RSAEncryptor single = new RSAEncryptor(path("single.jks"), PWD.toCharArray());
        assertEquals("only", single.getKeyStoreAlias());
        assertEquals("x", single.decrypt(single.encrypt("x", single.getPublicKey("only")), KEY_PWD.toCharArray()));
    }

    @Test
    public void certificateOfA2048BitKeyTakesItsFullOaepLength() throws Exception
    {
        RSAEncryptor rsa = new RSAEncryptor(path("rsa.jks"), PWD.toCharArray());
        Certificate cert = CertificateUtils.loadKeyStore(path("rsa.jks"), PWD.toCharArray(), 0).getCertificate("rsa");
        // SHA-1 OAEP with 2048 bits: 256 - 2 * 20 - 2 = 214 octets
        String longest = text(214);
        // 214 letters fit exactly and come back unchanged. One more is refused, whether the key is
        // given as the certificate or as its bare public key.
        assertEquals(longest, rsa.decrypt(rsa.encrypt(longest, cert), KEY_PWD.toCharArray()));
        PublicKeyEncryptionException e = assertThrows(PublicKeyEncryptionException.class,
            () -> rsa.encrypt(text(215), cert));
        assertTrue(e.getMessage(), e.getMessage().contains("maximum length of 214 octets"));
        assertThrows(PublicKeyEncryptionException.class, () -> rsa.encrypt(text(215), cert.getPublicKey()));
    }

    @Test
    public void weakExpiredNonOaepAndAmbiguousStoresAreRefused() throws Exception
    {
        String oaep = RSAEncryptor.CIPHER_XFORM_DEFAULT;
        // A PKCS#1 v1.5 transformation is refused at construction even with a valid store.
        assertThrows(PublicKeyEncryptionException.class,
            () -> new RSAEncryptor("RSA/ECB/PKCS1Padding", path("rsa.jks"), PWD.toCharArray()));
        // These are a 512-bit key, a certificate past its end date, and a store of two entries
        // with no alias named.
        assertThrows(PublicKeyEncryptionException.class, () -> new RSAEncryptor(path("weak.jks"), PWD.toCharArray()));
        assertThrows(PublicKeyEncryptionException.class, () -> new RSAEncryptor(path("expired.jks"), PWD.toCharArray()));
        assertThrows(PublicKeyEncryptionException.class, () -> new RSAEncryptor(path("multi.jks"), PWD.toCharArray()));
        // An alias the store lacks is refused, while one it holds is accepted.
        assertThrows(PublicKeyEncryptionException.class,
            () -> new RSAEncryptor(oaep, path("multi.jks"), PWD.toCharArray(), "three", null));
        RSAEncryptor two = new RSAEncryptor(oaep, path("multi.jks"), PWD.toCharArray(), "two", null);
        assertEquals("two", two.getKeyStoreAlias());
        // Text encrypted for "one" cannot be decrypted with the private key of "two", and this
        // throws.
        assertThrows(PublicKeyEncryptionException.class, () -> two.decrypt(two.encrypt("x", two.getPublicKey("one")),
            KEY_PWD.toCharArray()));
    }
}
