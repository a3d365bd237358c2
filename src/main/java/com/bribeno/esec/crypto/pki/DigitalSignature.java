package com.bribeno.esec.crypto.pki;

import com.bribeno.esec.EsecConfig;
import com.bribeno.esec.crypto.pvt.EsecLogger;
import com.bribeno.esec.crypto.pvt.ProviderInit;
import com.bribeno.esec.crypto.pvt.SecrecyUtils;
import com.bribeno.esec.util.BASE64Decoder;
import com.bribeno.esec.util.BASE64Encoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Signs and verifies data with key pairs held in a Java keystore. The signature
 * algorithm is read from the property <code>esec.crypto.pki.dsig_alg</code>
 * (default <code>SHA1withRSA</code>). Optionally, the certificate chain of the
 * verifying alias is validated against a CA keystore.
 * <p>
 * Basic usage:
 * <pre>
 *    DigitalSignature dsig = new DigitalSignature(ksFilename, ksPwd);
 *    String signatureB64 = dsig.sign(dataToSign, alias, keyPwd);
 *    boolean sigOk = dsig.verify(alias, signatureB64, dataToSign);
 * </pre>
 */
public class DigitalSignature {

   /**
    * Loads the signing/verifying keystore and, if requested, the CA keystore used
    * for certificate path validation.
    * @param ksFilename_ Path of the keystore holding the key pairs.
    * @param ksPwd_ The keystore password.
    * @param validateCertChains_ True to validate certificate chains on verify.
    * @param caKeyStoreFname_ Path of the CA keystore; required if <code>validateCertChains_</code> is true.
    * @param caKeyStorePwd_ Password of the CA keystore; required if <code>validateCertChains_</code> is true.
    * @throws DigitalSignatureException If any keystore can't be loaded or an argument is invalid.
    */
   public DigitalSignature(String ksFilename_, char[] ksPwd_, boolean validateCertChains_, 
                           String caKeyStoreFname_, String caKeyStorePwd_) 
      throws Error, DigitalSignatureException
   {
      // Don't recreate provider unless we absolutely have to!
      synchronized (syncLock) {
         if (!INITIALIZED) {
            String cryptoProvider = 
               EsecConfig.getString(JCE_PKI_PROVIDER, "SunJCE");
            if (null == ProviderInit.addProvider(cryptoProvider)) {
               // Fail hard because this app can't run without the provider.
               String msg = "Unable to load JCE provider " + cryptoProvider + 
                            " specified by property " + JCE_PKI_PROVIDER;
               logger.fatal(msg);
               throw new Error(msg);
            }
            INITIALIZED = true;
         }
      }

      try {
         if (validateCertChains_) {
            // User wants to perform certification path validation, so we
            // need a keystore for verifying the trust anchor of the path.
            if (caKeyStoreFname_ == null || caKeyStoreFname_.equals("")) {
               throw new IllegalArgumentException(
                     "caKeyStoreFname may not be null or empty when " +
               		"validateCertChains is true.");
            }
            if (caKeyStorePwd_ == null || caKeyStorePwd_.equals("")) {
               throw new IllegalArgumentException(
                     "caKeyStorePwd may not be null or empty when " +
               		"validateCertChains is true.");
            }
            caKs_ = CertificateUtils.loadKeyStore(caKeyStoreFname_, caKeyStorePwd_.toCharArray(), 0);
         }
         ks_ = CertificateUtils.loadKeyStore(ksFilename_, ksPwd_, warnAboutCertExpir_);
         this.ksFilename_ = ksFilename_;
         this.caKeyStoreFname_ = caKeyStoreFname_;
         this.caKeyStorePwd_ = caKeyStorePwd_;
         this.validateCertChains_ = validateCertChains_;
         pubKeyCache_ = new Hashtable<String, PublicKey>();
      }
      catch (Exception e) {
         String msg = "DigitalSignature CTOR failed; reason " + e.getMessage();
         logger.error(msg, e);
         throw new DigitalSignatureException(msg, e);
      }
   }

