package com.tangosol.util;

/**
* Stand-in for the data-grid library's base class (see README): only the clock that the project
* calls.
*/
public class Base
    {
    /**
    * Return the current time in milliseconds, never earlier than a time returned before.
    */
    public static synchronized long getSafeTimeMillis()
        {
        long ldt = System.currentTimeMillis();
        if (ldt > s_ldtLast)
            {
            s_ldtLast = ldt;
            }
        return s_ldtLast;
        }

    private static long s_ldtLast;
    }
