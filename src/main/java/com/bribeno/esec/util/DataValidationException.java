package com.bribeno.esec.util;

/**
*   This class represents checked exception that should be thrown whenever
*   the user of DataValidator object encounters data validation problem.
*   Consider also using java.lang.IllegalArgumentException to handle
*   illegal data, which is considered basic contract violation.
@version $Revision: 1.1 $
**/
public class DataValidationException
    extends Exception
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: DataValidationException.java,v 1.1 2013/08/30 15:31:00 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Constructs DataValidationException instance.
    **/
    public DataValidationException()
    {
        // The message stays null, and the class adds no state of its own.
        super();
    }


    /**
    Constructs DataValidationException instance.
    @param message message to be included with the exception.
    **/
    public DataValidationException(String message)
    {
        // WhiteListDataValidator puts the rejected input into this message, so the message may
        // carry user data.
        super( message );
    }
}
