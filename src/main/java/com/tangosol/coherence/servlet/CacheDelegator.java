package com.tangosol.coherence.servlet;

import java.util.Iterator;
import java.util.Set;

/**
 * Strategy for how session models are read, written and expired in the backing caches; the reaper
 * and collection call through it so storage can vary.
 */
public interface CacheDelegator
    {
    public void deleteModel(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model);

    public boolean containsKey(String sId, AbstractHttpSessionCollection collection);

    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection collection);

    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection collection);

    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection collection);

    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection);

    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection);

    // only appropriate if the caller holds exclusive lock on the model
    public void putModel(AbstractHttpSessionModel model);

    public void updateModelTimestamp(AbstractHttpSessionModel model);

    public void optimisticModelUpdate(AbstractHttpSessionModel model);

    public void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model);

    } // end interface CacheDelegator