   /**
    * Constructor for either verify or sign operations by means of a public or private
    * key that resides in Java keystore, using the default CA keystore file. (See 
    * {@link #DigitalSignature(String, char[], boolean, String, String)} constructor
    * for explanation of arguments.)
    */
   public DigitalSignature(String ksFilename_, char[] pwd_, 
                           boolean validateCertChains_,
                           String caKeyStorePwd_) 
                           throws Error, DigitalSignatureException
   {
      this(ksFilename_, pwd_, validateCertChains_, 
            CertificateUtils.getCAKeyStoreFilename(), caKeyStorePwd_);
   }

   /**
    * Constructor for either verify or sign operations by means of a public or private
    * key that resides in Java keystore where certificate path validate is not needed.
    * This is equivalent to calling the following:
    * <br><code>DigitalSignature(ksFileName_, pwd_, false, null);</code>
    * @param ksFilename_ The fully qualified path to keystore that contains the certs.
    * @param pwd_ The keystore password.
    * @throws DigitalSignatureException
    */
   public DigitalSignature(String ksFilename_, char[] pwd_) 
   throws Error, DigitalSignatureException 
   {
      this(ksFilename_, pwd_, false, null);
   }

   /**
    * Returns the fully-qualified path of the keystore associated 
    * with this instance. This is the same path given in the
    * constructor or last call to sign() and verify() method calls.
    * @return The associated keystore path.
    */
   public String getKeyStoreFilename()
   {
      return ksFilename_;
   }

   /**
    * Convenience method that signs with the private key of the given alias, using
    * the signature algorithm configured by property.
    * @param dataToSign_
    * @param alias_
    * @param pwd_ The password to the private key; it is overwritten after use.
    * @return The signature.
    * @throws KeyStoreException
    * @throws DigitalSignatureException If the key can't be retrieved or signing fails.
    */
   public byte[] sign(byte[] dataToSign_, String alias_, 
                       char[] pwd_) 
   throws KeyStoreException, DigitalSignatureException
   {
      PrivateKey privateKey = getKeyPair(alias_, pwd_).getPrivate();
      return DigitalSignature.sign(dataToSign_, privateKey,
                                   (KeyStore) null, null, null);
   }

   public String sign(String dataToSign_, String alias_, 
         char[] pwd_) 
   throws KeyStoreException, DigitalSignatureException
   {
      PrivateKey privateKey = getKeyPair(alias_, pwd_).getPrivate();
      return DigitalSignature.sign(dataToSign_, privateKey,
                                   (KeyStore) null, null, null);
   }

   public byte[] sign(byte[] dataToSign_, String ksFilename_, char[] ksPwd_,
                       String alias_, 
                       char[] pwd_) 
   throws KeyStoreException, DigitalSignatureException 
   {
      byte[] result = null;
      assert ks_ != null : "Key store ks_ should never be null.";
      if ((ks_ == null) || (ksFilename_ != null && !ksFilename_.equals(this.ksFilename_))) {
         // Either this is the first use of the signature method, or the keystore
         // path has changed.  Cache the new keystore.
         ks_ = CertificateUtils.loadKeyStore(ksFilename_, ksPwd_, warnAboutCertExpir_);
         this.ksFilename_ = ksFilename_;
         this.pubKeyCache_.clear();
      }
      PrivateKey key = getKeyPair(alias_, pwd_).getPrivate();
      result = sign(dataToSign_, key, ks_, alias_, ksFilename_);
      return result;
   }

   public String sign(String dataToSign_, String ksFilename_, char[] ksPwd_,
                       String alias_, 
                       char[] pwd_) 
   throws KeyStoreException, DigitalSignatureException
   {
      if ((ks_ == null) || (ksFilename_ != null && !ksFilename_.equals(this.ksFilename_))) {
         // Either this is the first use of the signature method, or the keystore
         // path has changed.  Cache the new keystore.
         ks_ = CertificateUtils.loadKeyStore(ksFilename_, ksPwd_, warnAboutCertExpir_);
         this.ksFilename_ = ksFilename_;
         this.pubKeyCache_.clear();
      }
      PrivateKey key = getKeyPair(alias_, pwd_).getPrivate();
      return sign(dataToSign_, key, ks_, alias_, ksFilename_);
   }

