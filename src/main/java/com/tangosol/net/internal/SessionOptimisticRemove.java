/*
 * Runs where the entry lives and answers with an Integer whose sign tells the outcome: a positive
 * value is the version removed, zero means no model was stored, and a negative value carries the
 * stored version that blocked the removal.
 */
package com.tangosol.net.internal;

import com.tangosol.coherence.servlet.AbstractHttpSessionModel;
import com.tangosol.util.InvocableMap;

import java.io.Serializable;

/**
* Removes a session model only at the expected version; otherwise the stored version is returned
* negated and the entry stays.
*/
public class SessionOptimisticRemove
        implements InvocableMap.EntryProcessor, Serializable
    {
    public SessionOptimisticRemove(int nVersion, boolean fSynthetic)
        {
        mnVersion    = nVersion;
        mfSynthetic  = fSynthetic;
        }

    public Object process(InvocableMap.Entry entry)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) entry.getValue();
        if (model == null)
            {
            return Integer.valueOf(0);
            }

        int nVersion = model.getVersion();
        if (nVersion != mnVersion)
            {
            // For example, an expected version of 3 against a stored 5 returns -5.
            return Integer.valueOf(-nVersion);
            }
        // The flag selects a synthetic removal, which skips the usual removal event.
        entry.remove(mfSynthetic);
        return Integer.valueOf(nVersion);
        }

    private final int mnVersion;

    private final boolean mfSynthetic;
    }
