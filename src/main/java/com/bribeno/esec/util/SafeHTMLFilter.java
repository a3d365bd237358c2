package com.bribeno.esec.util;

/**
 * This class is a simple interface to the SafeCharFilter that strips out the
 * general unsafe characters and filters them with the appropriate
 * HTML replacements.
 */
public class SafeHTMLFilter extends SafeCharFilter
{
    /**
     * Identification string for this class.
    */
    public static final transient String RCS_ID =
        "$Id: SafeHTMLFilter.java,v 1.2 2017/01/06 15:10:24 devuser Exp $";


    /**
     * Default constructor - will escape out the default HTML special
     * characters if found. Will put a "FILTERED:" string before
     * the response if any characters were found.
     */
    public SafeHTMLFilter()
    {
        // Uses the shared default arrays, so any replacement also adds DEF_PREFIX: "a>b" gives
        // "FILTERED:a&#62;b".
        super( unsafeDefaults, safeHTMLValues );
    }


    /**
     * Special constructor, where the caller can set the prefix. If the prefix
     * is null, no prefix will be used on the output.
     */
    public SafeHTMLFilter( String prefix )
    {
        // A null prefix gives just the replacements, with no marker.
        super( unsafeDefaults, safeHTMLValues, prefix );
    }
}
