package com.tangosol.util.processor;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Stand-in for the data-grid library's conditional processor (see README): it runs its processor
* on the entries whose value the filter accepts, and leaves the others out of the result.
*/
public class ConditionalProcessor
        implements InvocableMap.EntryProcessor
    {
    public ConditionalProcessor(Filter filter, InvocableMap.EntryProcessor processor)
        {
        mFilter    = filter;
        mProcessor = processor;
        }

    public Object process(InvocableMap.Entry entry)
        {
        return mFilter.evaluate(entry.getValue()) ? mProcessor.process(entry) : null;
        }

    public Map processAll(Set setEntries)
        {
        Map mapResult = new HashMap();
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iter.next();
            if (mFilter.evaluate(entry.getValue()))
                {
                mapResult.put(entry.getKey(), mProcessor.process(entry));
                }
            }
        return mapResult;
        }

    private final Filter mFilter;

    private final InvocableMap.EntryProcessor mProcessor;
    }
