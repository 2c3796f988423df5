package com.tangosol.net.internal;

import com.tangosol.util.InvocableMap;

import java.io.Serializable;

/**
* Removes the entry it runs on; the keys of a bulk invocation's result are the keys removed.
*/
public class RemoveEntryProcessor
        implements InvocableMap.EntryProcessor, Serializable
    {
    public RemoveEntryProcessor(boolean fSynthetic)
        {
        mfSynthetic = fSynthetic;
        }

    public Object process(InvocableMap.Entry entry)
        {
        // The flag goes straight to Entry.remove; true marks the removal as synthetic rather than
        // an ordinary delete.
        entry.remove(mfSynthetic);
        return null;
        }

    /**
    * True to remove without raising the usual removal event.
    */
    private final boolean mfSynthetic;
    }
