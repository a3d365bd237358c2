package com.bribeno.esec.crypto.pki;

import com.bribeno.esec.EsecConfig;
import com.bribeno.esec.crypto.pvt.EsecLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <P>
 * Provides static, reusable methods to examine and interact with a KeyStore,
 * keys, certificates, cert paths, and so on.
 */

public class CertificateUtils
{
    // number of days in advance to generate alert when the certificate is going to expire
    // do we ever anticipate caller requiring this to be externally modified?
    // if so, make it settable.
    /**
     * How many days in advance of a cert's expiration date we will a warning message.
     */
    public static final int DAYS_ADVANCE_NOTICE_FOR_CERT_EXPIRATION = 14;

    /**
     * JKS - probably our most commonly used type
     */
    private static final String KS_DEFAULT_TYPE = "JKS";
    
    /**
     * EsecLogger.
     */
    private static Logger logger = EsecLogger.getLogger(CertificateUtils.class);
    
    /**
     * The standard Id tag used by CVS.
     */
    public static final transient String RCS_ID = "$Id: CertificateUtils.java,v 1.1 2013/08/30 15:10:02 devuser Exp $";

    /**
     * <p>Constructor is private; enforces static-method-only nature of class.
     */
    private CertificateUtils()
    {
        // do not construct
    }
    
    /**
     * <p>Determine if the cert chain associated with the named alias (or the 
     * only alias if the alias name isn't specified) in keyStoreFileName is 
     * going to expire within daysAdvanceNotice or has already expired. 
     * <p>If any cert in the cert chain is going to expire within daysAdvanceNotice, 
     * return true, and log a warning message. Otherwise, 
     * return false. If a cert in the chain has already expired, log an error
     * message and return true.
     * <p>Return true means that the strong encryption code probably will fail 
     * for that certificate / key, when it tries to use it,
     * 
     * @param        keyStore  KeyStore to be checked (JKS or PKCS12 file).
     * @param        aliasName alias name in keystore to check, null = only entry in keystore
     * @param        keyStoreFileName The file name for this keystore, for logging. May
     * not be empty or null.
     * @param        caKeyStore KeyStore with trusted CA's for building the cert chain. 
     * Can be null.
     * @param        daysAdvanceNotice how far into the future to check: days before
     * expiration to note and log expiration warning. Default is 
     * DAYS_ADVANCE_NOTICE_FOR_CERT_EXPIRATION. must be >0.
     * @return       true if any cert, in chain signed or self-signed, will expire within 
     * daysAdvanceNotice from now, false otherwise.
     * @exception    KeyStoreException if encounter any error examining KeyStore.
     */
    public static boolean logCertExpirationWarning(KeyStore keyStore,
                                                   String aliasName,
                                                   String keyStoreFileName,
                                                   KeyStore caKeyStore,
                                                   int daysAdvanceNotice)
        throws KeyStoreException
    {
        // Zero or negative falls back to the 14-day default, so callers of this method can never
        // reach the expired-only mode that checkChain reserves for -1.
        int daysToLookAhead = daysAdvanceNotice;
        if (daysAdvanceNotice <= 0)
        {
            logger.warn("Ignoring daysAdvanceNotice == " + daysAdvanceNotice + 
                "; must be greater than 0. Using default of " +
                DAYS_ADVANCE_NOTICE_FOR_CERT_EXPIRATION +
                " days.");
            daysToLookAhead = DAYS_ADVANCE_NOTICE_FOR_CERT_EXPIRATION;
        }
        
        // Returns true for an already expired cert as well as one expiring within the window; only
        // the log level tells them apart.
        return checkChain(keyStore, aliasName, keyStoreFileName, 
            caKeyStore, daysToLookAhead);
    } // logCertExpirationWarning(KeyStore, String, String, KeyStore, int)
    
    /**
     * <p>Determine if the cert chain associated with cert alias in an open 
     * keyStore will expire within daysAdvanceNotice. If so, log 
     * a warning. The system's trusted CA key store is used to build the chain.
     * @param        keyStore  KeyStore to be checked
     * @param        keyStoreFileName The file name for this keystore, for logging.  May
     * not be empty or null.
     * @param        aliasName alias name in keystore to check, null = only entry in keystore
     * @param        daysAdvanceNotice how far into the future to check daysAdvanceNotice.
     * must be greater than 0.
     * @return       true if any cert in the chain has expired or will expire within 
     * daysAdvanceNotice days, false otherwise.
     * @exception    KeyStoreException if encounter any error examining KeyStore.
     */
    public static boolean logCertExpirationWarning (KeyStore keyStore, String aliasName,
        String keyStoreFileName, int daysAdvanceNotice)
                        throws KeyStoreException
    {
        // This call is outside the try below, so its RuntimeException (neither property set)
        // reaches the caller.
        String caKeyStoreFilename = getCAKeyStoreFilename();
        
        // caKeyStore may be null if it couldn't be loaded
        KeyStore caKeyStore = null;
        
        // Any load failure, such as a missing file or a wrong password, leaves caKeyStore null;
        // issuers are then looked up in keyStore only.
        try
        {    
            // Loaded with warnDays 0 and warnAboutExpiration false so loadKS does not call back
            // into the expiration check and recurse.
            caKeyStore =
                loadKS(caKeyStoreFilename,
                        "changeit".toCharArray(),
                        0,
                        false);
        }
        catch (Exception foo)
        {
            // do nothing, ignore error
            // caKeyStore will still be null
        }
        
        return logCertExpirationWarning (keyStore, aliasName, keyStoreFileName, caKeyStore,
            daysAdvanceNotice);
    } // logCertExpirationWarning (KeyStore, String, String, int)
    
