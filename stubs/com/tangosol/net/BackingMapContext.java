/*
 * Stand-in for the partitioned cache service's backing map context: one cache's backing map.
 */
package com.tangosol.net;

import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The backing map of one cache, binary key to binary value.
 */
public class BackingMapContext
    {
    /**
     * Create the context of a cache.
     *
     * @param ctxManager  the manager context holding it
     * @param sCacheName  the cache name
     */
    public BackingMapContext(BackingMapManagerContext ctxManager, String sCacheName)
        {
        f_ctxManager = ctxManager;
        f_sCacheName = sCacheName;
        }

    public String getCacheName()
        {
        return f_sCacheName;
        }

    public BackingMapManagerContext getManagerContext()
        {
        return f_ctxManager;
        }

    public Map<Binary, Binary> getBackingMap()
        {
        return f_map;
        }

    /**
     * Return a live entry over the given binary key, present or not.
     */
    public BinaryEntry getBackingMapEntry(Object binKey)
        {
        return new BinaryEntry(this, (Binary) binKey);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The manager context.
     */
    private final BackingMapManagerContext f_ctxManager;

    /**
     * The cache name.
     */
    private final String f_sCacheName;

    /**
     * The backing map.
     */
    private final Map<Binary, Binary> f_map = new LinkedHashMap<>();
    }
