/*
 * Tests the session collection and its cache delegators against the shared in-JVM cache. Each test
 * builds a SessionHelper from servlet init parameters with collection(), writes sessions with
 * store(), then checks stored models, versions, expiry queries and key locks through the
 * collection and its delegator. Helpers sit in maHelper by slot, so a test that needs a second
 * configuration uses slot 1, and stop() stops every slot after each test.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jetty.servlet.ServletContextHandler;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The session store: models, the collection and both cache delegators, on the stand-in cluster.
 */
public class SessionStoreTest
    {
    @After
    public void stop()
        {
        // Tests that build only one configuration leave slot 1 null, which the null check skips.
        for (SessionHelper helper : maHelper)
            {
            if (helper != null)
                {
                helper.stop();
                }
            }
        }

    @Test
    public void storeLoadAndFlush()
        {
        AbstractHttpSessionCollection collection = collection(0);
        String sId = SessionHelper.generateSessionId();
        // The first exit writes the new session, and the test then expects version 1.
        collection.create(sId).setAttribute("a", "1");
        collection.exit(sId, true, false);

        // stored, and loaded back as a copy with the collection attached
        AbstractHttpSessionModel model = collection.getModel(sId);
        assertEquals("1", model.getAttribute("a"));
        assertSame(collection, model.getCollection());
        assertEquals(1, model.getVersion());

        // changed attributes rewrite the model at the next version
        assertTrue(collection.enter(sId, true, false));
        collection.getModel(sId).setAttribute("a", "2");
        collection.exit(sId, true, false);
        // Changing an attribute between enter and exit moves the version from 1 to 2.
        assertEquals(2, collection.getModel(sId).getVersion());

        // a mere access rewrites the times alone; only the last exit flushes
        long ldtBefore = collection.getModel(sId).getLastFlushedTime();
        // Enter is nested twice, so the exit at the inner level must leave the flushed time
        // unchanged. The outer exit rewrites the times, but the version stays 2 because no
        // attribute changed.
        assertTrue(collection.enter(sId, true, false));
        assertTrue(collection.enter(sId, true, false));
        collection.exit(sId, true, false);
        assertEquals(ldtBefore, collection.getModel(sId).getLastFlushedTime());
        collection.exit(sId, true, false);
        model = collection.getModel(sId);
        assertEquals(2, model.getVersion());
        // The test uses >= because both times can fall in the same millisecond.
        assertTrue(model.getLastFlushedTime() >= ldtBefore);
        assertEquals("2", model.getAttribute("a"));

        // a pending new id moves the model on flush
        assertTrue(collection.enter(sId, true, false));
        // The new id is sId + "-new". After the exit, only that key exists, and it still holds
        // attribute "a".
        collection.getModel(sId).setNewId(sId + "-new");
        collection.exit(sId, true, false);
        assertFalse(collection.isExistent(sId));
        assertEquals("2", collection.getModel(sId + "-new").getAttribute("a"));
        }

    @Test
    public void optimisticVersions()
        {
        AbstractHttpSessionCollection collection = collection(0);
        CacheDelegator delegator = collection.getCacheDelegator();
        String sId = store(collection, false);

        // Each read is a separate copy at version 1. Updating modelCur moves the stored entry to
        // 2, so the update from modelStale is refused, and modelStale itself stays at 1.
        AbstractHttpSessionModel modelStale = collection.getModel(sId);
        AbstractHttpSessionModel modelCur   = collection.getModel(sId);
        delegator.optimisticModelUpdate(modelCur);
        try
            {
            delegator.optimisticModelUpdate(modelStale);
            fail();
            }
        catch (ConcurrentModificationException e)
            {
            assertEquals("expected version=1; current version=2", e.getMessage());
            assertEquals(1, modelStale.getVersion());
            }

        // a stale delete leaves the entry
        delegator.deleteModel(collection, modelStale);
        assertTrue(collection.isExistent(sId));
        // Deleting with the current copy at version 2 matches the stored version, so the entry
        // goes.
        delegator.deleteModel(collection, modelCur);
        assertFalse(collection.isExistent(sId));
        try
            {
            delegator.optimisticModelUpdate(modelCur);
            fail();
            }
        catch (ConcurrentModificationException e)
            {
            // Once the entry is gone, the message gives the current version as N/A.
            assertEquals("expected version=2; current version=N/A", e.getMessage());
            }

        // with app locking enforced, delete needs no version
        collection = collection(1, "session.app-locking", "true");
        sId = store(collection, false);
        modelStale = collection.getModel(sId);
        // The update goes through a fresh copy, so modelStale is one version behind, yet the
        // delete below still removes the entry.
        collection.getCacheDelegator().optimisticModelUpdate(collection.getModel(sId));
        collection.getCacheDelegator().deleteModel(collection, modelStale);
        assertFalse(collection.isExistent(sId));
        }

    @Test
    public void findAndRemoveExpired()
        {
        AbstractHttpSessionCollection collection = collection(0);
        CacheDelegator delegator = collection.getCacheDelegator();
        String sIdLive    = store(collection, false);
        // Both sessions have a 1 s timeout. The expired one was last accessed 60 s ago, and the
        // live one was accessed just now.
        String sIdExpired = store(collection, true);
        maHelper[0].ensureHttpSession(sIdLive);
        maHelper[0].ensureHttpSession(sIdExpired);

        Set<String> setIds = toSet(delegator.getIteratorForPotentiallyExpiredIds(collection));
        assertTrue(setIds.contains(sIdExpired));
        assertFalse(setIds.contains(sIdLive));
        // The same delegator, run against a collection configured with reaper-assume-locality,
        // must report the same ids.
        assertEquals(setIds, toSet(delegator.getIteratorForPotentiallyExpiredIds(
                collection(1, "session.reaper-assume-locality", "true"))));
        assertEquals(Collections.singleton(sIdExpired), toSet(delegator.getIteratorForPotentiallyExpiredLocalIds(collection)));

        // Only sIdExpired has expired at this point, so the local delete must return exactly that
        // id.
        assertEquals(Collections.singleton(sIdExpired), delegator.deleteExpiredLocalSessions(collection));
        String sIdExpired2 = store(collection, true);
        // The test checks only that the returned ids include sIdExpired2, not that they are
        // exactly that one id.
        assertTrue(delegator.deleteExpiredSessions(collection).contains(sIdExpired2));
        assertFalse(collection.isExistent(sIdExpired2));
        assertTrue(collection.isExistent(sIdLive));
        }

    @Test
    public void localBackingMap()
        {
        // The delegator class is chosen by the init parameter that names it.
        AbstractHttpSessionCollection collection = collection(0, "session.cache-delegator-class",
                SessionLocalBackingMapCacheDelegator.class.getName());
        assertTrue(collection.getCacheDelegator() instanceof SessionLocalBackingMapCacheDelegator);
        String sId = store(collection, false);
        assertTrue(collection.enter(sId, true, false));
        collection.getModel(sId).setAttribute("a", "2");
        collection.exit(sId, true, false);

        AbstractHttpSessionModel model = collection.getModel(sId);
        assertEquals("2", model.getAttribute("a"));
        // With this delegator the version stays 1 after the attribute change, whereas in
        // storeLoadAndFlush the default delegator moves it to 2.
        assertEquals(1, model.getVersion());
        // The session is not expired, yet this delegator's iterator must still list it.
        assertTrue(toSet(collection.getCacheDelegator().getIteratorForPotentiallyExpiredIds(collection)).contains(sId));
        }

    @Test
    public void lockingAndExitErrors()
        throws Exception
        {
        // With session locking on, an entered session's id must stay locked in the cluster cache
        // until its exit.
        AbstractHttpSessionCollection collection = collection(0, "session.session-locking", "true");
        NamedCache cache = collection.getClusterCache();
        String sId = store(collection, false);
        assertTrue(collection.enter(sId, true, false));
        // The cache's locks belong to a thread, so the attempt from another thread fails while the
        // session is entered and succeeds after the exit.
        assertFalse(lockElsewhere(cache, sId));
        collection.exit(sId, true, false);
        assertTrue(lockElsewhere(cache, sId));

        try
            {
            // This exit has no matching enter and must throw IllegalStateException.
            collection.exit(sId, true, false);
            fail();
            }
        catch (IllegalStateException e)
            {
            // not entered
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Build the SessionHelper from context init parameters, as the filter does, and return its
    * collection.
    */
    private AbstractHttpSessionCollection collection(int i, String... asParam)
        {
        // The handler is never started, and its context serves only to carry the init parameters.
        ServletContextHandler ctx = new ServletContextHandler();
        // asParam must alternate name and value, so its length must be even.
        for (int j = 0; j < asParam.length; j += 2)
            {
            ctx.setInitParameter(asParam[j], asParam[j + 1]);
            }
        maHelper[i] = new SessionHelper(new DefaultSessionHelperConfiguration(ctx.getServletContext()),
                ctx.getServletContext());
        return maHelper[i].getHttpSessionCollection();
        }

    /**
    * Store a new session with a one second timeout, last accessed now or a minute ago.
    */
    static String store(AbstractHttpSessionCollection collection, boolean fExpired)
        {
        // Both cases use a 1 s timeout. Idle time of 60 s gives an expired session, and 0 s gives
        // a live one.
        return store(collection, fExpired ? 60 : 0, 1, "1");
        }

    /**
    * Store a new session whose attribute "a" holds the value.
    */
    static String store(AbstractHttpSessionCollection collection, int cSecondsIdle, int cSecondsMax, Object oValue)
        {
        String sId = SessionHelper.generateSessionId();
        AbstractHttpSessionModel model = collection.create(sId);
        model.setAttribute("a", oValue);
        model.setMaxInactiveInterval(cSecondsMax);
        // Moving the last access back by the idle time gives, for 60, 60000 ms before now. The
        // 1000L keeps the product in long.
        model.setLastAccessedTime(collection.getCurrentTime() - cSecondsIdle * 1000L);
        collection.exit(sId, true, false);
        return sId;
        }

    /**
     * Duplicates from the iterator collapse, so the result holds each id once.
     */
    static Set toSet(Iterator iter)
        {
        Set set = new HashSet();
        iter.forEachRemaining(set::add);
        return set;
        }

    private static boolean lockElsewhere(NamedCache cache, String sId)
            throws Exception
        {
        // The one-element array lets the lambda hand its result back to this thread.
        boolean[] af = new boolean[1];
        // A zero wait returns at once. The && runs unlock only when the lock succeeded, so the key
        // is released again before the thread ends.
        Thread thread = new Thread(() -> af[0] = cache.lock(sId, 0L) && cache.unlock(sId));
        thread.start();
        // Joining ensures the thread has finished and its write to af is visible before it is
        // read.
        thread.join();
        return af[0];
        }

    /**
     * There are two slots, one per configuration a test builds, indexed by the first argument of
     * collection().
     */
    private final SessionHelper[] maHelper = new SessionHelper[2];
    }
