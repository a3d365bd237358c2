/*
 * Gives encryption code its own exception type, a subclass of BasicException whose constructors
 * just pass their arguments to the superclass constructors with the same parameters.
 */
package com.bribeno.esec.crypto;

import com.bribeno.esec.exception.BasicException;

/**
 * A general exception for encryption related code...
 */
public class BasicEncryptionException extends BasicException {
	public final static transient String RCS_ID = "$Id: BasicEncryptionException.java,v 1.1 2013/08/30 15:04:40 jdoe Exp $";
    private final static long serialVersionUID = 20051031;

    public BasicEncryptionException() {
        super();
    }
    
    public BasicEncryptionException(String m) {
        super(m);
    }
    
    /**
     * The second parameter is a String rather than a Throwable, and it goes to the superclass
     * constructor unchanged.
     */
    public BasicEncryptionException(String message,String throwable) {
    	super(message,throwable);
    }
}
