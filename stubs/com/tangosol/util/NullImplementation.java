package com.tangosol.util;

/**
* Stand-in for the data-grid library's null implementations (see README).
*/
public class NullImplementation
    {
    /**
    * A processor that leaves the entry as it is.
    */
    public static class NullEntryProcessor
            implements InvocableMap.EntryProcessor
        {
        public Object process(InvocableMap.Entry entry)
            {
            return null;
            }
        }
    }