    /**
     * <p>Get the name (relative or absolute) of this system's trusted certificate
     * authority key store file. 
     * 
     * @return           String with name of this system's CA key store file name. Never
     * null.
     * @exception RuntimeException if can't determine CA key store file: not set in
     * javax.net.ssl.trustStore, and java.home not set.
     */ 
    public static String getCAKeyStoreFilename()
    {
        // An explicitly configured trust store takes precedence over the JRE default.
        String caKeyStoreFilename = System.getProperty("javax.net.ssl.trustStore");
        
        if (caKeyStoreFilename == null)
        {
            String scanFileDirBase = System.getProperty("java.home");
            if (scanFileDirBase == null)
            {
                throw new RuntimeException(
                    "javax.net.ssl.trustStore not set and java.home not set(!), "+
                    "so can't determine name of trusted CA key store file.");
            }
            // For example, java.home of /opt/jre gives /opt/jre/lib/security/cacerts.
            String fileSep = System.getProperty("file.separator", "/");
            StringBuffer tempBuff = new StringBuffer(scanFileDirBase);
            
            tempBuff.append(fileSep).append("lib").append(fileSep);
            tempBuff.append("security").append(fileSep).append("cacerts");
            
            caKeyStoreFilename = tempBuff.toString();
        } // if system property not set default to the JRE's cacerts
        
        logger.debug("Trusted CA key store file: " + caKeyStoreFilename);
        
        return caKeyStoreFilename;
    } // getCAKeyStoreFilename()

    /**
     * <p> Loads the specified KeyStore and, if warnDays is greater than 0, logs
     * warnings for certificates that expire within warnDays.
     * 
     * @param keyStoreFileName The name (relative or absolute) of the KeyStore file.
     * @param keyStorePw       The password for the key store of keystoreFileName.
     * @param warnDays         The number of warning days specified for this keystore.
     * 
     * @return                 The loaded KeyStore Object.
     * 
     * @throws KeyStoreException Thrown if the keystore, keystoreFileName, 
     * can't be loaded, or if keyStoreFileName or keyStorePw is null or empty.
     */
    public static KeyStore loadKeyStore(final String keyStoreFileName,
                                        final char [] keyStorePw,
                                        final int warnDays)
        throws IllegalArgumentException, KeyStoreException
    {
        // Passes true so the loaded store's own chain is checked; warnDays of 0 turns that check
        // off.
        return loadKS(keyStoreFileName, keyStorePw, warnDays, true);
    } // loadKeyStore()
    
    /**
     * <p> Builds and returns a PKIX {@link CertPath} for the cert specified by its
     * alias from the mainKS. Creation of the cert chain may use the certs in 
     * the caKS. 
     * <p>If this was a self-signed cert, the chain may contain only that cert. 
     * Otherwise it will contain the EE cert and its CA cert, and possibly chain further.
     * 
	 * <p>Note: EE = End Entity, an issuer who is not a CA. 
     * 
     * @param mainKS The KeyStore that contains the cert. Must be loaded.
     * @param aliasName the alias of the cert in mainKS. 
     * @param caKS The KeyStore in which CA certificates and CA certificate chains
     * are to be found.
     * @return  The chain that was built, to be CRL and PKIX validated.
     * @exception     KeyStoreException if the cert chain can't be built from the key stores.
     * @exception  CertificateException if the chain is empty or the cert path 
     * can't be generated from it.
     */
    public static CertPath getCertPathForAlias(final KeyStore mainKS,
        final String aliasName, final KeyStore caKS)
        throws KeyStoreException, CertificateException
    {
        // The chain is ordered with the alias's own cert first, then its issuers, as
        // generateCertPath expects for X.509.
        Certificate [] chain = getCertificateChain(mainKS, aliasName, caKS, false);
            
        // A key entry can hand back an empty chain, so both null and zero length are rejected
        // before building a path.
        if (chain == null || chain.length <= 0)
        {
            throw new CertificateException("Empty cert chain returned for alias " +
                aliasName);
        }
        
        // got a chain and get it back into a better-for-CertPath form, so create the
        // PKIX CertPath object
        List <Certificate> chainCerts = Arrays.asList(chain);
        // The path keeps the list order; PKIX validation treats element 0 as the end entity.
        return CertificateFactory.getInstance("X.509").generateCertPath(chainCerts);
        
    } // getCertPathForAlias
        
