package com.tangosol.coherence.servlet;

import java.util.Iterator;

/**
 * The reap task of one cycle: every potentially expired session is checked and invalidated.
 */
class ReapTask
        extends AbstractReapTask
    {
    ReapTask(SessionHelper sessionHelper, SessionReaperStatistics statistics, Iterator iterIds)
        {
        super(sessionHelper, statistics, iterIds);
        }

    protected void reap()
        {
        for (Iterator iter = getSessionIdIterator(); iter.hasNext(); )
            {
            // The iterator must yield String ids.
            checkAndInvalidate((String) iter.next());
            }
        // done() runs once, after every id has been checked.
        done();
        }
    }
