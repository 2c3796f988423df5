package com.tangosol.net;

/**
* Stand-in for the data-grid library's service description (see README).
*/
public interface ServiceInfo
    {
    public String getServiceType();
    }
