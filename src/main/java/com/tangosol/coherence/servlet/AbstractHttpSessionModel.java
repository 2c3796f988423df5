package com.tangosol.coherence.servlet;

import java.io.Serializable;
import java.util.Set;

/**
 * The state of one HTTP session as the cluster cache keeps it. The
 * collection and the reference count belong to this member and are not
 * stored.
 */
public abstract class AbstractHttpSessionModel
        implements Serializable
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create the model of a new session, not yet stored.
     */
    protected AbstractHttpSessionModel(AbstractHttpSessionCollection collection, String sId)
        {
        long ldtNow = collection.getCurrentTime();

        mCollection          = collection;
        mId                  = sId;
        mVersion             = 1;
        mCreationTime        = ldtNow;
        mLastAccessedTime    = ldtNow;
        // New sessions expire after 1800 seconds without access until the interval is changed.
        mMaxInactiveInterval = DEFAULT_MAX_INACTIVE_INTERVAL;
        mfNew                = true;
        }

    // ----- attributes -----------------------------------------------------

    public abstract Object getAttribute(String sName);

    public abstract Set<String> getAttributeNames();

    public abstract void setAttribute(String sName, Object oValue);

    /**
     * @return  the value that was removed, or null
     */
    public abstract Object removeAttribute(String sName);

    // ----- accessors ------------------------------------------------------

    public String getId()
        {
        return mId;
        }

    /**
     * @return  the id that the session takes when it is next flushed, or null
     */
    public String getNewId()
        {
        return mNewId;
        }

    public void setNewId(String sId)
        {
        mNewId = sId;
        }

    public int getVersion()
        {
        return mVersion;
        }

    public void setVersion(int nVersion)
        {
        mVersion = nVersion;
        }

    public long getCreationTime()
        {
        return mCreationTime;
        }

    public long getLastAccessedTime()
        {
        return mLastAccessedTime;
        }

    public void setLastAccessedTime(long ldt)
        {
        mLastAccessedTime = ldt;
        }

    public long getLastFlushedTime()
        {
        return mLastFlushedTime;
        }

    public void setLastFlushedTime(long ldt)
        {
        mLastFlushedTime = ldt;
        }

    /**
     * @return  the seconds of inactivity after which the session expires; 0 or
     *          less for never
     */
    public int getMaxInactiveInterval()
        {
        return mMaxInactiveInterval;
        }

    public void setMaxInactiveInterval(int cSeconds)
        {
        mMaxInactiveInterval = cSeconds;
        // A new interval must reach the stored copy, so the next flush writes the whole model
        // instead of only its times.
        setDirty();
        }

    /**
     * @return  true if the model is kept in the collection's local cache
     *          instead of the cluster cache
     */
    public boolean isLocal()
        {
        return mfLocal;
        }

    /**
     * @return  true until the model is first stored
     */
    public boolean isNew()
        {
        return mfNew;
        }

    public AbstractHttpSessionCollection getCollection()
        {
        return mCollection;
        }

    public void setCollection(AbstractHttpSessionCollection collection)
        {
        mCollection = collection;
        }

    // ----- life cycle -----------------------------------------------------

    public boolean isExpiredInternal(long ldtNow)
        {
        // An interval of 0 or less never expires. Seconds become milliseconds in long arithmetic.
        // Example: last access 1,000,000 with interval 1800 expires once now passes 2,800,000, and
        // not at exactly that value.
        return mMaxInactiveInterval > 0
                && ldtNow > mLastAccessedTime + mMaxInactiveInterval * 1000L;
        }

    /**
     * @return  the number of entries into this model that have not exited
     */
    public int getReferenceCount()
        {
        return mcReferences;
        }

    public void resetReferenceCount()
        {
        mcReferences = 0;
        }

    int enter()
        {
        return ++mcReferences;
        }

    int exit()
        {
        // The count never goes below zero. An extra exit at 0 returns 0.
        return mcReferences = Math.max(0, mcReferences - 1);
        }

    /**
     * Take the pending new id; the model is then stored anew under it.
     */
    void remap()
        {
        // This needs a pending new id; without one the id becomes null.
        mId    = mNewId;
        mNewId = null;
        // Marking the model new makes the next flush put it whole under the new id rather than
        // update an entry that does not exist there.
        mfNew  = true;
        }

    /**
     * Mark the model's state as changed, so that the next flush writes it
     * whole.
     */
    protected void setDirty()
        {
        mfDirty = true;
        }

    /**
     * Write the model through the collection's CacheDelegator: stored whole
     * the first time or when it changed, else its times alone.
     */
    public void flush()
        {
        CacheDelegator delegator = mCollection.getCacheDelegator();

        // The flushed time is set before the write, so the stored copy carries it.
        mLastFlushedTime = mCollection.getCurrentTime();
        if (mfNew)
            {
            delegator.putModel(this);
            }
        else if (mfDirty)
            {
            delegator.optimisticModelUpdate(this);
            }
        else
            {
            delegator.updateModelTimestamp(this);
            }
        // The flags clear only after the write returns. If the delegator throws, the next flush
        // repeats the same kind of write.
        mfNew   = false;
        mfDirty = false;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The max inactive interval of a new session: 30 minutes.
     */
    public static final int DEFAULT_MAX_INACTIVE_INTERVAL = 1800;

    private String mId;

    private String mNewId;

    private int mVersion;

    private long mCreationTime;

    private long mLastAccessedTime;

    private long mLastFlushedTime;

    private int mMaxInactiveInterval;

    private boolean mfLocal;

    /**
     * Transient fields come back as false, 0 and null in a model read from the cache. Such a model
     * counts as not new and has no collection until setCollection is called.
     */
    private transient boolean mfNew;

    private transient boolean mfDirty;

    private transient int mcReferences;

    private transient AbstractHttpSessionCollection mCollection;
    }