    /**
     * <p>Verify the PKIX certification path by checking its signatures against
     * the key store file caKeyStoreFile. To be valid, at least two certificates must 
     * be present - self-signed certificates are not valid. 
     * If the certification path is valid, this method 
     * will return; otherwise a CertPathValidatorException will be thrown.
     * 
     * @param myPath The {@link CertPath} to be validated.
     * @param caKeyStoreFile The absolute or relative name of the keystore 
     * which stores CA certificates.
     * @param caKeyStorePwd The password for the key store in caKeyStoreFile; 
     * null means "changeit".
     * @param certificateRevocationCheckingRequired true if revocation checking should be enabled;
     * false if not.
     * @exception   KeyStoreException if unable to load or access keystore
     * @exception   InvalidAlgorithmParameterException if the key store has no trusted certs 
     * @exception   NoSuchAlgorithmException if system doesn't support PKIX (!)
     * @exception CertPathValidatorException if the CertPath is invalid
     */
    public static void verifyCertificateChain(final CertPath myPath, 
        final String caKeyStoreFile, final String caKeyStorePwd, 
        final boolean certificateRevocationCheckingRequired) 
        throws KeyStoreException, InvalidAlgorithmParameterException, 
            NoSuchAlgorithmException, CertPathValidatorException
    {
        // Copied so the null default below does not reassign a final parameter.
        String privateKeyPwd = caKeyStorePwd;
        
        // check that it's got at least 2 certs!
        if (myPath.getCertificates().size() < 2)
        {
            // Checked before the CA store is loaded, so a one-cert path fails without any file
            // access.
            throw new CertPathValidatorException("The certification chain " +
                "is too short. It MUST consist of at least 2 certificates. " +
                "Self-signed certificates are not considered valid.");
        }
        
        if (caKeyStoreFile == null || caKeyStoreFile.equals(""))
        {
            throw new KeyStoreException(
                "CA key store file name may not be null or empty.");
        }
        
        // A null password falls back to the JRE's well-known default cacerts password.
        if (privateKeyPwd == null)
        {
            privateKeyPwd = "changeit";
        }
        
        // warnDays 0 with false means no expiration logging for the CA store itself.
        KeyStore caKS =
            loadKS(caKeyStoreFile,
                privateKeyPwd.toCharArray(),
                0,
                false);
        
        // Every trusted certificate entry in caKS becomes a trust anchor; a store with none throws
        // InvalidAlgorithmParameterException.
        PKIXParameters params = new PKIXParameters(caKS);
        
        // When true, validation also needs revocation data for each cert and fails if that can't
        // be obtained.
        params.setRevocationEnabled(certificateRevocationCheckingRequired);
        
        CertPathValidator validator = CertPathValidator.getInstance("PKIX");
        PKIXCertPathValidatorResult result = null;
        
        try
        {
            // The subject of every cert in the path is logged before validation, but only when
            // WARN is enabled.
            if (logger.isEnabledFor(Level.WARN))
            {
                // will make troubleshooting a LOT easier
                // and we only do this if Level is at warn or above
                List <? extends Certificate> myCerts = myPath.getCertificates();
                
                int indLevel = 0;
                for (Certificate cert : myCerts)
                {
                    try
                    {
                        // A non-X.509 cert fails the cast here; the catch is per cert, so logging
                        // never stops validation.
                        X509Certificate subj = (X509Certificate) cert;
                    
                        logger.warn("Cert chain for " + caKeyStoreFile);
                        String subjectDN = subj.getSubjectX500Principal().getName();
                    
                        StringBuffer tempBuff = new StringBuffer(" ");
                        for (int i = 0; i < indLevel; i++)
                        {
                            tempBuff.append(" ");
                        }
                        logger.warn(tempBuff.toString() + "SubjectDN: " + subjectDN);
                    }
                    catch (Exception foo)
                    {
                        // logging will probably fail, too
                        logger.warn("Caught exception while printing cert path", foo);
                    }
                } // for each cert in cert chain
            } // if logging warn
                
            // The PKIX validator returns a PKIXCertPathValidatorResult, which makes the cast hold;
            // failure surfaces as CertPathValidatorException.
            result = (PKIXCertPathValidatorResult) validator.validate(myPath, params);
            logger.debug("Validated cert chain; result = " + result.toString());
            
        } // try to validate the CertPath 
        catch (CertPathValidatorException cpve)
        {
            // getIndex gives the failing cert's position in the path, 0 being the end entity, or
            // -1 when no single cert is to blame.
            String message = "Certificate validation failure, cert[" + cpve.getIndex() + "]";
            logger.error(message, cpve);
            
            // push on so that caller knows why it failed!
            throw cpve;
        }
        
    } // verifyCertificateChain (CertPath, String, String, boolean)
    
