package com.bribeno.esec.util;

import com.bribeno.esec.util.pvt.SSNUtil;

/**
*   A <code>WhiteListDataValidator</code> for strings that represent social
*   security numbers (SSNs). Validation is delegated to
*   SSNUtil.validateSSN(); if the data does not validate, an exception will
*   be thrown.
@version $Revision: 1.1 $
**/
public final class SSNDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: SSNDataValidator.java,v 1.1 2013/08/30 15:31:35 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs SSNDataValidator object.
    **/
    public SSNDataValidator()
    {
        // The single space only gets past DataValidator's non-empty check; validate is overridden,
        // so the compiled pattern is never used.
        super(" ");
    }


    /**
    Overrides the validate in WhiteListDataValidator to check the data with
    SSNUtil.validateSSN() instead of a regular expression. If the data does
    not validate, it will throw an exception.
    If the field being checked is an optional field, then the DataValidator
    should be skipped by the callers if the data is a zero length String.
    @param data String containing SSN.
    @exception DataValidationException when the data is not the SSN format.
    **/
    public void validate(String data)
        throws DataValidationException
    {
        // The outcome comes entirely from SSNUtil.validateSSN; an empty string is passed through
        // here, not skipped.
        SSNUtil.validateSSN(data);
    }
}
