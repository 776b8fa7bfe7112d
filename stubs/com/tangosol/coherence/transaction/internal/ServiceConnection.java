/*
 * Stand-in for the transactional cache service's physical connection: keeps its settings and
 * holds the writes of an open transaction until commit or rollback.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.TransactionalService.Store;
import com.tangosol.net.CacheService;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A connection to one transactional service.
 */
public class ServiceConnection
        implements Connection
    {
    /**
     * Create a connection.
     *
     * @param service  the service, as given by ConfigHelper
     */
    public ServiceConnection(CacheService service)
        {
        f_service = (TransactionalService) service;
        }

    public TransactionalService getService()
        {
        return f_service;
        }

    /**
     * Return a view of the named cache bound to this connection.
     *
     * @param sCache  the cache name
     *
     * @return the cache
     */
    public OptimisticNamedCache getNamedCache(String sCache)
        {
        return new CacheView(this, sCache);
        }

    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    public void setAutoCommit(boolean fAutoCommit)
        {
        m_fAutoCommit = fAutoCommit;
        }

    public Isolation getIsolationLevel()
        {
        return m_isolation;
        }

    public void setIsolationLevel(Isolation isolation)
        {
        m_isolation = isolation;
        }

    public boolean isEager()
        {
        return m_fEager;
        }

    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        }

    public int getTransactionTimeout()
        {
        return m_cSeconds;
        }

    public void setTransactionTimeout(int cSeconds)
        {
        m_cSeconds = cSeconds;
        }

    /**
     * Apply the held writes to the service, in the order they were made.
     */
    public synchronized void commit()
        {
        for (Map.Entry<Store, Map<Object, Object[]>> entry : f_mapHeld.entrySet())
            {
            for (Map.Entry<Object, Object[]> change : entry.getValue().entrySet())
                {
                entry.getKey().apply(change.getKey(), change.getValue());
                }
            }
        f_mapHeld.clear();
        }

    /**
     * Drop the held writes.
     */
    public synchronized void rollback()
        {
        f_mapHeld.clear();
        }

    /**
     * Close the connection, dropping the held writes.
     */
    public void close()
        {
        rollback();
        }

    /**
     * Return true if some write is held.
     *
     * @return true if there is held work
     */
    public synchronized boolean hasHeldWork()
        {
        return f_mapHeld.values().stream().anyMatch(map -> !map.isEmpty());
        }

    /**
     * Return true while writes are held rather than applied: here, while auto-commit is off.
     *
     * @return true if writes are held
     */
    protected boolean isHolding()
        {
        return !m_fAutoCommit;
        }

    /**
     * Return the held writes to a cache: {value, expiry time} by key, null for a removal.
     *
     * @param store  the cache's store
     *
     * @return the held writes, to read or add to
     */
    synchronized Map<Object, Object[]> getHeld(Store store)
        {
        return f_mapHeld.computeIfAbsent(store, s -> new LinkedHashMap<>());
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service connected to.
     */
    private final TransactionalService f_service;

    /**
     * The held writes by cache store.
     */
    private final Map<Store, Map<Object, Object[]>> f_mapHeld = new IdentityHashMap<>();

    /**
     * Whether each write commits on its own.
     */
    private boolean m_fAutoCommit = true;

    /**
     * The isolation level.
     */
    private Isolation m_isolation = Isolation.READ_COMMITTED;

    /**
     * Whether the connection is eager.
     */
    private boolean m_fEager = true;

    /**
     * The transaction timeout in seconds.
     */
    private int m_cSeconds;
    }
