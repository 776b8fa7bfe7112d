/*
 * Stand-in for the cache library's map event: one committed change of one key.
 */
package com.tangosol.util;

import java.util.EventObject;

/**
 * A change of one cache entry.
 */
public class MapEvent
        extends EventObject
    {
    /**
     * Create an event.
     *
     * @param map        the cache the listener was registered with
     * @param nId        ENTRY_INSERTED, ENTRY_UPDATED or ENTRY_DELETED
     * @param oKey       the key
     * @param oValueOld  the value before, null for an insert
     * @param oValueNew  the value after, null for a delete
     */
    public MapEvent(Object map, int nId, Object oKey, Object oValueOld, Object oValueNew)
        {
        super(map);
        f_nId       = nId;
        f_oKey      = oKey;
        f_oValueOld = oValueOld;
        f_oValueNew = oValueNew;
        }

    public int getId()
        {
        return f_nId;
        }

    public Object getKey()
        {
        return f_oKey;
        }

    public Object getNewValue()
        {
        return f_oValueNew;
        }

    @Override
    public String toString()
        {
        return "MapEvent{" + f_nId + ", " + f_oKey + ", " + f_oValueOld + " -> " + f_oValueNew + '}';
        }

    // ----- constants and data members -------------------------------------

    public static final int ENTRY_INSERTED = 1;

    public static final int ENTRY_UPDATED  = 2;

    public static final int ENTRY_DELETED  = 3;

    /**
     * The kind of change.
     */
    private final int f_nId;

    /**
     * The key.
     */
    private final Object f_oKey;

    /**
     * The value before.
     */
    private final Object f_oValueOld;

    /**
     * The value after.
     */
    private final Object f_oValueNew;
    }
