package com.bribeno.esec.util;

/**
*   A <code>WhiteListDataValidator</code> for strings that only consist of
*   alphabetic characters and digits.
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class AlphanumericDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: AlphanumericDataValidator.java,v 1.1 2013/08/30 15:30:50 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs AlphanumericDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public AlphanumericDataValidator()
    {
        // Letters and digits in any order, at least one character, so a lone digit such as '7'
        // matches here but not in AlphabeticAlphanumericDataValidator.
        super( "^[0-9a-zA-Z]+$" );
    }
}
