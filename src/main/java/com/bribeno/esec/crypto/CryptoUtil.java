/*
 * Wraps one BasicEncryptor, built with the fixed 16-byte table biv, and offers encrypt and decrypt
 * for char and byte data under a raw 16-byte key. Encryption hands back only the raw cipher bytes
 * or their BASE64 text, so algorithm, IV and MIC are not kept with the data. Decryption rebuilds a
 * CipherText around those bytes from this class's fixed transform, provider, digest and biv. Each
 * public method validates its arguments first and turns any failure into a logged
 * BasicRuntimeException.
 */
package com.bribeno.esec.crypto;

import com.bribeno.esec.crypto.pvt.EsecLogger;
import com.bribeno.esec.exception.BasicRuntimeException;
import com.bribeno.esec.util.BASE64Decoder;

import org.apache.log4j.Logger;

public class CryptoUtil
{
    public static final transient String RCS_ID = "$Id: CryptoUtil.java,v 1.2 2017/01/06 13:22:59 devuser Exp $";

    private static final long serialVersionUID = 20051031L;

    private static final  String   cipherXfrm = "AES/CBC/PKCS5Padding";
    private static final  String   provider   = "SunJCE";
    private static final  String   md         = "SHA-1";

    // the BIV is used to construct the encryptor in the constructor, and should
    // never be modified unless you want data encrypted with the old BIV to never
    // be able to be decrypted
    private static final byte[]  biv           =
                                       { (byte)'J',  (byte)'#',  (byte)'^',  (byte)',',
                                         (byte)'y',  (byte)'\030', (byte)'!',  (byte)'\005',
                                         (byte)'\037',  (byte)'v',  (byte)'^',  (byte)'\025',
                                         (byte)'M',  (byte)'"',  (byte)'\030',  (byte)'\t' };

    private static final  String   MSG1       = "Data passed is zero length.";
    private static final  String   MSG2       = "Key is not the proper size, must be ";
    private static final  String   MSG3       = " is null.";
    private static final  String   MSG4       = " is an empty String.";
    private static final  String   MSG5       = "Data passed is null.";

    /**
     * Required key length in bytes. checkByteArray compares it exactly against arrays named "key",
     * so a 32-byte key is rejected.
     */
    private static int          KEYSIZE       = 16; //128 bits

    private static Logger  elog            = EsecLogger.getLogger(CryptoUtil.class);

    /**
     * Per-instance encryptor. The decrypt methods change its MIC-check setting, and the change
     * stays for later calls on the same instance.
     */
    private BasicEncryptor     basicEnc = null;


    public CryptoUtil()
    {
        try
        {
            this.basicEnc  = new BasicEncryptor( biv );
            this.basicEnc.keepConstructorIV = true;
        }
        catch (Exception e)
        {
            elog.error("Exception in constructor: " + e.toString());
            // A constructor failure is rethrown unchecked, so no half-built CryptoUtil is
            // returned.
            throw new BasicRuntimeException( "CryptoUtil constructor:  " + e.getMessage());
        }

    } // end of CryptoUtil constructor


    public String encryptChars(char[] data, byte[] key) throws BasicRuntimeException
    {
        CipherText encryptedTextObject = null;
        String     cipherTextString    = "";

        try
        {
            // The key is checked before the data, so with both invalid the key error is the one
            // reported.
            checkByteArray( key, "key" );
            checkCharArray( data );

            // Only the cipher bytes of the returned CipherText are used below. Its IV and
            // algorithm fields are dropped.
            encryptedTextObject = basicEnc.encrypt( data, key, false );
        }
        catch (Exception e)
        {
            elog.error( "Exception during encryption. " + e.toString() );
            throw new BasicRuntimeException( "BasicEncryptionException  " +  e.getMessage() );
        }

        try
        {
            // The result holds only the encoded cipher bytes, which is the form decryptString
            // expects.
            cipherTextString = encryptedTextObject.getBase64EncryptedString();
        }
        catch (Exception e)
        {
            elog.error( "Exception during encoding. " + e.toString() );
            throw new BasicRuntimeException( "BasicEncryptionException  " +  e.getMessage() );
        }

        return cipherTextString;

     } // end of encryptChars


    public byte[] encryptBytes(byte[] data, byte[] key) throws BasicRuntimeException
    {
        CipherText encryptedTextObject = null;
        byte[]     cipherTextBytes     = null;

        try
        {
            checkByteArray( key, "key" );
            checkByteArray( data, "rawData" );

            encryptedTextObject = basicEnc.encrypt( data, key, false );
        }
        catch (Exception e)
        {
            elog.error( "Exception during encryption. " + e.toString() );
            throw new BasicRuntimeException( "BasicEncryptionException  " +  e.getMessage() );
        }

        try
        {
            // The raw cipher bytes are returned without BASE64 encoding. decryptBytes and
            // decryptToBytes accept this form.
            cipherTextBytes = encryptedTextObject.getRawCipherText();
        }
        catch (Exception e)
        {
            elog.error( "Exception getting raw ciphertext. " + e.toString() );
            throw new BasicRuntimeException( "BasicEncryptionException  " +  e.getMessage() );
        }

        return cipherTextBytes;

     } // end of encryptBytes


