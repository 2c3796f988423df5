package com.tangosol.net;

/**
* Stand-in for the data-grid library's cache factory (see README): every caller in this JVM
* shares one partitioned service, so two web applications in one JVM are two web servers over one
* cluster.
*/
public class CacheFactory
    {
    public static NamedCache getCache(String sName)
        {
        return s_service.ensureCache(sName);
        }

    private static final DistributedCacheService s_service = new DistributedCacheService();
    }
