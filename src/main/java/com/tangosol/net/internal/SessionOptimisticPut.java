package com.tangosol.net.internal;

import com.tangosol.coherence.servlet.AbstractHttpSessionModel;
import com.tangosol.io.Serializer;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.Serializable;

/**
* Stores a pre-rendered session model over the stored one and returns the version stored; 0 when
* no model is stored, and the stored version negated when it is not the expected one.
*/
public class SessionOptimisticPut
        implements InvocableMap.EntryProcessor, Serializable
    {
    /**
    * @param binModel          the model, rendered at version nVersionExpected + 1
    * @param nVersionExpected  the version that the caller loaded
    * @param fOptimistic       false when the caller holds the session's lock, so that any stored
    *                          version is overwritten, one above the higher of the two
    */
    public SessionOptimisticPut(Binary binModel, int nVersionExpected, boolean fOptimistic)
        {
        mBinModel         = binModel;
        mnVersionExpected = nVersionExpected;
        mfOptimistic      = fOptimistic;
        }

    public Object process(InvocableMap.Entry entry)
        {
        AbstractHttpSessionModel modelCur = (AbstractHttpSessionModel) entry.getValue();
        if (modelCur == null)
            {
            // 0 means nothing is stored, and nothing is written.
            return Integer.valueOf(0);
            }

        int nVersionCur = modelCur.getVersion();
        if (mfOptimistic && nVersionCur != mnVersionExpected)
            {
            // The sign tells a clash from a success. For example, stored 7 with expected 5 returns
            // -7 and leaves the entry unchanged.
            return Integer.valueOf(-nVersionCur);
            }

        AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                ExternalizableHelper.fromBinary(mBinModel, new Serializer());
        // The stored version always rises. Expected 5 over stored 5 gives 6; a locked write with
        // expected 5 over stored 7 gives 8.
        int nVersionNew = Math.max(nVersionCur, mnVersionExpected) + 1;
        // This replaces whatever version the model was rendered with.
        model.setVersion(nVersionNew);
        entry.setValue(model);
        return Integer.valueOf(nVersionNew);
        }

    private final Binary mBinModel;

    private final int mnVersionExpected;

    private final boolean mfOptimistic;
    }
