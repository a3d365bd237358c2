package com.bribeno.esec.util;

import com.bribeno.esec.util.pvt.DateUtils;

/**
*   A <code>WhiteListDataValidator</code> for strings whose date is in the
*   date format supplied to the constructor.
*
*   It will validate with the DateUtils.validateDate() utility.
*
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class DateDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: DateDataValidator.java,v 1.1 2013/08/30 15:31:04 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    The date format, including delimiters (if any) in which the date is
    expected in. I.e. 'yyyyMMdd' for '20070403' and 'yyyy-MM-dd' for
    '2007-04-03'.
    **/
    String dateFormat = null;


    /**
    Constructs DateDataValidator object.
    @param dateFormat the format the date is expected in.
    **/
    public DateDataValidator( String dateFormat )
    {
        //Placeholder pattern; validate() checks the date instead.
        super( " " );
        // The single-space pattern above only gets past the non-empty check in DataValidator;
        // validate is overridden, so it is never matched. dateFormat is stored as given and passed
        // to DateUtils on every call.
        this.dateFormat = dateFormat;
    }


    /**
    Overrides the validate in WhiteListDataValidator to perform a date
    check instead of a regex check. If the date does validate
    via the rules in DateUtils.validateDate(), no Exception will be thrown.
    If the field being checked is an optional field, then the DataValidator
    should be skipped by the callers if the data is a zero length String.
    @param data String containing date String to check. Must be formatted
    according to the date format of this validator.
    @exception DataValidationException if validation fails.
    @exception IllegalArgumentException if the date check fails.
    **/
    public void validate(String data)
        throws IllegalArgumentException, DataValidationException
    {
        // The outcome comes entirely from DateUtils.validateDate; an empty string is passed
        // through here, not skipped.
        DateUtils.validateDate( data, dateFormat );
    }
}
