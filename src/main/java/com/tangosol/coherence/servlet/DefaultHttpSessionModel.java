/*
 * Keeps attributes in a HashMap that is serialized with the model. Every set or remove marks the
 * model dirty, so the next flush writes it whole instead of only its times.
 */
package com.tangosol.coherence.servlet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A session model that keeps its attributes in one map, stored with it.
 */
public class DefaultHttpSessionModel
        extends AbstractHttpSessionModel
    {
    public DefaultHttpSessionModel(AbstractHttpSessionCollection collection, String sId)
        {
        super(collection, sId);
        }

    // ----- attributes -----------------------------------------------------

    public Object getAttribute(String sName)
        {
        return mAttributes.get(sName);
        }

    public Set<String> getAttributeNames()
        {
        // A copy, so callers such as invalidate can remove attributes while iterating the names.
        return new HashSet<>(mAttributes.keySet());
        }

    public void setAttribute(String sName, Object oValue)
        {
        mAttributes.put(sName, oValue);
        setDirty();
        }

    public Object removeAttribute(String sName)
        {
        Object oValue = mAttributes.remove(sName);
        // Marked dirty even when the name was absent.
        setDirty();
        return oValue;
        }

    // ----- data members ---------------------------------------------------

    private final HashMap<String, Object> mAttributes = new HashMap<>();
    }
