package com.tangosol.net.partition;

import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Stand-in for the data-grid library's partitioned iterator (see README): it iterates the keys of
* the given partitions whose values the filter accepts. The stand-in always returns keys, so the
* options are not read.
*/
public class PartitionedIterator
        implements Iterator
    {
    public PartitionedIterator(NamedCache cache, Filter filter, PartitionSet setPids, int nOptions)
        {
        DistributedCacheService service = (DistributedCacheService) cache.getCacheService();
        List listKeys = new ArrayList();
        for (Object oKey : cache.keySet(filter))
            {
            if (setPids.contains(service.getKeyPartition(oKey)))
                {
                listKeys.add(oKey);
                }
            }
        mIter = listKeys.iterator();
        }

    public boolean hasNext()
        {
        return mIter.hasNext();
        }

    public Object next()
        {
        return mIter.next();
        }

    private final Iterator mIter;
    }
