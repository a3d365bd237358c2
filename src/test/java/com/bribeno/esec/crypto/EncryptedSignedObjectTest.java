/*
 * Wraps a payload in an EncryptedSignedObject built from an initialized encrypting Cipher and an
 * RSA private key. It then checks the signature and decryption with the matching public key and
 * with a foreign one. A second test seals and verifies 200 objects from a four-thread pool, each
 * task with its own Cipher, all sharing one key pair and one AES key.
 */
package com.bribeno.esec.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
        // No IV is given, so the cipher chooses one. The decrypting cipher must be initialized
        // with enc.getIV(), or CBC would not recover the first block.
        enc.init(Cipher.ENCRYPT_MODE, key);

        EncryptedSignedObject eso = new EncryptedSignedObject("the payload", enc, signer.getPrivate());
        // With an RSA private key the object reports SHA1withRSA as its signing algorithm. The
        // cipher algorithm is the transformation of the Cipher passed in.
        assertEquals("SHA1withRSA", eso.getSigningAlg());
        assertEquals("AES/CBC/PKCS5Padding", eso.getCipherAlg());

        Cipher dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
        dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(enc.getIV()));
        assertTrue(eso.verify(signer.getPublic()));
        assertEquals("the payload", eso.decryptAndVerify(dec, signer.getPublic()));

        // With the wrong public key, verify returns false while decryptAndVerify throws
        // SignatureException.
        assertFalse(eso.verify(other.getPublic()));
        assertThrows(SignatureException.class, () -> eso.decryptAndVerify(dec, other.getPublic()));
    }

    @Test
    public void threadsSealAndVerifyAtOnce() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair signer = kpg.generateKeyPair();
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
        for (int i = 0; i < 200; i++)
        {
            final String payload = "payload " + i;
            results.add(pool.submit(() -> {
                // Cipher objects hold mutable state, so each task creates and initializes its own.
                // Only the keys are shared between threads.
                Cipher enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
                enc.init(Cipher.ENCRYPT_MODE, key);
                return new EncryptedSignedObject(payload, enc, signer.getPrivate()).verify(signer.getPublic());
            }));
        }
        for (Future<Boolean> result : results)
        {
            // get rethrows a failure from any task, wrapped in ExecutionException, so one failing
            // thread fails the test.
            assertTrue(result.get());
        }
        // Shutdown lets the pool's threads end once all tasks have completed.
        pool.shutdown();
    }
}
