package com.bribeno.esec.crypto.pvt;

import com.bribeno.esec.util.DataValidationException;
import com.bribeno.esec.util.GenericDataValidator;

import org.apache.log4j.Logger;

/**
 * Static helper. validate returns normally only when the value passes every check; otherwise it
 * logs and throws.
 */
public class ValidateNameString
{
    public static final transient String RCS_ID =
    "$Id: ValidateNameString.java,v 1.1 2013/08/30 15:04:09 jdoe Exp $";
    private static final long serialVersionUID = 20070122L;
    private static Logger elog = EsecLogger.getLogger(ValidateNameString.class);
    
    /**
     * Regex expression of all legal characters in a name string representation.
     * Illegal: control characters, ", ', <, >, {, } and anything above 0x7E
     */
    private static final String legalChar = "[\\x20\\x21\\x23-\\x26\\x28-\\x3B\\x3D\\x3F-\\x7A\\x7C\\x7E]{1,}";
    
    /**
     * Validate the incoming name string and return.
     * 
     * @param varName
     *            Name associated with the value entering to be validated.
     * @param theVar
     *            Value input to be validated
     * @throws DataValidationException
     *             if the value entering is empty, null, or contains an
     *             illegal character
     */
    public static void validate(final String varName, final String theVar)
            throws DataValidationException
    {
        // Null is tested before trim, so trim never sees null. Whitespace-only input such as "   "
        // fails here and is reported as an empty string, not as an illegal character.
        if (theVar == null || theVar.trim().length() == 0)
        {
            if (theVar == null)
            {
                elog.error("Passed variable " + varName + " is null.");
                throw new DataValidationException("Passed name variable "
                        + varName + " is null.");
            }
            
            elog.error("Passed variable " + varName + " is an empty string.");
            throw new DataValidationException("Passed name variable " + varName
                    + " is an empty string.");
        }
        
        // legalChar admits printable ASCII except ", ', <, >, { and }. Tab, DEL and any non-ASCII
        // character fall outside it, and {1,} demands at least one character.
        boolean valid = isStringValid(theVar, legalChar);
        if (valid == false)
        {
            elog.error("Passed variable " + varName
            					+ " contains an illegal character.");
            throw new DataValidationException("Passed variable " + varName
                    + " contains an illegal character.");
        }
        
        return; // valid
    }
        
    /**
     * Checks to see that String conforms to the given regular expression.
     * 
     * @param theString
     *            the string to check.
     * @param regEx
     *            the regular expression the string has to match.
     * @return true = valid : false = invalid
     */
    private static boolean isStringValid(String theString, String regEx) {

        boolean ret = true;
        GenericDataValidator validator = null;     // a data validator

        try {

            // A new validator is built from the pattern on every call, so no validator instance is
            // shared between callers.
            validator = new GenericDataValidator(regEx);
            validator.validate(theString);

        } catch (DataValidationException dve) {   // invalid string
            // Only DataValidationException counts as invalid. Any other exception from the
            // validator reaches the caller unchanged.
            ret = false;
        }

        return ret;

    } // isStringValid()
    
}
