package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Enters and exits the session of each request that the filter passes on.
 */
interface ServiceHelper
    {
    /**
     * Called before the request is passed on.
     */
    public void enterSession(HttpServletRequest req);

    /**
     * Called after the request was served.
     */
    public void exitSession(HttpServletRequest req);

    /**
     * Called each time the request retrieves its session.
     */
    public void onGetSession(HttpServletRequest req);
    }
