package com.bribeno.esec.util;

import java.io.Serializable;

/**
*   This interface combines Serializable and Cloneable interfaces. It forces
*   its implementer to make sure that the object can be serialized to and
*   deserialized from a stream, and to be clonable to a new instance of that
*   object.
**/
public interface SerializableCloneable
    extends Serializable, Cloneable
{
    /**
    Clones the object.
    @exception CloneNotSupportedException if clone operation is not
    supported on this object.
    **/
    Object clone()
       throws CloneNotSupportedException;
}
