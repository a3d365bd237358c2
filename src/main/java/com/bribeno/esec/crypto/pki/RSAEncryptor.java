/*
 * Loads a keystore, picks one alias in it and builds a single RSA OAEP Cipher that every encrypt
 * and decrypt call reinitialises, which is why those methods are synchronized. The constructor
 * resolves the alias in one of three ways: the one given, the one matching the keystore file's
 * base name, or the only alias present. It then rejects the entry if its certificate's RSA modulus
 * is below the configured minimum or the certificate has expired, each subject to a config flag.
 * Encryption uses a caller-supplied key or certificate, checks the UTF-8 plaintext against the
 * OAEP size bound, and returns Base64. Decryption uses the chosen alias's private key, unlocked
 * with a caller password.
 */
package com.bribeno.esec.crypto.pki;

import com.bribeno.esec.EsecConfig;
import com.bribeno.esec.crypto.pvt.EsecLogger;
import com.bribeno.esec.crypto.pvt.SecrecyUtils;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.log4j.Logger;

//	 --------------------------------------------------------------------------------
//	 RSAEncryptor(xform_, ksFileName_, password, ksAlias_, provider) - CTOR
//	 --------------------------------------------------------------------------------
//
//   This form of the class constructor allows a specific cipher transformation to
//   be specified.  However, MUST be RSA cipher: "OAEP" padding MUST be used.
//   Example: "RSA/ECB/OAEPWithSHA256AndMGF1Padding".
//
//   Params:
//     xform_ - RSA cipher transformation.  MUST start with "RSA/ECB/OAEP".
//     ksFileName_ - Filename pointing to a keystore
//     password - Keystore password; overwritten before the constructor returns
//     ksAlias_ - Optional -- specifies which entry (private key /
//                cert pair) within a keystore to use.  If omitted, then
//                alias will be derived from keystore filename, or taken from
//                the keystore if it holds a single alias.
//     provider - Optional JCE provider for the cipher
//
//   See:
//     KS_DEFAULT_TYPE
//     CIPHER_XFORM_DEFAULT
//     EsecConfig
//
public class RSAEncryptor
{

	public static final transient String RCS_ID = 
		"$Id: RSAEncryptor.java,v 1.2 2015/04/02 18:32:22 devuser Exp $";


