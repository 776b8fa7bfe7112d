/*
 * Stand-in for the cache cluster's named cache interface: the members the resource adapter's
 * cache proxy forwards.
 */
package com.tangosol.net;

import com.tangosol.util.ConcurrentMap;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * A cache held by a cache service: a lockable, queryable, observable map.
 */
public interface NamedCache
        extends ConcurrentMap, InvocableMap
    {
    public String getCacheName();

    public CacheService getCacheService();

    /**
     * Return true while the cache is neither released nor destroyed.
     */
    public boolean isActive();

    public boolean isReleased();

    public boolean isDestroyed();

    /**
     * Release this local reference to the cache.
     */
    public void release();

    /**
     * Destroy the cache and its data for all its users.
     */
    public void destroy();

    /**
     * Put a value that expires after the given time.
     *
     * @param oKey     the key
     * @param oValue   the value
     * @param cMillis  milliseconds until it expires, or EXPIRY_DEFAULT / EXPIRY_NEVER
     *
     * @return the previous value or null
     */
    public Object put(Object oKey, Object oValue, long cMillis);

    public Map getAll(Collection colKeys);

    public void addMapListener(MapListener listener);

    public void removeMapListener(MapListener listener);

    public void addMapListener(MapListener listener, Object oKey, boolean fLite);

    public void removeMapListener(MapListener listener, Object oKey);

    public void addMapListener(MapListener listener, Filter filter, boolean fLite);

    public void removeMapListener(MapListener listener, Filter filter);

    public Set keySet(Filter filter);

    public Set entrySet(Filter filter);

    /**
     * Return the entries whose values pass the filter, ordered by value.
     *
     * @param filter      the filter
     * @param comparator  the value order, null for the natural order
     *
     * @return the ordered entries
     */
    public Set entrySet(Filter filter, Comparator comparator);

    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator);

    public void removeIndex(ValueExtractor extractor);

    /**
     * Use the default expiry of the cache (here: never).
     */
    public static final long EXPIRY_DEFAULT = 0L;

    /**
     * Never expire.
     */
    public static final long EXPIRY_NEVER   = -1L;
    }
