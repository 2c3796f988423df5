/*
 * A per-id HttpSession handle that holds only the helper and the id. Each call looks the model up
 * again through getModel, so no session state is kept here, and any call after the model is gone
 * throws IllegalStateException. Attribute removal, invalidation and id changes go through the
 * model, and invalidate unbinds every attribute before it deletes the model through the
 * collection's CacheDelegator.
 */
package com.tangosol.coherence.servlet;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * This member's HttpSession for one session id; every call goes to the
 * session's model in the collection.
 */
class DefaultHttpSession
        implements HttpSession
    {
    DefaultHttpSession(SessionHelper sessionHelper, String sId)
        {
        mHelper = sessionHelper;
        mId     = sId;
        }

    // ----- HttpSession interface ------------------------------------------

    public String getId()
        {
        // A pending id set by changeId wins, so the session reports the id already sent in the new
        // cookie while its model is still looked up under mId.
        String sIdNew = getModel().getNewId();
        return sIdNew == null ? mId : sIdNew;
        }

    public long getCreationTime()
        {
        return getModel().getCreationTime();
        }

    public long getLastAccessedTime()
        {
        return getModel().getLastAccessedTime();
        }

    public ServletContext getServletContext()
        {
        return mHelper.getServletContext();
        }

    public void setMaxInactiveInterval(int cSeconds)
        {
        getModel().setMaxInactiveInterval(cSeconds);
        }

    public int getMaxInactiveInterval()
        {
        return getModel().getMaxInactiveInterval();
        }

    @Deprecated
    public javax.servlet.http.HttpSessionContext getSessionContext()
        {
        // Always null; this handle offers no session context.
        return null;
        }

    public Object getAttribute(String sName)
        {
        return getModel().getAttribute(sName);
        }

    @Deprecated
    public Object getValue(String sName)
        {
        return getAttribute(sName);
        }

    public Enumeration<String> getAttributeNames()
        {
        return Collections.enumeration(getModel().getAttributeNames());
        }

    @Deprecated
    public String[] getValueNames()
        {
        return getModel().getAttributeNames().toArray(new String[0]);
        }

    public void setAttribute(String sName, Object oValue)
        {
        // A null value is treated as removal, so a value that is an HttpSessionBindingListener
        // still gets valueUnbound.
        if (oValue == null)
            {
            removeAttribute(sName);
            }
        else
            {
            getModel().setAttribute(sName, oValue);
            }
        }

    @Deprecated
    public void putValue(String sName, Object oValue)
        {
        setAttribute(sName, oValue);
        }

    /**
     * Remove the attribute; a value that is an HttpSessionBindingListener is
     * told that it is unbound.
     */
    public void removeAttribute(String sName)
        {
        // The model returns the removed value, or null if the name was absent; null fails the
        // instanceof test, so no event is sent.
        Object oValue = getModel().removeAttribute(sName);
        if (oValue instanceof HttpSessionBindingListener)
            {
            ((HttpSessionBindingListener) oValue).valueUnbound(
                    new HttpSessionBindingEvent(this, sName, oValue));
            }
        }

    @Deprecated
    public void removeValue(String sName)
        {
        removeAttribute(sName);
        }

    /**
     * Unbind every attribute, delete the model from the cache and drop this
     * member's copy of the session.
     */
    public void invalidate()
        {
        AbstractHttpSessionModel model = getModel();
        // The loop removes names while it iterates them, so getAttributeNames must return a copy,
        // as DefaultHttpSessionModel's does; otherwise iteration would fail as entries are
        // removed.
        for (String sName : model.getAttributeNames())
            {
            removeAttribute(sName);
            }
        AbstractHttpSessionCollection collection = model.getCollection();
        collection.getCacheDelegator().deleteModel(collection, model);
        // Killed under mId, the id this handle was made for, not under a pending new id that getId
        // would report.
        mHelper.killSession(mId);
        }

    public boolean isNew()
        {
        return getModel().isNew();
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Give the session a new id, taken when its model is next flushed.
     *
     * @return  the new id
     */
    String changeId()
        {
        String sId = SessionHelper.generateSessionId();
        // Only the model's pending id changes here; the model stays stored under its current id.
        getModel().setNewId(sId);
        return sId;
        }

    /**
     * @throws IllegalStateException  if the session is no longer there
     */
    private AbstractHttpSessionModel getModel()
        {
        // Looks first at the models this member holds, then at the store through the
        // CacheDelegator, so a session not entered by this member costs a cache read on each call.
        AbstractHttpSessionModel model = mHelper.getHttpSessionCollection().getModel(mId);
        if (model == null)
            {
            throw new IllegalStateException("Session " + mId + " has been invalidated");
            }
        return model;
        }

    // ----- data members ---------------------------------------------------

    private final SessionHelper mHelper;

    private final String mId;
    }
