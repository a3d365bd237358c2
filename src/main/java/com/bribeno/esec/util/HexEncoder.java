package com.bribeno.esec.util;

/**
*   A class for encoding/decoding <code>String</code>s to/from hex
*   representations. This is not intended for encoding large blocks of
*   byte-streams, it is for simple hex <--> plaintext String conversions.
*   The hex representation of an ASCII String of Java object
*   "Fast car":
*   <pre>
*       String source = "Fast car";
*       String result;
*       // Hex encode the String using no pad chars.
*       result = HexEncoder.encode(source.getBytes("UTF8"));
*       // result becomes '4661737420636172'
*       result = HexEncoder.encode(source.getBytes("UTF8"), "::");
*       // result becomes '46::61::73::74::20::63::61::72::'
*       result = HexEncoder.encode(source.getBytes("UTF8"), "--");
*       // result becomes '46--61--73--74--20--63--61--72--'
*       // And to decode - note that the same pad string must be
*       // used to decode.
*       byte[] decoded = HexEncoder.decode(result, "--");
*       // new String(decoded, "UTF8") equals "Fast car"
*   </pre>
**/
public class HexEncoder
{
    /**
    Hex digits plus 'x' and 'X'. None of these characters may be used in a
    pad string.
    **/
    public static final String hexChars = "xX0123456789abcdefABCDEF";


    /**
    Encodes a byte object into a String */
    public static String toHex(byte data[]) {
        // No pad string, so this gives the same result as encode(data); an empty array still
        // throws IllegalArgumentException.
        return HexEncoder.encode(data, "");
    }

    /**
    Decodes a hex representation into a byte[] object */
    public static byte[] fromHex(String hexString) {
        // Same as decode(hexString): a leading '0x' or '0X' is dropped before decoding.
        return HexEncoder.decode(hexString, "");
    }
    
    /**
    Encodes a byte array into a hex representation.
    @return hex characters representing passed byte array with specified
    pad string after each byte; e.g. "02.0a.0f.".
    @param data byte array to encode as hex.
    @param padString string to separate hex characters. Cannot contain
    any of the characters in {@link #hexChars}
    @exception NullPointerException if data is null.
    @exception IllegalArgumentException if data.length is 0, or if padString
    contains any of the characters in {@link #hexChars}.
    **/
    public static String encode(byte[] data, String padString)
    {
        /**
        Check for validity of arguments. If padString is null, that's fine.
        **/
        if (data == null)
            throw new NullPointerException("Byte array cannot be null.");
        // Empty arrays are refused rather than encoded to an empty string.
        if (data.length == 0)
            throw new IllegalArgumentException("Byte array must have length " +
                "> 0.");
        if (padString == null)
            padString = "";
        // A pad holding a hex digit or 'x' could not be told apart from the data when decoding, so
        // it is refused.
        if (!HexEncoder.isLegalPad(padString))
            throw new IllegalArgumentException("Pad string '" + padString +
                "' contains ambiguous characters. May not " + "contain any of" +
                " these characters \"" + hexChars + "\"");

        StringBuffer tmp = new StringBuffer();
        String hexChars;
        /**
        java.lang.Integer.toHexString() does the hex conversion; it returns
        a single digit for values below 16.
        **/
        for (int i = 0; i < data.length; i++)
        {
            // Masking with 0xFF maps the signed byte to 0..255; without it, byte -1 would give
            // 'ffffffff' instead of 'ff'.
            hexChars = Integer.toHexString(data[i] & 0xFF);
            // Values below 16 give one digit, e.g. 10 gives 'a', which is padded to '0a' so every
            // byte takes exactly two characters.
            if (hexChars.length() == 1)
            {
                /**
                Pad single-digit values with a leading zero.
                **/
                tmp.append('0');
            }
            tmp.append(hexChars);
            // The pad follows every byte, the last one included: {2, 10} with "." gives "02.0a.".
            tmp.append(padString);
        }
        return tmp.toString();
    }
    

    /**
    Encodes an array of bytes into a hex representation.
    @return hex characters representing passed byte array.
    @param data byte array to encode as hex.
    @exception NullPointerException if data is null.
    @exception IllegalArgumentException if data.length is 0.
    **/
    public static String encode(byte[] data)
    {
        return encode(data, "");
    }


