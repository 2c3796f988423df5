package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.net.internal.SessionLocalHelper;
import com.tangosol.util.Filter;

import java.util.Iterator;
import java.util.Set;

/**
 * Works directly on local entries through SessionLocalHelper. No model versions are compared or
 * incremented here.
 */
public class SessionLocalBackingMapCacheDelegator
        implements CacheDelegator
    {
    
    @Override
    public void deleteModel(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        // A plain remove, with no version check.
        collection.getClusterCache().remove(model.getId());
        }

    @Override
    public boolean containsKey(String sId, AbstractHttpSessionCollection collection)
        {
        return collection.getClusterCache().containsKey(sId);
        }
    
    /**
     * No version check is made, so this never throws ConcurrentModificationException, and the
     * model version is left unchanged.
     */
    @Override
    public void optimisticModelUpdate(AbstractHttpSessionModel model)
        {
        // just perform a put; nothing to do optimistically
        putModel(model);
        }

    @Override
    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection collection)
        {
        return SessionLocalHelper.getLocalKeysIterator(collection.getClusterCache());
        }

    @Override
    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection)
        {
        try
            {
            // A stored value that is not a session model is treated as absent.
            return (AbstractHttpSessionModel)SessionLocalHelper.get(collection.getClusterCache(), sId);
            }
        catch (ClassCastException cce)
            {
            // the stored value is not a session model
            return null;
            }
        }

    @Override
    public void putModel(AbstractHttpSessionModel model)
        {
        SessionLocalHelper.put(model.getCollection().getClusterCache(),
                               model.getId(), model);
        }

    @Override
    public void updateModelTimestamp(AbstractHttpSessionModel model)
        {
        // Writes the whole model, not just its timestamps.
        putModel(model);
        }

    @Override
    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection collection)
        {
        return SessionLocalHelper.getLocalKeysIterator(collection.getClusterCache());
        }

    @Override
    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection collection)
        {
        NamedCache cacheCluster = collection.getClusterCache();
        Filter filter = collection.getSessionExpiryFilter();
        return cacheCluster.invokeAll(filter, new RemoveEntryProcessor(
                SessionHelper.isSyntheticSessionRemoveRequired())).keySet();
        }

    @Override
    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection)
        {
        NamedCache cacheCluster = collection.getClusterCache();
        Filter filter = collection.getSessionExpiryFilter();
        // Identical to deleteExpiredSessions: the filter is applied to the whole cache, not to a
        // snapshot of local ids.
        return cacheCluster.invokeAll(filter, new RemoveEntryProcessor(
                SessionHelper.isSyntheticSessionRemoveRequired())).keySet();
        }

    @Override
    public void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        model.getId();
        
        // As in DefaultCacheDelegator, the flush runs only when exactly one reference remains, and
        // any id remap happens first.
        if (model.getReferenceCount() == 1)
            {
            if (model.getNewId() != null)
                {
                collection.remapSessionId(model);
                }

            model.flush();
            }
        }
    }
