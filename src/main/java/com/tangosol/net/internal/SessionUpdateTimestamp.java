/*
 * Writes both times onto the stored model in one step on the entry. A missing model is not
 * created, and the result is null in every case.
 */
package com.tangosol.net.internal;

import com.tangosol.coherence.servlet.AbstractHttpSessionModel;
import com.tangosol.util.InvocableMap;

import java.io.Serializable;

/**
* Updates the last-accessed and last-flushed times of a stored session model.
*/
public class SessionUpdateTimestamp
        implements InvocableMap.EntryProcessor, Serializable
    {
    public SessionUpdateTimestamp(long ldtAccessed, long ldtFlushed)
        {
        mldtAccessed = ldtAccessed;
        mldtFlushed  = ldtFlushed;
        }

    public Object process(InvocableMap.Entry entry)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) entry.getValue();
        if (model != null)
            {
            model.setLastAccessedTime(mldtAccessed);
            model.setLastFlushedTime(mldtFlushed);
            // The model from getValue is changed in place, so setValue is what writes the change
            // back to the entry.
            entry.setValue(model);
            }
        return null;
        }

    private final long mldtAccessed;

    private final long mldtFlushed;
    }
