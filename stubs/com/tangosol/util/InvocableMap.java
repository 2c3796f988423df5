package com.tangosol.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Stand-in for the data-grid library's entry processing contract (see README).
*/
public interface InvocableMap
    {
    /**
    * An entry of the cache, as an EntryProcessor sees it under the key's lock; setValue and
    * remove write back to the cache.
    */
    public interface Entry
        {
        public Object getKey();

        public Object getValue();

        public void setValue(Object oValue);

        public boolean isPresent();

        public void remove(boolean fSynthetic);
        }

    /**
    * An agent that runs against entries where they are stored.
    */
    public interface EntryProcessor
        {
        public Object process(Entry entry);

        /**
        * Process each entry; the result holds a key for every entry processed.
        */
        public default Map processAll(Set setEntries)
            {
            Map mapResult = new HashMap();
            for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
                {
                Entry entry = (Entry) iter.next();
                mapResult.put(entry.getKey(), process(entry));
                }
            return mapResult;
            }
        }
    }
