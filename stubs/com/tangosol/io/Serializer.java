package com.tangosol.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
* Stand-in for the data-grid library's serializer (see README): Java serialization.
*/
public class Serializer
    {
    public void serialize(OutputStream out, Object o)
            throws IOException
        {
        ObjectOutputStream outObj = new ObjectOutputStream(out);
        outObj.writeObject(o);
        outObj.flush();
        }

    public Object deserialize(InputStream in)
            throws IOException
        {
        // resolve classes through the caller's context loader, as a web application needs
        ObjectInputStream inObj = new ObjectInputStream(in)
            {
            protected Class resolveClass(java.io.ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                try
                    {
                    return Class.forName(desc.getName(), false,
                            Thread.currentThread().getContextClassLoader());
                    }
                catch (ClassNotFoundException e)
                    {
                    return super.resolveClass(desc);
                    }
                }
            };
        try
            {
            return inObj.readObject();
            }
        catch (ClassNotFoundException e)
            {
            throw new IOException(e);
            }
        }
    }
