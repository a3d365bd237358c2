package com.bribeno.esec.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
*   An abstract class representing data validation.
@version $Revision: 1.1 $
**/
public abstract class DataValidator
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: DataValidator.java,v 1.1 2013/08/30 15:31:02 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    A pattern to match data against.
    **/
    private Pattern pat = null;


    /**
    A regular expression in String form.
    **/
    private String regexStr = null;


    /**
    Constructs DataValidator instance without a regular expression.
    **/
    protected DataValidator()
    {
    }


    /**
    Constructs DataValidator object.
    Regular expression can only be set once upon object construction.
    Note: this is a constructor with side effects, i.e. regular expression is
    being compiled at this point.
    @param regexStr regular expression String.
    @exception IllegalArgumentException if regular expression is null or
    empty.
    @exception PatternSyntaxException if syntax of regular expression
    is invalid.
    **/
    protected DataValidator( String regexStr )
        throws IllegalArgumentException, PatternSyntaxException
    {
        // Null and empty are refused before compiling; an empty pattern would compile and, with
        // matches(), accept only the empty string.
        if( null == regexStr )
            throw new IllegalArgumentException( "Regular expression is null." );
        if( regexStr.equals("") )
            throw new IllegalArgumentException( "Regular expression is empty." );

        // The pattern is compiled once here; a PatternSyntaxException propagates to whoever
        // constructs the subclass.
        pat = Pattern.compile( regexStr );
        // Taken from the compiled pattern, so it always equals the source string that was
        // compiled.
        this.regexStr = pat.pattern();
    }


    /**
    Validates data according to appropriate rules.
    @param sourceData data to match against.
    @exception DataValidationException if the data does not meet the
    validation rules.
    **/
    abstract public void validate( String sourceData )
       throws DataValidationException;


    /**
    Regular expression string getter.
    @return regular expression string.
    **/
    protected String getRegexString()
    {
        return regexStr;
    }


    /**
    Pattern getter.
    @return regular expression Pattern object.
    **/
    protected Pattern getPattern()
    {
        // Null for instances built with the no-argument constructor.
        return pat;
    }
}
