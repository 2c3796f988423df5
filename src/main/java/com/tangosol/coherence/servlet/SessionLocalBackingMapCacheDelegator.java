/*
 * Keeps session models in the cluster cache through SessionLocalHelper, without version checks.
 * Updates and timestamp refreshes both write the whole model. Reads attach the owning collection
 * to the loaded model. Expiry deletion runs the collection's expiry filter with a remove
 * processor, and the local and cluster variants do the same thing. Flush writes the model only
 * when a single reference remains, applying any pending id remap first.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.net.internal.SessionLocalHelper;
import com.tangosol.util.Filter;

import java.util.Iterator;
import java.util.Set;

public class SessionLocalBackingMapCacheDelegator implements CacheDelegator
    {
    // ----- CacheDelegator interface -----------------------------------------

    @Override
    public void deleteModel(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        // Removes the entry unconditionally; the model's version is not compared, so a concurrent
        // update cannot block the delete.
        collection.getClusterCache().remove(model.getId());
        }

    @Override
    public boolean containsKey(String sId, AbstractHttpSessionCollection collection)
        {
        return collection.getClusterCache().containsKey(sId);
        }

    @Override
    public void optimisticModelUpdate(AbstractHttpSessionModel model)
        {
        // no optimistic locking here; the model is simply put
        putModel(model);
        }

    @Override
    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection collection)
        {
        // Uses the same key iterator as the local-id variant, so both reaping paths check the same
        // set of ids.
        return SessionLocalHelper.getLocalKeysIterator(collection.getClusterCache());
        }

    @Override
    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection)
        {
        try
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                SessionLocalHelper.get(collection.getClusterCache(), sId);
            if (model != null)
                {
                // the collection is not part of the stored model; attach it
                model.setCollection(collection);
                }
            return model;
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
        // Writes without any version check; the model's version is stored as it is.
        SessionLocalHelper.put(model.getCollection().getClusterCache(),
            model.getId(), model);
        }

    @Override
    public void updateModelTimestamp(AbstractHttpSessionModel model)
        {
        // the timestamp is updated by putting the whole model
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
        // Returns the ids the remove processor ran on, i.e. entries matching the expiry filter at
        // invocation time.
        return cacheCluster.invokeAll(filter, new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired())).keySet();
        }

    @Override
    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection)
        {
        NamedCache cacheCluster = collection.getClusterCache();
        Filter filter = collection.getSessionExpiryFilter();
        // Identical to deleteExpiredSessions: the filter runs over the whole cache rather than a
        // snapshot of local ids.
        return cacheCluster.invokeAll(filter, new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired())).keySet();
        }

    @Override
    public void flush(AbstractHttpSessionCollection collection,
            AbstractHttpSessionModel model)
        {
        int    cUsage = model.getReferenceCount();
        int    cTimesToDecrement = 1;

        // Writes only for the last reference; with a count of 2 another request still holds the
        // model, so nothing is flushed.
        if (cUsage == cTimesToDecrement)
            {
            // The remap happens before the flush so the model is stored under its new id.
            if (model.getNewId() != null)
                {
                collection.remapSessionId(model);
                }
            model.flush();
            }
        }

    }