    /**
     * <p>Verify the PKIX certification path against this system's trusted CA
     * key store, as named by {@link #getCAKeyStoreFilename()}.
     * 
     * @param myPath The {@link CertPath} to be validated.
     * @param caKeyStorePwd The password for the CA key store; null means "changeit".
     * @param certificateRevocationCheckingRequired true if revocation checking should be enabled;
     * false if not.
     * @exception   KeyStoreException if unable to load or access keystore
     * @exception   InvalidAlgorithmParameterException if the key store has no trusted certs 
     * @exception   NoSuchAlgorithmException if system doesn't support PKIX (!)
     * @exception CertPathValidatorException if the CertPath is invalid
     */
    public static void verifyCertificateChain(final CertPath myPath, 
        final String caKeyStorePwd, 
        final boolean certificateRevocationCheckingRequired) 
        throws KeyStoreException, InvalidAlgorithmParameterException, 
            NoSuchAlgorithmException, CertPathValidatorException
    {
        // getCAKeyStoreFilename throws RuntimeException when neither property is set.
        verifyCertificateChain(myPath, getCAKeyStoreFilename(), caKeyStorePwd,
            certificateRevocationCheckingRequired);
    } // verifyCertificateChain (CertPath, String, boolean)
    
    //============================================
    //
    //    Private static methods
    //
    //============================================
    
    /**
     * <p> Initializes the Certificate Object that is to be checked 
     * for certificate expiration dates.
     * 
     * @param keyStore KeyStore to be checked (JKS or PKCS12 file).
     * @param aliasName alias name in keystore to check, null = only entry in keystore.
     * @param keyStoreFileName The file name for this keystore, for logging.
     * @return The Certificate for the alias name, aliasName.
     * @throws KeyStoreException Thrown if there is some problem finding the keystore
     * or certificates within.
     */
    private static Certificate init(final KeyStore keyStore,
                                    String aliasName,
                                    final String keyStoreFileName)
        throws KeyStoreException
    {
        Certificate cert = null;
        
        // The file name goes into every message below, so it is checked first.
        if (keyStoreFileName == null || keyStoreFileName.equals(""))
        {
            throw new KeyStoreException("Key store file name may not be null or empty string.");
        }
        
        try
        {
            // size throws KeyStoreException on an unloaded store; that and the empty case are both
            // rewrapped with the file name.
            int size = keyStore.size();
            logger.debug("Keystore file " + keyStoreFileName + " contains " + size + 
                " entries.");
            if (size <= 0)
            {
                throw new KeyStoreException("Loaded key store has no entries!");
            }
        }
        catch (KeyStoreException kse)
        {
            throw new KeyStoreException("Keystore for file " + keyStoreFileName +
                " not loaded or empty!", kse);
        } // something isn't right with this keystore .. 
        
        try 
        {
            // With no alias the store must hold exactly one entry; otherwise the choice would be
            // ambiguous.
            if (aliasName == null)
            {
                //get list of aliases, if more than one entry,
                //throw exception. Right now we are only checking
                //the one entry, if more than one, we don't know which
                //one to use
                
                Enumeration <String> listAliases = keyStore.aliases();
                // The loop throws on the second alias, so afterwards nextAlias is the only one.
                int count=0;
                String nextAlias = null;
                
                while(listAliases.hasMoreElements()) 
                {
                    count++;
                    nextAlias = listAliases.nextElement();
                    
                    // >1 is a bridge too far at this time
                    if (count > 1)
                    {
                        throw new KeyStoreException("aliasName not specified, but " +
                            "keystore file" + keyStoreFileName + " contains multiple" +
                            " aliases, therefore ambiguous");
                    }   
                }
                
                // For a key entry this is the first cert of its chain; an entry with no cert
                // yields null, caught below.
                cert = keyStore.getCertificate(nextAlias);
            } // if no alias name was passed in
            else
            {
                cert = keyStore.getCertificate(aliasName);
                // Distinguishes an unknown alias from an alias that exists but has no certificate.
                if (cert == null)
                {
                    if (!keyStore.containsAlias(aliasName))
                    {
                        throw new KeyStoreException(
                            "Alias name '" + aliasName + "' not in keystore file '" +
                                keyStoreFileName + "'.");
                    }
                    
                    // the alias exists but has no certificate associated with it
                    throw new KeyStoreException(
                        "Mangled keystore? Alias '" + aliasName + 
                        "' in keystore file '" + keyStoreFileName +
                        "' has no certificate chain!");
                } // couldn't find that alias name or there was no cert in the chain
            } // if alias name specified and we looked for that alias
            
            // Only the no-alias branch can still arrive here with a null cert.
            if (cert == null)
            {
                throw new KeyStoreException("No certificate available for alias " +
                    aliasName + " in the specified keystore file " + keyStoreFileName);
            }
            
            return cert;
            
        } // try to get a cert
        catch (KeyStoreException kse)
        {
            // Logged here, then rethrown unchanged so the caller still sees the original message.
            logger.warn("Key store not loaded or cert not found.", kse);
            
            throw kse;
        }
        
    } // init(KeyStore)
    
