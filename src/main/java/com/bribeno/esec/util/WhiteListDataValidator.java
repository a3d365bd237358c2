package com.bribeno.esec.util;

import java.util.regex.Matcher;

/**
*   A <code>DataValidator</code> for strings where a specific range of
*   data footprint is expected.
@version $Revision: 1.1 $
**/
public class WhiteListDataValidator
    extends DataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: WhiteListDataValidator.java,v 1.1 2013/08/30 15:31:41 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs WhiteListDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public WhiteListDataValidator( String regexStr )
    {
        super( regexStr );
    }


    /**
    Validates data as containing only legal white list data.
    If the field being checked is an optional field, then the DataValidator
    should be skipped by the callers if the data is a zero length String.
    @param sourceData data to match against. Must not be null.
    @exception DataValidationException if the data does not match the
    regular expression.
    **/
    public void validate( String sourceData )
        throws DataValidationException
    {
        // matches() requires the whole string to fit the pattern, whatever anchors it has; a null
        // sourceData throws NullPointerException from matcher.
        Matcher m = getPattern().matcher( sourceData );
        // The exception message repeats the rejected input verbatim.
        if( false == m.matches())
            throw new DataValidationException(
                "Validation of \"" + sourceData + "\" failed." );
    }
}
