package com.bribeno.esec.util;

/**
*   A <code>WhiteListDataValidator</code> for strings that only consist of
*   digits and the delimiters which make up a telephone number.
*
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class TelephoneNumberDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: TelephoneNumberDataValidator.java,v 1.1 2013/08/30 15:31:39 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs TelephoneNumberDataValidator object.
    <p>
    Supported telephone number formats:
    <pre>
    (1)    4 digits.
    (2)    3 + 3 + 4 digits, optionally separated by the same
           delimiter (space, '.' or '-') each time.
    (3)    3 + 4 digits, optionally separated by a space, '.' or '-'.
    </pre>
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public TelephoneNumberDataValidator()
    {
        // Format (2) must repeat its first delimiter through \1, so '555-123-4567' and
        // '5551234567' match but '555-123.4567' does not. Parentheses and country codes are not
        // accepted.
        super(
            "^\\d{4}$|" +  // (1)
            "^\\d{3}([ .-]?)\\d{3}\\1\\d{4}$|" + // (2)
            "^\\d{3}([ .-]?)\\d{4}$" // (3)
            );
    }
}
