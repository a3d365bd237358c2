package com.bribeno.esec.util;

import java.util.Vector;

/**
*   Collection of widely used String manipulation utility methods.
**/
public class BasicStringUtils
{
    /** 
    Revision and ID string. 
    **/ 
    public static final transient String RCS_ID = 
        "$Id: BasicStringUtils.java,v 1.1 2013/08/30 15:30:56 devuser Exp $"; 


    /**
    Converts a Vector of Strings into an array of Strings.
    @return an array of Strings or null. Null is returned if the passed
    Vector of Strings is either null or has zero size.
    @param source Vector of String objects.
    **/
    public static String[] vectorToStringArray(Vector<String> source)
    {
        // An empty Vector gives null, not an empty array, so callers must null-check the result
        // even for a valid argument.
        if( null == source || source.size() == 0 ) return null;
        String[] result = new String[source.size()];
        for(int i = 0; i < source.size(); i++) {
            // Null elements are copied as null here; unlike stringArrayToStringBuffer, they are
            // not skipped.
            result[i] = source.elementAt(i);
        }
        return result;
    }


    /**
    Converts array of Strings into a StringBuffer. With the default
    delimiter each element of the array is placed on its own line. Null
    elements are skipped.
    @return a StringBuffer representing the passed array of Strings. Will
    be empty if the passed array of Strings is null or has zero length.
    @param source array of strings.
    @param delimiter string to be appended after each element of
    the array. If null <code>line.separator</code> value will be used.    
    **/
    public static StringBuffer stringArrayToStringBuffer(String [] source,
        String delimiter)
    {
        // A null array yields an empty buffer, never null.
        if( null == source) return new StringBuffer();

        /*    line.separator value is the default.    */
        String separator = null;
        if( delimiter != null )
            separator = delimiter;
        else
            separator = System.getProperty( "line.separator" );

        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < source.length; i++ ) {
            // Every non-null element is followed by the separator, the last one included, so {"a",
            // null, "b"} with "," gives "a,b,".
            if( source[i] != null )
                buffer.append( source[i] + separator );
        }
        return buffer;
    }


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;
}
