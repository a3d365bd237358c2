package com.bribeno.esec.crypto.pvt;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A bunch of static helper functions
 * 
 *
 */
public class EncryptionUtils
{
	public static final transient String RCS_ID = 
		"$Id: EncryptionUtils.java,v 1.1 2013/08/30 15:03:53 devuser Exp $";

	
	private static final long serialVersionUID = 20090325L;

	
	/**
	 * getRawSecretKey --  Convert a raw, unencrypted data array into a SecretKey for encryption

	 * @param transform transformation for encryption 
	 * @param rawKey unencrypted key
	 * 
	 * @return a SecretKeySpec
	 */
	public static SecretKey getRawSecretKey(String transform, byte[] rawKey)
	{
		String algorithm = "";   // e.g. "AES", "DES", "Twofish", "Blowfish", "RC5", etc.
		int keyLen = rawKey.length;
		
		// For example, "AES/CBC/PKCS5Padding" gives algorithm "AES".
		int slashPos = transform.indexOf("/");

		if ( slashPos != -1 ) {
			algorithm = transform.substring(0, slashPos);
		} else {
			algorithm = transform;
		}
		
		// Names such as "AES_256" are cut to "AES". Any name longer than three characters that
		// contains "AES" is cut to its first three characters.
		if ( algorithm.contains("AES") && (algorithm.length() > 3) ) {
			algorithm = algorithm.substring(0, 3); // extract first 3 letters like "AES"
		}
		
		// The whole array becomes the key; its length is not checked against the algorithm here.
		return new SecretKeySpec(rawKey, 0, keyLen, algorithm);
	}




}
