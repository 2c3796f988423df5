/*
 * Reads every setting from the servlet context's init parameters, each prefixed with "session.",
 * on every call; nothing is cached, so each getter call reads its parameter again. getParameter
 * trims a value that is set and otherwise returns the given default. getInt and getBoolean then
 * parse that string, so defaults pass through the same parsing as configured values.
 */
package com.tangosol.coherence.servlet;

import java.util.logging.Level;

import javax.servlet.ServletContext;

/**
 * A SessionHelperConfiguration that answers each getter from one init
 * parameter of the web application, named "session." and the name below,
 * with a default.
 */
public class DefaultSessionHelperConfiguration
        implements SessionHelperConfiguration
    {
    public DefaultSessionHelperConfiguration(ServletContext ctx)
        {
        mContext = ctx;
        }

    // ----- SessionHelperConfiguration interface ---------------------------

    public int getServletContextVersionMajor()
        {
        // With neither version parameter set, the servlet version is 3.1.
        return getInt("servlet-version-major", 3);
        }

    public int getServletContextVersionMinor()
        {
        return getInt("servlet-version-minor", 1);
        }

    public String getApplicationName()
        {
        return getParameter("application-name", "");
        }

    public boolean isClusterOwned()
        {
        return getBoolean("cluster-owned", false);
        }

    public boolean isServletContextClustered()
        {
        return getBoolean("servlet-context-clustered", false);
        }

    public boolean isSessionContextEnabled()
        {
        return getBoolean("session-context-enabled", false);
        }

    public int getAsyncExitDelayMillis()
        {
        return getInt("async-exit-delay-millis", 0);
        }

    public boolean isSessionIdCookieEnabled()
        {
        return getBoolean("cookie-enabled", true);
        }

    public String getSessionIdCookieName()
        {
        return getParameter("cookie-name", "JSESSIONID");
        }

    public String getSessionIdCookieDomain()
        {
        // No default: returns null when the parameter is unset, as affinity-token does.
        return getParameter("cookie-domain", null);
        }

    public String getSessionIdCookiePath()
        {
        return getParameter("cookie-path", "/");
        }

    public int getSessionIdCookieMaxAgeSeconds()
        {
        return getInt("cookie-max-age", -1);
        }

    public boolean isSessionIdCookieSecure()
        {
        return getBoolean("cookie-secure", false);
        }

    public boolean isSessionIdCookieHttpOnly()
        {
        // HttpOnly and cookie-enabled default to true; cookie-secure defaults to false.
        return getBoolean("cookie-http-only", true);
        }

    public boolean isSessionIdEncodingEnabled()
        {
        return getBoolean("url-encoding-enabled", false);
        }

    public String getSessionIdEncodingName()
        {
        return getParameter("url-encoding-name", "jsessionid");
        }

    public boolean isUseDefaultSessionIdDecoding()
        {
        return getBoolean("default-id-decoding", true);
        }

    public boolean isUseDefaultSessionIdEncoding()
        {
        return getBoolean("default-id-encoding", true);
        }

    public String getSessionIdAffinityToken()
        {
        return getParameter("affinity-token", null);
        }

    public boolean getSessionIdReplaceAffinityToken()
        {
        return getBoolean("replace-affinity-token", false);
        }

    public boolean isStrict()
        {
        return getBoolean("strict", true);
        }

    public int getReaperPriority()
        {
        return getInt("reaper-priority", Thread.NORM_PRIORITY);
        }

    public int getReaperCycleSeconds()
        {
        // 300 seconds per reaper cycle when unset.
        return getInt("reaper-cycle-seconds", 300);
        }

    public boolean isReaperCheckCoordinated()
        {
        return getBoolean("reaper-check-coordinated", false);
        }

    public int getReaperCheckCollectionModulo()
        {
        return getInt("reaper-check-modulo", 1);
        }

    public boolean isReaperAssumeLocality()
        {
        // Read by the session collection's constructor and kept there.
        return getBoolean("reaper-assume-locality", false);
        }

    public boolean isReapingParallel()
        {
        return getBoolean("reaper-parallel", false);
        }

    public int getDaemonMaxThreads()
        {
        return getInt("daemon-max-threads", 1);
        }

    public int getDaemonMinThreads()
        {
        return getInt("daemon-min-threads", 1);
        }

    public int getShutdownDelaySeconds()
        {
        return getInt("shutdown-delay-seconds", 0);
        }

    public boolean isSessionLazyAccess()
        {
        return getBoolean("lazy-access", false);
        }

    public String getManagementCacheName()
        {
        return getParameter("management-cache-name", "session-management");
        }

    public boolean isConfigurationConsistencyRequired()
        {
        return getBoolean("consistency-required", false);
        }

    public String getHttpSessionCollectionClassName()
        {
        return getParameter("collection-class", DefaultHttpSessionCollection.class.getName());
        }

    public String getCacheDelegatorClassName()
        {
        // The session collection's constructor builds the named class through its public
        // no-argument constructor; a class that cannot be loaded or built makes that constructor
        // throw IllegalArgumentException.
        return getParameter("cache-delegator-class", DefaultCacheDelegator.class.getName());
        }

    public boolean isAppLockingEnforced()
        {
        // Either this or session-locking makes the collection take the cluster lock of the id on
        // every enter and exit, not only on exclusive ones; both default to false.
        return getBoolean("app-locking", false);
        }

    public boolean isSessionLockingEnforced()
        {
        return getBoolean("session-locking", false);
        }

    public int getDaemonQueueSize()
        {
        return getInt("daemon-queue-size", 0);
        }

    public Level getLoggerLevel()
        {
        // Level.parse takes a level name such as INFO or a number; any other value throws
        // IllegalArgumentException each time this is called.
        return Level.parse(getParameter("logger-level", "INFO"));
        }

    public String getSessionReapingMechanism()
        {
        return getParameter("reaping-mechanism", "default");
        }

    // ----- helpers --------------------------------------------------------

    protected String getParameter(String sName, String sDefault)
        {
        // Only a value that is set gets trimmed; a default is returned exactly as given, including
        // null.
        String sValue = mContext.getInitParameter(PREFIX + sName);
        // For example, "session.cookie-path" set to " /app " yields "/app".
        return sValue == null ? sDefault : sValue.trim();
        }

    protected int getInt(String sName, int nDefault)
        {
        // A non-numeric value throws NumberFormatException: "session.reaper-cycle-seconds" set to
        // "300s" fails, while " 300 " parses to 300 after trimming.
        return Integer.parseInt(getParameter(sName, String.valueOf(nDefault)));
        }

    protected boolean getBoolean(String sName, boolean fDefault)
        {
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give false,
        // even for settings whose default is true, such as cookie-enabled.
        return Boolean.parseBoolean(getParameter(sName, String.valueOf(fDefault)));
        }

    // ----- data members ---------------------------------------------------

    /**
     * The prefix of every init parameter that this configuration reads.
     */
    public static final String PREFIX = "session.";

    /**
     * The source of every init parameter that getParameter reads.
     */
    private final ServletContext mContext;
    }
