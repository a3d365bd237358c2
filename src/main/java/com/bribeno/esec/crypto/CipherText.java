package com.bribeno.esec.crypto;

import com.bribeno.esec.util.BASE64Decoder;
import com.bribeno.esec.util.BASE64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class CipherText implements Serializable
{
    public static final transient String RCS_ID = "$Id: CipherText.java,v 1.2 2015/04/02 18:29:07 devuser Exp $";

    private static final long                    serialVersionUID = 20051031L;

    public  static final int DEFAULT_KEYSIZE = 128;

    private byte[]  nonce                = null;
    private byte[]  encryptedText        = null;
    private byte[]  messageIntegrityCode = null;
    private byte[]  initializationVector = new byte[8]; // default of 8 bytes (i.e. 64 bits)
    private String  md_alg               = null;
    private String  c_alg                = null;
    private String  alg_provider         = null;
    private String  keyname              = null;
    private int     keysize              = DEFAULT_KEYSIZE;


    /**
     * Create a CipherText object from its parts.
     *
     * @param encText        Encrypted portion of the text
     * @param mic            A message integrity code for the cipher text
     * @param mdAlg          Message digest algorithm
     * @param cipherAlgm     Cipher algorithm required to decrypt this object
     * @param algProvider    Provider for algorithm
     * @param initVector     Initialization Vector for encryption
     * @param algNonce       Nonce
     * @param keySize        Key size
     */
    public CipherText( byte[] encText, byte[] mic, String mdAlg, String cipherAlgm, String algProvider, 
                       byte[] initVector, byte[] algNonce, int keySize )
    {
        this.md_alg            = mdAlg;      //what is the message digest algorithm
        this.c_alg             = cipherAlgm; //what is the encryption algorithm
        this.keysize           = keySize;

        this.alg_provider      = algProvider;
        this.encryptedText     = encText;
        this.messageIntegrityCode = mic;
        this.initializationVector = initVector;
        this.nonce             = algNonce;
    } // end of CipherText constructor with params


    /**
     * Rebuild a CipherText object from its serialized form.
     */
    public CipherText( byte[] encText) throws ClassNotFoundException,StreamCorruptedException,IOException
    {
        ByteArrayInputStream bais = null;
        ObjectInputStream ois     = null;
        CipherText cipherTextFile;

        try
        {
            bais = new ByteArrayInputStream(encText);
            // only a CipherText and its byte arrays are read from the stream
            ois  = new ObjectInputStream(bais)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if (!desc.getName().equals(CipherText.class.getName()) && !desc.getName().equals("[B"))
                    {
                        throw new InvalidClassException(desc.getName(), "not part of a CipherText");
                    }
                    return super.resolveClass(desc);
                }
            };
            cipherTextFile = (CipherText) ois.readObject();      
            this.encryptedText        = cipherTextFile.encryptedText;
            this.messageIntegrityCode = cipherTextFile.messageIntegrityCode;
            this.md_alg               = cipherTextFile.md_alg;
            this.c_alg                = cipherTextFile.c_alg;
            this.alg_provider         = cipherTextFile.alg_provider;
            this.initializationVector = cipherTextFile.initializationVector;
            this.nonce                = cipherTextFile.nonce;
            this.keysize              = cipherTextFile.keysize;
            this.keyname              = cipherTextFile.keyname;
        }
        finally
        {
            if (null != ois)
            {
                try { ois.close(); }
                catch (IOException ignore) {} 
            }
            if (null != bais)
            {    
                try { bais.close(); } 
                catch (IOException ignore) {} 
            }
        } // end of finally block

    } // end of CipherText constructor with byte[]


    /**
     * Rebuild a CipherText object from its BASE64 encoded serialized form.
     */
    public CipherText( String encodedEncryptedText) throws ClassNotFoundException,StreamCorruptedException,IOException
    {
        this( BASE64Decoder.decodeBuffer(encodedEncryptedText));
    }


    /**
     * Get the original message digest algorithm, used to originally encrypt the object, if applicable.
     */
    public final String getMessageDigestAlgorithm()
    {
        return this.md_alg;
    }


    /**
     * Get the original ciphering algorithm, used to originally encrypt the object.
     */
    public final String getCipherAlgorithm()
    {
        return this.c_alg;
    }

    public final String getCipherAlgorithmProvider()
    {
        return this.alg_provider;
    }

    /**
     * Return the raw cipher text that was encrypted by the cipher engine.
     */
    public final byte[] getRawCipherText()
    {
        return this.encryptedText;
    }


    /**
     * Return a String representation of the cipher text object in BASE64
     * encoding.
     */
    public final String getBase64EncryptedString()
    {
        return BASE64Encoder.encode( getRawCipherText() );
    }


    public final String getMICString()
    {
        String rtnValue = null;
        if (null != messageIntegrityCode)
        {
           rtnValue = BASE64Encoder.encode(messageIntegrityCode);
        }
        return rtnValue;
    }

    public final byte[] getMessageIntegrityCode()
    {
        return this.messageIntegrityCode;
    }

    /**
     * Return the nonce.
     */
    public final byte[] getNonce()
    {
        return this.nonce;
    }


    /**
     * Return the nonce in BASE64 encoding, or null if there is none.
     */
    public final String getNonceString()
    {
        String rtnValue = null;
        if ( null != this.nonce )
        {
           rtnValue = BASE64Encoder.encode( this.nonce );
        }
        return rtnValue;
    }


    /**
     * Return the initialization vector.
     */
    public final byte[] getInitializationVector()
    {
        return this.initializationVector;
    }


    /**
     * Return the initialization vector in BASE64 encoding, or null if there is none.
     */
    public final String getIVString()
    {
        String rtnValue = null;
        if ( null != this.initializationVector )
        {
           rtnValue = BASE64Encoder.encode( this.initializationVector );
        }
        return rtnValue;
    }


    public final int getKeySize()
    {
        return keysize*8;
    }


    public final void setKeyName( String keyname )
    {
        this.keyname = keyname;
    }


    public final String getKeyName()
    {
        return this.keyname;
    }


    /**
     * Return a byte array for Serialization of this CipherText Object
     */
    public static final byte[] getSerializedObjectText( CipherText encryptedObject)
        throws IOException
    {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream    oos  = null;
        byte[]                rtnValue = null;

        try
        {
            baos                   = new ByteArrayOutputStream();
            oos                    = new ObjectOutputStream(baos);
            oos.writeObject(encryptedObject); // now we write it
            oos.flush();
            rtnValue = baos.toByteArray();

        }
        finally
        {
            if (null != oos)
            {
                try { oos.close(); } 
                catch ( IOException ignore) {} 
            }
            if (null != baos)
            {
                try { baos.close(); } 
                catch ( IOException ignore) {} 
            }
        } // end of finally block

        return rtnValue;
    }


    /**
     * This method returns a string representation of the encryption algorithms
     * used to encrypt the object, and, if available, the initialization vector
     * and Nonce used on the encryption.
     */
    public final String getEncryptionScheme()
    {
        StringBuffer rtnValue = new StringBuffer();
        rtnValue.append(this.md_alg + ";");
        rtnValue.append(this.c_alg  + ";");
        rtnValue.append(this.alg_provider  + ";");
        rtnValue.append(this.keysize  + ";");
        if ( null != this.initializationVector )
        {
            rtnValue.append("IV=" + BASE64Encoder.encode(this.initializationVector) + ";" );
        }
        else
        {
            rtnValue.append("IV=is null;");
        }

        // now the nonce
        if ( null != this.nonce )
        {
            rtnValue.append("NONCE=" + BASE64Encoder.encode(this.nonce));
        }
        else
        {
            rtnValue.append("NONCE=is null");
        }

        return rtnValue.toString();
    }


    /**
     * Return the cipher text as a string. In code, you will often times
     * want to use the method getRawCipherText() since that is the byte 
     * array itself, however, this method permits the developer to print
     * out the resultant encrypted text to the screen
     */
    @Override
    public final String toString()
    {
        return BASE64Encoder.encode( getRawCipherText() );
    }
    
    /**
     * Returns the BASE64 encoded serialized form of the object.
     */
    public final String toEncodedString() throws IOException
    {
        return BASE64Encoder.encode( CipherText.getSerializedObjectText(this));
    }


} // end of CipherText class
