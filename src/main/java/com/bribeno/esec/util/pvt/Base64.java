package com.bribeno.esec.util.pvt;

/**
*   Base64 encoding and decoding for BASE64Encoder and BASE64Decoder, handed to the JDK's
*   java.util.Base64 (standard alphabet, one line, no line breaks).
**/
public class Base64
{
    /** 
    Revision and ID string. 
    **/ 
    public static final transient String RCS_ID = 
        "$Id: Base64.java,v 1.1 2026/12/17 devuser Exp $"; 


    /**
    Base64 encode the byte array on a single line.
    @throws NullPointerException if byteData is null
    **/
    public static String encode(byte[] byteData) {
        return java.util.Base64.getEncoder().encodeToString(byteData);
    }

    /**
    Base64 decode the string.
    @throws IllegalArgumentException if encStr is not valid Base64
    @throws NullPointerException if encStr is null
    **/
    public static byte[] decode(String encStr) {
        return java.util.Base64.getDecoder().decode(encStr);
    }

    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;
}
