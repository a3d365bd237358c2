/*
 * Checks DigitalSignature signing and verification in four ways: by alias from a keystore with
 * Base64 string signatures, statically with raw keys and bytes, with chain validation against a CA
 * keystore, and with the fail-if-expired setting on and off. It also runs the DigitalSignature and
 * PubPrivKeyHelper command-line tools in child JVMs and checks their output and exit status.
 * Keystore files, the store password PWD and the key password KEY_PWD come from Keystores.
 */
package com.bribeno.esec.crypto.pki;

import static com.bribeno.esec.crypto.pki.Keystores.KEY_PWD;
import static com.bribeno.esec.crypto.pki.Keystores.PWD;
import static com.bribeno.esec.crypto.pki.Keystores.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bribeno.esec.ToolRun;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.Test;

public class DigitalSignatureTest
{
    @Test
    public void signAndVerifyByAlias() throws Exception
    {
        DigitalSignature dsig = new DigitalSignature(path("rsa.jks"), PWD.toCharArray());
        // The instance signs with the key under the given alias and key password, returning a
        // string that verify checks by the same alias.
        String signature = dsig.sign("hello", "rsa", KEY_PWD.toCharArray());
        assertTrue(dsig.verify("rsa", signature, "hello"));
        // Changed data makes verify return false rather than throw.
        assertFalse(dsig.verify("rsa", signature, "hello!"));
        // A wrong key password and an unknown alias both raise DigitalSignatureException.
        assertThrows(DigitalSignatureException.class, () -> dsig.sign("hello", "rsa", "wrong".toCharArray()));
        assertThrows(DigitalSignatureException.class, () -> dsig.sign("hello", "nosuch", KEY_PWD.toCharArray()));
    }

    @Test
    public void staticSignAndVerifyWithKeys() throws Exception
    {
        KeyStore ks = CertificateUtils.loadKeyStore(path("rsa.jks"), PWD.toCharArray(), 0);
        PrivateKey priv = (PrivateKey) ks.getKey("rsa", KEY_PWD.toCharArray());
        PublicKey pub = ks.getCertificate("rsa").getPublicKey();
        byte[] data = { 1, 2, 3 };
        byte[] signature = DigitalSignature.sign(data, priv);
        assertTrue(DigitalSignature.verify(pub, signature, data));
        assertFalse(DigitalSignature.verify(pub, signature, new byte[] { 1, 2 }));
        // A null private key raises DigitalSignatureException rather than NullPointerException.
        assertThrows(DigitalSignatureException.class, () -> DigitalSignature.sign(data, (PrivateKey) null));
    }

    @Test
    public void chainsAreValidatedAgainstTheGivenCaKeystore() throws Exception
    {
        // The true flag, with a CA keystore path and password, makes verify validate the signer's
        // chain against cacerts.jks.
        DigitalSignature leaf = new DigitalSignature(path("leaf.jks"), PWD.toCharArray(), true, path("cacerts.jks"), PWD);
        String signature = leaf.sign("data", "leaf", KEY_PWD.toCharArray());
        assertTrue(leaf.verify("leaf", signature, "data"));

        DigitalSignature self = new DigitalSignature(path("rsa.jks"), PWD.toCharArray(), true, path("cacerts.jks"), PWD);
        String selfSigned = self.sign("data", "rsa", KEY_PWD.toCharArray());
        // Signing with the self-signed rsa key works, but verify then fails chain validation with
        // KeyStoreException.
        assertThrows(KeyStoreException.class, () -> self.verify("rsa", selfSigned, "data"));
        assertThrows(DigitalSignatureException.class,
            () -> new DigitalSignature(path("rsa.jks"), PWD.toCharArray(), true, "", PWD));
    }

    @Test
    public void signingWithAnExpiredCertificateFailsWhenAsked() throws Exception
    {
        DigitalSignature dsig = new DigitalSignature(path("expired.jks"), PWD.toCharArray());
        String ks = path("expired.jks");
        // This overload names the keystore path and password on each call. By default an expired
        // certificate still signs.
        assertNotNull(dsig.sign("data", ks, PWD.toCharArray(), "expired", KEY_PWD.toCharArray()));
        try
        {
            // The setting is switched off again in finally, so a failed assertion does not leave
            // it on.
            dsig.setFailSigningIfExpired(true);
            assertThrows(CertificateExpiredException.class,
                () -> dsig.sign("data", ks, PWD.toCharArray(), "expired", KEY_PWD.toCharArray()));
            // a valid certificate still signs
            String rsa = path("rsa.jks");
            // The same object signs from a different keystore with a valid certificate.
            assertNotNull(dsig.sign("data", rsa, PWD.toCharArray(), "rsa", KEY_PWD.toCharArray()));
        }
        finally
        {
            dsig.setFailSigningIfExpired(false);
        }
    }

    @Test
    public void toolsSignAndDescribeAKeystore() throws Exception
    {
        ToolRun sign = ToolRun.run("com.bribeno.esec.crypto.pki.DigitalSignature", path("rsa.jks"), PWD, "rsa", KEY_PWD,
            "hello world");
        assertEquals(0, sign.status);
        // 344 Base64 characters encode 256 signature bytes (86 groups of three bytes, the last one
        // padded), the length that a 2048-bit RSA key gives.
        assertTrue(sign.out.matches("(?s)Base64-encoded dsig = [A-Za-z0-9+/=]{344}\nSignature result: true\n"));

        // Arguments are keystore path, alias, store password, key password and a flag. The tool's
        // details appear in the log lines on standard error.
        ToolRun describe = ToolRun.run("com.bribeno.esec.crypto.pki.PubPrivKeyHelper", path("leaf.jks"), "leaf", PWD,
            KEY_PWD, "true");
        assertEquals(0, describe.status);
        // The leaf keystore's chain of two certificates is logged with the CA as issuer.
        assertTrue(describe.err.contains("Certificate Chain from JKS, has 2 certs."));
        assertTrue(describe.err.contains(" IssuerDN: CN=ca, O=Example"));
        assertTrue(describe.err.contains("Retrieved private key from JKS keystore"));

        // For the PKCS12 file, the store password is also used as the key password.
        ToolRun p12 = ToolRun.run("com.bribeno.esec.crypto.pki.PubPrivKeyHelper", path("rsa.p12"), "rsa", PWD, PWD,
            "false");
        assertEquals(0, p12.status);
        assertTrue(p12.err.contains("SubjectDN: CN=rsa"));
        ToolRun wrong = ToolRun.run("com.bribeno.esec.crypto.pki.PubPrivKeyHelper", path("rsa.jks"), "rsa", PWD, "bad",
            "true");
        // A wrong key password ends the tool with exit status 1.
        assertEquals(1, wrong.status);
        // an alias with only a certificate has no key to dump, but its certificate is still logged
        ToolRun trusted = ToolRun.run("com.bribeno.esec.crypto.pki.PubPrivKeyHelper", path("peer.jks"), "leafcert", PWD,
            KEY_PWD, "true");
        assertEquals(0, trusted.status);
        assertTrue(trusted.err.contains("Getting Certificate from JKS keystore: [\n[\n  Version: V3\n  Subject: CN=leaf"));
        // without a key password the key is not looked up (this would exit the JVM if it were)
        PubPrivKeyHelper.logPubPrivKeyInfo(path("rsa.jks"), "rsa", PWD.toCharArray(), null, false);
    }
}
