package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session models of one web application, kept in the cluster cache and
 * read and written through a CacheDelegator. A model that a request has
 * entered is held by this member, with a reference count, until the last
 * entry exits.
 */
public abstract class AbstractHttpSessionCollection
    {
    // ----- constructors ---------------------------------------------------

    protected AbstractHttpSessionCollection(SessionHelper sessionHelper)
        {
        SessionHelperConfiguration config = sessionHelper.getConfiguration();
        String                     sClass = config.getCacheDelegatorClassName();

        mHelper                  = sessionHelper;
        mClusterCache            = CacheFactory.getCache(CLUSTER_CACHE_NAME);
        mLocalCache              = CacheFactory.getCache(LOCAL_CACHE_NAME);
        mfAssumeLocality         = config.isReaperAssumeLocality();
        mfAppLockingEnforced     = config.isAppLockingEnforced();
        mfSessionLockingEnforced = config.isSessionLockingEnforced();
        try
            {
            // getConstructor() needs a public no-argument constructor. A missing class, a missing
            // constructor or a constructor that throws all surface as IllegalArgumentException.
            mDelegator = (CacheDelegator) Class.forName(sClass).getConstructor().newInstance();
            }
        catch (ReflectiveOperationException e)
            {
            throw new IllegalArgumentException("Cannot instantiate " + sClass, e);
            }
        }

    /**
     * Instantiate the model of a new session.
     */
    protected abstract AbstractHttpSessionModel instantiateModel(String sId);

    // ----- models ---------------------------------------------------------

    /**
     * Return the model that this member holds for the id, else the stored
     * one, or null if there is none.
     */
    public AbstractHttpSessionModel getModel(String sId)
        {
        AbstractHttpSessionModel model = mModels.get(sId);
        // A model this member holds wins over the stored copy, so changes not yet flushed stay
        // visible to the request that made them.
        return model == null ? mDelegator.getModel(sId, this) : model;
        }

    /**
     * Return the model that this member holds for the id, or null.
     */
    public Object get(String sId)
        {
        return mModels.get(sId);
        }

    public boolean isExistent(String sId)
        {
        return mDelegator.containsKey(sId, this);
        }

    /**
     * Create the model of a new session, entered once.
     */
    public AbstractHttpSessionModel create(String sId)
        {
        AbstractHttpSessionModel model = instantiateModel(sId);
        model.enter();
        mModels.put(sId, model);
        return model;
        }

    /**
     * Enter the session: this member holds its model until the matching exit.
     * Exclusive entry, or enforced locking, takes the cluster lock of the id.
     * Only the reaper thread may enter an expired session.
     *
     * @param fWait       true to wait for the lock, false to give up at once
     * @param fExclusive  true to take the lock
     *
     * @return  false if the session is not there, has expired or is locked
     */
    public boolean enter(String sId, boolean fWait, boolean fExclusive)
        {
        // Any enforcement flag makes every entry take the lock, whatever fExclusive says. A wait
        // of -1 blocks until the lock is free; 0 tries once.
        boolean fLock = isLocking(fExclusive);
        // The cluster lock is taken before synchronizing on mModels, so a thread waiting for a
        // lock does not block other entries on this member.
        if (fLock && !mClusterCache.lock(sId, fWait ? -1L : 0L))
            {
            return false;
            }

        // The reaper may enter an expired session. Its entry never renews the last accessed time,
        // so reaping cannot extend a session.
        boolean fReaper = SessionHelper.isReaperThread();
        synchronized (mModels)
            {
            AbstractHttpSessionModel model  = getModel(sId);
            long                     ldtNow = getCurrentTime();
            // A missing model, or an expired one outside the reaper, falls through to release the
            // lock taken above.
            if (model != null && (fReaper || !model.isExpiredInternal(ldtNow)))
                {
                if (!fReaper)
                    {
                    model.setLastAccessedTime(ldtNow);
                    }
                model.enter();
                // The model is held here until its count drops to zero in exit. A model already
                // held is put back as the same object.
                mModels.put(sId, model);
                return true;
                }
            }

        if (fLock)
            {
            mClusterCache.unlock(sId);
            }
        return false;
        }

    /**
     * Exit the session; the last exit flushes the model (if fFlush) and drops
     * it from this member.
     *
     * @throws IllegalStateException  if the session was not entered
     */
    public void exit(String sId, boolean fFlush, boolean fExclusive)
        {
        // The outer finally unlocks even when the session was not entered or the flush throws. It
        // relies on the caller passing the same fExclusive as to enter.
        try
            {
            synchronized (mModels)
                {
                AbstractHttpSessionModel model = mModels.get(sId);
                if (model == null)
                    {
                    throw new IllegalStateException("Session " + sId + " was not entered");
                    }
                try
                    {
                    if (fFlush)
                        {
                        mDelegator.flush(this, model);
                        }
                    }
                finally
                    {
                    // The count drops even when the flush fails, so a failed flush does not pin
                    // the model on this member.
                    if (model.exit() == 0)
                        {
                        mModels.remove(model.getId());
                        }
                    }
                }
            }
        finally
            {
            if (isLocking(fExclusive))
                {
                mClusterCache.unlock(sId);
                }
            }
        }

    /**
     * Store the model under its pending new id, in place of its current one.
     */
    public void remapSessionId(AbstractHttpSessionModel model)
        {
        // killSession is given the id from before remap, so both calls run before remap replaces
        // it.
        mDelegator.deleteModel(this, model);
        mHelper.killSession(model.getId());
        model.remap();
        mModels.put(model.getId(), model);
        }

    /**
     * Drop the model that this member holds for the id.
     */
    void release(String sId)
        {
        // The model is dropped whatever its reference count.
        mModels.remove(sId);
        }

    // ----- ids ------------------------------------------------------------

    public Iterator iterateIds()
        {
        // These are the ids of every session stored in the cluster cache, not only the ones this
        // member holds.
        return mClusterCache.keySet().iterator();
        }

    /**
     * Return the ids of the sessions that this member has made or served.
     */
    public Set<String> getLocalSessonIdsSnapshot()
        {
        // This is a copy, so callers may iterate it while sessions are created or killed.
        return new HashSet<>(mHelper.getLocalSessionIds());
        }

    /**
     * Return a filter that accepts the models expired at this time.
     */
    public Filter getSessionExpiryFilter()
        {
        // The time is fixed when the filter is made. A filter evaluated later still compares
        // against that moment.
        return new SessionExpiryFilter(getCurrentTime());
        }

    // ----- accessors ------------------------------------------------------

    public NamedCache getClusterCache()
        {
        return mClusterCache;
        }

    public NamedCache getLocalCache()
        {
        return mLocalCache;
        }

    public CacheDelegator getCacheDelegator()
        {
        return mDelegator;
        }

    public long getCurrentTime()
        {
        return Base.getSafeTimeMillis();
        }

    public boolean isAssumeLocality()
        {
        return mfAssumeLocality;
        }

    public boolean isAppLockingEnforced()
        {
        return mfAppLockingEnforced;
        }

    public boolean isSessionLockingEnforced()
        {
        return mfSessionLockingEnforced;
        }

    private boolean isLocking(boolean fExclusive)
        {
        // Both enter and exit decide locking here, so a session is unlocked exactly when it was
        // locked, given the same fExclusive.
        return fExclusive || mfAppLockingEnforced || mfSessionLockingEnforced;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Store the value without reading the old one back.
     */
    public static void putBlind(NamedCache cache, String sId, Object oValue)
        {
        cache.put(sId, oValue);
        }

    /**
     * Remove the entry without reading it back.
     */
    public static void removeBlind(NamedCache cache, String sId)
        {
        // The removal runs in the cache as an entry processor instead of NamedCache.remove, which
        // returns the old value.
        cache.invoke(sId, new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired()));
        }

    public static void azzertFailed(String sMsg)
        {
        throw new IllegalStateException("Assertion failed: " + sMsg);
        }

    // ----- inner class: SessionExpiryFilter -------------------------------

    /**
     * Accepts the session models that have expired at a given time.
     */
    public static class SessionExpiryFilter
            implements Filter, Serializable
        {
        public SessionExpiryFilter(long ldtNow)
            {
            mldtNow = ldtNow;
            }

        public boolean evaluate(Object o)
            {
            // Values that are not models are never accepted.
            return o instanceof AbstractHttpSessionModel
                    && ((AbstractHttpSessionModel) o).isExpiredInternal(mldtNow);
            }

        /**
         * This field is serialized with the filter, so the time travels wherever the filter is
         * evaluated.
         */
        private final long mldtNow;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name of the cluster cache of session models.
     */
    public static final String CLUSTER_CACHE_NAME = "session-storage";

    /**
     * The name of the cache of models that stay on this member.
     */
    public static final String LOCAL_CACHE_NAME = "session-storage-local";

    private final SessionHelper mHelper;

    private final NamedCache mClusterCache;

    private final NamedCache mLocalCache;

    private final CacheDelegator mDelegator;

    private final boolean mfAssumeLocality;

    private final boolean mfAppLockingEnforced;

    private final boolean mfSessionLockingEnforced;

    /**
     * The models that this member holds, by id.
     */
    private final Map<String, AbstractHttpSessionModel> mModels = new ConcurrentHashMap<>();
    }
