package com.bribeno.esec.crypto;

import com.bribeno.esec.exception.BasicException;

/**
 * Throwable is thrown by ESEC when a caller attempts to change the value of a
 * frozen Object.
 */
public class FrozenObjectAttributeException extends BasicException
{
   /** RCS version string for variable */
   public static final transient String RCS_ID =
      "$Id: FrozenObjectAttributeException.java,v 1.1 2013/08/30 15:04:56 jdev Exp $";

   private final static long serialVersionUID = 20051031L;


   /**
    * The default constructor.
    *
    */
   public FrozenObjectAttributeException() {
      super();
   } // end of FrozenObjectAttributeException - default constructor

//-----------------------------------------------------------------------------
   /**
    * Constructor that takes a message describing this Throwable.
    *
    * @param     msg      The message associated with this Throwable.
    */
   public FrozenObjectAttributeException(String msg) {
      super(msg);
   } // end of FrozenObjectAttributeException - constructor 1

//-----------------------------------------------------------------------------
   /**
    * Constructor that takes two String messages.
    *
    * @param     msg1     The first String message.
    * @param     msg2     The second String message.
    */
   public FrozenObjectAttributeException(String msg1, String msg2) {
      super(msg1, msg2);
   } // end of FrozenObjectAttributeException - constructor 2

} // end of FrozenObjectAttributeException