	public RSAEncryptor( String xform_, 
						 String ksFileName_,
						 char[] password,
						 String ksAlias_,
						 Provider provider )
		throws PublicKeyEncryptionException
	{
		try {
			// Both limits are read from EsecConfig on every construction; a non-numeric
			// min_keysize makes parseInt throw NumberFormatException, which the catch below wraps
			// like any other failure.
			int minModulusSize = Integer.parseInt( EsecConfig.getString("esec.crypto.pki.rsa.min_keysize", "1024") );
			boolean throwErrorBelowMinKeySize = Boolean.parseBoolean( EsecConfig.getString("esec.crypto.pki.rsa.enforce_min_keysize", "true") );

			// A null transformation passes this test and is handed straight to Cipher.getInstance.
			if ( ( xform_ != null ) &&
				 ( ! xform_.startsWith("RSA/ECB/OAEP") ) ) {
				throw new IllegalArgumentException("Cipher transform MUST be RSA cipher and start with \"RSA/ECB/OAEP\". No other public key algorithms presently supported. Your cipher transform is: " + xform_);
			}

			// Loads the key store to get the keystore
			logger.debug("Loading keystore " + ksFileName_);
			ks_ = CertificateUtils.loadKeyStore( ksFileName_, password, 0 );
			this.ksFileName_ = ksFileName_;

			// With no alias given, guessAliasName tries the file's base name, then the keystore's
			// only alias; a null result means the keystore held several aliases.
			if ( ksAlias_ == null ) {
				// "alias" was not passed in -- guess it from the keystore filename
				this.ksAlias_ = RSAEncryptor.guessAliasName( this.ksFileName_, ks_ );
				logger.debug("RSAEncryptor CTOR *guessed* alias name of " + this.ksAlias_ + " for key store file " + this.ksFileName_ );

				if ( this.ksAlias_ == null ) {
					throw new KeyStoreException("RSAEncryptor CTOR can't guess alias name; must be specified.");
				}
			} else {
				this.ksAlias_ = ksAlias_;
			}


			logger.debug("Keystore file = " + this.ksFileName_ + ", alias = " + this.ksAlias_);

			// Needed even after guessing, because an empty keystore makes guessAliasName return
			// the base name without checking it.
			if ( ! ks_.containsAlias(this.ksAlias_) ) {
				throw new CertificateException("Keystore file " + this.ksFileName_ + " does not contain certificate " +
											   "with alias " + this.ksAlias_);
			}
			
			// Check RSA modulus size
			X509Certificate cert = (X509Certificate) ks_.getCertificate(this.ksAlias_);
			// A certificate that is not X.509 or a key that is not RSA fails these casts with
			// ClassCastException, which the catch below wraps.
			java.security.interfaces.RSAPublicKey pubKey = (java.security.interfaces.RSAPublicKey) cert.getPublicKey();

			int bitLen = pubKey.getModulus().bitLength();
			// Example: with the default minimum of 1024, a 2048-bit modulus passes, while a
			// 512-bit one throws when enforce_min_keysize is true and only logs a warning when it
			// is false.
			if ( bitLen < minModulusSize ) {
				String s = "RSA modulus size too small. Min size is " + minModulusSize + " bits. Keysize for alias " + this.ksAlias_ + " only " + bitLen + " bits.";

				if ( throwErrorBelowMinKeySize ) {
					logger.error(s);
					throw new java.lang.SecurityException(s);
				} else {
					logger.warn(s);
				}
			}

			// Check cert expiration
			boolean expired = CertificateUtils.logCertExpirationWarning(ks_, this.ksAlias_, this.ksFileName_, 30);

			boolean disallowExpired = Boolean.parseBoolean( EsecConfig.getString("esec.crypto.pki.rsa.error_if_cert_expired", "true") );

			// The expiry result only blocks construction when error_if_cert_expired is true, its
			// default; otherwise an expired certificate is still accepted.
			if ( expired && disallowExpired ) {
				String s = "Can't use expired cert; key store file: " + this.ksFileName_ + ", alias: " + this.ksAlias_;
				logger.error(s);
				throw new java.lang.SecurityException(s);
			}
			
			// Without a provider, Cipher.getInstance picks the first installed provider that
			// supports the transformation.
			if ( provider != null ) {
				this.pubKeyCipher_ = javax.crypto.Cipher.getInstance(xform_, provider);
			} else {
				this.pubKeyCipher_ = javax.crypto.Cipher.getInstance(xform_);
			}
			
			// Assigned only after every check has passed, so a constructed object always holds a
			// transformation that Cipher accepted.
			this.xform_ = xform_;
			
        } catch (Exception e) {
            // Every failure above, including both SecurityExceptions, leaves the constructor as a
            // PublicKeyEncryptionException with the original as cause; the finally block wipes
            // password on success and failure alike.
            String msg = "Failed to encrypt; reason: " + e.getMessage();
            logger.error(msg,e);
            throw new PublicKeyEncryptionException(msg, e);
        } finally {
			// Scrub / destroy / wipe the password from memory.
			SecrecyUtils.overwriteSecret(password);
		}
	}


	public RSAEncryptor( String xform, 
						 String ksFileName,
						 char[] password )
		throws PublicKeyEncryptionException
	{
		// A null alias makes the main constructor guess it, and a null provider selects the
		// default provider lookup.
		this( xform, ksFileName, password, null, null );
	}
	

	public RSAEncryptor( String ksFileName,
						 char[] password )
		throws PublicKeyEncryptionException
	{
		// The transformation comes from the esec.crypto.pki.rsa.transformation setting, falling
		// back to SHA-1 OAEP.
		this( EsecConfig.getString(RSA_XFORM_PROP, CIPHER_XFORM_DEFAULT),
			  ksFileName,
			  password );
	}
	


