package com.bribeno.esec.crypto.pki;

/**
 * Thrown when a certificate is expired or is not yet valid
 *
 */
public class CertificateExpiredException extends java.lang.SecurityException
{
    /**
     * This is the standard Id tag used by CVS.
     */
    public static final transient String RCS_ID = "$Id: CertificateExpiredException.java,v 1.1 2013/08/30 15:10:00 devuser Exp $";
    /**
     * Fixed serial version id; changing it breaks reading instances serialized with the old value.
     */
    static private final long serialVersionUID = 20081515L;
    
    /**
     * Unchecked, unlike java.security.cert.CertificateExpiredException of the same simple name, so
     * callers need no throws clause.
     */
    public CertificateExpiredException()
    {
        super();
    }

    /**
     * @param msg
     */
    public CertificateExpiredException(String msg)
    {
        super(msg);
    }

    /**
     * @param msg
     * @param cause
     */
    public CertificateExpiredException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * @param cause
     */
    public CertificateExpiredException(Throwable cause)
    {
        super(cause);
    }
}
