package com.tangosol.util;

/**
* Stand-in for the data-grid library's filter (see README): it is evaluated against the value of
* an entry.
*/
public interface Filter
    {
    public boolean evaluate(Object o);
    }
