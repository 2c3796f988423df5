package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
* The Abstract base class for the SessionReaperDaemon's ReapTask. Concrete
* instances of this class are expected to be capable of obtaining an iterator
* of HttpSession Ids and to invalidate them if expired.
*
* The abstract ReapTask that provides the base ability to schedule the proper
* subclass instances for an iteration of instances.
*/
public abstract class AbstractReapTask
        implements Runnable
    {
    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    public AbstractReapTask(SessionHelper sessionHelper,
            SessionReaperStatistics statistics, Iterator iterIds)
        {
        mHelper     = sessionHelper;
        mDaemon     = mHelper.getSessionReaperDaemon();
        mIterIds    = iterIds;
        // The start time is fixed when the task is built, so the next cycle is scheduled relative
        // to creation rather than to when reaping actually began or finished.
        mStartTime  = SessionHelper.SessionReaperDaemon.getSafeTimeMillis();
        mStatistics = statistics;
        }

    // ---- Runnable interface -------------------------------------------

    /**
    * Perform the reap cycle and schedule the next one.
    */
    public void run()
        {
        // The finally block guarantees the next cycle is scheduled even if reap() throws; without
        // it one failure would stop reaping for good.
        try
            {
            mStatistics.setLastReapTime(mStartTime);
            if (LOGGER.isLoggable(Level.FINE))
                {
                LOGGER.log(Level.FINE, "Checking for expired sessions.");
                }
            reap();
            }
        finally
            {
            scheduleNextCycle();
            }
        }

    /**
    * Schedule the instance of ReapTask corresponding to the next
    * Reap Cycle.
    */
    protected void scheduleNextCycle()
        {
        Runnable task = mDaemon.instantiateStartReapingTask();
        long cMillisCycle = mHelper.getDaemonCycleMillis();
        long ldtCur  = Base.getSafeTimeMillis();
        // Keeps cycles on a fixed cadence from this task's start, but never schedules sooner than
        // one second from now. With a 60000 ms cycle and a 75000 ms reap, the next run starts 1000
        // ms after this one ends instead of in the past.
        // Example: with a 60000 ms cycle, a start of 1000 and now at 70000, the result is
        // max(61000, 71000) = 71000, so an overrunning cycle never schedules into the past.
        long ldtNext = Math.max(mStartTime + cMillisCycle,
                ldtCur + 1000L);

        if (LOGGER.isLoggable(Level.FINE))
            {
            LOGGER.log(Level.FINE,
                "Next reap cycle will start in " + (ldtNext - ldtCur) + "ms.");
            }
        mStatistics.setNextReapTime(ldtNext);
        mDaemon.scheduleTask(task, ldtNext);
        }

    /**
    * Mark this task as being done. Logging and statistics logic should be
    * here.
    */
    protected void done()
        {
        mDone = true;
        // Duration spans from construction to now; the daemon's start-reaping task builds this
        // task when reaping starts, so no wait in the daemon's queue is counted.
        long time = Base.getSafeTimeMillis() - mStartTime;
        mStatistics.setLastReapDuration(time);
        mStatistics.setReapedSessions(mNrOfInvalidatedSessions);
        if (LOGGER.isLoggable(Level.FINE))
            {
            LOGGER.log(Level.FINE,
                "Session Reaping done in " + time +
                "ms. Invalidated " + mNrOfInvalidatedSessions +
                " sessions.");
            }
        }

    /**
    * Perform the actual reap, notify the daemon when done.
    */
    abstract protected void reap();

    /**
    * Get the iterator of session IDs that needs to be cleaned up.
    */
    protected Iterator getSessionIdIterator()
        {
        return mIterIds;
        }

    /**
    * Invalidate the session with the given id if it has expired.
    *
    * The invalidated counter is raised in the outer finally whenever exists ends false. This
    * covers a missing model, a successful invalidation, a failed enter of a session that no
    * longer exists, and an exception thrown after exists was cleared.
    */
    protected void checkAndInvalidate(String id)
        {
        // Starts true so that a session is counted as invalidated only when a branch below
        // positively decides it is gone.
        boolean exists = true;
        try
            {
            // get the model from the cache and verify
            AbstractHttpSessionCollection collection =
                    mHelper.getHttpSessionCollection();
            AbstractHttpSessionModel model = collection.getModel(id);
            // A missing model means another member already removed it; it still counts toward the
            // invalidated total and, since the inner finally is not reached, is not killed locally
            // here.
            if (model == null)
                {
                exists = false;
                }
            else if (model.isExpiredInternal(collection.getCurrentTime()))
                {
                // dirty read - entry is expired; lock and invalidate it
                // if the model is expired, but in use, reset its reference count
                // in effect granting an alpha quality lock to the reaper
                if (model.getReferenceCount() == 0)
                    {
                    // assume the session is going to be removed
                    exists = false;
                    // Only a model with no references is invalidated; a referenced expired model
                    // has its count reset instead, so it can be reaped on a later cycle.
                    try
                        {
                        // if entered the model is locked
                        // mark this thread as the reaper while the session is entered
                        SessionHelper.setIsReaperThread(true);
                        // Entering without waiting; if the lock is held elsewhere, existence is
                        // re-checked so a session removed meanwhile is still counted and killed
                        // locally.
                        if (collection.enter(id, false, true))
                            {
                            // re-get the model in side the lock
                            model = (AbstractHttpSessionModel) collection.get(id);
                            // notify the event manager that the reaper is taking down a session
                            HttpSession session = mHelper.ensureHttpSession(id);
                            // Invalidating through the HttpSession, not by deleting the model,
                            // lets session listeners see the removal.
                            session.invalidate();
                            }
                        else
                            {
                            // the session could not be entered; check whether it still exists
                            exists = collection.isExistent(id);
                            }
                        }
                    catch (ConcurrentModificationException e)
                        {
                        // concurrent modification exceptions indicate that
                        // the session is currently in use, try again next cycle
                        exists = true;
                        }
                    finally
                        {
                        // The reaper-thread flag is cleared and exit attempted whether or not
                        // enter succeeded, so the flag never leaks onto the daemon thread.
                        try
                            {
                            SessionHelper.unsetIsReaperThread();
                            collection.exit(id, false, true);
                            }
                        catch (IllegalStateException e)
                            {
                            // this can happen if we did not have the lock in the first
                            // place, which is ok
                            if (LOGGER.isLoggable(Level.FINEST))
                                {
                                LOGGER.log(Level.FINEST, "Concurrent exit of session: " + id, e);
                                }
                            }
                        // if the session no longer existed in the cluster, we need
                        // to remove it from the local cache save[1]
                        if (!exists)
                            {
                            // Runs only after the lock is released, dropping the local copy of a
                            // session that no longer exists in the cluster.
                            mHelper.killSession(id);
                            }
                        }
                    }
                else
                    {
                    if (LOGGER.isLoggable(Level.FINE))
                        {
                        LOGGER.log(Level.FINE, "Model reference count for expired"
                                + " session: " + model.getId()
                                + " is: " + model.getReferenceCount()
                                + "; reset it back to 0");
                        }
                    // An expired model that still shows references is treated as leaked; zeroing
                    // the count lets the next cycle invalidate it.
                    model.resetReferenceCount();
                    }
                }
            }
        finally
            {
            if (!exists)
                {
                // see [1]
                mNrOfInvalidatedSessions++;
                }
            }
        }

    /**
    * Return the SessionHelper for this Reaping task.
    *
    * @return the Session Helper this task queries on.
    */
    protected SessionHelper getSessionHelper()
        {
        return mHelper;
        }

    /**
    * Get the SessionReaperDaemon that this ReapTask is working for.
    *
    * @return The SessionReaperDaemon backing this ReapTask.
    */
    protected SessionHelper.SessionReaperDaemon getDaemon()
        {
        return mDaemon;
        }

    /**
    * Returns true if this ReapTask has finished Reaping.
    *
    * @return True if this ReapTask has finished Reaping.
    */
    protected boolean isDone()
        {
        return mDone;
        }

    /**
    * @return The number of sessions invalidated in the last cycle.
    *         Only applicable while this reap task is running or when
    *         it has already completed, otherwise 0.
    */
    protected int getNrOfInvalidatedSessions()
        {
        return mNrOfInvalidatedSessions;
        }


    // ----- data members -------------------------------------------------

    /**
    * Refernece to the static logger object for this class.
    */
    private static final Logger LOGGER = Logger.getLogger(AbstractReapTask.class.getName());

    /**
    * The iterator of session IDs to check.
    */
    private final Iterator mIterIds;

    /**
    * Instance of the SessionHelper which the Daemon is monitoring
    */
    private final SessionHelper mHelper;

    /**
    * The Daemon scheduling this ReapTask;
    */
    private final SessionHelper.SessionReaperDaemon mDaemon;

    /**
    * The time in millis at which this ReapTask started running.
    */
    protected long mStartTime;

    /**
    * The number of sessions invalidated in the last cycle. Only applicable
    * while this reap task is running or when it has already
    * completed, otherwise 0.
    */
    private int mNrOfInvalidatedSessions;

    /**
    * Indicates whether or not this Task has finished reapiing.
    */
    private boolean mDone;

    /**
    * Statistics for this reap task.
    */
    private SessionReaperStatistics mStatistics;
    }
