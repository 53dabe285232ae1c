package com.peldatec.util;

import java.io.IOException;
import java.io.Serializable;

/**
 * Turns an object into bytes for the wire or for storage, and bytes back into the object.
 */
public abstract class EncoderDecoderBase
{
    /**
     * @param zip whether the bytes are also compressed
     * @return the bytes of the object
     */
    public abstract byte[] encodeObject(Serializable object, boolean zip) throws IOException;

    /**
     * @param data bytes made by encodeObject, compressed or not; null gives null
     * @return the object the bytes hold
     */
    public abstract Object decodeObject(byte[] data) throws IOException, ClassNotFoundException;
}