   /** 
    * Generates a digital signature from binary data with the given private key.
    * @return The signature bytes.
    * @throws DigitalSignatureException Wraps any error, including a <code>null</code>
    * private key.
    */
   public static byte[] sign(byte[] dsigBytes, PrivateKey privateKey) 
   throws DigitalSignatureException
   {
      byte[] outBytes = null;
      try {
         if (privateKey == null) {
            throw new IllegalArgumentException("Private key may not be null!");
         }
         outBytes = DigitalSignature.sign(dsigBytes, privateKey, 
                                          (KeyStore) null, null, null);
      }
      catch (Exception e) {
         String msg = "Caught " + e.getClass().getName();
         logger.error(msg, e);
         throw new DigitalSignatureException(msg, e);
      }
      return outBytes;
   }

   /**
    * Generates a digital signature from a string (UTF-8 encoded).
    * @return The signature as a Base 64 encoded string.
    */
   public static String sign(String dsigString, PrivateKey privateKey)
   throws DigitalSignatureException 
   {
      return DigitalSignature.sign(dsigString, privateKey, 
                                   (KeyStore) null, null, null);
   }

   /** Signs the UTF-8 bytes of a string and returns the Base 64 encoded signature,
    * or null if UTF-8 is unavailable. **/
   private static String sign(String dsigString, PrivateKey privateKey_, 
                              KeyStore keyStore_, String alias_, 
                              String ksFilename_) 
   throws DigitalSignatureException
   {
      String outStr = null;
      try {
         return BASE64Encoder.encode(sign(dsigString.getBytes("UTF8"), 
                                          privateKey_,
                                          keyStore_,
                                          alias_,
                                          ksFilename_));
      }
      catch (UnsupportedEncodingException e) {
         logger.error("Caught UnsupportedEncodingException (should never happen); ignored", e);
      }
      return outStr;
   }

   /** <p>Generates a digital signature from binary data.</p>
    * @param dsigBytes The data to be signed.
    * @param privateKey The private key to use in signature generation.
    * @param keyStore_ Keystore holding the certificate of <code>alias_</code>; used for
    * the expiration check.
    * @param alias_ Alias of the signer's certificate; used for the expiration check.
    * @param ksFilename_ If non-<code>null</code> and {@link #setFailSigningIfExpired(boolean)}
    * has been set to true, the certificate of the given alias is checked for expiration.
    * @return A byte buffer containing the generated signature.
    * @throws DigitalSignatureException If any other error occurs, including a
    * <code>null</code> private key.
    * @throws CertificateExpiredException If the signer's certificate has expired and
    * the expiration check is enabled as described above.
    */
   private static byte[] sign(byte[] dsigBytes, PrivateKey privateKey,
                             KeyStore keyStore_, String alias_, String ksFilename_) 
   throws DigitalSignatureException, CertificateExpiredException
   {
      Signature sig = null;
      byte[] outBytes = null;
      try {
         if (privateKey == null) {
            throw new IllegalArgumentException("Private key may not be null!");
         }
         if (ksFilename_ != null && DigitalSignature.failSigning) {
            // Only verify expiration here if the user wants strict expiration checking.
            if (CertificateUtils.isCertExpired(keyStore_, alias_, ksFilename_)) {
               throw new CertificateExpiredException("A certificate in the certificate chain has expired.");
            }
         }
         sig = Signature.getInstance(EsecConfig.getString(DSIG_ALG, "SHA1withRSA"));
         sig.initSign(privateKey);
         sig.update(dsigBytes);
         outBytes = sig.sign();
      }
      catch (CertificateExpiredException e) {
         throw e;
      }
      catch (Exception e) {
         String msg = "Caught " + e.getClass().getName();
         if (e instanceof NoSuchAlgorithmException) {
            msg += " (Likely a provider configuration error.)";
         }
         logger.error(msg, e);
         throw new DigitalSignatureException(msg, e);
      }
      return outBytes;
   }

   /** Convenience method. Uses a public key to verify a supplied signature
    * belonging to it's counter party. This method extracts the public key
    * from the keystore identified by the <code>alias_</code> argument.
    * @returns <code>True</code> if the signature is valid, otherwise
    * <code>false</code>. 
    */
   public boolean verify(String alias_, byte[] signature_, 
                         byte[] dataToVerify_) 
   throws KeyStoreException, DigitalSignatureException 
   {
      KeyPair keyPair = getKeyPair(alias_, null);
      validateCertChain(alias_);
      return verify(keyPair.getPublic(), signature_, dataToVerify_);
   }

