package com.bribeno.esec.crypto;

import com.bribeno.esec.EsecConfig;
import com.bribeno.esec.crypto.pvt.EsecLogger;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignedObject;
import java.util.MissingResourceException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

import org.apache.log4j.Logger;

public final class EncryptedSignedObject implements java.io.Serializable
{
    public static final transient String RCS_ID = "$Id: EncryptedSignedObject.java,v 1.1 2013/08/30 15:04:50 devuser Exp $";

    private static final long serialVersionUID = 20051031L;

    // Our logger
    private static transient Logger elog = EsecLogger.getLogger(EncryptedSignedObject.class);

    // A single (class-level) Signature "engine" shared by all instances; each use
    // holds its lock, since a Signature keeps state between its calls
    private static transient String dfltSigAlg = null;
    private static transient String dfltSigProvider = null;
    private static final transient Signature sigEngine = initSigEngine();

    // References to a sealed object w/in a signed object
    private SealedObject sealedObj = null;
    private SignedObject signedObj = null;

    // Hold references to the encryption algorithm name, params, and provider
    private String cipherAlg = null;
    private String cipherProvider  = null;
    private byte[] cipherEncodedAlgParams = null;

    // Digital signature algorithm and name
    private String signingAlg = null;
    private String signingProvider = null;


    /**
     * Construct a signed, encrypted object.  This will result in an
     * encrypted BLOB (basically a serialized and encrypted object)
     * that is then digitally signed by the signing key provided.
     * <P>
     *
     * @param  object    the object to be sealed; must be Serializable
     * @param  cipher    the cipher used to seal the object,
     *                   initialized for encryption or decryption
     * @param  signkey   a private key for signing
     *
     * @exception java.io.IOException if an error occurs during serialization
     * @exception java.security.SignatureException if an error occurs when signing
     * @exception java.security.InvalidKeyException if there is a problem with
     *            the signing (private) key
     * @exception java.lang.IllegalStateException if this cipher is in a wrong
     *          state (e.g., has not been initialized)
     * @exception java.lang.ClassNotFoundException 
     * @exception javax.crypto.IllegalBlockSizeException 
     */
    public EncryptedSignedObject(Serializable object, Cipher cipher, PrivateKey signkey)
        throws IOException, SignatureException,
               InvalidKeyException,
               java.lang.IllegalStateException,
               java.lang.ClassNotFoundException,
               IllegalBlockSizeException
    {
        this.sealedObj = new SealedObject(object, cipher);
        synchronized (sigEngine)
        {
            this.sigEngine.initSign(signkey);
            this.signedObj = new SignedObject(this.sealedObj, signkey, this.sigEngine);
        }

        this.cipherAlg      = cipher.getAlgorithm();
        this.signingAlg     = this.sigEngine.getAlgorithm();

        this.cipherProvider = cipher.getProvider().toString();
        this.signingProvider = this.sigEngine.getProvider().toString();

        AlgorithmParameters params = cipher.getParameters();
        if (null != params)
        {
            this.cipherEncodedAlgParams = params.getEncoded();
        }

    } // end of EncryptedSignedObject  constructor

    
    /**
     * Decrypt the object inside this object
     *
     * @param cipher A cipher initialized with the decrypting key
     * @return the "unsealed" object.
     *
     * @exception java.io.IOException 
     * @exception javax.crypto.BadPaddingException 
     * @exception java.lang.IllegalStateException 
     * @exception java.lang.ClassNotFoundException 
     * @exception javax.crypto.IllegalBlockSizeException 
     */
    public Object decrypt(Cipher cipher)
        throws IOException, 
               BadPaddingException,
               java.lang.IllegalStateException,
               java.lang.ClassNotFoundException,
               IllegalBlockSizeException
    {
       return ((SealedObject)(this.signedObj.getObject())).getObject(cipher);
    }


    /**
     * Decrypt the object inside this object, but only after ensuring that the 
     * signature of the "blob" matches the provided key
     *
     * @param cipher A cipher initialized with the decrypting key
     * @param verifyKey A PublicKey that will be used to verify the accompanying 
     *                  digital signature.
     * @return the "unsealed" object.
     *
     * @exception java.io.IOException 
     * @exception java.security.SignatureException 
     * @exception javax.crypto.BadPaddingException 
     * @exception java.lang.IllegalStateException 
     * @exception java.lang.ClassNotFoundException 
     * @exception javax.crypto.IllegalBlockSizeException 
     */
    public Object decryptAndVerify(Cipher cipher, PublicKey verifyKey)
        throws IOException, 
               SignatureException, 
               BadPaddingException,
               InvalidKeyException,
               java.lang.IllegalStateException,
               java.lang.ClassNotFoundException,
               IllegalBlockSizeException
    {
       if (this.verify(verifyKey))
       {
           return this.decrypt(cipher);
       }
       else
       {
           throw new SignatureException(
             "Failed to verify digital signature:"
             + " Object may have been tampered with since"
             + " being signed! Object was signed using algorithm " + this.getSigningAlg()
             + "." + System.getProperty("line.separator", "\n")
             + "You may also have "
             + "provided the wrong public key.");
       }
    }

