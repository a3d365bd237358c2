/*
 * Overwrites secrets held in mutable buffers and arrays with filler characters, and looks up
 * secrets by key in a static table, with keys starting "Test:" answered by a fixed string.
 */
package com.bribeno.esec.crypto.pvt;

import java.util.Hashtable;

/**
SecrecyUtils - Utilities class for dealing with passwords and other secrets
*/
public class SecrecyUtils
{

	public static final transient String RCS_ID = 
		"$Id: SecrecyUtils.java,v 1.1 2013/08/30 15:04:05 devuser Exp $";

	private static final long serialVersionUID = 20051031L;


   // Private, local constants
   private static int OVERWRITE_PAD_LENGTH = 80;
   private static String OBSCURE = "********************************************************************************";

   
   // Private, local static vars
   private static Hashtable<String, Object> secrets = new Hashtable<String, Object>();
 


   /**
    * Overwrites each character with val, then pads a buffer shorter than OVERWRITE_PAD_LENGTH up
    * to that length; e.g. a 5-character secret ends as 80 copies of val.
    */
   public static void overwriteSecret( StringBuffer secret, char val )
   {
	  if ( secret == null ) {
		 return;
	  }
	 
	  int chkLen = secret.length();
	  for (int i=0; i<chkLen; i++) {
		 secret.setCharAt(i, val);
	  }

	  if ( chkLen < OVERWRITE_PAD_LENGTH ) {
		 int padLen = OVERWRITE_PAD_LENGTH - chkLen;
		 char[] pad = new char[padLen];
		 for (int i=0; i<padLen; i++) {
			pad[i] = val;
		 }
		 secret.append( pad );
		 pad = null;
	  }
   }


  public static void overwriteSecret( StringBuffer secret )
  {
	 if ( secret == null ) {
		return;
	 }

	 // A secret no longer than OBSCURE is replaced wholesale, because replace clamps its end to
	 // the buffer length, leaving the buffer equal to OBSCURE. Longer secrets are overwritten in
	 // place with '*'.
	 if ( secret.length() <= OBSCURE.length() ) {
		secret.replace(0, OBSCURE.length(), OBSCURE);
		secret = null;
	 } else {
		overwriteSecret(secret, '*');
	 }
  }
 


  public static void overwriteSecret( byte[] value )
  {
	 if ( value == null ) {
		return;
	 }
 
	 int chkLen = value.length;
	 for (int i=0; i<chkLen; i++) {
		// Byte arrays get the byte value of '*', the same filler used for char arrays.
		value[i] = '*';
	 }
  }
 

   public static void overwriteSecret(char[] value)
   {
	  if ( value == null ) {
		 return;
	  }
	  
	  int chkLen = value.length;
	  for (int i=0; i<chkLen; i++) {
		 value[i] = '*';
	  }
   }


   public static String getSecret( String key )
   {
	  // A null key throws NullPointerException here.
	  if ( key.startsWith("Test:") ) {
		 return "TEST_SECRET_PLACEHOLDER";
	  }
	  
	  // Keys not in the table give null.
	  return (String) secrets.get( key );
   }


}