   /** Convenience method. Uses a public key to verify a supplied signature
    * belonging to it's counter party. This method extracts the public key
    * from the keystore identified by the <code>alias_</code> argument. It
    * also base64-decodes the signature and encodes the data to byte array. 
    * @returns <code>True</code> if the signature is valid, otherwise
    * <code>false</code>. 
    */
   public boolean verify(String alias_, String signature_, 
                         String dataToVerify_) 
   throws KeyStoreException, DigitalSignatureException 
   {
      KeyPair keyPair = getKeyPair(alias_, null);
      validateCertChain(alias_);
      return verify(keyPair.getPublic(), signature_, dataToVerify_);
   }

   /** Version that allows the caller to specify the keystore holding the
    * public key used to verify the signature. The keystore is reloaded if its
    * path differs from the current one.
    * @throws DigitalSignatureException If the key can't be retrieved.
    * @throws KeyStoreException If an error occurs accessing the keystore or the
    * certificate chain fails validation.
    */
   public boolean verify(String ksFilename_, String alias_, 
                         char[] ksPwd_, byte[] signature_, 
                         byte[] dataToVerify_) 
   throws KeyStoreException, DigitalSignatureException 
   {
      // We may have to recache the new keystore.  This logic is identical to sign().
      if (ks_ == null || (ks_ != null && ksFilename_ != null && !ksFilename_.equals(this.ksFilename_))) {
         ks_ = CertificateUtils.loadKeyStore(ksFilename_, ksPwd_, warnAboutCertExpir_);
         this.ksFilename_ = ksFilename_;
         this.pubKeyCache_.clear(); // Invalidate whatever may be cached from previous keystore.
      }
      KeyPair keyPair = getKeyPair(alias_, null);
      validateCertChain(alias_);
      return verify(keyPair.getPublic(), signature_, dataToVerify_);
   }

   /** Version that allows the caller to specify the keystore holding the
    * public key used to verify the signature. The keystore is reloaded if its
    * path differs from the current one.
    * @throws DigitalSignatureException If the key can't be retrieved.
    * @throws KeyStoreException If an error occurs accessing the keystore or the
    * certificate chain fails validation.
    */
   public boolean verify(String ksFilename_, String alias_, 
                         char[] ksPwd_, String signature_, 
                         String dataToVerify_) 
   throws KeyStoreException, DigitalSignatureException 
   {
      // We may have to recache the new keystore.  This logic is identical to sign(String ...).
      if (ks_ == null || (ks_ != null && ksFilename_ != null && !ksFilename_.equals(this.ksFilename_))) {
         ks_ = CertificateUtils.loadKeyStore(ksFilename_, ksPwd_, warnAboutCertExpir_);
         this.ksFilename_ = ksFilename_;
         this.pubKeyCache_.clear(); // Invalidate whatever may be cached from previous keystore.
      }
      KeyPair keyPair = getKeyPair(alias_, null);
      validateCertChain(alias_);
      return verify(keyPair.getPublic(), signature_, dataToVerify_);
   }

   /**
    * Verifies a signature using the public key provided. Use this method if the
    * signer provides you his public key directly.
    * <br>NOTE: The data to be verified must match exactly the data being
    * signed. Subtle errors such as incorrect encoding algorithm and extra white
    * space will cause verification failures.
    * @param key
    * @param signature_
    * @param dataToVerify_
    * @return Returns <CODE>true</CODE> if the signature matches, otherwise
    * <CODE>false</CODE>, also when a security exception occurs.
    */
   public static boolean verify(PublicKey key, byte[] signature_, 
                                byte[] dataToVerify_)
   {
      boolean result = false;
      Signature sig = null;
      try {
         sig = Signature.getInstance(EsecConfig.getString(DSIG_ALG, "SHA1withRSA"));
         sig.initVerify(key);
         sig.update(dataToVerify_);
         result = sig.verify(signature_);
      }
      catch (NoSuchAlgorithmException e) {
         logger.error("Caught NoSuchAlgorithmException (configuration error?)", e);
      }
      catch (SignatureException e) {
         logger.error("Caught SignatureException", e);
      }
      catch (InvalidKeyException e) {
         logger.error("Caught InvalidKeyException", e);
      }
      return result;
   }

