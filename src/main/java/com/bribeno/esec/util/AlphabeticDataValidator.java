package com.bribeno.esec.util;

/**
*   A <code>WhiteListDataValidator</code> for strings that only consist of
*   alphabetic characters.
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class AlphabeticDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: AlphabeticDataValidator.java,v 1.1 2013/08/30 15:30:48 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs AlphabeticDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public AlphabeticDataValidator()
    {
        // Only ASCII letters match, so accented and other Unicode letters fail; the '+' also
        // rejects the empty string.
        super( "^[a-zA-Z]+$" );
    }
}
