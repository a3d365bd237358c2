package com.bribeno.esec.crypto.pvt;

import com.bribeno.esec.crypto.BasicEncryptionException;

import org.apache.log4j.Logger;

/**
 * A few static helper functions
 * 
 *
 */
public class EsecUtils
{
	public static final transient String RCS_ID = 
		"$Id: EsecUtils.java,v 1.1 2013/08/30 15:03:57 devuser Exp $";

	
	private static final long serialVersionUID = 20090325L;
	private static Logger elog = EsecLogger.getLogger(com.bribeno.esec.crypto.pvt.EsecUtils.class);	
	
	/**
	 * addVersion -- adds a 2-byte version prefix to the passed byte array.
	 * The version prefix is also a 2-byte little-endian integer.
	 *
	 * @param buf     - byte array of data to be encrypted.
	 * @param version - version number. For most people, this will be an unsigned short number (e.g., 1, 2, or 3, ...).
	 *                - version cannot be zero (0).
	 *
	 * @return a byte array that is a copy of the input array with the data prefixed by the two byte version number
	 *
	 * @throws BasicEncryptionException if the version number is NOT valid (i.e., &lt;= 0)
	 */
	public static byte[] addVersion(byte[] buf, short version) throws com.bribeno.esec.crypto.BasicEncryptionException
	{
		// Zero and negative values are rejected. Because toShort also rejects them, valid versions
		// are 1 to 32767.
		if ( version <= 0 ) {
			throw new com.bribeno.esec.crypto.BasicEncryptionException("Version must be greater than zero (0).");
		}
			
		// Returns a new array; the input buffer is left unchanged.
		byte[] newBuf = new byte[buf.length + 2];
		byte[] vp = com.bribeno.esec.crypto.pvt.EsecUtils.toBytes( version );
		newBuf[0] = vp[0];
		newBuf[1] = vp[1];
		
		for (int i=0; i<buf.length; i++) {
			newBuf[i+2] = buf[i];
		}
			
		return newBuf;
	}


	/**
	 * toBytes -- converts a short version number to a 2-byte array that contains
	 *             the same version number in little-endian format.
	 *             
	 * @param number version.  Not checked or validated, so usually a good idea if > 0.
	 */
	public static byte[] toBytes( short number )
	{    
		// Little-endian: version 258 (0x0102) becomes {0x02, 0x01}.
		return new byte[] { (byte) (number & 0xFF),
			                (byte) ((number & 0xFF00) >> 8)
		};
	}


	   
   
	/**
	 * removeVersion -- removes a leading 2-byte version prefix
	 *
	 * @param encryptedBytes - byte array that has been encrypted, but
	 *                         prefixed with a version number
	 *                         
	 * @return a byte array that is a copy of the input array with the version number removed.
	 * 
	 * @throws BasicEncryptionException if the input array is too small
	 */
	public static byte[] removeVersion(byte[] encryptedBytes) throws com.bribeno.esec.crypto.BasicEncryptionException
	{
		// Exactly two bytes is allowed and yields an empty array.
		if ( encryptedBytes.length < 2 ) {
			throw new com.bribeno.esec.crypto.BasicEncryptionException("Invalid encrypted data was provided. The data is too short, check data passed on the decrypt call.");
		}
		
		byte[] buf = new byte[encryptedBytes.length - 2];
		
		for (int i=0; i<buf.length; i++) {
			buf[i] = encryptedBytes[i+2];
		}
			
		return buf;
	}



   
   
	/**
	 * extractVersion -- extracts a leading 2-byte version number from a Base64
	 *                   encoded byte string.
	 *
	 * @param base64_ - byte string that has been encrypted, but
	 *                  prefixed with a version number
	 *                  
	 * @return the version number
	 * 
	 * @throws BasicEncryptionException if the input is no good (e.g., null, too small, or an invalid version)
	 */
	public static short extractVersion(String base64_)
		throws com.bribeno.esec.crypto.BasicEncryptionException
	{
		try {
			return extractVersion( com.bribeno.esec.util.BASE64Decoder.decodeBuffer(base64_) );
		} catch ( Exception e ) {
			String msg = "Error Base64 decoding the passed data. Check passed data.";
			elog.error(msg, e);
			throw new com.bribeno.esec.crypto.BasicEncryptionException(msg + " " + e.toString());
		}
	}


	public static short extractVersion(byte[] encryptedBytes)
		throws com.bribeno.esec.crypto.BasicEncryptionException
	{
		byte[] buf = null;
		// An array shorter than two bytes throws ArrayIndexOutOfBoundsException here, which is
		// wrapped in BasicEncryptionException.
		try {
			buf = new byte[2];
			buf[0] = encryptedBytes[0];
			buf[1] = encryptedBytes[1];
		} catch ( Exception e ) {
			String msg = "Error Base64 decoding the passed data. Check passed data.";
			elog.error(msg, e);
			throw new com.bribeno.esec.crypto.BasicEncryptionException(msg + " " + e.toString());
		}

		return toShort( buf );
	}


	/**
	 * toShort -- converts an array of bytes to a little-endian integer.
	 * 
	 * @exception BasicEncryptionException if the conversion fails or the result is &lt;= 0
	 */
	public static short toShort(byte[] buf)
		throws com.bribeno.esec.crypto.BasicEncryptionException
	{
		short ret_val = 0;
      
		try {
			// The low byte is masked to stop sign extension. The high byte's sign bits land above
			// bit 15, and the cast drops them. For example, {0x02, 0x01} gives 258, and {0x00,
			// 0x80} gives -32768, which is rejected below.
			ret_val = (short) ( (buf[0] & 0xff) | (buf[1] << 8));
		} catch ( Exception e ) {
			elog.error("Error converting version to short. " , e);
			throw new com.bribeno.esec.crypto.BasicEncryptionException("Error converting version to short: " + e.toString());
		}
          
		if ( ret_val <= 0 ) {
			throw new com.bribeno.esec.crypto.BasicEncryptionException("Version must be greater than zero (0).");
		}
          
		return ret_val;
	}

		
	public static String getStatusString( String status_ )
	{
		String statusStr = "";

		// A null status throws NullPointerException. Unrecognised codes come back as "Unknown: "
		// plus the code.
		if ( status_.equals("A") ) {
			statusStr = "Active";
		} else if ( status_.equals("D") ) {
			statusStr = "Deactivated";
		} else if ( status_.equals("C") ) {
			statusStr = "Compromised";
		} else {
			statusStr = "Unknown: " + status_;
		}
		
		return statusStr;
	}

}
