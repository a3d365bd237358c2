package com.bribeno.esec.util;

/**
*   Utility class for replacing unsafe characters with specific translated
*   values. By default, will filter these chars:
*
*   <pre>
*   \u001B (ESC)
*   <
*   >
*   \n (newline)
*   \r (carriage return)
*   </pre>
*
*   Characters outside the ASCII range are replaced by their hex code.
*
*   HTML:
*   <b>THIS IS AN OVERPRIMITIVE FILTER. There are many more HTML/XML characters
*   and combination of characters that need translation,
*   <code>e.g. &, &lt;, &amp;</code> and many others!</b>
*
*   The caller may supply its own arrays of unsafe characters and of
*   translated values.
**/
public class SafeCharFilter
{
    /**
    Revision and ID string.
    **/
    public static final transient String RCS_ID = "$Id: SafeCharFilter.java,v 1.2 2017/01/06 15:10:15 devuser Exp $";


    /**
    ESC character.
    **/
    public static final char ESC = 0x1B;

    /**
    * The default prefix put before filtered output.
    */
    public static final String DEF_PREFIX = "FILTERED:";

    /**
    ESC replacement for HTML.
    **/
    public static final String ESC_HTML_REPLACE = "&#27;";


    /**
    ESC replacement for log files.
    **/
    public static final String ESC_LOG_REPLACE = "{ESC}";


    /**
    Newline character.
    **/
    public static final char NL = 0x0A;


    /**
    NL sequence translated to String for log file.
    **/
    public static final String NL_LOG_REPLACE = "{NL}";

    /**
    NL sequence translated to String for HTML.
    **/
    public static final String NL_HTML_REPLACE = "&#10;";

    /**
    Carriage return character.
    **/
    public static final char CR = 0x0D;


    /**
    CR sequence translated to String for log file
    **/
    public static final String CR_LOG_REPLACE = "{CR}";

    /**
    CR sequence translated to String for HTML
    **/
    public static final String CR_HTML_REPLACE = "&#13;";


    /**
    'less than' sign.
    **/
    public static final char LT = '<';


    /**
    'less than' sign - log file.
    **/
    public static final String LT_LOG_REPLACE = "{&lt;}";


    /**
    'less than' sign for HTML.
    **/
    public static final String LT_HTML_REPLACE = "&#60;";


    /**
    'greater than' sign.
    **/
    public static final char GT = '>';


    /**
    'greater than' sign - log file.
    **/
    public static final String GT_LOG_REPLACE = "{&gt;}";


    /**
    'greater than' sign for HTML.
    **/
    public static final String GT_HTML_REPLACE = "&#62;";


    /**
    The default set of unsafe characters.
    **/
    public static final char[] unsafeDefaults = { ESC, LT, GT, NL, CR };


    /**
    * The default values to replace the unsafeDefaults values with for logs.
    */
    public static final String[] safeASCIIValues =
        { ESC_LOG_REPLACE, LT_LOG_REPLACE, GT_LOG_REPLACE, NL_LOG_REPLACE,
            CR_LOG_REPLACE };


    /**
    The default values to replace the unsafeDefaults values with for HTML.
    */
    public static final String[] safeHTMLValues
        = { ESC_HTML_REPLACE, LT_HTML_REPLACE, GT_HTML_REPLACE,
            NL_HTML_REPLACE, CR_HTML_REPLACE };


    /*
     * The set of unsafe characters. Associated transformed strings
     * at the same position in replace.
     */
    private char[]   special = null;


    /*
     * The set of replacement strings for unsafe characters.
     */
    private String[] replace = null;


    /**
     * A prefix for the returned string that indicates data has been filtered.
     * If null, no value is prefixed with the caller's result.
     */
    private String pre = null;


    /**
     * Simple constructor for the escape class. Assumes no replacement of the
     * unsafe characters already in the message.
     * By default, the message is prefixed with:
     * <code>SafeCharFilter.DEF_PREFIX</code>
     *
     * @param special - the unsafe values to watch for.
     * @param replace - the replacement strings when such a character is found.
     */
    public SafeCharFilter(char[] special, String[] replace)
    {
        this(special, replace, DEF_PREFIX);
    }


    /**
     * Simple constructor for the escape class. Assumes no replacement of the
     * unsafe characters already in the message.
     *
     * @param special - the unsafe values to watch for.
     * @param replace - the replacement strings when such a character is found.
     * @param pre     - a prefix for the returned string that indicates data has
     *                  been filtered. If null, no value is prefixed to the
     *                  caller's result.
     */
    public SafeCharFilter(char[] special, String[] replace, String pre)
    {
        // A length mismatch throws AssertionError explicitly, so it happens whatever the assertion
        // setting. Arrays are stored as given, not copied, so later changes by the caller alter
        // the filtering. replace[c] pairs with special[c].
        if ((special == null) || (replace == null) || (special.length == replace.length))
        {
            this.special = special;
            this.replace = replace;
            this.pre     = pre;
        }
        else
        {
            throw new AssertionError ("SafeCharFilter(spec, reps) " +
                    "params must be non-null and have equal array length");
        }
    }


    /**
     * Filters the source message.
     *
     * @param msg the source message to filter.
     *
     * @returns message with replacements made.
     */
    public String filter(String msg)
    {
        // A null message is refused, while a message with nothing to replace comes back unchanged.
        if ( null == msg )
            throw new NullPointerException ( "In SafeCharFilter.filer(msg)" +
                    " - msg String is null.");

        int     len    = msg.length();
        String  newstr = null;
        StringBuffer   buff = null;
        int     ascii  = 0;
        char    ch     = 0;

        int lastpos = 0;

        for (int i = 0 ; i < len ; ++i)
        {
            newstr = null;
            ch = msg.charAt(i);

            // ASCII characters are looked up in the unsafe set; all others
            // are replaced by their hex code.
            if ((ch & 0xFF80) == 0)
            {
                // (ch & 0xFF80) == 0 holds only for 0 to 127, so only ASCII characters are looked
                // up. If a character is listed twice in special, the first entry wins.
                for (int c = 0 ; c < special.length ; ++c)
                {
                    if (ch == special[c])
                    {
                        newstr = replace[c];
                        break;
                    }
                }
            }
            else
            {
                // Non-ASCII characters become lowercase hex with no marker or padding: 'é' (0xE9)
                // gives 'e9' and U+20AC gives '20ac'.
                ascii = ch;
                newstr = Integer.toHexString(ascii);
            }

            if (newstr != null)
            {
                // The buffer, and with it the prefix, is created only on the first replacement, so
                // unchanged input never gets a prefix.
                if (buff == null)
                {
                    buff = new StringBuffer(len + 64);
                    if (pre != null)
                    {
                        buff.append(pre);
                    }
                }

                // Characters left unchanged since the previous replacement are copied as one
                // substring.
                if (lastpos < i)
                {
                    // add in contents from lastpos.
                    buff.append(msg.substring(lastpos, i));
                }

                buff.append(newstr);
                // lastpos marks the first character not yet copied.
                lastpos = i + 1;
            }
        }

        if (buff == null)
        {
            // Returns the same instance when nothing was replaced.
            return(msg);
        }

        // Copies the tail after the last replacement; with the HTML values, "a<b" ends up as
        // "FILTERED:a&#60;b".
        if (lastpos < len)
        {
            buff.append(msg.substring(lastpos));
        }

        return(buff.toString());
    }
}
