package com.bribeno.esec.util;

/**
*   This class emulates cloneable string.
**/
public class CloneableString
    implements SerializableCloneable
{
    /** 
    Revision and ID string. 
    **/ 
    public static final transient String RCS_ID = 
        "$Id: CloneableString.java,v 1.1 2013/08/30 15:30:58 devuser Exp $"; 


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
    String.
    **/
    private String str;


    /**
    Constructs CloneableString object.
    @param str String to initialize this object with.
    **/
    public CloneableString(String str)
    {
        // Null is stored as given; toString then returns null, while hashCode, equals and length
        // throw NullPointerException.
        this.str = str;
    }


    /**
    Clones CloneableString object. Note, this is not Object.clone()
    behavior; a new instance is constructed directly.
    @return new instance of CloneableString object initialized with the same
    String object value as this instance.
    **/
    public Object clone()
        throws CloneNotSupportedException
    {
        // The copy shares the same String reference, which is enough because String is immutable.
        return new CloneableString( this.str );
    }


    /**
    Returns string representation of this object.
    @return string representation of this object.
    **/
    public String toString()
    {
        return str;
    }


    /**
    Returns hash code of this object.
    @return hash code of this object.
    **/
    public int hashCode()
    {
        return str.hashCode();
    }


    /**
    Compares the wrapped String with the passed object.
    @return true if the wrapped String equals the obj argument; false
    otherwise.
    **/
    public boolean equals( Object obj )
    {
        // Equality is that of the wrapped String, so another CloneableString or a plain String
        // with the same characters compares equal.
        return str.equals( (obj instanceof CloneableString) ? obj.toString() : obj );
    }


    /**
    Returns the length of this String.
    @return the length of the sequence of characters represented by this
    object.
    **/
    public int length()
    {
        return str.length();
    }
}
