package com.bribeno.esec.crypto.pki;

/** Generic exception that's thrown by the  {@link com.bribeno.esec.crypto.pki.DigitalSignature} class. */
public class DigitalSignatureException extends Exception 
{
   public static final transient String RCS_ID = "$Id: DigitalSignatureException.java,v 1.1 2013/08/30 15:10:11 jdev Exp $";

   /** Keep the serialization gods happy. */
   private static final long serialVersionUID = 20081515L;
	
	public DigitalSignatureException() {
		super();
	}

	public DigitalSignatureException(String message) {
		super(message);
	}

	public DigitalSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

	public DigitalSignatureException(Throwable cause) {
		super(cause);
	}

}