    // will convert base64 encoded to raw binary and then decrypt
    public String decryptString(String cryptoData, byte[] key) throws BasicRuntimeException
    {
        String rtnValue = "";

        try
        {
            checkByteArray( key, "key" );
            // checkString also rejects text that is only whitespace, such as "  ".
            checkString( cryptoData, "encryptedData" );

            // decryptBytes validates and wraps its own failures again. A failure there reaches the
            // caller with the prefix twice, as "BasicEncryptionException  BasicEncryptionException
            // ...".
            rtnValue = decryptBytes(BASE64Decoder.decodeBuffer( cryptoData ), key);
        }
        catch (Exception e)
        {
            elog.error( "Exception during decoding. " + e.toString() );
            throw new BasicRuntimeException( "BasicEncryptionException  " +  e.getMessage() );
        }

        return rtnValue;

    } // end of decryptString


    public String decryptBytes(byte[] cryptoData, byte[] key) throws BasicRuntimeException
    {
        String        rtnValue = "";

        try
        {
            checkByteArray( key, "key" );
            checkByteArray( cryptoData, "encryptedData" );

            // This must run before decrypt. The CipherText built below carries a null MIC, so the
            // check is switched off on the shared encryptor first.
            basicEnc.setMICDecryptionCheck( false );

            CipherText cipherTextFile = getCipherText( cryptoData, null );

            rtnValue = basicEnc.decrypt( cipherTextFile, key );
        }
        catch (Exception e)
        {
            elog.error("Exception while decrypting. " + e.toString());
            throw new BasicRuntimeException( "BasicEncryptionException  " +  e.getMessage() );
        }

        return rtnValue;

    } // end of decryptBytes


    public byte[] decryptToBytes(byte[] cryptoData, byte[] key) throws BasicRuntimeException
    {
        byte[] rtnValue = null;

        try
        {
            checkByteArray( key, "key" );
            checkByteArray( cryptoData, "encryptedData" );

            basicEnc.setMICDecryptionCheck( false );

            CipherText cipherTextFile = getCipherText( cryptoData, null );

            // Same path as decryptBytes, but the plaintext comes back as bytes and is not turned
            // into a String.
            rtnValue = basicEnc.decryptAsBytes( cipherTextFile, key );

        }
        catch (Exception e)
        {
            elog.error("Exception while decrypting. " + e.toString());
            throw new BasicRuntimeException( "BasicEncryptionException  " +  e.getMessage() );
        }

        return rtnValue;

    } // end of decryptToBytes


    // ************************************
    // *** private helper methods here ***
    // ************************************

    private static CipherText getCipherText( byte[] text, byte[] iv )
    {
        CipherText rtnCipherText = null;
        byte[] useIV;

        // Both callers pass null, so in this class the rebuilt object always uses biv.
        if ( null == iv )
        {
            useIV = biv;
        }
        else
        {
            useIV = iv;
        }

        // The MIC and nonce are null and the key size is 0, so getKeySize on the result returns
        // 0*8 = 0.
        rtnCipherText = new CipherText( text, null, md, cipherXfrm, provider, 
                                        useIV, null, 0 );
        return rtnCipherText;
    }


    private static void checkByteArray (byte[] theArray, String arrayname)
            throws BasicRuntimeException
    {
        if ( theArray == null )
        {
            throw new BasicRuntimeException( arrayname + MSG3 );
        }

        int length = theArray.length;

        // The rule depends on the name passed in. "key" needs exactly KEYSIZE bytes, and any other
        // name only rejects length 0.
        if ( arrayname.equals("key") )
        {
            if ( length != KEYSIZE )
            {
                throw new BasicRuntimeException( MSG2 +
                KEYSIZE + " bytes." );
            }
        }
        else
        {
            if ( length == 0 ) 
            {
                throw new BasicRuntimeException(MSG1);
            }
       }
    }


    private static void checkString( String theString, String stringName)
            throws BasicRuntimeException
    {
        // A null string gets the name plus " is null." A blank string gets the name plus " is an
        // empty String.", so callers can tell the two apart.
        if (theString == null) 
        {
            throw new BasicRuntimeException( stringName + MSG3 );
        }
        else if ( theString.trim().length() == 0)
        {
            throw new BasicRuntimeException( stringName + MSG4 );
        }

    }


    private static void checkCharArray( char[] data) throws BasicRuntimeException
    {
        // A null array gives MSG5 and an empty one MSG1. Unlike checkByteArray, the message here
        // has no argument name.
        if (data == null )
        {
            throw new BasicRuntimeException( MSG5 );
        }
        else
        {
          if (data.length == 0) 
          {
             throw new BasicRuntimeException( MSG1 );
          }
        }
    }


} // end of CryptoUtil class
