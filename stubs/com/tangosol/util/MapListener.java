/*
 * Stand-in for the cache library's map listener interface.
 */
package com.tangosol.util;

/**
 * Hears the inserts, updates and deletes of a cache.
 */
public interface MapListener
    {
    public void entryInserted(MapEvent evt);

    public void entryUpdated(MapEvent evt);

    public void entryDeleted(MapEvent evt);
    }
