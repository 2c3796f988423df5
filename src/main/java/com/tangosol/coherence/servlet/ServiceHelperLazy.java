package com.tangosol.coherence.servlet;

import com.tangosol.util.SafeHashSet;

import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

/**
 * A {@link ServiceHelper} implementation that supports optimized (lazy)
 * enterSession/exitSession calls.
 */
class ServiceHelperLazy
        implements ServiceHelper
    {

    // -------------------------------------------------------------------

    /**
     * The wrapped service helper instance.
     */
    protected final ServiceHelper wrapped;

    /**
     * A set of request objects that have been deferred (not yet passed to
     * the wrapped {@link #enterSession} call).
     */
    protected final Set deferredEnterSet = new SafeHashSet();

    /**
     * A set of request objects that have turned out to retrieve the session
     * (and therefore should not be deferred and exit not skipped).
     */
    protected final Set exitSet = new SafeHashSet();

    // -------------------------------------------------------------------

    /**
     * Default constructor.
     */
    ServiceHelperLazy(SessionHelper sessionHelper)
        {
        // Wraps a ServiceHelperDefault so that entering the session waits until the session is
        // actually retrieved.
        this(new ServiceHelperDefault(sessionHelper));
        }

    /**
     * Default constructor.
     */
    ServiceHelperLazy(ServiceHelper wrapped)
        {
        // Checked only when assertions are enabled.
        assert wrapped != null;

        this.wrapped = wrapped;
        }

    // ----- ServiceHelper methods ------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void enterSession(HttpServletRequest req)
        {
        // defer to the root servlet request(s)
        ServletRequest rootReq = getRootServletRequest(req);

        // Keyed by the unwrapped request, so every wrapper of one request shares a single entry.
        deferredEnterSet.add(rootReq);
        }

    /**
     * {@inheritDoc}
     */
    public void exitSession(HttpServletRequest req)
        {
        // defer to the root servlet request(s)
        ServletRequest rootReq = getRootServletRequest(req);

        // only requests that actually entered the session need to exit it
        boolean exitSession = exitSet.remove(rootReq);

        // cleanup the entry in deferredEnterSet, in case the session was
        // never retrieved during the request
        deferredEnterSet.remove(rootReq);
        
        // Exit is forwarded only if onGetSession forwarded the enter. Requests that never fetched
        // the session are dropped from the deferred set without touching the wrapped helper.
        if (exitSession)
            {
            wrapped.exitSession(req);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void onGetSession(HttpServletRequest req)
        {
        // defer to the root servlet request(s)
        ServletRequest rootReq = getRootServletRequest(req);

        // if the enterSession was deferred but the retrieval is being
        // performed nonetheless, call enterSession and defer exitSession
        boolean enterSession = deferredEnterSet.remove(rootReq);

        // Only the first retrieval in a request forwards the enter, because later calls no longer
        // find the request in the deferred set.
        if (enterSession)
            {
            // get session was called on the request, so we need to commit the
            // action of entering the session
            wrapped.enterSession(req);
            // by adding this request to the exitSet, the later exitSession() will call
            // wrapped.exitSession() on the back end
            exitSet.add(rootReq);
            }

        // Forwarded on every retrieval, whether or not an enter was just performed.
        wrapped.onGetSession(req);
        }

    /**
     * Helper method that unwinds the servlet request to get the true underlying
     * request.
     *
     * @param req  the possibly-wrapped request
     *
     * @return  the underlying request
     */
    private ServletRequest getRootServletRequest(ServletRequest req)
        {
        // Unwraps ServletRequestWrapper layers until a non-wrapper request is reached.
        while (req instanceof ServletRequestWrapper)
            {
            req = ((ServletRequestWrapper) req).getRequest();
            }

        return req;
        }
    }
