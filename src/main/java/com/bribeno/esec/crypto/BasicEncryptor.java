package com.bribeno.esec.crypto;

import com.bribeno.esec.EsecConfig;
import com.bribeno.esec.crypto.pvt.EncryptionUtils;
import com.bribeno.esec.crypto.pvt.EsecLogger;
import com.bribeno.esec.crypto.pvt.EsecUtils;
import com.bribeno.esec.crypto.pvt.ProviderInit;
import com.bribeno.esec.crypto.pvt.SecrecyUtils;
import com.bribeno.esec.exception.BasicException;
import com.bribeno.esec.exception.BasicRuntimeException;
import com.bribeno.esec.util.BASE64Encoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class BasicEncryptor implements Encryptor
{
    public static final transient String RCS_ID = "$Id: BasicEncryptor.java,v 1.3 2015/04/02 18:29:06 devuser Exp $";

    private static final long serialVersionUID = 20051031L;

    private static Logger elog = EsecLogger.getLogger(BasicEncryptor.class);


    private static String NL = System.getProperty("line.separator", "\n");

    // cntr to keep track of initialization vectors used.
    private static int ivCntr = 0;
    
    public static boolean useConstructorIV = false;

    private static transient SecureRandom sprng = null;

    private static transient String dflt_message_digest_alg = null;

    private static transient String dflt_cipher_xform = null;

    private static transient String dflt_algorithm_provider = null;

    // defaults are read from the esec configuration
    static
    {
        dflt_message_digest_alg = EsecConfig.getString("esec.MD.algorithm");
        dflt_cipher_xform = EsecConfig.getString("esec.crypto.symmetric.transformation");
        dflt_algorithm_provider = EsecConfig.getString("esec.crypto.symmetric.provider");
    }

    private transient boolean micCheck;
    private Cipher cipher                 = null;
    private MessageDigest md              = null;
    private String message_digest_alg      = null;
    private String cipher_xform            = null;
    private String algorithm_provider      = null;
    private int key_size                   = 0;
    private byte[] nonce_value             = null;
    private byte[] iv_                      = null;
    private boolean useIV                  = true;
    // set by CryptoUtil for its own encryptor, so that one keeps the IV it was built with
    // while every other encryptor still takes a fresh IV for each encryption
    boolean keepConstructorIV              = false;
    private static transient int throttle = 0;

    /**
     *  Class constructor. Uses the configured default algorithms.
     */
    public BasicEncryptor()
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        // default construction; use configured algorithms
        this(dflt_message_digest_alg, dflt_cipher_xform, dflt_algorithm_provider);
    }

    /**
     *  Class constructor using the configured default algorithms and the given
     *  initialization vector.
     *
     *  @param iv    initialization vector to use; may be null
     */
    public BasicEncryptor(byte[] iv)
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        this(dflt_message_digest_alg, dflt_cipher_xform, dflt_algorithm_provider, iv);
    }

    /**
     *  Class constructor using the given cipher transformation and the
     *  configured default message digest algorithm and provider.
     *
     *  @param algorithm    cipher transformation in the form "algorithm/mode/padding"
     */
    public BasicEncryptor(String algorithm)
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        this(dflt_message_digest_alg, algorithm, dflt_algorithm_provider);
    }

    /**
     *  This constructor would be used to create an Encryptor to decrypt encrypted
     *  data that was passed to you to decrypt. The CipherText item specifies
     *  the way the data was encrypted.<br>
     *
     *  Note: JVM <b>must</b> have appropriate encryption
     *  providers configured for things to work.<br>
     *
     *  @param cipherText    Object that encapsulates how data was encrypted (algorithms,
     *                      initialization vector, nonce, etc).
     *  @throws NoSuchAlgorithmException when a particular cryptographic algorithm
     *                                   is requested but is not available in the
     *                                   environment
     *  @throws NoSuchProviderException when a particular cryptographic provider is
     *                                  requested but is not registered in the
     *                                  security provider list
     *  @throws NoSuchPaddingException when transformation includes a padding scheme
     *                                 that is not available
     */
    public BasicEncryptor(CipherText cipherText)
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        this(cipherText.getMessageDigestAlgorithm(),
             cipherText.getCipherAlgorithm(),
             cipherText.getCipherAlgorithmProvider(),
             cipherText.getInitializationVector());
    }

    /**
     *  Constructor to specify alternative message digest and cipher algorithm to use instead
     *  of the defaults. <b> Use only if you know what
     *  you are doing!</b>. 
     *  
     *  <br>
     *  Note: JVM needs appropriate encryption
     *  providers configured for things to work.
     *
     *  @param  message_digest_alg     A message digest algorithm to use instead of the default,
     *                                 <b> null is acceptable to specify default MD algorithm.</b>
     *  @param  algorithm              Encryption algorithm instead of default. This must be passed
     *                                 in the form "algorithm/mode/padding" (e.g., "DES/CBC/PKCS5Padding").
     *                                 <b> null is acceptable to specify default algorithm.</b>
     *  @param  provider               Name of security provider (e.g., "SunJCE"). <b> null is acceptable
     *                                 to specify default provider for this algorithm.</b>
     * @throws NoSuchAlgorithmException 
     * @throws NoSuchProviderException 
     * @throws NoSuchPaddingException 
     */
    public BasicEncryptor(String message_digest_alg, String algorithm, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        this(message_digest_alg, algorithm, provider, null);
    }

    /**
     *  Constructor to specify alternative message digest and cipher algorithm, and an initialization
     *  vector to use instead of the defaults. <b> Use only if you know what
     *  you are doing!</b>.
     *
     *  <br>
     *  Note: JVM needs appropriate encryption
     *  providers configured for things to work.
     *
     *  @param  message_digest_alg     A message digest algorithm to use instead of the default,
     *                                 <b> null is acceptable to specify default MD algorithm.</b>
     *  @param  algorithm              Encryption algorithm instead of default. This must be passed
     *                                 in the form "algorithm/mode/padding" (e.g., "DES/CBC/PKCS5Padding").
     *                                 <b> null is acceptable to specify default algorithm.</b>
     *  @param  provider               Name of security provider (e.g., "SunJCE"). <b> null is acceptable
     *                                 to specify default provider for this algorithm.</b>
     *  @param  iv                     initialization vector to use. this can be null, in which case the
     *                                 vector will be initialized by the encryption methods!
     * @throws NoSuchAlgorithmException 
     * @throws NoSuchProviderException 
     * @throws NoSuchPaddingException 
     */
    public BasicEncryptor(String message_digest_alg, String algorithm, String provider, byte[] iv)
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        // override with user-specified values if not null,
        // by reassigning local variables
        String md_alg   = message_digest_alg;
        String alg      = algorithm;
        String prv      = provider;

        if(null == md_alg)
        {
            md_alg = dflt_message_digest_alg;
        }

        if(null == alg)
        {
            alg = dflt_cipher_xform;
        }

        if(null == prv)
        {
            prv = dflt_algorithm_provider;
        }

        micCheck = true; // default (see setter method below)

        // accept SHA1 as a name for SHA-1
        if(md_alg.equals("SHA1"))
        {
            md_alg = "SHA-1";
        }
        
        // PKCS7 padding is requested as PKCS5Padding
        if(alg.contains("PKCS7"))
        {
        	String temp = alg.replace("PKCS7", "PKCS5");
        	
        	if(!temp.contains("Padding"))
        	{
        		alg = temp.concat("Padding");
        	}
        	else
        	{
        		alg = temp;
        	}
        }

        // Check for data mode -----------------------
        int firstSlash = alg.indexOf('/');
        if(firstSlash > 0 && alg.indexOf('/',firstSlash+1) > 0)
        {
            String mode = null;
            mode = alg.substring(firstSlash+1,alg.indexOf('/',firstSlash+1));
            if (mode.equalsIgnoreCase("ECB"))
            {
                elog.warn("Using ECB mode.");
                // we need to not use an initialization vector with ECB mode.
                useIV = false;
            }
            else if ((mode.equalsIgnoreCase("OFB")) ||
                     (mode.equalsIgnoreCase("CFB")))
            {
                throw new IllegalArgumentException("cipher mode "+mode+
                                                   "is not supported.");
            }
        }
        else
        {
            throw new IllegalArgumentException("cipher transformation not complete."+NL+
                                               "A full cipher "+
                                               "transformation of the form "+
                                               "\"algorithm/mode/padding\" is "+
                                               "expected."+NL+
                                               "What was set was: "+alg);
        }

        // -------------------------------------------

        // Remember what was used.
        message_digest_alg = md_alg;
        cipher_xform = alg;
        algorithm_provider = prv;

        // add our provider in; should be no problem if it's already added.
        String use_provider = ProviderInit.addProvider(algorithm_provider);


        if(null == use_provider)
        {
            // no provider name available; let java.security pick one
            if(elog.isDebugEnabled()) {
                elog.debug("Using any crypto provider in java.security for "+alg);
            }
            cipher   = Cipher.getInstance( cipher_xform);
        }
        else
        {
            // use our provider
            algorithm_provider = use_provider; // get the name from properties
            cipher   = Cipher.getInstance( cipher_xform, algorithm_provider);
        }

        // now try for our message digest; start w/ null MessageDigest
        md       = null;

        // but try to use our MessageDigest provider if ours was registered
        if(null != use_provider)
        {
            try {
                md       = MessageDigest.getInstance(md_alg,
                                                     algorithm_provider);
            } catch (NoSuchProviderException nspe) {
                elog.debug("Can't find crypto alg provider "+algorithm_provider+
                           " for \""+message_digest_alg+"\"; "+
                           "msg was:"+nspe.getMessage()+
                           ". Trying default provider.");
                // don't worry; we'll use the default provider below
            } catch (NoSuchAlgorithmException nsae) {
                // default provider below
                elog.debug("Using default message digest algorithm");
            }
        }


        if(null == md)
        {
            md   = MessageDigest.getInstance(md_alg);
        }

        if(elog.isDebugEnabled()) {
            elog.debug("ctor successful for "+
                       "MD alg="+md_alg+
                       ", cipher transformation="+alg+
                       ", algorithm provider="+prv);
        }

        EntropySource eSource = new EntropySource();
        
        if ( null == sprng )
        {
            synchronized(BasicEncryptor.class)
            {
                sprng = SecureRandom.getInstance("SHA1PRNG");
                
                sprng.setSeed(eSource.getBytes());

            }
        }

        if ( useIV )
        {
            if ( iv==null)
            {
                // only create the IV here if requested; otherwise each
                // encryption creates a new random one.
                if ( useConstructorIV )
                {
                    iv_ = getRandomIV(cipher.getBlockSize());
                    elog.debug("Created iv in constructor.");
                }
            }
            else
            {
                elog.debug("set iv to what was passed...");
                iv_ = iv;
            }
        }

    }

    /**
     *  Encrypts the clear text with the given key, using a nonce.
     *
     *  @param clear_text_  sensitive text (often a password) that will be encrypted.
     *                      <b>Note:</b> This will be overwritten upon exiting this methods!
     *  @param key          caller-supplied key for encryption (e.g., password or
     *                      passphrase). Key will be overwritten upon method exit!
     *  @param key_size     Size of key (in bits)
     *
     *  @throws InvalidKeyException          on inappropriate use of this method.
     *  @throws BasicEncryptionException     if something untoward happens during
     *                                       actual encryption operations.
     *  @return                              CipherText object associated with this
     *                                       encryption operation.
     */
    @Override
    public CipherText encrypt(char[] clear_text_, char[] key, int key_size )
      throws BasicEncryptionException, InvalidKeyException
    {

        // convert to a byte array; so as not to have leaks via character pool.
        // That is, once you convert char[] to String, the String stays around for an
        // indeterminate amount of time.
        byte[] cleartext = getByteArray(clear_text_);

        try {
            return encrypt(cleartext, key, key_size, true);
        } finally {
            // Erase evidence of secrets
            SecrecyUtils.overwriteSecret(clear_text_);
            SecrecyUtils.overwriteSecret(key);
        }
    }
    
    @Override
    public CipherText encrypt(char[] cleartext_, byte[] key)
    throws BasicEncryptionException, InvalidKeyException
    {
        // convert to a byte array; so as not to have leaks via character pool.
        // That is, once you convert char[] to String, the String stays around for an
        // indeterminate amount of time.
        byte[] cleartext = getByteArray(cleartext_);

        try {
            return encrypt(cleartext, key, true);
        } finally {
            SecrecyUtils.overwriteSecret(cleartext_);
            SecrecyUtils.overwriteSecret(key);
        }
    }


    /**
     *  Encrypts the clear text with the given key.
     *
     *  @param clear_text_  sensitive text (often a password) that will be encrypted.
     *                      <b>Note:</b> This will be overwritten upon exiting this methods!
     *  @param key          caller-supplied key for encryption (e.g., password or
     *                      passphrase). Key will be overwritten upon method exit!
     *  @param key_size     Size of key (in bits)
     *  @param useNonce  whether to use a Nonce item as part of the symmetric key generation
     *
     *  @throws InvalidKeyException          on inappropriate use of this method.
     *  @throws BasicEncryptionException     if something untoward happens during
     *                                       actual encryption operations.
     *  @return                              CipherText object associated with this
     *                                       encryption operation.
     */
    @Override
    public CipherText encrypt(char[] clear_text_, char[] key, int key_size, boolean useNonce)
      throws BasicEncryptionException, InvalidKeyException
    {

        // convert to a byte array; so as not to have leaks via character pool.
        // That is, once you convert char[] to String, the String stays around for an
        // indeterminate amount of time.
        byte[] cleartext = getByteArray(clear_text_);

        try {
            return encrypt(cleartext, key, key_size, useNonce);
        } finally {
            // Erase evidence of secrets
            SecrecyUtils.overwriteSecret(clear_text_);
            SecrecyUtils.overwriteSecret(key);
        }
    }
    
    @Override
    public CipherText encrypt(char[] clear_text_, byte[] key, boolean useNonce)
    throws BasicEncryptionException, InvalidKeyException
    {

        // convert to a byte array; so as not to have leaks via character pool.
        // That is, once you convert char[] to String, the String stays around for an
        // indeterminate amount of time.
        byte[] cleartext = getByteArray(clear_text_);

        try {
            return encrypt(cleartext, key, useNonce);
        } finally {
            // Erase evidence of secrets
            SecrecyUtils.overwriteSecret(clear_text_);
            SecrecyUtils.overwriteSecret(key);
        }
    }
    
    /**
     * Use this method when the cleartext is in a byte form. This will allow you to prevent the 
     * cleartext from being left in a String buffer.  Also, if the cleertext is created from a binary
     * data object such as a picture, a byte array would preserve this data.
     * @param cleartext
     * @param key
     * @param key_size
     * @return
     * @throws BasicEncryptionException
     * @throws InvalidKeyException
     */
    @Override
    public CipherText encrypt(byte cleartext[], char[] key, int key_size)
    throws BasicEncryptionException, InvalidKeyException
    {
        try
        {
        return encrypt(cleartext, key, key_size, true);
        }
        finally
        {
            // Erase evidence of secrets
            SecrecyUtils.overwriteSecret(cleartext);
            SecrecyUtils.overwriteSecret(key);
        }        
    }

    
    /**
     * Use this method when the cleartext is in a byte form. This will allow you to prevent the 
     * cleartext from being left in a String buffer.  Also, if the cleertext is created from a binary
     * data object such as a picture, a byte array would preserve this data.
     * @param cleartext
     * @param key
     * @return
     * @throws BasicEncryptionException
     * @throws InvalidKeyException
     */
    @Override
    public CipherText encrypt(byte[] cleartext, byte[] key)
    throws BasicEncryptionException, InvalidKeyException
    {
        try
        {
            return encrypt(cleartext, key, true);
        }
        finally
        {
            // Erase evidence of secrets
            SecrecyUtils.overwriteSecret(cleartext);
            SecrecyUtils.overwriteSecret(key);
        }
    
    }
    
    
    
    /**
     * Use this method when the cleartext is in a byte form. This will allow you to prevent the 
     * cleartext from being left in a String buffer.  Also, if the cleertext is created from a binary
     * data object such as a picture, a byte array would preserve this data.     
     * @param cleartext
     * @param key
     * @param key_size
     * @param useNonce
     * @throws InvalidKeyException
     * @return
     * @throws BasicEncryptionException
     */
    @Override
    public CipherText encrypt(byte cleartext[], char[] key, int key_size, 
        boolean useNonce)
    throws BasicEncryptionException, InvalidKeyException
    {
        if(key_size%8 != 0)
        {
            throw new InvalidKeyException("encrypt: Invalid key size: "+
                "Key size must be multiple of 8: keySize = "+key_size);
        }

        int key_length = key_size/8;
        

        if(key_length > key.length)
        {
            throw new InvalidKeyException("encrypt: Invalid key size: "+
                "key length too short "+
                key.length+" bytes"+
                "; keySize is "+(8*key_length)+" bits.");
        }
             
        byte[] bytekey = getByteArray(key);

        try
        {
            return encrypt(cleartext, bytekey, useNonce);
        }
        finally
        {
            // Erase evidence of secrets
            SecrecyUtils.overwriteSecret(cleartext);
            SecrecyUtils.overwriteSecret(key);
            SecrecyUtils.overwriteSecret(bytekey);
        }
   }
    
    /**
     * Use this method when the cleartext is in a byte form. This will allow you to prevent the 
     * cleartext from being left in a String buffer.  Also, if the cleertext is created from a binary
     * data object such as a picture, a byte array would preserve this data.     
     * @param cleartext
     * @param key
     * @param useNonce
     * @throws InvalidKeyException
     * @return
     * @throws BasicEncryptionException
     */
    @Override
    public CipherText encrypt(byte[] cleartext, byte[] key, 
        boolean useNonce)
    throws BasicEncryptionException, InvalidKeyException
    {
        int key_size = key.length;
        if(key_size%8 != 0)
        {
            throw new InvalidKeyException("encrypt: Invalid key size: "+
                "Key size must be multiple of 8: keySize = "+key_size);
        }
        
        //Lets save off the key size, so we can report it out later.
        this.key_size = key_size;

        SecretKey secret_key = null;
        byte[] nonce = null;

        byte[] effectiveKey = null;

        try
        {
            if(useNonce)
            {
                // now do a xor of nonce with key to get our effective key
                nonce = new byte[key_size];

                // Save a reference to it so it can be accessed publicly
                nonce_value = nonce;

                sprng.nextBytes(nonce);

                effectiveKey = xorKey(key, nonce);
            }
            else
            {
                nonce_value = null;
                effectiveKey = key;
            }

            // get the secret key directly
            secret_key = EncryptionUtils.getRawSecretKey(cipher.getAlgorithm(),
                                                          effectiveKey);

            // encipher the clear data; this method zaps the cleartext
            return doEncrypt(cleartext,secret_key,key_size,nonce, (short)-1);
        } finally {
            SecrecyUtils.overwriteSecret(cleartext);
            SecrecyUtils.overwriteSecret(key);
        }
    }
  

    /**
     *  <b>This method would be used to encrypt passwords when a user
     *  chooses to have the password sent over an Esec socket.</b>
     *
     *  Things that are not specified in the method signature are meant to be
     *  confidential. Note that this implementation does not employ a KDF.
     *
     *  @param clear_text_  sensitive text (often a password) that will be encrypted.
     *                      <b>Note:</b> This will be overwritten
     *                      upon exiting this methods!
     *  @param key          caller-supplied secret key for encryption
     *                      of <code>clear_text_ </code>.
     *
     *  @throws BasicEncryptionException     if something untoward happens during
     *                                       actual encryption operations.
     *  @return                              CipherText object associated with this
     *                                       encryption operation.
     */
    @Override
    public  CipherText encrypt(char[] clear_text_, SecretKey key)
       throws BasicEncryptionException, BasicRuntimeException
    {

        // convert to a byte array; so as not to have leaks via character pool.
        // That is, once you convert char[] to String, the String stays around for an
        // indeterminate amount of time.
        byte[] cleartext = getByteArray(clear_text_);

        SecrecyUtils.overwriteSecret(clear_text_);

        try {
            return encrypt(cleartext, key);
        } finally {
            // Erase evidence of secrets
            SecrecyUtils.overwriteSecret(clear_text_);
        }
    }

    /**
     * Use this method when the cleartext is in a byte form. This will allow you to prevent the 
     * cleartext from being left in a String buffer.  Also, if the clear text is created from a binary
     * data object such as a picture, a byte array would preserve this data.  
     * @param clear_text the clear data; decryption to a String assumes UTF-8 encoding.
     * @param key
     * @return
     * @throws BasicEncryptionException
     * @throws BasicRuntimeException
     */
    @Override
    public CipherText encrypt(byte[] clear_text, SecretKey key)
    throws BasicEncryptionException, BasicRuntimeException
{
    try
    {
        return doEncrypt(clear_text,key,0,null, (short)-1);
    }
    finally
    {
        SecrecyUtils.overwriteSecret(clear_text);
    }
}
     

    private CipherText doEncrypt(byte[] clear_text_, 
                              SecretKey key, 
                              int keySize,
                              byte[] nonce,
                              short version)
      throws BasicEncryptionException, BasicRuntimeException
    {
        if(throttle < 2 && elog.isDebugEnabled()) 
        {
            elog.debug("clear_text size is "+clear_text_.length);
            elog.debug("useIV is "+useIV);
        	throttle++;
        }

        try {

            if ( useIV )
            {
                if ( !useConstructorIV && !keepConstructorIV )
                {
                    // create a fresh random IV for each encryption
                    iv_ = getRandomIV(cipher.getBlockSize());
                    ivCntr++;
                    if (ivCntr == 1 || ivCntr%100 == 0) elog.debug("Created iv at encryption.");
                }

            IvParameterSpec param_spec = new IvParameterSpec(iv_);

                cipher.init(Cipher.ENCRYPT_MODE, key, param_spec);
            } 
            else // use ECB
            {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }

            // encipher the clear data
            byte[] encrypted_data = cipher.doFinal(clear_text_);
            
            byte [] versionedEncryption;
            // conditionally append version number if requested
            if(version > -1)
            {
                versionedEncryption = EsecUtils.addVersion(encrypted_data, version);
                
            }else
            {
                versionedEncryption = encrypted_data;
            }

            // calculate a MIC with whatever algorithms we
            // were constructed with
            byte[] digest = calculateMIC(versionedEncryption);

            int reportKeySize = keySize;
            
            if(reportKeySize == 0)
            {
                if(key.getFormat().equals("RAW"))
                {
                    reportKeySize = key.getEncoded().length;
                }
                else
                {
                    elog.warn("Cannot determine keysize of secret key for unknown encoding type" +
                               key.getFormat() + "; using 0 for reporting key size.");
                }
            }
            
            
            return new CipherText(versionedEncryption, digest,
                                  message_digest_alg, cipher_xform,
                                  algorithm_provider, iv_, nonce, reportKeySize);

        } catch (InvalidKeyException ike) {
             elog.debug("Invalid Key error in doEncrypt() "+ike.getMessage());
             throw new BasicRuntimeException("InvalidKeyException "+ike.getMessage());
        } catch (InvalidAlgorithmParameterException iape) {
             elog.debug("InvalidAlgorithmParameterException  doEncrypt() "+
                        iape.getMessage());
             throw new BasicRuntimeException("InvalidAlgorithmParamerterException "+iape.getMessage());
        } catch (IllegalBlockSizeException ibse) {
            elog.debug("Internal error during doEncrypt() "+ibse.getMessage());
            throw new BasicEncryptionException("Internal error occurred during doEncrypt: "+
                                              ibse.getMessage());
        } catch (BadPaddingException bpe) {
            elog.debug("Internal error during doEncrypt() "+bpe.getMessage());
            throw new BasicEncryptionException("Internal error occurred during doEncrypt: "+
                                              bpe.getMessage());
        } finally {
            // zap the clear text
            SecrecyUtils.overwriteSecret(clear_text_);
        }

    }

    /**
     *  <b>This is the encapsulated decryption method to use with
     *  this encryption model.</b>
     *
     *  Things that are not specified in the method signature are meant to be
     *  confidential. Note that this implementation does not employ a KDF.
     *
     *  @param cipher_text  encapsulated information about encrypted data
     *  @param key          caller-supplied key (often a password) for decryption
     *                      of the cipher_text.
     *  @param keySize      size of the key
     *
     *  @return decrypted text that can hopefully be made UTF-8 clean
     *
     *  @throws InvalidKeyException          on inappropriate use of this method
     *  @throws BasicEncryptionException     if something untoward happens during
     *                                       actual encryption operations
     *  @throws BasicRuntimeException  on a padding error during decryption
     *  @throws java.security.KeyException if MIC does not match; you may
     *                       be using incorrect key, keysize, IV or pass bad
     *                       CipherText object. May also indicate a man-in-middle
     *                       substitution of different data.
     */
    @Override
    public String decrypt( CipherText cipher_text, char[] key, int keySize)
      throws BasicEncryptionException, InvalidKeyException,
             BasicRuntimeException, java.security.KeyException
    {
        if(keySize%8 != 0)
        {
            throw new InvalidKeyException("decrypt: Invalid key size: "+
                "Key size must be multiple of 8: keySize = "+keySize);

        }

        int key_length = keySize/8;

        if(key_length > key.length)
        {
            throw new InvalidKeyException("decrypt: Invalid key size: "+
                "key length (bytes): "+key.length+
                "; keySize (bits): "+(8*key_length));
        }

        byte[] bytekeys = getByteArray(key);
        
        byte[] decryptedBytes = null;
        
        decryptedBytes = decryptAsBytes(cipher_text, bytekeys);
                
        String decrypted = "";
        
        try 
        {
            decrypted = new String( decryptedBytes, "UTF-8" );
            
        } catch (UnsupportedEncodingException shouldNeverHappen)
        {
            // UTF-8 is always expected to be supported by the JDK
            throw new BasicRuntimeException("Should never happen; UTF-8 encoding not supported in JDK: "+
            		BasicException.standardGeekMessage(shouldNeverHappen),
                    shouldNeverHappen.getMessage());

        } finally {
            // zap the key as a char arrary
            SecrecyUtils.overwriteSecret(key);
        }
        return decrypted;
    }
    
    
    /**
     *  <p> The only inputs that may be freely specified for decryption with this method
     *  are the CipherText object and the key. Everything else is inteded as
     *  confidential. This is true even though some things are not very secure.
     *
     *  @param cipher_text  result of a previous call to encrypt
     *  @param key          caller-supplied key (often a password) for decryption
     *                      of encrypted data
     *
     *  @throws InvalidKeyException          on inappropriate use of this method
     *  @throws BasicEncryptionException     if something untoward happens during
     *                                       actual encryption operations
     *  @return                              clear_text
     * @throws KeyException if the MIC does not match
     */
    @Override
    public String decrypt(CipherText cipher_text, byte[] key)
    throws BasicEncryptionException, InvalidKeyException,
           BasicRuntimeException, KeyException
    {
        byte[] decryptedBytes = null;
        
        decryptedBytes = decryptAsBytes(cipher_text, key);
                
        String decrypted = "";
        
        try 
        {
            decrypted = new String( decryptedBytes, "UTF-8" );
            
        } catch (UnsupportedEncodingException shouldNeverHappen)
        {
            // UTF-8 is always expected to be supported by the JDK
            throw new BasicRuntimeException("Should never happen; UTF-8 encoding not supported in JDK: "+
            		BasicException.standardGeekMessage(shouldNeverHappen),
                    shouldNeverHappen.getMessage());

        }
        return decrypted;
    }
    
    /**
     * This method will return the decrypted byte array which is what we will want to do when we send
     * data that is not text, but actually a binary object. If you knew you are just going to be decrypting
     * text, you could use the string method, but remember, text be in UTF-8 encoding only.
     * @param cipher_text
     * @param key
     * @return
     * @throws BasicEncryptionException
     * @throws InvalidKeyException
     * @throws BasicRuntimeException
     * @throws KeyException
     */
    @Override
    public byte[] decryptAsBytes(CipherText cipher_text, byte[] key)
    throws BasicEncryptionException, InvalidKeyException,
           BasicRuntimeException, KeyException
    {
        key_size = key.length;

        SecretKey secret_key;

        // build the secret key from the key and the nonce (if any)
        secret_key = getSecretKey(key, cipher_text.getNonce(),
                                   cipher_text.getCipherAlgorithm());

        // zap the key as a byte arrary
        SecrecyUtils.overwriteSecret(key);

        // now decrypt what we got
        return decryptAsBytes(cipher_text, secret_key);
            
    }
       
    /**
     *  <p> The only inputs that may be freely specified for decryption with this method
     *  are the CipherText object and the key. Everything else is inteded as
     *  confidential. This is true even though some things are not very secure.
     *
     *
     *  @param cipherText  result of a previous call to encrypt
     *  @param key         secret key for decryption
     *  @throws BasicEncryptionException     if something untoward happens during
     *                                       actual encryption operations
     *  @return                              clear_text
     * @throws KeyException if the MIC does not match
     */
    @Override
    public String decrypt(CipherText cipherText, SecretKey key)
        throws BasicEncryptionException, BasicRuntimeException, KeyException
    {
        byte[] decryptedBytes = null;
        
        decryptedBytes = decryptAsBytes(cipherText, key);
                
        String decrypted = "";
        
        try 
        {
            decrypted = new String( decryptedBytes, "UTF-8" );
            
        } catch (UnsupportedEncodingException shouldNeverHappen)
        {
            // UTF-8 is always expected to be supported by the JDK
            throw new BasicRuntimeException("Should never happen; UTF-8 encoding not supported in JDK: "+
            		BasicException.standardGeekMessage(shouldNeverHappen),
                    shouldNeverHappen.getMessage());            
        }
        return decrypted;
    }

    @Override
    public byte[] decryptAsBytes(CipherText cipher_text, SecretKey secretkey)
    throws BasicEncryptionException, BasicRuntimeException, KeyException
    {
        try
        {
            if(useIV)
            {
                IvParameterSpec param_spec = new IvParameterSpec(cipher_text.getInitializationVector());
                cipher.init(Cipher.DECRYPT_MODE, secretkey, param_spec);
            }
            else  // using ECB
            {
                cipher.init(Cipher.DECRYPT_MODE, secretkey);
            }

            byte[] nonce = cipher_text.getNonce();

            if(nonce == null)
            {
                nonce_value = null;
            }
            else
            {
                nonce_value = nonce;
            }

            byte[] rawCipherText = cipher_text.getRawCipherText();

            // decipher raw cipher text
            byte[] decrypted = cipher.doFinal(rawCipherText);

            boolean macsMatch = false;

            // first try checking the mic against the raw cipher text when we have the secret key
            if(micCheck)
            {
                byte[] recomputedMIC = calculateMIC(rawCipherText);

                // the only acceptable thing is for the MIC to match
                macsMatch = MessageDigest.isEqual(cipher_text.getMessageIntegrityCode(),
                                              recomputedMIC);
            }else
            {
                macsMatch = true;
            }


            if(macsMatch)
            {
                // recompute did match. now only acceptable thing is to return decrypted data
                elog.debug("MIC checked OK, using rawcipher.");

                return decrypted;
            }
            else
            {
                // re-compute the MIC using the decrypted data
                byte[] recomputedMIC = calculateMIC(decrypted);

                // the only acceptable thing is for the MIC to match
                macsMatch = MessageDigest.isEqual(cipher_text.getMessageIntegrityCode(),
                                              recomputedMIC);

                 if(!macsMatch)
                 {
                        throw new java.security.KeyException("MIC doesn't match: "+
                        "could be wrong MD or cipher algorithm,"+
                        " wrong key or keysize, wrong IV, or "+
                        "wrong nonce value for the decryption. "+
                        "Also possible that someone tampered with "+
                        "the encrypted message. "+
                        NL+"Encryption scheme = "+
                        getEncryptionScheme());
                 } // endif
                 else
                 {
                     elog.debug("MIC checked OK, using cleartext.");
                     return decrypted;
                 }
            } // end elseif recompute is true


        } catch (BadPaddingException bpe) {
        	elog.debug("BadPadding exception caught, possibly due to bug " +
            		   "in JDK. Check to ensure key is the same on both sides.");
            throw new BasicRuntimeException(
            "Caught - BadPaddingException. This could occur if "+
            "the encryptor and decryptor did not "+
            "use the same Padding Mode. Another possible problem "+
            "is a bug within the JCE that throws this exception "+
            "when the key used to decrypt the data does not match"+
            " the key used to encrypt the data."+NL+
            "Original exception message: "+
            bpe.getMessage());
        } catch (IllegalBlockSizeException ibse) {
            elog.debug("Internal error occurred during decryption, "+ibse.getMessage());
            throw new BasicEncryptionException(
            "Internal error occurred during decryption; caught "+
            ibse.getClass().getName()+"; message was: "+
            ibse.getMessage()+
            ". Internal error occurred during decryption; try again.");
        }catch (InvalidAlgorithmParameterException iape) {
            elog.debug("Internal error occurred during decryption, "+iape.getMessage());
            throw new BasicEncryptionException(
            "Internal error occurred during decryption; caught "+
            iape.getClass().getName()+"; message was: "+
            iape.getMessage()+
            ". Internal error occurred during decryption; try again.");
        } // end catch         
    }
       

    
     /**
     *  Decrypts raw encrypted bytes with the given secret key, using this
     *  instance's initialization vector (unless in ECB mode).
     *
     *  @param encrypted   raw encrypted data
     *  @param secretkey   secret key for decryption
     *  @throws BasicEncryptionException     if something untoward happens during
     *                                       actual encryption operations
     *  @return                              clear data
     * @throws KeyException 
     */
    @Override
    public byte[] decryptAsBytes(byte[] encrypted, SecretKey secretkey ) 
    throws BasicEncryptionException, BasicRuntimeException, KeyException
    {
        try
        {
            if(this.useIV)
            {
                IvParameterSpec param_spec = new IvParameterSpec(iv_);
                cipher.init(Cipher.DECRYPT_MODE, secretkey, param_spec);
            }
            else
            {
                cipher.init(Cipher.DECRYPT_MODE, secretkey);
            }
        
            // decipher raw cipher text
            byte[] decrypted = cipher.doFinal(encrypted);
            
            return decrypted;
                     
        } catch (BadPaddingException bpe) {
        	elog.debug("BadPadding exception caught, possibly due to bug " +
            		   "in JDK. Check to ensure key is the same on both sides.");
            throw new BasicRuntimeException(
                "Caught - BadPaddingException. This could occur if "+
                "the encryptor and decryptor did not "+
                "use the same Padding Mode. Another possible problem "+
                "is a bug within the JCE that throws this exception "+
                "when the key used to decrypt the data does not match"+
                " the key used to encrypt the data."+NL+
                "Original exception message: "+
                bpe.getMessage());
        } catch (IllegalBlockSizeException ibse) {
            elog.debug("Internal error occurred during decryption, "+ibse.getMessage());
            throw new BasicEncryptionException(
                "Internal error occurred during decryption; caught "+
                ibse.getClass().getName()+"; message was: "+
                ibse.getMessage()+
                ". Internal error occurred during decryption; try again.");
        }catch (InvalidAlgorithmParameterException iape) {
            elog.debug("Internal error occurred during decryption, "+iape.getMessage());
            throw new BasicEncryptionException(
                "Internal error occurred during decryption; caught "+
                iape.getClass().getName()+"; message was: "+
                iape.getMessage()+
                ". Internal error occurred during decryption; try again.");
        } // end catch 

    }



    /**
     *  This class's default action upon decryption is to perform the MIC
     *  (message integrity check) to determine whether the clear text
     *  returned will have the same hash value of the original data that
     *  was encrypted.
     *
     *  @param chk_mic set to true if you wish the MIC to be checked
     *                 set to false if you want to forget about trying
     *                 to match the MIC upon decryption
     */
    public void setMICDecryptionCheck(boolean chk_mic)
    {
        micCheck = chk_mic;
    }

    /**
     *  Returns whether class is set to do MIC check upon decryption.
     */
    public boolean getMICDecryptionCheck()
    {
        return micCheck;
    }

    /**
     *  Returns stored cipher algorithm
     */
    public String getCipherAlgorithm() {
        return cipher_xform;
    }

    /**
     *  Returns stored message digest algorithm
     */
    public String getMDAlgorithm() {
        return message_digest_alg;
    }

    /**
     *  Returns scheme used for the current cryptographic object
     */
    public String getEncryptionScheme()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(message_digest_alg+";");
        sb.append(cipher_xform+";");
        sb.append(algorithm_provider+";");
        sb.append(key_size+";");

        if(null != iv_)
        {
            sb.append("IV="+BASE64Encoder.encode(iv_));
        }else
        {
            sb.append("nonce=is null");
        }

        if(null != nonce_value)
        {
            sb.append(";NONCE="+BASE64Encoder.encode(nonce_value));
        }
        else
        {
            sb.append(";NONCE=not used");
        }


        return new String(sb);
    }

    /**
     *  Output info about this object
     */
    @Override
    public String toString()
    {
        return getEncryptionScheme();
    }

    /**
     *  Output stuff for a form of debug dumping
     */
    public String debugDump(int level)
    {
        StringBuffer prefixSB = new StringBuffer();

        for(int iii=0; iii < level; ++iii)
        {
            prefixSB.append("    ");
        }

        String pre = prefixSB.toString();

        StringBuffer output = new StringBuffer();

        output.append(pre+"Encryption Scheme: "+getEncryptionScheme()+NL+NL);

        return new String(output);
    }

    /**
     *  xors a key with the nonce value to gain entropy
     */
    private byte[] xorKey(byte[] key, byte[] nonce)
    {
        int keylen = key.length;

        byte[] k = new byte[keylen];

        for(int iii=0; iii < keylen; ++iii)
        {
            // we'll only iterate at worst keylen
            // iterations, so the nonce can't go off the end
            // as long as both are at least this big.

            // each nonce byte is masked with 0x7F before the xor
            k[iii] = (byte)(key[iii] ^ nonce[iii] & 0x7F);

        }

        return k;

    }

    /**
     *  gets a random Initialization vector of the given size
     *  (8 bytes if the size is not positive).
     */
    private static byte[] getRandomIV(int size)
    {
        // default is 64 bits (8 bytes)
        if(size <=0)
        {
            size = 8;
        }

        byte[] iv = new byte[size];

        sprng.nextBytes(iv);

        return iv;
    }

    private  byte[] calculateMIC(byte[] data)
    {
         md.reset();

         md.update(data);

         return md.digest();
    }
    
    private byte[] getByteArray(char[] key)
    {
        String tempkey;

        tempkey = new String(key);
        
        byte[] keyBytes;
        
        try
        {
            keyBytes = tempkey.getBytes( "UTF-8" );
        }
        catch (UnsupportedEncodingException shouldNeverHappen)
        {
            // UTF-8 is always expected to be supported by the JDK
            throw new BasicRuntimeException("Should never happen; UTF-8 encoding not supported in JDK: "+
                    BasicException.standardGeekMessage(shouldNeverHappen),
                    shouldNeverHappen.getMessage());
        }
        
        return keyBytes;
    }
    
    private SecretKey getSecretKey(byte[] key, byte[] nonce, String cipher_transformation)
    {
        SecretKey secret_key;
        
        byte[] effectiveKey = new byte[key.length];

        if(null != nonce)
        {
            // now do a xor of nonce with key to get our effective key
              effectiveKey = xorKey(key, nonce);
        }
        else
        {
            effectiveKey = key;
        }

        // get the secret key directly
        secret_key = EncryptionUtils.getRawSecretKey(cipher_transformation,
                                                          effectiveKey);
        return secret_key;
    }
}
