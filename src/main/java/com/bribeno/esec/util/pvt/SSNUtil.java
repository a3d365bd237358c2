package com.bribeno.esec.util.pvt;

import com.bribeno.esec.util.DataValidationException;

import java.util.regex.Pattern;

/**
* Class to handle coded work around anything to do with the SSN.<BR>
* Utility for things to-do with the SSN.<p>
*/
public class SSNUtil { 
        
    /** revision info */
    public static final transient String RCS_ID = "$Id: SSNUtil.java ";
    
    /** Version id for serialization */
    private static final long serialVersionUID = 20061117L;
    
    /**
     * The captured separator is empty, a space or a dash, and \1 repeats it. Mixed forms such as
     * "123-45 6789" or "123-456789" therefore do not match.
     */
    static String regexUID = "^\\d{3}([ -]?)\\d{2}\\1\\d{4}$";    
    
    //-------------------------------------------------------------------------
    //  methods - public
    //-------------------------------------------------------------------------
    
    /**
    * Validates a properly formatted SSN.<br>
    * The SSN can be in one of three formats:
    * <pre>
    * 999 99 9999
    * 999-99-9999
    * 999999999
    * </pre>
    * @param ssn - the SSN number to validate
    * @throws DataValidationException - if the passed value does not constitute
    *         an SSN 
    */
    public static void validateSSN( String ssn) throws DataValidationException {
        boolean isValidSSN = true;
        boolean containsDelimiters = true;
        boolean segmentsNonZero = true;
        String exceptionMessage = "";
        
        // test to see if the passed value has the potential to be an SSN
        if ( !Pattern.compile( regexUID).matcher( ssn).matches()) {
            isValidSSN = false;
            exceptionMessage = "The passed value has an invalid format.";
        }            
        
        // if this far, check for the segment delimiters
        if ( isValidSSN && ssn.indexOf('-') == -1 && ssn.indexOf(' ') == -1) {
            // The pattern repeats one separator, so finding either character means both positions
            // 3 and 6 are filled.
            containsDelimiters = false;
        }
            
        // check area number
        String areaNumber = isValidSSN ? ssn.substring( 0, 3) : "";
        String groupNumber = "";
        String serialNumber = "";
                        
        if ( isValidSSN) { // yes we can do this
            if ( containsDelimiters) {
                // "123-45-6789" splits at 0-3, 4-6 and 7-11. Without separators, the same fields
                // sit at 0-3, 3-5 and 5-9.
                groupNumber = ssn.substring( 4, 6);
                serialNumber = ssn.substring( 7, 11);
            } else {
                groupNumber = ssn.substring( 3, 5);
                serialNumber = ssn.substring( 5, 9);                    
            }            
                
            // Each field is compared as a whole, so "000-12-3456" fails while "001-01-0001"
            // passes.
            if ( areaNumber.equals("000") || groupNumber.equals("00")
            || serialNumber.equals("0000")) {
                // zeroes in any one of the three segments are rejected
                segmentsNonZero = false;
                exceptionMessage = "All zeroes in any one field is invalid.";    
            } 
        } // just a test to see if we can get this far
            
        
        // anything fail yet?
        if ( !isValidSSN || !segmentsNonZero) {
            // A format failure skips the zero check, so its message is the one thrown.
            throw new DataValidationException( exceptionMessage);
        }
    } //param void validateSSN( String ssn)
} // class SSNUtil