	public String getCipherTransformation()
	{
		return xform_;

	}		


	public String getKeyStoreFilename()
	{
		return ksFileName_;
	}



	public String getKeyStoreType()
	{
		return ks_.getType();

	}


	public String getKeyStoreAlias()
	{
		return ksAlias_;
	}



	public java.util.Enumeration<String> getAllKeyStoreAliases()
	{
		try {
			// Returns null instead of throwing when the keystore raises KeyStoreException.
			return ks_.aliases();
		} catch ( KeyStoreException e ) {
			return null;
		}
	}


	public boolean keyStoreContainsAlias( String alias )
	{
		try {
			// A KeyStoreException is reported as false, the same as a missing alias.
			return ks_.containsAlias(alias);
		} catch ( KeyStoreException e ) {
			return false;
		}
	}



	/**
	 * Any alias in the keystore may be named, not just the one chosen at construction. A missing
	 * certificate throws CertificateException; if the keystore raises KeyStoreException instead,
	 * null is returned.
	 */
	public java.security.PublicKey getPublicKey( String alias )
		throws java.security.cert.CertificateException
	{
		java.security.PublicKey pubKey = null;

		try {
			java.security.cert.Certificate cert = ks_.getCertificate( alias );
			if (cert != null) {
				pubKey = cert.getPublicKey();
			}
			if (pubKey == null) {
				throw new java.security.cert.CertificateException("Alias name " + alias + " not in keystore file " + ksFileName_);
			}
		} catch ( KeyStoreException e ) {
		}

		return pubKey;
	}


	/**
	 * The shared cipher is initialised with the given key on each call, so synchronization keeps
	 * another thread from reinitialising it between init and doFinal.
	 */
	public synchronized String encrypt( String data, PublicKey pubKey )
		throws PublicKeyEncryptionException
	{
        try {
			this.pubKeyCipher_.init(javax.crypto.Cipher.ENCRYPT_MODE, pubKey);

			byte[] dataBytes = null;
			try { dataBytes = data.getBytes("UTF8"); } catch ( java.io.UnsupportedEncodingException e ) {}
            
			// The bound depends on the transformation fixed at construction and on the modulus of
			// pubKey, not on the keystore's own key.
			checkMaxLength(dataBytes.length, pubKey, getCipherTransformation() );

			// The Base64 string produced here is the input format decrypt expects.
			return com.bribeno.esec.util.BASE64Encoder.encode( this.pubKeyCipher_.doFinal(dataBytes) );
        } catch (Exception e) {
            String msg = "Failed to encrypt; reason: " + e.getMessage();
            logger.error(msg,e);
            throw new PublicKeyEncryptionException(msg, e);
        }
	}




	public synchronized String encrypt( String data, Certificate cert )
		throws PublicKeyEncryptionException
	{
        try {
			this.pubKeyCipher_.init(javax.crypto.Cipher.ENCRYPT_MODE, cert);

			byte[] dataBytes = null;
			try { dataBytes = data.getBytes("UTF8"); } catch ( java.io.UnsupportedEncodingException e ) {}
            
			// The length check uses the certificate's public key, so the same bound applies as
			// when encrypting with that key directly.
			checkMaxLength(dataBytes.length, cert.getPublicKey(), getCipherTransformation() );

			return com.bribeno.esec.util.BASE64Encoder.encode( this.pubKeyCipher_.doFinal(dataBytes) );
        } catch (Exception e) {
            String msg = "Failed to encrypt; reason: " + e.getMessage();
            logger.error(msg,e);
            throw new PublicKeyEncryptionException(msg, e);
        }
	}

	

	