    /**
     * <p>Adds to certs the issuer certificates found for cert, following
     * each issuer up the chain until a self-signed cert is reached.
     * <p>If cert is self-signed, it is added to certs. Otherwise keyStore is searched
     * for certs whose SubjectDN matches the IssuerDN of cert; if none are found and
     * caKeyStore is not null, caKeyStore is searched. If no issuer is found there 
     * either, it's a fatal exception.
     * 
     * @param cert The certificate from which to begin building the chain.
     * @param certs The list of certificates which are part of the chain associated with
     * keyStore.
     * @param keyStore The key store containing other certs in the chain
     * referenced by cert.
     * @param caKeyStore The key store containing the CA certs. Can be null.
     * @param scanCA passed on to recursive calls; not otherwise used.
     * @throws KeyStoreException if the issuer of cert can't be found in keyStore 
     * or in caKeyStore.
     */
    private static void buildCertChain (X509Certificate cert, 
        ArrayList<Certificate> certs, KeyStore keyStore, KeyStore caKeyStore,
        boolean scanCA)
                    throws KeyStoreException
    {
        X500Principal certificateSubjectDN = cert.getSubjectX500Principal();
        X500Principal certificateIssuerDN = cert.getIssuerX500Principal();
        Certificate temp = null;
        
        X509Certificate x509cert = cert;
        
        // 1. examine cert, if not point to itself, continue
        //    else, add to chain and return
        
        try
        {
            // Validity is only logged here; expired certs still enter the chain and checkChain
            // decides their outcome.
            x509cert.checkValidity();
        }
        //Just using this for reporting purposes, cert will get added
        //and cert will still be checked for expiration
        catch (java.security.cert.CertificateExpiredException cee)
        {
            logger.warn("Certificate with SubjectDN of " + 
                certificateSubjectDN.getName() +
                "NOT valid on this date. Certificate has expired. Valid from " +
                x509cert.getNotBefore() + " to " + x509cert.getNotAfter());
        }
        //Same as above, just reporting the information, cert will
        //still be checked for proper dates
        catch (CertificateNotYetValidException cnve)
        {
            logger.warn("Certificate with SubjectDN of " + 
                certificateSubjectDN.getName() + "NOT valid on this date. " +
                    "Certificate is not yet valid. Valid from " +
                    x509cert.getNotBefore() + " to " + x509cert.getNotAfter());
        }
        
        // Self-signed is decided by DN equality alone; no signature is verified.
        if (!isCertificateSelfSigned(x509cert))
        {
            // 2. not self-signed. look in keyStore
            //    for every cert matching the cert.IssuerDN,
            //       add it and, if not self-signed, recurse: buildCertChain(that cert)
            //
            //    if not found, look in caKeyStore the same way
            
            boolean found = false;
            
            // Every cert whose subject matches the issuer DN is added, not only the first, and
            // each non-self-signed match is followed on.
            Enumeration <String> listAliases = keyStore.aliases();
        
            while (listAliases.hasMoreElements())
            {
                String nextAlias = listAliases.nextElement();
                temp = keyStore.getCertificate(nextAlias);
                X509Certificate parent = (X509Certificate) temp;
                // Matching uses X500Principal equality.
                if (parent.getSubjectX500Principal().equals(certificateIssuerDN))
                {
                    found = true;
                    // Added before recursing, so the list runs cert, issuer, issuer's issuer in
                    // depth-first order.
                    certs.add(parent);
                    // A self-signed parent ends this branch and is added only once, here.
                    if (!isCertificateSelfSigned(parent))
                    {
                        buildCertChain(parent, certs, keyStore, caKeyStore, scanCA);
                    }
                }
            }
            
            // caKeyStore is searched only when keyStore yielded no issuer at all.
            if (!found && caKeyStore != null)
            {
                // look directly in caKeyStore
            
                listAliases = caKeyStore.aliases();
                
                while (listAliases.hasMoreElements())
                {
                    String nextAlias = listAliases.nextElement();
                    temp = caKeyStore.getCertificate(nextAlias);
                    X509Certificate parent = (X509Certificate) temp;
                    if (parent.getSubjectX500Principal().equals(certificateIssuerDN))
                    {
                        found = true;
                        certs.add(parent);
                        if (!isCertificateSelfSigned(parent))
                        {
                            buildCertChain(parent, certs, keyStore, caKeyStore, scanCA);
                        }
                    }
                }
                
                if (!found)
                {
                    // Only reached after caKeyStore was searched and still gave no issuer.
                    throw new KeyStoreException("Can't find complete certificate " +
                        " chain; can't find cert with SubjectDN of " + 
                        certificateIssuerDN.getName() + " and cert not self-signed.");
                }
            }
        }
        else
        {
            // self-signed: that's the natural end of the chain
            certs.add(x509cert);
        } // if self-signed or not
        
    } // buildCertChain (X509Certificate, ArrayList, KeyStore, KeyStore, boolean)

    
    /**
     * <p>Build a certificate chain associated with aliasName in keyStore.
     * If aliasName is a key entry with a certificate chain, that chain is returned.
     * Otherwise uses {@link #buildCertChain(X509Certificate, ArrayList, KeyStore, KeyStore, boolean)}
     * to keep building the chain of certs until there is not a signing certificate - the
     * cert is self signed. If the signing cert isn't found in keyStore it will look in
     * the caKeyStore. If not found there, it will throw a KeyStoreException.
     * 
     * @param keyStore The keyStore from which the cert chain will be built.
     * @param aliasName The certificate aliasName whose chain we want to find.
     * @param caKeyStore The keyStore of CA certs.
     * @param scanCA passed on to buildCertChain; not otherwise used.
     * @return Array of Certificate objects.
     * @exception KeyStoreException Thrown if there is a problem building 
     * the certificate chain.
     */  
    public static Certificate [] getCertificateChain(KeyStore keyStore,
        String aliasName, KeyStore caKeyStore, boolean scanCA) throws KeyStoreException
    {
        Certificate [] chain = null;
        ArrayList <Certificate> certs = new ArrayList<Certificate>();
        

        // first check if we can get chain directly, so
        // we don't have to go through expensive "recursive" logic
        // note this doesn't handle checking if the chain is a good chain (check signature)
        if (keyStore.containsAlias(aliasName) && 
                keyStore.isKeyEntry(aliasName))
        {
            // A key entry's stored chain is returned as is, without checking signatures or order.
            chain = keyStore.getCertificateChain(aliasName);
        } 
        
        if (chain != null)
        {
            return chain;
        }
        
        // For a trusted certificate entry the chain is rebuilt: this cert first, then whatever
        // buildCertChain appends. buildCertChain adds a self-signed cert itself, so it is not
        // added here too.
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(aliasName);
        if (!isCertificateSelfSigned(cert))
        {
            certs.add(cert);
        }

        buildCertChain(cert, certs, keyStore, caKeyStore, scanCA);  

        // Copied into a Certificate array in list order, so element 0 is the alias's own cert.
        Object[] objs = certs.toArray();

        chain = new Certificate[objs.length];
        for (int i=0; i<objs.length; i++)
        {
            chain[i] = (Certificate) objs[i];
        }
        
        return chain;
        
    } // getCertificateChain (KeyStore, String, KeyStore, boolean)
    
