package com.bribeno.esec.util;

/**
*   A <code>WhiteListDataValidator</code> for strings that only consist of
*   digits and the delimiters which make up a ZIPcode.
*
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class ZIPCodeDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: ZIPCodeDataValidator.java,v 1.1 2013/08/30 15:31:43 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs ZIPCodeDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public ZIPCodeDataValidator()
    {
        // Five digits, optionally followed by a space or '-' and four more digits: '12345',
        // '12345-6789' and '123456789' match, while '1234' and '12345-' fail.
        super( "^\\d{5}([ -]?\\d{4})?$" );
    }
}