	/**
	 * The password unlocks the private key of the alias chosen at construction, and may differ
	 * from the keystore password.
	 */
	public synchronized String decrypt( String data, char[] password )
		throws PublicKeyEncryptionException
	{
        try {
			PrivateKey privKey = getPrivateKey(password);

			this.pubKeyCipher_.init(javax.crypto.Cipher.DECRYPT_MODE, privKey );

			// Any Base64 or cipher failure, such as a wrong key or corrupt data, is wrapped as
			// PublicKeyEncryptionException.
			byte[] dataBytes = com.bribeno.esec.util.BASE64Decoder.decodeBuffer(data);
            
			try {
				return new String( this.pubKeyCipher_.doFinal(dataBytes), "UTF8" );
			} catch ( java.io.UnsupportedEncodingException e ) {
			}

			return null;
        } catch (Exception e) {
            String msg = "Failed to decrypt; reason: " + e.getMessage();
            logger.error(msg,e);
            throw new PublicKeyEncryptionException(msg, e);
        }
	}


	// @param password_ - PassPhrase For Private Key
	private PrivateKey getPrivateKey(char[] password_)
		throws UnrecoverableKeyException, NoSuchAlgorithmException
	{
		// A KeyStoreException is swallowed and null is returned.
		PrivateKey key = null;

		try {
			// An alias with no key entry gives null; an entry that is not a private key throws
			// ClassCastException, which decrypt's catch wraps.
			key = (PrivateKey) ks_.getKey(ksAlias_, password_);
		} catch ( KeyStoreException e ) {
		}

		return key;
	}




	/**
	 * Checks the OAEP limit of at most keyLen - 2*hLen - 2 octets, where hLen is the digest size
	 * in octets. Only the six listed transformations are checked; any other returns without a
	 * check.
	 */
	private static void checkMaxLength(int msgLen_, int keySize_, String xform_)
		throws PublicKeyEncryptionException
	{
		int hLen = 0;
		// Integer division, so a 2047-bit modulus counts as 255 octets.
		int keyLen = keySize_ / 8;   // key length in octets

		// Only used in the weak-padding warnings; it is the text after the last slash.
		String padScheme = xform_.substring( xform_.lastIndexOf('/') + 1 );

		if ( xform_.equals(CIPHER_XFORM_DEFAULT) ) {
			hLen = 20;   // 20 octets = 160 bits; size of SHA1 hash
		} else if ( xform_.equals("RSA/ECB/OAEPWithMD5AndMGF1Padding") ) {
			hLen = 16;   // 16 octets = 128 bits; size of MD5 hash
			logger.warn(padScheme + " is a relatively weak OAEP padding scheme.  Consider using OAEPWithSHA1AndMGF1Padding, OAEPWithSHA256AndMGF1Padding, OAEPWithSHA384AndMGF1Padding, or OAEPWithSHA512AndMGF1Padding.");
		} else if ( xform_.equals("RSA/ECB/OAEPWithSHA256AndMGF1Padding") ) {
			hLen = 32;   // 32 octets = 256 bits; size of SHA256 hash
		} else if ( xform_.equals("RSA/ECB/OAEPWithSHA384AndMGF1Padding") ) {
			hLen = 48;   // 48 octets = 384 bits; size of SHA384 hash
		} else if ( xform_.equals("RSA/ECB/OAEPWithSHA512AndMGF1Padding") ) {
			hLen = 64;   // 64 octets = 512 bits; size of SHA512 hash
		} else if (xform_.equals("RSA/ECB/OAEPWithMD2AndMGF1Padding")) {
			hLen = 16;   // 16 octets = 128 bits; size of MD2 hash
			logger.warn(padScheme + " is a relatively weak OAEP padding scheme.  Consider using OAEPWithSHA1AndMGF1Padding, OAEPWithSHA256AndMGF1Padding, OAEPWithSHA384AndMGF1Padding, or OAEPWithSHA512AndMGF1Padding.");
		} else {
			return;
		}

		// Example: a 2048-bit key gives keyLen 256. With SHA-1 the limit is 256 - 40 - 2 = 214
		// octets, and with SHA-256 it is 256 - 64 - 2 = 190. A 1024-bit key with SHA-512 gives 128
		// - 128 - 2 = -2, so every message, even an empty one, is rejected.
		int maxLen = keyLen - (2 * hLen) - 2;

		logger.debug("keyLen = " + keyLen + ", hLen = " + hLen);
		logger.debug("msgLen = " + msgLen_ + ", maxLen = " + maxLen);

		if ( msgLen_ > maxLen ) {
			throw new PublicKeyEncryptionException("Message length of " + 
												   msgLen_ + 
												   " octets exceeds " + 
												   "maximum length of " + 
												   maxLen + 
												   " octets when encrypting / " + 
												   "decrypting with cipher " + 
												   xform_ + 
												   " for current RSA key length (modulus " + 
												   "size)of " + 
												   (8 * keyLen) + 
												   " bits.");
		}
	}





