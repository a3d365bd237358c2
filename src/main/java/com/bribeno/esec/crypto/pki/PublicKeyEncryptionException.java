package com.bribeno.esec.crypto.pki;

/**
 * Exception related to public key encryption.
 *
 */
public class PublicKeyEncryptionException extends Exception
{
    public static final transient String RCS_ID = "$Id: PublicKeyEncryptionException.java,v 1.1 2013/08/30 15:10:15 devuser Exp $";

    /**
     * This fixes the serialized class identity so instances stay compatible across recompiles that
     * don't change fields.
     */
    private static final long serialVersionUID = 20081515L;

    /**
     * Empty constructor.
     */
    public PublicKeyEncryptionException() {
        super();
    }

    /**
     * Constructor with a detail message.
     * 
     * @param s contains a detail message.
     */
    public PublicKeyEncryptionException(String s) {
        super(s);
    }

    /**
     * Constructor with a detail message and a Throwable.
     * <p/>
     * Allows wrapping an exception into a Public Key
     * Encryption Exception.
     * @param s the detail message.
     * @param c the Throwable.
     */
    public PublicKeyEncryptionException(String s, Throwable c) {
        // The cause is kept, so getCause and the printed stack trace show the wrapped failure.
        super(s, c);
    }


    /**
     * Constructor with a Throwable.
     * <p/>
     * Allows wrapping an exception into a Public Key Encryption
     * Exception.
     * @param cause the originating Throwable.
     */
    public PublicKeyEncryptionException(Throwable cause) {
        super(cause);
    }

}
