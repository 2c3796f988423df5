/*
 * Builds a SessionHelper with a one-second reaper cycle before each test and stops its daemon
 * afterwards. Sessions are stored through SessionStoreTest.store, and a static set, filled by the
 * Listener attribute, records each session whose attributes were unbound. The tests drive the
 * daemon's own schedule, the start-reaping task run by hand, and ReapTask with chosen iterators.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.eclipse.jetty.servlet.ServletContextHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The reaper: the SessionHelper's daemon, its start-reaping task and the reap task.
 */
public class SessionReaperTest
    {
    @Before
    public void start()
        {
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setInitParameter("session.reaper-cycle-seconds", "1");
        mHelper = new SessionHelper(new DefaultSessionHelperConfiguration(ctx.getServletContext()),
                ctx.getServletContext());
        mCollection = mHelper.getHttpSessionCollection();
        }

    @After
    public void stop()
        {
        mHelper.stop();
        }

    @Test
    public void reapCycle()
            throws Exception
        {
        String sIdLive    = SessionStoreTest.store(mCollection, 0, 60, new Listener());
        String sIdExpired = SessionStoreTest.store(mCollection, 60, 1, new Listener());

        // a request that names the expired session gets none
        assertFalse(mCollection.enter(sIdExpired, true, false));

        // the daemon's first cycle is a second away; it ends by scheduling the next one
        SessionReaperStatistics stats = mHelper.getSessionReaperDaemon().getStatistics();
        // Polls up to 50 times at 100 ms, about five seconds, until the first cycle has set the
        // next reap time.
        for (int i = 0; i < 50 && stats.getNextReapTime() == 0L; i++)
            {
            Thread.sleep(100);
            }
        assertFalse(mCollection.isExistent(sIdExpired));
        assertTrue(mCollection.isExistent(sIdLive));
        // Only the expired session's listener is unbound, so the set holds exactly its id.
        assertEquals(Collections.singleton(sIdExpired), s_setUnbound);
        assertTrue(stats.getReapedSessions() >= 1);
        // The next cycle is set at least one cycle, 1000 ms, past the last reap time.
        assertTrue(stats.getNextReapTime() >= stats.getLastReapTime() + 1000);
        }

    @Test
    public void expiredInUseIsReset()
        {
        String sId = SessionStoreTest.store(mCollection, false);
        assertTrue(mCollection.enter(sId, true, false));
        AbstractHttpSessionModel model = mCollection.getModel(sId);
        // Backdating the access time and writing it to the cache makes the session look expired
        // while the request entered above still holds it.
        model.setLastAccessedTime(0L);
        mCollection.getCacheDelegator().updateModelTimestamp(model);

        Runnable task = mHelper.getSessionReaperDaemon().instantiateStartReapingTask();
        // The first run finds the expired session still in use, keeps it and clears its reference
        // count, and the second run then removes it.
        task.run();
        assertTrue(mCollection.isExistent(sId));
        assertEquals(0, model.getReferenceCount());

        task.run();
        assertFalse(mCollection.isExistent(sId));
        }

    @Test
    public void removedElsewhereAndFailingReap()
        {
        SessionReaperStatistics stats = new SessionReaperStatistics();
        // A session that is already gone from the cache still counts as reaped.
        new ReapTask(mHelper, stats, Collections.singleton("removed").iterator()).run();
        assertEquals(1, stats.getReapedSessions());

        Iterator iterFailing = new Iterator()
            {
            public boolean hasNext()
                {
                return true;
                }

            public Object next()
                {
                throw new IllegalStateException("failed");
                }
            };
        long ldtNow = Base.getSafeTimeMillis();
        try
            {
            new ReapTask(mHelper, stats, iterFailing).run();
            fail();
            }
        catch (IllegalStateException e)
            {
            // Even when the iteration fails, the reap task sets the next time at least one cycle
            // ahead and then lets the exception through.
            assertTrue(stats.getNextReapTime() >= ldtNow + 1000);
            }
        }

    // ----- inner class: Listener ------------------------------------------

    /**
    * Records the sessions it is unbound from.
    */
    static class Listener
            implements HttpSessionBindingListener, Serializable
        {
        public void valueBound(HttpSessionBindingEvent event)
            {
            }

        /**
         * Runs on the reaper thread during a reap, which is why the set it fills is synchronized.
         */
        public void valueUnbound(HttpSessionBindingEvent event)
            {
            s_setUnbound.add(event.getSession().getId());
            }
        }

    private static final Set<String> s_setUnbound = Collections.synchronizedSet(new HashSet<>());

    private SessionHelper mHelper;

    private AbstractHttpSessionCollection mCollection;
    }