	private static void checkMaxLength(int msgLen_, Key pubKey, String xform_)
		throws PublicKeyEncryptionException
	{
		// A null or non-RSA key skips the check, leaving any size error to the cipher itself.
		if ( (pubKey == null) || ( ! (pubKey instanceof java.security.interfaces.RSAKey) ) ) {
			return;
		}
		
		java.security.interfaces.RSAKey rsaKey = (java.security.interfaces.RSAKey) pubKey;
		int keyBitLen = rsaKey.getModulus().bitLength();
		
		logger.debug("RSA modulus size (in bits): " + keyBitLen);
		checkMaxLength(msgLen_, keyBitLen, xform_);
	}


	/**
	 * Gives the file name without its directory or extension, e.g. "/keys/server.jks" becomes
	 * "server". A name without a dot (past the directory part) is kept whole.
	 */
	private static String getBasename(String path_)
	{
		// Only the platform's file.separator counts as a directory break; when none is found,
		// slashIdx is -1 and the name starts at index 0.
		int slashIdx = path_.lastIndexOf( System.getProperty("file.separator", "/") );
		int dotIdx = path_.lastIndexOf(".");

		// A dot inside a directory name is ignored, e.g. "/keys.d/server" gives "server".
		if ( dotIdx == -1 || dotIdx < slashIdx ) {
			dotIdx = path_.length();
		}

		return path_.substring(slashIdx + 1, dotIdx);
	}
	
	

	/**
	 * Returns the base name if the keystore has that alias. Otherwise it returns the only alias
	 * when there is exactly one, null when there are several, and the unchecked base name when
	 * there are none.
	 */
	private static String guessAliasName(String ksFileName_, KeyStore ks_)
		throws KeyStoreException
	{
		int cnt = 0;

		String aliasName = getBasename(ksFileName_);

		if ( ks_.containsAlias(aliasName) ) {
			return aliasName;
		}

		// The loop leaves aliasName holding the last alias seen, which is the answer only when cnt
		// is 1.
		Enumeration aliases = ks_.aliases();
		while ( aliases.hasMoreElements() ) {
			cnt++;
			aliasName = (String) aliases.nextElement();
			logger.debug("Found alias " + aliasName + " in key store file " + ksFileName_);
		}

		if ( cnt > 1 ) {
			logger.error("Can't guess alias name from file or key store. Found " + cnt + " aliases in key store file " + ksFileName_ + ", so alias name must be specified.");
			return null;
		}
		
		return aliasName;
	}



	// Private data:
	private transient javax.crypto.Cipher pubKeyCipher_ = null;
	/**
	 * Loaded once in the constructor and read by every accessor and cipher method.
	 */
	private transient KeyStore ks_ = null;
	private String xform_ = null;
	private String ksFileName_ = null;  // Location of keystore file
	/**
	 * Fixed at construction; decrypt always uses this alias's private key.
	 */
	private String ksAlias_ = null;     // Name in file of keystore certificate / key pair


	// Constants	
	public static final String KS_DEFAULT_TYPE	  = "JKS";

	/**
	 * Used by the two-argument constructor when the config setting is absent, and treated by
	 * checkMaxLength as SHA-1 with a 20-octet hash.
	 */
	public static final String CIPHER_XFORM_DEFAULT	 = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
	private static final String RSA_XFORM_PROP	 = "esec.crypto.pki.rsa.transformation";

	/**
	 * Obtained through EsecLogger, which adds its console appender if no "com.bribeno.esec" logger
	 * exists yet.
	 */
	private static Logger logger = EsecLogger.getLogger( RSAEncryptor.class );
}
