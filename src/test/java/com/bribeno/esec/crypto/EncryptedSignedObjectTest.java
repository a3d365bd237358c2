package com.bribeno.esec.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

public class EncryptedSignedObjectTest
{
    @Test
    public void sealSignVerifyAndUnseal() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair signer = kpg.generateKeyPair();
        KeyPair other = kpg.generateKeyPair();
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        Cipher enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        enc.init(Cipher.ENCRYPT_MODE, key);

        EncryptedSignedObject eso = new EncryptedSignedObject("the payload", enc, signer.getPrivate());
        assertEquals("SHA1withRSA", eso.getSigningAlg());
        assertEquals("AES/CBC/PKCS5Padding", eso.getCipherAlg());

        Cipher dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
        dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(enc.getIV()));
        assertTrue(eso.verify(signer.getPublic()));
        assertEquals("the payload", eso.decryptAndVerify(dec, signer.getPublic()));

        assertFalse(eso.verify(other.getPublic()));
        assertThrows(SignatureException.class, () -> eso.decryptAndVerify(dec, other.getPublic()));
    }
}
