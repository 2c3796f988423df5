package com.tangosol.coherence.servlet;

import java.util.logging.Level;

/**
 * Defines the expectations of a configuration object for the SessionHelper.
 */
interface SessionHelperConfiguration
        extends ValidatingConfiguration
    {
    /**
     * The major and minor parts are read separately.
     */
    int getServletContextVersionMajor();

    int getServletContextVersionMinor();

    // ----- namespace defining methods -------------------------------------

    /**
     * Obtain the name that is used to differentiate the namespace on a
     * given server.
     *
     * @return  the application name to use
     */
    String getApplicationName();

    /**
     * Obtain the flag indicating whether or not this web module is considered
     * to own the cluster. If the cluster is not owned, then the session
     * management layer will not try to stop the cluster or start it.
     *
     * @return  true if the web module owns the cluster
     */
    boolean isClusterOwned();

    /**
     * Obtain the flag indicating whether or not the servlet context is
     * clustered.
     *
     * @return  true iff the servlet context is clustered
     */
    boolean isServletContextClustered();

    boolean isSessionContextEnabled();
    
    /**
     * Given in milliseconds, unlike the reaper cycle and shutdown delay, which are given in
     * seconds.
     */
    int getAsyncExitDelayMillis();

    // ----- cookie behavior ------------------------------------------------

    boolean isSessionIdCookieEnabled();

    String getSessionIdCookieName();

    String getSessionIdCookieDomain();

    String getSessionIdCookiePath();

    /**
     * Given in seconds.
     */
    int getSessionIdCookieMaxAgeSeconds();

    boolean isSessionIdCookieSecure();

    boolean isSessionIdCookieHttpOnly();

    // ----- URL rewriting behavior -----------------------------------------

    boolean isSessionIdEncodingEnabled();

    String getSessionIdEncodingName();

    boolean isUseDefaultSessionIdDecoding();

    boolean isUseDefaultSessionIdEncoding();

    // ----- cookie and url encoding behavior -------------------------------

    String getSessionIdAffinityToken();

    /**
     * Paired with getSessionIdAffinityToken above.
     */
    boolean getSessionIdReplaceAffinityToken();

    // ----- lifecycle defaults ---------------------------------------------

    /**
     * Obtain the flag that indicates whether or not session life-cycle
     * operations should behave strictly and raise an IllegalStateException in
     * cases where the HttpSession API will raise an IllegalStateException.
     *
     * @return  true if strict behavior is required
     */
    boolean isStrict();

    // ----- reaping defaults -----------------------------------------------

    /**
     * Obtain the integer priority of the coherence reaper daemon.
     *
     * @return  the thread priority to use for reaping daemons
     */
    int getReaperPriority();

    /**
     * The number in seconds between successive expiration/reap cycles of the
     * coherence daemon.
     *
     * @return  the number of seconds between operations performed by the
     *          expiration/reap coherence process
     */
    int getReaperCycleSeconds();

    /**
     * Whether or not the daemon scheduled to reap should validate that it is
     * the "coordinator" before checking/invalidating expired sessions.
     *
     * @return  true if daemons should check for service coordination status
     *          before reaping
     */
    boolean isReaperCheckCoordinated();

    /**
     * A modulo-based step used to reduce the frequency with which nodes check
     * whether or not the daemon thread is the service coordinator.
     *
     * @return  modulo-based configuration of coord checking
     */
    int getReaperCheckCollectionModulo();

    /**
     * Whether or not the daemon's expire-based collection operations should
     * assume that partition and local-key locality exists.
     *
     * @return  true if the daemon should assume locality before checking for
     *          expired entries
     */
    boolean isReaperAssumeLocality();

    /**
     * Read alongside the reaper locality and coordination settings.
     */
    boolean isReapingParallel();

    /**
     * Obtain the maximum number of threads available to the coherence session
     * daemon.
     *
     * @return  the maximum number of threads available to the session reaper
     */
    int getDaemonMaxThreads();

    /**
     * Obtain the minimum number of threads available to the coherence session
     * daemon.
     *
     * @return  the minimum number of threads available to the session reaper
     */
    int getDaemonMinThreads();

    /**
     * Obtain the delay in seconds before shutting down the daemon.
     *
     * @return  the delay in seconds before shutting down
     */
    int getShutdownDelaySeconds();

    boolean isSessionLazyAccess();

    /**
     * The name of the management cache that should be used to enable the proper
     * behavior of sessions for this web application.
     *
     * @return  the name of the management cache
     */
    String getManagementCacheName();

    boolean isConfigurationConsistencyRequired();

    /**
     * Controls the implementation of the internal http session collection.
     *
     * @return  the name of the http session collection class to instantiate
     */
    String getHttpSessionCollectionClassName();

    /**
     * Controls how the http session collection reads and writes its models.
     *
     * @return  the name of the CacheDelegator class to instantiate
     */
    String getCacheDelegatorClassName();

    /**
     * Obtain the flag indicating whether the application locks each session
     * while a request holds it, so that models are written and removed
     * without version checks.
     *
     * @return  true if application locking is enforced
     */
    boolean isAppLockingEnforced();

    /**
     * Obtain the flag indicating whether a request holds the cluster lock of
     * its session.
     *
     * @return  true if session locking is enforced
     */
    boolean isSessionLockingEnforced();

    /**
     * Paired with the daemon thread limits above.
     */
    int getDaemonQueueSize();

    /**
     * A java.util.logging level.
     */
    Level getLoggerLevel();

    /**
     * Returned as a name, not as a type.
     */
    String getSessionReapingMechanism();
    }
