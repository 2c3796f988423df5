package com.tangosol.net.partition;

import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Stand-in for the data-grid library's partitioned iterator (see README): it iterates the keys,
* with {@link #OPT_KEYS}, or else the values of the given partitions' entries that the filter
* accepts. The order options are not read.
*/
public class PartitionedIterator
        implements Iterator
    {
    public PartitionedIterator(NamedCache cache, Filter filter, PartitionSet setPids, int nOptions)
        {
        DistributedCacheService service = (DistributedCacheService) cache.getCacheService();
        // All results are gathered here at construction; the library's iterator fetches partitions
        // as it goes.
        List listResults = new ArrayList();
        for (Object oKey : cache.keySet(filter))
            {
            if (setPids.contains(service.getKeyPartition(oKey)))
                {
                listResults.add((nOptions & OPT_KEYS) == 0 ? cache.get(oKey) : oKey);
                }
            }
        mIter = listResults.iterator();
        }

    public boolean hasNext()
        {
        return mIter.hasNext();
        }

    public Object next()
        {
        return mIter.next();
        }

    public static final int OPT_BY_PARTITION = 2;
    public static final int OPT_RANDOMIZED   = 4;
    public static final int OPT_KEYS         = 8;

    private final Iterator mIter;
    }
