package com.tangosol.util;

/**
* Stand-in for the data-grid library's serialized form of a value (see README).
*/
public class Binary
    {
    public Binary(byte[] ab)
        {
        mab = ab;
        }

    public byte[] toByteArray()
        {
        return mab.clone();
        }

    private final byte[] mab;
    }
