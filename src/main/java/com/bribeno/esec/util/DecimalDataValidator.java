package com.bribeno.esec.util;

/**
*   A <code>WhiteListDataValidator</code> for strings that only consist of
*   decimal characters.
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class DecimalDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: DecimalDataValidator.java,v 1.1 2013/08/30 15:31:06 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs DecimalDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public DecimalDataValidator()
    {
        // ASCII digits only, with no sign, decimal point or grouping, so '-1', '1.5' and the empty
        // string all fail.
        super( "^[0-9]+$" );
    }
}
