package com.bribeno.esec.util;

/**
*   Generic data validator which accepts a supplied regular expression.
*
@version $Revision: 1.1 $
@see WhiteListDataValidator
**/
public final class GenericDataValidator
    extends WhiteListDataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: GenericDataValidator.java,v 1.1 2013/08/30 15:31:12 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs GenericDataValidator object.
    @exception IllegalArgumentException if regular expression is invalid.
    Regular expression is being compiled in the constructor to avoid multiple
    compilations.
    **/
    public GenericDataValidator(String regExp)
    {
        // regExp is compiled as given. Null or empty throws IllegalArgumentException and bad
        // syntax throws PatternSyntaxException, both from DataValidator.
        super(regExp);
    }
}
