package com.bribeno.esec.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*   A <code>WhiteListDataValidator</code> for strings the represent E-mail
*   addresses.
*
*   E-mail addresses with a TLD (top-level domain) of 2 to 30 characters
*   are allowed.
*
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class EmailDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: EmailDataValidator.java,v 1.1 2013/08/30 15:31:08 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs EmailDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public EmailDataValidator()
    {
        super( "^[A-Za-z0-9._-]+\\@(?:[A-Za-z0-9-]+\\.)+[A-Za-z0-9-]{2,30}$" );
    }


    /**
    Additional method that checks if email address contains a valid
    top-level domain (tld). This method is subtly different from validate()
    call in that it will return a boolean value as opposed to throwing an
    exception.
    @return true if the passed email address contains a valid tld or false
    if the passed tld in the email address is outside as TLD specification.
    @param data email address to check TLD for.
    **/
    public boolean validateTLD(String data)
    {
        /**
        The tld is everything after the last '.'; a closed group such as
        us.net or ac.uk yields 'net' and 'uk' instead of 'us.net' and 'ac.uk'.
        **/
        String tld = data.substring(data.lastIndexOf('.') + 1,
            data.length()).toLowerCase();
        // With no '.', lastIndexOf returns -1 and the whole string is tested. A null data throws
        // NullPointerException. The lower-cased tld is held to the constructor's 2 to 30 character
        // rule, and a new Pattern is compiled on every call.
        Pattern pat = Pattern.compile("[a-z0-9-]{2,30}$");
        Matcher mat = pat.matcher(tld);
        if (!mat.matches())
        {
            return false;
        }

        return true;
    }

}
