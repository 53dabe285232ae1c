/*
 * Serializes an object with ObjectOutputStream, optionally through gzip, and reads either form
 * back. decodeObject is not told which form it gets. It checks the first two bytes for the gzip
 * header and adds a GZIPInputStream only when they match.
 */
package com.peldatec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Encodes by Java serialization, gzipped when asked. Decoding tells the two forms apart by the
 * gzip header.
 */
public class EncoderDecoder extends EncoderDecoderBase
{
    public byte[] encodeObject(Serializable object, boolean zip) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = zip ? new GZIPOutputStream(bytes) : bytes;
        // Closing the object stream also closes the gzip stream, which then writes its trailer.
        // The bytes are taken only after that, or a zipped result would be cut short.
        try (ObjectOutputStream objectOut = new ObjectOutputStream(out))
        {
            objectOut.writeObject(object);
        }
        return bytes.toByteArray();
    }

    public Object decodeObject(byte[] data) throws IOException, ClassNotFoundException
    {
        if (data == null)
        {
            return null;
        }
        InputStream in = new ByteArrayInputStream(data);
        if (isGzipped(data))
        {
            in = new GZIPInputStream(in);
        }
        try (ObjectInputStream objectIn = new ObjectInputStream(in))
        {
            return objectIn.readObject();
        }
    }

    private static boolean isGzipped(byte[] data)
    {
        // GZIP_MAGIC is 0x8b1f written low byte first, so a gzip stream starts with 0x1f and then
        // 0x8b.
        return data.length >= 2
            && (data[0] & 0xff) == (GZIPInputStream.GZIP_MAGIC & 0xff)
            && (data[1] & 0xff) == (GZIPInputStream.GZIP_MAGIC >> 8);
    }
}
