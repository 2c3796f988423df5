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
public class DefaultCacheDelegator implements CacheDelegator
    {
    // ----- CacheDelegator interface -----------------------------------------

    public void deleteModel(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        final String sId = model.getId();
        final NamedCache cacheCluster = collection.getClusterCache();

        // Under application locking the entry is removed blind, with no version check.
        if (collection.isAppLockingEnforced())
            {
            // NOTE: Optimistic locking is skipped when application-level
            //       locking is enforced.
            AbstractHttpSessionCollection.removeBlind(cacheCluster, sId);
            }
        else
            {
            // The processor returns a negative version when the stored version differs from the
            // expected one; the removal is then skipped and only logged.
            // A negative result means a version mismatch, and its negation is the stored version:
            // -5 means version 5 is current. The failed delete is only logged, never thrown.
            Integer NVersionCur = (Integer)cacheCluster.invoke(sId,
                new SessionOptimisticRemove(model.getVersion(),
                    SessionHelper.isSyntheticSessionRemoveRequired()));
            if (NVersionCur.intValue() < 0 && LOGGER.isLoggable(Level.FINEST))
                {
                LOGGER.log(Level.FINEST,
                        "Delete request failed for session: " + sId,
                        new ConcurrentModificationException(
                            "expected version=" + model.getVersion()
                            + "; current version=" + -NVersionCur.intValue()));
                }
            }
        }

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
            // With assumed locality only partitions owned by this member are scanned, so each
            // member reaps its own sessions.
            if (collection.isAssumeLocality())
                {
                if (serviceDist.isLocalStorageEnabled())
                    {
                    setPids = serviceDist.getOwnedPartitions(serviceDist.getCluster().getLocalMember());
                    }
                else
                    {
                    // UNEXPECTED
                    AbstractHttpSessionCollection.azzertFailed(
                        "Configurator should not allow this state");
                    }
                }

            // Falls back to every partition when locality is not assumed.
            if (setPids == null)
                {
                setPids = new PartitionSet(serviceDist.getPartitionCount());
                setPids.fill();
                }

            Filter filter = collection.getSessionExpiryFilter();

            // Iterate the ids (keys), partition by partition in random order.
            int nOptions = PartitionedIterator.OPT_BY_PARTITION | PartitionedIterator.OPT_RANDOMIZED
                    | PartitionedIterator.OPT_KEYS;
            return new PartitionedIterator(cacheCluster, filter, setPids, nOptions);
            }
        else if (service.getInfo().getServiceType().equals("RemoteCache"))
            {
            // for RemoteCache instances just iterate the IDs matching the
            // expiry filter
            Filter filter = collection.getSessionExpiryFilter();
            return cacheCluster.keySet(filter).iterator();
            }

        // The warning is issued once per class loader; the unsynchronised flag may at worst let it
        // appear more than once.
        if (! s_fWarnNotDistService)
            {
            if (LOGGER.isLoggable(Level.WARNING))
                {
                LOGGER.log(Level.WARNING, "Session management was "
                        + "configured to use a non-partitioned cache service; "
                        + " this is sub-optimal and unsupported.");
                }
            s_fWarnNotDistService = true;
            }

        // No expiry filter is applied on this path. All ids are returned.
        return collection.iterateIds();
        }

    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection collection)
        {
        Set<String> setLocalIds = collection.getLocalSessonIdsSnapshot();
        NamedCache cacheCluster = collection.getClusterCache();
        Filter filter = collection.getSessionExpiryFilter();
        // The no-op processor under the filter keeps only the local ids whose entries match
        // expiry; the result keys are those ids.
        Map result = cacheCluster.invokeAll(setLocalIds,
                new ConditionalProcessor(filter,
                    new NullImplementation.NullEntryProcessor()));
        // If no result map is returned, every local id is handed back and expiry is checked per
        // session later.
        // if there is no result, fall back to the full set of local ids
        if (result == null)
            {
            return setLocalIds.iterator();
            }
        else
            {
            return result.keySet().iterator();
            }
        }

    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection collection)
        {
        NamedCache cacheCluster = collection.getClusterCache();
        Filter filter = collection.getSessionExpiryFilter();
        // Removes all matching entries in one cluster call and returns the removed ids.
        return cacheCluster.invokeAll(filter,
            new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired())).keySet();
        }

    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection)
        {
        Set<String> localSessionIds = collection.getLocalSessonIdsSnapshot();
        NamedCache cacheCluster = collection.getClusterCache();
        Filter filter = collection.getSessionExpiryFilter();
        // Same as deleteExpiredSessions, but limited to a snapshot of the local session ids.
        return cacheCluster.invokeAll(localSessionIds,
                new ConditionalProcessor(filter,
                    new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired()))).keySet();
        }

    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) collection.getClusterCache().get(sId);
        if (model != null)
            {
            // the collection is not part of the stored model; attach it
            model.setCollection(collection);
            return model;
            }
        return null;
        }

    public void optimisticModelUpdate(AbstractHttpSessionModel model)
        {
        String sId = model.getId();
        AbstractHttpSessionCollection collection = model.getCollection();
        NamedCache cache = model.isLocal() ? collection.getLocalCache()
                : collection.getClusterCache();

        int nVersionOld = model.getVersion();
        // The new version is set before serialising so the stored copy carries it; the put
        // succeeds only if the cached version still equals the old one.
        // Example: a model loaded at version 4 is stored only if the cache still holds 4, and it
        // is written as 5.
        int nVersionNew = nVersionOld + 1;

        model.setVersion(nVersionNew);

        // pre-render the model
        Binary binModel = ExternalizableHelper.toBinary(model, cache.getCacheService().getSerializer());
        int nVersionRet = (Integer) cache.invoke(sId,
                new SessionOptimisticPut(binModel, nVersionOld,
                        !collection.isSessionLockingEnforced()));

        // Zero means no current version is known; a negative value is the current version negated,
        // as printed in the message.
        if (nVersionRet <= 0)
            {
            // failure! revert the version of the model and throw a CME
            // A result of 0 reports no current version (N/A). A negative result is the stored version
            // negated. The old version is restored so the caller's model matches the cache again.
            model.setVersion(nVersionOld);
            throw new ConcurrentModificationException(
                "expected version=" + nVersionOld + "; current version=" +
                (nVersionRet == 0 ? "N/A" : String.valueOf(-nVersionRet)));
            }

        // A returned version above the expected one is adopted so the next update compares against
        // what the cache holds.
        if (nVersionRet > nVersionNew)
            {
            // synchronize the version with the stored one
            model.setVersion(nVersionRet);
            }
        }

    public void putModel(AbstractHttpSessionModel model)
        {
        // only appropriate if the caller holds exclusive lock on the model
        String sId = model.getId();
        // add or update the model at the cluster
        AbstractHttpSessionCollection.putBlind(retrieveCorrectCache(model), sId, model);
        }

    public void updateModelTimestamp(AbstractHttpSessionModel model)
        {
        final String sId = model.getId();
        retrieveCorrectCache(model).invoke(sId, new SessionUpdateTimestamp
            (model.getLastAccessedTime(), model.getLastFlushedTime()));

        }

    /**
     * Fetch the appropriate store for storing the model
     *
     * @param model  the model to be stored
     * @return the local cache for local models, otherwise the cluster cache
     */
    private NamedCache retrieveCorrectCache(AbstractHttpSessionModel model)
        {
        AbstractHttpSessionCollection collection = model.getCollection();
        return model.isLocal() ? collection.getLocalCache()
            : collection.getClusterCache();
        }

    public void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        int    cUsage = model.getReferenceCount();
        int    cTimesToDecrement = 1;

        // Flushes only when this is the last reference, so a session shared by concurrent requests
        // is written once, on the final release.
        if (cUsage == cTimesToDecrement)
            {
            // A pending id change is applied before flushing so the model is stored under its new
            // id.
            // remap to the new id, if one was requested, before flushing
            if (model.getNewId() != null)
                {
                collection.remapSessionId(model);
                }
            model.flush();
            }
        }


    // ----- data members -----------------------------------------------------

    // flag tracking whether a warning about perf has been issued
    private static boolean s_fWarnNotDistService = false;

    protected static final Logger LOGGER = Logger.getLogger(AbstractHttpSessionCollection.class.getName());

    } // end class DefaultCacheDelegator
