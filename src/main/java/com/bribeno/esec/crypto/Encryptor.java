package com.bribeno.esec.crypto;

import com.bribeno.esec.exception.BasicRuntimeException;

import java.security.InvalidKeyException;
import java.security.KeyException;

import javax.crypto.SecretKey;

public interface Encryptor
{
    /**
     * Generate an encrypted object using a key built from the character array
     *
     * @param clearText Plaintext used to generate the cipher text
     * @param charKey   Key used for encryption
     * @param keySize   Key size in number of bits
     *
     * @return CipherText object that corresponds to the clear text passed in
     */
    public CipherText encrypt(char[] clearText, char[] charKey, int keySize)
            throws BasicEncryptionException, InvalidKeyException;


    /**
     * Generate an encrypted object using the binary key passed in
     *
     * @param clearText Plaintext used to generate the cipher text
     * @param binKey    Binary key used for encryption
     *
     * @return CipherText object that corresponds to the clear text passed in
     */
    public CipherText encrypt(char[] clearText, byte[] binKey)
            throws BasicEncryptionException, InvalidKeyException;


    /**
     * Generate an encrypted object using a key built from the character array
     *
     * @param clearText        Plain text that is the data to be encrypted
     * @param charKey          Char array of Key that will be used for encryption
     * @param keySize          Key size in number of bits
     * @param generateMIC      If true, then generate the MIC of the encrypted data
     *
     * @return CipherText object
     */
    public CipherText encrypt(char[] clearText, char[] charKey,
            int keySize, boolean generateMIC)
            throws BasicEncryptionException, InvalidKeyException;


    /**
     * Generate an encrypted object using the binary key passed in
     *
     * @param clearText        Plain text that is the data to be encrypted
     * @param binKey           Binary key used for encryption
     * @param generateMIC      If true, then generate the MIC of the encrypted data
     *
     * @return CipherText object
     */
    public CipherText encrypt(char[] clearText, byte[] binKey,
            boolean generateMIC) throws BasicEncryptionException, InvalidKeyException;


    /**
     * Generate an encrypted object using a key built from the character array
     *
     * @param clearText Plain text used to generate the cipher text
     * @param charKey   Char array that will be used as an encryption key
     * @param keySize   Key size that is to be used for the key, in number of bits
     *
     * @return CipherText object that corresponds to the clear text passed in
     */
    public CipherText encrypt(byte[] clearText, char[] charKey, int keySize)
            throws BasicEncryptionException, InvalidKeyException;


    /**
     * Generate an encrypted object using the binary key passed in
     *
     * @param clearText        Plain text that is the data to be encrypted
     * @param binKey           Binary key that will be used for encryption
     * @param generateMIC      If true, then generate the MIC of the encrypted data
     *
     * @return CipherText object
     */
    public CipherText encrypt(byte[] clearText, byte[] binKey, boolean generateMIC)
            throws BasicEncryptionException, InvalidKeyException;


    /**
     * Generate an encrypted object using the binary key passed in
     *
     * @param clearText Plain text used to generate the cipher text
     * @param binKey    Binary key used for encryption
     *
     * @return CipherText object that corresponds to the clear text passed in
     */
    public CipherText encrypt(byte[] clearText, byte[] binKey)
            throws BasicEncryptionException, InvalidKeyException;


    /**
     * Generate an encrypted object using a key built from the character array
     *
     * @param clearText        Plain text that is the data to be encrypted
     * @param charKey          Char array that will be used as an encryption key
     * @param keySize          Indicates the key size to be used by the 
     *                         encryption engine (in number of bits, e.g. 56 or 128)
     * @param generateMIC      If true, then generate the MIC of the encrypted data
     *
     * @return CipherText object
     */
    public CipherText encrypt(byte[] clearText, char[] charKey,
            int keySize, boolean generateMIC)
            throws BasicEncryptionException, InvalidKeyException;


    /**
     * Generate an encrypted object using the user's own key.
     *
     * @param clearText Plain text used to generate the cipher text
     * @param key       Key that is used for the encryption
     *
     * @return CipherText object that corresponds to the clear text passed in
     */
    public CipherText encrypt(char[] clearText, SecretKey key)
            throws BasicEncryptionException, BasicRuntimeException;


    /**
     * Generate an encrypted object using the user's own key.
     *
     * @param clearText Plain text used to generate the cipher text as bytes
     * @param key       Key that is used for the encryption
     *
     * @return CipherText object that corresponds to the clear text passed in
     */
     public CipherText encrypt(byte[] clearText, SecretKey key)
            throws BasicEncryptionException, BasicRuntimeException;


    /**
     * Generate the cleartext using the key that was generated from the character
     * array passed in.
     *
     * @param encryptedObject       CipherText object to be decrypted
     * @param charKey               Character array containing the key elements
     * @param keySize               size of the key that will be used to decrypt the data, in number of bits
     *
     * @return String containing the decrypted text
     */
    public String decrypt(CipherText encryptedObject, char[] charKey, int keySize)
            throws BasicEncryptionException, InvalidKeyException, BasicRuntimeException, KeyException;


    /**
     * Generate the cleartext using the binary key passed in.
     *
     * @param encryptedObject       CipherText object to be decrypted
     * @param binKey               Binary key that will be used to decrypt the data
     *
     * @return String containing the decrypted text
     */
    public String decrypt(CipherText encryptedObject, byte[] binKey)
            throws BasicEncryptionException, InvalidKeyException, BasicRuntimeException, KeyException;


    /**
     * Generate the cleartext using the binary key passed in.
     *
     * @param encryptedObject       CipherText object to be decrypted
     * @param binKey               Binary key that will be used to decrypt the data
     *
     * @return an array of bytes containing the decrypted cleartext
     */
    public byte[] decryptAsBytes(CipherText encryptedObject, byte[] binKey)
            throws BasicEncryptionException, InvalidKeyException, BasicRuntimeException, KeyException;


    /**
     * Generate the cleartext using the secret key passed in.
     *
     * @param encryptedObject       CipherText object to be decrypted
     * @param key                   SecretKey that was used to encrypt the data
     *
     * @return String containing the decrypted text
     */
    public String decrypt(CipherText encryptedObject, SecretKey key)
             throws BasicEncryptionException, BasicRuntimeException, KeyException;


    /**
     * Generate the cleartext using the secret key passed in.
     *
     * @param encryptedObject       CipherText object to be decrypted
     * @param key                   SecretKey that was used to encrypt the data
     *
     * @return Byte array containing the decrypted text
     */
    public byte[] decryptAsBytes(CipherText encryptedObject, SecretKey key)
             throws BasicEncryptionException, BasicRuntimeException, KeyException;


    /**
     * Generate the cleartext using the secret key passed in.
     *
     * @param encryptedBytes        Array of bytes that are to be decrypted
     * @param key                   SecretKey that was used to encrypt the data
     *
     * @return Byte array containing the decrypted bytes
     */
    public byte[] decryptAsBytes(byte[] encryptedBytes, SecretKey key)
             throws BasicEncryptionException, BasicRuntimeException, KeyException;


} // end of Encryptor interface
