/*
 * Loads a JKS or PKCS12 keystore from disk and logs, through log4j, what it holds for one alias:
 * every alias in the file, whether a private key is present and optionally that key's secret
 * fields, then each certificate in the alias's chain with its X.509 fields and public key
 * parameters. The command-line entry passes its five arguments to logPubPrivKeyInfo, which checks
 * them, picks the keystore type from the file suffix, then calls logPrivateKey and logCertInfo,
 * and logCertInfo in turn calls logPublicKey. The only state these methods share is the static
 * logger and line separator; each call opens its own stream. Failures inside the main routine are
 * logged and end the JVM with status 1, while bad arguments raise IllegalArgumentException before
 * that handling starts.
 */
package com.bribeno.esec.crypto.pki;

import com.bribeno.esec.util.BASE64Encoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAMultiPrimePrivateCrtKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAOtherPrimeInfo;
import java.util.Enumeration;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.apache.log4j.Logger;

/**
 * Helper methods related to PKI, specifically related to Public/Private Key
 * information availability.<br/>
 * For example, the class contains a method that dumps information about
 * public/private keys and certificate chains in a JKS or a PKCS12 file.<br/>
 * Not a class to be relied on in deployed code.
 * 
 */
public class PubPrivKeyHelper
{
    public static final transient String RCS_ID = "$Id: PubPrivKeyHelper.java,v 1.1 2013/08/30 15:10:17 devuser Exp $";

    /**
     * Every method writes through this one log4j logger, including the private key fields, so its
     * configured appenders decide where those values end up.
     */
    private static Logger logger = Logger.getLogger(PubPrivKeyHelper.class);
    
    /**
     * Platform line separator, falling back to a newline if the property is absent; used to break
     * the warning banner in logPrivateKey and the usage text in main into lines.
     */
    private static final String EOL = System.getProperty("line.separator", "\n");
  
