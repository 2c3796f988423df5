package com.tangosol.net.internal;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
* Reads and writes straight on this member's backing map of a cache, bypassing the cache's
* entry processing.
*/
public class SessionLocalHelper
    {
    public static Object get(NamedCache cache, Object oKey)
        {
        // The key is looked up exactly as given, with no conversion. A missing entry gives null,
        // not an exception.
        Binary bin = (Binary) cache.getBackingMap().get(oKey);
        return bin == null ? null
                : ExternalizableHelper.fromBinary(bin, cache.getCacheService().getSerializer());
        }

    public static void put(NamedCache cache, Object oKey, Object oValue)
        {
        // The value is written with the cache service's serializer, which is the one get reads it
        // back with.
        cache.getBackingMap().put(oKey,
                ExternalizableHelper.toBinary(oValue, cache.getCacheService().getSerializer()));
        }

    /**
    * Return an iterator over a snapshot of the keys that this member holds.
    */
    public static Iterator getLocalKeysIterator(NamedCache cache)
        {
        Map map = cache.getBackingMap();
        // The copy is made while holding the map's monitor. Later changes to the map do not reach
        // the iterator, and removing through the iterator does not touch the map.
        synchronized (map)
            {
            return new HashSet(map.keySet()).iterator();
            }
        }
    }
