package com.tangosol.coherence.transaction.internal.ra;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl;
import com.tangosol.net.CacheService;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
* A special {@link OptimisticNamedCache} proxy which delegates its actual
* calls to an {@link OptimisticNamedCache} obtained from the
* {@link ManagedConnectionImpl} currently associated with the parent
* {@link ConnectionHandle}.
* <p>
* Every call first triggers {@link #intercept} on the parent handle. The
* underlying cache is cached and only re-obtained when the handle's
* managed connection changes, so the proxy may be retained while the
* managed connection behind the handle is swapped.
* </p>
*/
public class OptimisticNamedCacheProxy
        implements Proxy, OptimisticNamedCache {
    // ----- constructor -------------------------------------------------

    /**
     * Construct the proxy for the specified OptimisticNamedCache.
     *
     * @param parent the connection handle from which the cache is obtained
     * @param sCache the cache name
     */
    public OptimisticNamedCacheProxy(ConnectionHandle parent, String sCache) {
        // Only the handle and the cache name are stored. The cache itself is looked up on the
        // first call that needs it.
        m_parent = parent;
        m_sCache = sCache;
    }

    // ----- OptimisticNamedCache interface ------------------------------

    /**
     * {@inheritDoc}
     */
    public void update(Object key, Object newValue, Filter validator) {
        // intercept() runs before getNamedCache(), so the handle is checked before its managed
        // connection is read. If the check throws, no cache is looked up and the stored delegate
        // stays unchanged.
        intercept();
        getNamedCache().update(key, newValue, validator);
    }

    /**
     * {@inheritDoc}
     */
    public void delete(Object key, Filter validator) {
        intercept();
        getNamedCache().delete(key, validator);
    }

    /**
     * {@inheritDoc}
     */
    public void insert(Object key, Object newValue) {
        intercept();
        getNamedCache().insert(key, newValue);
    }

    // ----- NamedCache interface -----------------------------------------

    /**
     * {@inheritDoc}
     */
    public String getCacheName() {
        // This is answered from the stored name without intercept(). It works even when no cache
        // has been looked up yet.
        return m_sCache;    // at this point, assumed to be a constant "getter"
    }

    public CacheService getCacheService() {
        intercept();
        return getNamedCache().getCacheService();
    }

    public boolean isActive() {
        intercept();
        return getNamedCache().isActive();
    }

    public boolean isDestroyed() {
        intercept();
        return getNamedCache().isDestroyed();
    }

    public boolean isReleased() {
        intercept();
        return getNamedCache().isReleased();
    }

    /**
     * Releases the cache of the current managed connection. The stored reference is kept, so later
     * calls reach the same released cache until the managed connection changes.
     */
    public void release() {
        intercept();
        getNamedCache().release();
    }

    /**
     * Like release(): later calls reach the destroyed cache until the handle's managed connection
     * changes.
     */
    public void destroy() {
        intercept();
        getNamedCache().destroy();
    }


    /**
     * Associates the specified value with the specified key in this map.
     * If the map previously contained a mapping for this key, the old
     * value is replaced by the specified value.  (A map
     * <tt>m</tt> is said to contain a mapping for a key <tt>k</tt> if and
     * only if(m.containsKey(k) would return
     * <tt>true</tt>.))
     *
     * @param oKey     key with which the specified value is to be
     *                 associated
     * @param oValue   value to be associated with the specified key
     * @param cMillis  the number of milliseconds until the cache entry will expire,
     *                 measured since the time it was last updated in the cache;
     *                 <tt>EXPIRY_DEFAULT</tt> may be used to indicate the default
     *                 expiry of the cache;
     *                 <tt>EXPIRY_NEVER</tt> may be used to indicate no
     *                 automatic expiry
     * @return the previous value associated with <tt>key</tt>, or.
     *         <tt>null</tt> if there was no mapping for <tt>key</tt>.
     *         (A <tt>null</tt> return can also indicate that the
     *         map previously associated <tt>null</tt> with
     *         <tt>key</tt>.)
     * @see #EXPIRY_DEFAULT
     * @see #EXPIRY_NEVER
     */
    public Object put(Object oKey, Object oValue, long cMillis) {
        // The expiry value is passed through unchanged, including EXPIRY_DEFAULT and EXPIRY_NEVER.
        intercept();
        return getNamedCache().put(oKey, oValue, cMillis);
    }

    public void addMapListener(MapListener listener) {
        intercept();
        getNamedCache().addMapListener(listener);
    }

    public void removeMapListener(MapListener listener) {
        intercept();
        getNamedCache().removeMapListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener, Object oKey,
                               boolean fLite) {
        intercept();
        getNamedCache().addMapListener(listener, oKey, fLite);
    }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener, Object oKey) {
        intercept();
        getNamedCache().removeMapListener(listener, oKey);
    }

    public void addMapListener(MapListener listener, Filter filter,
                               boolean fLite) {
        intercept();
        getNamedCache().addMapListener(listener, filter, fLite);
    }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener, Filter filter) {
        intercept();
        getNamedCache().removeMapListener(listener, filter);
    }

    /**
     * {@inheritDoc}
     */
    public int size() {
        intercept();
        return getNamedCache().size();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        intercept();
        return getNamedCache().isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(Object oKey) {
        intercept();
        return getNamedCache().containsKey(oKey);
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsValue(Object oValue) {
        intercept();
        return getNamedCache().containsValue(oValue);
    }

    /**
     * {@inheritDoc}
     */
    public Object get(Object oKey) {
        intercept();
        return getNamedCache().get(oKey);
    }

    /**
     * {@inheritDoc}
     */
    public Object put(Object oKey, Object oValue) {
        intercept();
        return getNamedCache().put(oKey, oValue);
    }

    /**
     * {@inheritDoc}
     */
    public Object remove(Object oKey) {
        intercept();
        return getNamedCache().remove(oKey);
    }

    /**
     * {@inheritDoc}
     */
    public void putAll(Map map) {
        intercept();
        getNamedCache().putAll(map);
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        intercept();
        getNamedCache().clear();
    }

    /**
     * {@inheritDoc}
     */
    public Set keySet() {
        // The returned views belong to the cache looked up now. They do not follow a later change
        // of managed connection.
        intercept();
        return getNamedCache().keySet();
    }

    public Collection values() {
        intercept();
        return getNamedCache().values();
    }

    public Set entrySet() {
        intercept();
        return getNamedCache().entrySet();
    }

    /**
     * {@inheritDoc}
     */
    public Map getAll(Collection colKeys) {
        intercept();
        return getNamedCache().getAll(colKeys);
    }

    /**
     * {@inheritDoc}
     */
    public boolean lock(Object oKey, long cWait) {
        intercept();
        return getNamedCache().lock(oKey, cWait);
    }

    /**
     * {@inheritDoc}
     */
    public boolean lock(Object oKey) {
        intercept();
        return getNamedCache().lock(oKey);
    }

    /**
     * {@inheritDoc}
     */
    public boolean unlock(Object oKey) {
        intercept();
        return getNamedCache().unlock(oKey);
    }

    /**
     * {@inheritDoc}
     */
    public Set keySet(Filter filter) {
        intercept();
        return getNamedCache().keySet(filter);
    }

    /**
     * {@inheritDoc}
     */
    public Set entrySet(Filter filter) {
        intercept();
        return getNamedCache().entrySet(filter);
    }

    /**
     * {@inheritDoc}
     */
    public Set entrySet(Filter filter, Comparator comparator) {
        intercept();
        return getNamedCache().entrySet(filter, comparator);
    }

    /**
     * {@inheritDoc}
     */
    public void addIndex(ValueExtractor extractor, boolean fOrdered,
                         Comparator comparator) {
        intercept();
        getNamedCache().addIndex(extractor, fOrdered, comparator);
    }

    /**
     * {@inheritDoc}
     */
    public void removeIndex(ValueExtractor extractor) {
        intercept();
        getNamedCache().removeIndex(extractor);
    }

    // ----- InvocableMap interface --------------------------------------

    /**
     * {@inheritDoc}
     */
    public Object invoke(Object key, InvocableMap.EntryProcessor processor) {
        intercept();
        return getNamedCache().invoke(key, processor);
    }

    /**
     * {@inheritDoc}
     */
    public Map invokeAll(Collection colKeys, InvocableMap.EntryProcessor processor) {
        intercept();
        return getNamedCache().invokeAll(colKeys, processor);
    }

    /**
     * {@inheritDoc}
     */
    public Map invokeAll(Filter filter, InvocableMap.EntryProcessor processor) {
        intercept();
        return getNamedCache().invokeAll(filter, processor);
    }

    /**
     * {@inheritDoc}
     */
    public Object aggregate(Collection colKeys, InvocableMap.EntryAggregator agent) {
        intercept();
        return getNamedCache().aggregate(colKeys, agent);
    }

    /**
     * {@inheritDoc}
     */
    public Object aggregate(Filter filter, InvocableMap.EntryAggregator agent) {
        intercept();
        return getNamedCache().aggregate(filter, agent);
    }

    // ----- Proxy interface ----------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void intercept() {
        // Every proxy created over the same handle goes through this one interception point.
        m_parent.intercept();
    }

    /**
     * {@inheritDoc}
     */
    public Object getDelegate() {
        // No intercept() here, but the call may still look up and store a new cache if the managed
        // connection has changed.
        return getNamedCache();
    }

    // ----- internal -----------------------------------------------------

    /**
     * Get the underlying {@link OptimisticNamedCache}, re-obtaining it if
     * the parent's managed connection has changed.
     *
     * @return the optimistic named cache
     */
    private OptimisticNamedCache getNamedCache() {
        // The managed connections are compared by identity. A different instance, even an equal
        // one, causes a fresh lookup. The null initial value forces a lookup on the first call
        // with a managed connection present.
        ManagedConnectionImpl mconn = m_parent.getManagedConnection();
        if (m_managedConnection != mconn) {
            m_managedConnection = mconn;
            m_cache = mconn.getConnection()
                    .getNamedCache(m_sCache);
        }

        return m_cache;
    }

    /**
     * Only valid for m_managedConnection. The two fields are replaced together in getNamedCache().
     */
    private OptimisticNamedCache m_cache;
    private ManagedConnectionImpl m_managedConnection = null;
    private final ConnectionHandle m_parent;
    private String m_sCache;
}
