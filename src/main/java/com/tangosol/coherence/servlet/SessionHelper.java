package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

/**
 * The session management of one web application: its configuration, its
 * session collection, its ServiceHelper, its reaper daemon and this member's
 * HttpSession objects.
 */
public class SessionHelper
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Build the session management from the configuration and start its
     * reaper daemon, the first cycle one cycle away.
     */
    public SessionHelper(SessionHelperConfiguration config, ServletContext ctx)
        {
        // The class named by the configuration needs a public constructor that takes a
        // SessionHelper; any reflective failure is rethrown as an IllegalArgumentException naming
        // that class.
        String sClass = config.getHttpSessionCollectionClassName();

        mConfig  = config;
        mContext = ctx;
        // The logger is looked up by package name, so every SessionHelper in the JVM sets the
        // level of the same logger and the last one built wins.
        mLogger  = Logger.getLogger(SessionHelper.class.getPackage().getName());
        mLogger.setLevel(config.getLoggerLevel());
        try
            {
            // The collection gets this helper before mServiceHelper and mDaemon are assigned, so
            // inside its constructor getServiceHelper and getSessionReaperDaemon still return
            // null.
            mCollection = (AbstractHttpSessionCollection) Class.forName(sClass)
                    .getConstructor(SessionHelper.class).newInstance(this);
            }
        catch (ReflectiveOperationException e)
            {
            throw new IllegalArgumentException("Cannot instantiate " + sClass, e);
            }
        mServiceHelper = config.isSessionLazyAccess()
                ? new ServiceHelperLazy(this) : new ServiceHelperDefault(this);
        mDaemon        = new SessionReaperDaemon(config.getReaperPriority());
        // The first cycle is one reaper cycle from now. For example, 5 seconds gives now + 5000
        // ms.
        mDaemon.scheduleTask(mDaemon.instantiateStartReapingTask(),
                Base.getSafeTimeMillis() + getDaemonCycleMillis());
        }

    // ----- accessors ------------------------------------------------------

    public SessionHelperConfiguration getConfiguration()
        {
        return mConfig;
        }

    public ServletContext getServletContext()
        {
        return mContext;
        }

    public AbstractHttpSessionCollection getHttpSessionCollection()
        {
        return mCollection;
        }

    public ServiceHelper getServiceHelper()
        {
        return mServiceHelper;
        }

    public SessionReaperDaemon getSessionReaperDaemon()
        {
        return mDaemon;
        }

    public long getDaemonCycleMillis()
        {
        // Multiplying by 1000L does the arithmetic in long. For example, 5 seconds gives 5000 ms.
        return mConfig.getReaperCycleSeconds() * 1000L;
        }

    // ----- sessions -------------------------------------------------------

    /**
     * Return this member's HttpSession for the id, or null if there is no
     * such session.
     */
    public HttpSession ensureHttpSession(String sId)
        {
        // Only an id that has a model in the collection gets an HttpSession. computeIfAbsent keeps
        // one object per id, so concurrent callers share it.
        return mCollection.getModel(sId) == null ? null
                : mSessions.computeIfAbsent(sId, s -> new DefaultHttpSession(this, s));
        }

    /**
     * Create a new session; the calling request has entered it.
     */
    public HttpSession createHttpSession()
        {
        // The model must be created before ensureHttpSession runs, or it would find no model and
        // return null.
        String sId = generateSessionId();
        mCollection.create(sId);
        return ensureHttpSession(sId);
        }

    /**
     * Drop this member's copy of the session, and nothing in the cluster.
     */
    public void killSession(String sId)
        {
        mSessions.remove(sId);
        mCollection.release(sId);
        }

    /**
     * Return the ids of this member's HttpSession objects.
     */
    Set<String> getLocalSessionIds()
        {
        // This is a live view of the concurrent map, so it changes as sessions are added and
        // killed, and removing an id through it drops that HttpSession.
        return mSessions.keySet();
        }

    /**
     * Return the cookie that carries the session id, as the configuration
     * describes it.
     */
    public Cookie instantiateSessionCookie(String sId)
        {
        SessionHelperConfiguration config = mConfig;
        Cookie                     cookie = new Cookie(config.getSessionIdCookieName(), sId);
        String                     sDomain = config.getSessionIdCookieDomain();

        // With no domain configured, the cookie carries no Domain attribute.
        if (sDomain != null)
            {
            cookie.setDomain(sDomain);
            }
        cookie.setPath(config.getSessionIdCookiePath());
        // By the Servlet API, a negative age lasts only until the browser closes, and zero deletes
        // the cookie.
        cookie.setMaxAge(config.getSessionIdCookieMaxAgeSeconds());
        cookie.setSecure(config.isSessionIdCookieSecure());
        cookie.setHttpOnly(config.isSessionIdCookieHttpOnly());
        return cookie;
        }

    /**
     * Stop the reaper daemon.
     */
    public void stop()
        {
        mDaemon.stop();
        }

    // ----- static helpers -------------------------------------------------

    static String generateSessionId()
        {
        // A random UUID is 36 characters; removing its four hyphens leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
        }

    /**
     * Mark (or clear) the current thread as the reaper, which alone may enter
     * an expired session.
     */
    public static void setIsReaperThread(boolean fReaper)
        {
        // The flag belongs to the thread. The daemon's single thread is reused from cycle to
        // cycle, so a true value stays until it is cleared.
        s_tloReaper.set(Boolean.valueOf(fReaper));
        }

    public static void unsetIsReaperThread()
        {
        s_tloReaper.remove();
        }

    public static boolean isReaperThread()
        {
        // A thread that never set the flag reads null, which counts as false.
        return Boolean.TRUE.equals(s_tloReaper.get());
        }

    /**
     * @return  true if sessions are to be removed from the cache as synthetic
     *          removals; the system property named after this class and
     *          ".synthetic-remove" says so (default false)
     */
    public static boolean isSyntheticSessionRemoveRequired()
        {
        // The property is read on every call, so changing it takes effect at once.
        return Boolean.getBoolean(SessionHelper.class.getName() + ".synthetic-remove");
        }

    // ----- inner class: SessionReaperDaemon -------------------------------

    /**
     * The daemon thread that runs the reap cycles of this SessionHelper.
     */
    public class SessionReaperDaemon
            extends Base
        {
        SessionReaperDaemon(int nPriority)
            {
            // A single thread means tasks run one at a time and never overlap. As a daemon thread
            // it does not keep the JVM alive.
            mExecutor = Executors.newSingleThreadScheduledExecutor(task ->
                {
                Thread thread = new Thread(task, "SessionReaperDaemon");
                thread.setDaemon(true);
                thread.setPriority(nPriority);
                return thread;
                });
            }

        /**
        * Run the task on the daemon thread at the given time.
        */
        public void scheduleTask(Runnable task, long ldt)
            {
            // A RuntimeException is logged and the thread carries on; uncaught, it would only sit
            // in an unread future. The absolute time becomes a delay, and a time already past is
            // clamped to 0 and runs at once.
            mExecutor.schedule(() ->
                {
                try
                    {
                    task.run();
                    }
                catch (RuntimeException e)
                    {
                    mLogger.log(Level.WARNING, "Session reaper task failed", e);
                    }
                }, Math.max(0L, ldt - getSafeTimeMillis()), TimeUnit.MILLISECONDS);
            }

        /**
        * Return the task that, when it runs, builds and runs the reap task of
        * that cycle.
        */
        public Runnable instantiateStartReapingTask()
            {
            // The iterator is fetched when the task runs, not when it is built, so each cycle sees
            // the ids that may have expired by then.
            return () -> new ReapTask(SessionHelper.this, mStatistics,
                    mCollection.getCacheDelegator().getIteratorForPotentiallyExpiredIds(mCollection)).run();
            }

        public SessionReaperStatistics getStatistics()
            {
            return mStatistics;
            }

        void stop()
            {
            // shutdownNow interrupts a running cycle and drops every scheduled task, the next
            // cycle included.
            mExecutor.shutdownNow();
            }

        private final ScheduledExecutorService mExecutor;

        private final SessionReaperStatistics mStatistics = new SessionReaperStatistics();
        }

    // ----- data members ---------------------------------------------------

    private static final ThreadLocal<Boolean> s_tloReaper = new ThreadLocal<>();

    private final SessionHelperConfiguration mConfig;

    private final ServletContext mContext;

    /**
     * The logger of this package, held so that its level stays set.
     */
    private final Logger mLogger;

    private final AbstractHttpSessionCollection mCollection;

    private final ServiceHelper mServiceHelper;

    private final SessionReaperDaemon mDaemon;

    private final Map<String, HttpSession> mSessions = new ConcurrentHashMap<>();
    }