    /**
     * <p>Determine if a cert is self-signed. 
     * @param cert The cert to interrogate
     * @return true if it IS self-signed, false if not.
     */
    public static boolean isCertificateSelfSigned(X509Certificate cert)
    {
        X500Principal    certificateSubjectDN = cert.getSubjectX500Principal();
        X500Principal certificateIssuerDN = cert.getIssuerX500Principal();
        
        // Uses the same DN test as buildCertChain, so the two agree on where a chain ends.
        return certificateSubjectDN.equals(certificateIssuerDN);

    } // isCertificateSelfSigned(X509Certificate)
    
    /**
     * <p>Checks the certificate chain of aliasName in the key store for certificates
     * that have already expired. Each expired certificate is logged at error level.
     * 
     * @param keyStore KeyStore to be checked (JKS or PKCS12 file).
     * @param aliasName alias name in keystore to check, null = only entry in keystore
     * @param keyStoreFileName The file name for this keystore, for logging. May
     * not be empty or null.
     * @return True if a cert in the chain has expired.
     * @exception KeyStoreException if the key store is empty, or the cert
     * can't be found.
     */
    public static boolean isCertExpired(KeyStore keyStore,
                                        String aliasName,
                                        String keyStoreFileName)
        throws KeyStoreException
    {
        // Same CA store handling as logCertExpirationWarning: a load failure leaves it null.
        String caKeyStoreFilename = getCAKeyStoreFilename();
        
        // caKeyStore may be null if it couldn't be loaded
        KeyStore caKeyStore = null;
        
        try
        {    
            caKeyStore =
                loadKS(caKeyStoreFilename,
                        "changeit".toCharArray(),
                        0,
                        false);
        }
        catch (Exception foo)
        {
            // do nothing, ignore error
            // caKeyStore will still be null
        }
            
        // -1 selects expired-only mode: no warning date, so certs expiring soon do not count.
        return checkChain(keyStore, aliasName, keyStoreFileName, caKeyStore, -1);

    } // isCertExpired (KeyStore, String, String)
    