    /**
     * Displays details of a private key (for a given alias) and related
     * certificate chain in a JKS or PKCS12 file. 
     * <p/>
     * <b>**NOTE WELL**</b> If <code>dumpPrivKey</code> is specified as
     * <code>true</code>, the logging will include the details of the private
     * key! This is, of course, <b>VERY</b> sensitive information.
     * <p/>
     * Assumptions/Particulars:
     * <ul>
     * <li> At present, the logging of private key details is not supported for
     * keys used for elliptic curve crypto.</li>
     * <li> Keystore type determined by keystore fname suffix.</li>
     * </ul>
     * 
     * @param keystoreFileName
     *            disk name of the keystore
     * @param alias
     *            keystore alias for key/cert info
     * @param keystorePassword
     *            the keystore password.
     * @param privateKeyPassword
     *            key password. <b>**NOTE WELL**</b>If the key was put into the
     *            keystore (with a separate key password) the same password must
     *            be re-entered to get the key out. This parameter can be null if
     *            dumpPrivKey is false.
     * @param dumpPrivKey
     *            Whether to display (key details) (typically for debugging) or
     *            not.
     */
    public static void logPubPrivKeyInfo(String keystoreFileName,
            String alias, char[] keystorePassword, char[] privateKeyPassword,
            boolean dumpPrivKey) {
        // Null checks run before the emptiness checks because assertNotEmpty calls equals on its
        // argument. All of these throw IllegalArgumentException outside the try block, so they
        // reach the caller instead of ending the JVM.
        assertNotNull(keystoreFileName, "Keystore fname param can't be null");
        assertNotNull(alias, "Keystore alias param can't be null");
        assertNotEmpty(keystoreFileName, "Keystore fname param can't be empty");
        assertNotEmpty(alias, "Keystore alias param can't be empty");
        // Only the keystore password is required here; an empty array passes this check and goes
        // straight to KeyStore.load.
        assertNotNull(keystorePassword, "Keystore password param can't be null");
        // privateKeyPassword can be null if we're not dumping key...

        boolean dumpPrivKeyFlag = dumpPrivKey;
        // A null key password turns off dumping, and the key lookup below is then skipped.
        if (privateKeyPassword == null) {
            if (dumpPrivKeyFlag) {
                logger
                        .warn("Ignoring request to dump private key details; "
                                + "private key password was null.");
            }
            dumpPrivKeyFlag = false;
        }
        
        InputStream jksInputStream = null;
        try {
            // The suffix match is exact and case-sensitive. For example, keys.jks gives JKS, and
            // keys.p12 or keys.pkcs12 give PKCS12, while keys.JKS or keys.pfx reach the exception
            // below.
            String keystoreType = null;
            if (keystoreFileName.endsWith(".jks")) {
                keystoreType = "JKS";
            } else if (keystoreFileName.endsWith(".p12") ||
                    keystoreFileName.endsWith(".pkcs12")) {
                keystoreType = "PKCS12";
            } else {
                // Thrown as a plain Exception so the catch at the end of the method logs it and
                // exits with status 1.
                throw new Exception("Unsupported keystore type; keystore file = "
                        + keystoreFileName + "; file must end "
                        + "in .jks or .p12 suffix.");
            }
            
            // Opened before the KeyStore is created, so the finally block can close it on the
            // success path; a missing file throws FileNotFoundException into the same catch.
            jksInputStream = new FileInputStream(keystoreFileName);
            logger.debug("Established " + keystoreType + " InputStream with "
                    + keystoreFileName);

            KeyStore jksKeystore = KeyStore.getInstance(keystoreType);
            logger.debug("Created " + keystoreType + " KeyStore Object.");
            // A wrong keystore password normally makes load throw IOException, which is handled
            // like every other failure in this block.
            jksKeystore.load(jksInputStream, keystorePassword);
            logger.debug("Loaded " + keystoreType + " KeyStore.");
            
            // The enumeration is only walked to log each alias at debug level; the existence check
            // below uses containsAlias instead.
            Enumeration<String> keystoreAliases = jksKeystore.aliases();
            logger
                    .info("Retrieved " + keystoreType + " KeyStore aliases.");
            
            while (keystoreAliases.hasMoreElements()) {
                logger.debug("Has alias: " + keystoreAliases.nextElement());
            }
            
            if (!jksKeystore.containsAlias(alias)) {
                throw new Exception("Keystore file " + keystoreFileName
                        + " does NOT contain alias " + alias);
            }

            // Stays null when no key password was given, or when getKey finds no key entry under
            // the alias, as with an entry that holds only a trusted certificate.
            PrivateKey privateKey = null;
            try {
                if (privateKeyPassword != null) {
                    privateKey = (PrivateKey) jksKeystore
                            .getKey(alias, privateKeyPassword);
                }
            } catch (UnrecoverableKeyException e) {
                // A wrong key password is rewrapped with the alias in the message, keeping the
                // original exception as the cause.
                throw new Exception("Incorrect passphrase for private key for "
                        + "alias " + alias, e);
            }
            // The last branch runs whenever dumping is off, whether or not a key was retrieved.
            if (dumpPrivKeyFlag && privateKey == null) {
                logger.info("No private key in keystore for alias " + alias
                        + "; nothing to dump.");
            } else if (dumpPrivKeyFlag) {
                logger
                        .info("Private key details for alias " + alias
                                + " follows...");
                // Writes the secret key fields to the log; reached only when a key password was
                // supplied, dumping was requested and a key was found.
                logPrivateKey(keystoreType, privateKey);
            } else {
                logger.info("Found private key in keystore for alias " + alias
                        + "; details not requested.");
            }

            // getCertificateChain returns null for an alias that is not a key entry, so for a
            // trusted-certificate alias only this certificate is logged and the chain loop below
            // is skipped.
            Certificate certificate = jksKeystore.getCertificate(alias);
            logger.info("Getting Certificate from " + keystoreType
                    + " keystore: " + certificate);
            Certificate[] certificateChain = jksKeystore.getCertificateChain(alias);
            
            if (certificateChain != null && certificateChain.length != 0) {
                logger.info("Certificate Chain from " + keystoreType
                        + ", has " + certificateChain.length + " certs.");
                // The position i sets the indentation passed to logCertInfo: the first certificate
                // gets no leading spaces, the third gets two.
                for (int i = 0; i < certificateChain.length; i++) {
                    logger.info("Certificate " + (i + 1) + " from "
                            + keystoreType + " keystore in the cert chain: "
                            + certificateChain[i]);
                    logCertInfo(certificateChain[i], i);
                }
            }
        } catch (Exception e) {
            // Every failure from the suffix check through certificate logging lands here and ends
            // the JVM with status 1. System.exit does not return, so the finally block below runs
            // only when no exception was caught.
            logger.error("Caught exception in main()", e);
            System.exit(1);
        } finally {
            if (jksInputStream != null) {
                try {
                    // A failure to close is ignored, because by this point the keys and
                    // certificates have already been logged.
                    jksInputStream.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
        }
    }

    /**
     * Logs one certificate with its lines indented by certNum spaces, so a chain reads as a
     * staircase: certNum 0 gives no prefix, certNum 2 gives two spaces.
     */
    private static void logCertInfo(Certificate cert, int certNum) {
        StringBuffer spaces = new StringBuffer();
        for (int i = 0; i < certNum; i++) {
            spaces.append(" ");
        }
        String prefix = spaces.toString();
        PublicKey publicKey = cert.getPublicKey();
        
        // A certificate that is not X.509 still gets its public key logged, but not the
        // distinguished names, validity dates and serial number, which only X509Certificate
        // exposes.
        if (!(cert instanceof X509Certificate)) {
            logPublicKey(publicKey, prefix);
            logger.warn("Certificate not an X509Certificate; "
                    + "no more info available.");
            return;
        }
        // Reaching here means we have an X509 certificate to log...
        X509Certificate x509Cert = (X509Certificate) cert;
        logger.info(prefix + "SubjectDN: "
                + x509Cert.getSubjectDN().getName());
        logger.info(prefix + "IssuerDN: "
                + x509Cert.getIssuerDN().getName());
        logger.info(prefix + "Not valid before: "
                + x509Cert.getNotBefore());
        logger.info(prefix + "Not valid after: "
                + x509Cert.getNotAfter());
        logger.info(prefix + "Serial Number: "
                + x509Cert.getSerialNumber());
        logger.info(prefix + "Signature algorithm: "
                + x509Cert.getSigAlgName());
        // The public key is logged last, with the same indentation as the certificate fields above
        // it.
        logPublicKey(publicKey, prefix);
    }

    /**
     * Logs a public key.
     * @param publicKey the public key to log
     * @param prefix text put in front of each logged line
     */
    public static void logPublicKey(PublicKey publicKey, String prefix) {
        logger.info(prefix + "Algorithm: " + publicKey.getAlgorithm());
        logger.info(prefix + "Format: " + publicKey.getFormat());
        // The branch is chosen by key interface: RSA, DSA and Diffie-Hellman keys get their
        // numbers logged. Any other type, such as an elliptic curve key, gets only the algorithm
        // and format above plus a warning.
        if (publicKey instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            logger.info(prefix + "RSA public key exponent: "
                    + rsaPublicKey.getPublicExponent());
            logger.info(prefix + "RSA public key modulus: "
                    + rsaPublicKey.getModulus());
            
            String exp64 = null;
            // BigInteger.toByteArray gives the signed big-endian form, so a value whose top bit is
            // set gains a leading zero byte. For example, a 2048-bit modulus encodes to 257 bytes
            // before base64, and exponent 65537 encodes to the 3 bytes 01 00 01.
            exp64 = BASE64Encoder.encode(rsaPublicKey.getPublicExponent().toByteArray());
            logger.info(prefix + "[RSA pub key exponent - base64: " + exp64 + "]");
            
            String mod64 = null;
            mod64 = BASE64Encoder.encode(rsaPublicKey.getModulus().toByteArray());
            logger.info(prefix + "[RSA pub key modulus - base64: " + mod64 + "]");
        } else if (publicKey instanceof DSAPublicKey) {
            DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey;
            logger.info(prefix + "DSA Y (public key): "
                    + dsaPublicKey.getY());
            // G, P and Q are the domain parameters shared by keys of the same group; Y is the
            // key's own public value.
            DSAParams dsaParams = dsaPublicKey.getParams();
            logger.info(prefix + "DSA, G (base): "
                    + dsaParams.getG());
            logger.info(prefix + "DSA, P (prime): "
                    + dsaParams.getP());
            logger.info(prefix + "DSA, Q (subprime): "
                    + dsaParams.getQ());
        } else if (publicKey instanceof DHPublicKey) {
            // Only the public value is logged; the Diffie-Hellman group parameters are not.
            DHPublicKey dhPublicKey = (DHPublicKey) publicKey;
            logger.info(prefix + "Diffie-Hellman Y (public value) "
                    + dhPublicKey.getY());
        } else {
            // This warning carries no prefix, so it is not indented to match the certificate it
            // belongs to.
            logger.warn("Unsupported public key type: "
                    + publicKey.getClass().getName());
        }
    }

    /**
     * Logs a private key, including the private key details.
     * <p/>
     * <b>NOTE WELL:</b> IT WILL Log <b>a lot</b> of very sensitive information, which
     * you should destroy IMMEDIATELY AFTER viewing!!!
     * <p/>
     * In general, this method should NEVER be used within any deployed code.
     * 
     * @param keystoreType type of the keystore the key came from
     * @param privateKey the private key to log
     */
    public static void logPrivateKey(String keystoreType,
            PrivateKey privateKey) {
        // The banner spans several lines joined with EOL and is placed in front of the key's
        // single log entry; the key's toString text follows it directly.
        String prefix = "WARNING: Sensitive information being displayed."
                + EOL + "Destroy this information as soon as possible."
                + EOL + "(This had better not be a production environment!!!)"
                + EOL + EOL + "Retrieved private key from " + keystoreType
                + " keystore: ";
        // RSAPrivateCrtKey is tested before the multi-prime interface. Any RSA key matching
        // neither falls to the last branch, which logs only the modulus and the private exponent.
        if (privateKey instanceof RSAPrivateKey) {
            if (privateKey instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey rsaPrivKey = 
                    (RSAPrivateCrtKey) privateKey;
                // All the CRT fields go into one log entry; Bit-Length is the modulus bit length,
                // for example 2048 for a 2048-bit key.
                logger.info(prefix + rsaPrivKey + "): [Bit-Length: "
                        + rsaPrivKey.getModulus().bitLength() + ", Modulus: "
                        + rsaPrivKey.getModulus()
                        + ", PublicExponent: "
                        + rsaPrivKey.getPublicExponent()
                        + ", PrivateExponent: "
                        + rsaPrivKey.getPrivateExponent() + ", Prime-P: "
                        + rsaPrivKey.getPrimeP() + ", Prime-Q: "
                        + rsaPrivKey.getPrimeQ() + ", Prime-Exponent-P: "
                        + rsaPrivKey.getPrimeExponentP()
                        + ", Prime-Exponent-Q: "
                        + rsaPrivKey.getPrimeExponentQ()
                        + ", CRT-Coefficient: " + rsaPrivKey.getCrtCoefficient());
            } else if (privateKey instanceof RSAMultiPrimePrivateCrtKey) {
                RSAMultiPrimePrivateCrtKey rsaMultiPrimeKey =
                    (RSAMultiPrimePrivateCrtKey) privateKey;
                logger.info(prefix + rsaMultiPrimeKey + "): [Bit-Length: "
                        + rsaMultiPrimeKey.getModulus().bitLength() + ", Modulus: "
                        + rsaMultiPrimeKey.getModulus()
                        + ", PublicExponent: "
                        + rsaMultiPrimeKey.getPublicExponent()
                        + ", PrivateExponent: "
                        + rsaMultiPrimeKey.getPrivateExponent() + ", Prime-P: "
                        + rsaMultiPrimeKey.getPrimeP() + ", Prime-Q: "
                        + rsaMultiPrimeKey.getPrimeQ() + ", Prime-Exponent-P: "
                        + rsaMultiPrimeKey.getPrimeExponentP()
                        + ", Prime-Exponent-Q: "
                        + rsaMultiPrimeKey.getPrimeExponentQ()
                        + ", CRT-Coefficient: " + rsaMultiPrimeKey.getCrtCoefficient());
                // Primes beyond P and Q are logged one entry each, numbered from zero and without
                // the banner prefix.
                RSAOtherPrimeInfo[] otherPrimes =
                    rsaMultiPrimeKey.getOtherPrimeInfo();
                for (int i = 0; i < otherPrimes.length; i++) {
                    logger.info("OtherPrimeInfo[" + i + "] = { "
                            + "CRT-Coefficient="
                            + otherPrimes[i].getCrtCoefficient()
                            + ", Exponent=" + otherPrimes[i].getExponent()
                            + ", Prime=" + otherPrimes[i].getPrime() + " }");
                }
            } else {
                RSAPrivateKey rsaPrivKey = 
                    (RSAPrivateKey) privateKey;
                logger.info(prefix + rsaPrivKey + "): [Bit-Length: "
                        + rsaPrivKey.getModulus().bitLength() + ", Modulus: "
                        + rsaPrivKey.getModulus()
                        + ", PrivateExponent: "
                        + rsaPrivKey.getPrivateExponent());
                logger.info("Unknown type of RSA private key: "
                        + privateKey.getClass().getName()
                        + " - No ADDITIONAL details available.");
            }
        } else if (privateKey instanceof DSAPrivateKey) {
            // X is the secret value; G, P and Q are the domain parameters.
            DSAPrivateKey dsaPrivKey = 
                (DSAPrivateKey) privateKey;
            DSAParams dsaParams = dsaPrivKey.getParams();
            logger.info(prefix + dsaPrivKey
                    + "): [X (private key): " + dsaPrivKey.getX()
                    + ", G (base): " + dsaParams.getG() + ", P (prime): "
                    + dsaParams.getP() + ", Q (subprime): "
                    + dsaParams.getQ() + "]");
        } else if (privateKey instanceof DHPrivateKey) {
            DHPrivateKey dhPrivKey = 
                (DHPrivateKey) privateKey;
            // L is the bit length of the private value; DHParameterSpec reports 0 when it was
            // built without one.
            DHParameterSpec dhParams = dhPrivKey.getParams();
            logger.info(prefix + dhPrivKey
                    + "}: [X (private key): "
                    + dhPrivKey.getX() + ", G (base): "
                    + dhParams.getG() + ", P (prime): "
                    + dhParams.getP() + ", L (size, in bits, of rand exp): "
                    + dhParams.getL() + "]");
        } else {
            // Other key types, such as elliptic curve keys, are named by class only, and none of
            // their fields are logged.
            logger.info("): Unknown type of private key: "
                    + privateKey.getClass().getName()
                    + "- No details available.");
        }
    }
    
    /**
     * Throws IllegalArgumentException carrying msg when obj is null; the assert on msg is checked
     * only when the JVM runs with assertions enabled.
     */
    private static void assertNotNull(Object obj, String msg)
            throws IllegalArgumentException {
        assert msg != null :
            "Null errMsg. Program error in calling assertNotNull()";
        if (obj == null) {
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Rejects only the exact empty string; a blank value such as a single space passes. With
     * assertions disabled, a null val reaches equals and throws NullPointerException, so callers
     * run assertNotNull first.
     */
    private static void assertNotEmpty(String val, String msg)
            throws IllegalArgumentException {
        assert val != null :
        "Null value. Program error in calling assertNotNull()";
        assert msg != null :
            "Null errMsg. Program error in calling assertNotNull()";
        if (val.equals("")) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * The command-line entry expects exactly five arguments and passes them in order to
     * logPubPrivKeyInfo.
     */
    public static void main(String[] args) {
        String usage = new StringBuilder()
        .append("Usage: java ").append(PubPrivKeyHelper.class.getName())
        .append(" keystoreFname aliasName keystorePwd privKeyPwd dumpPrivKey").append(EOL)
        .append("\twhere dumpPrivKey is a boolean (true|false), indicating").append(EOL)
        .append("\twhether or not to log the private key details.").append(EOL)
        .append("Of course, assumption is that classpath includes all ")
        .append("relevant jars.")
        .toString();

        // A wrong argument count prints the usage text to standard error and exits with status 2,
        // separate from the status 1 used for keystore failures.
        if (args.length != 5) {
            System.err.println(usage);
            System.exit(2);
        }
        
        // Any value other than true, in any letter case, turns dumping off. The key password is
        // always passed as a char array, so from the command line it is never null and the
        // null-password path in logPubPrivKeyInfo is not taken.
        PubPrivKeyHelper.logPubPrivKeyInfo(args[0],
                args[1],
                args[2].toCharArray(),
                args[3].toCharArray(),
                args[4].equalsIgnoreCase("true"));
    }
}
