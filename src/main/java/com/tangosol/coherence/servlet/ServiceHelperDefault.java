package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * A {@link ServiceHelper} that enters the request's session when the request
 * starts and exits (flushes) it when the request ends.
 */
class ServiceHelperDefault
        implements ServiceHelper
    {
    ServiceHelperDefault(SessionHelper sessionHelper)
        {
        mHelper = sessionHelper;
        }

    // ----- ServiceHelper methods ------------------------------------------

    public void enterSession(HttpServletRequest req)
        {
        String sId = req.getRequestedSessionId();
        // Entry waits for the lock but is not exclusive.
        if (sId != null && mHelper.getHttpSessionCollection().enter(sId, true, false))
            {
            // The id is recorded only after a successful entry, so exitSession exits only what was
            // entered.
            req.setAttribute(ATTR_SESSION_ID, sId);
            }
        }

    public void exitSession(HttpServletRequest req)
        {
        String                        sId        = (String) req.getAttribute(ATTR_SESSION_ID);
        AbstractHttpSessionCollection collection = mHelper.getHttpSessionCollection();

        // a session invalidated during the request is no longer held
        if (sId != null && collection.get(sId) != null)
            {
            // Here fExclusive is false to match enterSession, so the lock is released exactly when
            // entry took it.
            collection.exit(sId, true, false);
            }
        }

    /**
     * Nothing is done when the request retrieves its session.
     */
    public void onGetSession(HttpServletRequest req)
        {
        }

    // ----- data members ---------------------------------------------------

    /**
     * The request attribute that holds the id of the session that the
     * request has entered.
     */
    static final String ATTR_SESSION_ID = ServiceHelperDefault.class.getName() + ".id";

    private final SessionHelper mHelper;
    }
