package com.tangosol.net;

import com.tangosol.io.Serializer;
import com.tangosol.net.partition.PartitionSet;

import java.util.HashMap;
import java.util.Map;

/**
* Stand-in for the data-grid library's partitioned cache service (see README). One service per
* JVM holds every cache; this member owns every partition while local storage is on, which the
* system property "stubs.localstorage" (default true) turns off.
*/
public class DistributedCacheService
        implements CacheService, ServiceInfo
    {
    // ----- CacheService interface -------------------------------------

    public Serializer getSerializer()
        {
        return mSerializer;
        }

    public ServiceInfo getInfo()
        {
        return this;
        }

    public String getServiceType()
        {
        return "DistributedCache";
        }

    // ----- partitions ---------------------------------------------------

    public boolean isLocalStorageEnabled()
        {
        return Boolean.parseBoolean(System.getProperty("stubs.localstorage", "true"));
        }

    public Cluster getCluster()
        {
        return mCluster;
        }

    public int getPartitionCount()
        {
        return PARTITION_COUNT;
        }

    public PartitionSet getOwnedPartitions(Member member)
        {
        PartitionSet setPids = new PartitionSet(PARTITION_COUNT);
        if (member == mCluster.getLocalMember() && isLocalStorageEnabled())
            {
            setPids.fill();
            }
        return setPids;
        }

    /**
    * Return the partition that holds the key.
    */
    public int getKeyPartition(Object oKey)
        {
        return (oKey.hashCode() & Integer.MAX_VALUE) % PARTITION_COUNT;
        }

    /**
    * Return the cache of this name, made on first use.
    */
    synchronized NamedCache ensureCache(String sName)
        {
        NamedCache cache = mCaches.get(sName);
        if (cache == null)
            {
            mCaches.put(sName, cache = new NamedCache(this));
            }
        return cache;
        }

    private static final int PARTITION_COUNT = 257;

    private final Serializer mSerializer = new Serializer();

    private final Cluster mCluster = new Cluster();

    private final Map<String, NamedCache> mCaches = new HashMap<>();
    }