    /**
     * Return the digital signature algorithm used to sign this object.
     *
     * The returned string is in the same format expected by
     * java.security.KeyPairGenerator.getInstance() and by
     * java.security.Signature.getInstance().
     *
     * @note Care should be taken to configure the algorithm identically
     *       on the client side and on the server side.
     */
    public String getSigningAlg()
    {
        if (!(this.signingAlg.equals(this.sigEngine.getAlgorithm())))
        {
            // The object was signed with a different algorithm than the one
            // configured here, e.g. client and server are configured differently
            if (elog.isDebugEnabled())
            {
                elog.debug("Constructed with digital signature algorithm " + this.signingAlg
                    + ", but the configuration file uses " + this.sigEngine.getAlgorithm()
                    + " for digital signature alg!"
                    + " Generally this indicates a mismatch between digital "
                    + "signature algorithms in 2 different configuration files."
                    + " (that is, on the client vs. the server.)");
            }
            // only a debug warning; the original algorithm is still returned
            }
        return this.signingAlg;
    }

    /** JCA/JCE provider of the underlying digital signature algorithm  */
    public String getSigningProvider()
    {  
        return this.signingProvider;
    }


    /** JCA/JCE algorithm name for the underlying cipher of the sealed object */
    public String getCipherAlg()
    {  
        return this.cipherAlg;
    }

    /** JCA/JCE provider of the underlying cipher of the sealed object */
    public String getCipherProvider()
    {
        return this.cipherProvider;
    }


    /**
     * In case it's needed, here's a way to get at the encryption algorithm's
     * parameters, useful for generating the exact same cipher.
     * <br>
     * @return A byte array of the encoded cipher algorithm parameters, or
     * null if the cipher had none
     */
    public byte[] getEncodedCipherAlgParams()
    {
        return this.cipherEncodedAlgParams;
    }

    /**
     * The digital signature.
     */
    public byte[] getSignature()
    {
        return this.signedObj.getSignature();
    }

    /**
     * Verify the signature of the encapsulated object. Does NOT unseal it.
     *
     * @exception java.security.InvalidKeyException if the key is
     *            an in appropriate type or size
     *
     * @exception java.security.SignatureException if an error occurs during
     *            decoding
     */
    public boolean verify(PublicKey verifyKey) 
        throws SignatureException,
                 InvalidKeyException
    {
        synchronized (sigEngine)
        {
            return this.signedObj.verify(verifyKey, this.sigEngine);
        }
    }


    /**
     * helper method for our class-level Signature engine handler
     */
    private static Signature initSigEngine() throws ExceptionInInitializerError
    {
        // There is no provider property yet, so the provider stays null and
        // the default provider for the algorithm is used.

        Signature rtnVal = null;

        // Used for assembling error messages
        StringBuffer msg = new StringBuffer("Error initializing class ");
        msg.append("variable for (digital) signature engine in class ");
        msg.append(EncryptedSignedObject.class.getName());
        StringBuffer thrownExcepMsg = new StringBuffer(msg.toString());
        thrownExcepMsg.append(". Check configuration file for properties ");
        thrownExcepMsg.append("'esec.digital_signature.algorithm' and/or ");
        thrownExcepMsg.append("'esec.digital_signature.provider'. Caught ");

        try
        {
            dfltSigAlg = EsecConfig.getString("esec.digital_signature.algorithm");
            dfltSigProvider = null;

            if (null != dfltSigProvider)
            {
                rtnVal = Signature.getInstance(dfltSigAlg, dfltSigProvider);
            }
            else
            {
                rtnVal = Signature.getInstance(dfltSigAlg);
            }
        }
        catch(MissingResourceException mre)
        {
            ExceptionInInitializerError except = new ExceptionInInitializerError(
                thrownExcepMsg.toString() + mre.getClass().getName() + "; error was: "
                + mre.getMessage());
            throw except;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            ExceptionInInitializerError except = new ExceptionInInitializerError(
                thrownExcepMsg.toString() + nsae.getClass().getName() + "; error was: "
                + nsae.getMessage());
            throw except;
        }
        catch (NoSuchProviderException nspe)
        {
            ExceptionInInitializerError except = new ExceptionInInitializerError(
                thrownExcepMsg.toString() + nspe.getClass().getName() + "; error was: "
                + nspe.getMessage() + System.getProperty("line.separator", "\n")
                + "Also check java.security file for provider!");
            throw except;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            ExceptionInInitializerError except = new ExceptionInInitializerError(
                msg.toString() + "; caught " + e.getClass().getName()
                + "; error was: " + e.getMessage());
            throw except;
        }
        return rtnVal;
    }


} // end of EncryptedSignedObject class
