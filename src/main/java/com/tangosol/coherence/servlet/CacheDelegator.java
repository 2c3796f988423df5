package com.tangosol.coherence.servlet;

import java.util.Iterator;
import java.util.Set;

/**
 * Strategy for how session models are read, written and expired in the backing caches; the reaper
 * and collection call through it so storage can vary.
 * <p>
 * Encapsulates the operations necessary for implementing various forms of
 * caching.  These operations range from modifiying the data structures to
 * maintaining appropriate lock states.
 */
public interface CacheDelegator
    {
    // ----- Delegation methods -------------------------------------------

    /**
     * Remove the model that is associated with the specified HTTP session
     * model.
     *
     * @param collection  the collection to delete the session model from
     * @param model       the HTTP session model being deleted
     */
    public void deleteModel(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model);

    public boolean containsKey(String sId, AbstractHttpSessionCollection collection);

    /**
     * The result may include ids that have not expired, so callers must recheck each one before
     * invalidating.
     */
    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection collection);

    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection collection);

    /**
     * Returns the ids that were removed.
     */
    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection collection);

    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection);

    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection);

    // only appropriate if the caller holds exclusive lock on the model
    public void putModel(AbstractHttpSessionModel model);

    public void updateModelTimestamp(AbstractHttpSessionModel model);

    /**
     * DefaultCacheDelegator throws ConcurrentModificationException on a version conflict. Other
     * implementations may just put the model.
     */
    public void optimisticModelUpdate(AbstractHttpSessionModel model);

    /**
     * Notifies the store of the updates to an HTTP session model (it is being
     * flushed).
     *
     * @param collection the collection being used to flush the update
     * @param model      the HTTP session model being flushed
     */
    public void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model);

    } // end interface CacheDelegator
