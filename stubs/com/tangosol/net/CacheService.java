package com.tangosol.net;

import com.tangosol.io.Serializer;

/**
* Stand-in for the data-grid library's cache service (see README).
*/
public interface CacheService
    {
    public Serializer getSerializer();

    public ServiceInfo getInfo();
    }
