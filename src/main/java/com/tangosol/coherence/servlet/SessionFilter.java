package com.tangosol.coherence.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The filter that a web application installs: the sessions of the requests
 * that pass it are kept in the cluster cache by a SessionHelper, configured
 * from the application's context init parameters.
 */
public class SessionFilter
        implements Filter
    {
    // ----- Filter interface -----------------------------------------------

    public void init(FilterConfig config)
        {
        ServletContext ctx = config.getServletContext();
        // One helper serves every request through this filter.
        mHelper = new SessionHelper(new DefaultSessionHelperConfiguration(ctx), ctx);
        }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException
        {
        // Code further down the chain sees this wrapper, so its getSession calls reach the helper.
        SessionRequest reqSession = new SessionRequest((HttpServletRequest) req,
                (HttpServletResponse) res, mHelper);
        ServiceHelper  helper     = mHelper.getServiceHelper();

        // Entry is outside the try, so exit runs only once entry has returned.
        helper.enterSession(reqSession);
        try
            {
            chain.doFilter(reqSession, res);
            }
        finally
            {
            // Exit runs in finally, so the session is flushed and released even when the chain
            // throws.
            helper.exitSession(reqSession);
            }
        }

    public void destroy()
        {
        mHelper.stop();
        }

    // ----- inner class: SessionRequest ------------------------------------

    /**
     * A request whose sessions come from the SessionHelper.
     */
    static class SessionRequest
            extends HttpServletRequestWrapper
        {
        SessionRequest(HttpServletRequest req, HttpServletResponse res, SessionHelper helper)
            {
            super(req);
            mResponse = res;
            mHelper   = helper;
            }

        public HttpSession getSession()
            {
            return getSession(true);
            }

        /**
        * Return the session that the request has entered, else a new one if
        * fCreate; a new session's id goes out in a cookie.
        */
        public HttpSession getSession(boolean fCreate)
            {
            mHelper.getServiceHelper().onGetSession(this);

            // The attribute is set only by a successful entry or by a session created below. A
            // requested id that could not be entered yields no session.
            String      sId     = (String) getAttribute(ServiceHelperDefault.ATTR_SESSION_ID);
            HttpSession session = sId == null ? null : mHelper.ensureHttpSession(sId);
            if (session == null && fCreate)
                {
                session = mHelper.createHttpSession();
                // Recording the id lets later getSession calls in this request find the same
                // session, and lets exitSession find it.
                setAttribute(ServiceHelperDefault.ATTR_SESSION_ID, session.getId());
                mResponse.addCookie(mHelper.instantiateSessionCookie(session.getId()));
                }
            return session;
            }

        /**
        * Give the request's session a new id, which goes out in a cookie.
        */
        public String changeSessionId()
            {
            // getSession(false) never creates a session. The cast fails if the helper returns
            // another HttpSession type.
            DefaultHttpSession session = (DefaultHttpSession) getSession(false);
            if (session == null)
                {
                throw new IllegalStateException("The request has no session");
                }
            String sId = session.changeId();
            // The cookie carries the new id at once, while the model takes it only at its next
            // flush.
            mResponse.addCookie(mHelper.instantiateSessionCookie(sId));
            return sId;
            }

        /**
        * Return the session id that the request's cookie names.
        */
        public String getRequestedSessionId()
            {
            String   sName   = mHelper.getConfiguration().getSessionIdCookieName();
            Cookie[] aCookie = getCookies();
            // getCookies returns null when the request has none. The first cookie with the
            // configured name wins.
            for (int i = 0, c = aCookie == null ? 0 : aCookie.length; i < c; i++)
                {
                if (aCookie[i].getName().equals(sName))
                    {
                    return aCookie[i].getValue();
                    }
                }
            return null;
            }

        private final HttpServletResponse mResponse;

        private final SessionHelper mHelper;
        }

    // ----- data members ---------------------------------------------------

    private SessionHelper mHelper;
    }
