/*
 * Checks CertificateUtils against keystore files found through Keystores.path and opened with
 * Keystores.PWD. The keystore type follows the file extension, and load failures surface as
 * KeyStoreException. Expiry checks and warnings cover a certificate chain. Certificate chains for
 * trusted-certificate entries are completed from a CA keystore, and certification paths are
 * validated against one.
 */
package com.bribeno.esec.crypto.pki;

import static com.bribeno.esec.crypto.pki.Keystores.PWD;
import static com.bribeno.esec.crypto.pki.Keystores.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertificateUtilsTest
{
    private static KeyStore load(String name) throws Exception
    {
        return CertificateUtils.loadKeyStore(path(name), PWD.toCharArray(), 0);
    }

    @Test
    public void keystoreTypeFollowsTheExtension() throws Exception
    {
        // A .jks file loads as JKS and a .p12 file as PKCS12.
        assertEquals("JKS", load("rsa.jks").getType());
        assertEquals("PKCS12", load("rsa.p12").getType());
        // A wrong password, a missing file and an empty password all surface as KeyStoreException.
        assertThrows(KeyStoreException.class, () -> CertificateUtils.loadKeyStore(path("rsa.jks"), "bad".toCharArray(), 0));
        assertThrows(KeyStoreException.class, () -> CertificateUtils.loadKeyStore(path("none.jks"), PWD.toCharArray(), 0));
        assertThrows(KeyStoreException.class, () -> CertificateUtils.loadKeyStore(path("rsa.jks"), new char[0], 0));
    }

    @Test
    public void expiredAndSoonExpiringCertificates() throws Exception
    {
        // A null alias is accepted for rsa.jks.
        assertFalse(CertificateUtils.isCertExpired(load("rsa.jks"), null, "rsa.jks"));
        assertFalse(CertificateUtils.logCertExpirationWarning(load("rsa.jks"), "rsa", "rsa.jks", 14));
        assertFalse(CertificateUtils.isCertExpired(load("soon.jks"), "soon", "soon.jks"));
        // soon.jks is not expired. It warns within a 14-day window but not within a 2-day one, so
        // the last argument is the number of days ahead to check.
        assertTrue(CertificateUtils.logCertExpirationWarning(load("soon.jks"), "soon", "soon.jks", 14));
        assertFalse(CertificateUtils.logCertExpirationWarning(load("soon.jks"), "soon", "soon.jks", 2));
        assertTrue(CertificateUtils.isCertExpired(load("expired.jks"), "expired", "expired.jks"));
        // An expired certificate also makes the warning method return true.
        assertTrue(CertificateUtils.logCertExpirationWarning(load("expired.jks"), "expired", "expired.jks", 14));
        // the whole chain counts, and an alias is needed where there are several
        assertFalse(CertificateUtils.isCertExpired(load("leaf.jks"), "leaf", "leaf.jks"));
        // A null alias is accepted by young.jks, but multi.jks rejects it with KeyStoreException.
        assertTrue(CertificateUtils.isCertExpired(load("young.jks"), null, "young.jks"));
        assertThrows(KeyStoreException.class, () -> CertificateUtils.isCertExpired(load("multi.jks"), null, "multi.jks"));
        // An alias the keystore lacks raises KeyStoreException.
        assertThrows(KeyStoreException.class, () -> CertificateUtils.isCertExpired(load("rsa.jks"), "nosuch", "rsa.jks"));
    }

    @Test
    public void chainsForTrustedEntriesAndPathValidation() throws Exception
    {
        // peer.jks holds the leaf only as the trusted entry leafcert, and the chain is completed
        // from cacerts.jks as leaf first, then CA.
        Certificate[] chain = CertificateUtils.getCertificateChain(load("peer.jks"), "leafcert", load("cacerts.jks"), false);
        assertEquals(2, chain.length);
        assertEquals("CN=leaf,O=Example", ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
        assertEquals("CN=ca,O=Example", ((X509Certificate) chain[1]).getSubjectX500Principal().getName());
        // With rsa.jks as the CA keystore, no chain can be completed and KeyStoreException is
        // raised.
        assertThrows(KeyStoreException.class,
            () -> CertificateUtils.getCertificateChain(load("peer.jks"), "leafcert", load("rsa.jks"), false));
        // a trusted self-signed certificate is its whole chain, too short to validate
        assertEquals(1, CertificateUtils.getCertificateChain(load("cacerts.jks"), "ca", null, false).length);
        // Validating the CA's own one-certificate path fails with CertPathValidatorException.
        assertThrows(CertPathValidatorException.class, () -> CertificateUtils.verifyCertificateChain(
            CertificateUtils.getCertPathForAlias(load("cacerts.jks"), "ca", null), path("cacerts.jks"), PWD, false));

        // The leaf's path validates against cacerts.jks; success means no exception.
        CertificateUtils.verifyCertificateChain(CertificateUtils.getCertPathForAlias(load("leaf.jks"), "leaf", null),
            path("cacerts.jks"), PWD, false);
        // A self-signed certificate that cacerts.jks does not hold fails validation, and so does
        // the leaf validated against peer.jks.
        assertThrows(CertPathValidatorException.class, () -> CertificateUtils.verifyCertificateChain(
            CertificateUtils.getCertPathForAlias(load("rsa.jks"), "rsa", null), path("cacerts.jks"), PWD, false));
        assertThrows(CertPathValidatorException.class, () -> CertificateUtils.verifyCertificateChain(
            CertificateUtils.getCertPathForAlias(load("leaf.jks"), "leaf", null), path("peer.jks"), PWD, false));
    }
}
