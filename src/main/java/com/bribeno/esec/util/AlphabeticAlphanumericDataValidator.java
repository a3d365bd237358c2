package com.bribeno.esec.util;

/**
*   A <code>WhiteListDataValidator</code> for strings that only consist of
*   any sequence of alphabetic and digit characters starting with at least
*   one alphabetic character.
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class AlphabeticAlphanumericDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: AlphabeticAlphanumericDataValidator.java,v 1.1 2013/08/30 15:30:46 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs AlphabeticAlphanumericDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public AlphabeticAlphanumericDataValidator()
    {
        // The first class needs one letter and the second takes any further letters and digits:
        // 'a', 'a1' and 'ab' pass, while '1a' fails.
        super( "^[a-zA-Z]{1,}[0-9a-zA-Z]*$" );
    }
}
