package com.bribeno.esec.util;

import com.bribeno.esec.util.pvt.Base64;

/**
*   A class for decoding a Base64 encoded strings from a buffer
**/
public class BASE64Decoder
{
    /** 
    Revision and ID string. 
    **/ 
    public static final transient String RCS_ID = 
        "$Id: BASE64Decoder.java,v 1.1 2013/08/30 15:30:52 devuser Exp $"; 


    /**
    Base64 decode the string.
    **/
    public static byte[] decodeBuffer(String encStr) {
        // All behaviour on null or malformed input comes from Base64.decode; this wrapper adds no
        // checks.
        return Base64.decode(encStr);
    }
    
    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;
}
