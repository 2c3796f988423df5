package com.tangosol.net;

import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
* Stand-in for a cache of the data grid (see README). Values are kept serialized, so every read is
* a copy; processors run under the cache's lock on entries that write back; lock and unlock are
* per key and per thread.
*/
public class NamedCache
    {
    NamedCache(DistributedCacheService service)
        {
        mService = service;
        }

    // ----- Map methods --------------------------------------------------

    public Object get(Object oKey)
        {
        return fromBinary(mMap.get(oKey));
        }

    public Object put(Object oKey, Object oValue)
        {
        return fromBinary(mMap.put(oKey, toBinary(oValue)));
        }

    public Object remove(Object oKey)
        {
        return fromBinary(mMap.remove(oKey));
        }

    public boolean containsKey(Object oKey)
        {
        return mMap.containsKey(oKey);
        }

    public Set keySet()
        {
        synchronized (mMap)
            {
            // A snapshot copy; the library's key set is a live view backed by the cache.
            return new HashSet(mMap.keySet());
            }
        }

    /**
    * Return the keys whose values the filter accepts.
    */
    public Set keySet(Filter filter)
        {
        Set setKeys = new HashSet();
        synchronized (mMap)
            {
            for (Map.Entry<Object, Binary> entry : mMap.entrySet())
                {
                if (filter.evaluate(fromBinary(entry.getValue())))
                    {
                    setKeys.add(entry.getKey());
                    }
                }
            }
        return setKeys;
        }

    // ----- InvocableMap methods -----------------------------------------

    public Object invoke(Object oKey, InvocableMap.EntryProcessor agent)
        {
        // The whole cache stays locked while the processor runs, where the library locks only the
        // entry's key; each setValue also writes at once, so a processor that throws keeps its
        // earlier writes, which the library would discard.
        synchronized (mMap)
            {
            return agent.process(new Entry(oKey));
            }
        }

    public Map invokeAll(Collection colKeys, InvocableMap.EntryProcessor agent)
        {
        synchronized (mMap)
            {
            Set setEntries = new LinkedHashSet();
            for (Iterator iter = colKeys.iterator(); iter.hasNext(); )
                {
                setEntries.add(new Entry(iter.next()));
                }
            return agent.processAll(setEntries);
            }
        }

    public Map invokeAll(Filter filter, InvocableMap.EntryProcessor agent)
        {
        synchronized (mMap)
            {
            return invokeAll(keySet(filter), agent);
            }
        }

    // ----- concurrency control ------------------------------------------

    /**
    * Lock the key for this thread, waiting up to cWait milliseconds (-1 for ever).
    */
    public boolean lock(Object oKey, long cWait)
        {
        Thread thread = Thread.currentThread();
        long   ldtEnd = cWait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + cWait;
        synchronized (mLocks)
            {
            while (true)
                {
                Thread threadOwner = mLocks.get(oKey);
                if (threadOwner == null || threadOwner == thread)
                    {
                    mLocks.put(oKey, thread);
                    return true;
                    }
                long cRemain = ldtEnd - System.currentTimeMillis();
                if (cRemain <= 0)
                    {
                    return false;
                    }
                try
                    {
                    mLocks.wait(cRemain);
                    }
                catch (InterruptedException e)
                    {
                    Thread.currentThread().interrupt();
                    return false;
                    }
                }
            }
        }

    /**
    * Release the key if this thread holds it.
    */
    public boolean unlock(Object oKey)
        {
        synchronized (mLocks)
            {
            if (mLocks.get(oKey) != Thread.currentThread())
                {
                return false;
                }
            mLocks.remove(oKey);
            mLocks.notifyAll();
            return true;
            }
        }

    // ----- accessors ----------------------------------------------------

    public CacheService getCacheService()
        {
        return mService;
        }

    /**
    * Return this member's part of the cache, key to serialized value: all of it while local
    * storage is on, else nothing.
    */
    public Map getBackingMap()
        {
        return mService.isLocalStorageEnabled() ? mMap : Collections.emptyMap();
        }

    // ----- helpers ------------------------------------------------------

    private Binary toBinary(Object o)
        {
        return ExternalizableHelper.toBinary(o, mService.getSerializer());
        }

    private Object fromBinary(Binary bin)
        {
        return bin == null ? null : ExternalizableHelper.fromBinary(bin, mService.getSerializer());
        }

    // ----- inner class: Entry -------------------------------------------

    /**
    * An entry that reads and writes the cache.
    */
    private class Entry
            implements InvocableMap.Entry
        {
        Entry(Object oKey)
            {
            mKey = oKey;
            }

        public Object getKey()
            {
            return mKey;
            }

        public Object getValue()
            {
            return get(mKey);
            }

        public void setValue(Object oValue)
            {
            put(mKey, oValue);
            }

        public boolean isPresent()
            {
            return containsKey(mKey);
            }

        /**
        * Remove the entry; the stand-in has no listeners, so a synthetic removal is a plain one.
        */
        public void remove(boolean fSynthetic)
            {
            NamedCache.this.remove(mKey);
            }

        private final Object mKey;
        }

    // ----- data members -------------------------------------------------

    private final DistributedCacheService mService;

    private final Map<Object, Binary> mMap = Collections.synchronizedMap(new HashMap<>());

    private final Map<Object, Thread> mLocks = new HashMap<>();
    }
