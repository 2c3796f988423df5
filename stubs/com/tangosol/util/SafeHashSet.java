package com.tangosol.util;

import java.util.HashSet;

/**
* Stand-in for the data-grid library's thread-safe set (see README).
*/
public class SafeHashSet
        extends HashSet
    {
    /**
     * Only add and remove synchronize here, unlike the library's set.
     */
    public synchronized boolean add(Object o)
        {
        return super.add(o);
        }

    public synchronized boolean remove(Object o)
        {
        return super.remove(o);
        }
    }
