package com.bribeno.esec.util;

import com.bribeno.esec.util.pvt.Base64;

/**
*   A class for Base64 encoding byte arrays.
**/
public class BASE64Encoder
{
    /** 
    Revision and ID string. 
    **/ 
    public static final transient String RCS_ID = 
        "$Id: BASE64Encoder.java,v 1.1 2013/08/30 15:30:54 devuser Exp $"; 


    /**
    Base64 encode the byte array.
    **/
    public static String encode(byte[] byteData) {
        // All behaviour on null or empty arrays comes from Base64.encode; this wrapper adds no
        // checks.
        return Base64.encode(byteData);
    }
    
    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;
}
