package com.tangosol.util;

import com.tangosol.io.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
* Stand-in for the data-grid library's serialization helper (see README).
*/
public class ExternalizableHelper
    {
    public static Binary toBinary(Object o, Serializer serializer)
        {
        try
            {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            serializer.serialize(out, o);
            return new Binary(out.toByteArray());
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException("Cannot serialize " + o, e);
            }
        }

    public static Object fromBinary(Binary bin, Serializer serializer)
        {
        try
            {
            return serializer.deserialize(new ByteArrayInputStream(bin.toByteArray()));
            }
        catch (IOException e)
            {
            throw new IllegalStateException("Cannot deserialize", e);
            }
        }
    }
