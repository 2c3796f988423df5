package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * The abstract ReapTask that provides the base ability to schedule the proper
 * subclass instances for an iteration of instances.
 */
public abstract class AbstractReapTask
        implements Runnable
    {

    // -------------------------------------------------------------------
    // Constants

    private static final Logger LOGGER = Logger.getLogger(AbstractReapTask.class.getName());

    // -------------------------------------------------------------------

    /**
     * The iterator over the session ids to be checked by this task.
     */
    private final Iterator mIterIds;

    /**
     * A reference to the containing {@link SessionHelper sessionHelper} that
     * runs this task.
     */
    private final SessionHelper mHelper;

    /**
     * A reference to the reaper daemon that runs this task.
     */
    private final SessionHelper.SessionReaperDaemon mDaemon;

    /**
     * The timestamp (milliseconds) when the current cycle was started.
     */
    protected long mStartTime;

    /**
     * Keep track of sessions that have been invalidated
     */
    private int mNrOfInvalidatedSessions;

    /**
     * Flag indicating that the cycle completed successfully.
     */
    private boolean mDone;

    /**
     * Reference to the statistics object
     */
    private SessionReaperStatistics mStatistics;

    // -------------------------------------------------------------------
    /**
     * Default constructor.
     */
    public AbstractReapTask(SessionHelper sessionHelper, SessionReaperStatistics statistics, Iterator iterIds)
        {
        mHelper   = sessionHelper;
        mDaemon   = mHelper.getSessionReaperDaemon();
        mIterIds  = iterIds;
        // The start time is taken when the task is built, not when run() begins. Any wait in the
        // daemon queue therefore counts toward the cycle timing and the reported duration.
        mStartTime = SessionHelper.SessionReaperDaemon.getSafeTimeMillis();
        mStatistics = statistics;
        }

    // ----- Runnable interface ---------------------------------------------

    /**
     * Perform the reap cycle and schedule the next one.
     */
    public void run()
        {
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
            // The next cycle is scheduled in finally so that an exception from reap() does not
            // stop reaping for good.
            scheduleNextCycle();
            }
        }

    /**
     * Schedule the next cycle of the task.
     */
    protected void scheduleNextCycle()
        {
        Runnable task     = mDaemon.instantiateStartReapingTask();
        long cMillisCycle = mHelper.getDaemonCycleMillis();
        long ldtCur       = Base.getSafeTimeMillis();
        // The next start is one cycle after this task's start, but always at least one second from
        // now. Example: with a 60000 ms cycle, a start of 1000 and now at 70000, the result is
        // max(61000, 71000) = 71000, so an overrunning cycle never schedules into the past.
        long ldtNext      = Math.max(
                mStartTime + cMillisCycle, // regular done-based sched
                ldtCur     + 1000L);       // ensure no start-back

        if (LOGGER.isLoggable(Level.FINE))
            {
            LOGGER.log(Level.FINE, "Next reap cycle will start in " + (ldtNext - ldtCur) + "ms.");
            }
        mStatistics.setNextReapTime(ldtNext);
        mDaemon.scheduleTask(task, ldtNext);
        }

    /**
     * Callback indicating that the cycle went through successfully.
     */
    protected void done()
        {
        mDone = true;
        // The duration includes any queue wait before run(), because mStartTime is set in the
        // constructor.
        long time = Base.getSafeTimeMillis() - mStartTime;
        mStatistics.setLastReapDuration(time);
        mStatistics.setReapedSessions(mNrOfInvalidatedSessions);
        if (LOGGER.isLoggable(Level.FINE))
            {
            LOGGER.log(Level.FINE, "Session Reaping done in "
                       + time + "ms. Invalidated "
                       + mNrOfInvalidatedSessions + " sessions.");
            }
        }

    // -------------------------------------------------------------------

    /**
     * Perform the session reap operation.
     */
    protected abstract void reap();

    protected Iterator getSessionIdIterator()
        {
        return mIterIds;
        }

    /**
     * The invalidated counter is raised in the outer finally whenever exists ends false. This
     * covers a missing model, a successful invalidation, a failed enter of a session that no
     * longer exists, and an exception thrown after exists was cleared.
     */
    protected void checkAndInvalidate(final String id)
        {
        boolean exists = true;
        try
            {
            AbstractHttpSessionCollection collection =
                (AbstractHttpSessionCollection) mHelper.getHttpSessionCollection();
            AbstractHttpSessionModel model =
                 collection.getModel(id);

            // A missing model is counted as reaped, but killSession is not called for it.
            if (model == null)
                {
                // session no longer exists
                exists = false;
                }
            else if (model.isExpiredInternal(collection.getCurrentTime()))
                {
                // dirty read - entry is expired; lock and invalidate it
                if (model.getReferenceCount() == 0)
                    {
                    // Only expired sessions with no outstanding references are reaped here.
                    try
                        {
                        // Cleared before entering, so any failure other than
                        // ConcurrentModificationException leaves the session marked gone and the
                        // finally kills it.
                        exists = false;

                        // mark this thread as the reaper while the session is entered
                        SessionHelper.setIsReaperThread(true);
                        boolean entered = collection.enter(id, false, true);
                        if (entered)
                            {
                            // re-read from the cluster for safety
                            model = (AbstractHttpSessionModel) collection.get(id);
                            final HttpSession session = mHelper.ensureHttpSession(id);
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
                        // Another thread changed the session. It is kept, not killed and not
                        // counted.
                        exists = true;
                        }
                    finally
                        {
                        try
                            {
                            // The reaper flag is cleared and exit is attempted even when enter
                            // failed. An IllegalStateException from exit is only logged at FINEST.
                            SessionHelper.unsetIsReaperThread();
                            collection.exit(id, false, true);
                            }
                        catch (IllegalStateException e)
                            {
                            if (LOGGER.isLoggable(Level.FINEST))
                                {
                                LOGGER.log(Level.FINEST, "Concurrent exit of session: " + id, e);
                                }
                            }

                        // kill the session if it no longer exists
                        if (!exists)
                            {
                            // Runs only after exit, so the session is no longer held when it is
                            // killed.
                            mHelper.killSession(id);
                            }
                        }
                    }
                else
                    {
                    if (LOGGER.isLoggable(Level.FINE))
                        LOGGER.log(Level.FINE, "Model reference count for expired session: " + model.getId() +
                                               " is: " + model.getReferenceCount() + "; reset it back to 0");
                    // An expired session that still holds references is not invalidated this
                    // cycle. Its count is reset to 0 so that a later cycle can reap it.
                    model.resetReferenceCount();
                    }
                }
            }
        finally
            {
            if (!exists)
                {
                mNrOfInvalidatedSessions++;
                }
            }
        }

    protected SessionHelper getSessionHelper()
        {
        return mHelper;
        }

    protected SessionHelper.SessionReaperDaemon getDaemon()
        {
        return mDaemon;
        }

    protected boolean isDone()
        {
        return mDone;
        }

    protected int getNrOfInvalidatedSessions()
        {
        return mNrOfInvalidatedSessions;
        }
    }