    /**
     * <p> This method loads the key store and, if warnAboutExpiration is true and
     * warnDays is greater than 0, logs certificates that are going to expire within
     * warnDays. A negative warnDays is reset to 14.
     * 
     *  @param keyStoreFileName   The absolute file path name of the KeyStore to check.
     *  @param keyStorePw         The password for the key store of keystoreFileName.
     *  @param warnDays           The number of days prior to certificate 
     *                            expiration to log a warning message.
     *  @param warnAboutExpiration This specifies whether or not to log if there are expiring certificates
     *  
     *  @return The loaded KeyStore Object.
     *  
     *  @throws KeyStoreException if the keystore does not exist or can't be loaded
     *                            (file not found, invalid password, 
     *                             keystore type is invalid or not supported),
     *                            or if the keyStoreFileName or keyStorePw is null or an
     *                            empty string.
     */
    private static KeyStore loadKS(final String keyStoreFileName,
                                   final char [] keyStorePw,
                                   final int warnDays,
                                   final boolean warnAboutExpiration)
        throws IllegalArgumentException, KeyStoreException 
    {
        int count = 0;
        InputStream is = null;
        KeyStore keyStore = null;
        String keyStoreType;
        
        // count stays 0 unless expiration warnings were asked for, which skips the check in
        // finally.
        if (warnAboutExpiration)
        {
            count = warnDays;
            // Only negative values are reset; 0 stays 0 and disables the warning.
            if (count < 0)
            {
                logger.warn("CertificateUtils.loadKS(): warnAboutExpiration less than 0; reset to 14");
                // Same value as DAYS_ADVANCE_NOTICE_FOR_CERT_EXPIRATION, written literally.
                count = 14;     // for a going-away warning
            }
        }

        try 
        {
            // Inside the try, so this IllegalArgumentException is caught below and reaches the
            // caller as a KeyStoreException.
            if (keyStoreFileName == null || keyStoreFileName.equals(""))
            {
                throw new IllegalArgumentException("Key store file name can't be null or empty.");
            }
            if (keyStorePw == null || keyStorePw.length == 0)
            {
                throw new IllegalArgumentException("Key store password can't be null or empty.");
            }

            is = new FileInputStream (keyStoreFileName);
            
            // choose the key store type from the file extension,
            // otherwise from configuration
            if (keyStoreFileName.toLowerCase().endsWith(".jks"))
            {
                // The extension test is case-insensitive: "store.JKS" is JKS, and "id.P12" or
                // "id.pkcs12" below is PKCS12.
                keyStoreType = KS_DEFAULT_TYPE;
            }
            else if ((keyStoreFileName.toLowerCase().endsWith(".p12")) ||
                      (keyStoreFileName.toLowerCase().endsWith(".pkcs12")))
            {
                keyStoreType = "PKCS12";
            }
            else
            {
                // Any other extension uses the configured type, or JKS if none is configured.
                keyStoreType = EsecConfig.getString("esec.crypto.pki.keystore.default_type", KS_DEFAULT_TYPE);
            }
            
            logger.debug("Established " + keyStoreType + " InputStream with " + keyStoreFileName);
            
            // An unsupported type throws KeyStoreException here, which is wrapped like every other
            // failure.
            keyStore = KeyStore.getInstance(keyStoreType);
            logger.debug("Created " + keyStoreType + " KeyStore Object.");
            
            // password cannot be empty string or null

            keyStore.load (is, keyStorePw);
            logger.debug("Loaded " + keyStoreType + " keystore file, " + keyStoreFileName + ".");
            
        } // try
        catch (Exception e)
        {
            // Every failure, including bad arguments, unknown type, wrong password or missing
            // file, becomes one KeyStoreException with the cause kept.
            logger.fatal("Caught " + e.getClass().getName()
                + " while loading key store file " + keyStoreFileName, e);
            // for configurers, the response is or should be likely the same
            // "check your file / password / type"
            throw new KeyStoreException("Failed to load keystore file " + keyStoreFileName, e);
        }
        finally
        {
            // Runs on failure too; a store whose load threw is not null, but its expiration check
            // then fails in init and is only logged.
            if (is != null)
            {
                try 
                { 
                    is.close(); 
                    
                    // log after closing; don't really want to be loading a log file 
                    // in the middle of trying to load the key store!
                    if (warnAboutExpiration && count > 0 && keyStore != null)
                    {
                        // A null alias requires a single-entry store; otherwise the
                        // KeyStoreException is caught below and logged at info, and the load still
                        // succeeds.
                        logCertExpirationWarning (keyStore, null, keyStoreFileName, count);
                    }
                }
                catch (IOException foo2)
                { 
                    // pretty unlikely to come into play
                    // ignore it
                    logger.debug("Ignoring caught unexpected IOException", foo2);
                } 
                catch (KeyStoreException foo3)
                { 
                    // the expiration check failed; the key store itself is loaded
                    logger.info("Ignoring caught KeyStoreException.", foo3);
                }
            } // make sure we close resources
                
        } // all-purpose exiting from the method
            
        // Reached only when loading succeeded; every failure leaves through the rethrow above.
        return keyStore;
    } // loadKS
    