    /**
    Decodes a hex representation into a byte[] object.
    @return an array of bytes decoded from the passed hex String, with
    any pad characters removed.
    @param hexString the hex representation to decode.
    @param padString the string to intersperse between hex characters.
    Cannot contain any of the characters in {@link #hexChars}.
    @exception IllegalArgumentException if hexString starts with "0x" or
    "0X" with no hex chars following, if padString
    contains any of the characters in {@link #hexChars}, or if an odd
    number of hex characters is left once the pad is removed.
    @exception NullPointerException if hexString is null.
    **/
    public static byte[] decode(String hexString, String padString)
    {
        /**
        Check for validity of arguments. If padString is null, that's fine.
        **/
        if (hexString == null)
            throw new NullPointerException("Hex string may not be null.");
        // Only one leading '0x' or '0X' is removed, so the check below refuses input that was
        // nothing but the prefix.
        if (hexString.startsWith("0x") || hexString.startsWith("0X"))
        {
            hexString = hexString.substring(2, hexString.length());
        }
        // An empty input string also fails here, with the same message.
        if ((hexString == null) || (hexString.equals("")))
            throw new IllegalArgumentException("Hex string may not " +
                "consist solely of \"0x\" or \"0X\".");
        if (padString == null)
            padString = "";
        if (!HexEncoder.isLegalPad(padString))
            throw new IllegalArgumentException("Pad string '" + padString +
                "' contains ambigous characters. May not contain any of " +
                "these characters \"" + hexChars + "\"");

        /**
        Strip out any pad characters.
        **/
        String data = hexString;
        // String.replace removes every literal occurrence of the pad, so "02--0a--" with "--"
        // becomes "020a".
        if (!padString.equals(""))
            data = hexString.replace(padString, "");
        int daLen = data.length();
        if (daLen % 2 != 0)
            throw new IllegalArgumentException("Hex string '" + hexString +
                "' has an odd number of hex characters.");
        // Each output byte takes two characters, so 8 characters give 4 bytes.
        byte[] output = new byte[daLen / 2];
        for (int i = 0; i < output.length; i++)
        {
            // parseInt throws NumberFormatException for any pair that is not hex, such as pad
            // characters left over from a different pad. The cast keeps the low 8 bits, so "ff"
            // gives byte -1.
            output[i] = (byte)Integer.parseInt(data.substring(i * 2,
                (i * 2) + 2), 16);
        }
        return(output);
    }


    /**
    Decodes a hex representation into a byte[] object.
    @return array of bytes decoded from the passed hex String.
    @param hexString the hex representation to decode.
    @exception IllegalArgumentException if hexString starts with "0x" or
    "0X" with no hex chars following, or has an odd number of hex characters.
    @exception NullPointerException if hexString is null.
    **/
    public static byte[] decode(String hexString)
    {
        return decode(hexString, "");
    }


    /**
    Private helper method that determines if it is legal to use the passed
    String as a pad string; i.e. determines if the passed string contains any
    of the characters in {@link #hexChars}.
    @return true if the pad string is ok to use, false if it is not.
    @param padString the pad string to be tested.
    **/
    private static boolean isLegalPad(String padString)
    {
        // Null and empty pads are legal; any other pad is legal only if none of the characters in
        // hexChars appears in it.
        if (padString == null || padString.equals(""))
            return true;
        // This reads the static field; the local hexChars inside encode shadows it only within
        // that method.
        for (int i = 0; i < hexChars.length(); i++)
        {
            if (padString.indexOf(hexChars.charAt(i)) >= 0)
                return false;
        }
        return true;
    }


    /**
    Main method for testing and command-line usage.
    **/
    public static void main(String[] args)
    {
        try
        {
            // A mode flag and an input string are required; a third argument is used as the pad,
            // for decoding only.
            if (args.length < 2)
            {
                System.err.println("Usage java com.bribeno.esec.util." +
                    "HexEncoder {-e|-d} string_to_encode_or_decode [padchars]");
                System.exit(2);
            }

            boolean encode = false;
            String padString = "";
            // Any first argument that does not start with '-e' selects decoding, '-d' included.
            if (args[0].startsWith("-e"))
                encode = true;

            if ((!encode) && (args.length == 3))
                padString = args[2];
            else if (encode && (args.length == 3))
                System.err.println("Pad chars only applies to decode; " +
                    "ignoring...");

            String instring = args[1];
            if (encode)
            {
                /**
                encode('ABC 123'); => 41 42 43 20 31 32 33
                **/
                String encoded1 = HexEncoder.encode(instring.getBytes("UTF8"));
                String encoded2 = HexEncoder.encode(instring.getBytes("UTF8"),
                    " ");
                String encoded3 = HexEncoder.encode(instring.getBytes("UTF8"),
                    ":");
                String encoded4 = HexEncoder.encode(instring.getBytes("UTF8"),
                    "--");
                System.out.println("Original string: " + instring);
                System.out.println("Vanilla hex string: " + encoded1);
                System.out.println("Hex string with spaces: " + encoded2);
                System.out.println("Hex string with colons: " + encoded3);
                System.out.println("Hex string w/ 2 dashes: " + encoded4);

                // Round-trips the dash-padded form to show that decode reverses encode when given
                // the same pad.
                byte[] qq = HexEncoder.decode(encoded4, "--");
                if (instring.equals(new String(qq, "UTF8")))
                    System.out.println("String decoded correctly");
                else
                    System.out.println("Error decoding string; result was: " +
                        new String(qq, "UTF8"));
            }
            else
            {
                System.out.println("Original hex string: " + instring);
                byte[] foo = decode(instring, padString);
                System.out.println("Hex decoded (as UTF8 String): " +
                    new String(foo, "UTF8"));

                System.out.println("Hex decoded (as signed bytes):");

                /**
                Signed byte array.
                **/
                for (int i = 0; i < foo.length; i++)
                    System.out.println("byte[" + i + "] = '" + foo[i] + "'");
            }
        }
        catch (Throwable t)
        {
            // Any failure, including NumberFormatException from bad hex, exits with status 1; a
            // usage error exits with 2.
            System.err.println("Caught " + t.getClass().getName() + "; " +
                "message was: " + t.getMessage());
            t.printStackTrace(System.err);
            System.exit(1);
        }
    }
}
