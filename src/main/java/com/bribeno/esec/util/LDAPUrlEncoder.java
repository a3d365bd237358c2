package com.bribeno.esec.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts strings to and from the URL-encoded form in UTF-8, writing spaces as '%20' rather than
 * '+'.
 */
public class LDAPUrlEncoder
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: LDAPUrlEncoder.java,v 1.1 2013/08/30 15:31:27 devuser Exp $";


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    Returns URL encoded URL passed as argument.
    @param urlString a string representing a URL
    @return String representing URL passed as argument.
    null is returned if the passed URL is null or empty.
    **/
    public static String encodeURL(String urlString)
    {
        // Null and empty input are reported on standard error and give null instead of an
        // exception.
        if ( null == urlString || urlString.length() == 0 )
        {
            String temp = "The passed URL is ";
            if( null == urlString )
                temp += "null.";
            else
                temp += "empty.";
            System.err.println( temp );
            return null;
        }
        String encodedURL = null;
        try
        {
            // URLEncoder also encodes '/', ':' and '?', so a whole URL becomes one token: 'a b/c'
            // gives 'a+b%2Fc' here and 'a%20b%2Fc' after the replacement below.
            encodedURL = URLEncoder.encode( urlString, "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            System.err.println( "UTF-8 encoding not supported in JDK." );
        }

        /*    URLEncoder encodes spaces as '+'; replace them with '%20'.    */
        if ( ! (encodedURL.indexOf('+') >= 0) )
            return encodedURL;
        // A literal '+' in the input has already been encoded as '%2B', so every '+' left here
        // stands for a space.
        Pattern p = Pattern.compile( "\\+" );
        Matcher m = p.matcher( "%20" );
        // reset points the matcher at encodedURL; the string given to matcher() is never searched.
        m.reset( encodedURL );
        CharSequence result = m.replaceAll( "%20" );
        return result.toString();
    }


    /**
    Returns URL encoded array of Strings representing URLs passed as argument.
    @param urlStrings array of Strings representing URLs.
    @return String array representing URLs.
    Please see encodeURL javadoc for details.
    **/
    public static String[] encodeURL( String[] urlStrings )
    {
        String[] decodedURLStrings =
            new String[ urlStrings.length ];
        for( int i = 0; i < urlStrings.length; i++ )
        {
            // Each element is encoded on its own, so null or empty elements become null entries; a
            // null array throws NullPointerException.
            decodedURLStrings[i] = encodeURL( urlStrings[i] );
        }
        return decodedURLStrings;
    }


    /**
    Returns URL decoded URL passed as argument.
    @param urlString a string representing a URL
    @return String representing URL passed as argument, or null if it is null.
    **/
    public static String decodeURL( String urlString )
    {
        String decodedURL = null;
        // encodeURL gives null for a null or empty URL
        if ( null == urlString )
            return null;
        try
        {
            // URLDecoder turns both '+' and '%20' into a space, so the output of encodeURL decodes
            // back to the original.
            decodedURL = URLDecoder.decode( urlString, "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            System.err.println( "UTF-8 encoding not supported in JDK." );
        }
        return decodedURL;
    }


    /**
    Returns URL decoded array of Strings representing URLs passed as
    argument.
    @param urlStrings array of Strings representing URLs.
    @return String array representing URLs.
    Please see decodeURL javadoc for details.
    **/
    public static String[] decodeURL( String[] urlStrings )
    {
        String[] decodedURLStrings =
            new String[ urlStrings.length ];
        for( int i = 0; i < urlStrings.length; i++ )
        {
            decodedURLStrings[i] = decodeURL( urlStrings[i] );
        }
        return decodedURLStrings;
    }


    /**
    Test driver.
    @param argv a vector of URL strings.
    **/
    public static void main(String [] argv)
    {
        System.err.println( "Starting..." );
        if ( argv.length < 1 )
        {
            System.err.println( "Usage: jre LDAPUrlEncoder " +
                "url_string_to_be_tested, ..." );
            System.exit( 2 );
        }

        // Each argument is encoded, then decoded, and the result is compared with the original
        // below.
        String decodedURLStrings[] = encodeURL( argv );
        String encodedURLStrings[] = decodeURL( decodedURLStrings );

        for( int i = 0; i < argv.length; i++ )
        {
            System.err.println( "Original URL " + i + ": '" + argv[i] + "'" );
        }
        for( int i = 0; i < argv.length; i++ )
        {
            System.err.println( "Encoded URL " + i + ": '" + decodedURLStrings[i] + "'" );
        }
        for( int i = 0; i < argv.length; i++ )
        {
            System.err.println( "Decoded URL " + i + ": '" + encodedURLStrings[i] + "'" );
        }

        /*    Test status.    */
        int status = 0;
        for( int i = 0; i < argv.length; i++ )
        {
            // The exit status is 1 if any argument fails the round trip, and 0 otherwise.
            if( argv[i].equals( encodedURLStrings[i] ) )
                System.err.println( i + ": SUCCESS!" );
            else
            {
                status = 1;
                System.err.println( i + ": FAILED!" );
            }
        }
        System.exit( status );
    }
}