    /**
     * <P>This method finds the certificate associated with the aliasName and
     * checks the certificates of its chain for expiration.
     * A daysAdvanceNotice of -1 checks only for already expired certificates.
     * If the cert for the alias name cannot be found, a KeyStoreException 
     * will be thrown.
     *
     */    
    private static boolean checkChain(KeyStore keyStore,
                                      String aliasName,
                                      String keyStoreFileName,
                                      KeyStore caKeyStore,
                                      int daysAdvanceNotice)
        throws KeyStoreException
    {
        Date warningDate = null;
        
        boolean checkingFuture = true;
        
        // Only exactly -1 selects expired-only mode; the public wrappers otherwise pass a positive
        // day count.
        if (daysAdvanceNotice == -1)
            checkingFuture = false; 
        
        // Fails with KeyStoreException for an empty store, a missing alias or no cert, before any
        // dates are computed.
        Certificate cert = init(keyStore, aliasName, keyStoreFileName);
        
        //initialize variables and
        //get today's date
        boolean expiredCert = false;
        Calendar nowCal = Calendar.getInstance();
        
        // Captured before the calendar is moved forward, so nowDate stays the current time.
        Date nowDate = nowCal.getTime();

        if (checkingFuture)
        {
            // Adding 14 days at 20:00 on 25 March gives 20:00 on 8 April; the month rollover is
            // handled by Calendar.
            nowCal.add(Calendar.DAY_OF_MONTH, daysAdvanceNotice);
        
            //set warningDate to the current date PLUS the daysAdvanceNotice
            
            warningDate = nowCal.getTime();
        }
        
        Certificate[] certs = null;
        
        try
        {
            // If the chain can't be built, only the alias's own cert is checked, and the failure
            // is logged at debug level only. Without an alias, init found the store's only entry.
            certs = getCertificateChain(keyStore,
                (aliasName == null) ? keyStore.getCertificateAlias(cert) : aliasName, caKeyStore, false);
        }
        catch (Exception e)
        {
            logger.debug("Caught exception while trying to get cert chain alias "
                                + aliasName, e);
            // build a basic return
            certs = new Certificate[1];
            certs[0] = cert;
        }
        //put more information in the error message for the expiration date
        //call out the specifics of the error message with the
        //subject DN of the cert IF the cert is in the chain,
        //not the entire chain
        for (int i = 0; i < certs.length; i++)
        {
            // Assumes X.509 certs, as every chain built here holds.
            X509Certificate nextCert = (X509Certificate) certs[i];
            String subjectDN = nextCert.getSubjectDN().getName();
            Date expDate = nextCert.getNotAfter();
    
            logger.debug("Cert '" + subjectDN + "' expires on: " + expDate);
            
            // certificate expired
            if (nowDate.after(expDate))
            {
                // Counts as expired only when now is strictly after notAfter.
                if (checkingFuture)
                {
                    logger.error("Certificate '" + subjectDN + 
                        "' has ALREADY EXPIRED! Cert serial # is: " + 
                        nextCert.getSerialNumber());
                }
                else
                {
                    logger.error("Certificate '" + subjectDN + 
                        "' has expired. Cert serial # is: " + 
                        nextCert.getSerialNumber());
                }
                expiredCert = true;
            }
            else if (warningDate != null)
            {
                //certificate going to expire soon
                if (warningDate.after(expDate))
                {
                    // Warns when notAfter falls before warningDate; with 14 days' notice, a cert
                    // expiring in 10 days warns and one in 20 does not.
                    logger.warn("Certificate '" + subjectDN + 
                        "' expires soon (in less than " + daysAdvanceNotice
                        + " days); expires on: " + expDate);
                    logger.info("Certificate serial # of expiring cert is: " 
                        + nextCert.getSerialNumber()); 
                    // An expiring cert sets the same flag as an expired one, so the result alone
                    // can't tell them apart.
                    expiredCert = true;               
                }
            }
        }

        // The loop never stops early, so every cert in the chain gets logged before the result is
        // returned.
        return expiredCert;
        
    } // checkChain
} // CertificateUtils