   public static boolean verify(PublicKey key, String signature_,
                                String dataToVerify_)
   {
      try {
         return verify(key, BASE64Decoder.decodeBuffer(signature_), 
               dataToVerify_.getBytes("UTF8"));
      }
      catch (UnsupportedEncodingException e) {
         logger.error("Should not happen; can't find UTF-8 encoding!", e);
      }
      return false;
   }

   /** Sets whether signing fails when the signer's certificate has expired. This
    * is a class-wide setting.
    * @param setting <CODE>True</CODE> if you want any sign() method that takes a keystore
    * filename to fail if a certificate is expired. Defaults to <CODE>false</CODE>.
    */
   public void setFailSigningIfExpired(boolean setting) 
   {
      failSigning = setting;
   }

   /** Returns the certificate expiration check policy for sign() method calls. 
    * @see #setFailSigningIfExpired(boolean)
    * @return <CODE>True</CODE> if an expired certificate makes signing throw
    * {@link CertificateExpiredException}.
    */
   public boolean getFailSigningIfExpired() 
   {
      return failSigning;
   }

   /** Sets the number of days before expiration at which a warning should be issued
    * when a keystore is loaded. Default value is zero (0) days.
    * @param daysFromNow_ Number of days; a negative value is replaced by 14.
    */
   public static void setExpirationCheck(int daysFromNow_) 
   {
      if (daysFromNow_ < 0) {
         logger.error("DigitalSignature.setExpirationCheck(): Days must be > 0. " +
               "Negative value ignored and value reset to 14 days. Use 0 if " +
         "you wish to disable check.");
         daysFromNow_ = 14;
      }
      warnAboutCertExpir_ = daysFromNow_;
   }

   /** Returns the threshold for which a warning should be issued whenever a certificate is about to expire.
    * @see #setExpirationCheck(int)
    */
   public static int getExpirationCheck() 
   {
      return warnAboutCertExpir_;
   }

   // --------------------------------------- Private Methods ---------------------------------------

   /** Retrieves the public/private KeyPair for the alias from the keystore. If
    * <code>pwd</code> is null, only the public key is returned, from the cache when
    * available. Public keys are cached; the password is overwritten afterwards.
    * @param alias
    * @param pwd
    * @return The (public/private) keypair.
    * @throws DigitalSignatureException Any error in this scope is wrapped in this 
    * exception, including an empty alias.
    */
   private KeyPair getKeyPair(String alias, char[] pwd) 
   throws DigitalSignatureException
   {
      KeyPair keyPair = null;
      PrivateKey privateKey = null;
      PublicKey publicKey = null;
      try {
         if (alias == null || alias.equals("")) {
            throw new IllegalArgumentException("Key store alias name can't be null or empty.");
         }
         // If caller wants the public key then either retrieve cached value or else
         // get it from the supplied keystore.
         if (pwd == null && this.pubKeyCache_.containsKey(alias)) {
            return new KeyPair(pubKeyCache_.get(alias), (PrivateKey) null);
         }
         if (!ks_.containsAlias(alias)) {
            throw new Exception("Can't find keystore alias " + alias + " in keystore file " + ksFilename_);
         }
         if (pwd != null) {
            privateKey = ((PrivateKey) ks_.getKey(alias, pwd));
            if (privateKey == null) {
               throw new Exception("Private key requested for alias '" + alias + "' in keystore file '" + 
                     ksFilename_ + "' not found because either alias was not found or alias did not refer to a key entry.");
            }
         }
         publicKey = ks_.getCertificate(alias).getPublicKey();
         if (publicKey != null) {
            this.pubKeyCache_.put(alias, publicKey);
         }
         keyPair = new KeyPair(publicKey, privateKey);
      }
      catch (Exception e) {
         String msg = "Failed to retrieve key pair from keystore " + ksFilename_ +
                      " for alias " + alias;
         logger.fatal(msg, e);
         throw new DigitalSignatureException(msg, e);
      }
      finally {
         SecrecyUtils.overwriteSecret(pwd);
      }
      return keyPair;
   }

