package com.bribeno.esec.util;

/**
*   A <code>WhiteListDataValidator</code> for valid Java/PL-SQL
*   identifiers. An Identifier will start with one or more
*   alphabetic or underscore characters followed by zero or more
*   alphanumeric or underscore characters.
*
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class IdentifierDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: IdentifierDataValidator.java,v 1.1 2013/08/30 15:31:16 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20090325L;

    /**
    Constructs IdentifierDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public IdentifierDataValidator()
    {
        // Starts with a letter or underscore and may be a single character, so '_' and 'a' match
        // while '1a' fails; only ASCII letters count.
        super( "^[_a-zA-Z]{1,}[_0-9a-zA-Z]*$" );
    }

}
