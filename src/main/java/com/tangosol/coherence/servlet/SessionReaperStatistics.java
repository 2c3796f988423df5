/*
 * Keeps the figures of the reap cycles in four volatile fields that the reaper writes and other
 * threads read. Each setter simply overwrites its own field, so a reader sees the latest value of
 * each figure but not a matching set of all four.
 */
package com.tangosol.coherence.servlet;

/**
 * The figures of the last reap cycle, kept by the SessionReaperDaemon.
 */
public class SessionReaperStatistics
    {
    public long getLastReapTime()
        {
        return mLastReapTime;
        }

    public void setLastReapTime(long ldt)
        {
        mLastReapTime = ldt;
        }

    public long getLastReapDuration()
        {
        return mLastReapDuration;
        }

    public void setLastReapDuration(long cMillis)
        {
        mLastReapDuration = cMillis;
        }

    public int getReapedSessions()
        {
        return mReapedSessions;
        }

    public void setReapedSessions(int cSessions)
        {
        mReapedSessions = cSessions;
        }

    public long getNextReapTime()
        {
        return mNextReapTime;
        }

    /**
     * Stays 0 until a cycle sets it, so a caller can poll it to learn that a first cycle has run.
     */
    public void setNextReapTime(long ldt)
        {
        mNextReapTime = ldt;
        }

    // ----- data members ---------------------------------------------------

    private volatile long mLastReapTime;

    private volatile long mLastReapDuration;

    private volatile int mReapedSessions;

    private volatile long mNextReapTime;
    }