   private void validateCertChain(String alias) throws KeyStoreException
   {
      if (!validateCertChains_) {
         return; // Trust engine is inactive
      }
      try {
         // Only the certificate path of the alias is validated here against the
         // local CA keystore; no signature is checked.
         assert caKeyStorePwd_ != null : "Prog error in CTOR; caKeyStorePwd_ is null.";
         CertificateUtils.verifyCertificateChain(
            CertificateUtils.getCertPathForAlias(ks_, alias, caKs_), caKeyStoreFname_, caKeyStorePwd_, false);
      }
      catch (Exception e) {
         logger.warn("Caught exception " + e.getClass().getName(), e);
         throw new KeyStoreException("Validation of cert chain for alias " + alias + " failed!", e);
      }
   }

   // --------------------------------------- Instance Members --------------------------------------

   /** Keystore holding the certificates and keys with which to sign and verify. */
   private KeyStore ks_ = null;

   /** Truststore against which certificate chains are validated; null unless
    * chain validation was requested in the constructor.
    */
   private KeyStore caKs_ = null;

   /** Full path of the keystore held in <code>ks_</code>. */
   private String ksFilename_ = null;

   /** Cache of public keys by alias for the current keystore. */
   private Hashtable<String, PublicKey> pubKeyCache_ = null;

   /** Set to true if caller wants certificate path validation on verify. */
   private boolean validateCertChains_ = false;

   /** Path of the CA keystore held in <code>caKs_</code>. */
   private String caKeyStoreFname_ = null;

   /** The password to the CA keystore used for certificate path validation. */
   private String caKeyStorePwd_ = "changeit";

   // --------------------------------------- Class Members -----------------------------------------

   /** System-wide logger for all instances of this class. */
   private static Logger logger = EsecLogger.getLogger(DigitalSignature.class);

   private static Object syncLock = new Object();

   /** If <code>true</code>, signing with a keystore fails when the signer's certificate
    * has expired. Defaults to <code>false</code>.
    */
   private static boolean failSigning = false;

   /** Name of property that selects the signature algorithm. */
   private static final String DSIG_ALG = "esec.crypto.pki.dsig_alg";

   private static final String JCE_PKI_PROVIDER = "esec.crypto.pki.provider";

   /** Flag that indicates whether or not JCA provider has been configured. If it has not,
    * then it will be initialized when the first DigitalSignature CTOR executes. */
   private static boolean INITIALIZED = false;

   /**
    * The number of days for which a warning should be issued whenever a certificate is about to expire.
    * Defaults to 0. 
    * @see #setExpirationCheck(int)
    */
   private static int warnAboutCertExpir_ = 0;

   /** RCS tag. **/
   public static final transient String RCS_ID = "$Id: DigitalSignature.java,v 1.1 2013/08/30 15:10:13 jdev Exp $";

   // ----------------------------------------- Testing Only -----------------------------------------

   /**
    * Signs the given string with the given alias and verifies the result.
    */
   public static void main(String[] args)
   
   {
      String usage = "Usage: java " + DigitalSignature.class.getName() + 
                     " keyStoreFilename ksPassword ksAlias privKeyPwd string_to_sign";
      if (args.length != 5) {
         System.err.println("Invalid argument count.");
         System.err.println(usage);
         System.exit(2);
      }
      String ksFilename = args[0];
      String ksPwd = args[1];
      String alias = args[2];
      String keyPwd = args[3];
      String dataToSign = args[4];

      boolean result = false;
      String dsigString = null;
      DigitalSignature dsig = null;
      try {
         DigitalSignature.setExpirationCheck(7);
         dsig = new DigitalSignature(ksFilename, ksPwd.toCharArray());
         logger.debug("========== CTOR succeeded! ==========");

         dsigString = dsig.sign(dataToSign, alias, keyPwd.toCharArray());
         logger.info("Signature using alias " + alias + " succeeded!");
         System.out.println("Base64-encoded dsig = " + dsigString);

         // Verify the signature against the alias' own public key
         result = dsig.verify(alias, dsigString, dataToSign); 
         System.out.println("Signature result: " + result);
      }
      catch (Throwable e) {
         logger.fatal("Caught " + e.getClass().getName(), e);
         System.exit(1);
      }
      logger.info("Success!");
      System.exit(0);
   }

}
