/*
 * Binds the collection to DefaultHttpSessionModel, which the base class's create builds through
 * instantiateModel for each new session.
 */
package com.tangosol.coherence.servlet;

/**
 * A session collection of DefaultHttpSessionModels.
 */
public class DefaultHttpSessionCollection
        extends AbstractHttpSessionCollection
    {
    public DefaultHttpSessionCollection(SessionHelper sessionHelper)
        {
        super(sessionHelper);
        }

    protected AbstractHttpSessionModel instantiateModel(String sId)
        {
        return new DefaultHttpSessionModel(this, sId);
        }
    }
