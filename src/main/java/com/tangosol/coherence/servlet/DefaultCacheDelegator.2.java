package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheService;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.net.internal.SessionOptimisticPut;
import com.tangosol.net.internal.SessionOptimisticRemove;
import com.tangosol.net.internal.SessionUpdateTimestamp;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.net.partition.PartitionedIterator;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.NullImplementation;
import com.tangosol.util.processor.ConditionalProcessor;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default implementation of the cacheDelegator.
 */
public class DefaultCacheDelegator
        implements CacheDelegator
    {
    // ----- Data members -------------------------------------------------

    private static boolean s_fWarnNotDistService;

    /**
     * Logger shared with AbstractHttpSessionCollection.
     */
    protected final static Logger LOGGER = Logger.getLogger(AbstractHttpSessionCollection.class.getName());

    // ----- Delegation methods -------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void deleteModel(AbstractHttpSessionCollection collection,
        AbstractHttpSessionModel it)
        {
        String       sId       = it.getId();
        NamedCache   cacheCluster = collection.getClusterCache();

        // Under application locking the entry is removed blind, with no version check.
        if (collection.isAppLockingEnforced())
            {
            // simply remove the entry from the cluster
            AbstractHttpSessionCollection.removeBlind(cacheCluster, sId);
            }
        else
            {
            // remove the entry only if it is at the version we have loaded;
            // a negative result indicates a version mismatch
            Integer NVersionCur = (Integer) cacheCluster.invoke(sId,
                        new SessionOptimisticRemove(it.getVersion(),
                                 SessionHelper.isSyntheticSessionRemoveRequired()));

            // A negative result means a version mismatch, and its negation is the stored version:
            // -5 means version 5 is current. The failed delete is only logged, never thrown.
            if (NVersionCur < 0)
                {
                if (LOGGER.isLoggable(Level.FINEST))
                    {
                    LOGGER.log(Level.FINEST, "Delete request failed for session: " + sId,
                                             new ConcurrentModificationException(
                        "expected version=" + it.getVersion() + "; current version=" + (-NVersionCur)));
                    }
                }
            }
    
        }
    
    /**
     * {@inheritDoc}
     */
    public boolean containsKey(String sId, AbstractHttpSessionCollection collection)
        {
        return collection.getClusterCache().containsKey(sId);
        }
    
    /**
     * Return the iterator for all the keys.  This iterator may contain expired ids.
     *
     * @param collection  the collection to be used to iterate the ids
     *
     * @return the potentially expired Ids
     */
    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection collection)
        {
        NamedCache cacheCluster = collection.getClusterCache();
        CacheService service = cacheCluster.getCacheService();

        // Retrieve an iterator over the keys in the partitioned cache that satisfy the expiry filter.
        // When locality is assumed, the iteration is limited to the partitions owned by this node.
        if (service instanceof DistributedCacheService)
            {
            DistributedCacheService serviceDist = (DistributedCacheService) service;

            PartitionSet setPids = null;

            // With locality assumed, only partitions owned by the local member are scanned.
            if (collection.isAssumeLocality())
                {
                if (serviceDist.isLocalStorageEnabled())
                    {
                    setPids = serviceDist.getOwnedPartitions(serviceDist.getCluster().getLocalMember());
                    }
                else
                    {
                    AbstractHttpSessionCollection.azzertFailed("Configurator should not allow this state");
                    }
                }

            // This is reached when locality is not assumed, or when the assertion above returns.
            // Every partition is then scanned.
            if (setPids == null)
                {
                setPids = new PartitionSet(serviceDist.getPartitionCount());
                setPids.fill();
                }

            final Filter filter = collection.getSessionExpiryFilter();
            final int nOptions = 6;

            return new PartitionedIterator(cacheCluster, filter, setPids, nOptions);
            }
        else if (service.getInfo().getServiceType().equals("RemoteCache"))
            {
            final Filter filter = collection.getSessionExpiryFilter();
            return cacheCluster.keySet(filter).iterator();
            }
        else
            {
            // unsupported configuration
            if (!s_fWarnNotDistService)
                {
                if (LOGGER.isLoggable(Level.WARNING))
                    {
                    LOGGER.log(Level.WARNING, "Session management was configured to use a non-partitioned cache " +
                        "service;  this is sub-optimal and unsupported.");
                    }
                s_fWarnNotDistService = true;
                }

            // No expiry filter is applied on this path. All ids are returned.
            return collection.iterateIds();
            }
        }

    /**
     * {@inheritDoc}
     */
    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection collection)
        {
        Set<String>  setLocalIds  = collection.getLocalSessonIdsSnapshot();
        NamedCache   cacheCluster = collection.getClusterCache();
        Filter       filter       = collection.getSessionExpiryFilter();

        // The null processor changes nothing. The result keys are the local ids that pass the
        // expiry filter.
        Map result = cacheCluster.invokeAll(setLocalIds,
                        new ConditionalProcessor(filter, new NullImplementation.NullEntryProcessor()));

        // if there is no result, fall back to the full set of local ids
        if (result == null)
            {
            return setLocalIds.iterator();
            }

        return result.keySet().iterator();
        }

    /**
    * {@inheritDoc}
    */
    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection collection)
        {
        NamedCache           cacheCluster = collection.getClusterCache();
        Filter               filter       = collection.getSessionExpiryFilter();

        // Expired entries are removed where they are stored. The returned keys are the removed
        // session ids.
        return cacheCluster.invokeAll(filter, new RemoveEntryProcessor(
                SessionHelper.isSyntheticSessionRemoveRequired())).keySet();
        }

    /**
     * {@inheritDoc}
     */
    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection)
        {
        Set<String>  setLocalIds  = collection.getLocalSessonIdsSnapshot();
        NamedCache   cacheCluster = collection.getClusterCache();
        Filter       filter       = collection.getSessionExpiryFilter();

        // Same as deleteExpiredSessions, but limited to a snapshot of the local session ids.
        return cacheCluster.invokeAll(setLocalIds, new ConditionalProcessor(filter,
                new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired())))
                .keySet();
        }

    /**
     * {@inheritDoc}
     */
    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection)
        {
        AbstractHttpSessionModel model =
            (AbstractHttpSessionModel) collection.getClusterCache().get(sId);

        if (model != null)
            {
            // the collection is not part of the stored model; attach it
            model.setCollection(collection);

            return model;
            }

        return null;
        }
    
    /**
     * {@inheritDoc}
     */
    public void optimisticModelUpdate(AbstractHttpSessionModel model)
        {
        String                    sId         = model.getId();
        AbstractHttpSessionCollection collection   = model.getCollection();
        NamedCache                cache       = model.isLocal() ? collection.getLocalCache() : collection.getClusterCache();

        int nVersionOld = model.getVersion();
        // Example: a model loaded at version 4 is stored only if the cache still holds 4, and it
        // is written as 5.
        int nVersionNew = nVersionOld + 1;

        // optimistic approach

        // increment version for the new stored model
        model.setVersion(nVersionNew);

        // pre-render the model
        CacheService         service     = cache.getCacheService();
        // The version is bumped before serializing so that the stored binary carries the new
        // version.
        Binary               binModel    = (Binary) ExternalizableHelper.toBinary(model, service.getSerializer());

        Integer              NVersionRet = (Integer) cache.invoke(sId,
                new SessionOptimisticPut(binModel, nVersionOld, !collection.isSessionLockingEnforced()));

        int nVersionRet = NVersionRet;

        // A result of 0 reports no current version (N/A). A negative result is the stored version
        // negated. The old version is restored so the caller's model matches the cache again.
        if (nVersionRet <= 0) // negative or zero
            {
            // restore the version and let the caller deal with ConcurrentModificationException
            model.setVersion(nVersionOld);
            throw new ConcurrentModificationException("expected version=" + nVersionOld + "; " +
                    "current version=" + (nVersionRet == 0 ? "N/A" : String.valueOf(-nVersionRet)));
            }
        else if (nVersionRet > nVersionNew) // bigger than expected
            {
            // synchronize the version with the stored one
            model.setVersion(nVersionRet);
            }
        }
    

    /**
     * {@inheritDoc}
     */
    public void putModel(AbstractHttpSessionModel model)
        {
        String     sId      = model.getId();
        NamedCache cacheCluster = retrieveCorrectCache(model);

        // add or update the model at the cluster
        AbstractHttpSessionCollection.putBlind(cacheCluster, sId, model);
        }
    
    /**
     * {@inheritDoc}
     */
    public void updateModelTimestamp(AbstractHttpSessionModel model)
        {
        String sId = model.getId();
        NamedCache cacheCluster = retrieveCorrectCache(model);
        
        cacheCluster.invoke(sId, new SessionUpdateTimestamp(model.getLastAccessedTime(), model.getLastFlushedTime()));
        }
    
    /**
     * Fetch the appropriate store for storing the model
     *
     * @param model  the model to be stored
     * @return the local cache for local models, otherwise the cluster cache
     */
    private NamedCache retrieveCorrectCache(AbstractHttpSessionModel model)
        {
        if (model.isLocal())
            {
            final AbstractHttpSessionCollection collection = model.getCollection();
            final NamedCache cacheLocal = collection.getLocalCache();
            return cacheLocal;
            }
        else
            {
            final AbstractHttpSessionCollection collection = model.getCollection();
            final NamedCache cacheClustered = collection.getClusterCache();
            return cacheClustered;
            }
        }
    
    /**
     * Notifies the store of the updates to an HTTP session model (it is being
     * flushed).
     *
     * @param collection the collection being used to flush the update
     * @param model      the HTTP session model being flushed
     */
    public void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        model.getId();

        // A flush happens only when exactly one reference remains. Any id remap runs before the
        // model is flushed.
        if (model.getReferenceCount() == 1)
            {
            // remap to the new id, if one was requested, before flushing
            if (model.getNewId() != null)
                {
                collection.remapSessionId(model);
                }

            model.flush();
            }
        }
    }
